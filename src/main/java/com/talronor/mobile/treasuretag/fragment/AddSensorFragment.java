/*
 * Scans for new Bluetooth tags and shows the result. A search starts when the page becomes
 * visible, resumes, is retried or the Bluetooth service connects. startSearching resets the views
 * and list and asks Engine to scan. Engine then reports through the observer callbacks:
 * onSensorDiscovered collects devices advertising the link-loss service, and onScanFinished drops
 * those Engine already knows and calls loadViews. Callbacks are received only between onResume and
 * onPause. A search requested before the views exist is remembered in searchingRequest and
 * replayed from onCreateView. Continue hands the collected list to Engine and switches to the home
 * tab.
 */
package com.talronor.mobile.treasuretag.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.LearnMoreActivity;
import com.talronor.mobile.treasuretag.R;
import com.talronor.mobile.treasuretag.SensorBackgroundView;
import com.talronor.mobile.treasuretag.Utils;
import com.talronor.mobile.treasuretag.datamodel.BLEEngineObserver;
import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.ScanRecordParser;
import com.talronor.mobile.treasuretag.datamodel.Sensor;

import java.util.ArrayList;
import java.util.Iterator;

public class AddSensorFragment extends Fragment implements BLEEngineObserver {

    /**
     * Set in onAttach and used for strings, resources and the activity intent, so these calls need
     * the fragment attached.
     */
    private Context context;
    private ProgressBar searchingProgressBar;
    private TextView NLTreasuretagTreasuretagPivotText;
    private TextView status;
    private TextView informationText;
    private Button continueBtn;
    private Button tryBtn;
    private ImageView sensorImage;
    private SensorBackgroundView sensorBackgroundImage;
    private RelativeLayout sensorImageLayout;
    /**
     * Becomes true at the end of onCreateView; startSearching touches views only after that.
     */
    private boolean uiLoaded = false;
    /**
     * Set when a search was requested before the views existed, so onCreateView can start it then.
     */
    private boolean searchingRequest = false;

    /**
     * Cleared at the start of every search, filled per scan and passed whole to Engine on
     * continue.
     */
    private ArrayList<Sensor> discoveredSensors = new ArrayList<>();

    /**
     * Picks which of the three result layouts loadViews shows.
     */
    enum SCAN_RESULT {
        ZERO_SENSOR_FOUND,
        ONE_SENSOR_FOUND,
        FEW_SENSOR_FOUND
    }

    public AddSensorFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_sensor, container, false);

        NLTreasuretagTreasuretagPivotText = (TextView) rootView.findViewById(R.id.NLTreasuretagTreasuretagPivotText);
        // The anchor only styles the text as a link. No LinkMovementMethod is set, so a tap
        // reaches the click listener below, which opens LearnMoreActivity instead.
        NLTreasuretagTreasuretagPivotText.setText(Html.fromHtml("<a href=\"http://www.vendor.example\">" +
                NLTreasuretagTreasuretagPivotText.getText() + "</a>"));
        NLTreasuretagTreasuretagPivotText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent intent = new Intent(context, LearnMoreActivity.class);
                startActivity(intent);
            }
        });

        status = (TextView) rootView.findViewById(R.id.status);
        informationText = (TextView) rootView.findViewById(R.id.informationText);

        continueBtn = (Button) rootView.findViewById(R.id.continueButton);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // onScanFinished has already removed sensors Engine knows by address, so only new
                // ones are passed here.
                Engine.getInstance().addSensors(discoveredSensors);
                // Switches tabs through the action bar, using the home index from FragmentConst.
                getActivity().getActionBar().setSelectedNavigationItem(FragmentConst.HOME_FRAGMENT);
            }
        });

        tryBtn = (Button) rootView.findViewById(R.id.tryButton);
        tryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSearching();
            }
        });

        sensorBackgroundImage = (SensorBackgroundView) rootView.findViewById(R.id.sensorBackgroundImage);
        sensorImage = (ImageView) rootView.findViewById(R.id.sensorImage);
        sensorImageLayout = (RelativeLayout) rootView.findViewById(R.id.sensorImageLayout);
        searchingProgressBar = (ProgressBar) rootView.findViewById(R.id.searchingProgressBar);

        uiLoaded = true;

        // Replays a search that setUserVisibleHint or onResume asked for before the views were
        // inflated.
        if (searchingRequest) {
            startSearching();
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This hint can arrive before onCreateView has run, which is why startSearching checks
        // uiLoaded.
        if (isVisibleToUser) {
            startSearching();
        }
    }

    /**
     * Nothing happens when there is no adapter or Bluetooth is off. Otherwise, if Engine's service
     * is not ready yet, the views and list are reset but no scan starts;
     * onBluetoothServiceConnected calls this again to start it.
     */
    private void startSearching() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (uiLoaded) {
                loadViewInitState();
                discoveredSensors.clear();

                if (Engine.getInstance().isBLEServiceReady()) {
                    Engine.getInstance().startScanning();
                }
            } else {
                searchingRequest = true;
            }
        }
    }

    /**
     * Shows only the spinner, with the searching status and battery hint, until onScanFinished
     * calls loadViews.
     */
    private void loadViewInitState() {
        sensorImageLayout.setVisibility(View.GONE);
        continueBtn.setVisibility(View.GONE);
        tryBtn.setVisibility(View.GONE);
        searchingProgressBar.setVisibility(View.VISIBLE);
        informationText.setText(context.getText(R.string.NLPreciousBatteryInTagText));
        status.setText(context.getText(R.string.NLPreciousFindingProgressBarText));
    }

    /**
     * The annotation covers View.setBackground, which needs API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadViews(SCAN_RESULT scanResult, int sensorsCount) {
        // A count of 0 shows a retry button. A count of 1 uses the single-tag texts. Any larger
        // count fills the pattern, so 3 shows the plural text with "3". In both non-zero cases the
        // first sensor is previewed.
        if (scanResult == SCAN_RESULT.ZERO_SENSOR_FOUND) {
            status.setText(context.getText(R.string.NLPreciousNoPreciousTagsFoundText));
            informationText.setText(context.getText(R.string.NLPreciousNoTagsFoundText));
            tryBtn.setVisibility(View.VISIBLE);
        } else {
            if (scanResult == SCAN_RESULT.ONE_SENSOR_FOUND) {
                status.setText(context.getText(R.string.NLPreciousTagFoundText));
                informationText.setText(context.getText(R.string.NLPreciousTagConnectedText));
            } else {
                status.setText(String.format(context.getString(R.string.NLPreciousTagsFoundText),
                        String.valueOf(sensorsCount)));
                informationText.setText(context.getText(R.string.NLPreciousBatteryInTagText));
            }

            sensorImageLayout.setVisibility(View.VISIBLE);
            continueBtn.setVisibility(View.VISIBLE);

            String backgroundColor = discoveredSensors.get(0).getBackgroundColor();
            sensorBackgroundImage.setSensor(discoveredSensors.get(0));

            if (backgroundColor.contains(Integer.toHexString(getResources().getColor(R.color.DefaultSensorColor)))) {
                sensorImage.setBackground(null);
            } else {
                sensorImage.setBackground(context.getResources().getDrawable(R.drawable.default_normal));
            }
        }

        // The spinner is hidden for every result, including zero.
        searchingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addObserver in onResume so scan callbacks never update this fragment while
        // it is paused.
        Engine.getInstance().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Engine.getInstance().addObserver(this);

        startSearching();
    }

    @Override
    public void onSensorDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The profile advertisement is parsed before the duplicate check, so a repeated device
        // still costs one parse.
        String services = ScanRecordParser.getAdvertisements(scanRecord, ScanRecordParser.ADVERT_TYPE.PROFILE);

        // A scan can report the same device more than once; any address already collected is
        // ignored.
        for (Sensor sensor : discoveredSensors) {
            if (sensor.getAddress().equals(device.getAddress())) {
                return;
            }
        }

        // Devices without a profile advertisement, or whose profile string lacks the link-loss
        // service id, are dropped.
        if (services != null && services.contains(Consts.SERVICE_LINK_LOSS_UUID)) {
            Sensor sensor = new Sensor();

            String colorCode = ScanRecordParser.getAdvertisements(scanRecord, ScanRecordParser.ADVERT_TYPE.COLOR);
            String color;
            // A missing or empty color advertisement falls back to the default color resource,
            // written as "#" plus its hex digits.
            if (colorCode != null && !colorCode.isEmpty()) {
                color = Utils.getColor(context, colorCode);
            } else {
                color = String.format("#%s", Integer.toHexString(getResources().getColor(R.color.DefaultSensorColor)));
            }

            sensor.setAddress(device.getAddress());
            sensor.setName(device.getName());
            sensor.setSetup(false);
            sensor.setBackgroundColor(color);
            sensor.setBluetoothDevice(device);

            discoveredSensors.add(sensor);
        }
    }

    @Override
    public void onScanFinished() {
        // The iterator's remove lets known sensors be dropped while walking the list without a
        // ConcurrentModificationException.
        Iterator<Sensor> iter = discoveredSensors.iterator();
        while (iter.hasNext()) {
            Sensor sensor = iter.next();
            if (Engine.getInstance().getSensorByAddress(sensor.getAddress()) != null) {
                iter.remove();
            }
        }

        // The count after filtering picks the layout. For example, 4 discovered with 1 already
        // known leaves 3, which selects FEW_SENSOR_FOUND.
        int sensorsCount = discoveredSensors.size();

        if (sensorsCount == 0) {
            loadViews(SCAN_RESULT.ZERO_SENSOR_FOUND, 0);
        } else if (sensorsCount == 1) {
            loadViews(SCAN_RESULT.ONE_SENSOR_FOUND, 1);
        } else {
            loadViews(SCAN_RESULT.FEW_SENSOR_FOUND, sensorsCount);
        }

    }

    /**
     * The connection, reading and sensor-state callbacks are not used on this screen.
     */
    @Override
    public void onConnectionStateChange(String address) {
    }

    @Override
    public void onRssiRead(String address, int rssi, int prevRssi) {
    }

    @Override
    public void onConnectionTimeout(Sensor sensor) {
    }

    @Override
    public void onServicesDiscovered(String address) {
    }

    @Override
    public void onBatteryLevelRead(String sensorAddress, int batteryLevel, int prevBatteryLevel) {
    }

    @Override
    public void onPlayingProgressChanged(Sensor sensor) {

    }

    @Override
    public void onBluetoothInteractionStateChanged(Sensor sensor, boolean isBleUsing) {

    }

    @Override
    public void onErrorOccurred(Sensor sensor, String errorTitle, String errorMessage) {

    }

    @Override
    public void onSensorUpdated(Sensor sensor) {

    }

    @Override
    public void onSensorRemoved(Sensor sensor) {

    }

    @Override
    public void onBluetoothStateChanged(boolean isBluetoothEnable) {

    }

    @Override
    public void onBluetoothServiceConnected(boolean isReady) {
        // Starts the scan that startSearching skipped while Engine reported its service as not
        // ready.
        startSearching();
    }
}

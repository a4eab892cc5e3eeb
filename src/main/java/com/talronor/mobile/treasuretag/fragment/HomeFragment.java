/*
 * Shows the sensors held by the shared Engine in a grid, and handles taps, long-press removal, and
 * the play and mute-all buttons. The fragment registers itself as an Engine observer when its view
 * is created and unregisters in onDestroy. Most BLE callbacks only redraw the grid. Tapping an
 * unconfigured sensor connects to it, shows a progress dialog and remembers the sensor in
 * currentConnection. When services are discovered or the connection times out,
 * handleIfCurrentConnection closes the dialog and opens the matching setup screen. The play button
 * plays remote alerts on connected sensors one at a time, using sensorsToPlaying as a queue whose
 * head is the sensor now playing.
 */
package com.talronor.mobile.treasuretag.fragment;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.talronor.mobile.treasuretag.AlertMessage;
import com.talronor.mobile.treasuretag.NonNokiaSensorActivity;
import com.talronor.mobile.treasuretag.R;
import com.talronor.mobile.treasuretag.SensorSetupActivity;
import com.talronor.mobile.treasuretag.SensorViewActivity;
import com.talronor.mobile.treasuretag.datamodel.BLEEngineObserver;
import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.datamodel.SensorAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements BLEEngineObserver {
	private SensorAdapter adapter;
	private GridView sensorGrid;
	private ImageButton playButton;
	private Button muteButton;
	private ProgressDialog progressDialog;
	/**
	 * The sensor whose connection the user started from the grid. Callbacks compare against it by
	 * reference, so only that sensor's events drive the dialog and the routing; cancelling the
	 * dialog sets it back to null.
	 */
	private Sensor currentConnection;
	/**
	 * Queue for the play button: the element at index 0 is the sensor currently playing. An empty
	 * list means nothing is playing and the button shows the play icon.
	 */
	private ArrayList<Sensor> sensorsToPlaying;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container,	false);
		Engine.getInstance().addObserver(this);
		this.sensorsToPlaying = new ArrayList<Sensor>();
		// The adapter is built over Engine's sensor list; later refreshes call
		// notifyDataSetChanged rather than building a new adapter.
		this.adapter = new SensorAdapter(this.getActivity(), Engine.getInstance().sensors());
		this.sensorGrid = (GridView)rootView.findViewById(R.id.sensorGrid);
		this.sensorGrid.setAdapter(this.adapter);
		
		this.sensorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid position indexes Engine's list directly, the same list the adapter was
				// built over.
				Sensor elem = Engine.getInstance().sensors().get(position);
				// There are three cases. A set-up sensor opens its view screen. A sensor with BLE
				// work in progress ignores the tap. Otherwise setup starts only if Engine allows
				// another sensor to be configured, and an alert is shown if it does not.
				if (elem.isSetup())
				{
					Intent myIntent = new Intent(v.getContext(),SensorViewActivity.class);
					myIntent.putExtra("id", elem.getId());
					// This is started through the activity, so the result goes to the activity's
					// onActivityResult rather than this fragment's.
					getActivity().startActivityForResult(myIntent, Consts.SENSOR_VIEW_ACTIVITY);
				} else if (Engine.getInstance().isSensorUsingBle(elem)) {
					// do nothing and wait for BLE action end
				} else {
					if (Engine.getInstance().canConfigureNext()) {
						checkIfNokiaSensor(elem);
					} else {
						AlertMessage.showAlert(	getText(R.string.NLPreciousTooManySensorsDialogTitleText), 
								getText(R.string.NLPreciousTooManySensorsDialogText), 
								getActivity(), 
								null);
					}
				}
			}
		});
		
		this.setHasOptionsMenu(true);
		this.registerForContextMenu(this.sensorGrid);
		
		this.playButton = (ImageButton) rootView.findViewById(R.id.playSensorBtn);
		this.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty queue means idle. The tap fills the queue with every connected sensor
				// not flagged as junior by color, then starts the first. For example, with A, B
				// and C connected, A plays, and when A reports NOT_PLAYING,
				// onPlayingProgressChanged moves on to B.
				if(sensorsToPlaying.isEmpty()){
					for(Sensor sensor : Engine.getInstance().sensors()){
						if(sensor.isConnected() && !sensor.isNokiaJuniorByColor()){
							sensorsToPlaying.add(sensor);
						}
					}
					// If no sensor qualifies, the queue stays empty and the icon stays on play.
					if(sensorsToPlaying.size()>0){
						Engine.getInstance().playRemoteAlert(sensorsToPlaying.get(0), Consts.IMMEDIATE_MEDIUM_ALERT);
						playButton.setImageResource(R.drawable.stop);
					}
						
				} else {
					// Only the head is actually playing, so only it is stopped. Clearing the queue
					// first means the later NOT_PLAYING event finds it empty and does not start
					// the next sensor.
					Sensor currentPlaying = sensorsToPlaying.get(0);
					sensorsToPlaying.clear();
					Engine.getInstance().stopRemoteAlert(currentPlaying);
					playButton.setImageResource(R.drawable.play);
				}
			}
		});
		
		this.muteButton = (Button) rootView.findViewById(R.id.buttonMuteAll);
		this.muteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Sensor> sensors = Engine.getInstance().sensors();
				if (sensors != null)
				{
					for (Sensor sensor : sensors)
					{
						// Phone alert and vibration are turned off for every set-up sensor. The
						// sensor-side alert and link-loss setting are pushed only to connected
						// ones. The database is updated for each set-up sensor either way.
						if (sensor.isSetup())
						{ 
							sensor.setPhoneAlert(false);
							sensor.setVibratePhoneAlert(false);
							if (sensor.isConnected())
							{
								sensor.setSensorAlert(false);
								Engine.getInstance().setAlertLinkLoss(sensor);
							}
							Engine.getInstance().updateOnlyDb(sensor);
						}
					}
				}
			}
		});
		
		return rootView;
	}

	/**
	 * Routes a tapped sensor. With no connection, it connects. With a GATT but no services yet, it
	 * waits behind the dialog and onServicesDiscovered continues from there. With services
	 * present, it opens the setup screen.
	 */
	protected void checkIfNokiaSensor(final Sensor sensor) {
		if (sensor.isConnected()) 
		{
			// A sensor that reports connected but has no GATT object is treated as disconnected
			// and reconnected.
			if (sensor.getBluetoothGatt() == null)
			{
				// disconnect state
				connectToSensor(sensor);
			} else if ((sensor.getBluetoothGatt().getServices() == null) || (sensor.getBluetoothGatt().getServices().isEmpty())) {
				// wait for services discovery
				currentConnection = sensor;
				createProgressDialog(sensor);		
			} else {
				startProperActivity(sensor);	
			}
		} else {
			connectToSensor(sensor);
		}
	}

	private void connectToSensor(final Sensor sensor) {
		// This is set before connect is called, so callbacks for this sensor that arrive during
		// the connect are matched.
		this.currentConnection = sensor;
		createProgressDialog(sensor);
		Engine.getInstance().connect(sensor);
	}

	private void createProgressDialog(final Sensor sensor) {
		// The dialog can be cancelled with back but not by touching outside it. Cancelling drops
		// currentConnection and disconnects the sensor, so later callbacks for it open no screen.
		this.progressDialog = ProgressDialog.show(getActivity(), "","", true, true, new DialogInterface.OnCancelListener() {					
			@Override
			public void onCancel(DialogInterface dialog) {
				currentConnection = null;
				Engine.getInstance().disconnectRemote(sensor, true);
				dialog.dismiss();
			}
		});
		this.progressDialog.setCanceledOnTouchOutside(false);
		// The content view is replaced after show, which is why the title and message passed in
		// are empty.
		this.progressDialog.setContentView(R.layout.connecting_progress_dialog);
	}

	private void startProperActivity(Sensor sensor) {
		Intent myIntent;
		// The color check sends the sensor either to SensorSetupActivity, with a result requested
		// through this fragment, or to the other sensor activity with no result.
		if (sensor.isNokiaSensorByColor())
		{
			myIntent = new Intent(getActivity(),SensorSetupActivity.class);
			myIntent.putExtra("sensorAddress", sensor.getAddress());	
			startActivityForResult(myIntent, Consts.SETUP_SENSOR_ACTIVITY);	
		} else {
			myIntent = new Intent(getActivity(), NonNokiaSensorActivity.class);
			myIntent.putExtra("sensorAddress", sensor.getAddress());
			startActivity(myIntent);
		}
		
		myIntent.putExtra("sensorAddress", sensor.getAddress());
	}
	
	public void updatePlayButtonVisibility(){
		List<Sensor> sensors = Engine.getInstance().sensors();
		boolean playButtonVisible = false;
		for(Sensor sensor : sensors){
			Log.d("com.talronor.mobile.treasuretag", "Checking sensor " + sensor.getName() + " if is Junior: " + sensor.isNokiaJuniorByColor());
			// The button is visible if at least one sensor is not junior by color; an empty list
			// hides it.
			if(!sensor.isNokiaJuniorByColor()){
				playButtonVisible = true;
			}
		}
		this.playButton.setVisibility(playButtonVisible ? View.VISIBLE : View.INVISIBLE);
		this.updateMuteButtonVisibility();
	}
	
	private void updateMuteButtonVisibility() {
		List<Sensor> sensors = Engine.getInstance().sensors();
		// A null or empty list hides the mute button.
		if (sensors != null && sensors.size() > 0)
		{
			this.muteButton.setVisibility(View.VISIBLE);
		} else {
			this.muteButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		Engine.getInstance().removeObserver(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		((SensorAdapter) this.sensorGrid.getAdapter()).notifyDataSetChanged();
		if(sensorsToPlaying.isEmpty()){
			playButton.setImageResource(R.drawable.play);
		} else {
			playButton.setImageResource(R.drawable.stop);
		}
	}
	
	// Following events are not used
	@Override
	public void onSensorDiscovered(BluetoothDevice device, int rssi,byte[] scanRecord) {}

	@Override
	public void onScanFinished() {}

	@Override
	public void onBluetoothServiceConnected(boolean isBluetoothReady) {}

	@Override
	public void onConnectionStateChange(String address) {
		
		((SensorAdapter) this.sensorGrid.getAdapter()).notifyDataSetChanged();
		Sensor sensor = Engine.getInstance().getSensorByAddress(address);
		// The dialog is dismissed only when the tracked sensor has lost its connection while the
		// dialog is showing. A successful connect keeps it open until services are discovered or
		// the connection times out.
		if (sensor == this.currentConnection &&
			!sensor.isConnected() && 
			this.progressDialog != null && 
			this.progressDialog.isShowing())
		{
			this.progressDialog.dismiss();
		}
	}
	
	@Override
	public void onRssiRead(String address, int newRssi, int previousRssi) {
		Sensor sensor = Engine.getInstance().getSensorByAddress(address);
		// The grid is redrawn only when a sensitive-range sensor's RSSI crosses DISTANCE_NEARBY in
		// either direction. A previous value at the threshold with a new one below it redraws;
		// changes that stay on one side do not.
		if ((sensor.isSensitiveRange() && newRssi < Consts.DISTANCE_NEARBY && previousRssi >= Consts.DISTANCE_NEARBY) ||
		   	(sensor.isSensitiveRange() && newRssi >= Consts.DISTANCE_NEARBY && previousRssi < Consts.DISTANCE_NEARBY))
		{
			((SensorAdapter) this.sensorGrid.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onBatteryLevelRead(String sensorAddress, int newBatteryLevel, int prevBatteryLevel) {		
		// The grid is redrawn only when the battery level crosses the threshold of 5. For example,
		// 6 to 5 redraws, and 5 to 4 does not.
		if ((newBatteryLevel <= 5 && prevBatteryLevel >5) ||
				(newBatteryLevel > 5 && prevBatteryLevel <= 5))
		{
			((SensorAdapter) this.sensorGrid.getAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		this.getMenuInflater().inflate(R.menu.home_view_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The position is captured as final for the confirm callback, which removes by this index
		// when the user confirms.
		final int elemNo = info.position;
		boolean ret;
		switch(item.getItemId())
        {
            case R.id.removeSensor:
            	AlertMessage.showAlert(getText(R.string.NLPreciousRemoveTagDialogTitleText), 
 						getText(R.string.NLPreciousRemoveTagDialogText), getActivity(), 
 						getText(android.R.string.ok), 
 						getText(android.R.string.cancel), new DialogInterface.OnClickListener() {

             		@Override
             		public void onClick(DialogInterface dialog, int id) {
             			
             			dialog.dismiss();
                		Engine.getInstance().removeSensor(elemNo);
                		
             			adapter.notifyDataSetChanged();
             		}
             	}, new DialogInterface.OnClickListener() {

             		@Override
             		public void onClick(DialogInterface dialog, int id) {
             			dialog.dismiss();
             		}
             	});
            	ret = true;
               break;
            default:
            	// Any other item falls back to the superclass handler.
            	ret = super.onOptionsItemSelected(item);
        }
        return ret;
	}

	public MenuInflater getMenuInflater() {
		return new MenuInflater(this.getActivity());
	}
	
	private void handleIfCurrentConnection(Sensor sensor){
		// This acts only for the sensor the user started connecting, and only while that sensor is
		// not set up. The dialog is closed in that case, and routing is retried only if the sensor
		// is still connected, so a timeout just closes the dialog.
		if (sensor == this.currentConnection && !sensor.isSetup())
		{
			if (this.progressDialog != null && this.progressDialog.isShowing())
			{
				this.progressDialog.dismiss();
			}
			
			if (sensor.isConnected())
			{
				checkIfNokiaSensor(sensor);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			// The grid is null if the hint arrives before onCreateView has run.
			if (this.sensorGrid != null)
			{
				((SensorAdapter) this.sensorGrid.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onServicesDiscovered(String address) {
		Sensor sensor = Engine.getInstance().getSensorByAddress(address);
		handleIfCurrentConnection(sensor);
	}

	@Override
	public void onConnectionTimeout(final Sensor sensor) {
		// The work is posted to the UI thread because it touches views.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((SensorAdapter) sensorGrid.getAdapter()).notifyDataSetChanged();
				handleIfCurrentConnection(sensor);
			}
		});
	}

	@Override
	public void onErrorOccurred(Sensor sensor, String bleErrorEnumName, String erroMessage) {}


	@Override
	public void onPlayingProgressChanged(final Sensor sensor) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The queue advances only when its head reports NOT_PLAYING. Events for other
				// sensors only update their progress bar.
				if(sensorsToPlaying.size()>0 && sensorsToPlaying.get(0) == sensor){
					if(sensor.getPlayMode()== Sensor.PlayMode.NOT_PLAYING){
						playNextSensor();
					}
				}
				if(sensor != null){
					updateSensorView(sensor);
				}
			}
		});
	}	


	protected void updateSensorView(Sensor sensor) {
		int index = Engine.getInstance().sensors().indexOf(sensor);
		// getChildAt counts only visible children, so the first visible position is subtracted. A
		// sensor scrolled off screen yields null and is skipped.
		View v = sensorGrid.getChildAt(index - sensorGrid.getFirstVisiblePosition());
		if(v == null){
			return;
		}
		
		ProgressBar sensorProgress = (ProgressBar)v.findViewById(R.id.sensorGridProgressbar);
		if(sensor.getPlayMode()!= Sensor.PlayMode.NOT_PLAYING){
			sensorProgress.setProgress(sensor.getProgress());
			sensorProgress.setVisibility(View.VISIBLE);
		} else {
			sensorProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Drops the finished head, then recursively skips entries that are no longer connected, no
	 * longer in Engine's list, or not set up, until one plays or the queue empties and the icon
	 * resets to play. For example, with the queue A, B, C and B disconnected, A is dropped, B
	 * fails the check and is dropped, and C plays.
	 */
	private void playNextSensor(){
		this.sensorsToPlaying.remove(0);
		if(this.sensorsToPlaying.size() > 0){
			Sensor nextSensor = this.sensorsToPlaying.get(0);
			if(nextSensor.isConnected() && Engine.getInstance().sensors().contains(nextSensor) && nextSensor.isSetup()){
				Log.e("play", "play remote next sensor");
				Engine.getInstance().playRemoteAlert(this.sensorsToPlaying.get(0), Consts.IMMEDIATE_MEDIUM_ALERT);
			} else {
				playNextSensor();
			}
		} else {
			this.playButton.setImageResource(R.drawable.play);
		}
	}

	@Override
	public void onBluetoothStateChanged(boolean isBluetoothEnable) {}

	@Override
	public void onSensorRemoved(Sensor sensor) {
		((SensorAdapter) this.sensorGrid.getAdapter()).notifyDataSetChanged();
		// switch navigation tab if no more sensors
		if (Engine.getInstance().sensors().size() == 0)
		{
			// With no sensors left, the action bar switches to the add-sensor tab.
			getActivity().getActionBar().setSelectedNavigationItem(FragmentConst.ADD_SENSOR_FRAGMENT);
		}
		updatePlayButtonVisibility();
	}

	@Override
	public void onSensorUpdated(Sensor sensor) {
		refreshSensorAdapter();
	}

	@Override
	public void onBluetoothInteractionStateChanged(Sensor sensor, boolean isBleUsing) {
		refreshSensorAdapter();
	}
	
	private void refreshSensorAdapter() {
		// The refresh is posted to the UI thread because it touches the grid's adapter.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((SensorAdapter) sensorGrid.getAdapter()).notifyDataSetChanged();
			}
		});
	}
}

/*
 * Edits one sensor's name, icon, alarm tone and three alert switches, looked up through the Engine
 * singleton from the launching intent. onCreate fills the widgets from the sensor in loadViews
 * before setViewListeners attaches handlers, so the initial setChecked calls write nothing back.
 * Each handler changes the sensor in memory; updateSensor writes it to the database only once the
 * sensor is set up, and a new sensor is stored by the save button through
 * saveSensorConfigurationFirstTime. The activity registers as an engine observer from onCreate to
 * onDestroy. It re-renders on updates to its sensor, refreshes the connection-dependent controls
 * and closes when Bluetooth turns off.
 */
package com.talronor.mobile.treasuretag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.datamodel.BLEEngineObserver;
import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;

public class SensorSetupActivity extends Activity implements BLEEngineObserver
{
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private final int CHOOSE_PHOTO = 100;
	private final int CHOOSE_RINGTONE = 101;
	
	private ImageView sensorIconImage;
	private SensorBackgroundView sensorBackgroundImage;
	private ImageView alarmOnSensorImage;
	private ImageView alarmOnPhoneImage;
	private ImageView vibratePhoneImage;
	private TextView addSensorIconText;
	private TextView sensorName;
	private EditText sensorNameEdit;
	private Spinner alertModeSpinner;
	private Switch alertOnSensorSwitch;
	private Switch alertOnPhoneSwitch;
	private Switch vibratePhoneSwitch;
	private Button tryAlertsButton;
	private ImageButton saveSensorSettingsButton;
	private Sensor sensor;
	private RelativeLayout addSensorIconLayout;
	private RelativeLayout alertOnSensorLayout;
	private Button muteAllButton;
	private Button alarmToneButton;
	private SensorColorIndicatorView sensorColorIndicator;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_setup);
		
        Engine.getInstance().addObserver(this);
        
		sensorIconImage = (ImageView) findViewById(R.id.sensorIcon);
		sensorBackgroundImage = (SensorBackgroundView) findViewById(R.id.sensorBackground);
		alarmOnSensorImage = (ImageView) findViewById(R.id.alarmOnSensorImage);
		alarmOnPhoneImage = (ImageView) findViewById(R.id.alarmOnPhoneImage);
		vibratePhoneImage = (ImageView) findViewById(R.id.vibratePhoneImage);
		addSensorIconText = (TextView) findViewById(R.id.addSensorIconText);
		sensorName = (TextView) findViewById(R.id.sensorName);
		sensorNameEdit = (EditText) findViewById(R.id.sensorNameEdit);
		alertModeSpinner = (Spinner) findViewById(R.id.sensorModeSpinner);
		alertOnSensorSwitch = (Switch) findViewById(R.id.alarmOnSensorSwitch);
		alertOnPhoneSwitch = (Switch) findViewById(R.id.alarmOnPhoneSwitch);
		vibratePhoneSwitch = (Switch) findViewById(R.id.vibratePhoneSwitch);
		tryAlertsButton = (Button) findViewById(R.id.tryAlertsButton);
		saveSensorSettingsButton = (ImageButton) findViewById(R.id.saveSensorSettingsButton);
		addSensorIconLayout = (RelativeLayout) findViewById(R.id.addSensorIconLayout);
		alertOnSensorLayout = (RelativeLayout) findViewById(R.id.alertOnSensorLayout);
		muteAllButton = (Button) findViewById(R.id.muteAllSensorButton);
		sensorColorIndicator  = (SensorColorIndicatorView) findViewById(R.id.sensorColorIndicator);
		alarmToneButton = (Button) findViewById(R.id.alertToneButton);
		
		// -1 marks a missing "id" extra, and the lookup then falls back to the "sensorAddress"
		// extra.
		long id = getIntent().getLongExtra("id", -1);
		
		if ( id != -1 ) {
			sensor = Engine.getInstance().getSensorById(id);
		} else {
			String sensorAddress = getIntent().getStringExtra("sensorAddress");
			sensor = Engine.getInstance().getSensorByAddress(sensorAddress);
		}
		
		// Without a sensor the screen closes at once; the observer added above is still removed in
		// onDestroy.
		if (sensor == null){
			finish();
		}else
		{
			// A sensor not yet set up starts with all three alerts on, before loadViews copies
			// them to the switches.
			if(!sensor.isSetup())
			{
				sensor.setSensorAlert(true);
				sensor.setPhoneAlert(true);
				sensor.setVibratePhoneAlert(true);
			}
			loadViews();
			setViewListeners();
			setChoosenRingtone(sensor.getAlarmUri());
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled photo or tone picker returns another result code and leaves the sensor
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CHOOSE_PHOTO) {
				setChoosenIcon(data);
			}else if (requestCode == CHOOSE_RINGTONE){
				setChoosenRingtone(data);
			}
		}
	}
	
	private void setChoosenIcon(Intent data) 
	{
		// The icon picker returns a file name in the "choosePhoto" extra; null means nothing was
		// picked and nothing changes.
		String newIconFileName = data.getStringExtra("choosePhoto");
		if(newIconFileName!=null)
		{
			sensor.setSensorIcon(newIconFileName);
			Drawable drawable = Utils.getSensorIcon(this, newIconFileName, true);
	
			sensorIconImage.setBackground(drawable);
			addSensorIconText.setVisibility(View.INVISIBLE);
			updateSensor();
			// The color indicator is refreshed because it only shows while the sensor has a custom
			// icon.
			updateColorIndicator();
		}
	}
	
	private void setChoosenRingtone(Intent data)
	{
		// Stores the picked tone, persists it, then relabels the tone button through the Uri
		// overload.
		Uri alarm = (Uri) data.getExtras().get( RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		sensor.setAlarmUri(alarm);
		updateSensor();
		setChoosenRingtone(alarm);
	}
	
	private void setChoosenRingtone(Uri uri)
	{
		// Compared by string form against the app's own sound URI, which is labelled with an app
		// string instead of a ringtone title.
		if (uri.toString().equals(Consts.HOP_SOUND_URI.toString())) 
		{
			alarmToneButton.setText(R.string.AppTileString);
		} else {
			Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
			alarmToneButton.setText(ringtone.getTitle(this));
		}
	}
		
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An NFC tag delivered to this running activity is handed to NdefReaderTask for reading.
        Tag myTag = (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (myTag != null)
        {
            new NdefReaderTask(this).execute(myTag);
        }

    }
    
	@Override
    protected void onPause() {
		// NFC subscription is held only while the screen is in the foreground, matching onResume.
		Engine.getInstance().stopSubscribeNfc(this);
		super.onPause();
	}
	
	@Override
    protected void onResume() {
		Engine.getInstance().startSubscribeNfc(this); 
		super.onResume();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void loadViews()
	{
		checkTryAlertState();
		sensorBackgroundImage.setSensor(sensor);
		if(sensor.getSensorIcon()!=null)
	    {
			addSensorIconText.setVisibility(View.INVISIBLE);
			String iconPath = sensor.getSensorIcon();
			Drawable drawable = Utils.getSensorIcon(this, iconPath, true);

			sensorIconImage.setBackground(drawable);
	    }
	    // An empty name shows the default text; a null name is passed to the label as is.
	    if("".equals(sensor.getName()))
	    {
	    	sensorName.setText(getText(R.string.NLPreciousDefaultNameText));
	    }else
	    {
	    	sensorName.setText(sensor.getName());
	    }
	    // When isNokiaJuniorByColor is true, the alert-on-sensor row and the try-alerts button are
	    // hidden, and setOptionsEnabled is skipped.
	    if (sensor.isNokiaJuniorByColor()) {
			alertOnSensorLayout.setVisibility(View.GONE);
		} else {
			if(sensor.isSensorAlert())
			{
				alertOnSensorSwitch.setChecked(true);
				alarmOnSensorImage.setImageAlpha(Consts.VISIBILITY_ENABLE_ALPHA);
			}else
			{
				alertOnSensorSwitch.setChecked(false);
				alarmOnSensorImage.setImageAlpha(Consts.VISIBILITY_DISABLE_ALPHA);
			}
		}
	    if(sensor.isPhoneAlert())
	    {
	    	alertOnPhoneSwitch.setChecked(true);
	    	alarmOnPhoneImage.setImageAlpha(Consts.VISIBILITY_ENABLE_ALPHA);
	    }else
	    {
	    	alertOnPhoneSwitch.setChecked(false);
	    	alarmOnPhoneImage.setImageAlpha(Consts.VISIBILITY_DISABLE_ALPHA);
	    }
	    if(sensor.isVibratePhoneAlert())
	    {
	    	vibratePhoneSwitch.setChecked(true);
	    	vibratePhoneImage.setImageAlpha(Consts.VISIBILITY_ENABLE_ALPHA);
	    }else
	    {
	    	vibratePhoneSwitch.setChecked(false);
	    	vibratePhoneImage.setImageAlpha(Consts.VISIBILITY_DISABLE_ALPHA);
	    }
	    
	    if (!sensor.isNokiaJuniorByColor()) {
			setOptionsEnabled();
		}else
	    tryAlertsButton.setVisibility(View.GONE);
	    updateColorIndicator();
	}
	
	private void setViewListeners()
	{
		// The edited name reaches the sensor only when the edit field loses focus.
		sensorNameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					sensor.setName(sensorNameEdit.getText().toString());
					updateSensor();
				}
			}
		}); 
		sensorName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches from the label to the edit field, forces the soft keyboard and puts the
				// cursor after the last character.
				sensorNameEdit.setText(sensorName.getText());
				sensorName.setVisibility(View.INVISIBLE);
				sensorNameEdit.setVisibility(View.VISIBLE);
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(sensorNameEdit, InputMethodManager.SHOW_FORCED);
				sensorNameEdit.setSelection(sensorNameEdit.getText().length());
			}
		});
		
		alertOnSensorSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sensor.setSensorAlert(isChecked);
					// The alert setting is sent to the device only for a sensor already set up; a
					// new one is written when first saved.
					if ( sensor.isSetup() ) {
						Engine.getInstance().setAlertLinkLoss(sensor);
					}
					updateSensor();
					// The icon alpha mirrors the switch, and the try button is re-evaluated
					// because it needs at least one alert on.
					if(isChecked){ alarmOnSensorImage.setImageAlpha(Consts.VISIBILITY_ENABLE_ALPHA); }
					else{ alarmOnSensorImage.setImageAlpha(Consts.VISIBILITY_DISABLE_ALPHA); }
					checkTryAlertState();
			}
		});
		
		alertOnPhoneSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sensor.setPhoneAlert(isChecked);
					updateSensor();
					if(isChecked){ alarmOnPhoneImage.setImageAlpha(Consts.VISIBILITY_ENABLE_ALPHA); }
					else{ alarmOnPhoneImage.setImageAlpha(Consts.VISIBILITY_DISABLE_ALPHA); }
					checkTryAlertState();
			}
	    });
		
		vibratePhoneSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sensor.setVibratePhoneAlert(isChecked);
					updateSensor();
					if(isChecked){ vibratePhoneImage.setImageAlpha(Consts.VISIBILITY_ENABLE_ALPHA); }
					else{ vibratePhoneImage.setImageAlpha(Consts.VISIBILITY_DISABLE_ALPHA); }
					checkTryAlertState();
			}
	    });
		
	    tryAlertsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(SensorSetupActivity.this, HowItWorksActivity.class);
				myIntent.putExtra("id", sensor.getId());
			    startActivity(myIntent);	
			}
		});
	    
	    saveSensorSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves name edit mode first, copying the typed text into the label.
				if (sensorNameEdit.getVisibility() == View.VISIBLE) {
					disableSensorNameEditMode();
				}
				
				Intent resultData = new Intent();
				resultData.putExtra("sensorSaved", true);
				// The result is set before branching. The too-many-sensors dialog takes it back, as
				// it closes the screen without saving.
				setResult(RESULT_OK, resultData);
				
				if ( sensor.isSetup() ) {
					finish();
				} else {
					// When the engine refuses another sensor, nothing is saved, and the dialog's
					// button closes the screen.
					if (Engine.getInstance().canConfigureNext()) {
						Engine.getInstance().saveSensorConfigurationFirstTime(sensor);
						finish();
					} else {
						AlertMessage.showAlert(getText(R.string.NLPreciousTooManySensorsDialogTitleText), getText(R.string.NLPreciousTooManySensorsDialogText), SensorSetupActivity.this, new Dialog.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_CANCELED);
								finish();								
							}
						});
					}
				}
			}
		});
	    
	    addSensorIconLayout.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v){
	    		Intent myIntent = new Intent(SensorSetupActivity.this, ChooseSensorIconActivity.class);
	    		myIntent.putExtra("id", sensor.getId());
	    	    startActivityForResult(myIntent, CHOOSE_PHOTO);	
			}
		});
	    
	    muteAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each change fires that switch's own handler, which updates the sensor and icon;
				// switches already off fire nothing.
				alertOnPhoneSwitch.setChecked(false);
				alertOnSensorSwitch.setChecked(false);
				vibratePhoneSwitch.setChecked(false);
			}
		});
	    
	    alarmToneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent alertIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// Notification tones only, without a silent entry, with the app's own sound as the
				// default choice.
				alertIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				alertIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				alertIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Consts.HOP_SOUND_URI);
				startActivityForResult(alertIntent, CHOOSE_RINGTONE);
			}
	    });
	}
	
	/**
	 * The try button is enabled only if the sensor is connected, at least one alert switch is on,
	 * and either the engine reports the sensor bonded or isNokiaSensor is false. Example:
	 * connected, only vibrate on, isNokiaSensor true but not bonded gives a disabled button.
	 */
	protected void checkTryAlertState() {
		if ( sensor.isConnected() && 
				(alertOnSensorSwitch.isChecked() || alertOnPhoneSwitch.isChecked() || vibratePhoneSwitch.isChecked()) && 
				
				( Engine.getInstance().isSensorBounded( sensor ) || ! sensor.isNokiaSensor() ) ) {
			tryAlertsButton.setEnabled( true );
		} else {
			tryAlertsButton.setEnabled( false );
		}
	}
	
	/**
	 * Writes only to the database, and only for a set-up sensor; unsaved changes of a new sensor
	 * stay in memory until the save button.
	 */
	protected void updateSensor() {
		if (sensor.isSetup()) {
			Engine.getInstance().updateOnlyDb(sensor);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The first back press only leaves name edit mode; a second one closes the screen.
		if (sensorNameEdit.getVisibility() == View.VISIBLE) {
			disableSensorNameEditMode();
		} else {
			super.onBackPressed();
		}
	}
	
	private void disableSensorNameEditMode() {
		// Changes the label only; the sensor's name is set by the edit field's focus listener.
		sensorName.setText(sensorNameEdit.getText());
		sensorNameEdit.setVisibility(View.INVISIBLE);
		sensorName.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A disconnected sensor cannot change its on-sensor alert or be tried, so both controls are
	 * disabled.
	 */
	private void setOptionsEnabled() {
		if ( sensor.isConnected() ) {
			alertOnSensorSwitch.setEnabled(true);
			checkTryAlertState();
		} else {
			alertOnSensorSwitch.setEnabled(false);
			tryAlertsButton.setEnabled(false);
		}
	}
	
	private void updateColorIndicator() {
		// setSensor parses the sensor's background color, so the indicator is only set up when it
		// is shown.
		if (sensor.getCustomSensorIcon() != null) {
			sensorColorIndicator.setSensor(sensor);
			sensorColorIndicator.setVisibility(View.VISIBLE);
		} else {
			sensorColorIndicator.setVisibility(View.GONE);
		}
	}
	
	
	////////////////////////////////////////////////////////
    /////////////   BLEEngineObserver related  /////////////
	////////////////////////////////////////////////////////
	@Override
	public void onSensorDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord) {}
	@Override
	public void onScanFinished() {}
	@Override
	public void onRssiRead(String address, int rssi, int prevRssi) {}
	@Override
	public void onBatteryLevelRead(String address, int batteryLevel, int prevBatteryLevel) {}
	@Override
	public void onSensorRemoved(Sensor sensor) {}
	@Override
	public void onServicesDiscovered(String address) {}
	@Override
    public void onBluetoothServiceConnected(boolean result){}
	@Override
	public void onConnectionTimeout(Sensor sensor) {}
	@Override
	public void onPlayingProgressChanged(Sensor sensor) {}
	
	@Override
	public void onSensorUpdated(Sensor sensor) {
		// Compared by reference, which matches because the sensor came from the same Engine
		// instance.
		if ( this.sensor == sensor ) {
			loadViews();
		}
	}
	
	@Override
	public void onBluetoothInteractionStateChanged(Sensor sensor,	boolean isBluetoothReady) {}
	
	@Override
	public void onBluetoothStateChanged(boolean enabled) {
		// Turning Bluetooth off closes the screen; turning it on is ignored.
		if ( !enabled ) finish();
	}
	
	@Override
	public void onErrorOccurred(Sensor sensor, String title, String msg) {
		
	}
	
	@Override
	public void onConnectionStateChange(String sensorAddress) {
		// A connection change of this sensor closes the screen with an alert while it is not yet
		// set up.
		if ( sensor != null && ! sensor.isSetup() && sensorAddress != null && sensorAddress.equals(sensor.getAddress()) ) {
			showAlertAndQuit();
		}
		
		// Runs even after the alert above, so the controls of a set-up or closing sensor follow
		// its new connection state.
		if ( sensor != null && sensor.getAddress() != null && sensor.getAddress().equals(sensorAddress) ) {
			setOptionsEnabled();
		}
	}
	
	private void showAlertAndQuit() {
		AlertMessage.showAlert(getText(R.string.NLPreciousServiceInstallFailedTitle), getText(R.string.NLPreciousDisconnectedTileText), SensorSetupActivity.this, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Balances the addObserver in onCreate, so the engine stops calling back into a destroyed
		// screen.
		Engine.getInstance().removeObserver(this);
		super.onDestroy();
	}
}

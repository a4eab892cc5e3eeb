/*
 * Main tabbed screen. On a device with Bluetooth LE it initializes the Engine singleton, registers
 * itself as an observer, and builds three action-bar tabs backed by a ViewPager, with tabs and
 * pages kept in step both ways. On each resume it subscribes to NFC and rechecks Bluetooth. When
 * Bluetooth is on, it picks the home tab if sensors exist or the add-sensor tab otherwise, then
 * checks GPS, prompting for settings when either feature is off. NFC tags that arrive through
 * onNewIntent are read by NdefReaderTask, and notification intents open SensorViewActivity for the
 * sensor id they carry.
 */
package com.talronor.mobile.treasuretag;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.datamodel.BLEEngineObserver;
import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.fragment.AboutFragment;
import com.talronor.mobile.treasuretag.fragment.AddSensorFragment;
import com.talronor.mobile.treasuretag.fragment.FragmentConst;
import com.talronor.mobile.treasuretag.fragment.HomeFragment;

import java.util.Locale;

public class MainActivity extends FragmentActivity implements
		ActionBar.TabListener, BLEEngineObserver {

	private ActionBar mActionBar;
	/**
	 * Kept so a second GPS prompt is not stacked on a visible one, and so the prompt can be
	 * dismissed or shown again after the user returns from location settings.
	 */
	private Dialog mGpsDialog;
	private Dialog mBluetoothDialog;
	/**
	 * Set by the pager adapter when it builds the home page and null until then, which is why page
	 * changes check it first.
	 */
	private HomeFragment mHomeFragment;
	/**
	 * Holds the last sensor error dialog so that at most one is visible at a time.
	 */
	private AlertDialog alertDialog;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	// *********************************************** ACTIVITY METHODS ************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// check Bluetooth Low Energy feature (not only permission)
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			// The engine is initialized before the observer is added and before the tab setup
			// below reads its sensors.
			Engine.getInstance().init(this);
			Engine.getInstance().addObserver(this);

			// Handles a notification that launched the activity; later ones arrive through
			// onNewIntent.
			checkNotificationIntent(getIntent());
			
			mActionBar = getActionBar();

			// Specify that tabs should be displayed in the action bar.
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Create the adapter that will return a fragment for each of the
			// three primary sections of the app.
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);

			// Swiping the pager selects the matching tab, and onTabSelected moves the pager when a
			// tab is chosen, so the two stay in sync.
			mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					mActionBar.setSelectedNavigationItem(position);
					
					// refresh play button visibility when changing fragment
					if (mHomeFragment != null)
						mHomeFragment.updatePlayButtonVisibility();
					
				}
			});

			// icons related to each tab
			Drawable[] actionBarIcons = { getResources().getDrawable(R.drawable.home),
					getResources().getDrawable(R.drawable.add_sensor),
					getResources().getDrawable(R.drawable.about)};

			// actionBarIcons is indexed by i, so the page count must not exceed its three entries.
			for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
				View view = getLayoutInflater().inflate(R.layout.custom_action_bar_item, null);

				TextView tabText = (TextView) view.findViewById(R.id.tabText);
				tabText.setText(mSectionsPagerAdapter.getPageTitle(i));

				ImageView tabImage = (ImageView) view.findViewById(R.id.tabIcon);
				tabImage.setImageDrawable(actionBarIcons[i]);

				Tab tab = mActionBar.newTab().setCustomView(view).setTabListener(this);
				mActionBar.addTab(tab);
			}

			// Also called in onResume; once Bluetooth is on it selects the starting tab.
			checkBluetoothAdapter();

		} else {
			// display "Ble not supported" message and exit
			AlertMessage.showAlert(getText(R.string.AppTileString), getText(R.string.BLENotSupported), this,
				new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					    finish();
				    }
			});
		}
	}

	@Override
	protected void onResume() {
		// Paired with stopSubscribeNfc in onPause.
		Engine.getInstance().startSubscribeNfc(this);
		// Rechecked on every return, for example after the user changed Bluetooth outside the app.
		checkBluetoothAdapter();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Engine.getInstance().stopSubscribeNfc(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters from the engine before closing it.
		Engine.getInstance().removeObserver(this);
		Engine.getInstance().close();

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// NFC
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			// The tag is parsed in the background, and the task may add and connect a sensor and
			// then open the setup or view screen.
			new NdefReaderTask(this).execute(tag);
		} else {
			// Only intents without an NFC tag are checked as notification intents.
			checkNotificationIntent(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// If at least one sensor is both connected and set up, Back sends the task to the
			// background and returns false instead of finishing the activity. Otherwise break
			// falls through to the default handling.
			for (Sensor sensor : Engine.getInstance().sensors()) {
				if (sensor.isConnected() && sensor.isSetup()) {
					// send our app to the background
					moveTaskToBack(true);
					return false;
				}
			}

			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// *********************************************** DIALOGS METHODS ************************************************

	private void checkGPS() {
		// call isProviderEnabled() on LocationManager
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// ... to check GPS state
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			enableGPS();
		} else { // GPS enabled
			// Dismisses any GPS prompt left from earlier once GPS is found enabled.
			checkIfVisibleDialog(mGpsDialog);
		}

	}

	/**
	 * create and show "Enable GPS" dialog
	 */
	private void enableGPS() {
		// A new dialog is shown only when none is visible, so repeated checks on resume do not
		// stack dialogs.
		if (mGpsDialog == null || !mGpsDialog.isShowing()) {
			mGpsDialog = AlertMessage.showAlert(
					getText(R.string.NoGPSDialogTitleText),
					getText(R.string.NoGPSDialogText), this, getText(android.R.string.yes),
					getText(android.R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// go to dedicated Android options for enable gps
							Intent locationIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// The result comes back to onActivityResult with LOCATION_SETTINGS,
							// where GPS is checked again.
							startActivityForResult(locationIntent, Consts.LOCATION_SETTINGS);

						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining only closes the prompt, and the activity keeps running.
							dialog.cancel();
						}
					});
		}
	}

	/**
	 * Three outcomes: with no adapter, a not-supported dialog finishes the activity; with the
	 * adapter off, the enable prompt is shown; with it on, any enable prompt is dismissed and the
	 * tab is chosen, which also leads on to the GPS check.
	 */
	private void checkBluetoothAdapter() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			// device doesn't have bluetooth
			bluetoothNotSupported();
		} else if (!bluetoothAdapter.isEnabled()) {
			// Bluetooth is off - show alert message
			bluetoothEnable();
		} else {
			checkIfVisibleDialog(mBluetoothDialog);
			setCurrentFragment();
		}
	}
	
	private void checkIfVisibleDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * create and show "Enable Bluetooth" dialog
	 */
	private void bluetoothEnable() {
		if (mBluetoothDialog == null || !mBluetoothDialog.isShowing()) {
			mBluetoothDialog = AlertMessage.showAlert(
					getText(R.string.NLPreciousBluetoothOffDialogTitleText),
					getText(R.string.NLPreciousBluetoothNeededDialogText), this,
					getText(android.R.string.ok), getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intentBluetooth = new Intent();
							intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
							// Returns to onActivityResult with BLUETOOTH_SETTINGS.
							startActivityForResult(intentBluetooth, Consts.BLUETOOTH_SETTINGS);
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancelling closes the engine before finishing the activity.
							Engine.getInstance().close();
							finish();
						}
					});
		}
	}

	private void bluetoothNotSupported() {
		AlertMessage.showAlert(getText(R.string.app_name),
				getText(R.string.BLENotSupported), this,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
	}

	private void setCurrentFragment() {
		// tabs are not set up when BLE is not supported
		if (mActionBar == null)
			return;

		// Example: with two stored sensors the home tab is chosen, and with none the add-sensor
		// tab is chosen. Selecting a tab moves the pager through onTabSelected.
		if (Engine.getInstance().sensors() != null
				&& Engine.getInstance().sensors().size() > 0) {
			// set first fragment
			mActionBar.setSelectedNavigationItem(FragmentConst.HOME_FRAGMENT);
		} else {
			// set second fragment
			mActionBar.setSelectedNavigationItem(FragmentConst.ADD_SENSOR_FRAGMENT);
		}
		// GPS is checked only after Bluetooth has been found on.
		checkGPS();
	}

	private void checkNotificationIntent(Intent intent) {

		if (intent != null) {
			// Both extras have defaults: without "notificationPush" nothing happens, and a missing
			// "id" is passed on as 0.
			boolean notificationPushed = intent.getBooleanExtra("notificationPush", false);
			long sensorId = intent.getLongExtra("id", 0);

			if (notificationPushed) {
				Intent myIntent = new Intent(MainActivity.this, SensorViewActivity.class);
				myIntent.putExtra("id", sensorId);
				startActivity(myIntent);
			}
		}
	}

	// ***************************************** OVERRIDED METHODS ****************************************

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// check enabled GPS
		if (requestCode == Consts.LOCATION_SETTINGS) {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// The GPS prompt is shown again only if it was created earlier; otherwise nothing
				// happens.
				if (mGpsDialog != null)
					mGpsDialog.show();
			}
		// check bluetooth
		} else if (requestCode == Consts.BLUETOOTH_SETTINGS) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If Bluetooth is still off, the prompt is shown again; once it is on, the starting
			// tab is chosen and GPS is checked.
			if (!mBluetoothAdapter.isEnabled() && mBluetoothDialog != null) {
				mBluetoothDialog.show();
			} else {
				setCurrentFragment();
			}
		} else if (requestCode == Consts.SETUP_SENSOR_ACTIVITY || requestCode == Consts.SENSOR_VIEW_ACTIVITY) {
			// Either child screen may return "sensorSaved" as true, and then the home tab is
			// selected.
			if (data != null && data.getBooleanExtra("sensorSaved", false)) {
				mActionBar.setSelectedNavigationItem(FragmentConst.HOME_FRAGMENT);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
		// Moves the pager to match the chosen tab.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
	/*
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A position outside the three FragmentConst cases returns null.
			Fragment fragment = null;
			switch (position) {
			case FragmentConst.HOME_FRAGMENT:
				// The reference is kept so the activity can ask the home page to refresh its play
				// button.
				mHomeFragment = new HomeFragment();
				fragment = mHomeFragment;
				break;
			case FragmentConst.ADD_SENSOR_FRAGMENT:
				fragment = new AddSensorFragment();
				break;
			case FragmentConst.ABOUT_FRAGMENT:
				fragment = new AboutFragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return FragmentConst.TOTAL_FRAGMENTS;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased using the device's default locale.
			Locale l = Locale.getDefault();
			String tabTitle = null;
			switch (position) {
			case FragmentConst.HOME_FRAGMENT:
				tabTitle = getString(R.string.NLPreciousTagsPivotText).toUpperCase(l);
				break;
			case FragmentConst.ADD_SENSOR_FRAGMENT:
				tabTitle = getString(R.string.NLPreciousAddTagMenuBarText).toUpperCase(l);
				break;
			case FragmentConst.ABOUT_FRAGMENT:
				tabTitle = getString(R.string.NLPreciousAboutMenuText).toUpperCase(l);
				break;
			}
			return tabTitle;
		}
	}

	/*
	 * BLEEngineObserver implementation
	 */

	@Override
	public void onSensorDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord) {
	}

	@Override
	public void onScanFinished() {
	}

	@Override
	public void onConnectionStateChange(String address) {
	}

	@Override
	public void onRssiRead(String address, int rssi, int prevRssi) {
	}

	@Override
	public void onBluetoothServiceConnected(boolean isBLEConnectionSupported) {
	}

	@Override
	public void onConnectionTimeout(Sensor sensor) {
	}

	@Override
	public void onServicesDiscovered(String address) {
	}

	@Override
	public void onBatteryLevelRead(String sensorAddress, int batteryLevel,
			int prevBatteryLevel) {
	}

	@Override
	public void onPlayingProgressChanged(Sensor sensor) {
	}

	@Override
	public void onSensorRemoved(Sensor sensor) {
	}

	@Override
	public void onSensorUpdated(Sensor sensor) {
	}

	@Override
	public void onBluetoothInteractionStateChanged(Sensor sensor,
			boolean isInteractingWithBluetooth) {
	}

	@Override
	public void onBluetoothStateChanged(boolean isTurnedOn) {
		 // Bluetooth switched off while running asks for it again, as at the start.
		 if (!isTurnedOn)
			 	bluetoothEnable();
		 else if (isTurnedOn && mBluetoothDialog != null && mBluetoothDialog.isShowing())
			 mBluetoothDialog.dismiss();
	}

	@Override
	public void onErrorOccurred(Sensor sensor,String errorDialogTitle,String errorDialogText) {
		
		// An error dialog is shown only for a sensor that is not yet set up, and only when no
		// earlier error dialog is still visible.
		if(!sensor.isSetup() && (alertDialog==null || !alertDialog.isShowing()))
			alertDialog = (AlertDialog) AlertMessage
				.showAlert(errorDialogTitle,errorDialogText, MainActivity.this, null);
	}

}

package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.Host;
import com.talronor.mobile.treasuretag.host.HostGeocoder;
import com.talronor.mobile.treasuretag.host.StandInTag;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Runs the app from MainActivity on Robolectric, with a fresh Engine for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public abstract class AppRun {
	protected static final String KEYS = "00:11:22:AA:BB:01";
	protected static final String BAG = "00:11:22:AA:BB:02";
	protected ActivityController<MainActivity> main;

	@Before
	public void freshEngine() throws Exception {
		Field instance = Engine.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Each run has its own files folder, which FileProvider would otherwise keep from the last.
		Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((java.util.Map<?, ?>) paths.get(null)).clear();
	}

	@After
	public void closeApp() {
		if (main != null && !main.get().isDestroyed()) {
			main.pause().stop().destroy();
		}
	}

	protected MainActivity start() {
		Host.prepare(true);
		main = Host.start(new Intent(Intent.ACTION_MAIN));
		return main.get();
	}

	protected static StandInTag vendorTag(String address, String name) {
		return new StandInTag(Host.app(), address, name, 5, Host.app().getColor(R.color.TreasuretagBlack));
	}

	/** Scans in the Add tag tab while the tags advertise, then presses Continue. */
	protected void addByScan(StandInTag... tags) {
		main.get().getActionBar().setSelectedNavigationItem(1);
		Host.idle();
		for (StandInTag tag : tags) {
			tag.advertise();
		}
		Host.idleFor(10000);
		main.get().findViewById(R.id.continueButton).performClick();
		Host.idle();
	}

	protected GridView grid() {
		return (GridView) main.get().findViewById(R.id.sensorGrid);
	}

	/** Taps a tile of the Tags grid. */
	protected void tapTile(int position) {
		GridView grid = grid();
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Host.idle();
	}

	/** Adds a vendor tag by scan and sets it up through the app: tap, setup screen, save. */
	protected Sensor addAndSetUp(StandInTag tag) {
		addByScan(tag);
		int position = Engine.getInstance().sensors().size() - 1;
		tapTile(position);
		assertTrue(Host.waitFor(() -> nextStarted(SensorSetupActivity.class)));
		SensorSetupActivity setup = launch(SensorSetupActivity.class);
		setup.findViewById(R.id.saveSensorSettingsButton).performClick();
		Sensor sensor = Engine.getInstance().sensors().get(position);
		assertTrue(Host.waitFor(sensor::isSetup));
		Host.idleFor(1000);
		return sensor;
	}

	private Intent next;
	/** The controller of the activity that launch opened last. */
	protected ActivityController<? extends Activity> launched;

	/** Whether the app started an activity of this class (kept for launch). */
	protected boolean nextStarted(Class<? extends Activity> type) {
		Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(Host.app()).getNextStartedActivity();
		}
		next = intent;
		return intent != null;
	}

	/** Opens the activity last found by nextStarted, as Android would. */
	protected <T extends Activity> T launch(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
		launched = controller;
		Host.idle();
		return controller.get();
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static CharSequence messageOf(AlertDialog dialog) {
		return shadowOf(dialog).getMessage();
	}
}

/*
 * Walks the icon chooser opened from a tag's setup screen through three paths: a stock icon tap, a
 * gallery pick and a camera shot, each ending in the sensor's icon fields. openChooser sets up
 * Keys, opens its setup screen and launches the chooser, and tapIcon clicks a grid tile.
 * cameraOutput and handBack carry requests and results between the activities. Native graphics
 * mode lets real bitmaps be encoded, decoded and measured.
 */
package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.Host;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

/** Job 5: a stock icon or an own picture becomes the tag's icon. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconTest extends AppRun {

	private SensorSetupActivity setup;
	private Sensor sensor;
	/**
	 * Set by cameraOutput and reused when the camera's answer is delivered, possibly to a
	 * recreated chooser, so both deliveries answer the same request.
	 */
	private Intent pick;

	private ChooseSensorIconActivity openChooser() {
		start();
		sensor = addAndSetUp(vendorTag(KEYS, "Keys"));
		// Passing the sensor's id opens setup for editing that tag; clicking the icon area must
		// start the chooser.
		Intent edit = new Intent(Host.app(), SensorSetupActivity.class).putExtra("id", sensor.getId());
		setup = org.robolectric.Robolectric.buildActivity(SensorSetupActivity.class, edit).setup().get();
		setup.findViewById(R.id.addSensorIconLayout).performClick();
		assertTrue(nextStarted(ChooseSensorIconActivity.class));
		return launch(ChooseSensorIconActivity.class);
	}

	private void tapIcon(ChooseSensorIconActivity chooser, int position) {
		GridView grid = (GridView) chooser.findViewById(R.id.sensorIconsGrid);
		// The clicked view comes from the adapter, and both position and id are given as the
		// index.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** Taps the add tile with a camera app installed; returns where the camera is to save. */
	private Uri cameraOutput(ChooseSensorIconActivity chooser) throws Exception {
		// Registering an activity for ACTION_IMAGE_CAPTURE makes a camera available, so the
		// chooser's pick intent carries a capture intent as its first initial intent; tile 12 is
		// the add tile.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Shoot");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		tapIcon(chooser, 12);
		pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
		Intent shoot = (Intent) pick.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		return shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	private void handBack(Activity chooser) {
		Intent request = new Intent(Host.app(), ChooseSensorIconActivity.class);
		// Returns the chooser's result code and data to the setup activity as if the chooser had
		// just finished.
		shadowOf(setup).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	@Test
	public void aStockIconBecomesTheTagsIcon() {
		ChooseSensorIconActivity chooser = openChooser();
		// Tile 1 is the stock car icon, and tapping it finishes the chooser at once.
		tapIcon(chooser, 1);
		assertTrue(chooser.isFinishing());
		handBack(chooser);
		assertEquals("car_normal", sensor.getSensorIcon());
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.addSensorIconText).getVisibility());
	}

	@Test
	public void aGalleryPictureIsResizedAndKeptInAppStorage() throws Exception {
		ChooseSensorIconActivity chooser = openChooser();
		tapIcon(chooser, 12);
		Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

		// At 1200 by 1000 the picture exceeds 512 on both sides, so the stored copy must have been
		// scaled down; it is kept under the URI's last path segment.
		Bitmap photo = Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picture = Uri.parse("content://media/external/images/media/holiday.png");
		shadowOf(Host.app().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

		assertEquals("holiday.png", sensor.getCustomSensorIcon());
		File kept = Host.app().getFileStreamPath("holiday.png");
		Bitmap stored = BitmapFactory.decodeFile(kept.getPath());
		assertTrue(stored.getWidth() < 512 || stored.getHeight() < 512);
		handBack(chooser);
		assertEquals("holiday.png", sensor.getSensorIcon());
	}

	@Test
	public void aCameraPhotoIsKeptWhenTheChooserWasRecreatedMeanwhile() throws Exception {
		Uri output = cameraOutput(openChooser());
		assertEquals("content", output.getScheme());
		File shot = Host.app().getFileStreamPath(output.getLastPathSegment());
		// The chooser is rebuilt before the camera writes, so the output location must survive
		// recreation.
		ChooseSensorIconActivity chooser = (ChooseSensorIconActivity) launched.recreate().get();

		Bitmap photo = Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xffcc6633);
		try (OutputStream camera = Host.app().getContentResolver().openOutputStream(output)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, camera);
		}
		// The camera returns no data; the photo must be read from the output location written
		// above.
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(shot.getName(), sensor.getCustomSensorIcon());
		Bitmap stored = BitmapFactory.decodeFile(shot.getPath());
		assertTrue(stored.getWidth() < 512 || stored.getHeight() < 512);
	}

	@Test
	public void anEmptyCameraShotLeavesTheIconAsItWas() throws Exception {
		ChooseSensorIconActivity chooser = openChooser();
		Uri output = cameraOutput(chooser);
		// Nothing was written to the output, so the icon stays unset and no empty file is left in
		// app storage.
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, null);
		assertNull(sensor.getCustomSensorIcon());
		assertFalse(Host.app().getFileStreamPath(output.getLastPathSegment()).exists());
	}
}

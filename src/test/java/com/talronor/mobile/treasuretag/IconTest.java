package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.Host;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** Job 5: a stock icon or an own picture becomes the tag's icon. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconTest extends AppRun {

	private SensorSetupActivity setup;
	private Sensor sensor;

	private ChooseSensorIconActivity openChooser() {
		start();
		sensor = addAndSetUp(vendorTag(KEYS, "Keys"));
		Intent edit = new Intent(Host.app(), SensorSetupActivity.class).putExtra("id", sensor.getId());
		setup = org.robolectric.Robolectric.buildActivity(SensorSetupActivity.class, edit).setup().get();
		setup.findViewById(R.id.addSensorIconLayout).performClick();
		assertTrue(nextStarted(ChooseSensorIconActivity.class));
		return launch(ChooseSensorIconActivity.class);
	}

	private void tapIcon(ChooseSensorIconActivity chooser, int position) {
		GridView grid = (GridView) chooser.findViewById(R.id.sensorIconsGrid);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private void handBack(Activity chooser) {
		Intent request = new Intent(Host.app(), ChooseSensorIconActivity.class);
		shadowOf(setup).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	@Test
	public void aStockIconBecomesTheTagsIcon() {
		ChooseSensorIconActivity chooser = openChooser();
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
}

package com.talronor.mobile.treasuretag;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.host.Host;
import com.talronor.mobile.treasuretag.host.HostGeocoder;
import com.talronor.mobile.treasuretag.host.StandInTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric with one vendor tag near the phone, lets the Add tag tab scan for
 * it, prints the texts on screen and writes target/start-screen.png. Run by the README's start
 * command only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.prepare(true);
		StandInTag tag = new StandInTag(Host.app(), "00:11:22:AA:BB:CC", "Keys", 5,
				Host.app().getColor(R.color.TreasuretagBlack));
		Activity activity = Host.start(new Intent(Intent.ACTION_MAIN)).get();
		tag.advertise();
		Host.idleFor(10000);

		View screen = activity.getWindow().getDecorView();
		System.out.println("On screen:");
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

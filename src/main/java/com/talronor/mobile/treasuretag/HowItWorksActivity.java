/*
 * Plays a short demo of a sensor moving out of range, using that sensor's own alert settings.
 * onCreate looks the sensor up by the intent's id and reads sizes from resources, and loadViews
 * prepares the images and the retry button. When the window first gets focus, the views' laid-out
 * positions are saved and one AnimatorSet is built. animate then starts that set after 500 ms and,
 * 700 ms later, fires the real alerts the sensor has enabled. The retry button puts the views back
 * at the saved positions and runs the same set again, and it is kept disabled while the set runs.
 */
package com.talronor.mobile.treasuretag;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HowItWorksActivity extends Activity {
	private RelativeLayout sensorImageLayout;
	private ImageView alarmOnTagImage;
	private ImageView alarmOnPhoneImage;
	private ImageView circleImage;
	private ImageView vibratePhoneImage;
	private SensorBackgroundView sensorGridBackgroundImage;
	private ImageView sensorGridImage;
	private ImageButton tryAgain;
	/**
	 * Crop offsets for the circle bitmap and the distance the sensor images travel, all in pixels
	 * from dimension resources.
	 */
	private int circleStartX;
	private int circleStartY;
	private int deltaX;
	private int deltaY;
	private Sensor sensor;
	private final int START_DELAY = 500; // [ms]
	private final int START_FEATURES_DELAY = 700; // [ms]
	private final int ANIMATION_TIME = 2000; // [ms]
	private boolean firstStart = true;
	/**
	 * Laid-out positions captured on first focus; the retry button moves the views back to them.
	 */
	private float sensorLayoutImageX;
	private float sensorLayoutImageY;
	private float alarmOnTagImageX;
	private float alarmOnTagImageY;
	private AnimatorSet animationSet;
	/**
	 * One timer serves every delayed task here, and onDestroy cancels it.
	 */
	private final Timer timer = new Timer();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_it_works);
		long sensorId = getIntent().getLongExtra("id", -1);
		sensor = Engine.getInstance().getSensorById(sensorId);
		circleStartX = (int) getResources().getDimension(R.dimen.animCircleStartX);
		circleStartY = (int) getResources().getDimension(R.dimen.animCircleStartY);
		deltaX = (int) getResources().getDimension(R.dimen.animDeltaX);
		deltaY = (int) getResources().getDimension(R.dimen.animDeltaY);
		sensorImageLayout = (RelativeLayout) findViewById(R.id.sensorImageLayout);
		circleImage = (ImageView) findViewById(R.id.circleArea);
		alarmOnTagImage = (ImageView) findViewById(R.id.alarmOnTagImage);
		alarmOnPhoneImage = (ImageView) findViewById(R.id.alarmOnPhoneImage);
		vibratePhoneImage = (ImageView) findViewById(R.id.vibratePhoneImage);
		sensorGridBackgroundImage = (SensorBackgroundView) findViewById(R.id.sensorGridBackgroundImage);
		sensorGridImage = (ImageView) findViewById(R.id.sensorGridImage);
		tryAgain = (ImageButton) findViewById(R.id.tryAgainButton);

		loadViews();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void loadViews() {
		Bitmap sourceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.circle_grey);
		// Keeps only the part of the circle from (circleStartX, circleStartY) to the bitmap's far
		// corner; for example, a 200×200 image with both starts at 50 gives a 150×150 crop.
		Bitmap newBitmap = Bitmap.createBitmap(sourceBitmap, circleStartX, circleStartY, sourceBitmap.getWidth()
				- circleStartX, sourceBitmap.getHeight() - circleStartY, null, false);

		circleImage.setImageBitmap(newBitmap);

		sensorGridBackgroundImage.setSensor(sensor);
		String iconPath = sensor.getSensorIcon();
		Drawable drawable = Utils.getSensorIcon(this, iconPath, true);
		// setBackground needs API 16, which the TargetApi annotation on this method covers.
		sensorGridImage.setBackground(drawable);

		tryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves the views back to where the first run found them and dims the alert icons
				// to the starting alpha of 0.3, so the replay starts from the same frame.
				sensorImageLayout.setX(sensorLayoutImageX);
				sensorImageLayout.setY(sensorLayoutImageY);
				alarmOnTagImage.setX(alarmOnTagImageX);
				alarmOnTagImage.setY(alarmOnTagImageY);
				alarmOnTagImage.setAlpha(0.3f);
				alarmOnPhoneImage.setAlpha(0.3f);
				vibratePhoneImage.setAlpha(0.3f);
				animate();
				// Disabled at once, before the 500 ms delay, so taps during the wait cannot queue
				// more runs.
				tryAgain.setEnabled(false);
			}
		});
	}

	private void animate() {
		// Timer tasks run on the timer's thread, so starting the animation is posted back to the
		// UI thread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						animationSet.start();
						// Alerts are scheduled from here, so they fire START_DELAY +
						// START_FEATURES_DELAY = 1200 ms after animate is called.
						startPhonesensorFeatures();
					}
				});
			}
		}, START_DELAY);

	}

	private void startPhonesensorFeatures() {
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Each alert fires only if the sensor has that kind enabled, matching the
						// icons that the set brightens.
						if (sensor.isSensorAlert()) {
							Engine.getInstance().playRemoteAlert(sensor, Consts.IMMEDIATE_HIGH_ALERT);
						}
						if (sensor.isPhoneAlert()) {
							Engine.getInstance().playPhoneAlert(sensor);
						}
						if (sensor.isVibratePhoneAlert()) {
							Engine.getInstance().vibratePhone();
						}
					}
				});
			}
		}, START_FEATURES_DELAY);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus); // View must be loaded before start animation
		// Runs once, after layout, because getX and getY give the placed positions only once the
		// views are laid out.
		if (hasFocus && firstStart) {
			firstStart = false;
			ArrayList<ValueAnimator> animators = new ArrayList<ValueAnimator>();

			sensorLayoutImageX = sensorImageLayout.getX();
			sensorLayoutImageY = sensorImageLayout.getY();
			alarmOnTagImageX = alarmOnTagImage.getX();
			alarmOnTagImageY = alarmOnTagImage.getY();
			// Only icons for enabled alerts are added; each brightens over ANIMATION_TIME / 2 =
			// 1000 ms, half as long as the move.
			if (sensor.isPhoneAlert()) {
				ValueAnimator alarmOnPhoneBrightnessAnim = ObjectAnimator.ofFloat(alarmOnPhoneImage, "alpha", 0.3f, 1f);
				alarmOnPhoneBrightnessAnim.setDuration(ANIMATION_TIME / 2);
				animators.add(alarmOnPhoneBrightnessAnim);
			}
			if (sensor.isVibratePhoneAlert()) {
				ValueAnimator vibratePhoneBrightnessAnim = ObjectAnimator.ofFloat(vibratePhoneImage, "alpha", 0.3f, 1f);
				vibratePhoneBrightnessAnim.setDuration(ANIMATION_TIME / 2);
				animators.add(vibratePhoneBrightnessAnim);
			}
			if (sensor.isSensorAlert()) {
				ValueAnimator alarmOnTagBrightnessAnim = ObjectAnimator.ofFloat(alarmOnTagImage, "alpha", 0.3f, 1f);
				alarmOnTagBrightnessAnim.setDuration(ANIMATION_TIME / 2);
				animators.add(alarmOnTagBrightnessAnim);
			}

			// The sensor image and the tag's alarm icon move together by deltaX and deltaY over
			// 2000 ms.
			ValueAnimator sensorLayoutPosX = ObjectAnimator.ofFloat(sensorImageLayout, "x", sensorLayoutImageX, sensorLayoutImageX + deltaX);
			ValueAnimator sensorLayoutPosY = ObjectAnimator.ofFloat(sensorImageLayout, "y", sensorLayoutImageY, sensorLayoutImageY + deltaY);
			sensorLayoutPosX.setDuration(ANIMATION_TIME);
			sensorLayoutPosY.setDuration(ANIMATION_TIME);
			ValueAnimator alarmOnTagPosX = ObjectAnimator.ofFloat(alarmOnTagImage, "x", alarmOnTagImageX, alarmOnTagImageX + deltaX);
			ValueAnimator alarmOnTagPosY = ObjectAnimator.ofFloat(alarmOnTagImage, "y", alarmOnTagImageY, alarmOnTagImageY + deltaY);
			alarmOnTagPosX.setDuration(ANIMATION_TIME);
			alarmOnTagPosY.setDuration(ANIMATION_TIME);
			animators.add(sensorLayoutPosX);
			animators.add(sensorLayoutPosY);
			animators.add(alarmOnTagPosX);
			animators.add(alarmOnTagPosY);

			ValueAnimator[] animatorsArray = new ValueAnimator[animators.size()];
			animators.toArray(animatorsArray);
			animationSet = new AnimatorSet();
			// Retry is disabled while the set runs and enabled again when it ends or is cancelled.
			animationSet.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
					tryAgain.setEnabled(false);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					tryAgain.setEnabled(false);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					tryAgain.setEnabled(true);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					tryAgain.setEnabled(true);
				}
			});
			// All animators start at once; with durations of 1000 and 2000 ms, the set ends after
			// 2000 ms.
			animationSet.playTogether(animatorsArray);
			// The first run starts by itself; later runs come from the retry button.
			animate();
		}
	}

	@Override
	protected void onDestroy() {
		// Alerts still scheduled do not fire once the screen is gone.
		timer.cancel();
		super.onDestroy();
	}
}

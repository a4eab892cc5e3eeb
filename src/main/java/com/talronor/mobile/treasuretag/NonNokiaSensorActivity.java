/*
 * Shows an intermediate screen whose continue button opens SensorSetupActivity with the same
 * "sensorAddress" extra this activity received, then finishes so that Back does not return here.
 */
package com.talronor.mobile.treasuretag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NonNokiaSensorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// address required to continue setup
		final String sensorAddress = getIntent().getStringExtra("sensorAddress");

		setContentView(R.layout.activity_non_nokia_sensor);

		Button continueBtn = (Button) findViewById(R.id.continueButton);

		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start new activity for sensor setup
				Intent setupSensorIntent = new Intent(NonNokiaSensorActivity.this,
						SensorSetupActivity.class);
				setupSensorIntent.putExtra("sensorAddress", sensorAddress);

				startActivity(setupSensorIntent);
				finish();
			}
		});
	}
}

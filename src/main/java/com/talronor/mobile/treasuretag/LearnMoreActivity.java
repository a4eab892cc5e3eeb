package com.talronor.mobile.treasuretag;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells what the app and its tags do.
 */
public class LearnMoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learn_more);
	}
}

/*
 * Saves and reads boolean flags such as DATA_COST_WARNING in one private SharedPreferences file;
 * the private constructor leaves only the static methods.
 */
package com.talronor.mobile.treasuretag.datamodel;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	private static final String PREF_FILE_NAME = "pref_file";
	public static final String DATA_COST_WARNING = "data_cost_warning";
	
	private Settings() {
	}
	
	public static void saveSettings(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(key, value);
		// commit writes synchronously on the calling thread before returning.
		edit.commit();
	}
	
	public static boolean loadSettings(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// A key never saved reads as false.
		return settings.getBoolean(key, false);
	}
}

package com.talronor.mobile.treasuretag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a titled alert dialog and returns it, so callers can dismiss or show it again later.
 */
public class AlertMessage {

	/**
	 * One OK button; a null listener only closes the dialog.
	 */
	public static AlertDialog showAlert(CharSequence title, CharSequence message, Context context,
			DialogInterface.OnClickListener okListener) {
		return showAlert(title, message, context, context.getText(android.R.string.ok), null, okListener, null);
	}

	/**
	 * A positive and, when its text is given, a negative button.
	 */
	public static AlertDialog showAlert(CharSequence title, CharSequence message, Context context,
			CharSequence positiveText, CharSequence negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, positiveListener);
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
		}
		return builder.show();
	}
}

/*
 * Shows a dialog for a sensor that cannot be reached, run as a Runnable so it can be posted. The
 * constructor looks the sensor up by id and fetches its lost record. If that record has a fixed
 * location, the dialog offers to open FindSensorActivity with the id; otherwise it shows an
 * interference message.
 */
package com.talronor.mobile.treasuretag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.LostSensor;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.datamodel.Settings;

public class CantConnectViewHelper implements Runnable
{
	private AlertDialog alert;
	private Context context;
	private LostSensor lost;
	private long sensorId;

	public CantConnectViewHelper(Context context, long sensorId)
	{
		this.context = context;
		this.sensorId = sensorId;

		Sensor sensor = Engine.getInstance().getSensorById(sensorId);

		// The lost record is read once, here, so any later changes to it do not reach the dialog.
		lost = Engine.getInstance().getLost(sensor.getAddress());

	}

	@Override
	public void run()
	{
		// Running it again while the dialog is still showing does nothing, which stops repeated
		// posts from stacking dialogs.
		if ( !(alert != null && alert.isShowing()) )
		{
			showOpenMapDialog();
		}
	}

	private void showOpenMapDialog()
	{
		alert = new AlertDialog.Builder(context).create();
		// Not cancelable, so the dialog can only be left through its buttons.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);

		CharSequence alertMsg = null;

		if ( lost != null
				&& lost.isLocationFixed() )
		{

			alert.setButton(DialogInterface.BUTTON_POSITIVE, context
							.getText(R.string.NLPreciousOpenMapButtonText),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							alert.dismiss();
							Intent myIntent = new Intent(context, FindSensorActivity.class);
							myIntent.putExtra("id", sensorId);
							context.startActivity(myIntent);
						}
					});

			alertMsg = context
					.getText(R.string.NLPreciousCannotFindTagOpenMapDialogText);

			// The data-cost note is added only the first time: the flag is saved before the dialog
			// is shown, so later dialogs leave the note out.
			if ( !Settings.loadSettings(context,
					"data_cost_warning") )
			{
				Settings.saveSettings(context,
						"data_cost_warning", true);
				alertMsg = alertMsg
						+ "\n\n"
						+ context
						.getText(R.string.NLPreciousCannotFindTagOpenMapCostsText);
			}

		}
		else
		{
			alertMsg = context
					.getText(R.string.NLPreciousCannotFindTagInterferingDialogText);
		}

		// The close button is added in both branches.
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, context
						.getText(R.string.NLPreciousCloseButtonText),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						alert.dismiss();
					}
				});

		alert.setMessage(alertMsg);
		alert.show();
	}
}

/*
 * Binds a list of Sensor objects to grid cells. getView reuses or inflates a cell, fills name,
 * background and icon, then picks status indicators in a fixed priority: connection warning, low
 * battery, setup spinner, muted, each later one shown only when none before it is. The list is
 * held by reference, not copied, so the caller's edits appear on the next redraw.
 */
package com.talronor.mobile.treasuretag.datamodel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.R;
import com.talronor.mobile.treasuretag.SensorBackgroundView;
import com.talronor.mobile.treasuretag.Utils;

import java.util.List;

public class SensorAdapter extends BaseAdapter {
	private Context context;
	private List<Sensor> sensorItems;

	public SensorAdapter(Context context, List<Sensor> sensorItems) {
		this.context = context;
		this.sensorItems = sensorItems;
	}

	@Override
	public int getCount() {
		return sensorItems.size();
	}

	@Override
	public Object getItem(int position) {
		return sensorItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change when the list is reordered.
		return position;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// A recycled cell keeps the visibility set for its previous sensor, which is why every
		// indicator below is set in both branches.
		View contentView = convertView;
		if (contentView == null) {
			contentView = mInflater.inflate(
					R.layout.home_gridview_sensor_adapter, null);
		}

		Sensor item = sensorItems.get(position);

		TextView sensorGridLabel = (TextView) contentView
				.findViewById(R.id.sensorGridLabel);
		sensorGridLabel.setText(item.getName());

		SensorBackgroundView sensorGridBackgroundImage = (SensorBackgroundView) contentView
				.findViewById(R.id.sensorGridBackgroundImage);
		// A color of "#" or empty is replaced by the default sensor color and written back into
		// the Sensor, so drawing a cell changes the model; the color must not be null here.
		if (item.getBackgroundColor().equals("#") || item.getBackgroundColor().equals("")) {
			item.setBackgroundColor(String.format(
					"#%s",
					Integer.toHexString(context.getResources().getColor(R.color.DefaultSensorColor))));
		}
		
		sensorGridBackgroundImage.setSensor(item);

		ImageView sensorGridImage = (ImageView) contentView
				.findViewById(R.id.sensorGridImage);
		String sensorIcon = item.getSensorIcon();
		Drawable sensorIconDrawable = Utils.getSensorIcon(context, sensorIcon,
				item.shouldConnect());
		sensorGridImage.setBackground(sensorIconDrawable);

		ProgressBar sensorGridProgressBar = (ProgressBar) contentView
				.findViewById(R.id.sensorGridProgressbar);
		// Shown in either find-me mode; INVISIBLE keeps the bar's space in the layout.
		if (item.getPlayMode() != Sensor.PlayMode.NOT_PLAYING) {
			sensorGridProgressBar.setProgress(item.getProgress());
			sensorGridProgressBar.setVisibility(View.VISIBLE);
		} else {
			sensorGridProgressBar.setVisibility(View.INVISIBLE);
		}

		ImageView sensorGridWarningImage = (ImageView) contentView
				.findViewById(R.id.sensorGridWarningImage);
		boolean warningVisible = false;
		// A set-up sensor that should connect but cannot, or any out-of-range sensor, set up or
		// not, raises the warning.
		if ((item.isCannotConnect() && item.shouldConnect() && item.isSetup()) || item.isOutOfRange()) {
			sensorGridWarningImage.setVisibility(View.VISIBLE);
			warningVisible = true;
		}
		else {
			sensorGridWarningImage.setVisibility(View.GONE);
		}

		ImageView sensorGridBatteryImage = (ImageView) contentView
				.findViewById(R.id.sensorGridBatteryImage);
		boolean batteryVisible = false;
		// Needs a connected sensor with a real reading at or below BATTERY_LEVEL_LOW; the
		// warning's visibility read here always equals warningVisible.
		if (item.isConnected() && item.getBatteryLevel() != Consts.BATTERY_LEVEL_UNDEFINED && item.getBatteryLevel() <= Consts.BATTERY_LEVEL_LOW
				&& sensorGridWarningImage.getVisibility() != View.VISIBLE) {
			sensorGridBatteryImage.setVisibility(View.VISIBLE);
			batteryVisible = true;
		} else {
			sensorGridBatteryImage.setVisibility(View.GONE);
		}

		ProgressBar sensorGridSetupProgressBar = (ProgressBar) contentView
				.findViewById(R.id.setupProgressBar);
		boolean setupVisible = false;
		// Depends on Engine reporting the sensor as using BLE, and yields to both indicators
		// above.
		if (Engine.getInstance().isSensorUsingBle(item) && !batteryVisible
				&& !warningVisible) {
			sensorGridSetupProgressBar.setVisibility(View.VISIBLE);
			setupVisible = true;
		} else {
			sensorGridSetupProgressBar.setVisibility(View.INVISIBLE);
		}

		ImageView sensorGridMutedImage = (ImageView) contentView
				.findViewById(R.id.sensorGridMutedImage);

		if (!warningVisible && !batteryVisible && !setupVisible
				&& item.isMuted()) {
			sensorGridMutedImage.setVisibility(View.VISIBLE);
		} else {
			sensorGridMutedImage.setVisibility(View.GONE);
		}
		
		TextView sensorGridSetUp = (TextView) contentView.findViewById(R.id.sensorGridSetUp);
		// Independent of the indicators: shown for every sensor not yet set up.
		if (item.isSetup()) {
			sensorGridSetUp.setVisibility(View.GONE);
		}
		else {
			sensorGridSetUp.setVisibility(View.VISIBLE);
		}
		
		return contentView;
	}

}

/*
 * Feeds an icon picker grid: one cell per icon file name, then a trailing cell drawing the add-new
 * button. Icon cells share one background color and are dimmed unless their name equals the
 * selected icon. setNewCustomIcon writes into the list the caller passed in, which
 * getIconsFileItems also returns, so all of them share one list.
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

import com.talronor.mobile.treasuretag.R;
import com.talronor.mobile.treasuretag.SensorBackgroundView;
import com.talronor.mobile.treasuretag.Utils;

import java.util.List;

public class SensorIconsAdapter extends BaseAdapter {
	private Context context;
	private List<String> iconsFileItems;
	private int backgroundColor;
	private String selectedIcon;

	public SensorIconsAdapter(Context context, List<String> sensorIconItems, int backgroundColor, String selectedIcon) {
		this.context = context;
		this.iconsFileItems = sensorIconItems;
		this.backgroundColor = backgroundColor;
		this.selectedIcon = selectedIcon;
	}

	@Override
	public int getCount() {
		return iconsFileItems.size() + 1; // +1 for add new button
	}

	@Override
	public Object getItem(int position) {
		return iconsFileItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public List<String> getIconsFileItems() {
		return iconsFileItems;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		View contentView = convertView;
		if (contentView == null) {
			contentView = mInflater.inflate(R.layout.custom_sensor_icon_item, null);
		}

		SensorBackgroundView sensorGridBackgroundImage = (SensorBackgroundView) contentView.findViewById(R.id.sensorGridBackgroundImage);
		ImageView sensorGridImage = (ImageView) contentView.findViewById(R.id.sensorGridImage);
		
		// Position equal to the list size is the add-new cell; all smaller positions map to file
		// names.
		if (position != iconsFileItems.size()) {
			String fileName = iconsFileItems.get(position);
			sensorGridBackgroundImage.setBackgroundColor(backgroundColor);
			
			Drawable sensorIconDrawable = Utils.getSensorIcon(context, fileName, true);
			sensorGridImage.setBackground(sensorIconDrawable);
			
			// With a null selectedIcon no name matches, so every icon is dimmed.
			if (fileName.equals(selectedIcon)) {
				contentView.setAlpha(Consts.VISIBILITY_ENABLE_ALPHA_F);
			} else {
				contentView.setAlpha(Consts.VISIBILITY_DISABLE_ALPHA_F);
			}
		} else {
			// Clearing the icon and restoring full alpha removes state a recycled icon cell would
			// carry.
			sensorGridImage.setBackground(null);
			contentView.setAlpha(Consts.VISIBILITY_ENABLE_ALPHA_F);
			
			sensorGridBackgroundImage.setBackground(context.getResources().getDrawable(R.drawable.add_new_sensor_icon));
		}
		
		return contentView;
	}

	/**
	 * Overwrites the last file name instead of appending, so the count is unchanged; the list must
	 * not be empty.
	 */
	public void setNewCustomIcon(String fileName) {
		iconsFileItems.set(iconsFileItems.size() - 1, fileName);
	}
}

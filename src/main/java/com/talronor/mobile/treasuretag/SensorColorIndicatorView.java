/*
 * Fills the whole measured area of the view with a sensor's background color once setSensor has
 * been called. Until then onDraw adds nothing, and the view shows only what the base View draws.
 */
package com.talronor.mobile.treasuretag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talronor.mobile.treasuretag.datamodel.Sensor;

public class SensorColorIndicatorView extends View {

	Paint paint;

	public SensorColorIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SensorColorIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SensorColorIndicatorView(Context context) {
		super(context);
	}
	
	/**
	 * Parses the sensor's background color string with Color.parseColor, which throws on text it
	 * cannot parse. Each call replaces the paint, so the latest sensor's color wins.
	 */
	public void setSensor(Sensor sensor) {
		paint = new Paint();
        paint.setColor(Color.parseColor(sensor.getBackgroundColor()));
        paint.setStyle(Paint.Style.FILL);
        setBackgroundColor(android.graphics.Color.TRANSPARENT);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (paint != null) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			canvas.drawRect(0, 0, width, height, paint);
		}
		super.onDraw(canvas);
	}
	
}

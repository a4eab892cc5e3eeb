/*
 * Paints a sensor's color behind the view. For most sensors it is a plain background color; when
 * the sensor's junior flag is set, it is a drawn shape with a cut top-right corner. setSensor
 * chooses the mode and invalidates the view so onDraw repaints.
 */
package com.talronor.mobile.treasuretag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.talronor.mobile.treasuretag.datamodel.Sensor;

public class SensorBackgroundView extends View {
	
	boolean isDrawingJunior = false;
    Paint paint;

	public SensorBackgroundView(Context context) {
		super(context);
	}
	
	public SensorBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SensorBackgroundView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSensor(Sensor sensor) {
		this.setSensor(sensor, sensor.getBackgroundColor());
	}
	
	public void setSensor(Sensor sensor, String hexBackgroundColor) {		
		isDrawingJunior = sensor.isNokiaJuniorByColor();		
		
		// In junior mode the background is transparent and onDraw fills the shape with the paint;
		// otherwise the color is the plain view background. Color.parseColor throws on a string it
		// cannot parse.
		if (isDrawingJunior) {
			paint = new Paint();
            paint.setColor(Color.parseColor(hexBackgroundColor));
            setBackgroundColor(Color.TRANSPARENT);
		} else {
            setBackgroundColor(Color.parseColor(hexBackgroundColor));
		}
		
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
        if (isDrawingJunior) {
        	
        	int w = this.getMeasuredWidth();
            int h = this.getMeasuredHeight();
        	
    		Path path = new Path();
    		path.setFillType(Path.FillType.EVEN_ODD);
    		path.moveTo(0, 0);
    		// Example: a 160 by 80 view cuts the corner from (140,0) to (160,10), giving a
    		// rectangle with that small triangle removed.
    		path.lineTo(w-w/8, 0);
    		path.lineTo(w, h/8);
    		path.lineTo(w, h);
    		path.lineTo(0,h);
    		path.lineTo(0,0);
    		canvas.drawPath(path, paint);
        }

        // The shape is drawn before super.onDraw, so the view's own drawing goes on top of it.
        super.onDraw(canvas);
    }

}

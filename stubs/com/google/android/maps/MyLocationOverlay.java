// Stand-in for the old Google Maps API's MyLocationOverlay. Fixes would come only after
// enableMyLocation(), which the app never calls, so no fix comes: getMyLocation() stays null and
// a runnable given to runOnFirstFix never runs. The compass is drawn as a north mark while enabled.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

public class MyLocationOverlay extends Overlay {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean compassEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3);
	}

	public void runOnFirstFix(Runnable runnable) {
	}

	public GeoPoint getMyLocation() {
		return null;
	}

	public void enableCompass() {
		compassEnabled = true;
	}

	public void disableCompass() {
		compassEnabled = false;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (compassEnabled)
			canvas.drawLine(30, 50, 30, 10, paint);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}

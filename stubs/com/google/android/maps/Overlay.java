// Stand-in for the old Google Maps API's Overlay: a layer that MapView draws and hands touch events.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	/** Returns true when the overlay wants to be drawn again soon. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return false;
	}

	/** Returns true when the overlay consumed the event. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}

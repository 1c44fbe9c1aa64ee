// Stand-in for the old Google Maps API's MapView, without map tiles: it keeps the centre, zoom
// level and satellite flag, draws a plain background (darker in satellite mode) and then its
// overlays in order, hands touch events to the overlays (last added first) and pans on a
// one-finger drag that no overlay consumed.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoomLevel = 1;
	private boolean satellite;
	private float lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return new Projection(center, zoomLevel, getWidth(), getHeight());
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	void setCenter(GeoPoint point) {
		center = point;
		postInvalidate();
	}

	void setZoom(int level) {
		zoomLevel = Math.max(1, Math.min(21, level));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF505050 : 0xFFE0E0E0);
		long when = getDrawingTime();
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false, when);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTouchEvent(event, this))
				return true;
		int action = event.getActionMasked();
		boolean single = event.getPointerCount() == 1;
		if (dragging && single && action == MotionEvent.ACTION_MOVE)
			setCenter(getProjection().fromPixels(Math.round(getWidth() / 2f + lastX - event.getX()), Math.round(getHeight() / 2f + lastY - event.getY())));
		dragging = single && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}

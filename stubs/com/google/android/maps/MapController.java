// Stand-in for the old Google Maps API's MapController: moves the centre and zoom of a MapView
// at once (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Sets the zoom level, kept within 1..21, and returns the level set. */
	public int setZoom(int zoomLevel) {
		mapView.setZoom(zoomLevel);
		return mapView.getZoomLevel();
	}

	public boolean zoomIn() {
		int zoom = mapView.getZoomLevel();
		return setZoom(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		int zoom = mapView.getZoomLevel();
		return setZoom(zoom - 1) != zoom;
	}
}

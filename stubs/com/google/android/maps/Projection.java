// Stand-in for the old Google Maps API's Projection: Web-Mercator arithmetic (256-px tiles, world
// 256*2^zoom px wide) at the centre, zoom and size the MapView had when getProjection() was called.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final double EQUATOR_METERS = 2 * Math.PI * 6378137;
	private final double worldSize;
	private final double left;
	private final double top;

	Projection(GeoPoint center, int zoomLevel, int width, int height) {
		worldSize = 256.0 * (1 << zoomLevel);
		left = worldX(center) - width / 2.0;
		top = worldY(center) - height / 2.0;
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
	}

	private double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.getLatitudeE6() / 1E6))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	/** Screen pixels of the point, relative to the view's top-left corner. */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.set((int) Math.round(worldX(in) - left), (int) Math.round(worldY(in) - top));
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double lon = (left + x) / worldSize * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (top + y) / worldSize))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/** Pixels that the given metres span at the equator at this zoom level. */
	public float metersToEquatorPixels(float meters) {
		return (float) (meters * worldSize / EQUATOR_METERS);
	}
}

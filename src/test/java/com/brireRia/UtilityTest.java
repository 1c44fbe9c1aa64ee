/*
 * Checks Utility's geometry and formatting helpers against values worked by hand. The helpers
 * covered are point distance with height, half-up rounding, surface and perimeter of a 100 m
 * square, offset polygon area and centroid, triangle surface from side lengths, and line clipping
 * to a screen rectangle. Margin-aware point tests, detection of self-crossing outlines and the
 * time-string round trip are covered too.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	/**
	 * One degree of arc on a sphere of radius 6371000 m, 6371000·π/180 ≈ 111194.93 m.
	 */
	private static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;

	@Test
	public void distanceIsGroundDistanceCombinedWithHeight() {
		// Matching within 1 cm shows Utility uses the same 6371000 m radius.
		assertEquals(METRES_PER_DEGREE, Utility.GetDistanceBetweenPoints(45, 16, 0, 46, 16, 0), 0.01);
		assertEquals(0.0, Utility.GetDistanceBetweenPoints(45.8, 15.9, 120, 45.8, 15.9, 120), 0);
		// With the same ground point only the height difference remains: 130 − 100 = 30.
		assertEquals(30.0, Utility.GetDistanceBetweenPoints(45.8, 15.9, 100, 45.8, 15.9, 130), 1e-9);
		// 40 m north and 30 m up give 50 m
		assertEquals(50.0, Utility.GetDistanceBetweenPoints(0, 0, 0, 40 / METRES_PER_DEGREE, 0, 30), 1e-6);
		// one degree of longitude shrinks with the latitude
		assertEquals(METRES_PER_DEGREE / 2, Utility.GetDistanceBetweenPoints(60, 0, 0, 60, 1, 0), 1);
	}

	@Test
	public void roundingIsHalfUpAndKeepsNaN() {
		// 2.25 and 0.125 are exact in binary, so these values test true half-up rounding: 0.125
		// gives 0.13, not 0.12.
		assertEquals(2.3, Utility.roundOneDecimal(2.25), 0);
		assertEquals(1.23, Utility.roundTwoDecimals(1.234), 0);
		assertEquals(0.13, Utility.roundTwoDecimals(0.125), 0);
		assertEquals(0.25, Utility.roundThreeDecimals(0.2504), 0);
		// NaN and infinity must pass through unchanged, not become 0 or throw.
		assertTrue(Double.isNaN(Utility.roundTwoDecimals(Double.NaN)));
		assertEquals(Double.POSITIVE_INFINITY, Utility.roundTwoDecimals(Double.POSITIVE_INFINITY), 0);
	}

	@Test
	public void squareOfHundredMetresGivesSurfacePerimeterAndLength() {
		double lat = 45.8, lon = 15.9;
		// 100 m is ≈ 0.000899° of latitude; at 45.8° (cos ≈ 0.697) it is ≈ 0.00129° of longitude.
		double dLat = 100 / METRES_PER_DEGREE;
		double dLon = 100 / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat)));
		AreaData area = new AreaData();
		// LocationData takes longitude first, then latitude, then height.
		area.areaLocations.add(new LocationData(lon, lat, 0));
		area.areaLocations.add(new LocationData(lon + dLon, lat, 0));
		area.areaLocations.add(new LocationData(lon + dLon, lat + dLat, 0));
		area.areaLocations.add(new LocationData(lon, lat + dLat, 0));

		Utility.getSurfaceAndPerimeterFromData(area);
		// A 5 m² tolerance allows for the spherical approximation over the square.
		assertEquals(10000, area.surface, 5);
		// the closing edge back to the first point counts
		assertEquals(400, area.perimeter, 0.5);
		// Route length does not close the outline: three edges give 300, against a perimeter of
		// 400.
		assertEquals(300, Utility.calculateRouteLength(area.areaLocations), 0.5);

		RouteData route = new RouteData();
		// The route shares the same list, so its length must equal the open length above.
		route.routeLocations = area.areaLocations;
		assertEquals(300, Utility.getRouteLengthFromData(route).routeLength, 0.5);
	}

	@Test
	public void offsetPolygonsAreClosedThroughTheOrigin() {
		ArrayList<LogicPoint> offsets = new ArrayList<LogicPoint>();
		offsets.add(new LogicPoint(100, 0, 0));
		offsets.add(new LogicPoint(100, 100, 0));
		offsets.add(new LogicPoint(0, 100, 0));
		// Without the origin listed, the polygon is still closed through (0,0), giving the full
		// 100 × 100 square.
		assertEquals(10000, Utility.polygonArea2(offsets), 1e-9);
		offsets.add(0, new LogicPoint(0, 0, 0));
		// With the origin listed explicitly the area stays the same, so a point equal to the
		// origin adds nothing.
		assertEquals(10000, Utility.polygonArea2(offsets), 1e-9);

		// The list now starts and ends at the origin; its centre of mass must still be the
		// square's middle, (50, 50).
		offsets.add(new LogicPoint(0, 0, 0));
		LogicPoint centre = Utility.calculateCenterOfMass(offsets);
		assertEquals(50, centre.getX(), 1e-9);
		assertEquals(50, centre.getY(), 1e-9);

		// This matches Heron's formula: for sides 3, 4, 5, s = 6 and √(6·3·2·1) = 6.
		assertEquals(6f, Utility.calculateTriangleSurface(3, 4, 5), 1e-5);
		// Sides 1, 2, 3 are collinear: s = 3 and 3·2·1·0 = 0, so the result is exactly zero.
		assertEquals(0f, Utility.calculateTriangleSurface(1, 2, 3), 0);
	}

	@Test
	public void linesAreClippedToTheScreen() {
		// The arguments are two endpoints, then the screen width and height; a segment already
		// inside comes back unchanged.
		ArrayList<LogicPoint> inside = Utility.normaliseLine(10, 10, 90, 50, 100, 100);
		assertLine(inside, 10, 10, 90, 50);

		assertLine(Utility.normaliseLine(50, 50, 150, 50, 100, 100), 50, 50, 100, 50);
		// Endpoint order is kept: the line from x = 150 to x = −50 clips to (100, 50) and then (0,
		// 50).
		assertLine(Utility.normaliseLine(150, 50, -50, 50, 100, 100), 100, 50, 0, 50);
		// A diagonal that overshoots both corners clips exactly to (0,0) and (100,100).
		assertLine(Utility.normaliseLine(-50, -50, 150, 150, 100, 100), 0, 0, 100, 100);
		assertTrue(Utility.isLineInScreen(50, 50, 150, 50, 100, 100));

		// outside, also when the line's extension would cross the screen
		assertEquals(0, Utility.normaliseLine(150, 10, 200, 90, 100, 100).size());
		assertEquals(0, Utility.normaliseLine(-100, 50, -10, 50, 100, 100).size());
		assertFalse(Utility.isLineInScreen(150, 10, 200, 90, 100, 100));

		// rectangle [-50, 150] x [-50, 150]
		assertLine(Utility.normaliseLine(-100, 10, 10, 10, 200, 200, -50, -50), -50, 10, 10, 10);
		// y = 0 is inside the rectangle, but x from 160 to 170 lies beyond 150.
		assertEquals(0, Utility.normaliseLine(160, 0, 170, 0, 200, 200, -50, -50).size());
	}

	/**
	 * Checks for exactly two points, start then end, to within 1e-9.
	 */
	private static void assertLine(ArrayList<LogicPoint> points, double x1, double y1, double x2, double y2) {
		assertEquals(2, points.size());
		assertEquals(x1, points.get(0).getX(), 1e-9);
		assertEquals(y1, points.get(0).getY(), 1e-9);
		assertEquals(x2, points.get(1).getX(), 1e-9);
		assertEquals(y2, points.get(1).getY(), 1e-9);
	}

	@Test
	public void pointsInsideMarginsAndCrossingOutlines() {
		// Negative margins widen the area: with −25 on each side, x and y may run from −25 to 125,
		// and points on the edge count as inside.
		assertTrue(Utility.isPointInside(-25, 125, 100, 100, -25, -25, -25, -25));
		assertFalse(Utility.isPointInside(-26, 50, 100, 100, -25, -25, -25, -25));
		// A positive margin of 2 narrows the area, so x = 99 falls past the limit of 98.
		assertFalse(Utility.isPointInside(99, 50, 100, 100, 2, 2, 2, 2));

		PointF[] square = {new PointF(0, 0), new PointF(10, 0), new PointF(10, 10), new PointF(0, 10)};
		assertFalse(Utility.checkAreLinesCrossing(square));
		PointF[] bowTie = {new PointF(0, 0), new PointF(10, 10), new PointF(10, 0), new PointF(0, 10)};
		// The edges (0,0)–(10,10) and (10,0)–(0,10) cross at (5,5).
		assertTrue(Utility.checkAreLinesCrossing(bowTie));
		PointF[] otherBowTie = {new PointF(0, 0), new PointF(10, 0), new PointF(0, 10), new PointF(10, 10)};
		// Here the crossing involves the closing edge from (10,10) back to (0,0), so the outline
		// is checked as closed.
		assertTrue(Utility.checkAreLinesCrossing(otherBowTie));
	}

	@Test
	public void timeStringsRoundTrip() {
		// 100000 s is more than a day; only that it parses back to the same number is asserted.
		for (int seconds : new int[] {0, 59, 3723, 100000}) {
			assertEquals(seconds, Utility.getTimeFromString(Utility.getTimeStringFromIntValue(seconds)));
		}
		assertEquals("1:02:03", Utility.getTimeStringFromIntValue(3723));
		// −1 is the "no time" value: it formats as "--", and "--" or an empty string parse back to
		// −1.
		assertEquals("--", Utility.getTimeStringFromIntValue(-1));
		assertEquals(-1, Utility.getTimeFromString("--"));
		assertEquals(-1, Utility.getTimeFromString(""));
		// Two fields are read as minutes and seconds: 1·60 + 30 = 90.
		assertEquals(90, Utility.getTimeFromString("1:30"));
	}
}

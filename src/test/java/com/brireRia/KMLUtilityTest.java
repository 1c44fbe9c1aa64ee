/*
 * Round-trips a route and an area through KMLUtility: the XML it writes is saved to a temporary
 * file and imported again. Names, descriptions, coordinates, the single marker and the statistics
 * must all come back. Most values are compared with zero tolerance, so the written text must parse
 * back to the same double; only routeLength and the float speeds get a margin.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KMLUtilityTest {

	/**
	 * The rule gives each test fresh files and deletes them afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final long RECORDED = 1700000000000L;
	/**
	 * MARKED is ten minutes after RECORDED, so a marker time and a route time cannot be swapped
	 * unnoticed.
	 */
	private static final long MARKED = 1700000600000L;

	private static ArrayList<LocationData> points(int count) {
		ArrayList<LocationData> list = new ArrayList<LocationData>();
		for (int i = 0; i < count; i++) {
			// Values step by 0.0015, 0.001 and 1 per point; for i = 2 this gives 15.903, 45.802
			// and 122.5.
			list.add(new LocationData(15.9 + i * 0.0015, 45.8 + i * 0.001, 120.5 + i));
		}
		return list;
	}

	private static LocationPointData marker() {
		LocationPointData lpd = new LocationPointData();
		lpd.locationName = "Spring";
		lpd.locationDescription = "Fresh water";
		lpd.longitude = 15.91;
		lpd.latitude = 45.81;
		lpd.height = 130.0;
		lpd.dist_from_start = 250;
		lpd.time = MARKED;
		return lpd;
	}

	private File save(String kml) throws Exception {
		File file = folder.newFile();
		// Fails the test at once if saving the file reports false.
		assertTrue(KMLUtility.saveFileToExternalStorage(file, kml));
		return file;
	}

	private static void assertPoints(ArrayList<LocationData> expected, ArrayList<LocationData> actual) {
		// Only the indices of expected are checked, so extra trailing points in actual, such as
		// the closing point of an area, are ignored here.
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i).longitude, actual.get(i).longitude, 0);
			assertEquals(expected.get(i).latitude, actual.get(i).latitude, 0);
			assertEquals(expected.get(i).height, actual.get(i).height, 0);
		}
	}

	private static void assertMarker(ArrayList<LocationPointData> markers) {
		assertEquals(1, markers.size());
		LocationPointData m = markers.get(0);
		assertEquals("Spring", m.locationName);
		assertEquals("Fresh water", m.locationDescription);
		assertEquals(15.91, m.longitude, 0);
		assertEquals(45.81, m.latitude, 0);
		assertEquals(130.0, m.height, 0);
		assertEquals(250, m.dist_from_start, 0);
		assertEquals(MARKED, m.time);
	}

	@Test
	public void routeRoundTripKeepsPointsMarkersAndStatistics() throws Exception {
		RouteData route = new RouteData();
		route.routeName = "Trip";
		route.routeDescription = "Along the river";
		route.routeLocations = points(5);
		route.markerPoints.add(marker());
		route.routeLength = 12345;
		route.time_elapsed = 3723;
		route.moving_time = 3000;
		route.average_moving_speed = 2.5f;
		route.max_speed = 5f;
		route.date_time_added = RECORDED;

		RouteData read = KMLUtility.ImportRouteFromKmlFile(save(KMLUtility.writePathToXml(route)));
		assertEquals("Trip", read.routeName);
		assertEquals("Along the river", read.routeDescription);
		assertEquals(5, read.routeLocations.size());
		assertPoints(route.routeLocations, read.routeLocations);
		assertMarker(read.markerPoints);
		// written in km with two decimals
		assertEquals(12350, read.routeLength, 0.01);
		assertEquals(3723, read.time_elapsed);
		assertEquals(3000, read.moving_time);
		assertEquals(2.5f, read.average_moving_speed, 1e-5);
		assertEquals(5f, read.max_speed, 1e-5);
		assertEquals(RECORDED, read.date_time_added);

		// Negative times must also survive the round trip unchanged.
		route.time_elapsed = -1;
		route.moving_time = -1;
		read = KMLUtility.ImportRouteFromKmlFile(save(KMLUtility.writePathToXml(route)));
		assertEquals(-1, read.time_elapsed);
		assertEquals(-1, read.moving_time);
	}

	@Test
	public void areaRoundTripKeepsOutlineMarkersAndStatistics() throws Exception {
		AreaData area = new AreaData();
		area.areaName = "Field";
		area.areaDescription = "North meadow";
		area.areaLocations = points(4);
		area.markerPoints.add(marker());
		area.surface = 10000.5f;
		area.perimeter = 400.25f;
		area.date_timeRecorded = RECORDED;

		AreaData read = KMLUtility.ImportAreaFromKmlFile(save(KMLUtility.writeAreaPolygonToXml(area)));
		assertEquals("Field", read.areaName);
		assertEquals("North meadow", read.areaDescription);
		// the ring comes back closed by the repeated first point
		assertEquals(5, read.areaLocations.size());
		assertPoints(area.areaLocations, read.areaLocations);
		// The fifth point must equal the first outline point, points(1).
		assertPoints(points(1), new ArrayList<LocationData>(read.areaLocations.subList(4, 5)));
		assertMarker(read.markerPoints);
		assertEquals(10000.5f, read.surface, 0);
		assertEquals(400.25f, read.perimeter, 0);
		assertEquals(RECORDED, read.date_timeRecorded);
	}
}

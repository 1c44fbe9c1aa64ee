/*
 * Round-trip test for the SQLite layer: it saves two routes with known header fields, track points
 * and markers, reopens the database and checks that every value comes back unchanged. The route
 * helper gives each point and marker values derived from its index, so a dropped, reordered or
 * swapped row fails an assertion. getRoutes returns the routes with their header fields only;
 * loadRouteDataFromDB then fills in one route's points and markers. The second route, Other, is
 * also loaded, which checks that points and markers stay with their own route.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseInterfaceTest {

	/**
	 * Point i gets longitude 15.9 + 0.001i, latitude 45.8 + 0.002i, height 120 + i, speed 1.5i and
	 * a time i seconds after the first; point 2, for example, is 15.902, 45.804, 122 m, speed 3.0.
	 * Marker i gets its own name, coordinates, height, distance and image path.
	 */
	private static RouteData route(String name, int points, int markers) {
		RouteData rd = new RouteData();
		rd.routeName = name;
		rd.routeDescription = name + " description";
		rd.routeLength = 1234.5f;
		// The trailing 123 ms checks that the stored time keeps its millisecond part.
		rd.date_time_added = 1700000000123L;
		rd.time_elapsed = 3723;
		rd.moving_time = 3000;
		rd.average_moving_speed = 2.5f;
		rd.max_speed = 7.25f;
		for (int i = 0; i < points; i++) {
			LocationData ld = new LocationData(15.9 + i * 0.001, 45.8 + i * 0.002, 120 + i);
			ld.speed = 1.5 * i;
			ld.time = 1700000000000L + i * 1000;
			rd.routeLocations.add(ld);
		}
		for (int i = 0; i < markers; i++) {
			LocationPointData lpd = new LocationPointData();
			lpd.locationName = name + " marker " + i;
			lpd.time = 1700000100000L + i;
			lpd.latitude = 45.81 + i;
			lpd.longitude = 15.91 + i;
			lpd.height = 130 + i;
			lpd.dist_from_start = 250 + i;
			lpd.imagePath = "/sdcard/GPSExport/Pictures/IMG_" + i + ".jpg";
			rd.markerPoints.add(lpd);
		}
		return rd;
	}

	// Markers first get their rows, then the route links them, as the import screen does.
	private static void save(SQLiteDatabase db, RouteData rd) {
		// saveLocations must assign the markers' ids before saveRoute runs, because the read-back
		// compares those ids.
		assertTrue(DataBaseInterface.saveLocations(db, rd.markerPoints, 0));
		assertTrue(DataBaseInterface.saveRoute(db, rd));
	}

	@Test
	public void savedRouteReadsBackWithItsPointsAndMarkers() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DataBaseInterface(context).getWritableDatabase();
		RouteData other = route("Other", 2, 1);
		RouteData saved = route("Trip", 4, 2);
		save(db, other);
		save(db, saved);
		// Closing and opening a new helper makes the reads use a fresh connection rather than the
		// one that wrote the rows.
		db.close();

		db = new DataBaseInterface(context).getWritableDatabase();
		ArrayList<RouteData> routes = DataBaseInterface.getRoutes(db);
		db.close();
		// Other was saved first, so the test relies on getRoutes returning routes in the order
		// they were saved, with Trip at index 1.
		assertEquals(2, routes.size());
		RouteData loaded = routes.get(1);
		// saveRoute must write the new row's id back into the object it was given; otherwise this
		// comparison fails.
		assertEquals(saved.routeID, loaded.routeID);
		assertEquals("Trip", loaded.routeName);
		assertEquals("Trip description", loaded.routeDescription);
		assertEquals(1234.5f, loaded.routeLength, 0);
		assertEquals(1700000000123L, loaded.date_time_added);
		assertEquals(3723, loaded.time_elapsed);
		assertEquals(3000, loaded.moving_time);
		assertEquals(2.5f, loaded.average_moving_speed, 0);
		assertEquals(7.25f, loaded.max_speed, 0);

		// Here loadRouteDataFromDB returns 1 after reading the route's points and markers by its
		// routeID.
		assertEquals(1, loaded.loadRouteDataFromDB(context));
		assertEquals(saved.routeLocations.size(), loaded.routeLocations.size());
		for (int i = 0; i < saved.routeLocations.size(); i++) {
			LocationData a = saved.routeLocations.get(i), b = loaded.routeLocations.get(i);
			assertEquals(a.latitude, b.latitude, 0);
			assertEquals(a.longitude, b.longitude, 0);
			assertEquals(a.height, b.height, 0);
			assertEquals(a.speed, b.speed, 0);
			// Times are compared exactly as longs, which checks that the one-second steps survive
			// storage.
			assertEquals(a.time, b.time);
		}
		assertEquals(2, loaded.markerPoints.size());
		for (int i = 0; i < 2; i++) {
			LocationPointData a = saved.markerPoints.get(i), b = loaded.markerPoints.get(i);
			assertEquals(a.id, b.id);
			assertEquals(a.locationName, b.locationName);
			assertEquals(a.time, b.time);
			assertEquals(a.latitude, b.latitude, 0);
			assertEquals(a.longitude, b.longitude, 0);
			assertEquals(a.height, b.height, 0);
			assertEquals(a.dist_from_start, b.dist_from_start, 0);
			assertEquals(a.imagePath, b.imagePath);
			// isMarker was never set on the saved markers, so it must be set when markers are read
			// back through a route.
			assertTrue(b.isMarker);
		}

		// Other has 2 points and 1 marker of its own, so none of Trip's 4 points or 2 markers may
		// appear here.
		RouteData first = routes.get(0);
		assertEquals(1, first.loadRouteDataFromDB(context));
		assertEquals(2, first.routeLocations.size());
		assertEquals("Other marker 0", first.markerPoints.get(0).locationName);
	}
}

/*
 * Robolectric tests that open the 3D camera screens for a route, an area and a list of locations,
 * each built through its full lifecycle and fed one GPS fix. The open helper starts the activity
 * with the test's intent, runs the preview's surface callback so the camera opens, delivers a fix
 * at 45.81, 15.97, and lays out and draws the overlay on a 480x800 bitmap. Each test then checks
 * which point the screen chose as closest, or how the area's heights shift as the user's altitude
 * changes.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class Camera3DTest {

	/**
	 * The bound lets one helper serve all three screens, since the route and locations activities
	 * compile as subclasses of AreaCamera3DActivity.
	 */
	private static <T extends AreaCamera3DActivity> T open(Class<T> type, Intent intent) {
		// setClass changes and returns the caller's intent, so the extras the test put on it reach
		// the activity; setup() runs create, start, resume and visible in order.
		T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
		// The surface is never made under Robolectric: hand the preview its callback, which opens
		// the camera (ShadowCamera).
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The preview must be the first child of the content view and the overlay the second; a
		// different layout would make this cast or the later draw fail.
		AreaCamera3DActivity.CameraPreview preview = (AreaCamera3DActivity.CameraPreview) content.getChildAt(0);
		preview.surfaceCreated(preview.getHolder());
		// Checks that the surface callback opened camera 0.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Location here = new Location("gps");
		here.setLatitude(45.81);
		here.setLongitude(15.97);
		activity.onLocationChanged(here);
		// The overlay draws the points over the preview.
		View overlay = content.getChildAt(1);
		// Without a layout the overlay is 0x0, so the draw would cover no area.
		overlay.layout(0, 0, 480, 800);
		overlay.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		return activity;
	}

	@Test
	public void routeViewOpensOnItsRoute() {
		RouteData route = new RouteData();
		route.routeLocations.add(new LocationData(15.99, 45.83, 0));
		route.routeLocations.add(new LocationData(15.971, 45.811, 0));
		RouteCamera3DActivity activity = open(RouteCamera3DActivity.class, new Intent().putExtra("RouteData", route));
		// The fix is at 45.81, 15.97, so the second point is about 0.001 degree away and the first
		// about 0.02; assertSame requires the very same object, not an equal copy.
		assertSame(route.routeLocations.get(1), activity.closestPoint);
		// Without a route (still loading in DisplayRouteActivity) it shows the camera alone.
		open(RouteCamera3DActivity.class, new Intent());
	}

	@Test
	public void areaOutlineFollowsTheUsersClimb() {
		AreaData area = new AreaData();
		area.areaLocations.add(new LocationData(15.9700, 45.8100, 100));
		area.areaLocations.add(new LocationData(15.9713, 45.8109, 140));
		// The area's two points sit at heights 100 m and 140 m.
		AreaCamera3DActivity activity = open(AreaCamera3DActivity.class, new Intent().putExtra("AreaData", area));	// opened at 0 m
		Location above = new Location("gps");
		above.setLatitude(45.811);
		above.setLongitude(15.971);
		above.setAltitude(25);
		activity.onLocationChanged(above);
		// The new fix reports 25 m, so the z offsets become 100 - 25 = 75 and 140 - 25 = 115,
		// where the opening fix at 0 m gave 100 and 140.
		assertEquals(75, activity.currentLocationOffsets.get(0).getZ(), 1e-9);
		assertEquals(115, activity.currentLocationOffsets.get(1).getZ(), 1e-9);
	}

	@Test
	public void locationsViewOpensOnItsLocations() {
		ArrayList<LocationPointData> points = new ArrayList<LocationPointData>();
		points.add(MapTestBase.point("Hut", 45.83, 15.99));
		points.add(MapTestBase.point("Spring", 45.811, 15.971));
		LocationsCamera3DActivity activity = open(LocationsCamera3DActivity.class, new Intent().putExtra("LocationsData", points));
		// Spring at 45.811, 15.971 is nearer the fix than Hut at 45.83, 15.99, so its longitude is
		// expected.
		assertEquals(15.971, activity.closestPoint.longitude, 0);
		// An empty category has no points to scan.
		open(LocationsCamera3DActivity.class, new Intent().putExtra("LocationsData", new ArrayList<LocationPointData>()));
	}
}

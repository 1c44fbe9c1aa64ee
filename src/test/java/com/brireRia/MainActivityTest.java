/*
 * Robolectric tests drive MainActivity through its real lifecycle: start() builds it with the same
 * explicit intent the splash sends, and open() clicks a menu button, then the dialog button it
 * shows, and returns the screen that was started. The tests check that stored settings are read,
 * that the export folders exist, that every menu path opens the right screen, and that a picked
 * list item opens its display screen. They also cover the GPS-off prompt and the blinking route
 * button. The services' static running flags are shared by all tests, so stop() clears them and
 * tears the activity down after each test.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept in a field so that stop() can drive the same activity down through pause, stop and
	 * destroy.
	 */
	private ActivityController<MainActivity> controller;

	/** Starts MainActivity with the intent the splash sends. */
	private MainActivity start() {
		// setup() runs create, start, resume and makes the activity visible, so its views and
		// dialogs are ready when this returns.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		return controller.get();
	}

	@After
	public void stop() {
		// These static flags outlive a test; if one were left true, the next test's blink timer
		// would see a route or area being recorded.
		DrawRouteService.isServiceRunning = false;
		DrawAreaService.isServiceRunning = false;
		// Null only when start() was never reached, for example when an earlier line threw.
		if (controller != null) controller.pause().stop().destroy(); // ends the blink timer
	}

	/** Clicks a main-menu button, then the dialog button it opens, and returns the screen started. */
	private static Intent open(MainActivity main, int menuButton, int dialogButton) {
		main.findViewById(menuButton).performClick();
		// A dialogButton of 0 means the menu button starts its screen directly, without a dialog
		// in between.
		if (dialogButton != 0) ShadowDialog.getLatestDialog().findViewById(dialogButton).performClick();
		// Removes the for-result record, so the started intent is read from the plain queue and
		// records do not pile up across the loop.
		shadowOf(main).getNextStartedActivityForResult();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void menuReadsSettingsMakesFoldersAndOpensEveryScreen() {
		// Saved because ApplicationSettings is static; the finally block restores it even if the
		// assertion fails, so later tests see the default.
		float minDist = ApplicationSettings.gpsListenerMinDistance;
		// commit() writes synchronously, so the value 7.5 is stored before onCreate reads
		// "GPS_minDist".
		RuntimeEnvironment.getApplication().getSharedPreferences("GpsStudioPref", Context.MODE_PRIVATE).edit().putFloat("GPS_minDist", 7.5f).commit();
		MainActivity main;
		try {
			main = start();
			assertEquals(7.5f, ApplicationSettings.gpsListenerMinDistance, 0);
		} finally {
			ApplicationSettings.gpsListenerMinDistance = minDist;
		}
		for (String dir : new String[] {"Locations", "Areas", "Paths"})
			assertTrue(dir, new File(Environment.getExternalStorageDirectory(), "GPSExport/" + dir).isDirectory());
		// The first child of the base layout is the banner, which stays hidden.
		View banner = ((LinearLayout) main.findViewById(R.id.linearLayoutBase)).getChildAt(0);
		assertEquals(View.GONE, banner.getVisibility());

		// Each row holds the menu button, the button inside its dialog (or 0 for none) and the
		// screen expected to start; the record-route dialog has a button with the same id as the
		// menu button.
		Object[][] jobs = {
			{R.id.buttonRecordRoute, R.id.buttonRecordRoute, RecordRouteActivity.class},
			{R.id.buttonRecordRoute, R.id.buttonViewRoutes, ViewRoutesActivity.class},
			{R.id.buttonRecordArea, R.id.buttonRecordArea, DrawAreaActivity.class},
			{R.id.buttonRecordArea, R.id.buttonViewAreas, ViewAreasActivity.class},
			{R.id.buttonRecordLocations, R.id.buttonAddLocations, MarkLocationsActivity.class},
			{R.id.buttonRecordLocations, R.id.buttonViewLocations, ViewLocationsActivity.class},
			{R.id.buttonMaps, 0, GMapActivity.class},
			{R.id.buttonGPSSettings, 0, GPSSettingsActivity.class},
			{R.id.buttonGallery, 0, GalleryViewActivity.class},
			{R.id.Button_HelpAbout, 0, HelpAboutActivity.class}};
		// Runs on the same activity, so each click must leave the main screen ready for the next
		// row.
		for (Object[] j : jobs) {
			Intent i = open(main, (Integer) j[0], (Integer) j[1]);
			assertEquals(((Class<?>) j[2]).getName(), i.getComponent().getClassName());
		}
	}

	@Test
	public void aPickedRouteAreaOrLocationsOpensItsDisplay() {
		MainActivity main = start();
		RouteData route = new RouteData();
		route.routeName = "Ridge";
		AreaData area = new AreaData();
		area.areaName = "Field";
		ArrayList<LocationPointData> points = new ArrayList<LocationPointData>();
		points.add(new LocationPointData());
		points.get(0).locationName = "Well";
		// Each row holds the menu button, the list button, the extra key the list returns, the
		// value returned, the display screen expected, and the key that screen must receive; the
		// locations list returns "LocationsData", but the display gets "LocationPoints".
		Object[][] picks = {
			{R.id.buttonRecordRoute, R.id.buttonViewRoutes, "RouteData", route, DisplayRouteActivity.class, "RouteData"},
			{R.id.buttonRecordArea, R.id.buttonViewAreas, "AreaData", area, DisplayAreaActivity.class, "AreaData"},
			{R.id.buttonRecordLocations, R.id.buttonViewLocations, "LocationsData", points, DisplayLocationsActivity.class, "LocationPoints"}};
		for (Object[] p : picks) {
			Intent list = open(main, (Integer) p[0], (Integer) p[1]);
			Intent picked = new Intent();
			// A list of points needs the parcelable-list extra; a single route or area goes in as
			// one Parcelable.
			if (p[3] instanceof ArrayList) picked.putParcelableArrayListExtra((String) p[2], points);
			else picked.putExtra((String) p[2], (android.os.Parcelable) p[3]);
			// Acts as the list screen finishing with RESULT_OK, which makes MainActivity start the
			// display screen.
			shadowOf(main).receiveResult(list, Activity.RESULT_OK, picked);
			Intent shown = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) p[4]).getName(), shown.getComponent().getClassName());
			assertEquals(p[3], shown.getExtras().get((String) p[5]));
		}
		// a cancelled pick opens nothing
		Intent list = open(main, R.id.buttonRecordRoute, R.id.buttonViewRoutes);
		// A cancelled list returns no intent at all, so the null data must be handled.
		shadowOf(main).receiveResult(list, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void gpsOffAsksToOpenTheLocationSettings() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Disabled before start(), so the check made while the activity comes up already sees GPS
		// off.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive click posts on the main looper before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void routesButtonBlinksWhileARouteIsRecorded() throws Exception {
		MainActivity main = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // GPS on: no prompt
		Button routes = (Button) main.findViewById(R.id.buttonRecordRoute);
		Button areas = (Button) main.findViewById(R.id.buttonRecordArea);
		// The red the route button shows while it blinks.
		int red = Color.argb(255, 230, 50, 50);
		DrawRouteService.isServiceRunning = true;
		boolean sawRed = false, sawWhite = false;
		// Eight samples, 350 ms apart (about 2.8 s in all); each sleep lets the real timer thread
		// fire, and idle() runs the colour changes it posts to the main looper.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(350);
			shadowOf(Looper.getMainLooper()).idle();
			sawRed |= routes.getCurrentTextColor() == red;
			sawWhite |= routes.getCurrentTextColor() == Color.WHITE;
			// Only DrawRouteService is marked running, so the area button must never blink.
			assertEquals(Color.WHITE, areas.getCurrentTextColor());
		}
		assertTrue(sawRed && sawWhite);
		DrawRouteService.isServiceRunning = false;
		// After the flag is cleared, the button must settle on white within 1.5 s and stay there.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.WHITE, routes.getCurrentTextColor());
	}
}

/*
 * Shared set-up for Robolectric tests of GMapActivity. Before each test a MapsServer is started,
 * ApplicationSettings' directions and elevation URLs are pointed at it, and the static geocoder
 * results are cleared; after each test a map activity that is still alive is paused, stopped and
 * destroyed, and the server is closed. open or openFromMain must run first, because it fills
 * controller, map and view, which every touch, drawing, projection and menu helper reads. Touches
 * go straight to the MapView, with frame() drawing between them and idle() draining the main
 * looper after them. The two shadows apply to every Activity and Geocoder in these tests.
 */
package com.brireRia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brireRia.standin.MapsServer;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The map screen as the app opens it, with the maps server stand-in, a finger and the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MapTestBase.GeocoderShadow.class, MapTestBase.PrepareDialogShadow.class })
public abstract class MapTestBase {

	/** As Activity.showDialog does, a dialog shown again is prepared again (Robolectric prepares it only when made). */
	@Implements(Activity.class)
	public static class PrepareDialogShadow extends ShadowActivity {
		/**
		 * Runs before Robolectric's own showDialog. onPrepareDialog is protected on Activity, so
		 * it is reached by reflection with its exact parameter types.
		 */
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Null on a first showing. Then only super runs, which makes and prepares the dialog,
			// so it is never prepared twice.
			Dialog made = getDialogById(id);
			if (made != null)
				ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
						ClassParameter.from(Dialog.class, made), ClassParameter.from(Bundle.class, args));
			return super.showDialog(id, args);
		}
	}

	/** The app makes a Geocoder per look-up: each answers with the addresses in found; a blank query finds nothing. */
	@Implements(Geocoder.class)
	public static class GeocoderShadow {
		/**
		 * Static, so one list serves every Geocoder the app creates; startServer clears it before
		 * each test, and tests fill it with address(...).
		 */
		static final List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// The coordinates are ignored and the first max entries are copied into a new list:
			// three found and max 1 give one address, and an empty found gives an empty list.
			return new ArrayList<Address>(found.subList(0, Math.min(max, found.size())));
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Any non-blank name gets the same answer as a reverse look-up, whatever it says; a
			// name of only spaces trims to length 0 and finds nothing.
			return name.trim().length() == 0 ? new ArrayList<Address>() : getFromLocation(0, 0, max);
		}
	}

	// The map's buttons, in the order GMapActivity adds them to relativeLayout.
	protected static final int MARKER = 2, ROUTE = 3, AREA = 4, UNDO = 5, SHOW = 6, CAPTURE = 7, DOWNLOAD = 8;

	protected MapsServer server;
	// Null until open runs; stop and open both check it before tearing the activity down.
	protected ActivityController<GMapActivity> controller;
	protected GMapActivity map;
	protected MapView view;

	@Before
	public void startServer() throws Exception {
		// The service URLs are static settings, so they are set here before any map opens and
		// sends requests.
		server = MapsServer.start(0);
		ApplicationSettings.directionsServiceUrl = server.directionsUrl;
		ApplicationSettings.elevationServiceUrl = server.elevationUrl;
		GeocoderShadow.found.clear();
	}

	@After
	public void stop() throws Exception {
		// Skips tests that never opened the map, and tests whose activity is already destroyed, so
		// destroy is not called twice.
		if (controller != null && !map.isDestroyed())
			controller.pause().stop().destroy();
		server.close();
	}

	protected static Address address(String line, String country, double lat, double lon) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line);
		a.setCountryName(country);
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	protected static LocationPointData point(String name, double lat, double lon) {
		LocationPointData lpd = new LocationPointData();
		lpd.locationName = name;
		lpd.latitude = lat;
		lpd.longitude = lon;
		return lpd;
	}

	/** A route of lat, lon pairs, saved. */
	protected static RouteData route(String name, double... latLon) {
		RouteData rd = new RouteData();
		rd.routeName = name;
		rd.routeDescription = "";
		for (int i = 0; i < latLon.length; i += 2)
			rd.routeLocations.add(new LocationData(latLon[i + 1], latLon[i], 0));
		// Written through a new writable database from db().
		DataBaseInterface.saveRoute(db(), rd);
		return rd;
	}

	protected static AreaData area(String name, double... latLon) {
		AreaData ad = new AreaData();
		ad.areaName = name;
		ad.areaDescription = "";
		for (int i = 0; i < latLon.length; i += 2)
			ad.areaLocations.add(new LocationData(latLon[i + 1], latLon[i], 0));
		DataBaseInterface.saveArea(db(), ad);
		return ad;
	}

	protected static SQLiteDatabase db() {
		return new DataBaseInterface(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	protected static void idle() {
		// Runs every task now due on the main looper, such as handlers posted by the activity or
		// by worker threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the map with MainActivity's Maps button. */
	protected void openFromMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The click only records the intent; getNextStartedActivity takes it off the queue, and it
		// is opened below as a separate activity.
		main.findViewById(R.id.buttonMaps).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GMapActivity.class.getName(), intent.getComponent().getClassName());
		open(intent);
	}

	protected void open(Intent intent) {
		// Opening again first tears down the previous map, so at most one map activity is alive.
		if (controller != null && !map.isDestroyed())
			controller.pause().stop().destroy();
		// setClass on the given intent makes even hand-built intents target GMapActivity; setup
		// takes the activity through its whole start-up.
		controller = Robolectric.buildActivity(GMapActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), GMapActivity.class)).setup();
		map = controller.get();
		view = map.findViewById(R.id.mapView);
		// Work posted during start-up runs first, then one frame is drawn before the first touch.
		idle();
		frame();
	}

	protected View button(int index) {
		return ((ViewGroup) map.findViewById(R.id.relativeLayout)).getChildAt(index);
	}

	/** The screen the map started last, checked by class. */
	protected Intent started(Class<?> screen) {
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the list screen the map started for a result: picks a row, hands the result back. */
	protected <T extends Activity> T pickRow(Class<T> list, int row) {
		IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(list.getName(), started.intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(list, started.intent).setup().get();
		((ListView) screen.findViewById(R.id.ListView01)).performItemClick(null, row, row);
		// Robolectric delivers no result by itself, so the result code and intent the list screen
		// set are passed to the map's onActivityResult here.
		shadowOf(map).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
		return screen;
	}

	/** Draws the map once, as the screen does between touches, and returns the texts drawn. */
	protected List<String> frame() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return texts(canvas);
	}

	/** The texts drawn on a canvas, in drawing order. */
	static List<String> texts(Canvas canvas) {
		List<String> texts = new ArrayList<String>();
		// Robolectric's canvas shadow records each drawText call; its text history is read back in
		// order.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		return texts;
	}

	protected Point pixel(double lat, double lon) {
		// GeoPoint takes rounded micro-degrees, so lat 45.81 becomes 45810000; the null lets
		// toPixels create the Point.
		return view.getProjection().toPixels(new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6)), null);
	}

	protected void assertCentre(double lat, double lon) {
		// The centre pixel is turned back into degrees; a tolerance of 0.0002 degrees allows 200
		// micro-degrees either way.
		GeoPoint c = view.getProjection().fromPixels(view.getWidth() / 2, view.getHeight() / 2);
		assertEquals(lat, c.getLatitudeE6() / 1E6, 0.0002);
		assertEquals(lon, c.getLongitudeE6() / 1E6, 0.0002);
	}

	protected void touch(int action, Point p) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0; the event is recycled once it
		// has been dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A short tap with one finger. */
	protected void tap(Point p) {
		touch(MotionEvent.ACTION_DOWN, p);
		frame();
		touch(MotionEvent.ACTION_UP, p);
		// Runs whatever the release posted to the main looper.
		idle();
	}

	protected void tap(double lat, double lon) {
		tap(pixel(lat, lon));
	}

	/** A finger held over 1.5 s (the map's thread times it by the wall clock). */
	protected void longPress(Point p) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, p);
		frame();
		// A real 1800 ms sleep, longer than 1.5 s. Idle then lets the map's thread post its
		// long-press work before the release.
		Thread.sleep(1800);
		idle();
		touch(MotionEvent.ACTION_UP, p);
		idle();
	}

	/** Waits while the latest dialog (the progress dialog of a worker thread) is up. */
	protected static void waitForWorker() throws InterruptedException {
		Dialog progress = ShadowDialog.getLatestDialog();
		// At most 500 checks 20 ms apart, about 10 s; after that the test goes on even if the
		// dialog is still up. Each pass idles so that the worker's posts to the main thread run.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
	}

	/** Selects an item of the menu the map builds now (also inside submenus). */
	protected void menu(int id) {
		// Rebuilt on each call, so the selection sees the menu as the map's current state makes
		// it.
		MenuItem item = menuItem(id);
		assertNotNull("menu item " + id, item);
		map.onOptionsItemSelected(item);
		idle();
	}

	protected boolean hasMenu(int id) {
		return menuItem(id) != null;
	}

	private MenuItem menuItem(int id) {
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		map.onPrepareOptionsMenu(menu);
		return find(menu, id);
	}

	private static MenuItem find(RoboMenu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Depth-first: a match inside a submenu wins, and a submenu's parent is never returned
			// itself. A disabled item counts as missing, so hasMenu is false for it.
			MenuItem sub = item.hasSubMenu() ? find((RoboMenu) item.getSubMenu(), id) : null;
			if (sub != null || item.getItemId() == id && !item.hasSubMenu() && item.isEnabled())
				return sub != null ? sub : item;
		}
		return null;
	}

	protected void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE);
		// GPS is enabled before the fix so listeners on that provider receive it; idle then
		// delivers it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
		idle();
	}
}

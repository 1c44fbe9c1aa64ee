/*
 * Map-screen tests for drawing: marker mode adds locations through a dialog, and route and area
 * modes add a point per tap, reporting length, or perimeter and surface, in toasts. Saving goes
 * through the real SaveRouteActivity or SaveAreaActivity, and saveWith() hands their result back
 * to the map. The map stays open across the steps of each test, so each test depends on the order
 * of its taps, undos and saves. Back prompts while work is unsaved. A full database blocks saving
 * at the free version's limits.
 */
package com.brireRia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brireRia.standin.MapsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MapDrawTest extends MapTestBase {

	/** Taps on the map in marker mode; returns the add_location dialog the tap opens. */
	private Dialog tapLocation(double lat, double lon) {
		// In marker mode, a tap on empty map opens the add-location dialog, which must be showing.
		tap(lat, lon);
		Dialog add = ShadowDialog.getLatestDialog();
		assertTrue(add.isShowing());
		return add;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static void closeTips() {
		// Each switch into a drawing mode shows a tips dialog first; clicking its OK closes it.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
	}

	private AlertDialog back() {
		// Sends the Back key straight to onKeyDown and returns the newest alert; when nothing is
		// unsaved, no new alert appears and the map finishes.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void tappedLocationsGetAddressAndHeightAndAreSaved() {
		openFromMain();
		GeocoderShadow.found.add(address("Main Street 1", "Croatia", 45.8, 15.9));
		button(MARKER).performClick();
		Dialog tips = ShadowDialog.getLatestDialog();
		// Ticking this turns the tips off for later mode switches, which the last part of the test
		// relies on.
		tips.findViewById(R.id.checkBox1).performClick();
		tips.findViewById(R.id.buttonOK).performClick();

		Dialog add = tapLocation(46.301, 16.341);
		// New locations are numbered by default, and the description is filled from the geocoder's
		// first address.
		assertEquals("Location 1", text(add, R.id.EditTextLocName));
		assertEquals("Address: Main Street 1, Croatia", text(add, R.id.EditTextLocDescription));
		((EditText) add.findViewById(R.id.EditTextLocName)).setText("Well");
		add.findViewById(R.id.ButtonAccept).performClick();
		assertFalse(add.isShowing());

		// The second location is accepted and then undone, so the next new location takes the name
		// "Location 2" again.
		tapLocation(46.298, 16.338).findViewById(R.id.ButtonAccept).performClick();
		button(UNDO).performClick();
		// a tap on a shown marker selects it and adds nothing
		tap(46.301, 16.341);
		// The dialog object is reused for each tap, so the same reference shows that the tap on a
		// marker opened nothing.
		assertFalse(add.isShowing());
		tapLocation(46.299, 16.343);
		assertEquals("Location 2", text(add, R.id.EditTextLocName));
		add.findViewById(R.id.ButtonAccept).performClick();
		assertEquals(View.VISIBLE, button(UNDO).getVisibility());

		// Menu item 12 saves the locations; afterwards Undo is hidden, since nothing is left to
		// undo.
		menu(12);
		assertEquals("Locations saved!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, button(UNDO).getVisibility());
		ArrayList<LocationPointData> saved = DataBaseInterface.getAllLocationPoints(db());
		assertEquals(2, saved.size());
		assertEquals("Well", saved.get(0).locationName);
		assertEquals("Location 2", saved.get(1).locationName);
		for (LocationPointData lpd : saved)
			assertEquals(MapsServer.height(lpd.latitude, lpd.longitude), lpd.height, 0.01);
		assertEquals(16.343, saved.get(1).longitude, 0.0001);

		// with the tips turned off, marker mode only says where to tap
		button(MARKER).performClick();
		button(MARKER).performClick();
		assertEquals("Tap anywhere", ShadowToast.getTextOfLatestToast());
	}

	/** Saves (or cancels) with the save screen the map opened, and hands its result back. */
	private <T extends Activity> void saveWith(Class<T> screen, boolean keep) throws Exception {
		// The map starts the save screen for a result; its component must match the expected
		// screen.
		Intent started = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Builds the real save screen with the map's intent, so the data the map passed is what
		// gets saved.
		T save = Robolectric.buildActivity(screen, started).setup().get();
		((EditText) save.findViewById(R.id.EditText01)).setText("Drawn");
		// Button01 saves and Button02 cancels.
		save.findViewById(keep ? R.id.Button01 : R.id.Button02).performClick();
		// Saving may finish the screen asynchronously, so this polls up to 250 times, 20 ms apart
		// (5 s in all), running main-looper work each time.
		for (int i = 0; i < 250 && !save.isFinishing(); i++) {
			Thread.sleep(20);
			idle();
		}
		// Hands the save screen's result code and intent back to the map, as the system would.
		shadowOf(map).receiveResult(started, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		idle();
	}

	@Test
	public void drawnRouteAndAreaAreSavedAndBackAsksFirst() throws Exception {
		openFromMain();
		button(ROUTE).performClick();
		closeTips();
		tap(46.300, 16.340);
		tap(46.305, 16.340);
		tap(46.305, 16.345);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Length: 9"));	// 556 m + 387 m
		// Undo drops the third point, leaving the 556 m first side, so the length toast now begins
		// with 55.
		button(UNDO).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Length: 55"));
		menu(10);
		saveWith(SaveRouteActivity.class, false);	// a cancelled save keeps the route drawn
		SQLiteDatabase db = db();
		// The cancelled save wrote no route, and at 439 the save menu item 10 is still offered.
		assertEquals(0, DataBaseInterface.getRoutes(db).size());
		assertTrue(hasMenu(10));
		menu(10);
		saveWith(SaveRouteActivity.class, true);
		RouteData saved = DataBaseInterface.getRoutes(db).get(0);
		assertEquals("Drawn", saved.routeName);
		// The saved route has the two points left after the undo, and the save item is withdrawn
		// once the route is saved.
		assertEquals(2, DataBaseInterface.getRouteLocationPoints(db, saved.routeID).size());
		assertFalse(hasMenu(10));

		// an area from four taps; Back asks before the unsaved area is lost
		button(AREA).performClick();
		closeTips();
		tap(46.300, 16.340);
		tap(46.300, 16.345);
		tap(46.304, 16.345);
		tap(46.304, 16.340);
		// The sides are about 385 m (0.005° of longitude at 46.3°) and 445 m (0.004° of latitude),
		// so the perimeter is about 2 × (385 + 445) = 1660 m, and the surface is about 0.17 km2.
		assertEquals("Perimeter: 1.66 km Surface: 0.172 km2", ShadowToast.getTextOfLatestToast());
		AlertDialog ask = back();
		assertEquals("Area is not saved!", shadowOf(ask).getTitle());
		shadowOf(ask).clickOnItem(1);	// Resume
		assertFalse(map.isFinishing());
		shadowOf(back()).clickOnItem(0);	// Save area
		// peek leaves the for-result record in place for saveWith to take next.
		AreaData area = shadowOf(map).peekNextStartedActivityForResult().intent.getParcelableExtra("AreaDataToSave");
		assertEquals(4, area.areaLocations.size());
		assertEquals(1660, area.perimeter, 5);	// with the closing side
		saveWith(SaveAreaActivity.class, false);
		assertEquals(0, DataBaseInterface.getAreasCount(db));
		// A cancelled save leaves the area unsaved, so Back asks again.
		shadowOf(back()).clickOnItem(0);	// still asks: Save area
		assertFalse(map.isFinishing());
		saveWith(SaveAreaActivity.class, true);
		assertEquals(1, DataBaseInterface.getAreasCount(db));
		assertEquals(4, DataBaseInterface.getAreaLocationPoints(db, DataBaseInterface.getAreas(db).get(0).areaID).size());
		// Once the area is saved, Back finishes the map without any prompt.
		back();
		assertTrue(map.isFinishing());
	}

	@Test
	public void continuedShownAreaGetsSurfaceAndPerimeterOfAllItsPoints() throws Exception {
		AreaData square = area("Square", 46.300, 16.340, 46.300, 16.343905, 46.302698, 16.343905, 46.302698, 16.340);	// 300 m sides
		openFromMain();
		button(AREA).performClick();	// an earlier drawing, replaced by the shown area
		closeTips();
		// Two pixel taps draw an earlier area, which the area handed in by the intent must
		// replace.
		tap(new Point(100, 100));
		tap(new Point(300, 100));
		// Delivered through onNewIntent while the map is open; the area's drawing loads in the
		// background.
		controller.newIntent(new Intent().putExtra("AreaData", square));
		waitForWorker();
		button(AREA).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// Continue existing
		closeTips();
		tap(46.301349, 16.338048);	// 150 m west of the west side
		String toast = ShadowToast.getTextOfLatestToast();
		// Menu item 11 starts the area save; the data is peeked rather than taken, since no save
		// screen is run here.
		menu(11);
		AreaData drawn = shadowOf(map).peekNextStartedActivityForResult().intent.getParcelableExtra("AreaDataToSave");
		// The four corners of the square plus the new tap make five points.
		assertEquals(5, drawn.areaLocations.size());
		double perimeter = Utility.calculateAreaPerimeter(drawn.areaLocations), surface = Utility.polygonArea(drawn.areaLocations);
		// The toast must equal perimeter and surface computed over all five points, so the shown
		// area's points count, not only the newly tapped one.
		assertEquals("Perimeter: " + Utility.roundTwoDecimals(perimeter / 1000) + " km Surface: " + Utility.roundThreeDecimals(surface / 1000000) + " km2", toast);
		assertEquals(perimeter, drawn.perimeter, 1);
		assertEquals(surface, drawn.surface, 1);
	}

	@Test
	public void cancelledAreaSaveLeavesTheDrawingsPerimeter() throws Exception {
		openFromMain();
		button(AREA).performClick();
		closeTips();
		for (double[] corner : new double[][] { { 46.300, 16.340 }, { 46.300, 16.350 }, { 46.306, 16.350 } })
			tap(corner[0], corner[1]);
		menu(11);
		// Cancels with three corners drawn; the fourth tap after that must update the perimeter
		// for all four corners.
		saveWith(SaveAreaActivity.class, false);
		tap(46.306, 16.340);
		String toast = ShadowToast.getTextOfLatestToast();
		menu(11);
		AreaData toSave = shadowOf(map).peekNextStartedActivityForResult().intent.getParcelableExtra("AreaDataToSave");
		double perimeter = Utility.calculateAreaPerimeter(toSave.areaLocations);
		assertEquals(perimeter, toSave.perimeter, 1);
		// The toast after the cancel must start with the perimeter of the whole four-corner
		// drawing.
		assertTrue(toast, toast.startsWith("Perimeter: " + Utility.roundTwoDecimals(perimeter / 1000) + " km "));
	}

	@Test
	public void areaInfoBoxShowsTheClosedPerimeterWhileDrawing() {
		openFromMain();
		button(AREA).performClick();
		closeTips();
		ArrayList<LocationData> corners = new ArrayList<LocationData>();
		for (double[] c : new double[][] { { 46.300, 16.340 }, { 46.300, 16.348 }, { 46.305, 16.348 }, { 46.305, 16.340 } }) {
			tap(c[0], c[1]);
			// This constructor takes longitude first, then latitude and height.
			corners.add(new LocationData(c[1], c[0], 0));
		}
		Point first = pixel(46.300, 16.340);
		touch(MotionEvent.ACTION_DOWN, first);	// a finger on the first corner opens its info box
		// frame() gives the texts drawn on the map while the finger is down.
		List<String> texts = frame();
		touch(MotionEvent.ACTION_UP, first);
		ArrayList<String> perimeters = new ArrayList<String>();
		for (String text : texts)
			if (text.startsWith("Perimeter"))
				perimeters.add(text);
		// Includes the closing side back to the first corner, as the saved perimeter does.
		String closed = "Perimeter: " + Utility.roundTwoDecimals(Utility.calculateAreaPerimeter(corners) / 1000) + " km";
		assertEquals(Arrays.asList(closed, closed), perimeters);	// the info box and the drawing's box
	}

	private static void assertFreeVersion(String message) {
		// The free-version limit dialog must be showing with the expected message; button1 closes
		// it.
		Dialog limit = ShadowDialog.getLatestDialog();
		assertTrue(limit.isShowing());
		assertEquals(message, text(limit, R.id.textView_Message));
		limit.findViewById(R.id.button1).performClick();
	}

	@Test
	public void addingACategoryKeepsTheLocationsTypedNameAndNote() {
		openFromMain();
		button(MARKER).performClick();
		closeTips();
		Dialog add = tapLocation(46.301, 16.341);
		// The shared helper types a name and note, adds a category, and re-prepares the dialog
		// through the lambda; the typed text must survive the re-prepare.
		assertEquals("Old mill / ruin by the stream", MarkLocationsTest.typedAcrossAddCategory(add,
				() -> map.onPrepareDialog(GMapActivity.DIALOG_ADD_LOCATION_POINT, add)));
	}

	@Test
	public void freeVersionLimitsStayAndExitLeavesUnsavedWork() {
		SQLiteDatabase db = db();
		ArrayList<LocationPointData> many = new ArrayList<LocationPointData>();
		// 100 locations, plus a route and an area for each even i, which is 50 of each, so every
		// free-version limit is already reached.
		for (int i = 0; i < 100; i++) {
			many.add(point("P" + i, 45, 15));
			if (i % 2 == 1)
				continue;
			RouteData rd = new RouteData();
			rd.routeName = rd.routeDescription = "R" + i;
			DataBaseInterface.saveRoute(db, rd);
			AreaData ad = new AreaData();
			ad.areaName = ad.areaDescription = "A" + i;
			DataBaseInterface.saveArea(db, ad);
		}
		DataBaseInterface.saveLocations(db, many, 0);
		openFromMain();

		button(MARKER).performClick();
		closeTips();
		tapLocation(46.301, 16.341).findViewById(R.id.ButtonAccept).performClick();
		menu(12);
		assertFreeVersion("Free version allows up to 100 saved locations.");
		// The blocked save left the count at 100.
		assertEquals(100, DataBaseInterface.getLocationsCount(db));

		button(ROUTE).performClick();
		closeTips();
		tap(46.300, 16.340);
		tap(46.305, 16.340);
		menu(10);
		assertFreeVersion("Free version allows up to 50 saved routes.");

		button(AREA).performClick();
		// Switching from an unsaved route to area mode asks first; item 0 clears the route and
		// continues.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Route isn't saved. Clear route and continue?", shadowOf(ask).getTitle());
		shadowOf(ask).clickOnItem(0);
		closeTips();
		tap(46.300, 16.340);
		tap(46.300, 16.345);
		tap(46.304, 16.345);
		menu(11);
		assertFreeVersion("Free version allows up to 50 saved areas.");
		// The area limit stops the save before any save screen is started.
		assertTrue(shadowOf(map).getNextStartedActivity() == null);

		ask = back();
		// The unsaved location tapped earlier keeps the exit prompt coming.
		assertEquals("Locations are not saved!", shadowOf(ask).getTitle());
		shadowOf(ask).clickOnItem(2);	// Exit
		assertTrue(map.isFinishing());
	}
}

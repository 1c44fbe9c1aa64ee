/*
 * Map-screen tests for showing data: saved routes, areas and locations picked from their lists,
 * data handed in by intent or by onNewIntent, a location received by SMS, and a photo's location.
 * display() goes through the show button's dialog and a list row, then waits for the background
 * loading. The tests check where the map centres and which menu items each kind of data brings.
 * They also check the long-press jobs on a selected location, and that the map mode and last
 * position are kept in preferences.
 */
package com.brireRia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;

import com.brireRia.standin.MapsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapShowTest extends MapTestBase {

	/** Display on map: an item of dialog 1, then a row of the list it opens. */
	private void display(int item, Class<? extends Activity> list, int row) throws Exception {
		button(SHOW).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		pickRow(list, row);
		waitForWorker();
	}

	@Test
	public void savedDataPickedFromTheListsIsDrawnAndCentred() throws Exception {
		route("Hill", 45.80, 15.90, 45.81, 15.91, 45.82, 15.93);
		route("Lake", 45.70, 15.80, 45.72, 15.84);
		area("Field", 45.60, 15.60, 45.60, 15.62, 45.62, 15.62);
		area("Wood", 45.50, 15.50, 45.50, 15.52, 45.53, 15.51);
		ArrayList<LocationPointData> places = new ArrayList<LocationPointData>();
		places.add(point("Hut", 45.40, 15.40));
		places.add(point("Spring", 45.41, 15.42));
		DataBaseInterface.saveLocations(db(), places, 0);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GpsStudioPref", 0);
		// Map mode 1 opens in satellite view; the last position is stored as strings.
		prefs.edit().putInt("GPSVenture_MapMode", 1).putString("Last_lat", "45.3").putString("Last_lon", "15.3").commit();

		openFromMain();
		assertTrue(view.isSatellite());
		assertCentre(45.3, 15.3);
		assertEquals(15, view.getZoomLevel());

		// Row 1 is "Lake", and the map centres on the route's last point.
		display(0, ViewRoutesActivity.class, 1);
		assertCentre(45.72, 15.84);
		// Lake is about 3824 m long, so (3824 + 40) / 40 ≈ 96.6, log2 ≈ 6.6, and 21 − 6.6 = 14.4,
		// shown as zoom 14.
		assertEquals(14, view.getZoomLevel());	// 21 - log2((3824 m + 40) / 40)
		// Menu item 18 (route graphs) comes with a route and item 19 (area graph) with an area;
		// showing one removes the other.
		assertTrue(hasMenu(18) && !hasMenu(19));
		display(2, ViewAreasActivity.class, 0);
		assertCentre(45.62, 15.62);
		assertTrue(hasMenu(19) && !hasMenu(18));
		display(1, ViewLocationsActivity.class, 1);
		assertCentre(45.41, 15.42);

		menu(20);	// Clear screen
		// Clear screen also withdraws the items that act on shown data.
		assertFalse(hasMenu(20) || hasMenu(16) || hasMenu(19));

		fix(45.25, 15.25);
		menu(4);	// My location
		assertCentre(45.25, 15.25);
		menu(5);	// Map
		assertFalse(view.isSatellite());
		// Destroying the map stores the current mode (0 after the switch to Map) and the last
		// fix's latitude.
		controller.pause().stop().destroy();
		assertEquals(0, prefs.getInt("GPSVenture_MapMode", 1));
		assertEquals("45.25", prefs.getString("Last_lat", null));

		// the last fix comes before the saved place
		prefs.edit().putString("Last_lat", "45.3").commit();
		// A plain intent centres on the stored fix, not on the 45.3 that was just written.
		open(new Intent());
		assertCentre(45.25, 15.25);
	}

	@Test
	public void handedInDataIsDrawnAndItsMenuOpensCameraGraphsAndSms() throws Exception {
		RouteData hill = route("Hill", 45.80, 15.90, 45.81, 15.91, 45.82, 15.93);
		AreaData field = area("Field", 45.60, 15.60, 45.60, 15.62, 45.62, 15.62);

		// a list's "Show on google map"
		open(new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("RouteData", hill));
		waitForWorker();
		assertCentre(45.82, 15.93);
		menu(16);
		// Menu item 16 starts the 3D camera with all three route points.
		assertEquals(3, ((RouteData) started(RouteCamera3DActivity.class).getParcelableExtra("RouteData")).routeLocations.size());
		menu(18);
		assertEquals("Hill", ((RouteData) started(ViewRouteGraphsActivity.class).getParcelableExtra("RouteData")).routeName);
		fix(45.805, 15.905);
		menu(14);	// SMS: Send my location
		IntentForResult sms = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(SendLocationViaSMS_Activity.class.getName(), sms.intent.getComponent().getClassName());
		// The SMS screen gets the current fix, not the shown route.
		assertEquals(45.805, ((LocationPointData) sms.intent.getParcelableExtra("LocationData")).latitude, 0);

		// the open map gets an area (onNewIntent)
		controller.newIntent(new Intent().putExtra("AreaData", field));
		waitForWorker();
		assertCentre(45.62, 15.62);
		menu(16);
		assertEquals(3, ((AreaData) started(AreaCamera3DActivity.class).getParcelableExtra("AreaData")).areaLocations.size());
		menu(19);
		started(ViewAreaGraphActivity.class);

		// a location received by SMS, shown and saved
		controller.newIntent(new Intent().putExtra("SMS_LocationPointData", point("Friend", 45.1, 15.1)));
		AlertDialog smsDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location received via SMS", shadowOf(smsDialog).getTitle());
		shadowOf(smsDialog).clickOnItem(1);	// Show and save
		// Runs the posted work of the dialog click before centring and saving are checked.
		idle();
		assertCentre(45.1, 15.1);
		// The SMS location is saved as the first location in the database.
		assertEquals("Friend", DataBaseInterface.getAllLocationPoints(db()).get(0).locationName);

		// the gallery's location of a photo
		open(new Intent().putExtra("LocationDataImage", point("Photo", 45.0, 15.0)));
		assertCentre(45.0, 15.0);
		menu(16);
		ArrayList<LocationPointData> shown = started(LocationsCamera3DActivity.class).getParcelableArrayListExtra("LocationsData");
		assertEquals("Photo", shown.get(0).locationName);
	}

	@Test
	public void longPressOnASelectedLocationOffersItsJobs() throws Exception {
		ArrayList<LocationPointData> places = new ArrayList<LocationPointData>();
		// Hut is about 40 m from Spring, so its pixel is tapped on its own.
		places.add(point("Hut", 46.3003, 16.3403));
		places.add(point("Spring", 46.3, 16.34));
		open(new Intent().putExtra("LocationsData", places));
		waitForWorker();
		// The fix becomes the start of the navigation and of the downloaded route.
		fix(46.3, 16.34);
		Point hut = pixel(46.3003, 16.3403);

		tap(hut);
		assertTrue(hasMenu(7));	// Remove selection
		// The same alert object comes back on each long press, so selected is reused for the later
		// items.
		longPress(hut);
		AlertDialog selected = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Selected location", shadowOf(selected).getTitle());
		shadowOf(selected).clickOnItem(3);	// Navigate
		Intent navigate = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigate.getAction());
		// saddr is the fix, and daddr is the selected location.
		assertEquals("http://maps.google.com/maps?saddr=46.3,16.34&daddr=46.3003,16.3403", navigate.getDataString());

		longPress(hut);
		shadowOf(selected).clickOnItem(2);	// SMS
		LocationPointData sent = shadowOf(map).getNextStartedActivityForResult().intent.getParcelableExtra("LocationData");
		assertEquals(16.3403, sent.longitude, 0);

		longPress(hut);
		shadowOf(selected).clickOnItem(0);	// Download Route, from the fix to the location
		waitForWorker();
		menu(18);
		RouteData route = started(ViewRouteGraphsActivity.class).getParcelableExtra("RouteData");
		assertEquals(MapsServer.ROUTE_POINTS, route.routeLocations.size());
		// The downloaded route ends at the selected location.
		assertEquals(46.3003, route.routeLocations.get(MapsServer.ROUTE_POINTS - 1).latitude, 0);

		longPress(hut);
		shadowOf(selected).clickOnItem(4);	// Remove from screen
		assertFalse(hasMenu(7));
		// After removal, a tap at the same pixel selects nothing.
		tap(hut);
		assertFalse(hasMenu(7));
	}

	@Test
	public void locationShownAgainShowsItsEditedDescription() throws Exception {
		LocationPointData hut = point("Hut", 46.3003, 16.3403);
		hut.locationDescription = "Old roof";
		open(new Intent().putExtra("LocationsData", new ArrayList<LocationPointData>(Arrays.asList(hut))));
		waitForWorker();
		LocationPointData edited = point("Hut", 46.3003, 16.3403);	// its description edited in Info / Edit
		edited.locationDescription = "New roof";
		// The same place is handed in again with an edited description.
		controller.newIntent(new Intent().putExtra("LocationsData", new ArrayList<LocationPointData>(Arrays.asList(edited))));
		waitForWorker();
		tap(pixel(46.3003, 16.3403));	// selected: its bubble shows the description
		List<String> texts = frame();
		// The bubble shows only the new text, so the earlier copy of the point is no longer drawn.
		assertTrue(texts.toString(), texts.contains("New roof") && !texts.contains("Old roof"));
	}
}

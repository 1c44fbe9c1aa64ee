/*
 * Map-screen tests for work that reaches the network: routes and elevation paths between two
 * tapped points, heights for a shown area, address search, and screenshots for sharing. They use
 * MapTestBase's helpers to open the map, tap points, choose menu items by id, wait for background
 * work and read back what was started. A local MapsServer answers each call and records the
 * request paths in server.requests. Its height() function gives the expected height of any point.
 */
package com.brireRia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brireRia.standin.MapsServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MapDownloadTest extends MapTestBase {

	/**
	 * Menu item 16 starts RouteCamera3DActivity with the route the map is showing, which lets a
	 * test read that route back.
	 */
	private RouteData shownRoute() {
		menu(16);
		return started(RouteCamera3DActivity.class).getParcelableExtra("RouteData");
	}

	/**
	 * Each downloaded point must carry the height the server gives for its coordinates, to within
	 * 0.01.
	 */
	private static void assertHeights(ArrayList<LocationData> points) {
		for (LocationData ld : points)
			assertEquals(MapsServer.height(ld.latitude, ld.longitude), ld.height, 0.01);
	}

	@Test
	public void routeAndElevationPathAreDownloadedBetweenTwoTappedPoints() throws Exception {
		openFromMain();
		button(DOWNLOAD).performClick();
		Dialog download = ShadowDialog.getLatestDialog();
		((Spinner) download.findViewById(R.id.spinner1)).setSelection(2);	// Walking route
		// Asks for the heights of the route's points as well.
		download.findViewById(R.id.checkBox_ElevationData).performClick();
		download.findViewById(R.id.ButtonOK).performClick();
		// The dialog only arms the download; nothing is fetched until two points are tapped.
		assertEquals("Select 2 locations on map to start download process!", ShadowToast.getTextOfLatestToast());
		tap(46.300, 16.340);
		tap(46.305, 16.345);
		// The download runs off the main thread, so its toast and route are checked only after the
		// worker has finished.
		waitForWorker();
		assertEquals("Successfully downloaded!", ShadowToast.getTextOfLatestToast());
		String asked = server.requests.get(0);
		// The first tap becomes saddr, the second becomes daddr, and dirflg=w marks the walking
		// choice made in the spinner.
		assertTrue(asked, asked.startsWith("/directions?saddr=46.29") && asked.contains("&daddr=46.30") && asked.contains("&dirflg=w&"));
		RouteData route = shownRoute();
		assertEquals(MapsServer.ROUTE_POINTS, route.routeLocations.size());
		// The route ends at the second tap's longitude.
		assertEquals(16.345, route.routeLocations.get(MapsServer.ROUTE_POINTS - 1).longitude, 0.0001);
		assertHeights(route.routeLocations);
		assertEquals(680, route.routeLength, 5);

		// without the service the shown route stays
		server.close();
		tap(46.310, 16.340);
		tap(46.312, 16.342);
		waitForWorker();
		assertEquals("Cannot download data.", ShadowToast.getTextOfLatestToast());
		assertEquals(MapsServer.ROUTE_POINTS, shownRoute().routeLocations.size());
		// nor does a failed elevation path empty it, and reopening the dialog adds no second Start and End
		menu(104);
		download.findViewById(R.id.radioButton_ElevationPath).performClick();
		download.findViewById(R.id.ButtonOK).performClick();
		tap(46.300, 16.340);
		tap(46.310, 16.340);
		waitForWorker();
		RouteData kept = shownRoute();
		assertEquals(MapsServer.ROUTE_POINTS, kept.routeLocations.size());
		// Two marker points only: the failed attempts and the reopened dialog added no second
		// start and end.
		assertEquals(2, kept.markerPoints.size());
		// A fresh server, with the elevation URL pointed at it; its request list is empty, so
		// index 0 is the next call.
		server = MapsServer.start(0);
		ApplicationSettings.elevationServiceUrl = server.elevationUrl;

		// an elevation path, its resolution mistyped: the last one (30 m) stays
		menu(104);
		download.findViewById(R.id.radioButton_ElevationPath).performClick();
		((EditText) download.findViewById(R.id.editText_Resolution)).setText("3O");
		download.findViewById(R.id.ButtonOK).performClick();
		tap(46.300, 16.340);
		tap(46.310, 16.340);
		waitForWorker();
		assertTrue(server.requests.get(0), server.requests.get(0).endsWith("&samples=37"));	// 1112 m / 30 m
		RouteData path = started(ViewRouteGraphsActivity.class).getParcelableExtra("RouteData");
		assertEquals(37, path.routeLocations.size());
		// The last of the 37 samples, index 36, falls on the second tap's latitude of 46.310.
		assertEquals(46.310, path.routeLocations.get(36).latitude, 0.0001);
		assertHeights(path.routeLocations);
	}

	@Test
	public void elevationsOfTheShownAreaThenItsGraph() throws Exception {
		// The area arrives as an intent extra, and its drawing is loaded in the background.
		open(new Intent().putExtra("AreaData", area("Field", 45.60, 15.60, 45.60, 15.62, 45.62, 15.62)));
		waitForWorker();
		// Menu item 17 fetches heights for the shown area's points; when the fetch ends, the map
		// asks whether to show the graph.
		menu(17);
		waitForWorker();
		assertEquals("Display elevation graph?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Item 0 accepts, which starts the area graph screen with the updated heights.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AreaData graphed = started(ViewAreaGraphActivity.class).getParcelableExtra("AreaData");
		assertHeights(graphed.areaLocations);
		assertTrue(hasMenu(11));	// changed heights: Save area
	}

	@Test
	public void searchedAddressIsShownOrPickedFromTheList() throws Exception {
		openFromMain();
		// GeocoderShadow.found holds the addresses the geocoder returns; the second search below
		// sees both entries.
		GeocoderShadow.found.add(address("Ilica 1", "Croatia", 45.813, 15.977));
		menu(13);
		Dialog search = ShadowDialog.getLatestDialog();
		EditText address = search.findViewById(R.id.editTextAddress);
		address.setText("Ilica 1");
		search.findViewById(R.id.buttonSearchAddress).performClick();
		// A single result closes the dialog and centres the map on it at zoom 16.
		assertFalse(search.isShowing());
		assertCentre(45.813, 15.977);
		assertEquals(16, view.getZoomLevel());

		// several found: the list, and the chosen one becomes a location with its height
		GeocoderShadow.found.add(address("Ilica 1", "Slovenia", 46.05, 14.5));
		menu(13);
		// Reopening the dialog clears the text typed last time.
		assertEquals("", address.getText().toString());
		address.setText("Ilica");
		search.findViewById(R.id.buttonSearchAddress).performClick();
		// With two results, the list screen opens; pickRow chooses row 1, and each row is shown as
		// address line, comma, country.
		ListView rows = pickRow(ViewAddressesActivity.class, 1).findViewById(R.id.ListView01);
		assertEquals("Ilica 1, Slovenia", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.address)).getText().toString());
		menu(16);
		// The picked address becomes a shown location, named by its address line, with the country
		// as its description and its height from the server.
		ArrayList<LocationPointData> shown = started(LocationsCamera3DActivity.class).getParcelableArrayListExtra("LocationsData");
		assertEquals(2, shown.size());
		assertEquals("Ilica 1", shown.get(1).locationName);
		assertEquals("Slovenia", shown.get(1).locationDescription);
		assertEquals(MapsServer.height(46.05, 14.5), shown.get(1).height, 0.01);

		// nothing typed: nothing found
		menu(13);
		// Searching with an empty field finds nothing: a toast appears and the dialog stays open.
		search.findViewById(R.id.buttonSearchAddress).performClick();
		assertEquals("No address found!", ShadowToast.getTextOfLatestToast());
		assertTrue(search.isShowing());
	}

	@Test
	public void screenshotGoesToTheShareScreen() {
		openFromMain();
		// The capture writes a fixed file under GPSExport/Screenshots and starts the share screen
		// with the file path and its folder.
		button(CAPTURE).performClick();
		assertEquals("Screenshot captured", ShadowToast.getTextOfLatestToast());
		Intent share = started(UploadScreenshotActivity.class);
		String path = share.getStringExtra("ImagePath");
		assertTrue(path.endsWith("/GPSExport/Screenshots/screenshot_tmp.jpg") && new File(path).length() > 0);
		assertEquals(new File(path).getParent(), share.getStringExtra("ImageDir"));
		// The share screen is built with the same intent, and it must load the file into its image
		// view.
		UploadScreenshotActivity screen = Robolectric.buildActivity(UploadScreenshotActivity.class, share).setup().get();
		assertTrue(((ImageView) screen.findViewById(R.id.imageView1)).getDrawable() != null);
	}
}

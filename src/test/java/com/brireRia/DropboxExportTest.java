/*
 * Exercises export from the routes, areas and locations lists to Dropbox, and import back through
 * each list's import screen. An export runs on the list's worker thread, which then starts
 * DropBoxActivity; the upload helper waits for that start, presses Upload and waits for the screen
 * to finish. The uploaded files are read back from a folder under external storage by the dropbox
 * helper. importAll opens an import screen, waits for its listing, selects all, imports and passes
 * the result back to the list. The whole flow sits in one test, since every step relies on the
 * files and rows left by the steps before it.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.Window;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DropboxExportTest {

	private static void option(Activity a, int id) {
		// Runs the options item with this id as if it had been picked from the menu panel.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	/** Long press on the list's first row, then the context menu item id. */
	private static void context(Activity a, int id) {
		ListView list = a.findViewById(R.id.ListView01);
		// Opens the context menu for the first visible row, so the next action applies to that
		// row.
		list.showContextMenuForChild(list.getChildAt(0));
		a.getWindow().performContextMenuIdentifierAction(id, 0);
	}

	private static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Uploads what the list's export thread hands to DropBoxActivity. */
	private static void upload(Activity list, int type) throws Exception {
		// peek does not take the intent off the queue, so the next line can still read it.
		DrawAreaTest.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The tests expect UploadType 1 for routes, 2 for areas and 3 for locations.
		assertEquals(type, intent.getIntExtra("UploadType", 0));
		DropBoxActivity dropbox = Robolectric.buildActivity(DropBoxActivity.class, intent).setup().get();
		dropbox.findViewById(R.id.buttonUpload).performClick();
		DrawAreaTest.waitUntil(dropbox::isFinishing);
	}

	/** Opens the list's Dropbox import screen from its menu and imports all it lists. */
	private static void importAll(Activity list, int option, Class<? extends Activity> screen, int files) throws Exception {
		option(list, option);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Activity importer = Robolectric.buildActivity(screen, intent).setup().get();
		ListView found = importer.findViewById(R.id.ListView01);
		// Waits until the listing exists and shows as many files as were uploaded.
		DrawAreaTest.waitUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == files);
		option(importer, 2); // Select all
		option(importer, 4); // Import
		DrawAreaTest.waitUntil(importer::isFinishing);
		// The list gets the importer's result, after which the routes list shows 2 rows.
		shadowOf(list).receiveResult(intent, shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
	}

	private static String[] dropbox(String folder) {
		String[] names = new File(Environment.getExternalStorageDirectory(), "DropboxStandIn/" + folder).list();
		// Sorting makes the comparisons independent of the order in which the folder is listed.
		Arrays.sort(names);
		return names;
	}

	private static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	@Test
	public void listsExportToDropboxAndImportBack() throws Exception {
		// Exports write to external storage, which must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SQLiteDatabase db = MapTestBase.db();

		// An empty list: nothing is handed to Dropbox.
		ViewAreasActivity areas = open(ViewAreasActivity.class);
		option(areas, 4);
		assertEquals("Nothing to export!", ShadowToast.getTextOfLatestToast());
		// An empty list shows only a toast and starts no Dropbox screen.
		assertNull(shadowOf(areas).getNextStartedActivity());

		RouteData route = new RouteData();
		route.routeName = "Lake loop";
		route.routeDescription = "";
		route.routeLocations.add(new LocationData(15.97, 45.81, 120));
		route.routeLocations.add(new LocationData(15.98, 45.82, 130));
		DataBaseInterface.saveRoute(db, route);
		AreaData area = new AreaData();
		area.areaName = "Meadow";
		area.areaDescription = "";
		area.areaLocations.add(new LocationData(15.97, 45.81, 120));
		area.areaLocations.add(new LocationData(15.98, 45.81, 120));
		area.areaLocations.add(new LocationData(15.98, 45.82, 120));
		DataBaseInterface.saveArea(db, area);
		ArrayList<LocationPointData> points = new ArrayList<LocationPointData>();
		for (String name : new String[] { "Spring", "Hut" }) {
			LocationPointData lpd = new LocationPointData();
			lpd.locationName = name;
			lpd.latitude = 45.8;
			lpd.longitude = 15.9;
			points.add(lpd);
		}
		DataBaseInterface.saveLocations(db, points, 0);
		db.close();

		// Routes and areas: "Export to Dropbox" (asks first), then the row's Export > Dropbox.
		ViewRoutesActivity routes = open(ViewRoutesActivity.class);
		option(routes, 4);
		choose(0);
		upload(routes, 1);
		context(routes, 3);
		choose(1);
		upload(routes, 1);
		// Both export paths write the same name, so the folder holds a single file.
		assertEquals("[Lake loop.kml]", Arrays.toString(dropbox("Routes")));
		areas = open(ViewAreasActivity.class);
		option(areas, 4);
		choose(0);
		upload(areas, 2);
		context(areas, 3);
		choose(1);
		upload(areas, 2);
		assertEquals("[Meadow.kml]", Arrays.toString(dropbox("Areas")));

		// Locations: export needs a selection.
		ViewLocationsActivity locations = open(ViewLocationsActivity.class);
		option(locations, 8);
		assertEquals("No selected locations..", ShadowToast.getTextOfLatestToast());
		option(locations, 1); // Select all
		option(locations, 8);
		upload(locations, 3);
		context(locations, 6);
		choose(1);
		upload(locations, 3);
		String[] kml = dropbox("Locations");
		assertEquals(2, kml.length);
		// Exporting the selection writes one file named with a date and time of 8 and 6 digits;
		// the row export uses the first row's name, Spring.
		assertTrue(kml[0].matches("Locations \\(\\d{8}_\\d{6}\\)\\.kml"));
		assertEquals("Spring.kml", kml[1]);

		// Each list's "Import from Dropbox" lists the uploads and imports them.
		importAll(routes, 2, ImportRoutesDropbox_Activity.class, 1);
		importAll(areas, 2, ImportAreasDropbox_Activity.class, 1);
		importAll(locations, 6, ImportLocationsDropbox_Activity.class, 2);
		db = new DataBaseInterface(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Each import adds one route and one area to the one saved. Locations: 2 saved, plus 2
		// from the selection file and 1 from Spring.kml, makes 5.
		assertEquals(2, DataBaseInterface.getRoutesCount(db));
		assertEquals(2, DataBaseInterface.getAreasCount(db));
		assertEquals(5, DataBaseInterface.getLocationsCount(db));
		db.close();
		assertEquals(2, ((ListView) routes.findViewById(R.id.ListView01)).getAdapter().getCount());
	}
}

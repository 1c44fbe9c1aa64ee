/*
 * Tests DropBoxActivity: a route KML, written as the route list's export writes it, is uploaded,
 * then listed and imported through ImportRoutesDropbox_Activity into the database; an empty upload
 * shows only a toast. The upload helper builds the intent with UploadType 1 and the FilesToUpload
 * list, then presses Upload and returns at once, leaving the caller to wait for the worker thread.
 * @Before mounts external storage before every test, since both the KML file and the uploads live
 * there.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.Menu;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The activity is returned right after the click, so callers must wait for the upload's thread
	 * before checking results.
	 */
	private static DropBoxActivity upload(ArrayList<FileData> files) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DropBoxActivity.class)
				.putExtra("UploadType", 1).putExtra("FilesToUpload", files);
		DropBoxActivity activity = Robolectric.buildActivity(DropBoxActivity.class, intent).setup().get();
		activity.findViewById(R.id.buttonUpload).performClick();
		return activity;
	}

	@Test
	public void uploadedRouteIsListedAndImportedBack() throws Exception {
		// Written as ViewRoutesActivity's export writes it
		RouteData route = new RouteData();
		route.routeName = "Lake loop";
		route.routeDescription = "";
		route.routeLocations.add(new LocationData(15.97, 45.81, 120));
		route.routeLocations.add(new LocationData(15.98, 45.82, 130));
		File dir = new File(Environment.getExternalStorageDirectory(), "GPSExport/Paths");
		dir.mkdirs();
		File file = new File(dir, "Lake loop.kml");
		// The route is turned into KML text and written to the file that is then uploaded.
		KMLUtility.saveFileToExternalStorage(file, KMLUtility.writePathToXml(route));
		FileData fd = new FileData();
		fd.filePath = file.getAbsolutePath();
		fd.fileName = "Lake loop.kml";
		ArrayList<FileData> files = new ArrayList<FileData>();
		files.add(fd);

		DropBoxActivity uploader = upload(files);
		DrawAreaTest.waitUntil(uploader::isFinishing);

		ImportRoutesDropbox_Activity importer = Robolectric.buildActivity(ImportRoutesDropbox_Activity.class).setup().get();
		ListView list = importer.findViewById(R.id.ListView01);
		// The listing fills in on a worker thread, so the test waits until it shows the one
		// upload.
		DrawAreaTest.waitUntil(() -> list.getAdapter().getCount() == 1);
		// Clicking row 0 selects the file for import.
		list.performItemClick(null, 0, 0);
		// Menu.FIRST + 3 is id 4, the same Import item that importAll picks.
		importer.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 3));
		DrawAreaTest.waitUntil(importer::isFinishing);
		// The importer finishes with RESULT_OK once the route is stored.
		assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());

		SQLiteDatabase db = new DataBaseInterface(RuntimeEnvironment.getApplication()).getReadableDatabase();
		ArrayList<RouteData> routes = DataBaseInterface.getRoutes(db);
		db.close();
		assertEquals(1, routes.size());
		assertEquals("Lake loop", routes.get(0).routeName);
	}

	@Test
	public void emptyUploadOnlyTellsSo() {
		DropBoxActivity uploader = upload(new ArrayList<FileData>());
		assertEquals("No files to upload!", ShadowToast.getTextOfLatestToast());
		// After an empty upload the screen stays open.
		assertFalse(uploader.isFinishing());
	}
}

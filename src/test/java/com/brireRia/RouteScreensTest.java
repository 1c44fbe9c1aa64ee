/*
 * Robolectric tests that drive the route screens: the saved-route list reached from MainActivity's
 * Routes dialog, export to external storage or email, delete, edit, KML import, the route viewer
 * with compass and position arrow, and its statistics and graph screens. Each test stores sample
 * data in the database that RecordRouteTest's db() opens, and tearDown releases it. Screens
 * started for a result are built by hand from the recorded intent, and their results are delivered
 * back with receiveResult. Exports and imports finish on worker threads, so await polls while
 * running the main looper. pixels renders a surface view into a bitmap and counts the pixels near
 * a colour.
 */
package com.brireRia;

import static com.brireRia.RecordRouteTest.db;
import static com.brireRia.RecordRouteTest.option;
import static com.brireRia.RecordRouteTest.pick;
import static com.brireRia.RecordRouteTest.select;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes draw() paint real pixels into the bitmap, which the pixel counting in
 * pixels() depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteScreensTest {

	/** Five fixes of different heights and speeds, 435 m, with a marker. */
	private static RouteData route(String name) {
		// Builds the sample route every test uses. Its later figures follow from these values:
		// 1200 s shows as 0:20:00 and 900 s as 0:15:00.
		RouteData rd = new RouteData();
		rd.routeName = name;
		rd.routeDescription = "Walk";
		// Each row is latitude, longitude, height and speed.
		double[][] fixes = {{45.8100, 15.9700, 120, 0}, {45.8110, 15.9700, 135, 3}, {45.8110, 15.9710, 128, 5},
				{45.8120, 15.9710, 150, 4}, {45.8130, 15.9720, 110, 2}};
		for (double[] f : fixes) {
			// The constructor takes longitude before latitude, which is why closestPoint.latitude
			// later reads 45.8130, the first column of the last row.
			LocationData ld = new LocationData(f[1], f[0], f[2]);
			ld.speed = f[3];
			rd.routeLocations.add(ld);
		}
		// Its result is not kept, so it is called for its effect on rd; the 435 m that the list
		// and statistics show comes from these five fixes.
		Utility.getRouteLengthFromData(rd);
		// Milliseconds since the epoch; the statistics screen shows them as a GMT date.
		rd.date_time_added = 1700000000000L;
		rd.time_elapsed = 1200;
		rd.moving_time = 900;
		// In m/s: 3.5 * 3.6 gives the 12.6 km/h shown, and max_speed 5 gives 18.0 km/h.
		rd.average_moving_speed = 3.5f;
		rd.max_speed = 5;
		// The marker sits on the third fix; importing the route later brings it back as "Hut".
		LocationPointData hut = new LocationPointData();
		hut.locationName = "Hut";
		hut.latitude = 45.8110;
		hut.longitude = 15.9710;
		rd.markerPoints.add(hut);
		return rd;
	}

	private static void seed(String name) {
		RouteData rd = route(name);
		// The markers are written before the route.
		DataBaseInterface.saveLocations(db(), rd.markerPoints, 0);
		DataBaseInterface.saveRoute(db(), rd);
	}

	@After
	public void tearDown() {
		// Releases the database that db() opens, after every test.
		RecordRouteTest.close();
	}

	/** MainActivity's Routes dialog, "View routes". */
	private static ViewRoutesActivity openList(MainActivity main) {
		// The record button opens the Routes dialog, and View routes starts the list for a result.
		// Robolectric only records that start, so the list activity is built here from the same
		// intent.
		main.findViewById(R.id.buttonRecordRoute).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonViewRoutes).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ViewRoutesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ViewRoutesActivity.class, intent).setup().get();
	}

	/** A long press on a row opens its context menu; picks one of its items. */
	private static void context(ListView list, int position, int item) {
		// Lays out the rows so that getChildAt returns a view; before this the list has no
		// children to long-press.
		shadowOf(list).populateItems();
		list.showContextMenuForChild(list.getChildAt(position));
		pick(item);
	}

	/** Waits for a worker thread, running what it posts to the main thread. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time so that
		// whatever the worker posts (toasts, dismissing the progress dialog) runs. The final
		// assert fails the test on timeout.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void awaitProgress() throws InterruptedException {
		// The export's progress dialog is the latest dialog; it is done once that dialog is
		// hidden.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static File paths(String name) {
		// paths("") is the folder itself, which the import tests create with mkdirs.
		return new File(Environment.getExternalStorageDirectory(), "GPSExport/Paths/" + name);
	}

	@Test
	public void browsesExportsAndDeletesRoutes() throws Exception {
		seed("Hike");
		seed("Ride");
		ViewRoutesActivity list = openList(Robolectric.buildActivity(MainActivity.class).setup().get());
		ListView lv = list.findViewById(R.id.ListView01);
		// One row per seeded route.
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// 435 m and 1200 s, formatted as hours:minutes:seconds.
		assertEquals("Length: 435 m, Time: 0:20:00", ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());

		context(lv, 0, 2);   // Export route
		pick(0);             // SD card
		awaitProgress();
		assertTrue(paths("Hike.kml").exists());
		// The toast names the path relative to external storage.
		assertEquals("Successfully exported to SD card (/GPSExport/Paths/Hike.kml)", ShadowToast.getTextOfLatestToast());
		// Hike.kml exists now, so this export writes Hike(1).kml, and the third export writes
		// Hike(2).kml.
		context(lv, 0, 2);
		pick(2);             // Email
		awaitProgress();
		Intent email = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + paths("Hike(1).kml"), ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
		// Row 1 is Ride, since the export of all below still writes a Hike file; pick(0) confirms
		// the delete.
		context(lv, 1, 3);   // Delete
		pick(0);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(1, DataBaseInterface.getRoutesCount(db()));
		select(list, 3);     // Export to SD card
		pick(0);
		awaitProgress();
		assertTrue(paths("Hike(2).kml").exists());
		select(list, 5);     // Delete all
		pick(0);
		assertEquals(0, DataBaseInterface.getRoutesCount(db()));
		// With no routes left, Delete all is disabled, while Export still answers with a toast.
		assertFalse(option(list, 5).isEnabled());
		select(list, 3);
		assertEquals("Nothing to export!", ShadowToast.getTextOfLatestToast());

		seed("Climb");
		// A fresh MainActivity and list are needed, because the old list still shows the empty
		// state.
		list = openList(Robolectric.buildActivity(MainActivity.class).setup().get());
		context((ListView) list.findViewById(R.id.ListView01), 0, 0);   // Show in google map
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(GMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Climb", ((RouteData) map.getParcelableExtra("RouteData")).routeName);
		// The list finishes after handing the route to the map screen as a parcelable.
		assertTrue(list.isFinishing());
	}

	@Test
	public void exportsTheMarkersDescription() throws Exception {
		RouteData rd = route("Hike");
		// The marker's description must reach the KML as an "Info:" line of the placemark.
		rd.markerPoints.get(0).locationDescription = "cold water, drink here";
		DataBaseInterface.saveLocations(db(), rd.markerPoints, 0);
		DataBaseInterface.saveRoute(db(), rd);
		ViewRoutesActivity list = openList(Robolectric.buildActivity(MainActivity.class).setup().get());
		context((ListView) list.findViewById(R.id.ListView01), 0, 2);   // Export route
		pick(0);             // SD card
		awaitProgress();
		assertTrue(new String(Files.readAllBytes(paths("Hike.kml").toPath())).contains("<p>Info: cold water, drink here<br>"));
	}

	/** Starts an export, answers SD card and waits for its toast. */
	private static String exported(Runnable export) throws InterruptedException {
		// The count is taken before the export so that the wait ends only on a new toast; the text
		// alone can repeat from an earlier export.
		int shown = ShadowToast.shownToastCount();
		export.run();
		pick(0);             // SD card
		await(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void exportingAgainNamesTheFileWritten() throws Exception {
		// The marker Hut also appears among the saved locations, so the locations list has a row
		// to export.
		seed("Lake walk");   // and its marker Hut among the locations
		MapTestBase.area("Field", 46.0, 16.0, 46.1, 16.1, 46.1, 16.0);
		Activity[] lists = {openList(Robolectric.buildActivity(MainActivity.class).setup().get()),
				Robolectric.buildActivity(ViewAreasActivity.class).setup().get(), Robolectric.buildActivity(ViewLocationsActivity.class).setup().get()};
		String[] toasts = new String[3];
		// Each of the three lists exports its first row twice. toasts keeps only the second round,
		// whose file names carry the (1) suffix.
		for (int round = 0; round < 2; round++)
			for (int i = 0; i < 3; i++) {
				ListView lv = lists[i].findViewById(R.id.ListView01);
				toasts[i] = exported(() -> context(lv, 0, 2));   // Export
			}
		assertEquals("Successfully exported to SD card (/GPSExport/Paths/Lake walk(1).kml)", toasts[0]);
		assertEquals("Successsfully exported to SD card (/GPSExport/Areas/Field(1).kml)", toasts[1]);
		assertEquals("Successsfully exported to SD card (/GPSExport/Locations/Hut(1).kml)", toasts[2]);
	}

	@Test
	public void exportAllNamesTheFolder() throws Exception {
		// Export all reports the folder and not a file name.
		seed("Hike");
		MapTestBase.area("Field", 46.0, 16.0, 46.1, 16.1, 46.1, 16.0);
		ViewRoutesActivity routes = openList(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals("Successfully exported to SD card (/GPSExport/Paths)", exported(() -> select(routes, 3)));   // Export to SD card
		ViewAreasActivity areas = Robolectric.buildActivity(ViewAreasActivity.class).setup().get();
		assertEquals("Successsfully exported to SD card (/GPSExport/Areas)", exported(() -> select(areas, 3)));
	}

	@Test
	public void editsNameAndDescription() {
		seed("Hike");
		ViewRoutesActivity list = openList(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Context item 1 starts the edit screen for a result.
		context((ListView) list.findViewById(R.id.ListView01), 0, 1);   // Info / Edit
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		InfoEditRouteActivity edit = Robolectric.buildActivity(InfoEditRouteActivity.class, intent).setup().get();
		EditText name = edit.findViewById(R.id.EditText01);
		assertEquals("Hike", name.getText().toString());
		name.setText("Lake tour");
		((EditText) edit.findViewById(R.id.EditText02)).setText("Around the lake");
		// Saving writes the new name and description straight to the database before any result
		// reaches the list.
		edit.findViewById(R.id.Button01).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		RouteData stored = DataBaseInterface.getRoutes(db()).get(0);
		assertEquals("Lake tour", stored.routeName);
		assertEquals("Around the lake", stored.routeDescription);
		// Delivering the result makes the list toast "Saved" and reload, so row 0 now reads the
		// new name.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("Lake tour", ((ListView) list.findViewById(R.id.ListView01)).getAdapter().getItem(0).toString());
	}

	@Test
	public void importsRoutesFromKmlFiles() throws Exception {
		paths("").mkdirs();
		// Writes two KML files in the layout that export produces, so import reads back the app's
		// own format.
		KMLUtility.saveFileToExternalStorage(paths("Lake.kml"), KMLUtility.writePathToXml(route("Lake")));
		KMLUtility.saveFileToExternalStorage(paths("Peak.kml"), KMLUtility.writePathToXml(route("Peak")));
		ViewRoutesActivity list = openList(Robolectric.buildActivity(MainActivity.class).setup().get());
		select(list, 1);     // Import from SD card
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ImportRoutesSDCard_Activity.class.getName(), intent.getComponent().getClassName());
		ImportRoutesSDCard_Activity imp = Robolectric.buildActivity(ImportRoutesSDCard_Activity.class, intent).setup().get();
		ListView files = imp.findViewById(R.id.ListView01);
		// The screen loads the files in the background; both the count and the "Loaded!" toast are
		// awaited so the list is final.
		await(() -> files.getAdapter().getCount() == 2 && "Loaded!".equals(ShadowToast.getTextOfLatestToast()));
		// The Import option only exists once a file is selected.
		assertNull(option(imp, 4));   // nothing selected: no Import
		// The order of the files is not fixed, so the row holding Peak.kml is picked by name.
		context(files, ((FileData) files.getAdapter().getItem(0)).fileName.equals("Peak.kml") ? 0 : 1, 1);   // Delete
		pick(0);
		assertFalse(paths("Peak.kml").exists());
		assertEquals(1, files.getAdapter().getCount());

		// A tap selects the remaining file, Lake.kml.
		shadowOf(files).performItemClick(0);
		select(imp, 4);      // Import
		await(imp::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
		RouteData lake = DataBaseInterface.getRoutes(db()).get(0);
		assertEquals("Lake", lake.routeName);
		// All five fixes and the marker come back from the file.
		assertEquals(5, DataBaseInterface.getRouteLocationPoints(db(), lake.routeID).size());
		assertEquals("Hut", DataBaseInterface.getRouteMarkers(db(), lake.routeID).get(0).locationName);
		// Index 0 is the built-in "  Main  " category; the import added a category named after the
		// route and holding its one marker.
		LocationCategory category = DataBaseInterface.getLocationCategories(db()).get(1);
		assertEquals("Lake", category.categoryName);
		assertEquals(1, DataBaseInterface.getLocationPoints(db(), category).size());
		// The list reloads on the result and shows the single imported route.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, new Intent());
		assertEquals(1, ((ListView) list.findViewById(R.id.ListView01)).getAdapter().getCount());
	}

	/** Imports the one file that the list's import screen shows. */
	private static void importOne(Activity list, Class<? extends Activity> screen) throws InterruptedException {
		// Expects exactly one file in the import screen's folder.
		select(list, 1);     // Import from SD card
		Activity imp = Robolectric.buildActivity(screen, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		ListView files = imp.findViewById(R.id.ListView01);
		await(() -> files.getAdapter().getCount() == 1 && "Loaded!".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(files).performItemClick(0);
		select(imp, 4);      // Import
		await(imp::isFinishing);
	}

	@Test
	public void importedMarkersGetAFreeCategoryName() throws Exception {
		// "Hike(1)" and "Hike" are both taken, so the route's markers should get "Hike(2)" and the
		// area's "Hike(3)": each import takes the first suffix that is free.
		DataBaseInterface.addLocationCategoryToDB(db(), "Hike(1)", "");
		DataBaseInterface.addLocationCategoryToDB(db(), "Hike", "");   // as after deleting the first "Hike"
		RouteData hike = route("Hike");
		AreaData field = new AreaData();
		field.areaName = "Hike";
		field.areaDescription = "";
		// The area reuses the route's fixes and marker, so both files carry a marker that needs a
		// category.
		field.areaLocations = hike.routeLocations;
		field.markerPoints = hike.markerPoints;
		paths("").mkdirs();
		KMLUtility.saveFileToExternalStorage(paths("Hike.kml"), KMLUtility.writePathToXml(hike));
		File areas = new File(Environment.getExternalStorageDirectory(), "GPSExport/Areas");
		areas.mkdirs();
		KMLUtility.saveFileToExternalStorage(new File(areas, "Hike.kml"), KMLUtility.writeAreaPolygonToXml(field));
		importOne(openList(Robolectric.buildActivity(MainActivity.class).setup().get()), ImportRoutesSDCard_Activity.class);
		importOne(Robolectric.buildActivity(ViewAreasActivity.class).setup().get(), ImportAreasSDCard_Activity.class);
		StringBuilder names = new StringBuilder();
		for (LocationCategory c : DataBaseInterface.getLocationCategories(db()))
			names.append(c.categoryName).append("|");
		// Categories are listed in the order they were added, after "  Main  ".
		assertEquals("  Main  |Hike(1)|Hike|Hike(2)|Hike(3)|", names.toString());
	}

	/** A tap in the list returns the route; MainActivity opens it in the viewer, which loads it. */
	private static DisplayRouteActivity openViewer() throws Exception {
		seed("Hike");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewRoutesActivity list = openList(main);
		// A tap sets the route as the list's result and finishes it. The test hands that result to
		// MainActivity itself, which then starts the viewer.
		shadowOf((ListView) list.findViewById(R.id.ListView01)).performItemClick(0);
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(new Intent(main, ViewRoutesActivity.class), Activity.RESULT_OK, shadowOf(list).getResultIntent());
		DisplayRouteActivity a = Robolectric.buildActivity(DisplayRouteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The viewer loads the route in the background; the test waits for all five points, then
		// for the progress dialog to close.
		await(() -> RouteScreensTest.<ViewRoute>content(a).routeData.routeLocations.size() == 5);
		awaitProgress();
		return a;
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V content(Activity a) {
		// The first child of the content frame is the view the activity set; the cast takes the
		// type the caller asks for.
		return (V) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws the view at the size its surface would get, and counts the pixels near a colour. */
	private static <V extends SurfaceView & SurfaceHolder.Callback> int pixels(V v, int r, int g, int b) {
		return pixels(v, r, g, b, new int[1]);
	}

	/** As above; top[0] gets the highest row that holds one of them. */
	private static <V extends SurfaceView & SurfaceHolder.Callback> int pixels(V v, int r, int g, int b, int[] top) {
		// Gives the view the size its surface would have, so its drawing fits the 480 by 800
		// bitmap.
		v.surfaceChanged(v.getHolder(), 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		int n = 0;
		// 800 means that no pixel matched.
		top[0] = 800;
		for (int x = 0; x < 480; x++)
			for (int y = 0; y < 800; y++) {
				int p = bitmap.getPixel(x, y);
				// Sums the absolute channel differences; below 12 counts as the colour, which
				// allows for anti-aliased edges.
				if (Math.abs(Color.red(p) - r) + Math.abs(Color.green(p) - g) + Math.abs(Color.blue(p) - b) < 12) {
					n++;
					top[0] = Math.min(top[0], y);
				}
			}
		return n;
	}

	@Test
	public void viewsTheRouteWithPositionArrowAndCompass() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor must be registered before the viewer starts so that it finds one.
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(compass);
		DisplayRouteActivity a = openViewer();
		ViewRoute view = content(a);
		// Menu item 40 switches on navigation to the route even without a GPS fix.
		select(a, 40);   // Direct to route, without GPS yet
		assertEquals("No GPS..", ShadowToast.getTextOfLatestToast());
		assertTrue(view.isNavigateUser());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {90, 0, 0}).build());
		// The surface's drawing thread turns the map toward the heading (a single frame here:
		// Robolectric's surface gives it no canvas).
		view.surfaceCreated(view.getHolder());
		// Reads the private field the drawing thread updates. dispose() follows so that no further
		// frame changes it before the exact check.
		await(() -> (double) ReflectionHelpers.getField(view, "currentAngle") != 0);
		view.dispose();
		assertEquals(0.2, (double) ReflectionHelpers.getField(view, "currentAngle"), 1e-9);
		assertTrue(pixels(view, 255, 55, 55) > 100);   // the route
		assertEquals(0, pixels(view, 35, 164, 61));    // no position: no arrow
		// Beyond the route's end, so the closest point is the last fix.
		RecordRouteTest.fix(45.8135, 15.9760, 125, 0, 5);
		assertEquals(45.8130, view.closestPoint.latitude, 1e-9);
		assertTrue(pixels(view, 35, 164, 61) > 20);    // line and arrow to the route

		select(a, 45);   // Send directed location
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(SendLocationViaSMS_Activity.class.getName(), sms.getComponent().getClassName());
		// The directed location is the closest point, so it has the last fix's height of 110 m.
		assertEquals(110, ((LocationPointData) sms.getParcelableExtra("LocationData")).height, 0);
		select(a, 44);   // Send my location
		// My location is the GPS fix.
		assertEquals(45.8135, ((LocationPointData) shadowOf(a).getNextStartedActivity().getParcelableExtra("LocationData")).latitude, 0);
		select(a, 46);   // 3D Camera View
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteCamera3DActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(5, ((RouteData) camera.getParcelableExtra("RouteData")).routeLocations.size());
		select(a, 41);   // Z - Rotation
		assertEquals("Z Rotation is OFF", ShadowToast.getTextOfLatestToast());
		// Item 41 toggles rotation, and it starts on.
		assertFalse(view.autoRotate);
	}

	private static String statistics(Intent intent) {
		// Reads the thirteen statistics fields in screen order, then Button02 closes the screen.
		RouteStatisticsActivity stats = Robolectric.buildActivity(RouteStatisticsActivity.class, intent).setup().get();
		int[] ids = {R.id.TextViewRecorded, R.id.textViewRouteLength, R.id.TextViewTotalTime, R.id.TextViewAverageSpeed,
				R.id.TextViewMovingTime, R.id.TextViewAverageMovingSpeed, R.id.TextViewMaxSpeed, R.id.TextViewAirDistance,
				R.id.TextViewAverageAltitude, R.id.TextViewMinAltitude, R.id.TextViewMaxAltitude,
				R.id.TextViewStartAltitude, R.id.TextViewEndAltitude};
		StringBuilder shown = new StringBuilder();
		for (int id : ids)
			shown.append(((TextView) stats.findViewById(id)).getText()).append("|");
		stats.findViewById(R.id.Button02).performClick();
		assertTrue(stats.isFinishing());
		return shown.toString();
	}

	@Test
	public void statisticsOfTheRoute() throws Exception {
		DisplayRouteActivity a = openViewer();
		select(a, 42);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// 435 m over 1200 s is 0.3625 m/s, or 1.31 km/h. Air distance is start to end. The average
		// height of 643/5 = 128.6 shows as 128 m, truncated. Min, max, start and end are 110, 150,
		// 120 and 110 m.
		assertEquals("14 Nov 2023 22:13:20 GMT|435 m|0:20:00|1.31 km/h|0:15:00|12.6 km/h|18.0 km/h|367 m|128 m|110 m|150 m|120 m|110 m|",
				statistics(intent));
		// Kilometres, and no date or time recorded
		RouteData rd = intent.getParcelableExtra("RouteData");
		// 2500 m switches the unit to km. A zero date shows "--", and a zero time shows 0:00:00,
		// with "--" for the average speed.
		rd.routeLength = 2500;
		rd.date_time_added = 0;
		rd.time_elapsed = 0;
		assertTrue(statistics(intent.putExtra("RouteData", rd)).startsWith("--|2.5 km|0:00:00|--|"));
	}

	@Test
	public void graphsOfElevationAndSpeed() throws Exception {
		DisplayRouteActivity a = openViewer();
		select(a, 43);
		Intent intent = shadowOf(a).getNextStartedActivity();
		int[] top = new int[1];
		// The filled elevation colour, counted across the whole graph.
		assertTrue(pixels(graph(intent), 47, 150, 47, top) > 1000);    // elevation, filled
		// up to the highest point at its own height on the axis: 735 px - 150 m * 568 px / 160 m
		assertEquals(202, top[0], 3);
		// The speed line's colour.
		assertTrue(pixels(graph(intent), 100, 140, 250) > 100);   // speed
		// The map's elevation profile asks for no speed.
		assertEquals(0, pixels(graph(intent.putExtra("ShowSpeed", false)), 100, 140, 250));
	}

	private static ViewRouteGraphs graph(Intent intent) {
		// Builds a fresh graph screen per check. surfaceCreated draws one frame and dispose stops
		// the thread before pixels draws again.
		ViewRouteGraphs view = content(Robolectric.buildActivity(ViewRouteGraphsActivity.class, intent).setup().get());
		view.surfaceCreated(view.getHolder());
		view.dispose();
		return view;
	}
}

package com.brireRia;

import static com.brireRia.DrawAreaTest.fix;
import static com.brireRia.DrawAreaTest.options;
import static com.brireRia.DrawAreaTest.pick;
import static com.brireRia.DrawAreaTest.waitUntil;
import static com.brireRia.MapTestBase.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AreaScreensTest {

	private MainActivity main;
	private Intent listIntent;

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Saves a 100 m square at (45.81, 15.97) with a marker at its first corner, as the recorder does. */
	private static AreaData seed(String name) {
		AreaData a = new AreaData();
		a.areaName = name;
		a.areaDescription = "";
		a.areaLocations.add(new LocationData(15.9700, 45.8100, 100));
		a.areaLocations.add(new LocationData(15.9713, 45.8100, 120));
		a.areaLocations.add(new LocationData(15.9713, 45.8109, 140));
		a.areaLocations.add(new LocationData(15.9700, 45.8109, 110));
		// Fills in surface and perimeter before saving, and the list row later shows them as 10083
		// m2 and 401 m.
		Utility.getSurfaceAndPerimeterFromData(a);
		LocationPointData marker = new LocationPointData();
		marker.locationName = "Gate";
		marker.latitude = 45.8100;
		marker.longitude = 15.9700;
		a.markerPoints.add(marker);
		SQLiteDatabase db = db();
		DataBaseInterface.saveLocations(db, a.markerPoints, 0);
		DataBaseInterface.saveArea(db, a);
		db.close();
		return a;
	}

	/** ViewAreasActivity's " Delete all " (5) or an item of its Import / Export submenu. */
	private static MenuItem option(Activity activity, int id) {
		Menu menu = options(activity);
		// Every id other than 5 is looked up in the submenu of item 0, so an id that is not there
		// gives null.
		return id == 5 ? menu.findItem(5) : menu.findItem(0).getSubMenu().findItem(id);
	}

	private static MenuItem row(int id, int position) {
		// A context-menu item whose menu info carries only the list position, the part that
		// onContextItemSelected reads for the long-pressed row; the target view is null and the
		// row id 0.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	private static Intent next(Activity a, Class<?> type) {
		// Each call takes the oldest started intent and removes it from the queue, so two calls
		// return two different launches.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	private ViewAreasActivity openList() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonRecordArea).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonViewAreas).performClick();
		// The intent is kept in listIntent so that the list's result can later be delivered back
		// to main for this same request.
		listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ViewAreasActivity.class, listIntent).setup().get();
	}

	private static DisplayAreaActivity display(Intent intent) throws InterruptedException {
		DisplayAreaActivity shown = Robolectric.buildActivity(DisplayAreaActivity.class, intent).setup().get();
		// Returns only after the dialog shown while the activity starts is no longer showing.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return shown;
	}

	private static DisplayAreaActivity display(AreaData area) throws InterruptedException {
		return display(new Intent().setClass(RuntimeEnvironment.getApplication(), DisplayAreaActivity.class).putExtra("AreaData", area));
	}

	private static View content(Activity a, int i) {
		// Child 0 of the content frame is the activity's main view; the camera screen adds its
		// overlay as child 1.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(i);
	}

	private static Canvas canvas() {
		// Its 480x800 size matches the size passed to surfaceChanged in the tests, so drawn
		// positions can be checked in pixels.
		return new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void pickedAreaIsShownWithItsPoints() throws Exception {
		seed("Meadow");
		ViewAreasActivity list = openList();
		ListView lv = list.findViewById(R.id.ListView01);
		View rowView = lv.getAdapter().getView(0, null, lv);
		assertEquals("Meadow", ((TextView) rowView.findViewById(R.id.toptext)).getText().toString());
		assertEquals("Surface: 10083 m2, Perimeter: 401 m", ((TextView) rowView.findViewById(R.id.bottomtext)).getText().toString());
		// Clicking the row finishes the list with a result, and receiving that result makes main
		// start DisplayAreaActivity.
		lv.performItemClick(rowView, 0, 0);
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

		DisplayAreaActivity shown = display(next(main, DisplayAreaActivity.class));
		ViewArea view = (ViewArea) content(shown, 0);
		assertEquals(4, view.areaData.areaLocations.size());
		// The surface gets no canvas here: the paints are made and the drawing thread is stopped.
		view.surfaceCreated(view.getHolder());
		view.dispose();
		view.surfaceChanged(view.getHolder(), 0, 480, 800);
		Canvas canvas = canvas();
		view.onDraw(canvas);
		List<String> texts = MapTestBase.texts(canvas);
		assertTrue(texts.contains("Surface: 10083 m2") && texts.contains("Gate"));
		assertTrue(ShadowCanvas.visualize(canvas).contains("red_flag at (172,430)")); // south-west of the middle
		// Item 30 switches rotation off, which both clears autoRotate and shows a toast.
		shown.onOptionsItemSelected(options(shown).findItem(30)); // Z - Rotation
		assertFalse(view.autoRotate);
		assertEquals("Z Rotation is OFF", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void elevationProfileZooms() throws Exception {
		DisplayAreaActivity shown = display(seed("Meadow"));
		shown.onOptionsItemSelected(options(shown).findItem(31)); // Diagram
		ViewAreaGraphActivity graph = Robolectric.buildActivity(ViewAreaGraphActivity.class, next(shown, ViewAreaGraphActivity.class)).setup().get();
		ViewAreaGraphs view = (ViewAreaGraphs) content(graph, 0);
		assertEquals(4, view.pointOffsets.size()); // with the edge back to the first point
		view.surfaceCreated(view.getHolder());
		view.dispose();
		view.surfaceChanged(view.getHolder(), 0, 480, 800);
		double scale = view.pixelsPerMeterX;
		assertEquals(428.0 / 401.7, scale, 0.01); // the perimeter fills the graph's width
		// Taps near the bottom edge hit the zoom controls: x 150 multiplies the scale by 1.2f and
		// x 80 divides it, so in, out, out leaves scale / 1.2f.
		tap(view, 150, 790); // zoom in
		assertEquals(scale * 1.2f, view.pixelsPerMeterX, 1e-9);
		tap(view, 80, 790); // zoom out, twice
		tap(view, 80, 790);
		assertEquals(scale / 1.2f, view.pixelsPerMeterX, 1e-9);
		view.onDraw(canvas());
	}

	private static void tap(View view, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void cameraViewPointsTheWayToTheAreasCorners() throws Exception {
		DisplayAreaActivity shown = display(seed("Meadow"));
		shown.onOptionsItemSelected(options(shown).findItem(32)); // 3D Camera View
		Intent intent = next(shown, AreaCamera3DActivity.class);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is switched on before setup so that the activity can ask it for
		// updates.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<AreaCamera3DActivity> controller = Robolectric.buildActivity(AreaCamera3DActivity.class, intent).setup();
		AreaCamera3DActivity camera = controller.get();
		AreaCamera3DActivity.CameraPreview preview = (AreaCamera3DActivity.CameraPreview) content(camera, 0);
		preview.surfaceCreated(preview.getHolder());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		fix(lm, 45.8105, 15.9690); // 78 m west of the area
		assertEquals(4, camera.currentLocationOffsets.size());
		// From (45.8105, 15.9690) the north-west corner, index 3, is 0.0004 degrees of latitude
		// away, about 44 m, against about 56 m for the south-west corner, index 0.
		assertEquals(3, camera.areaData.areaLocations.indexOf(camera.closestPoint));
		LogicPoint corner = camera.currentLocationOffsets.get(2); // north-east
		// x runs east in metres: 0.0023 degrees of longitude times roughly 77,600 m per degree at
		// this latitude gives about 178 m; y is negative to the north, 0.0004 degrees being about
		// 44 m.
		assertEquals(178, corner.getX(), 1);
		assertEquals(-44, corner.getY(), 1);
		fix(lm, 45.8105, 15.9713); // on the east edge: the offsets follow
		// The same corner object is read again, so the check expects the offsets list to be
		// updated in place and not rebuilt.
		assertEquals(0, corner.getX(), 1);
		assertEquals(-44, corner.getY(), 1);
		assertEquals(2, camera.areaData.areaLocations.indexOf(camera.closestPoint));
		View overlay = content(camera, 1);
		overlay.layout(0, 0, 480, 800);
		Canvas canvas = canvas();
		overlay.draw(canvas);
		// An area is filled, then outlined back to its first corner.
		assertEquals(Paint.Style.FILL, shadowOf(canvas).getDrawnPathPaint(0).getStyle());
		assertEquals(Paint.Style.STROKE, shadowOf(canvas).getDrawnPathPaint(1).getStyle());
		controller.pause().stop(); // ends the GPS updates and the drawing thread
	}

	@Test
	public void editedAreaGoesToTheMapUnderItsNewName() {
		seed("Meadow");
		seed("Orchard");
		ViewAreasActivity list = openList();
		// Item 2 on position 1 opens Info / Edit for "Orchard", the second seeded area.
		list.onContextItemSelected(row(2, 1)); // Info / Edit
		Intent editIntent = next(list, InfoEditAreaActivity.class);
		InfoEditAreaActivity edit = Robolectric.buildActivity(InfoEditAreaActivity.class, editIntent).setup().get();
		EditText name = edit.findViewById(R.id.EditText01);
		assertEquals("Orchard", name.getText().toString());
		name.setText("Old orchard");
		edit.findViewById(R.id.Button01).performClick();
		// The edit screen returns no data intent; on receiving the result the list reloads, which
		// is how the new name appears.
		shadowOf(list).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
		ListView lv = list.findViewById(R.id.ListView01);
		assertEquals("Old orchard", ((AreaData) lv.getAdapter().getItem(1)).areaName);

		list.onContextItemSelected(row(1, 1)); // Show in google map
		assertEquals("Old orchard", ((AreaData) next(list, GMapActivity.class).getParcelableExtra("AreaData")).areaName);
		assertTrue(list.isFinishing());
	}

	@Test
	public void areasGoOutAsKmlAndComeBack() throws Exception {
		seed("Meadow");
		seed("Orchard");
		ViewAreasActivity list = openList();
		ListView lv = list.findViewById(R.id.ListView01);
		File dir = new File(Environment.getExternalStorageDirectory(), "GPSExport/Areas");
		list.onContextItemSelected(row(3, 0)); // Export area
		// Choice 0 of the dialog that opens is the SD card; the file is written later, so the test
		// polls for it.
		pick(0); // SD card
		waitUntil(() -> new File(dir, "Meadow.kml").exists());
		list.onContextItemSelected(row(3, 0));
		// The email path also writes a file to the export folder, and because Meadow.kml already
		// exists it is named Meadow(1).kml; the import list counts it below.
		pick(2); // Email
		waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		// The mail is wrapped in a chooser, so the test reads the real mail intent from
		// EXTRA_INTENT.
		Intent mail = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Area: Meadow", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		list.onContextItemSelected(row(4, 0)); // Delete
		pick(0);
		assertEquals(1, lv.getAdapter().getCount());
		list.onOptionsItemSelected(option(list, 3)); // Export to SD card (all)
		pick(0);
		waitUntil(() -> new File(dir, "Orchard.kml").exists());
		list.onOptionsItemSelected(option(list, 5)); // Delete all
		pick(0);
		assertEquals(0, lv.getAdapter().getCount());
		// Once the list is empty, Delete all is disabled.
		assertFalse(option(list, 5).isEnabled());

		list.onOptionsItemSelected(option(list, 1)); // Import from SD card
		Intent importIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ImportAreasSDCard_Activity importer = Robolectric.buildActivity(ImportAreasSDCard_Activity.class, importIntent).setup().get();
		ListView files = importer.findViewById(R.id.ListView01);
		// The three files are Meadow.kml, Meadow(1).kml and Orchard.kml.
		waitUntil(() -> files.getAdapter().getCount() == 3); // with the emailed copy
		int copy = 0;
		while (!((FileData) files.getAdapter().getItem(copy)).fileName.equals("Meadow(1).kml")) copy++;
		importer.onContextItemSelected(row(2, copy)); // Delete the copy
		pick(0);
		assertEquals(2, files.getAdapter().getCount());
		assertFalse(new File(dir, "Meadow(1).kml").exists());
		importer.onOptionsItemSelected(options(importer).findItem(2)); // Select all
		importer.onOptionsItemSelected(options(importer).findItem(4)); // Import
		waitUntil(importer::isFinishing);
		shadowOf(list).receiveResult(importIntent, shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
		// The list view is looked up again after the result so that the count comes from the
		// reloaded adapter.
		lv = list.findViewById(R.id.ListView01);
		assertEquals(2, lv.getAdapter().getCount());
		SQLiteDatabase db = db();
		for (AreaData a : DataBaseInterface.getAreas(db)) {
			// The ring's closing vertex, written by the export, comes back as a fifth point.
			assertEquals(5, DataBaseInterface.getAreaLocationPoints(db, a.areaID).size());
			assertEquals(1, DataBaseInterface.getAreaMarkers(db, a.areaID).size());
			// The imported square has to come back to within 5 m2 of the seeded 10083 m2.
			assertEquals(10083, a.surface, 5);
		}
		db.close();
	}
}

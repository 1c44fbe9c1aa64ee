/*
 * Drives the location screens end to end under Robolectric. It covers browsing a category and
 * showing the chosen locations live, one row's context menu, and creating, editing and deleting
 * categories. It also covers KML import from the SD card, rows without a time, SMS from the route
 * display, restoring a parcelled display and a location received by SMS. seed() writes fixed data
 * before each test, so spinner position 0 is Main, 1 Huts and 2 Peaks, and close() shuts the
 * database afterwards. A finished screen's result reaches its caller only through returnResult.
 */
package com.brireRia;

import static com.brireRia.MarkLocationsTest.choose;
import static com.brireRia.MarkLocationsTest.field;
import static com.brireRia.MarkLocationsTest.fix;
import static com.brireRia.MarkLocationsTest.menuItem;
import static com.brireRia.MarkLocationsTest.next;
import static com.brireRia.MarkLocationsTest.open;
import static com.brireRia.MarkLocationsTest.sms;
import static com.brireRia.MarkLocationsTest.spinner;
import static com.brireRia.MarkLocationsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest {

	private SQLiteDatabase db;
	/**
	 * These are the ids that addLocationCategoryToDB returned in seed(), compared against classID
	 * and used to query Peaks.
	 */
	private long huts, peaks;

	private static LocationPointData point(String name, double lat, double lon, long category) {
		LocationPointData lpd = MapTestBase.point(name, lat, lon);
		lpd.classID = category;
		return lpd;
	}

	/** Main: Well; Huts: Hut A (with a photo), Hut B; Peaks: Peak X. */
	@Before
	public void seed() {
		db = MapTestBase.db();
		huts = DataBaseInterface.addLocationCategoryToDB(db, "Huts", "");
		peaks = DataBaseInterface.addLocationCategoryToDB(db, "Peaks", "");
		ArrayList<LocationPointData> points = new ArrayList<LocationPointData>();
		points.add(point("Well", 45.9, 15.9, 0));
		points.add(point("Hut A", 46.0, 16.0, huts));
		// Only this path string is checked later, as an email attachment; no file is written
		// there.
		points.get(1).imagePath = "/sdcard/GPSExport/Pictures/hut.jpg";
		points.add(point("Hut B", 46.01, 16.02, huts));
		points.add(point("Peak X", 46.1, 16.1, peaks));
		DataBaseInterface.saveLocations(db, points, 0);
	}

	@After
	public void close() {
		db.close();
	}

	private static void idle() {
		// Runs what is queued on the main looper, so a spinner selection or list refresh takes
		// effect before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewLocationsActivity browse(int category) {
		ViewLocationsActivity v = Robolectric.buildActivity(ViewLocationsActivity.class).setup().get();
		category(v, category);
		return v;
	}

	private static void category(Activity a, int position) {
		spinner(a, R.id.Spinner01).setSelection(position);
		idle();
	}

	private static ListView list(Activity a) {
		// Idles first, so the adapter reflects the last change.
		idle();
		return a.findViewById(R.id.ListView01);
	}

	/** Long-presses the view and picks the item of that title from its context menu. */
	private static void contextItem(View v, String title) {
		// The long press must be handled; the context menu it opens is then read as the latest
		// alert dialog.
		assertTrue(v.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Titles must match exactly and the first match is clicked; if none matches, the test
			// fails naming the title.
			if (items.getItem(i).toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail(title);
	}

	private static void yes() {
		// Clicks the first entry of the latest dialog, which is used to confirm a deletion.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	private static void returnResult(Activity from, Activity to, Intent request) {
		// The screen must have finished; its result code and intent are then given to the caller
		// as the answer to request.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void browsesACategoryAndViewsTheChosenLocationsLive() {
		MainActivity main = MarkLocationsTest.startApp();
		Intent intent = MarkLocationsTest.fromMain(main, R.id.buttonViewLocations);
		ViewLocationsActivity v = open(ViewLocationsActivity.class, intent);
		category(v, 1);
		// Huts holds Hut A and Hut B.
		assertEquals(2, list(v).getCount());
		choose(v, "Select all");
		choose(v, "Unselect all");
		// After unselecting, Show selected is no longer offered.
		assertNull(menuItem(v, "Show selected"));
		list(v).getChildAt(0).findViewById(R.id.CheckBoxSelected).performClick();
		list(v).getChildAt(1).findViewById(R.id.CheckBoxSelected).performClick();
		assertTrue(menuItem(v, "Unselect all") != null);	// both rows now selected
		choose(v, "Show selected");
		returnResult(v, main, intent);

		// Show selected made the main screen start the live display with the two chosen huts.
		Intent show = shadowOf(main).getNextStartedActivity();
		DisplayLocationsActivity d = open(DisplayLocationsActivity.class, show);
		// A position at 46.02, 16.03 is nearer Hut B than Hut A, so directing picks Hut B, whose
		// height reads 0.0 in the message.
		fix(46.02, 16.03, 700);
		choose(d, "Direct to nearest location");
		fix(46.03, 16.04, 700);
		assertEquals("#GPSLOC#46.01;16.02;0.0;Location", sms(next(d, "Send directed location")));
		// My location is the last position given: 46.03, 16.04 at height 700.
		assertEquals("#GPSLOC#46.03;16.04;700.0;Location", sms(next(d, "Send my location")));
		choose(d, "Show all directions");
		choose(d, "Z - Rotation");
		// After one toggle, the toast reports the rotation off.
		assertEquals("Z Rotation is OFF", ShadowToast.getTextOfLatestToast());
		Intent camera = next(d, "3D Camera View");
		assertEquals(LocationsCamera3DActivity.class.getName(), camera.getComponent().getClassName());
		// The 3D view gets both chosen locations.
		assertEquals(2, camera.getParcelableArrayListExtra("LocationsData").size());
	}

	@Test
	public void contextMenuActsOnOneLocation() {
		ViewLocationsActivity v = browse(1);
		// Row 0 is Hut A, the location with a photo.
		contextItem(list(v).getChildAt(0), "Show image in gallery");
		Intent gallery = shadowOf(v).getNextStartedActivity();
		assertEquals(GalleryViewActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("Hut A", ((LocationPointData) gallery.getParcelableExtra("LocationData")).locationName);

		contextItem(list(v).getChildAt(0), "Export location");
		// Entry 0 of the export dialog writes the KML under the location's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "GPSExport/Locations/Hut A.kml").isFile());
		contextItem(list(v).getChildAt(0), "Export location");
		// Hut A.kml already exists, so entry 2 writes Hut A(1).kml and emails it with the photo
		// path as the second attachment.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent email = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(attached.get(0).getPath().endsWith("GPSExport/Locations/Hut A(1).kml"));
		assertEquals("/sdcard/GPSExport/Pictures/hut.jpg", attached.get(1).getPath());

		contextItem(list(v).getChildAt(1), "Send via SMS");
		// Row 1 is Hut B, sent with its coordinates and height 0.0.
		assertEquals("#GPSLOC#46.01;16.02;0.0;Location", sms(shadowOf(v).getNextStartedActivityForResult().intent));
		contextItem(list(v).getChildAt(1), "Delete");
		yes();
		// Four locations were seeded, so three remain.
		assertEquals(3, DataBaseInterface.getLocationsCount(db));

		// Info / Edit: renamed and moved to Peaks, so it leaves the Huts list
		contextItem(list(v).getChildAt(0), "Info / Edit");
		Intent edit = shadowOf(v).getNextStartedActivityForResult().intent;
		InfoEditLocationActivity e = open(InfoEditLocationActivity.class, edit);
		assertEquals("Huts", spinner(e, R.id.spinner1).getSelectedItem().toString());
		// Huts is preselected, and latitude 46.0 shows as 46:0:0.
		assertEquals("46:0:0", text(e, R.id.textViewLat));
		field(e, R.id.EditText01).setText("Hut A1");
		// Position 2 is Peaks.
		spinner(e, R.id.spinner1).setSelection(2);
		e.findViewById(R.id.Button01).performClick();
		returnResult(e, v, edit);
		// With Hut B deleted and Hut A moved, the Huts list is empty.
		assertEquals(0, list(v).getCount());
		// Only the id of the LocationCategory passed here is filled in.
		assertEquals("Hut A1", DataBaseInterface.getLocationPoints(db, new LocationCategory(peaks, "", "")).get(0).locationName);

		category(v, 2);
		contextItem(list(v).getChildAt(0), "Show on google map");
		Intent map = shadowOf(v).getNextStartedActivity();
		assertEquals(GMapActivity.class.getName(), map.getComponent().getClassName());
		// The map is started with FLAG_ACTIVITY_CLEAR_TOP, and the list screen finishes.
		assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("Hut A1", ((LocationPointData) map.getParcelableArrayListExtra("LocationsData").get(0)).locationName);
		assertTrue(v.isFinishing());
	}

	@Test
	public void managesCategories() throws Exception {
		ViewLocationsActivity v = browse(0);
		choose(v, "Create");
		Dialog create = ShadowDialog.getLatestDialog();
		// OK with an empty name is refused with a toast.
		create.findViewById(R.id.ButtonOK).performClick();
		assertEquals("You must enter category name!", ShadowToast.getTextOfLatestToast());
		field(create, R.id.EditTextCategoryName).setText("Lakes");
		create.findViewById(R.id.ButtonOK).performClick();
		assertEquals("Lakes", spinner(v, R.id.Spinner01).getSelectedItem().toString());
		// The new category is selected at once and holds no location.
		assertEquals(0, list(v).getCount());

		choose(v, "Edit");
		Intent edit = shadowOf(v).getNextStartedActivityForResult().intent;
		Activity e = open(InfoEditLocationCategoryActivity.class, edit);
		field(e, R.id.EditTextCategoryName).setText("Big lakes");
		e.findViewById(R.id.ButtonSave).performClick();
		returnResult(e, v, edit);
		assertEquals("Big lakes", spinner(v, R.id.Spinner01).getSelectedItem().toString());
		// Categories are listed Main, Huts, Peaks, then the new one at index 3.
		assertEquals("Big lakes", DataBaseInterface.getLocationCategories(db).get(3).categoryName);

		// Huts goes with its two locations; the next category takes its place
		category(v, 1);
		// Category actions sit in the spinner's own context menu.
		contextItem(v.findViewById(R.id.Spinner01), "Delete");
		yes();
		assertEquals(3, DataBaseInterface.getLocationCategories(db).size());
		// One of the four categories is gone, and with Hut A and Hut B removed only Well and Peak
		// X are left.
		assertEquals(2, DataBaseInterface.getLocationsCount(db));
		assertEquals("Peak X", ((LocationPointData) list(v).getAdapter().getItem(0)).locationName);

		// Delete selected
		list(v).getChildAt(0).findViewById(R.id.CheckBoxSelected).performClick();
		choose(v, "Delete");
		yes();
		// Deleting the checked row empties Peaks.
		assertEquals(0, list(v).getCount());

		choose(v, "Show all");	// the one left, Well
		DrawAreaTest.waitUntil(v::isFinishing);
		// Show all finishes the screen and returns the stored locations in the result's
		// LocationsData.
		ArrayList<LocationPointData> all = shadowOf(v).getResultIntent().getParcelableArrayListExtra("LocationsData");
		assertEquals("Well", all.get(0).locationName);
		assertEquals(1, all.size());
	}

	@Test
	public void importsKmlFilesIntoTheChosenCategory() throws Exception {
		ArrayList<LocationPointData> lakes = new ArrayList<LocationPointData>();
		lakes.add(point("Lake", 45.7, 15.7, 0));
		lakes.add(point("Pond", 45.71, 15.71, 0));
		ViewLocationsActivity v = browse(2);
		// The written points have category 0, yet the import files them under the shown category,
		// Peaks, after Peak X: 1 + 2 rows.
		importKml(v, KMLUtility.writeLocationPointsToXml(lakes));
		assertEquals(3, list(v).getCount());
		assertEquals("Pond", ((LocationPointData) list(v).getAdapter().getItem(2)).locationName);
		assertEquals(peaks, ((LocationPointData) list(v).getAdapter().getItem(2)).classID);
	}

	@Test
	public void importsAnIndentedKmlFile() throws Exception {
		ViewLocationsActivity v = browse(2);
		// Whitespace between elements must not stop any placemark from importing: the list shows
		// Peak X plus A, B and C.
		importKml(v, "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n  <Document>\n"
				+ "    <Placemark><name>A</name><Point><coordinates>15.7,45.7,0</coordinates></Point></Placemark>\n"
				+ "    <Placemark><name>B</name><Point><coordinates>15.8,45.8,0</coordinates></Point></Placemark>\n"
				+ "    <Placemark><name>C</name><Point><coordinates>15.9,45.9,0</coordinates></Point></Placemark>\n"
				+ "  </Document>\n</kml>");
		assertEquals(4, list(v).getCount());
		assertEquals("C", ((LocationPointData) list(v).getAdapter().getItem(3)).locationName);
	}

	@Test
	public void importsADescriptionWithoutInfoLabelWhole() throws Exception {
		ViewLocationsActivity v = browse(2);
		// A description without an Info label is kept as written; row 1 is the imported Tarn,
		// after Peak X.
		importKml(v, "<kml><Document><Placemark><name>Tarn</name><description>small lake below the ridge</description>"
				+ "<Point><coordinates>15.7,45.7,0</coordinates></Point></Placemark></Document></kml>");
		assertEquals("small lake below the ridge", ((LocationPointData) list(v).getAdapter().getItem(1)).locationDescription);
	}

	/** Writes the KML to GPSExport/Locations and imports it from the SD card into the shown category. */
	private static void importKml(ViewLocationsActivity v, String kml) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "GPSExport/Locations");
		dir.mkdirs();
		KMLUtility.saveFileToExternalStorage(new File(dir, "lakes.kml"), kml);
		choose(v, "Import from SD card");
		Intent intent = shadowOf(v).getNextStartedActivityForResult().intent;
		ImportLocationsSDCard_Activity imp = open(ImportLocationsSDCard_Activity.class, intent);
		ListView files = imp.findViewById(R.id.ListView01);
		// The file list fills asynchronously and must show exactly one file, lakes.kml.
		DrawAreaTest.waitUntil(() -> files.getAdapter().getCount() == 1);
		// The file is picked by clicking its row, then imported with the menu item.
		files.performItemClick(null, 0, 0);
		choose(imp, "Import");
		DrawAreaTest.waitUntil(imp::isFinishing);
		returnResult(imp, v, intent);
	}

	@Test
	public void rowsWithoutATimeShowNoDate() {
		RouteData rd = new RouteData();
		AreaData ad = new AreaData();
		rd.routeName = ad.areaName = "Walk";
		rd.routeDescription = ad.areaDescription = "";
		// With a time of -1, both rows must show the info label with no date after it.
		rd.date_time_added = ad.date_timeRecorded = -1;
		rd.routeLocations.add(new LocationData(16.0, 46.0, 0));
		ad.areaLocations.add(new LocationData(16.0, 46.0, 0));
		DataBaseInterface.saveRoute(db, rd);
		DataBaseInterface.saveArea(db, ad);
		assertEquals("Info: ", info(browse(0)));	// Well has no time
		assertEquals("Info: ", info(Robolectric.buildActivity(ViewRoutesActivity.class).setup().get()));
		assertEquals("Info: ", info(Robolectric.buildActivity(ViewAreasActivity.class).setup().get()));
	}

	/** The first row's second info line. */
	private static String info(Activity a) {
		ListView lv = list(a);
		// getView with no view to reuse builds a fresh row for position 0 from the adapter.
		return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.bottomtext2)).getText().toString();
	}

	@Test
	public void smsFromTheRouteView() throws Exception {
		RouteData route = new RouteData();
		route.routeLocations.add(new LocationData(16.0, 46.0, 500));
		route.routeLocations.add(new LocationData(16.2, 46.2, 900));
		DataBaseInterface.saveRoute(db, route);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayRouteActivity.class).putExtra("RouteData", route);
		DisplayRouteActivity d = open(DisplayRouteActivity.class, intent);
		// Waits until the latest dialog is no longer showing before feeding positions.
		DrawAreaTest.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		fix(46.19, 16.19, 880);
		choose(d, "Direct to route");
		fix(46.18, 16.18, 880);
		// Directed to the route from near its end, the directed location is the route point at
		// 46.2, 16.2, height 900, the one nearest the given positions.
		assertEquals("#GPSLOC#46.2;16.2;900.0;Location", sms(next(d, "Send directed location")));
		assertEquals("#GPSLOC#46.18;16.18;880.0;Location", sms(next(d, "Send my location")));
	}

	@Test
	public void restoredViewReloadsPhotos() throws Exception {
		LocationPointData hut = point("Hut", 46.0, 16.0, huts);
		hut.imagePath = new File(Environment.getExternalStorageDirectory(), "hut.jpg").getPath();
		try (FileOutputStream out = new FileOutputStream(hut.imagePath)) {
			// A real 120 by 80 JPEG, so the restored view has a file to load.
			Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ArrayList<LocationPointData> points = new ArrayList<LocationPointData>();
		points.add(hut);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayLocationsActivity.class).putParcelableArrayListExtra("LocationPoints", points);
		Bundle state = new Bundle();
		Robolectric.buildActivity(DisplayLocationsActivity.class, intent).setup().stop().saveInstanceState(state);
		// As Android keeps it for a stopped app: parcelled, so the photos are not carried over.
		Parcel p = Parcel.obtain();
		state.writeToParcel(p, 0);
		p.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(p);
		// Without this class loader, the parcelled LocationPointData in the bundle could not be
		// read back.
		restored.setClassLoader(LocationPointData.class.getClassLoader());
		DisplayLocationsActivity d = Robolectric.buildActivity(DisplayLocationsActivity.class, intent).setup(restored).get();
		// The first child of the content view is the ViewLocationPoints, and its first point must
		// have its image loaded again.
		assertNotNull(((ViewLocationPoints) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).locationPoints.get(0).tmpImage);
	}

	@Test
	public void receivedLocationIsShownOnTheMapOrSaved() {
		LocationPointData lpd = point("Camp", 45.8, 15.8, 0);
		SmsData from = new SmsData();
		from.phoneNumber = "0911";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMSReceivedActivity.class)
				.putExtra("SMS_LocationPointData", lpd).putExtra("SMS_Data", from);
		Activity r = open(SMSReceivedActivity.class, intent);
		assertEquals("Camp", text(r, R.id.textViewLN));
		assertEquals("0911", text(r, R.id.textViewPN));
		r.findViewById(R.id.buttonShowLocationMap).performClick();
		Intent map = shadowOf(r).getNextStartedActivity();
		assertEquals(GMapActivity.class.getName(), map.getComponent().getClassName());
		LocationPointData onMap = map.getParcelableExtra("SMS_LocationPointData");
		assertEquals(45.8, onMap.latitude, 0);
		// The map's point carries the sender number, after a space, as its description.
		assertEquals(" 0911", onMap.locationDescription);

		r = open(SMSReceivedActivity.class, intent);
		r.findViewById(R.id.buttonSaveLocation).performClick();
		// Saving finishes this screen and opens SaveLocationActivity with the received name filled
		// in.
		assertTrue(r.isFinishing());
		Activity s = open(SaveLocationActivity.class, shadowOf(r).getNextStartedActivity());
		TextView name = field(s, R.id.EditTextLocName);
		assertEquals("Camp", name.getText().toString());
		name.setText("");
		s.findViewById(R.id.ButtonAccept).performClick();
		// An empty name is refused with a toast.
		assertEquals("You must enter a name!", ShadowToast.getTextOfLatestToast());
		name.setText("Camp site");
		s.findViewById(R.id.ButtonAddCategory).performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		field(create, R.id.EditTextCategoryName).setText("Camps");
		create.findViewById(R.id.ButtonOK).performClick();
		s.findViewById(R.id.ButtonAccept).performClick();
		assertTrue(s.isFinishing());
		ArrayList<LocationCategory> categories = DataBaseInterface.getLocationCategories(db);
		// The category created above is the fourth, index 3, after Main, Huts and Peaks, and the
		// location is saved into it.
		LocationPointData saved = DataBaseInterface.getLocationPoints(db, categories.get(3)).get(0);
		assertEquals("Camp site", saved.locationName);
		assertEquals(15.8, saved.longitude, 0);
	}
}

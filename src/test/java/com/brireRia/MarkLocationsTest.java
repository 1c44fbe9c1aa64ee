/*
 * Robolectric tests of the location-marking screen. They cover points taken from GPS fixes or
 * typed coordinates, new categories, photos tagged with their EXIF position, the SMS text, saving
 * to the database, the Back and Reset questions and the 100-point cap. fix feeds locations through
 * the shadow LocationManager after moving the main looper's clock, so fixes arrive one after
 * another; markAt builds the activity around two fixes. Menus are rebuilt from the activity for
 * each lookup and items are chosen by title, and open starts each screen with a parcelled copy of
 * its intent. RecordRouteTest also uses typedAcrossAddCategory.
 */
package com.brireRia;

import static com.brireRia.MapTestBase.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarkLocationsTest {

	/** A GPS fix fed through Robolectric's location manager. */
	static void fix(double lat, double lon, double alt) {
		// Taken from the application, not from an activity, so a fix can be sent before any screen
		// exists, as startApp does.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(5);
		// past the listeners' minimum time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ApplicationSettings.gpsListenerMinTime + 1000));
		// Both time stamps are read after the clock has moved, so each fix is newer than the one
		// before.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// Runs the listener callbacks that the fix queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item of that title in the menu the activity builds now. */
	static MenuItem menuItem(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return find(menu, title);
	}

	static MenuItem find(android.view.Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles are trimmed, so padded titles match; a matching item is returned even if it
			// has a submenu.
			if (item.getTitle().toString().trim().equals(title))
				return item;
			// Otherwise the submenu is searched depth-first and its first match is returned.
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null)
				return find(item.getSubMenu(), title);
		}
		return null;
	}

	static void choose(Activity a, String title) {
		MenuItem item = menuItem(a, title);
		// The title is the failure message; a disabled item fails here instead of being selected.
		assertTrue(title, item.isEnabled());
		a.onOptionsItemSelected(item);
	}

	static MainActivity startApp() {
		fix(46.3, 16.34, 200);	// GPS on, so MainActivity asks nothing first
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The intent MainActivity's Locations dialog starts with the given button. */
	static Intent fromMain(MainActivity main, int button) {
		main.findViewById(R.id.buttonRecordLocations).performClick();
		// The Locations button opens a dialog; button says which of the dialog's buttons starts
		// the screen, and the intent that starts it is popped.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Starts the screen with a copy of the intent, as Android would (Robolectric hands over the very objects). */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The intent is written to a parcel and read back after rewinding to position 0, so the
		// screen gets new extras built by their CREATORs instead of the test's own objects.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return Robolectric.buildActivity(type, copy).setup().get();
	}

	/** The text view of that id on a screen or dialog. */
	static TextView field(Object screen, int id) {
		// Works for any TextView subclass, such as the EditTexts used here.
		return (TextView) (screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id));
	}

	static String text(Object screen, int id) {
		return field(screen, id).getText().toString();
	}

	/**
	 * Types a name and a note into an add-location dialog, adds the category "Ruins" from it and
	 * prepares the dialog that comes back, as Android does on every showing (Robolectric's
	 * showDialog only on creation). Returns the name and note it then shows.
	 */
	static String typedAcrossAddCategory(Dialog add, Runnable prepare) {
		field(add, R.id.EditTextLocName).setText("Old mill");
		field(add, R.id.EditTextLocDescription).setText("ruin by the stream");
		add.findViewById(R.id.ButtonAddCategory).performClick();
		Dialog cat = ShadowDialog.getLatestDialog();
		field(cat, R.id.EditTextCategoryName).setText("Ruins");
		cat.findViewById(R.id.ButtonOK).performClick();
		// After the category dialog's OK, the add dialog is prepared again as on a new showing;
		// anything that re-preparing resets shows up in the returned texts.
		prepare.run();
		// Joined as name, slash, note, e.g. "Old mill / ruin by the stream" when both texts
		// survive.
		return text(add, R.id.EditTextLocName) + " / " + text(add, R.id.EditTextLocDescription);
	}

	static Spinner spinner(Object screen, int id) {
		return (Spinner) (screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id));
	}

	static Intent next(Activity a, String menuTitle) {
		choose(a, menuTitle);
		// Pops the intent the menu item started; this is null when it started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Sends the SMS that the SMS screen opened by intent offers, and returns its text. */
	static String sms(Intent intent) {
		Activity s = open(SendLocationViaSMS_Activity.class, intent);
		// The shadow SmsManager records the message instead of sending it, so any number will do;
		// the text of the last message is read back.
		field(s, R.id.EditTextPhoneNumber).setText("0911");
		s.findViewById(R.id.ButtonSendSMS).performClick();
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	static MarkLocationsActivity markAt(double lat, double lon) {
		// One fix before setup, so GPS is on and a location is known as the screen starts, and one
		// after, for the listeners it registered while starting.
		fix(lat, lon, 100);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkLocationsActivity.class);
		MarkLocationsActivity a = Robolectric.buildActivity(MarkLocationsActivity.class, intent).setup().get();
		fix(lat, lon, 100);
		return a;
	}

	@Test
	public void addingACategoryKeepsTheTypedNameAndNote() {
		MarkLocationsActivity a = markAt(46.31, 16.35);
		choose(a, "New location");
		Dialog add = ShadowDialog.getLatestDialog();
		// Expects both typed texts to survive the category dialog and the re-preparing of the add
		// dialog.
		assertEquals("Old mill / ruin by the stream", typedAcrossAddCategory(add,
				() -> a.onPrepareDialog(MarkLocationsActivity.DIALOG_ADD_LOCATION_POINT, add)));
	}

	@Test
	public void marksLocationsLiveAndSavesOnlyNewOnes() throws Exception {
		// Starts from MainActivity's Locations dialog, so the screen gets exactly the intent the
		// app builds.
		Intent intent = fromMain(startApp(), R.id.buttonAddLocations);
		MarkLocationsActivity a = open(MarkLocationsActivity.class, intent);
		fix(46.31, 16.35, 210);

		// New location, with a new category and a photo
		choose(a, "New location");
		Dialog add = ShadowDialog.getLatestDialog();
		// The first point is offered the default name Location 1.
		assertEquals("Location 1", text(add, R.id.EditTextLocName));
		add.findViewById(R.id.ButtonAddCategory).performClick();
		Dialog cat = ShadowDialog.getLatestDialog();
		cat.findViewById(R.id.ButtonOK).performClick();	// no name: refused
		assertEquals("You must enter category name!", ShadowToast.getTextOfLatestToast());
		field(cat, R.id.EditTextCategoryName).setText("Springs");
		cat.findViewById(R.id.ButtonOK).performClick();

		add.findViewById(R.id.imageButtonCamera).performClick();
		// The photo button starts the camera for a result and names the file through EXTRA_OUTPUT.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(photo.getPath().contains("/GPSExport/Pictures/IMG_"));
		// A real 120x80 JPEG is written where the camera would put it, so the file exists and can
		// take EXIF tags.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result data is null, so the saved image path can only come from the EXTRA_OUTPUT the
		// screen chose.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		field(add, R.id.EditTextLocName).setText("Spring");
		field(add, R.id.EditTextLocDescription).setText("cold water");
		add.findViewById(R.id.ButtonAccept).performClick();
		assertEquals("Location added", ShadowToast.getTextOfLatestToast());
		// Accepting writes the fix's position into the photo: the EXIF latitude reads back as
		// 46.31 within 1e-4.
		ExifInterface exif = new ExifInterface(photo.getPath());
		float[] latLon = new float[2];
		assertTrue(exif.getLatLong(latLon));
		assertEquals(46.31, latLon[0], 1e-4);

		choose(a, "Save location");
		SQLiteDatabase db = db();
		assertEquals(1, DataBaseInterface.getLocationsCount(db));
		LocationPointData saved = DataBaseInterface.getAllLocationPoints(db).get(0);
		assertEquals("Spring", saved.locationName);
		assertEquals(photo.getPath(), saved.imagePath);
		// Index 1 of the categories must be the Springs category made above, so the point's
		// classID links to it.
		assertEquals(DataBaseInterface.getLocationCategories(db).get(1).categoryID, saved.classID);

		// A second point: only it is saved
		fix(46.32, 16.36, 220);
		choose(a, "New location");
		// Robolectric's showDialog prepares a dialog only when it creates it; Android does it on every showing.
		a.onPrepareDialog(MarkLocationsActivity.DIALOG_ADD_LOCATION_POINT, add);
		// Re-prepared, the dialog offers the next default name, Location 2.
		assertEquals("Location 2", text(add, R.id.EditTextLocName));
		spinner(add, R.id.Spinner01).setSelection(0);
		add.findViewById(R.id.ButtonAccept).performClick();
		choose(a, "Save location");
		// Two points in the database: the first point was not written a second time.
		assertEquals(2, DataBaseInterface.getLocationsCount(db));
		// With nothing unsaved, the menu leaves Save location out.
		assertNull(menuItem(a, "Save location"));

		// Reset, one more point from the on-screen marker, and Back asks first
		choose(a, "Reset");
		// Item 0 of the Reset question confirms it; afterwards Reset is left out of the menu as
		// well.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(menuItem(a, "Reset"));
		// The screen's drawing view is the first child of the content frame.
		DrawPoints view = (DrawPoints) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		view.surfaceChanged(view.getHolder(), 0, 480, 800);	// as the surface reports its size
		float d = a.getResources().getDisplayMetrics().density;
		// At Robolectric's default density of 1, x = 480 - 7 - 36 = 437 and y = 713 minus 1.1
		// times the refresh icon's height.
		float x = 480 - 7 - 36 * d;
		float y = 800 - 123 * d - 1.1f * BitmapFactory.decodeResource(a.getResources(), R.drawable.refresh).getHeight() + 36 * d;
		assertFalse(add.isShowing());
		// Only this touch on that spot shows the add dialog again.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(add.isShowing());
		add.findViewById(R.id.ButtonAccept).performClick();
		// Back with an unsaved third point asks first instead of finishing.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		assertEquals("Locations are not saved! Exit anyway?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Item 0 exits anyway; the count stays at 2, so the unsaved point is dropped.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(a.isFinishing());
		assertEquals(2, DataBaseInterface.getLocationsCount(db));
		db.close();
	}

	@Test
	public void smsWithTheGpsUpButNoFixYetSaysSo() {
		MarkLocationsActivity a = Robolectric.buildActivity(MarkLocationsActivity.class).setup().get();
		// Built without any fix; the status change reports the GPS as available while there is
		// still no position.
		a.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		choose(a, "SMS");
		assertEquals("No GPS at the moment..", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void coordinatesEnteredByHandComeBackAsAPoint() {
		MarkLocationsActivity a = markAt(45.5, 16.25);
		SQLiteDatabase db = db();
		// Adds Huts and Peaks; the point below picks spinner position 2 and must carry the classID
		// of category index 2.
		DataBaseInterface.addLocationCategoryToDB(db, "Huts", "");
		DataBaseInterface.addLocationCategoryToDB(db, "Peaks", "");
		// The SMS text carries the fix's latitude, longitude and altitude (100.0 from markAt) and
		// the name Location.
		assertEquals("#GPSLOC#45.5;16.25;100.0;Location", sms(next(a, "SMS")));

		choose(a, "Add coordinates");
		// Add coordinates starts its screen for a result; the same intent is used later to hand
		// that result back.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		AddCoordinatesActivity c = open(AddCoordinatesActivity.class, intent);
		EditText lat = c.findViewById(R.id.editTextLat);
		// The current latitude is prefilled as degrees:minutes:seconds, so 45.5 shows as 45:30:0.
		assertEquals("45:30:0", lat.getText().toString());
		field(c, R.id.EditTextLocName).setText("Summit");
		field(c, R.id.EditTextLocDescription).setText("cairn");
		spinner(c, R.id.Spinner01).setSelection(2);
		field(c, R.id.EditTextAlt).setText("1850");
		// A non-digit in the minutes is refused with a toast, and the screen stays open.
		lat.setText("45:4x:10");
		c.findViewById(R.id.ButtonAccept).performClick();
		assertEquals("Error parsing", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());
		// 45:45:36 is 45 + 45/60 + 36/3600 = 45.76; -16:06:00 gives -16.1, so the minus sign
		// applies to the whole value.
		lat.setText("45:45:36");
		field(c, R.id.EditTextLon).setText("-16:06:00");
		c.findViewById(R.id.ButtonAccept).performClick();
		assertTrue(c.isFinishing());

		// The coordinate screen's result is passed to the marking screen by hand, and the screen
		// adds the point at once.
		shadowOf(a).receiveResult(intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals("Location added", ShadowToast.getTextOfLatestToast());
		choose(a, "Save location");
		LocationPointData p = DataBaseInterface.getAllLocationPoints(db).get(0);
		assertEquals("Summit", p.locationName);
		assertEquals(45.76, p.latitude, 1e-9);
		assertEquals(-16.1, p.longitude, 1e-9);
		// The typed altitude 1850 is stored as the height, not the fix's 100.
		assertEquals(1850, p.height, 0);
		assertEquals(DataBaseInterface.getLocationCategories(db).get(2).categoryID, p.classID);
		db.close();
	}

	@Test
	public void coordinatesAddedBeforeAnyFixAreTimed() {
		MarkLocationsActivity a = Robolectric.buildActivity(MarkLocationsActivity.class).setup().get();
		long before = System.currentTimeMillis();
		choose(a, "Add coordinates");
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		AddCoordinatesActivity c = open(AddCoordinatesActivity.class, intent);
		field(c, R.id.editTextLat).setText("45:45:36");
		field(c, R.id.EditTextLon).setText("16:06:00");
		c.findViewById(R.id.ButtonAccept).performClick();
		shadowOf(a).receiveResult(intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		choose(a, "Save location");
		SQLiteDatabase db = db();
		// Even with no fix, the point gets a time no earlier than the start of the test.
		assertTrue(DataBaseInterface.getAllLocationPoints(db).get(0).time >= before);
		db.close();
	}

	@Test
	public void pressedFlagShowsWholeSecondCoordinates() {
		// At 45.92 the fraction 0.92 is 55.2 minutes, i.e. 55' 12"; at 15.975 the fraction 0.975
		// is 58.5 minutes, i.e. 58' 30".
		MarkLocationsActivity a = markAt(45.92, 15.975);
		choose(a, "New location");
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonAccept).performClick();
		DrawPoints view = (DrawPoints) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The surface is created and then disposed, and the test draws by calling onDraw itself on
		// its own canvas.
		view.surfaceCreated(view.getHolder());
		view.dispose();
		// Reports a 480x800 surface, whose centre is at 240, 400.
		view.surfaceChanged(view.getHolder(), 0, 480, 800);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));	// on the flag
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		view.onDraw(canvas);
		// Joined with | and ended with one, so contains matches whole texts in sequence: the
		// pressed flag's Lat, Lon and name.
		String texts = String.join("|", MapTestBase.texts(canvas)) + "|";
		assertTrue(texts, texts.contains("|Lat: 45:55:12|Lon: 15:58:30|Location 1|"));
	}

	@Test
	public void freeVersionSavesNoMoreThan100Locations() {
		SQLiteDatabase db = db();
		ArrayList<LocationPointData> many = new ArrayList<LocationPointData>();
		// 100 empty points are saved directly, which fills the free limit.
		for (int i = 0; i < 100; i++)
			many.add(new LocationPointData());
		DataBaseInterface.saveLocations(db, many, 0);
		MarkLocationsActivity a = markAt(45.5, 16.25);
		choose(a, "New location");
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonAccept).performClick();
		// The 101st point is refused: the count stays at 100 and the limit message is shown in a
		// dialog.
		choose(a, "Save location");
		assertEquals(100, DataBaseInterface.getLocationsCount(db));
		assertEquals("Free version allows up to 100 saved locations.",
				text(ShadowDialog.getLatestDialog(), R.id.textView_Message));
		db.close();
	}
}

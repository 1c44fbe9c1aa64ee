/*
 * Drives the area recorder from end to end. MainActivity's Areas dialog starts DrawAreaActivity,
 * which starts and binds DrawAreaService. The tests then feed simulated GPS fixes, menu picks,
 * touches and dialog choices, and check the service's point counts, perimeter, surface and pause
 * flags, the save screen's text and what reaches the database. The open helper registers the
 * service's binder for the bind by hand and answers the first dialog with the rendering mode. The
 * static helpers fix, options, pick and waitUntil are also called from other test classes. The
 * ApplicationSettings fields are static and one test changes them, so @After restores them.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawAreaTest {
	/**
	 * Kept so the service created in open can be destroyed after each test.
	 */
	private ServiceController<DrawAreaService> sc;
	private DrawAreaService service;
	private DrawAreaActivity activity;

	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** The recorder from MainActivity's Areas dialog; the service comes up after the activity binds it. */
	private void open(int renderingMode) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Goes through the real buttons: the main screen's Areas button opens a dialog, and that
		// dialog's button starts the recorder.
		main.findViewById(R.id.buttonRecordArea).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonRecordArea).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DrawAreaActivity.class.getName(), intent.getComponent().getClassName());
		sc = Robolectric.buildService(DrawAreaService.class);
		service = sc.get();
		// Robolectric hands this binder to any bindService call for this component, so the
		// activity's connection receives the service's own binder; it is registered before
		// create(), where the activity starts and binds the service.
		app().setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DrawAreaService.class), service.onBind(null));
		ActivityController<DrawAreaActivity> ac = Robolectric.buildActivity(DrawAreaActivity.class, intent).create();
		// Only the start request is recorded, so the service is created by hand in the next step,
		// after the activity has asked for it.
		assertEquals(DrawAreaService.class.getName(), app().getNextStartedService().getComponent().getClassName());
		sc.create();
		activity = ac.start().postCreate(null).resume().visible().get();
		// Running the main looper delivers the bind callback and shows the rendering-mode dialog.
		shadowOf(Looper.getMainLooper()).idle();
		// The chosen item index ends up in service.renderingMode, which reads 1 after open(1).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(renderingMode);
		// Simulated fixes only reach listeners of an enabled provider.
		shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void stopService() {
		if (sc != null) sc.destroy();
		// Defaults of 5 m and auto-rotate on, which areaSettingsAreKeptAndUsed changes.
		ApplicationSettings.drawAreaMinDistanceBetweenPoints = 5;
		ApplicationSettings.area_auto_rotate = true;
	}

	private void fix(double lat, double lon) {
		fix((LocationManager) service.getSystemService(Context.LOCATION_SERVICE), lat, lon);
	}

	/** A GPS fix two seconds after the last one. */
	static void fix(LocationManager lm, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(100);
		l.setAccuracy(5);
		// The clock advances before the fix is stamped, so consecutive fixes are two seconds apart
		// in both wall time and elapsed realtime.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// Runs the listener callbacks that the fix posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * onPrepareOptionsMenu applies the enabled states that the tests check, such as Save being off
	 * before the area is rounded.
	 */
	static Menu options(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Builds a fresh menu on each call, so enabled states reflect the service as it is now.
	 */
	private MenuItem menu(int id) {
		return options(activity).findItem(id);
	}

	static void pick(int item) {
		// Idles before the click so the dialog is showing, and after it so the click's work has
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch at (x, y) of a 480x800 surface, dragged to toX. */
	private void touch(DrawArea view, int x, int y, int toX) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// A tap sends only DOWN and UP; a drag adds one MOVE to toX, which then also serves as the
		// UP position.
		if (toX != x) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread's queue until done holds, while the screens' worker threads go on. */
	static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 seconds, before the assertion fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void recordsMarksRoundsAndSavesAnArea() throws Exception {
		open(0);
		fix(45.8100, 15.9700);
		// 0.00001 degree of longitude at this latitude is about 0.8 m.
		fix(45.8100, 15.97001); // closer than the 5 m minimum: not a new point
		fix(45.8100, 15.9713);
		fix(45.8109, 15.9713);
		// A side of 0.0013 degree of longitude is about 100.8 m and one of 0.0009 degree of
		// latitude about 100.1 m, so the second and third fixes pass the 5 m minimum.
		assertEquals(3, service.getNumberOfLocationPoints());
		activity.onOptionsItemSelected(menu(1)); // Add marker
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonAccept).performClick();
		assertEquals(1, service.getNumberOfMarkerPoints());
		fix(45.8109, 15.9700);
		// Save stays disabled until the area is rounded.
		assertFalse(menu(0).isEnabled());
		activity.onOptionsItemSelected(menu(3)); // Round area
		assertTrue(service.isAreaRounded);
		// Closing the square gives a perimeter of 2 x 100.8 + 2 x 100.1 = about 401.7 m and a
		// surface of 100.8 x 100.1 = about 10083 m2.
		assertEquals(401.7, service.totalDistance, 0.5);
		assertEquals(10083, service.totalSurface, 5);

		activity.onOptionsItemSelected(menu(0)); // Save area
		Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
		SaveAreaActivity saver = Robolectric.buildActivity(SaveAreaActivity.class, save).setup().get();
		assertEquals("PERIMETER: 401 m", ((TextView) saver.findViewById(R.id.TextView03)).getText().toString());
		// The perimeter is shown cut to whole metres (401) and 10083 m2 is shown as 0.01 km2.
		assertEquals("SURFACE: 0.01 km2", ((TextView) saver.findViewById(R.id.TextView04)).getText().toString());
		((EditText) saver.findViewById(R.id.EditText01)).setText("Meadow");
		((EditText) saver.findViewById(R.id.EditText02)).setText("by the river");
		saver.findViewById(R.id.Button01).performClick();
		// The save screen writes on a worker thread, so the test waits for it to finish.
		waitUntil(saver::isFinishing);
		Intent result = shadowOf(saver).getResultIntent();
		assertEquals(1, result.getIntExtra("SaveArea_Result", 0));

		SQLiteDatabase db = new DataBaseInterface(RuntimeEnvironment.getApplication()).getReadableDatabase();
		ArrayList<AreaData> areas = DataBaseInterface.getAreas(db);
		assertEquals(1, areas.size());
		assertEquals("by the river", areas.get(0).areaDescription);
		// Four corner points and the one marker added earlier.
		assertEquals(4, DataBaseInterface.getAreaLocationPoints(db, areas.get(0).areaID).size());
		assertEquals(1, DataBaseInterface.getAreaMarkers(db, areas.get(0).areaID).size());
		db.close();

		// Handing the save result back finishes the recorder, stops the service and returns to
		// MainActivity.
		shadowOf(activity).receiveResult(save, Activity.RESULT_OK, result);
		assertTrue(activity.isFinishing());
		assertEquals(DrawAreaService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void saveFromBackRoundsTheAreaFirst() {
		open(0);
		fix(45.8100, 15.9700);
		fix(45.8100, 15.9713);
		fix(45.8109, 15.9713);
		fix(45.8109, 15.9700);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		pick(0); // Save area
		SaveAreaActivity saver = Robolectric.buildActivity(SaveAreaActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("PERIMETER: 401 m", ((TextView) saver.findViewById(R.id.TextView03)).getText().toString());
		assertEquals("SURFACE: 0.01 km2", ((TextView) saver.findViewById(R.id.TextView04)).getText().toString());
		// Saving from the back dialog rounds the area first and pauses location processing.
		assertTrue(service.isAreaRounded && service.pauseLocationProcessing);
	}

	@Test
	public void comingBackToTheStartAsksOnceToRound() {
		open(0);
		DrawArea view = (DrawArea) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		fix(45.8100, 15.9700);
		fix(45.8100, 15.9713);
		fix(45.8109, 15.9713);
		fix(45.8109, 15.9700);
		fix(45.8100, 15.97005); // within 10 m of the start
		// The round question appears when the view draws, not when the fix arrives.
		view.onDraw(canvas);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to round area?", shadowOf(ask).getTitle().toString());
		assertTrue(ask.isShowing() && service.pauseLocationProcessing);
		pick(1); // No: drawing goes on, and the question stays away while the walk is still at the start
		// This fix is about 9.3 m from the start, still inside 10 m, and about 5.4 m past the
		// previous fix, so it becomes point 6 without the question coming back.
		fix(45.8100, 15.97012);
		view.onDraw(canvas);
		assertEquals(6, service.getNumberOfLocationPoints());
		assertFalse(service.pauseLocationProcessing || ask.isShowing());
	}

	@Test
	public void addingACategoryKeepsTheMarkersTypedNameAndNote() {
		open(0);
		fix(45.8100, 15.9700);
		activity.onOptionsItemSelected(menu(1)); // Add marker
		Dialog add = ShadowDialog.getLatestDialog();
		// The callback prepares the dialog again, as when it is shown anew after a category has
		// been added.
		assertEquals("Old mill / ruin by the stream", MarkLocationsTest.typedAcrossAddCategory(add,
				() -> activity.onPrepareDialog(DrawAreaActivity.DIALOG_ADD_LOCATION_POINT, add)));
	}

	@Test
	public void manualPointsUndoResetBackgroundAndQuit() {
		open(1);
		DrawArea view = (DrawArea) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Gives the surface its 480x800 size, so the on-screen buttons sit where the touch
		// coordinates expect them.
		view.surfaceChanged(view.getHolder(), 0, 480, 800);
		fix(45.8100, 15.9700); // the first fix is the start point
		fix(45.8100, 15.9713);
		touch(view, 437, 660, 437); // the add-position button
		assertEquals(2, service.getNumberOfLocationPoints());
		// Rounding needs at least three points and there are two.
		assertFalse(menu(3).isEnabled()); // no rounding below three points
		fix(45.8109, 15.9713);
		touch(view, 437, 660, 437);
		assertEquals(3, service.getNumberOfLocationPoints());
		touch(view, 10, 660, 300); // slide the panel open
		touch(view, 40, 670, 40); // undo
		assertEquals(2, service.getNumberOfLocationPoints());
		// After the undo only the first two fixes remain, about 101 m apart.
		assertEquals(100.9, service.totalDistance, 0.5);

		activity.onOptionsItemSelected(menu(4)); // Reset
		// Item 0 confirms the reset.
		pick(0);
		assertEquals(0, service.getNumberOfLocationPoints());
		fix(45.8109, 15.9700);

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		pick(1); // Put in background
		assertTrue(activity.isFinishing());
		// Putting the recorder in the background finishes the activity but leaves the service
		// running.
		assertNull(app().getNextStoppedService());

		// Back from the notification: the running session keeps its mode and points; Quit ends it.
		activity = Robolectric.buildActivity(DrawAreaActivity.class, new Intent(RuntimeEnvironment.getApplication(), DrawAreaActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, service.renderingMode);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		pick(2); // Quit (Exit)
		pick(0); // Yes
		assertEquals(DrawAreaService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void areaSettingsAreKeptAndUsed() {
		open(0);
		activity.onOptionsItemSelected(menu(6)); // Area settings
		AreaSettingsActivity settings = Robolectric.buildActivity(AreaSettingsActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		EditText minDist = settings.findViewById(R.id.EditTextMinDist);
		// The field shows the current minimum of 5 m.
		assertEquals("5.0", minDist.getText().toString());
		minDist.setText("");
		settings.findViewById(R.id.ButtonSave).performClick();
		// An empty distance is refused with a toast and the screen stays open.
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		minDist.setText("150");
		((CheckBox) settings.findViewById(R.id.checkBox_area_auto_rotate)).setChecked(false);
		settings.findViewById(R.id.ButtonSave).performClick();
		assertTrue(settings.isFinishing());

		fix(45.8100, 15.9700);
		fix(45.8100, 15.9713); // 101 m: too close now
		fix(45.8100, 15.9726);
		// With a 150 m minimum, the fix about 101 m away is skipped and the one about 201 m away
		// is taken, leaving 2 points.
		assertEquals(2, service.getNumberOfLocationPoints());
		assertEquals(150, settings.getSharedPreferences("GpsStudioPref", 0).getFloat("Area_drawing_min_dist", 0), 0);

		// a distance with a fraction survives a save without edits
		ApplicationSettings.drawAreaMinDistanceBetweenPoints = 7.5f;
		// Saving without edits must keep 7.5 rather than lose the fraction.
		Robolectric.buildActivity(AreaSettingsActivity.class).setup().get().findViewById(R.id.ButtonSave).performClick();
		assertEquals(7.5f, ApplicationSettings.drawAreaMinDistanceBetweenPoints, 0);
	}

	@Test
	public void fiftyFirstAreaNeedsTheFullVersion() {
		SQLiteDatabase db = MapTestBase.db();
		// With 49 areas stored, the recorded area is the 50th and is still allowed; one more
		// stored area then blocks the next save.
		for (int i = 0; i < 49; i++) {
			AreaData a = new AreaData();
			a.areaName = "A" + i;
			DataBaseInterface.saveArea(db, a);
		}
		open(0);
		fix(45.8100, 15.9700);
		fix(45.8100, 15.9713);
		fix(45.8109, 15.9713);
		activity.onOptionsItemSelected(menu(3));
		activity.onOptionsItemSelected(menu(0)); // the 50th goes to the save screen
		assertEquals(SaveAreaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		DataBaseInterface.saveArea(db, new AreaData());
		db.close();
		activity.onOptionsItemSelected(menu(0));
		// No save screen starts; a message dialog explains the limit instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Free version allows up to 50 saved areas.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_Message)).getText().toString());
	}
}

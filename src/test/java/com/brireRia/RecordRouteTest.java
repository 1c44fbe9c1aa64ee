/*
 * Robolectric tests of route recording, in which RecordRouteActivity drives a DrawRouteService
 * that collects the GPS points. open goes through MainActivity's Routes dialog, registers the
 * service's binder for bindService and creates the activity. It then creates the service only if
 * it is not running yet, resumes the activity and picks a mode from the first list dialog: 0 in
 * most tests, 1 in the manual one. Options are selected by numeric id. The database is one static
 * connection opened on demand and closed after each test, and the minimum-distance setting is
 * restored then as well, because one test changes that static value.
 */
package com.brireRia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordRouteTest {
	/**
	 * Opened on first use by db() and shared within a test; close() sets it to null so the next
	 * test opens its own.
	 */
	private static SQLiteDatabase db;
	private ServiceController<DrawRouteService> controller;
	private DrawRouteService service;
	private RecordRouteActivity activity;
	/**
	 * Copied when the test object is built, before any test can change the static setting.
	 */
	private final float minDist = ApplicationSettings.drawRouteMinDistanceBetweenPoints;

	static SQLiteDatabase db() {
		if (db == null)
			db = new DataBaseInterface(RuntimeEnvironment.getApplication()).getWritableDatabase();
		return db;
	}

	@After
	public void tearDown() {
		ApplicationSettings.drawRouteMinDistanceBetweenPoints = minDist;
		// Destroyed here only if still running, since some tests destroy the service themselves.
		if (controller != null && DrawRouteService.isServiceRunning)
			controller.destroy();
		close();
	}

	static void close() {
		if (db != null)
			db.close();
		db = null;
	}

	/** MainActivity's Routes dialog starts the recorder, which starts and binds the service. */
	private void open(int renderingMode) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonRecordRoute).performClick();
		// The Routes dialog's own record button starts the recorder.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonRecordRoute).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The service is built but not created; resume creates it when needed.
		controller = Robolectric.buildService(DrawRouteService.class);
		service = controller.get();
		// Binding to DrawRouteService hands the activity the binder of this very service object,
		// so the test and the activity see the same service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DrawRouteService.class), service.onBind(null));
		activity = resume(Robolectric.buildActivity(RecordRouteActivity.class, intent).create());
		// The activity started the service as well as binding to it.
		assertEquals(DrawRouteService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// The recorder asks for a mode in a list dialog; renderingMode is the item picked.
		pick(renderingMode);
	}

	/** As on a device, the started service is created before the binding reaches the activity. */
	private RecordRouteActivity resume(ActivityController<RecordRouteActivity> created) {
		// isServiceRunning is static, so when the recorder comes back to a running service,
		// onCreate is not run a second time.
		if (!DrawRouteService.isServiceRunning)
			controller.create();
		// Robolectric's setup would run create again, so the remaining life-cycle steps are run
		// one by one.
		RecordRouteActivity a = created.start().postCreate(null).resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static void fix(double lat, double lon, double alt, float speed, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(speed);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		// A fix a second: the shadow passes none sooner than the listener asked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Three fixes of different heights and speeds, 111 m and 78 m apart. */
	private void record() {
		// 0.001 degrees of latitude is about 111 m; 0.001 degrees of longitude at 45.811 degrees
		// is 111 × cos 45.811 ≈ 77.5 m, so the route is about 189 m in total.
		fix(45.8100, 15.9700, 120, 0, 5);
		fix(45.8110, 15.9700, 135, 3, 5);
		fix(45.8110, 15.9710, 128, 5, 5);
	}

	/** The options menu as the activity builds it (null: an item it leaves out). */
	static MenuItem option(Activity a, int id) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		// Looks at the top level first, then at one level of submenus; the result is null when the
		// item is absent from both.
		MenuItem item = menu.findItem(id);
		for (int i = 0; item == null && i < menu.size(); i++)
			if (menu.getItem(i).hasSubMenu())
				item = menu.getItem(i).getSubMenu().findItem(id);
		return item;
	}

	static void select(Activity a, int id) {
		// The activity must report the item as handled; idle then runs whatever it posted.
		assertTrue(a.onOptionsItemSelected(option(a, id)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the latest list dialog. */
	static void pick(int item) {
		// Idles first so that a dialog the activity posted is up before its item is clicked, and
		// idles after so that the click's work runs.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(Activity a) {
		// Sent through dispatchKeyEvent so that Back reaches the activity as a key press would.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog addMarker(String name) {
		// Item 11 opens the add-marker dialog.
		select(activity, 11);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.EditTextLocName)).setText(name);
		return d;
	}

	private static void touch(ViewGroup v, int action, int x, int y) {
		// Child 0 of the content frame is the drawing view.
		v.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void recordsAutomaticallyWithAMarkerAndItsPhoto() throws Exception {
		open(0);
		record();
		fix(45.81101, 15.9710, 128, 5, 5);   // 1 m from the last point
		fix(45.8120, 15.9710, 150, 4, 30);   // not accurate enough
		// Only the three record() fixes became points: the 1 m step and the fix with 30 m accuracy
		// were both dropped.
		assertEquals(3, service.getNumberOfLocationPoints());
		// 111 m + 78 m, within 1 m.
		assertEquals(189, service.totalDistance, 1);
		Thread.sleep(700);   // the service's 300 ms timer
		assertTrue(service.elapsedTime > 0 && service.movingTime > 0);

		Dialog d = addMarker("Spring");
		d.findViewById(R.id.imageButtonCamera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// An empty file is created where the camera would write.
		new FileOutputStream(path).close();
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		d.findViewById(R.id.ButtonAccept).performClick();
		// The marker is stored as soon as it is accepted, with its photo path, under category
		// index 1, named Route.
		assertEquals("Location saved", ShadowToast.getTextOfLatestToast());
		assertEquals(path, service.getMarkerPoint(0).imagePath);
		LocationCategory route = DataBaseInterface.getLocationCategories(db()).get(1);
		assertEquals("Route", route.categoryName);
		LocationPointData stored = DataBaseInterface.getLocationPoints(db(), route).get(0);
		assertEquals("Spring", stored.locationName);
		assertEquals(path, stored.imagePath);

		select(activity, 13);   // Reset
		// Item 0 confirms the reset: points and markers are cleared, and Reset is hidden.
		pick(0);
		assertEquals(0, service.getNumberOfLocationPoints());
		assertEquals(0, service.getNumberOfMarkerPoints());
		assertFalse(option(activity, 13).isVisible());
	}

	@Test
	public void recordsManuallyWithTheAddAndUndoButtons() {
		open(1);
		fix(45.8100, 15.9700, 120, 0, 5);   // the first fix is the start point
		fix(45.8110, 15.9700, 135, 3, 5);
		// In manual mode the second fix only updates the distance to the last point, which is 111
		// m for 0.001 degrees of latitude.
		assertEquals(1, service.getNumberOfLocationPoints());
		assertEquals(111, service.distanceToLastPoint, 1);
		ViewGroup content = activity.findViewById(android.R.id.content);
		DrawRoute view = (DrawRoute) content.getChildAt(0);
		view.surfaceChanged(view.getHolder(), 0, 480, 800);
		// The round "add position" button, above the refresh icon at the bottom right
		int y = 800 - 71 - ((android.graphics.Bitmap) ReflectionHelpers.getField(view, "img_Refresh")).getHeight() - 45 + 30;
		// At x 440, y = 800 - 71 - icon height - 45 + 30, which is 714 minus the refresh icon's
		// height.
		touch(content, MotionEvent.ACTION_DOWN, 440, y);
		touch(content, MotionEvent.ACTION_UP, 440, y);
		assertEquals("Location added", ShadowToast.getTextOfLatestToast());
		// The press added the current fix as the second point.
		assertEquals(2, service.getNumberOfLocationPoints());
		// Item 10, Save, is enabled once there are two points.
		assertTrue(option(activity, 10).isEnabled());
		// Drag the side panel open, then press its undo button.
		int hw = ReflectionHelpers.getField(view, "yPositionHW");
		touch(content, MotionEvent.ACTION_DOWN, 5, hw + 50);
		touch(content, MotionEvent.ACTION_MOVE, 200, hw + 50);
		touch(content, MotionEvent.ACTION_UP, 200, hw + 50);
		touch(content, MotionEvent.ACTION_DOWN, 45, hw + 50);
		touch(content, MotionEvent.ACTION_UP, 45, hw + 50);
		assertEquals("Location undo", ShadowToast.getTextOfLatestToast());
		assertEquals(1, service.getNumberOfLocationPoints());
		// Undo removed the second point, so one point and no distance remain.
		assertEquals(0, service.totalDistance, 0);
		assertFalse(option(activity, 10).isEnabled());   // Save needs two points
		// A service killed while recording keeps the route.
		controller.destroy();
		// Destroying the service mid-recording stored the route with the description Forcibly
		// closed.
		assertEquals("Forcibly closed", DataBaseInterface.getRoutes(db()).get(0).routeDescription);
	}

	@Test
	public void addingACategoryKeepsTheMarkersTypedNameAndNote() {
		open(0);
		record();
		select(activity, 11); // Add marker
		Dialog add = ShadowDialog.getLatestDialog();
		// The shared helper from MarkLocationsTest, run here on this screen's add-marker dialog.
		assertEquals("Old mill / ruin by the stream", MarkLocationsTest.typedAcrossAddCategory(add,
				() -> activity.onPrepareDialog(RecordRouteActivity.DIALOG_ADD_LOCATION_POINT, add)));
	}

	@Test
	public void savesTheRouteWithItsPointsAndMarker() throws Exception {
		open(0);
		record();
		// A marker named Hut is accepted, and then Save (item 10) starts SaveRouteActivity for a
		// result.
		addMarker("Hut").findViewById(R.id.ButtonAccept).performClick();
		select(activity, 10);
		ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SaveRouteActivity.class.getName(), save.intent.getComponent().getClassName());
		SaveRouteActivity cancelled = Robolectric.buildActivity(SaveRouteActivity.class, save.intent).setup().get();
		cancelled.findViewById(R.id.Button02).performClick();
		// Button02 cancels with SaveRoute_Result 0; the default of -1 would show that the extra
		// was missing.
		assertEquals(0, shadowOf(cancelled).getResultIntent().getIntExtra("SaveRoute_Result", -1));
		cancelled = Robolectric.buildActivity(SaveRouteActivity.class, save.intent).setup().get();
		// Back on a fresh save screen also finishes with result 0.
		back(cancelled);
		assertTrue(cancelled.isFinishing());
		assertEquals(0, shadowOf(cancelled).getResultIntent().getIntExtra("SaveRoute_Result", -1));

		SaveRouteActivity saving = Robolectric.buildActivity(SaveRouteActivity.class, save.intent).setup().get();
		((EditText) saving.findViewById(R.id.EditText01)).setText("");
		saving.findViewById(R.id.Button01).performClick();
		// An empty name is refused with a toast.
		assertEquals("You must enter a name!", ShadowToast.getTextOfLatestToast());
		((EditText) saving.findViewById(R.id.EditText01)).setText("Morning walk");
		((EditText) saving.findViewById(R.id.EditText02)).setText("To the hut");
		saving.findViewById(R.id.Button01).performClick();
		// The save screen finishes by itself once the route is saved; await waits for that.
		RouteScreensTest.await(saving::isFinishing);
		Intent result = shadowOf(saving).getResultIntent();
		assertEquals(1, result.getIntExtra("SaveRoute_Result", 0));
		RouteData stored = DataBaseInterface.getRoutes(db()).get(0);
		assertEquals("Morning walk", stored.routeName);
		assertEquals("To the hut", stored.routeDescription);
		// The stored route has the three recorded points and the Hut marker.
		assertEquals(3, DataBaseInterface.getRouteLocationPoints(db(), stored.routeID).size());
		assertEquals("Hut", DataBaseInterface.getRouteMarkers(db(), stored.routeID).get(0).locationName);

		// The result goes back to the recorder, which reports success in a list dialog.
		shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, result);
		assertEquals("Route successfully saved!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		pick(0);   // OK, exit
		// OK, exit finishes the recorder and stops the service.
		assertTrue(activity.isFinishing());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		controller.destroy();
		// Still one route: destroying the service after a saved exit adds none.
		assertEquals(1, DataBaseInterface.getRoutesCount(db()));
	}

	@Test
	public void freeVersionSavesUpToFiftyRoutes() {
		// 49 empty routes, one short of the limit.
		for (int i = 0; i < 49; i++)
			DataBaseInterface.saveRoute(db(), new RouteData());
		open(0);
		record();
		// Drops the intents started so far, so the next for-result intent is the one Save starts.
		shadowOf(activity).clearNextStartedActivities();
		select(activity, 10);
		Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The offered name counts on from the 49 saved routes: Route 50.
		assertEquals("Route 50", ((RouteData) save.getParcelableExtra("RouteDataToSave")).routeName);
		// A 50th route reaches the limit, so a second Save starts nothing and shows the message
		// instead.
		DataBaseInterface.saveRoute(db(), new RouteData());
		select(activity, 10);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("Free version allows up to 50 saved routes.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_Message)).getText().toString());
	}

	@Test
	public void backgroundKeepsRecordingAndQuitStops() {
		open(0);
		record();
		back(activity);
		// Putting the recorder in the background finishes it and starts MainActivity, but the
		// service is not stopped.
		pick(1);   // Put in background
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		// A fix while in the background still becomes the fourth point.
		fix(45.8120, 15.9710, 140, 4, 5);
		assertEquals(4, service.getNumberOfLocationPoints());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification brings the recorder back to the running service, without the mode question.
		Intent again = shadowOf(shadowOf(nm).getNotification(R.string.service_route).contentIntent).getSavedIntent();
		// Clearing the old alert dialogs lets the null check below prove that no mode question was
		// asked.
		ShadowAlertDialog.reset();
		// The service is already running, so resume does not create it again.
		activity = resume(Robolectric.buildActivity(RecordRouteActivity.class, again).create());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		back(activity);
		pick(2);   // Quit (Exit)
		pick(0);   // Yes
		// Quitting clears shouldSaveRoute and stops the service, and destroying the service then
		// saves no route.
		assertFalse(service.shouldSaveRoute);
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		controller.destroy();
		assertFalse(DrawRouteService.isServiceRunning);
		assertEquals(0, DataBaseInterface.getRoutesCount(db()));
	}

	@Test
	public void routeSettingsApplyToTheNextPoints() {
		open(0);
		// Item 15 opens the route settings screen.
		select(activity, 15);
		RouteSettingsActivity settings = Robolectric.buildActivity(RouteSettingsActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		EditText dist = settings.findViewById(R.id.EditTextMinDist);
		// The minimum distance shows as 5.0, and an empty field is refused.
		assertEquals("5.0", dist.getText().toString());
		dist.setText("");
		settings.findViewById(R.id.ButtonSave).performClick();
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		((SeekBar) settings.findViewById(R.id.seekBarMinDist)).setProgress(30);
		assertEquals("30", dist.getText().toString());
		settings.findViewById(R.id.ButtonSave).performClick();
		assertTrue(settings.isFinishing());

		// The first fix is a point. 0.0002 degrees north is about 22 m, under 30 m, so it is
		// skipped; 0.0003 degrees, about 33 m, is added.
		fix(45.8100, 15.9700, 120, 0, 5);
		fix(45.8102, 15.9700, 120, 1, 5);   // 22 m
		assertEquals(1, service.getNumberOfLocationPoints());
		fix(45.8103, 15.9700, 120, 1, 5);   // 33 m
		assertEquals(2, service.getNumberOfLocationPoints());
		// The app's next start reads it back from its preferences.
		ApplicationSettings.drawRouteMinDistanceBetweenPoints = minDist;
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(30f, ApplicationSettings.drawRouteMinDistanceBetweenPoints, 0);
	}
}

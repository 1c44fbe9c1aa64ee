/*
 * Seeds two categories and four locations, three of them with real JPEG files on mounted external
 * storage, then opens the gallery from the main screen. It checks that only photographed locations
 * are shown, in the order they were saved, and that swipes step through them and wrap around. It
 * also checks that the options menu hands the shown photo to the map, an MMS and an email. Picking
 * a category in ViewCategoriesActivity narrows the strip, with the picker's result passed back by
 * hand, while an empty category leaves the strip as it was and shows a toast.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's native graphics mode makes bitmap code run for real on the JPEG files written
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	/** A small real JPEG at path on external storage. */
	static String jpeg(String path, int color) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		// A 64 by 48 image with only its first pixel set to the given colour, so files written
		// with different colours differ.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, color);
		ImageIO.write(image, "jpg", file);
		return file.getAbsolutePath();
	}

	private static LocationPointData point(String name, long category, String image) {
		LocationPointData lpd = new LocationPointData();
		lpd.locationName = name;
		lpd.classID = category;
		lpd.latitude = 45.8;
		lpd.longitude = 15.9;
		// 86400000 ms is one day after the epoch, which the gallery shows as 2 Jan 1970 00:00:00
		// GMT.
		lpd.time = 86400000L;
		lpd.imagePath = image;
		return lpd;
	}

	/**
	 * A one-finger drag along a fixed y within 60 ms: fromX greater than toX moves left, the other
	 * way moves right.
	 */
	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private static Intent menu(Activity a, int id) {
		// Fires the options-menu item with this id as if it were chosen, then returns the activity
		// it started, or null if none.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void browsesPhotosByCategoryAndSharesThem() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SQLiteDatabase db = MapTestBase.db();
		long peaks = DataBaseInterface.addLocationCategoryToDB(db, "Peaks", "");
		long lakes = DataBaseInterface.addLocationCategoryToDB(db, "Lakes", "");
		ArrayList<LocationPointData> points = new ArrayList<LocationPointData>();
		points.add(point("Summit", peaks, jpeg("GPSExport/Pictures/a.jpg", 0xFFFF0000)));
		points.add(point("Saddle", lakes, "")); // no photo: left out of the gallery
		points.add(point("Ridge", peaks, jpeg("GPSExport/Pictures/b.jpg", 0xFF00FF00)));
		points.add(point("Lake shore", lakes, jpeg("GPSExport/Pictures/c.jpg", 0xFF0000FF)));
		DataBaseInterface.saveLocations(db, points, 0);
		db.close();

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonGallery).performClick();
		Intent start = shadowOf(main).getNextStartedActivity();
		GalleryViewActivity gallery = Robolectric.buildActivity(GalleryViewActivity.class, start).setup().get();
		Gallery strip = gallery.findViewById(R.id.gallery1);
		TextView name = gallery.findViewById(R.id.textViewImageName);
		// The gallery fills in asynchronously, so the test polls until all three photographed
		// points are there and the first, Summit, is shown.
		DrawAreaTest.waitUntil(() -> strip.getAdapter().getCount() == 3 && "Summit".equals(name.getText().toString()));
		assertEquals("(2 Jan 1970 00:00:00 GMT)", ((TextView) gallery.findViewById(R.id.textViewDateTime)).getText().toString());

		// Swipe left: the next photo; swipe right twice: back, then around to the last.
		View switcher = gallery.findViewById(R.id.switcher1);
		// The order is Summit, Ridge, Lake shore. Left moves from Summit to Ridge, and two right
		// swipes go back to Summit and then wrap to the last, Lake shore.
		swipe(switcher, 300, 100);
		assertEquals("Ridge", name.getText().toString());
		swipe(switcher, 100, 300);
		swipe(switcher, 100, 300);
		assertEquals("Lake shore", name.getText().toString());

		Intent map = menu(gallery, Menu.FIRST + 1);
		assertEquals(GMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Lake shore", ((LocationPointData) map.getParcelableExtra("LocationDataImage")).locationName);
		Intent mms = menu(gallery, Menu.FIRST + 2);
		assertEquals(Intent.ACTION_SEND, mms.getAction());
		assertEquals("image/jpeg", mms.getType());
		assertTrue(mms.getStringExtra("sms_body").startsWith("Lake shore"));
		// The email intent arrives wrapped in the started intent's EXTRA_INTENT, and it attaches
		// the file of points.get(3), Lake shore.
		Intent email = menu(gallery, Menu.FIRST + 3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + points.get(3).imagePath, email.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// View by category: "All categories", Main, Peaks, Lakes
		Intent pick = menu(gallery, Menu.FIRST);
		ViewCategoriesActivity categories = Robolectric.buildActivity(ViewCategoriesActivity.class, pick).setup().get();
		ListView list = categories.findViewById(R.id.ListView01);
		assertEquals(4, list.getAdapter().getCount());
		// Position 2 of the list above is Peaks, which holds Summit and Ridge.
		list.performItemClick(null, 2, 0);
		DrawAreaTest.waitUntil(categories::isFinishing);
		// The picker's result code and intent are handed to the gallery by hand, as the answer to
		// the request that opened the picker.
		shadowOf(gallery).receiveResult(pick, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
		DrawAreaTest.waitUntil(() -> strip.getAdapter().getCount() == 2 && "Summit".equals(name.getText().toString()));

		// Main holds no location: the gallery says so and keeps its photos.
		categories = Robolectric.buildActivity(ViewCategoriesActivity.class, pick).setup().get();
		((ListView) categories.findViewById(R.id.ListView01)).performItemClick(null, 1, 0);
		// Position 1 is Main, which holds no location here.
		DrawAreaTest.waitUntil(categories::isFinishing);
		shadowOf(gallery).receiveResult(pick, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
		assertEquals(" Category doesn't have any locations! ", ShadowToast.getTextOfLatestToast());
		assertEquals(2, strip.getAdapter().getCount());
	}
}

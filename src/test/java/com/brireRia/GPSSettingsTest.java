/*
 * Opens the GPS settings screen the way the main menu does and follows its values all the way
 * through. A minimum time that is not whole milliseconds is refused with an error toast, a valid
 * save finishes with result 1, and Cancel finishes with 0 and keeps the saved values. A fresh
 * MainActivity reads the values back into ApplicationSettings, and DrawRouteService then asks the
 * GPS for them and drops readings less accurate than the limit. Those static settings outlive a
 * test, so the fields and restore() put them back after each one.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GPSSettingsTest {
	/**
	 * JUnit builds a new instance for each test, so these hold the settings as they were just
	 * before that test ran.
	 */
	private final float minDist = ApplicationSettings.gpsListenerMinDistance;
	private final long minTime = ApplicationSettings.gpsListenerMinTime;
	private final float accuracy = ApplicationSettings.accuracy;

	@After
	public void restore() {
		ApplicationSettings.gpsListenerMinDistance = minDist;
		ApplicationSettings.gpsListenerMinTime = minTime;
		ApplicationSettings.accuracy = accuracy;
		// This one is not captured like the other three, so it always goes back to true.
		ApplicationSettings.processIncomeSMSMessages = true;
	}

	private static GPSSettingsActivity open() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonGPSSettings).performClick();
		// Building the screen from the intent the click recorded gives it the same extras the main
		// screen sends.
		return Robolectric.buildActivity(GPSSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static Location fix(float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(45.81);
		l.setLongitude(15.97);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void savedSettingsAreReadAtStartAndUsedWhileRecording() {
		GPSSettingsActivity settings = open();
		EditText dist = settings.findViewById(R.id.EditText01);
		EditText time = settings.findViewById(R.id.EditText02);
		EditText acc = settings.findViewById(R.id.EditText03);
		assertEquals(String.valueOf(minTime), time.getText().toString());
		dist.setText("10");
		time.setText("1.5"); // minimum time takes whole milliseconds
		((SeekBar) settings.findViewById(R.id.seekBar1)).setProgress(8);
		assertEquals("8", acc.getText().toString());
		((CheckBox) settings.findViewById(R.id.checkBox1)).setChecked(false);
		settings.findViewById(R.id.Button01).performClick();
		// 1.5 is rejected: the toast appears, the screen stays open and the stored minimum time is
		// untouched.
		assertEquals("Error while saving settings", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		assertEquals(minTime, ApplicationSettings.gpsListenerMinTime);
		time.setText("2000");
		settings.findViewById(R.id.Button01).performClick();
		assertTrue(settings.isFinishing());
		// With 2000 the save goes through and the screen finishes with result code 1; Cancel below
		// gives 0.
		assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra("GPSSettings_Result", -1));

		// Cancel keeps them.
		settings = open();
		((EditText) settings.findViewById(R.id.EditText01)).setText("99");
		settings.findViewById(R.id.Button02).performClick();
		assertEquals(0, shadowOf(settings).getResultIntent().getIntExtra("GPSSettings_Result", -1));
		assertEquals(10f, ApplicationSettings.gpsListenerMinDistance, 0);

		// The next start reads them back.
		restore();
		// restore() just put the old values back in memory, so the checks below pass only if
		// starting MainActivity reads the saved settings from storage.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(10f, ApplicationSettings.gpsListenerMinDistance, 0);
		assertEquals(2000, ApplicationSettings.gpsListenerMinTime);
		assertEquals(8f, ApplicationSettings.accuracy, 0);
		assertFalse(ApplicationSettings.processIncomeSMSMessages);

		// Recording asks the GPS for them and keeps only fixes within the accuracy.
		ServiceController<DrawRouteService> controller = Robolectric.buildService(DrawRouteService.class).create();
		DrawRouteService service = controller.get();
		service.renderingMode = DrawRouteService.MANUAL_DRAWING;
		service.startLocationService();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The first GPS request recorded by the shadow LocationManager must carry the saved 2000
		// ms interval and 10 m distance.
		LocationRequest request = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(2000, request.getIntervalMillis());
		assertEquals(10f, request.getMinUpdateDistanceMeters(), 0);
		// With the accuracy limit at 8, a reading of accuracy 9 is dropped and one of 7 is
		// counted.
		service.onLocationChanged(fix(9));
		assertEquals(0, service.getNumberOfLocationPoints());
		service.onLocationChanged(fix(7));
		assertEquals(1, service.getNumberOfLocationPoints());
		controller.destroy();
	}
}

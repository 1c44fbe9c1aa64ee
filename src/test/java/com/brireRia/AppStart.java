/*
 * Starts the app at IntroActivity under Robolectric and waits, by idling the main looper, until
 * the intro starts MainActivity. It then builds MainActivity from that started intent and clicks
 * its route, area and locations buttons in turn. After each click it saves the screen with the
 * newest dialog drawn over it, then dismisses the dialog so the next one is the latest.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the app at its launcher, IntroActivity, waits as the splash
 * does until it opens MainActivity, and saves each screen as a PNG under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		Intent next = null;
		// Polls up to 200 times at 50 ms, about ten seconds, running the splash's posted work each
		// time; if nothing is started, next stays null and the assertion below fails with a
		// NullPointerException.
		for (int i = 0; next == null && i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// On pass 30, about 1.5 s in, the intro is still on screen, so this is where it is
			// captured.
			if (i == 30) save("1-intro", intro.getWindow().getDecorView());
			next = shadowOf(intro).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		View screen = main.getWindow().getDecorView();
		save("2-main", screen);
		int[] buttons = {R.id.buttonRecordRoute, R.id.buttonRecordArea, R.id.buttonRecordLocations};
		String[] names = {"3-main-routes", "4-main-areas", "5-main-locations"};
		for (int i = 0; i < 3; i++) {
			main.findViewById(buttons[i]).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			save(names[i], screen, d.getWindow().getDecorView());
			d.dismiss();
		}
	}

	/** Draws the screen at 480x800 and any dialog views over it, centred, as the phone shows them. */
	private static void save(String name, View... views) throws Exception {
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		for (View v : views) {
			// The first view is the whole screen and is forced to the full 800 px height; dialogs
			// are only capped at 800 so they keep their own height.
			int h = v == views[0] ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, h));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			c.save();
			// Centres each view vertically: a dialog measured 300 px tall is shifted down (800 -
			// 300) / 2 = 250 px, while the 800 px screen is not moved.
			c.translate(0, (800 - v.getMeasuredHeight()) / 2);
			v.draw(c);
			c.restore();
		}
		// The build.dir system property replaces the default "target" directory; mkdirs is
		// harmless if the folder already exists.
		File dir = new File(System.getProperty("build.dir", "target"), "screenshots");
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

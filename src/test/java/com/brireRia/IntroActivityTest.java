/*
 * Checks the splash screen: its version label, and that it opens MainActivity by itself only after
 * more than three seconds and within eight. A tap on the start button or on the image opens
 * MainActivity at once and finishes the splash. Back finishes the splash without starting
 * anything. In the start-button case the test also waits six more seconds to prove the splash
 * thread does not open a second main screen.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	/** Lets the splash thread run for up to ms, idling the main looper, until a screen is started. */
	private static Intent waitForNext(Activity a, long ms) throws InterruptedException {
		Intent next = null;
		// Each round sleeps 20 ms, then runs what the splash thread posted to the main looper;
		// 3000 ms allows up to 150 rounds.
		for (long t = 0; next == null && t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(a).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void splashShowsVersionAndOpensMainWhenTheAnimationEnds() throws Exception {
		Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) intro.findViewById(R.id.textView2)).getText().toString());
		assertNull(waitForNext(intro, 3000));
		Intent next = waitForNext(intro, 5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void startButtonAndImageTapOpenMainAtOnceAndBackQuits() throws Exception {
		for (int id : new int[] {R.id.buttonStart, R.id.imageView2}) {
			Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
			intro.findViewById(id).performClick();
			Intent next = waitForNext(intro, 1000);
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(intro.isFinishing());
			if (id == R.id.buttonStart)
				assertNull(waitForNext(intro, 6000));	// the intro thread opens no second menu
		}
		Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// A return of true means the splash handled Back itself.
		assertTrue(intro.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(waitForNext(intro, 1000));
		assertTrue(intro.isFinishing());
	}
}

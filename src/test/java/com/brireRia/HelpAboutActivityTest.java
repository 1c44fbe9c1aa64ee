/*
 * Starts HelpAboutActivity on its own and checks that its version label, textView3, reads exactly
 * "Version 1.0".
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutActivityTest {

	@Test
	public void showsTheManifestVersion() {
		Activity a = Robolectric.buildActivity(HelpAboutActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.textView3)).getText().toString());
	}
}

/*
 * Sends a location by SMS and feeds the sent text back through SMSReceiver as if it had arrived.
 * The test wraps the captured text in a hand-built SMS-DELIVER PDU. The receiver must then start
 * SMSReceivedActivity, or GMapActivity while the map is open, with the location parsed back field
 * for field. Plain texts and a malformed location text are passed to the receiver too, and once
 * the GPS settings switch is turned off a location text must start nothing. A blank phone number
 * must send nothing.
 */
package com.brireRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	/**
	 * The sample values cover a negative longitude, a fractional height and a name with a
	 * semicolon, so the round trip below checks each of them survives parsing.
	 */
	private Activity startSendScreen() {
		LocationPointData lpd = new LocationPointData();
		lpd.locationName = "Location";
		lpd.latitude = 46.27;
		lpd.longitude = -16.330001;
		lpd.height = 177.5;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendLocationViaSMS_Activity.class);
		intent.putExtra("LocationData", lpd);
		return Robolectric.buildActivity(SendLocationViaSMS_Activity.class, intent).setup().get();
	}

	/** A GSM SMS-DELIVER PDU with 7-bit text; ASCII letters, digits and #;.- are the same in the GSM alphabet. */
	private static byte[] deliverPdu(String from, String text) {
		// The PDU layout is: SMSC length, first octet, sender address, protocol id, coding scheme,
		// 7-octet timestamp, user data length, then packed user data.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);	// no service centre address
		out.write(0x04);	// SMS-DELIVER
		// The address length counts digits, not octets.
		out.write(from.length());
		// 0x81 is the type-of-address octet: unknown number type, ISDN/telephone numbering plan.
		out.write(0x81);
		// An odd digit count is padded with an F nibble so the digits pair up.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2)
			out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		out.write(0);	// protocol id
		out.write(0);	// 7-bit default alphabet
		for (int i = 0; i < 7; i++)
			out.write(0x11);	// time stamp
		// For the 7-bit alphabet the length counts characters (septets), not octets.
		out.write(text.length());
		int acc = 0, bits = 0;
		for (int i = 0; i < text.length(); i++) {
			// Each character's 7 bits are appended above the bits not yet written. For "AB": acc =
			// 0x41, bits = 7, nothing written; then acc = 0x41 | 0x42 << 7 = 0x2141, bits = 14, so
			// 0x41 is written and acc becomes 0x21 with bits = 6.
			acc |= text.charAt(i) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
				out.write(acc & 0xFF);
		}
		// Leftover bits fill one last octet; in the "AB" example this writes 0x21.
		if (bits > 0)
			out.write(acc);
		return out.toByteArray();
	}

	private static Intent smsReceived(String from, String text) {
		// "pdus" is an array of byte arrays, one per message part, the form in which the
		// platform's SMS_RECEIVED broadcast carries them.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { deliverPdu(from, text) });
	}

	@Test
	public void sentLocationIsReceivedBackAsALocation() {
		Activity a = startSendScreen();
		assertEquals("Location", ((EditText) a.findViewById(R.id.EditTextLocationName)).getText().toString());
		((EditText) a.findViewById(R.id.EditTextPhoneNumber)).setText("0912345678");
		((EditText) a.findViewById(R.id.EditTextLocationName)).setText("Home; garden");
		a.findViewById(R.id.ButtonSendSMS).performClick();

		// The shadow SmsManager records the last send, which gives the exact text the screen
		// composed.
		String text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		assertEquals("0912345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("SendSMS_Result", 0));
		assertTrue(a.isFinishing());

		Application app = RuntimeEnvironment.getApplication();
		// onReceive is called directly; no broadcast is dispatched.
		new SMSReceiver().onReceive(app, smsReceived("0912345678", text));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SMSReceivedActivity.class.getName(), started.getComponent().getClassName());
		// NEW_TASK is needed because the receiver starts the activity from the application
		// context, not from an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		LocationPointData lpd = started.getParcelableExtra("SMS_LocationPointData");
		assertEquals(46.27, lpd.latitude, 0);
		assertEquals(-16.330001, lpd.longitude, 0);
		assertEquals(177.5, lpd.height, 0);
		assertEquals("Home; garden", lpd.locationName);
		assertEquals("0912345678", ((SmsData) started.getParcelableExtra("SMS_Data")).phoneNumber);

		// an open map gets the location through onNewIntent instead
		GMapActivity.isActivityActive = true;
		try {
			new SMSReceiver().onReceive(app, smsReceived("0912345678", text));
		} finally {
			GMapActivity.isActivityActive = false;
		}
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(GMapActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(46.27, ((LocationPointData) started.getParcelableExtra("SMS_LocationPointData")).latitude, 0);

		// other messages, and any message once processing is turned off in the GPS settings, are
		// left alone, also in a process started for the SMS alone
		new SMSReceiver().onReceive(app, smsReceived("0912345678", "See you at 5"));
		// The text carries SMS_PREFIX, but its second field is not a number.
		new SMSReceiver().onReceive(app, smsReceived("0912345678", SendLocationViaSMS_Activity.SMS_PREFIX + "46.2;x;1;A"));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonGPSSettings).performClick();
		// The settings screen is built from the intent that MainActivity's button started.
		Activity settings = Robolectric.buildActivity(GPSSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((CheckBox) settings.findViewById(R.id.checkBox1)).setChecked(false);
		// Pressing Button01 stores the unchecked state and closes the screen.
		settings.findViewById(R.id.Button01).performClick();
		assertTrue(settings.isFinishing());
		shadowOf(app).clearNextStartedActivities();
		// Setting the static field back to true means the receiver can only skip the message by
		// reading the stored setting, as it would in a freshly started process.
		ApplicationSettings.processIncomeSMSMessages = true;	// as a new process holds it
		new SMSReceiver().onReceive(app, smsReceived("0912345678", text));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void emptyPhoneNumberSendsNothing() {
		// The default SmsManager shadow keeps its last send across tests, so it is cleared first.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();	// the manager outlives a test
		Activity a = startSendScreen();
		((EditText) a.findViewById(R.id.EditTextPhoneNumber)).setText("  ");
		a.findViewById(R.id.ButtonSendSMS).performClick();

		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals("You must enter a phone number!", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}

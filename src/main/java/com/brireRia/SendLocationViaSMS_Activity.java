/*
 * onCreate reads the location and starts the name field with its name. The contacts button opens
 * the phone picker, whose result onActivityResult puts into the number field. Send builds the text
 * from the location's coordinates and the possibly edited name, hands it to SmsManager, and
 * returns the result to the caller.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sends the location handed in under "LocationData" as one SMS to a typed or picked phone number.
 * The text is SMS_PREFIX + "latitude;longitude;height;name", for example
 * "#GPSLOC#46.27;16.33;177.0;Home"; SMSReceiver reads it back. After sending, the caller gets
 * RESULT_OK with a "SendSMS_Result" extra of 1.
 */
public class SendLocationViaSMS_Activity extends Activity {

	public static final String SMS_PREFIX = "#GPSLOC#";
	/**
	 * Request code that onActivityResult checks to know the result comes from the phone picker.
	 */
	private static final int PICK_PHONE_NUMBER = 1;

	private EditText et_phoneNumber;
	private EditText et_locationName;
	private LocationPointData locationData = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		try {
			// A missing extras bundle throws here; the catch leaves locationData null and the name
			// field empty.
			locationData = (LocationPointData) getIntent().getExtras().getParcelable("LocationData");
		} catch (Exception ex) {
		}

		setContentView(R.layout.send_sms);
		et_phoneNumber = (EditText) findViewById(R.id.EditTextPhoneNumber);
		et_locationName = (EditText) findViewById(R.id.EditTextLocationName);
		Button buttonAddPhoneNumber = (Button) findViewById(R.id.buttonAddPhoneNumber);
		Button buttonSend = (Button) findViewById(R.id.ButtonSendSMS);

		if (locationData != null)
			et_locationName.setText(locationData.locationName);

		buttonAddPhoneNumber.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					// If starting the picker throws, the exception is swallowed and the number
					// field stays as typed.
					startActivityForResult(intent, PICK_PHONE_NUMBER);
				} catch (Exception ex) {
				}
			}
		});

		buttonSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Trimmed, so a number made only of spaces counts as empty.
				String phoneNumber = et_phoneNumber.getText().toString().trim();
				if (phoneNumber.length() == 0) {
					Toast.makeText(getApplicationContext(), "You must enter a phone number!",
							Toast.LENGTH_SHORT).show();
				} else {
					// The name comes from the field, not from locationData, so the user's edits
					// are sent. A ';' in the name stays in the last field, which SMSReceiver
					// splits with a limit of 4.
					String text = SMS_PREFIX + locationData.latitude + ";" + locationData.longitude + ";"
							+ locationData.height + ";" + et_locationName.getText().toString();
					try {
						// No sent or delivery intents are given, so "SMS sent" only means
						// SmsManager accepted the text without throwing.
						SmsManager.getDefault().sendTextMessage(phoneNumber, null, text, null, null);
						Toast.makeText(getApplicationContext(), "SMS sent", Toast.LENGTH_SHORT).show();
						Intent result = new Intent();
						result.putExtra("SendSMS_Result", 1);
						setResult(RESULT_OK, result);
						finish();
					} catch (Exception ex) {
						Toast.makeText(getApplicationContext(), "Error sending SMS", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Puts the number of the phone picked from the contacts into the phone number field.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, cancelled picks and a null data intent are ignored.
		if (requestCode != PICK_PHONE_NUMBER || resultCode != RESULT_OK || data == null)
			return;
		Cursor cur = null;
		try {
			// data.getData() is the URI of the picked phone row; asking only for NUMBER makes
			// column 0 the number.
			cur = getContentResolver().query(data.getData(),
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (cur.moveToFirst())
				et_phoneNumber.setText(cur.getString(0));
		} catch (Exception ex) {
		} finally {
			// The cursor is closed even when reading it throws.
			if (cur != null)
				cur.close();
		}
	}
}

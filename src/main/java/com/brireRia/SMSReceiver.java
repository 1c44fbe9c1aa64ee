package com.brireRia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Receives incoming SMS. A location sent by SendLocationViaSMS_Activity is shown on the open map
 * (GMapActivity asks what to do with it in onNewIntent), or else in SMSReceivedActivity together
 * with the sender. Other messages are left alone, and nothing is done while the saved
 * "GPS_processIncomeSMS" setting is off, even when the app was not running.
 */
public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!context.getSharedPreferences(ApplicationSettings.PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean("GPS_processIncomeSMS", ApplicationSettings.processIncomeSMSMessages))
			return;
		Bundle bundle = intent.getExtras();
		if (bundle == null || bundle.get("pdus") == null)
			return;

		SmsData smsData = new ReadSMS_PDU().readMessage((Object[]) bundle.get("pdus"));
		LocationPointData lpd = readLocation(smsData.text);
		if (lpd == null)
			return;

		Intent startIntent;
		if (GMapActivity.isActivityActive) {
			startIntent = new Intent(context, GMapActivity.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			new CheckContactName().setContactName(context, smsData);
			startIntent = new Intent(context, SMSReceivedActivity.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startIntent.putExtra("SMS_Data", (Parcelable) smsData);
		}
		startIntent.putExtra("SMS_LocationPointData", lpd);
		context.startActivity(startIntent);
	}

	/**
	 * Reads SendLocationViaSMS_Activity's text form "#GPSLOC#latitude;longitude;height;name".
	 * Returns null for any other text.
	 */
	public static LocationPointData readLocation(String text) {
		if (text == null || !text.startsWith(SendLocationViaSMS_Activity.SMS_PREFIX))
			return null;
		// The name comes last, so it may hold ';' itself.
		String[] fields = text.substring(SendLocationViaSMS_Activity.SMS_PREFIX.length()).split(";", 4);
		if (fields.length < 4)
			return null;
		try {
			LocationPointData lpd = new LocationPointData();
			lpd.latitude = Double.parseDouble(fields[0]);
			lpd.longitude = Double.parseDouble(fields[1]);
			lpd.height = Double.parseDouble(fields[2]);
			lpd.locationName = fields[3];
			return lpd;
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}

package com.brireRia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A received SMS: its text, the sender's number and the sender's name from the contacts. None of
 * the fields is ever null.
 */
public class SmsData implements Parcelable {

	public String phoneNumber = "";
	public String displayName = "";
	public String text = "";

	public SmsData()
	{
		
	}

	private SmsData(Parcel in){
		phoneNumber = in.readString();
		displayName = in.readString();
		text = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(phoneNumber);
		out.writeString(displayName);
		out.writeString(text);
	}

	public static final Parcelable.Creator<SmsData> CREATOR = new Parcelable.Creator<SmsData>() {
		public SmsData createFromParcel(Parcel in) {
			return new SmsData(in);
		}
		public SmsData[] newArray(int size) {
			return new SmsData[size];
		}
	};
}

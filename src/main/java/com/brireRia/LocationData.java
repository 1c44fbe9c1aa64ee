package com.brireRia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One GPS point of a route or an area. Speed is in m/s, time in epoch ms. The Parcel constructor
 * reads the fields in the order writeToParcel writes them.
 */
public class LocationData implements Parcelable {

	public double latitude;
	public double longitude;
	public double height;
	public double speed;
	public long time;
	public float accuracy;

	public LocationData()
	{
		
	}

	/**
	 * Longitude comes first.
	 */
	public LocationData(double longitude, double latitude, double height)
	{
		this.longitude = longitude;
		this.latitude = latitude;
		this.height = height;
	}

	private LocationData(Parcel in){
		latitude = in.readDouble();
		longitude = in.readDouble();
		height = in.readDouble();
		speed = in.readDouble();
		time = in.readLong();
		accuracy = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeDouble(height);
		out.writeDouble(speed);
		out.writeLong(time);
		out.writeFloat(accuracy);
	}

	public static final Parcelable.Creator<LocationData> CREATOR = new Parcelable.Creator<LocationData>() {
		public LocationData createFromParcel(Parcel in) {
			return new LocationData(in);
		}
		public LocationData[] newArray(int size) {
			return new LocationData[size];
		}
	};
}

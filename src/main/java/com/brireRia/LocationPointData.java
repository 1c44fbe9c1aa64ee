/*
 * Holds one saved location point (position, name, description, time, image path and flags) and
 * lets Android pass it between components through a Parcel. writeToParcel and the private Parcel
 * constructor must write and read the same fields in the same order; tmpImage and isSelected are
 * not written, so a rebuilt copy has a null tmpImage and isSelected false.
 */
package com.brireRia;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationPointData implements Parcelable {

							
	public Bitmap tmpImage;
	public long id;
	public long classID;
	public double longitude;
	public double latitude;
	public double height;
	public double dist_from_start;

	public String locationName = "";
	public String locationDescription = "";
	/**
	 * -1 means no timestamp; the adapter then shows no date.
	 */
	public long time = -1;

	public int index = 0;
	/**
	 * Int flag, 1 for selected, kept separate from isSelected.
	 */
	public int selected = 0;
	
	public String imagePath = "";
	public boolean isMarker = false;
	public boolean isRemovable = true;
	public boolean isTemporary = false;
	public boolean isSelected = false;
	
	public LocationPointData()
	{
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel wrote them; a mismatch would shift every
	 * later value.
	 */
	private LocationPointData(Parcel input){
		id = input.readLong();
		classID = input.readLong();
		longitude = input.readDouble();
		latitude = input.readDouble();
		height = input.readDouble();
		dist_from_start = input.readDouble();

		locationName = input.readString();
		locationDescription = input.readString();
		time = input.readLong();

		index = input.readInt();
		selected = input.readInt();

		imagePath = input.readString();
		// Booleans travel as ints, 1 for true and 0 for false.
		isMarker = (input.readInt() == 1);
		isRemovable = (input.readInt() == 1);
		isTemporary = (input.readInt() == 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeLong(id);
		out.writeLong(classID);
		out.writeDouble(longitude);
		out.writeDouble(latitude);
		out.writeDouble(height);
		out.writeDouble(dist_from_start);

		out.writeString(locationName);
		out.writeString(locationDescription);
		out.writeLong(time);

		out.writeInt(index);
		out.writeInt(selected);

		out.writeString(imagePath);
		if (isMarker)
			out.writeInt(1);
		else
			out.writeInt(0);
		if (isRemovable)
			out.writeInt(1);
		else
			out.writeInt(0);
		if (isTemporary)
			out.writeInt(1);
		else
			out.writeInt(0);
	}

	  /**
	   * Used by Android to rebuild instances from a Parcel.
	   */
	  public static final Parcelable.Creator<LocationPointData> CREATOR = new Parcelable.Creator<LocationPointData>() {
	        public LocationPointData createFromParcel(Parcel in) {
	            return new LocationPointData(in);
	        }
	        public LocationPointData[] newArray(int size) {
	            return new LocationPointData[size];
	        }
	    };
}

/*
 * Holds one location category and its points, and lets it travel between activities as a
 * Parcelable. The private Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. toString returns the name, which a spinner's ArrayAdapter displays.
 */
package com.brireRia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LocationCategory implements Parcelable {

	public long categoryID;
	public String categoryName;
	public String categoryDescription;
	public int index;

	public ArrayList<LocationPointData> locations = new ArrayList<LocationPointData>();
	
	public LocationCategory() {
	}

	public LocationCategory(long id, String name, String description) {
		this.categoryID = id;
		this.categoryName = name;
		this.categoryDescription = description;
	}

	private LocationCategory(Parcel in) {
		categoryID = in.readLong();
		categoryName = in.readString();
		categoryDescription = in.readString();
		index = in.readInt();

		// Reads into the list created by the field initialiser, building each point through
		// LocationPointData.CREATOR.
		in.readTypedList(locations, LocationPointData.CREATOR);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(categoryID);
		dest.writeString(categoryName);
		dest.writeString(categoryDescription);
		dest.writeInt(index);
		dest.writeTypedList(locations);
	}

	public static final Parcelable.Creator<LocationCategory> CREATOR = new Parcelable.Creator<LocationCategory>() {
		public LocationCategory createFromParcel(Parcel in) {
			return new LocationCategory(in);
		}

		public LocationCategory[] newArray(int size) {
			return new LocationCategory[size];
		}
	};

	public String toString() {
		return categoryName;
	}

}

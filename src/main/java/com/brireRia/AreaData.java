/*
 * Carries one recorded area between activities as a Parcelable, and between the database and
 * memory. It holds the database ID, name, description, perimeter, surface, recording time,
 * boundary points and marker points. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them, and areaIndex is not parcelled, so it comes back as 0.
 * loadAreaDataFromDB fills the two point lists for areaID, and copyProperties makes a copy without
 * them.
 */
package com.brireRia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AreaData implements Parcelable
{	
	public int areaIndex;
	public long areaID;

	public String areaName;
	public String areaDescription;
	public float perimeter;          // in meters
	public float surface;

	public long date_timeRecorded;   // milli seconds
	
	public ArrayList<LocationData> areaLocations = new ArrayList<LocationData>();
	public ArrayList<LocationPointData> markerPoints = new ArrayList<LocationPointData>();
	
	public boolean isAreaSaved = true;  // kept in the data base

	public AreaData(){}

	public AreaData(Parcel in) 
	{
		areaID = in.readLong();
		areaName = in.readString();
		areaDescription = in.readString();
		perimeter = in.readFloat();
		surface = in.readFloat();
		date_timeRecorded = in.readLong();
		
		in.readTypedList(areaLocations, LocationData.CREATOR);   
		in.readTypedList(markerPoints, LocationPointData.CREATOR); 
		
		// The saved flag travels as an int: 1 reads as true and any other value reads as false.
		int s = in.readInt();
		
		if(s == 1)
		{
			isAreaSaved = true;
		}
		else
		{
			isAreaSaved = false;
		}
	}

	public ArrayList<LocationData> getAreaLocations() 
	{
		return areaLocations;
	}
	
	public ArrayList<LocationPointData> getMarkerPoints() 
	{
		return markerPoints;
	}
	
	public int describeContents() 
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeLong(areaID);
		dest.writeString(areaName);
		dest.writeString(areaDescription);
		dest.writeFloat(perimeter);
		dest.writeFloat(surface); 
		dest.writeLong(date_timeRecorded);  		
		
		dest.writeTypedList(areaLocations);   	
		dest.writeTypedList(markerPoints);
		
		if(isAreaSaved)
		{ 
			dest.writeInt(1);
		}
		else
		{
			dest.writeInt(0);
		}
	}

	public static final Parcelable.Creator<AreaData> CREATOR = new Parcelable.Creator<AreaData>() 
	{
		public AreaData createFromParcel(Parcel in) 
		{
			return new AreaData(in);
		}

		public AreaData[] newArray(int size) 
		{
			return new AreaData[size];
		}
	};

	public String toString()
	{    	
		return areaName;
	}


	/**
	 * Opens its own database and closes it in finally. Returns 1 when boundary points were found,
	 * and -1 when that query gives null or anything throws; in those cases both lists keep their
	 * previous contents.
	 */
	public int loadAreaDataFromDB(Context cont)
	{    			
		SQLiteDatabase dataBase = null;

		try
		{
			DataBaseInterface databaseInterface = new DataBaseInterface(cont);		
			dataBase = databaseInterface.getWritableDatabase();		
			
			ArrayList<LocationData> _locationPoints = DataBaseInterface.getAreaLocationPoints(dataBase, areaID);
			ArrayList<LocationPointData> _markerLocations = DataBaseInterface.getAreaMarkers(dataBase, areaID);
			
			// Marker points come from a separate query and are flagged with isMarker before being
			// stored.
			if(_markerLocations != null)
			{			
				for(int i=0; i < _markerLocations.size(); i++)
				{
					_markerLocations.get(i).isMarker = true;
				}
			}

			if(_locationPoints != null)
			{
				areaLocations = _locationPoints;
				// markerPoints is replaced even when the marker query gave null.
				markerPoints = _markerLocations;

				return 1;
			}  
			else
			{
				return -1;
			}
		}
		catch(Exception x)
		{
			return -1;
		}
		finally
		{
			if(dataBase != null)
			{
				dataBase.close();
			}
		} 
	}
	
	/**
	 * Copies the scalar fields only; the copy gets new empty point lists and keeps isAreaSaved at
	 * its default of true.
	 */
	public AreaData copyProperties()
	{
		AreaData ad = new AreaData();
		
		ad.areaIndex = areaIndex;
	    ad.areaID = areaID;
	    ad.areaName = areaName;
	    ad.areaDescription = areaDescription;
	    ad.perimeter = perimeter;
	    ad.surface = surface;
	    ad.date_timeRecorded = date_timeRecorded;
	    
	    return ad;
	}
}

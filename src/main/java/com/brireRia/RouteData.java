/*
 * Holds one recorded route: its summary figures (length, times, speeds), its track points and its
 * marker points, and passes them between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, because a Parcel has no field
 * names. loadRouteDataFromDB replaces both point lists with rows read by routeID. copyProperties
 * gives a copy with the summary figures and empty lists.
 */
package com.brireRia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RouteData implements Parcelable
{	
	public  long routeID;
	public  String routeName;
	public  String routeDescription;
	public  ArrayList<LocationData> routeLocations;
	public  ArrayList<LocationPointData> markerPoints;
	public  float  routeLength;
	public  long   date_time_added;
	public  long   time_elapsed;
	public  long   moving_time;
	public  float  average_moving_speed;
	public  float  max_speed;

	/**
	 * Not written to the Parcel, so an instance rebuilt from a Parcel has 0 here; copyProperties
	 * does carry it over.
	 */
	public  int		routeIndex;
	public  boolean isRouteSaved=true;

	public RouteData()
	{
		routeLocations = new ArrayList<LocationData>();
		markerPoints = new ArrayList<LocationPointData>();
	}
	/**
	 * Reads back in exactly the order writeToParcel writes; any change to one side must be made to
	 * the other.
	 */
	public RouteData(Parcel in)
	{
		routeLocations = new ArrayList<LocationData>();
		markerPoints = new ArrayList<LocationPointData>();
		routeID = in.readLong();
		routeName = in.readString();
		routeDescription = in.readString();
		routeLength = in.readFloat() ;
		date_time_added = in.readLong();
		time_elapsed = in.readLong();
		moving_time = in.readLong();
		average_moving_speed = in.readFloat();
		max_speed = in.readFloat();
		// readTypedList fills an existing list, so both lists are created first; the two typed
		// lists follow all the scalar fields.
		in.readTypedList(routeLocations, LocationData.CREATOR);
		in.readTypedList(markerPoints, LocationPointData.CREATOR);
		isRouteSaved = (in.readInt() == 1);
	}
	public ArrayList<LocationData> getRouteLocations()
	{
		return routeLocations;
	}
	public ArrayList<LocationPointData> getMarkerPoints()
	{
		return markerPoints;
	}
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(routeID);
		dest.writeString(routeName);
		dest.writeString(routeDescription);
		dest.writeFloat(routeLength);
		dest.writeLong(date_time_added);
		dest.writeLong(time_elapsed);
		dest.writeLong(moving_time);
		dest.writeFloat(average_moving_speed);
		dest.writeFloat(max_speed);
		dest.writeTypedList(routeLocations);
		dest.writeTypedList(markerPoints);
		// The boolean goes out as the int 1 or 0, and the reader treats only 1 as true.
		if(isRouteSaved)
		{
			dest.writeInt(1);
		}
		else
		{
			dest.writeInt(0);
		}
	}
	/**
	 * Android uses this static CREATOR to rebuild RouteData objects, and arrays of them, from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<RouteData> CREATOR = new Parcelable.Creator<RouteData>() 
	{	
		public RouteData createFromParcel(Parcel in) 
		{					
			return new RouteData(in); 		
		} 		
		public RouteData[] newArray(int size) 
		{ 			
			return new RouteData[size]; 		
		}	

	};
	@Override
	public String toString()
	{
		return routeName;
	}
	/**
	 *  Retrieves the route points for this route from the db
	 *  
	 *  
	 */
	public int loadRouteDataFromDB(Context context)
	{

		// Declared outside the try so the finally block can close it on every path.
		SQLiteDatabase dataBase = null;
		try
		{
			DataBaseInterface databaseInterface =new DataBaseInterface(context);
			dataBase = databaseInterface.getWritableDatabase();
			ArrayList<LocationData> _locationPoints =DataBaseInterface.getRouteLocationPoints(dataBase, routeID);
			ArrayList<LocationPointData> _markerLocations = DataBaseInterface.getRouteMarkers(dataBase,routeID);

			// Marker rows are flagged with isMarker so they can be told apart from ordinary track
			// points.
			if(_markerLocations!=null)
			{
				for(int i=0;i<_markerLocations.size();i++)
				{
					_markerLocations.get(i).isMarker=true;
				}	
			}
			// Returns 1 only when the track-point list is non-null, and only then are both lists
			// replaced; markerPoints is replaced even if the marker query gave null. On a null
			// result or any exception it returns -1 and leaves the current lists untouched.
			if(_locationPoints!=null)
			{	
				this.routeLocations = _locationPoints;
				this.markerPoints = _markerLocations;
				return 1;
			}
			else
			{
				return -1;
			}
		}
		catch(Exception ex)
		{	
			return -1;
		}
		finally
		{
			if(dataBase!=null)	
				dataBase.close();
		}
	}
	/**
	 * Copies only the scalar fields, routeIndex included; the lists in the copy are new and empty,
	 * and isRouteSaved keeps its default of true.
	 */
	public RouteData copyProperties()
	{
		RouteData rd=new RouteData();
		rd.routeIndex=this.routeIndex;
		rd.routeID=this.routeID;
		rd.routeName=this.routeName;
		rd.routeDescription=this.routeDescription;
		rd.routeLength=this.routeLength;
		rd.date_time_added=this.date_time_added;
		rd.time_elapsed=this.time_elapsed;
		rd.moving_time=this.moving_time;
		rd.average_moving_speed=this.average_moving_speed;
		rd.max_speed=this.max_speed;
		return rd;
	}

}

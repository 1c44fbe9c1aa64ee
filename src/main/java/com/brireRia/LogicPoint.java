/*
 * Mutable 3D point of three doubles, defaulting to the origin, that can be sent through a Parcel.
 */
package com.brireRia;

import android.os.Parcel;
import android.os.Parcelable;

public class LogicPoint implements Parcelable {
	
	private double xCoordinate = 0;
	private double yCoordinate = 0;
	private double zCoordinate = 0;
	
	public LogicPoint() {
		
	}
	
	public LogicPoint(double x, double y, double z) {
		xCoordinate = x;
		yCoordinate = y;
		zCoordinate = z;
	}
	
	/**
	 * Reads x, y and z in the order writeToParcel writes them.
	 */
	private LogicPoint(Parcel in) {
		xCoordinate = in.readDouble();
		yCoordinate = in.readDouble();
		zCoordinate = in.readDouble();
	}
	
	public double getX() { return xCoordinate; }
	public double getY() { return yCoordinate; }
	public double getZ() { return zCoordinate; }
	public void setX(double x) { xCoordinate = x; }
	public void setY(double y) { yCoordinate = y; }
	public void setZ(double z) { zCoordinate = z; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeDouble(xCoordinate);
		out.writeDouble(yCoordinate);
		out.writeDouble(zCoordinate);
	}
	
	  /**
	   * Lets Android recreate points from a Parcel through the private constructor.
	   */
	  public static final Parcelable.Creator<LogicPoint> CREATOR = new Parcelable.Creator<LogicPoint>() {
	        public LogicPoint createFromParcel(Parcel in) {
	            return new LogicPoint(in);
	        }
	        public LogicPoint[] newArray(int size) {
	            return new LogicPoint[size];
	        }
	    };
}

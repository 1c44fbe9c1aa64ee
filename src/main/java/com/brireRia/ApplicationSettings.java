/*
 * Holds process-wide settings as mutable static fields that activities read and overwrite at run
 * time; volatile makes a write from one thread visible to readers on other threads.
 * PREFERENCES_NAME names the SharedPreferences file where settings screens persist the chosen
 * values.
 */
package com.brireRia;

public class ApplicationSettings 
{
	public static final String PREFERENCES_NAME = "GpsStudioPref";
	public static final String exportImportFolder = "GPSExport";
	
	public static volatile float speedLimitBearing = 2.0f;
	public static volatile float gpsListenerMinDistance = 2.0f;
	public static volatile long gpsListenerMinTime = 100;
	
	public static volatile float drawAreaMinDistanceBetweenPoints = 5.0f;
	public static volatile float drawRouteMinDistanceBetweenPoints = 5.0f;
	
	public static volatile boolean route_auto_rotate = true;
	public static volatile boolean area_auto_rotate = true;
	
	public static volatile float accuracy = 15.0f;
	
	public static volatile boolean processIncomeSMSMessages = true;
	
	// Addresses of the web services; tests may point them at a local server.
	public static volatile String elevationServiceUrl = "https://maps.googleapis.com/maps/api/elevation/json";
	public static volatile String directionsServiceUrl = "http://maps.google.com/maps";
}

package com.brireRia;

import android.content.Intent;

/**
 * The 3D camera view of a route: AreaCamera3DActivity's screen with the route's points (extra
 * "RouteData", may be null) drawn as an open line.
 */
public class RouteCamera3DActivity extends AreaCamera3DActivity
{
	{
		closedPath = false;
	}
	
	@Override
	protected void setReceivedIntent(Intent intent, boolean save)
	{
		RouteData routeData = intent.getParcelableExtra("RouteData");
		if (routeData != null)
		{
			areaData = new AreaData();
			areaData.areaLocations = routeData.routeLocations;
			areaLocationsCount = routeData.routeLocations.size();
		}
	}
}

package com.brireRia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import java.util.ArrayList;

public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener{

	private ImageButton buttonAddCurrentLocation;
	private ImageButton buttonAddMarker;
	private ImageButton buttonDownloadRouteData;
	private ImageButton buttonDrawArea;
	private ImageButton buttonDrawRoute;
	private ImageButton buttonUndo;
	private MapView gmapView;
	private Bitmap img_area;
	private Bitmap img_area_bw;
	private Bitmap img_download_bw;
	private Bitmap img_location_flag_bw;
	private Bitmap img_pathing_bw;
	//Route and Area data
	private RouteData routeData=new RouteData();
	private AreaData areaData=new AreaData();
	
	private ArrayList<LogicPoint> pointOffsets=new ArrayList<LogicPoint>();
	
	private ArrayList<LocationPointData> locationDataPointsToShow=new ArrayList<LocationPointData>();
	private ArrayList<LocationPointData> temporaryLocations=new ArrayList<LocationPointData>();
	
	/*
	*The values can be 1 for route display mode and 2 for area display mode
	*/
	private int displayMode=1;

	/**
	 * navigation direction
	 * 
	 */
	private volatile boolean directUserTowardsRoute=false;
	private volatile LocationData closestRoutePoint=null;
	
	private boolean isLocationSelected=false;
	private volatile LocationPointData selectedLocationPoint=null;
	/**
	 * minimal distance from user location to nearest route point
	 */
	private volatile double minDistance=-1;
	
	private Object arrayLocker=new Object();
	
	private boolean isRecordMode=false;
	
	//recording modes
	private byte recordingMode=1;
	
	private Toast recordToast=null;
	
	private boolean isRouteDataDownloadingMode=false;
	private LocationPointData newLocationPointData=null;
	private String SD_CARD_CAPTURED_IMG_DIR="";
	
	/****************************methods section for records**************************************/
	private void drawArea(){
		//reset selected point
		isLocationSelected=false;
		selectedLocationPoint=null;
		
		if(isRecordMode){
			// Pressing the area button again while drawing an area leaves that mode. From any
			// other recording mode it switches to area drawing.
			if(recordingMode==3){
				cancelDrawAreaMode();
			}else{
				if(recordingMode==1){
					//exit add location mode
					cancelAddLocationMode();
				}else if(recordingMode==2){
					//exit draw route mode
					cancelDrawRouteMode();
				}
				removeAreaTemporaryMarkers(areaData);
				setDrawAreaMode();
			}
				
		}else{
			//not isRecordMode
			if(displayMode==2 && areaData.areaLocations.size()>0){
				//area data already exists
				showDialog(17);
			}else{
				removeAreaTemporaryMarkers(areaData);
				setDrawAreaMode();
			}			
		}		
	}
	private void cancelDrawAreaMode(){
		isRecordMode=false;
		isLocationSelected=false;
		selectedLocationPoint=null;
		
		setAreaDataStartEndMarker(areaData);
		
		
		buttonDrawArea.setImageBitmap(img_area_bw);
		
		buttonUndo.setVisibility(View.INVISIBLE);
		
		buttonAddCurrentLocation.setVisibility(View.INVISIBLE);
	}
	private void setDrawAreaMode(){
		isRecordMode=true;
		recordingMode=3;
		displayMode=2;
		directUserTowardsRoute=false;
		
		isRouteDataDownloadingMode=false;
		
		areaData.isAreaSaved=false;
		
		// Entering area mode discards the current route. Area points are kept, so undo is shown if
		// any exist.
		clearCurrentRoute();
		
		buttonAddMarker.setImageBitmap(img_location_flag_bw);
		buttonDrawRoute.setImageBitmap(img_pathing_bw);
		buttonDrawArea.setImageBitmap(img_area);
		buttonDownloadRouteData.setImageBitmap(img_download_bw);

		buttonUndo.setVisibility(View.INVISIBLE);
		if(areaData.areaLocations.size()>0){			
			buttonUndo.setVisibility(View.VISIBLE);
		}
		
		buttonAddCurrentLocation.setVisibility(View.VISIBLE);
		
		int lpSize=areaData.areaLocations.size();
		//rebuild point offsets relative to the last area point when they are missing
		if(lpSize>1 && pointOffsets.size()==0){
			double latLast=areaData.areaLocations.get(lpSize-1).latitude;
			double lonLast=areaData.areaLocations.get(lpSize-1).longitude;
			for(int i=0; i<lpSize-1; i++){
				LogicPoint lp=new LogicPoint();
				double latRef=areaData.areaLocations.get(i).latitude;
				double lonRef=areaData.areaLocations.get(i).longitude;
				
				// East-west leg: the distance along the last point's latitude to the reference
				// longitude, made negative when the reference lies west of the last point. The
				// last area point is the origin of all offsets.
				double xOffset=Utility.GetDistanceBetweenPoints(latLast, 
						lonLast, 0, 
						latLast, 
						lonRef, 0);
				if(lonRef < lonLast)
					xOffset*=-1;
				
				// North-south leg along the last point's longitude, made negative when the
				// reference lies north of it, so y grows southward.
				double yOffset=Utility.GetDistanceBetweenPoints(latLast, 
						lonLast, 0, 
						latRef, 
						lonLast, 0);
				if(latRef > latLast)
					yOffset*=-1;
				
				lp.setX(xOffset);
				lp.setY(yOffset);
				
				pointOffsets.add(lp);
			}
		}
		 
		SharedPreferences settings = null;
		// Any failure reading preferences is ignored, and the tips dialog is then shown by
		// default.
		try{
			 settings = getSharedPreferences("GpsStudioPref", Context.MODE_PRIVATE);
        }catch(Exception ex){}
        
        boolean dontShowTips=false;
        if(settings != null){
        	dontShowTips=settings.getBoolean("DontShowDrawAreaTips", false);
        }

	    if(!dontShowTips){
	    	showDialog(24);
	    
	    }else{
	    	Toast.makeText(getApplicationContext(), "Tap anywhere", Toast.LENGTH_SHORT).show();
	    }		
	}
	
	/**
	 * undo action for delete last added marker or last drawn track point of route or area
	 */
	private void undo(){
		// Uses the same lock as the clear methods and the route search, because all of them touch
		// the shared lists. The number in recordingMode picks what to undo: 1 marker, 2 route
		// point, 3 area point.
		synchronized(arrayLocker){
			if(isRecordMode){
				if(recordingMode==1){
					//undo marker
					if(temporaryLocations.size()>0)
						temporaryLocations.remove(temporaryLocations.size()-1);
					
					if(temporaryLocations.size()==0){
						buttonUndo.setVisibility(View.INVISIBLE);
					}
				}else if(recordingMode==2){
					//undo route track point
					int size=routeData.routeLocations.size();
					// With one point or none there is no segment left, so the length resets to 0
					// instead of subtracting.
					if(size>1){
						float distance=(float)Utility.GetDistanceBetweenPoints(routeData.routeLocations.get(size-1).latitude, 
								routeData.routeLocations.get(size-1).longitude, 0, 
								routeData.routeLocations.get(size-2).latitude, 
								routeData.routeLocations.get(size-2).longitude, 0);
						routeData.routeLength-=distance;
					}
					else routeData.routeLength=0;
					if(size>0){
						routeData.routeLocations.remove(size-1);
					}
									
					if(routeData.routeLocations.size()==0){
						buttonUndo.setVisibility(View.INVISIBLE);
					}
					
					String dist="";
					// Under 1000 m the length shows as whole metres, under 100 km with two
					// decimals, and otherwise with one. For example, 1234 m is passed on as 1.234
					// km.
					if(routeData.routeLength<1000){
						dist="Length: "+(int)routeData.routeLength+" m";
					}else if(routeData.routeLength<100000){
						dist="Length: "+Utility.roundTwoDecimals(routeData.routeLength/1000)+" km";
					}else{
						dist="Length: "+Utility.roundOneDecimal(routeData.routeLength/1000)+" km";
					}
					recordToast.setText(dist);
					recordToast.show();
					
				}else if(recordingMode==3){
					
					//undo area region/area point
					int size=areaData.areaLocations.size();
					if(size>1){
						float distance=(float)Utility.GetDistanceBetweenPoints(areaData.areaLocations.get(size-1).latitude, areaData.areaLocations.get(size-1).longitude, 0, 
								areaData.areaLocations.get(size-2).latitude, areaData.areaLocations.get(size-2).longitude, 0);
						areaData.perimeter-=distance;
					}
					else areaData.perimeter=0;
					if(size>0){
						areaData.areaLocations.remove(size-1);
					}
					// The offsets shrink together with areaLocations, and the surface is
					// recomputed from what remains.
					if(pointOffsets.size()>0)
					pointOffsets.remove(pointOffsets.size()-1);
					areaData.surface=(float)Utility.polygonArea2(pointOffsets);
					double additionalDistance=0;
					// The stored perimeter leaves out the closing edge from the last point back to
					// the first. That edge is added only for display, and only once three or more
					// points remain.
					if(areaData.areaLocations.size()>2){
						additionalDistance=Utility.GetDistanceBetweenPoints(areaData.areaLocations.get(0).latitude, areaData.areaLocations.get(0).longitude, 0, 
							areaData.areaLocations.get(areaData.areaLocations.size()-1).latitude, areaData.areaLocations.get(areaData.areaLocations.size()-1).longitude, 0);
					}						
					
					if(areaData.areaLocations.size()==0){
						buttonUndo.setVisibility(View.INVISIBLE);
					}
					
					String dist="";
					double currentPerimeter=areaData.perimeter+additionalDistance;
					if(currentPerimeter<1000){
						dist="Perimeter: "+(int)currentPerimeter+" m";
					}else{
						dist="Perimeter: "+Utility.roundTwoDecimals(currentPerimeter/1000)+" km";
					}
					
					String surface="";
					// Under 100000 m2 the surface shows as whole m2, under 1e8 m2 (100 km2) with
					// three decimals, and otherwise with two.
					if(areaData.surface<100000){
						surface=" Surface: "+(int)areaData.surface+" m2";
					}else if(areaData.surface<100000000){
						surface=" Surface: "+Utility.roundThreeDecimals(areaData.surface/1000000)+" km2";
					}else{
						surface=" Surface: "+Utility.roundTwoDecimals(areaData.surface/1000000)+" km2";
					}
					
					dist=dist+surface;
					recordToast.setText(dist);
					recordToast.show();
				}
			}
		}
	}
	/********************************************************************************************/
	
	private void clearCurrentRoute(){
		Log.d("Clear area","true");
		synchronized (arrayLocker) {
			routeData.routeLocations.clear();
			routeData.markerPoints.clear();
			routeData.routeLength=0;
			routeData.routeName="Route";
			routeData.routeDescription="";
			routeData.isRouteSaved=false;
		}
	}
	private void clearCurrentArea(){
		synchronized (arrayLocker) {
			areaData.areaLocations.clear();
			areaData.markerPoints.clear();
			pointOffsets.clear();
			areaData.perimeter=0;
			areaData.surface=0;
			areaData.areaName="Area";
			areaData.areaDescription="";
			areaData.isAreaSaved=false;
		}
	}
	
	private void clearLocations(){
		synchronized (arrayLocker) {
			locationDataPointsToShow.clear();
			temporaryLocations.clear();
		}
	}

	/**
	 * zoom keys and back key handling
	 *
	 * @return To handle the event, return true. false otherwise.
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
    	MapController mc = gmapView.getController();

    	switch (keyCode) {

        // The zoom keys fall through to the back-key check below, which returns super's result for
        // them.
        case KeyEvent.KEYCODE_3:

            mc.zoomIn();

            break;

        case KeyEvent.KEYCODE_1:

            mc.zoomOut();

            break;

        }
        // Back is always consumed. Pending temporary locations take priority, then an unsaved
        // route or area in the current display mode, and only then does the activity finish.
        if(keyCode==KeyEvent.KEYCODE_BACK){
			
			if(temporaryLocations.size()>0){
				//show locations list
				showDialog(12);
			}else{
				if(displayMode==1){
					if(routeData.routeLocations.size()>0 && !routeData.isRouteSaved){
						showDialog(11);
						return true;
					}
				}else if(displayMode==2){
					if(areaData.areaLocations.size()>0 && !areaData.isAreaSaved){
						showDialog(10);
						return true;
					}
				}
				finish();
			}
			return true;
		}else{
        	// user's key CallBack 
        	return super.onKeyDown(keyCode, event);
        }        
    }

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private double findMinDistAgainstRoute(Location userLocation){
		
		synchronized (arrayLocker) {
			if(userLocation==null)
				return -1;
			
			//find nearest route point
			LocationData _closestPoint=routeData.routeLocations.get(0);
			minDistance=Utility.GetDistanceBetweenPoints(_closestPoint.latitude, _closestPoint.longitude, 0, 
					userLocation.getLatitude(), userLocation.getLongitude(), 0);
			
			int ldSize=routeData.routeLocations.size();
			for(int i=1; i<ldSize; i++){
				LocationData locData=routeData.routeLocations.get(i);
				double dist=Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, 
						userLocation.getLatitude(), userLocation.getLongitude(), 0);
				// The strict comparison keeps the earliest point when distances tie.
				if(dist<minDistance){
					minDistance=dist;
					_closestPoint=locData;
				}
			}
			// Sets closestRoutePoint and minDistance as side effects, besides returning the
			// distance.
			closestRoutePoint=_closestPoint;
		}
		
		return minDistance;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    
		savedInstanceState.putParcelable("RouteData", routeData);
	    savedInstanceState.putParcelable("AreaData", areaData);
	    // The offsets are saved so a restored area does not depend on rebuilding them from its
	    // points.
	    savedInstanceState.putParcelableArrayList("PointOffsets", pointOffsets);
	    savedInstanceState.putParcelableArrayList("MapLocDataPoints", locationDataPointsToShow);
	    savedInstanceState.putParcelableArrayList("TemporaryLocations", temporaryLocations);
	    
	    savedInstanceState.putInt("MapMode", displayMode);
	    savedInstanceState.putBoolean("NavigateUser", directUserTowardsRoute);
	    savedInstanceState.putParcelable("ClosestRoutePoint", closestRoutePoint);
	    
	    savedInstanceState.putBoolean("IsLocationSelected", isLocationSelected);
	    savedInstanceState.putParcelable("SelectedLocationPoint", selectedLocationPoint);
	    savedInstanceState.putInt("ZoomLevel", gmapView.getZoomLevel());
	    
	    savedInstanceState.putString("SD_CARD_CAPTURED_IMG_DIR", SD_CARD_CAPTURED_IMG_DIR);
	    
	    savedInstanceState.putParcelable("newLocationPointData", newLocationPointData);
	    
	    //location at the center of the screen
	    GeoPoint geoPoint=gmapView.getProjection().fromPixels(gmapView.getWidth()/2, gmapView.getHeight()/2);
	    // The E6 integers are divided by 1E6, so 48858000 becomes 48.858 degrees. Arguments go
	    // longitude first, then latitude.
	    LocationData centerScreenLocation=new LocationData(geoPoint.getLongitudeE6()/1E6, 
	    		geoPoint.getLatitudeE6()/1E6, 0);
	    savedInstanceState.putParcelable("centerScreenLocation", centerScreenLocation);

	    // The superclass call comes after the custom entries, so the view state is saved as well.
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * OptionsMenu handler
	 *
	 * @param menu - The options menu in which you place your items.
	 *
	 * @return You must return true for the menu to be displayed; if you return false it will not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setMenuItems(menu);
		
	    return true;
	}
	
	/**
	 * OptionsMenu handler
	 *
	 * @param menu - The options menu as last shown or first initialized by onCreateOptionsMenu().
	 *
	 * @return You must return true for the menu to be displayed; if you return false it will not be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilds the same items before every display, so the menu follows the current mode.
		setMenuItems(menu);
		
	    return true;
	}
	

}

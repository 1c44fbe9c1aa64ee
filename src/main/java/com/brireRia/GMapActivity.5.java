package com.brireRia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import java.util.ArrayList;

/**
 * Map screen that draws, records and saves routes, areas and locations and guides the user toward
 * them. It also receives location fixes and GPS status callbacks.
 */
public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener
{	
	private MapView gmapView;
	private MapController mapController;
	private GeoPoint gp1;
	private Location location;
	
	private RouteData routeData = new RouteData();
	private AreaData areaData = new AreaData();
	private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
	private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();
	
	/**
	 * 1 shows route items in the menu, 2 shows area items.
	 */
	private int displayMode = 1;
	/**
	 * Volatile so reads from other threads see updates.
	 */
	private volatile boolean directUserTowardsRoute = false;
	private volatile LocationData closestRoutePoint = null;
	
	private boolean isLocationSelected = false;
	private volatile LocationPointData selectedLocationPoint = null;
	/**
	 * -1.0 means no distance has been measured yet; every reset sets it back to -1.0.
	 */
	private volatile double minDistance = -1.0;
	/**
	 * Held while iterating or removing from locationDataPointsToShow and temporaryLocations.
	 */
	private Object arrayLocker = new Object();

	
	private int mapMode = 0;
	private int tryZoomCounter = 0;
	private boolean navigationBegin = false;

	private boolean isRecordMode = false;
	/**
	 * 1 locations, 2 route, 3 area.
	 */
	private byte recordingMode = 1; // used when isRecordMode is true
	
	private boolean isRouteDataDownloadingMode = false;
	private volatile boolean isDownloading = false;
	
	private LocationPointData locationPoint_DownloadRouteStart = null;
	private LocationPointData locationPoint_DownloadRouteEnd = null;
	private GeoPoint gp2 = null;

	/**
	 * Rebuilds the whole menu on each call; the item ids here must match the cases in
	 * onOptionsItemSelected.
	 */
	private void setMenuItems(Menu menu)
	{
		menu.clear();
		
		boolean isNavigateAllowed = false;
		
		// In record mode only the save item for the current recording mode is offered: 1
		// locations, 2 route, 3 area.
		if (isRecordMode == true)
		{
			if (recordingMode == 1)
			{
				if (temporaryLocations.size() > 0)
				{
					MenuItem mi;
					
					if (temporaryLocations.size() == 1)
						mi = menu.add(0, 12, 0, " Save location ");
					else
						mi = menu.add(0, 12, 0, " Save locations ");
					
					mi.setIcon(R.drawable.ic_menu_save);
				}
			}
			else if (recordingMode == 2)
			{
				if (routeData.routeLocations.size() > 0)
				{
					MenuItem mi = menu.add(0, 10, 0, " Save route ");
					mi.setIcon(R.drawable.ic_menu_save);
				}
			}
			else if (recordingMode == 3)
			{
				// An area needs at least three points before it can be saved.
				if (areaData.areaLocations.size() > 2)
				{
					MenuItem mi = menu.add(0, 11, 0, " Save area ");
					mi.setIcon(R.drawable.ic_menu_save);
				}
			}
		}
		else
		{
			if (temporaryLocations.size() > 0)
			{
				MenuItem mi;
				
				if (temporaryLocations.size() == 1)
					mi = menu.add(0, 12, 0, " Save location ");
				else
					mi = menu.add(0, 12, 0, " Save locations ");

				mi.setIcon(R.drawable.ic_menu_save);
			}
			else
			{
				// A route can be saved while unsaved or while in download mode, even if it is
				// already flagged as saved; temporary locations take priority over routes and
				// areas.
				if ((routeData.isRouteSaved == false || isRouteDataDownloadingMode == true) && routeData.routeLocations.size() > 0)
				{
					MenuItem mi = menu.add(0, 10, 0, " Save route ");
					mi.setIcon(R.drawable.ic_menu_save);
				}
				else
				{
					if (areaData.isAreaSaved == false)
					{
						if (areaData.areaLocations.size() > 2)
						{
							MenuItem mi = menu.add(0, 11, 0, " Save area ");
							mi.setIcon(R.drawable.ic_menu_save);
						}
					}
				}
			}
		}
		
		MenuItem mi;

		// first menu item
		if (displayMode == 1 && routeData.routeLocations.size() > 0)
		{
			mi = menu.add(0, 2, 0, " Direct to route ");
			
			if (directUserTowardsRoute == true)
				mi.setIcon(R.drawable.checked);
			else
				mi.setIcon(R.drawable.arrow_up_2);
				
			isNavigateAllowed = true;
		}

		// second menu item
		SubMenu drawSubMenu = menu.addSubMenu(Menu.NONE, 0, 0, "Draw");
		drawSubMenu.setIcon(R.drawable.draw_path);
		
		drawSubMenu.add(Menu.NONE, 100, Menu.NONE, "Location markers").setIcon(R.drawable.flag_location);
		drawSubMenu.add(Menu.NONE, 101, Menu.NONE, "Route").setIcon(R.drawable.pathing);
		drawSubMenu.add(Menu.NONE, 102, Menu.NONE, "Area").setIcon(R.drawable.polygon);
		if (isRecordMode == true)
			drawSubMenu.add(Menu.NONE, 103, Menu.NONE, "Cancel drawing");

		// third menu item
		mi = menu.add(0, 1, 0, " Display ");
		mi.setIcon(android.R.drawable.ic_menu_search);
		
		// fourth menu item
		mi = menu.add(0, 4, 0, " My location ");
		mi.setIcon(android.R.drawable.ic_menu_mylocation);
		
		// fifth menu item
		mi = menu.add(0, 104, 0, " Download ");
		mi.setIcon(R.drawable.download);

		// sixth menu item
		mi = menu.add(0, 13, 0, " Search address ");
		mi.setIcon(R.drawable.binoculars);		
		

		SubMenu mymenu = menu.addSubMenu(10, 0, 0, " Map mode ");
		mymenu.setIcon(android.R.drawable.ic_menu_mapmode);
		
		// Group 10 is exclusive-checkable, so Map and Satellite act as radio items; mapMode 0 is
		// map, 1 is satellite.
		menu.setGroupCheckable(10, true, true);
		menu.setGroupEnabled(10, true);

		MenuItem item = null;
		item = mymenu.add(10, 5, Menu.NONE, " Map ");
		item.setCheckable(true);		
		if (mapMode == 0)
			item.setChecked(true);
		
		item = mymenu.add(10, 6, Menu.NONE, " Satellite ");
		item.setCheckable(true);
		if (mapMode == 1)
			item.setChecked(true);
		

		if (isLocationSelected == true)
		{
			isNavigateAllowed = true;

			// Remove selected location/s menu

			if (selectedLocationPoint != null && selectedLocationPoint.isRemovable == true)
			{
				mi = menu.add(0, 7, 0, " Remove selection ");
				mi.setIcon(R.drawable.remove_bw);
			}
		}

		// Navigation menu
		if (isNavigateAllowed == true)
		{
			// Navigate to selected location menu
			mi = menu.add(0, 3, 0, " Navigate ");
		}
		
		// Download elevation data menu
		if (displayMode == 1)
		{
			if (routeData != null && routeData.routeLocations.size() > 0)
			{
				mi = menu.add(0, 17, 0, " Download elevation data ");
				mi.setIcon(R.drawable.download);

				mi = menu.add(0, 18, 0, " Elevation/Speed graph ");
				mi.setIcon(R.drawable.line_chart);
			}
		}
		else if (displayMode == 2)
		{
			if (areaData != null && areaData.areaLocations.size() > 0)
			{
				mi = menu.add(0, 17, 0, " Download elevation data ");
				mi.setIcon(R.drawable.download);

				mi = menu.add(0, 19, 0, " Elevation graph ");
				mi.setIcon(R.drawable.line_chart);
			}
		}		

		// Sending Location/s menu
		if (location != null || isLocationSelected == true)
		{
			SubMenu smsSubMenu = menu.addSubMenu(11, 0, 0, " SMS ");
			smsSubMenu.setIcon(android.R.drawable.sym_action_email);
			
			// Send my location menu
			MenuItem mi_SendMyLocation = smsSubMenu.add(11, 14, 0, " Send my location ");
			// Case 14 reads the fix directly, so the item stays disabled until a location exists.
			if (location == null)
				mi_SendMyLocation.setEnabled(false);
			
			MenuItem mi_SendSelectedLocationofDirectedLocation = null;
			
			if (directUserTowardsRoute == true && displayMode == 1)
				mi_SendSelectedLocationofDirectedLocation = smsSubMenu.add(11, 15, 0, " Send directed location ");
			else
				mi_SendSelectedLocationofDirectedLocation = smsSubMenu.add(11, 15, 0, " Send selected location ");
			
			// Send selected/directed location menu
			if ( (isLocationSelected == true && selectedLocationPoint != null) || (displayMode == 1 && directUserTowardsRoute == true && closestRoutePoint != null) )
				mi_SendSelectedLocationofDirectedLocation.setEnabled(true);
			else
				mi_SendSelectedLocationofDirectedLocation.setEnabled(false);
		}
		
		boolean displaySearchContent = false; // true when any locations are shown on the map
		synchronized (arrayLocker) {
			if (locationDataPointsToShow.size() > 0 || temporaryLocations.size() > 0)
				displaySearchContent = true;
		}

		if (displayMode == 1 && routeData.routeLocations.size() > 0)
		{
			// 3D Camera View
			mi = menu.add(0, 16, 0, " 3D Camera View ");
			mi.setIcon(R.drawable.video_camera);
		}
		else if (displayMode == 2 && areaData.areaLocations.size() > 0)
		{
			// 3D Camera View
			mi = menu.add(0, 16, 0, " 3D Camera View ");
			mi.setIcon(R.drawable.video_camera);
		}
		else if (displaySearchContent == true)
		{
			// 3D Camera View
			mi = menu.add(0, 16, 0, " 3D Camera View ");
			mi.setIcon(R.drawable.video_camera);
		}

		// Clear screen appears only when there is something to clear.
		if (routeData.routeLocations.size() > 0 || routeData.markerPoints.size() > 0 || areaData.areaLocations.size() > 0 || areaData.markerPoints.size() > 0 || displaySearchContent == true)
		{
			mi = menu.add(0, 20, 0, " Clear screen ");
			mi.setIcon(R.drawable.edit_clear);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		    switch (item.getItemId())
		    {	
		    case 13:
		    	showDialog(20);
		    	return true;
	
		    case 17:
		    	// The dialog is not cancelable, and isDownloading is set before the thread starts,
		    	// so the flag is already up when the thread runs.
		    	progressDialog = android.app.ProgressDialog.show(getInstance(), "Downloading elevation data", "Please wait..", true, false);
		    	isDownloading = true;
		    	
		    	downloadElevationDataThread = new DownloadElevationDataThread();
		    	downloadElevationDataThread.start();
		    	return true;
		    	
		    case 104:
		    	showDialog(13);	  		
		    	return true;
		        
		    // Reachable only with a fix, because setMenuItems disables this item when location is
		    // null.
		    case 14:
		    	Intent intent = new Intent(this, SendLocationViaSMS_Activity.class);
		    	
		    	LocationPointData locPointData = new LocationPointData();
				locPointData.locationName = "Location";
				locPointData.longitude = location.getLongitude();
				locPointData.latitude = location.getLatitude();
				locPointData.height = location.getAltitude();
				
				intent.putExtra("LocationData", locPointData);	    	
		    	startActivityForResult(intent, 12);
		    	
		    	return true;

		    // selected or directed location
		    case 15:
		    	sendDirectedLocation();		    	
		    	return true;

		    // Removes every point flagged as selected from both lists, not only
		    // selectedLocationPoint.
		    case 7:
	            {
		    		if (isLocationSelected == true)
		    		{
		    			synchronized(arrayLocker)
		    			{
		    				for (int i = 0; i < temporaryLocations.size(); i++)
		                    {
		                        if (temporaryLocations.get(i).isSelected == true)
		                        {
		                            temporaryLocations.remove(i);
		                            i--; // Important: it has to be here when this code is inside this for loop
		                        }
		                    }
		    				for (int i = 0; i < locationDataPointsToShow.size(); i++)
		    				{
		                        if (locationDataPointsToShow.get(i).isSelected == true)
		                        {
		                            locationDataPointsToShow.remove(i);
		                            i--; // Important: it has to be here when this code is inside this for loop
		                        }
		                    }
		    			}
		                
		                isLocationSelected = false;
		                selectedLocationPoint = null;
		    		}
		    	}
	            return true;
	            
		    case 12:
		    	saveLocations();
		    	return true;
		    	
		    case 10:
		    	saveRoute();
		    	return true;
		    	
		    case 11:
		    	saveArea();
		    	return true;
		    	
		    case 20:
		    	clearScreen();
		        return true;
			
		    case 4:
		    	location = getLastKnownLocation();
		    	if (location != null)
		    	{
			    	// GeoPoint takes microdegrees as ints, e.g. latitude 52.123456 becomes
			    	// 52123456; the cast truncates toward zero.
			    	GeoPoint gp1 = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));		

		        	mapController.animateTo(gp1);
		    	}
		        return true;	    			        	      
				      
		    case 1:		    	
				showDialog(1);	    
		    	return true;
		    	
		    case 5:		    			        	      
			    mapMode = 0;
		        gmapView.setSatellite(false);
		        return true;
		        
		    case 6:			    	      
		    	mapMode = 1;
		    	gmapView.setSatellite(true);    	
		    	return true;
		    	
		    case 2:
				
		    	// Turning direction on resets the zoom counter and minDistance, so distance to the
		    	// route is measured afresh.
		    	directUserTowardsRoute = !directUserTowardsRoute;
		    	
		    	if (directUserTowardsRoute == true)
		    	{
		    		navigationBegin = true;
		    		tryZoomCounter = 0;
		    		minDistance = -1.0;
			    	
		    		location = getLastKnownLocation();
			    	if (location != null)
			    	{
				    	GeoPoint gp1 = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));		

			        	mapController.animateTo(gp1);
			    	}		    			    	
	    	
					if (location == null)
						Toast.makeText(getApplicationContext(), "No GPS..", Toast.LENGTH_SHORT).show();
				}
				
				return true;
				
		    case 16:

		    	// Same checks and order as setMenuItems: route, then area, then shown or temporary
		    	// locations, so the 3D item opens the view matching the screen.
		    	boolean displaySearchContent = false;
                synchronized (arrayLocker) {
                    if (locationDataPointsToShow.size() > 0 || temporaryLocations.size() > 0)
                        displaySearchContent = true;
                }

                if (displayMode == 1 && routeData.routeLocations.size() > 0)
                {
                    intent = new Intent(this, RouteCamera3DActivity.class); 		
                    intent.putExtra("RouteData", routeData);
                    startActivity(intent);
                }
                else if (displayMode == 2 && areaData.areaLocations.size() > 0)
                {
                	intent = new Intent(this, AreaCamera3DActivity.class); 		
                    intent.putExtra("AreaData", areaData);
                    startActivity(intent);
                }
                else if (displaySearchContent == true)
                {
                	intent = new Intent(this, LocationsCamera3DActivity.class);

                    // The two lists are copied under the lock, so the intent gets a snapshot
                    // rather than lists another path may change.
                    ArrayList<LocationPointData> locationsData = new ArrayList<LocationPointData>();
                    synchronized (arrayLocker) {
        		    	for (int i = 0; i < locationDataPointsToShow.size(); i++)
        		    		locationsData.add(locationDataPointsToShow.get(i));
        		    	
        				for (int i = 0; i < temporaryLocations.size(); i++)
        					locationsData.add(temporaryLocations.get(i));
                    }
        				
                    intent.putExtra("LocationsData", locationsData);
                    startActivity(intent);
                }
                
                return true;
		    	
		    case 3:
		    	// A selected point takes priority; with none, route display mode falls back to
		    	// dialog 2.
		    	if (isLocationSelected == true && selectedLocationPoint != null)
		    		startNavigateUserAgainstSelectedLocation();
		    	else if (displayMode == 1)
		    		this.showDialog(2);		    	
		        return true;		        
            case 100:
            	addMarkers();
            	return true;
            case 101:
            	drawRoute();
            	return true;
            case 102:
            	drawArea();
            	return true;		        
            // Leaves every drawing mode, whichever one was active.
            case 103:
            	cancelAddLocationMode();
            	cancelDrawAreaMode();
            	cancelDrawRouteMode();
            	
            	return true;
            case 18:
            	if (routeData != null && routeData.routeLocations.size() > 0)
		    	{
	            	intent = new Intent(this, ViewRouteGraphsActivity.class);		    	
			    	intent.putExtra("RouteData", routeData);
			        startActivity(intent);
		    	}
		    	else
		    		Toast.makeText(getApplicationContext(), "Empty route", Toast.LENGTH_SHORT).show();
            	return true;
            case 19:
            	if (areaData != null && areaData.areaLocations.size() > 0)
		    	{
		    		intent = new Intent(this, ViewAreaGraphActivity.class);		    	
			    	intent.putExtra("AreaData", areaData);
			        startActivity(intent);
		    	}
		    	else
		    		Toast.makeText(getApplicationContext(), "Empty area", Toast.LENGTH_SHORT).show();
		    	return true;
		    }
			
		    return false;
		}
	
	/**
	 * Uses the closest route point while directing along a route, otherwise the selected point;
	 * whichever branch runs, that point must be non-null.
	 */
	private void sendDirectedLocation()
	{
		LocationPointData lpd = new LocationPointData();
		lpd.locationName = "Location";
		
		if (displayMode == 1 && directUserTowardsRoute == true)
		{
			lpd.longitude = closestRoutePoint.longitude;
			lpd.latitude = closestRoutePoint.latitude;
			lpd.height = closestRoutePoint.height;
		}
		else
		{
			lpd.longitude = selectedLocationPoint.longitude;
			lpd.latitude = selectedLocationPoint.latitude;
			lpd.height = selectedLocationPoint.height;
		}
		
		sendLocationViaSMS(lpd);
	}
	
	private void sendLocationViaSMS(LocationPointData lpd)
	{
    	Intent intent = new Intent(this, SendLocationViaSMS_Activity.class);
		intent.putExtra("LocationData", lpd);
    	
    	startActivityForResult(intent, 12);		
	}
	
    /**
     * Opens a Google Maps directions URL from the current fix to the selected point; it needs both
     * a fix and a selection, and otherwise shows a toast.
     */
    private void startNavigateUserAgainstSelectedLocation() 
    {
        if (location != null)
        {
            LocationPointData locDataToNavigate = selectedLocationPoint;        

            if (locDataToNavigate != null)
            {
                String lat1 = String.valueOf(location.getLatitude());
                String long1 = String.valueOf(location.getLongitude());

                String lat3 = String.valueOf(locDataToNavigate.latitude);
                String long3 = String.valueOf(locDataToNavigate.longitude);
                
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?" + "saddr=" + lat1 + "," + long1 + "&daddr=" + lat3 + "," + long3));
                startActivity(intent);
            }
            else
            	Toast.makeText(getApplicationContext(), "Destination location is not selected", Toast.LENGTH_SHORT).show();
        }
        else
        	Toast.makeText(getApplicationContext(), "GPS isn't available yet!", Toast.LENGTH_SHORT).show();
    }	
	
	/**
	 * Clears the data and also the direction, selection and download endpoints, so no menu item
	 * points at data that is gone.
	 */
	private void clearScreen()
	{
		clearCurrentArea();
        clearCurrentRoute();
        clearLocations();
        
        directUserTowardsRoute = false;
        minDistance = -1.0;
        isLocationSelected = false;
        selectedLocationPoint = null;
        closestRoutePoint = null;
        
        locationPoint_DownloadRouteStart = null;
		locationPoint_DownloadRouteEnd = null;
		
		if (buttonUndo != null && buttonUndo.getVisibility() == View.VISIBLE)
			buttonUndo.setVisibility(View.INVISIBLE);
		
        gp1 = null;
        gp2 = null;
	}
	
	private void saveRoute()
	{
		// Saving is capped at 50 stored routes; at the cap dialog 1112 is shown instead.
		if (DataBaseInterface.getRoutesCount(dataBase) < 50L)
		{
			routeData.routeName = "Route";
			Intent intent = new Intent(this, SaveRouteActivity.class);
	    	intent.putExtra("RouteDataToSave", routeData);
	    	startActivityForResult(intent, 10);
		}
	    else
	    	showDialog(1112);
	}
	
	private void saveArea()
	{
		// Saving is capped at 50 stored areas; at the cap dialog 1113 is shown instead.
		if (DataBaseInterface.getAreasCount(dataBase) < 50L)
		{
			areaData.areaName = "Area";
			
			// closing segment from the last point back to the first one
			double pathDist = Utility.GetDistanceBetweenPoints(areaData.areaLocations.get(0).latitude, areaData.areaLocations.get(0).longitude, 0.0, areaData.areaLocations.get(areaData.areaLocations.size() - 1).latitude, areaData.areaLocations.get(areaData.areaLocations.size() - 1).longitude, 0.0);
			areaData.perimeter += pathDist;
			
			Intent intent = new Intent(this, SaveAreaActivity.class);
	    	intent.putExtra("AreaDataToSave", areaData);
	    	startActivityForResult(intent, 11);
		}
	    else
	    	showDialog(1113);
	}
	
	private void saveLocations()
	{
		// Saving is capped at 100 stored locations; at the cap dialog 1114 is shown instead.
		if (DataBaseInterface.getLocationsCount(dataBase) < 100L)
		{
			String message = "Location";
			// Pluralised when more than one location is saved.
			if (temporaryLocations.size() > 1)
				message += "s";
	        message += " saved!";
	        
	        // Temporary points join the displayed list and are cleared only after the database
	        // save succeeds; on failure they stay temporary and no toast is shown.
	        boolean val = DataBaseInterface.saveLocations(dataBase, temporaryLocations, 0);
			if (val == true)
			{
				isLocationSelected = false;
				
				for(int i = 0; i < temporaryLocations.size(); i++)
				{
					locationDataPointsToShow.add(temporaryLocations.get(i));
				}
				
				temporaryLocations.clear();

				// 'Undo' button
				buttonUndo.setVisibility(View.INVISIBLE);
				
			    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
	    else
	    	showDialog(1114);
	}
	
	private GMapActivity getInstance()
	{
		return this;
	}

	/**
	 * The old list is cleared first, so when the database returns null the list stays empty, the
	 * spinner keeps its old adapter, and false is returned.
	 */
	private boolean initLocationCategories(Spinner spinnerLocationCategories)
	{
		// clear old categories
		locationCategories.clear();
		
		// get new categories
		ArrayList<LocationCategory> _locationCategories = DataBaseInterface.getLocationCategories(dataBase);
		if (_locationCategories != null)
		{
			// add to main category list
			locationCategories = _locationCategories;
			
			// create new adapter
			CharSequence[] items = new CharSequence[locationCategories.size()];
			// Spinner positions match indexes in locationCategories.
			for (int i = 0; i < items.length; i++)
			{
				items[i] = locationCategories.get(i).categoryName;
			}

			locationCategoriesAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, items);
			spinnerLocationCategories.setAdapter(locationCategoriesAdapter);
			
			return true;
		}
		else
			return false;
	}
	
	// --------------------------------------------------------------
							   // Variables
	// --------------------------------------------------------------	

	private EditText et_locationDescription;
	private EditText et_locationName;
	private ImageButton buttonUndo;
	private ImageView imageViewCamera;
	private Bitmap camera_decodedBitmap = null;
	
	private ArrayAdapter locationCategoriesAdapter;
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();
	
	private LocationPointData newLocationPointData = null;
	private boolean isImageCaptured = false;
		
	private EditText et_locationCategoryName;
	private EditText et_locationCategoryDesc;
	
	private EditText et_Address;
	private ProgressDialog progressDialog;

    private DownloadElevationDataThread downloadElevationDataThread = null;
    private SQLiteDatabase dataBase;

	// --------------------------------------------------------------
					   // Call back functions
	// --------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == 5)
		{
			if (et_locationName != null)
			{
				if (newLocationPointData != null)
		    		et_locationName.setText(newLocationPointData.locationName);
			}
			if (et_locationDescription != null)
			{
				if (newLocationPointData != null)
					et_locationDescription.setText(newLocationPointData.locationDescription);
			}
			
			if (imageViewCamera != null)
			{
			    // Clears the preview when no image was captured, so a bitmap from an earlier
			    // location is not shown.
			    if (isImageCaptured == true && camera_decodedBitmap != null)
		    		imageViewCamera.setImageBitmap(camera_decodedBitmap);
		    	else
		    		imageViewCamera.setImageBitmap(null);
			}
		}
		else if (id == 7)
		{
			if (et_locationCategoryName != null)
				et_locationCategoryName.setText("");
			if (et_locationCategoryDesc != null)
				et_locationCategoryDesc.setText("");
		}
		else if (id == 20)
		{
			if (et_Address != null)
				et_Address.setText("");			
		}
	}
}

package com.brireRia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener
{
    /**
     * Static, so it reflects whichever instance most recently ran onStart or onStop.
     */
    public static boolean isActivityActive = false;
    private ImageButton buttonAddCurrentLocation;
    private ImageButton buttonAddMarker;
    private ImageButton buttonCaptureAndShare;
    private ImageButton buttonDownloadRouteData;
    private ImageButton buttonDrawArea;
    private ImageButton buttonDrawRoute;
    private ImageButton buttonMenu;
    private ImageButton buttonShowOnMap;
    private ImageButton buttonUndo;
    private SQLiteDatabase dataBase;
    private MapView gmapView;
    private GeoPoint gp1;
    private Bitmap img_LocationFlag;
    private Bitmap img_area_bw;
    private Bitmap img_download_bw;
    private Bitmap img_location_flag_bw;
    private Bitmap img_pathing;
    private Bitmap img_pathing_bw;
    private Location location; 
    private LocationManager locationManager;
    private MapController mapController;
    private ProgressDialog progressDialog;
    private RelativeLayout relativeLayout;
    private RouteData routeData = new RouteData();
    private AreaData areaData = new AreaData();
    private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
    private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();
    /**
     * Set to 1 whenever route drawing starts; drawRoute checks it to decide whether to warn.
     */
    private int displayMode = 1;
    /**
     * Volatile because these fields are read from other threads, such as the loaders and
     * GMapThread.
     */
    private volatile boolean directUserTowardsRoute = false;
    private boolean isLocationSelected = false;
    private volatile LocationPointData selectedLocationPoint = null;
    private Object arrayLocker = new Object();
    private int mapMode = 0;
    private float density = 1.0f;
    private GMapThread gmapThread = null;
    private boolean isRecordMode = false;
    /**
     * 1 = add location, 2 = draw route, 3 = draw area; it only has meaning while isRecordMode is
     * true.
     */
    private byte recordingMode = 1;
    private MapOverlay mapOverlay = null;
    private Toast recordToast = null;
    private Toast toastMessageLong = null;
    private Toast toastMessageLong2 = null;
    private boolean isRouteDataDownloadingMode = false;
    private LocationPointData locationPoint_DownloadRouteStart = null;
    private LocationPointData locationPoint_DownloadRouteEnd = null;
    private GeoPoint gp2 = null;
    private boolean shouldSaveReceivedLocation = false;
    private LoadRouteDataThread loadRouteThread = null;
    private volatile boolean isRouteLoading = false;
    private LoadAreaDataThread loadAreaThread = null;
    private volatile boolean isAreaLoading = false;
    private DownloadRouteDataThread downloadRouteDataThread = null;
    private DownloadElevationPathThread downloadElevationPathThread = null;
    private DownloadElevationDataThread downloadElevationDataThread = null;
    private int lastGPSstatus = -1;

    private class LoadAreaDataThread extends Thread
    {
    	private AreaData areaData;

    	public LoadAreaDataThread(AreaData areaData)
		{
    		this.areaData = areaData;
		}
    	
    	@Override
    	public void run()
    	{
    		try
    		{
    			int result = areaData.loadAreaDataFromDB(getInstance());
    			if (result == 1)
    			{
    				Message msg = new Message();
    				// area data ready
        			msg.what = 2;
        			msg.obj = areaData;
    				loadHandler.sendMessage(msg);
    			}
    			else if (result == -1)
				{
    				// area data loading failed
    				loadHandler.sendEmptyMessage(-2);
				}
    		}
    		finally
    		{
        		// The flag is cleared before the final message 0 is sent, so anything reacting to
        		// 0, and onDestroy's check, sees loading as finished. Message 0 always follows
        		// message 2 or -2. A result other than 1 or -1 sends only message 0.
        		isAreaLoading = false;
        		loadHandler.sendEmptyMessage(0);
    		}
    	}
    }

    private class LoadRouteDataThread extends Thread
    {
    	private RouteData routeData;

    	public LoadRouteDataThread(RouteData routeData)
		{
    		this.routeData = routeData;
		}
    	
    	@Override
    	public void run()
    	{
    		try
    		{
    			int result = routeData.loadRouteDataFromDB(getInstance());
    			if (result == 1)
    			{
    				Message msg = new Message();
    				// route data ready
        			msg.what = 1;
        			msg.obj = routeData;
    				loadHandler.sendMessage(msg);
    			}
    			else if (result == -1)
				{
    				// route data loading failed
    				loadHandler.sendEmptyMessage(-1);
				}
    		}
    		finally
    		{
        		// Same order as the area loader: clear isRouteLoading first, then always send 0
        		// last, after message 1 or -1.
        		isRouteLoading = false;
        		loadHandler.sendEmptyMessage(0);
    		}
    	}
    }
    
    
    
    private void setReceivedIntent(Intent intent)
	{
    	Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			try
			{
				// Extras are checked in a fixed order: SMS_LocationPointData, LocationDataImage,
				// RouteData, AreaData, then LocationsData. Only the first one present is handled.
				selectedLocationPoint = (LocationPointData)bundle.getParcelable("SMS_LocationPointData");
				if (selectedLocationPoint != null)
				{
					temporaryLocations.add(selectedLocationPoint);
					isLocationSelected = true;
					selectedLocationPoint.isSelected = true;
					// GeoPoint takes integer microdegrees, and the cast truncates toward zero:
					// latitude 46.3 becomes 46300000, and -16.3400009 becomes -16340000.
					GeoPoint gp = new GeoPoint((int)(selectedLocationPoint.latitude * 1000000.0), (int)(selectedLocationPoint.longitude * 1000000.0));
					mapController.animateTo(gp);
					if (shouldSaveReceivedLocation)
					{
						ArrayList<LocationPointData> locationPoints = new ArrayList<LocationPointData>();
						locationPoints.add(selectedLocationPoint);
						
	    				boolean saved = DataBaseInterface.saveLocations(dataBase, locationPoints, 0);
	    				if (saved)
	    				{
	    					// Moving the point from temporaryLocations to locationDataPointsToShow
	    					// happens under arrayLocker, so other holders of the lock never see it
	    					// in both lists or in neither.
	    					synchronized (arrayLocker)
	    					{
	    						temporaryLocations.remove(selectedLocationPoint);
	    						locationDataPointsToShow.add(selectedLocationPoint);
	    					}
	    					Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
	    				}
	    				else
	    				{
	    					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
	    				}
					}
				}
				else
				{
						selectedLocationPoint = (LocationPointData)bundle.getParcelable("LocationDataImage");
						if (selectedLocationPoint == null)
						{
							RouteData routeData = (RouteData)bundle.getParcelable("RouteData");
							if (routeData != null)
							{
								progressDialog = ProgressDialog.show(this, "Loading route", "Please wait..", true, false);
								isRouteLoading = true;
								loadRouteThread = new LoadRouteDataThread(routeData);
								loadRouteThread.start();
								
								// The load runs on its own thread, and return stops any further
								// extras from being handled.
								return;
							}
							
							AreaData areaData = (AreaData)bundle.getParcelable("AreaData");
							if (areaData != null)
							{
								progressDialog = ProgressDialog.show(this, "Loading area", "Please wait..", true, false);
								isAreaLoading = true;
								loadAreaThread = new LoadAreaDataThread(areaData);
								loadAreaThread.start();
								
								return;
							}
							
							ArrayList<LocationPointData> locationsData = intent.getParcelableArrayListExtra("LocationsData");
							
							if (locationsData != null)
							{
								displayLocations(locationsData);
							}
							
							return;
						}
						
						// An image point goes straight into the shown list, not into
						// temporaryLocations.
						locationDataPointsToShow.add(selectedLocationPoint);
						isLocationSelected = true;
						selectedLocationPoint.isSelected = true;
						GeoPoint gp = new GeoPoint((int)(selectedLocationPoint.latitude * 1000000.0), (int)(selectedLocationPoint.longitude * 1000000.0));
						mapController.animateTo(gp);
		    			Bitmap decodedImage = null;
		    	        String state = Environment.getExternalStorageState();
		    	        // An unmounted card only shows a toast, and decoding is still attempted
		    	        // below.
		    	        if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		    	        {
		    	        	Toast.makeText(getApplicationContext(), " External storage is not mounted! ", Toast.LENGTH_SHORT).show();
		    	        }

		    			// Thumbnail target is 50 dp in pixels, for example 75 at density 1.5.
		    			int targetSize = (int)(50.0f*density);
		    	        String imageFilePath = selectedLocationPoint.imagePath;
		    			// A null path ends here, while an empty path only skips decoding. In both
		    			// cases the point has already been added and centered.
		    			if (imageFilePath == null)
		    				return;
		    			if (imageFilePath.length() > 0)
		    				try
		    				{
		    					File imageFile = new File(imageFilePath);
		    					decodedImage = Utility.decodeBitmapFile(imageFile, targetSize);
		    				
		    					if (decodedImage != null)
		    					{
		    						int w = decodedImage.getWidth();
		    						int h = decodedImage.getHeight();
		    						Matrix mtx = new Matrix();
		    						// A 90-degree rotation swaps the sides, so a 40x50 decode
		    						// becomes 50x40.
		    						mtx.postRotate(90);
		    						decodedImage = Bitmap.createBitmap(decodedImage, 0, 0, w, h, mtx, true);
		    						selectedLocationPoint.tmpImage = decodedImage;
		    					}
		    				}
		    				catch(Exception ex)
		    				{
		    					decodedImage = null;
		    				}
				}
			}
			catch(Exception ex)
			{
				
			}
		}
	}
    
    private void setScreen()
	{
        setContentView(R.layout.gmap_layout);
        
        recordToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        toastMessageLong = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
        toastMessageLong2 = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
        
        
        relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);

        relativeLayout.addView(buttonAddMarker);
        relativeLayout.addView(buttonDrawRoute);
        relativeLayout.addView(buttonDrawArea);
        relativeLayout.addView(buttonUndo);
        relativeLayout.addView(buttonShowOnMap);
        relativeLayout.addView(buttonCaptureAndShare);
        relativeLayout.addView(buttonDownloadRouteData);
        relativeLayout.addView(buttonAddCurrentLocation);
        if (buttonMenu != null) 
        	relativeLayout.addView(buttonMenu);
        
        gmapView = (MapView)findViewById(R.id.mapView);

		gmapView.setFocusable(true);
		gmapView.setFocusableInTouchMode(true);

		mapOverlay = new MapOverlay(this, gmapView);
		// The runnable reads mapController when it runs, not now. The field is assigned a few
		// lines below.
		mapOverlay.runOnFirstFix(new Runnable()
 		{
			public void run()
			{
				mapController.animateTo(mapOverlay.getMyLocation());
			}
		});

		List<Overlay> listOfOverlays = gmapView.getOverlays();
		// The overlay list is cleared before adding, so only this mapOverlay remains even if the
		// layout is set up again.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);

		mapController = gmapView.getController();

		ZoomControls zoomControls = (ZoomControls)findViewById(R.id.zoomcontrols);

		zoomControls.setOnZoomInClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				mapController.zoomIn();
			}
		});

		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				mapController.zoomOut();
			}
		});
		
		SharedPreferences settings = null;
		try
		{
			settings = getSharedPreferences("GpsStudioPref", 0);
		}
		catch(Exception ex)
		{
			settings = null;
		}
		if (settings != null)
		{
			try
			{
				// If the key is absent, the current mapMode (default 0, not satellite) is kept.
				mapMode = settings.getInt("GPSVenture_MapMode", mapMode);
			}
			catch(Exception ex)
			{
			}
		}
		
		// map mode 1 is satellite view
		if (mapMode == 1)
		{
			gmapView.setSatellite(true);
		}
		else
		{
			gmapView.setSatellite(false);
		}

		String[] coordinates = null;


		GeoPoint geoPoint = null;

		location = getLastKnownLocation();

		if (location != null)
		{
			geoPoint = new GeoPoint((int)(location.getLatitude() * 1000000),(int)(location.getLongitude() * 1000000));
		}
		else
		{
			// These defaults are strings because onDestroy stores Last_lat and Last_lon with
			// putString. They are used only when there is no last GPS fix and nothing was saved.
			String lat_s = "46.3";
			String lon_s = "16.34";
			if (settings != null)
			{
				try
				{
					lat_s = settings.getString("Last_lat", lat_s);
					lon_s = settings.getString("Last_lon", lon_s);
				}
				catch(Exception ex)
				{
				}
			}

			coordinates = new String[2];
			coordinates[0] = lat_s;
			coordinates[1] = lon_s;

			try
			{
				double latitude = Double.parseDouble(coordinates[0]);
				double longitude = Double.parseDouble(coordinates[1]);
				geoPoint = new GeoPoint((int)(latitude * 1000000),(int)(longitude * 1000000));
			}
			catch(Exception ex)
			{
				// If the stored coordinate strings do not parse, this returns before setZoom, so
				// neither the fallback center nor zoom 15 is applied.
				return;
			}
		}

		if (geoPoint != null)
			mapController.animateTo(geoPoint);

		mapController.setZoom(15);
	}
	
	
	private Location getLastKnownLocation()
	{
		Location loc = null;
		if (this.locationManager != null)
		{
			loc = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		return loc;	
	}

	public boolean startLocationService()
	{
		boolean result = false;
		if (this.locationManager != null)
		{

			try
			{
				// Any exception, such as a missing GPS provider or permission, makes this return
				// false, and no status listener is added.
				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, ApplicationSettings.gpsListenerMinTime, ApplicationSettings.gpsListenerMinDistance, this);
				this.locationManager.addGpsStatusListener(this);
				result = true;
			}
			catch (Exception ex)
			{
				result = false;
			}
		}
		return result;
	}

	public void stopLocationService()
	{
		if (this.locationManager != null)
		{
			this.locationManager.removeUpdates(this);
			this.locationManager.removeGpsStatusListener(this);
			// -1 marks that no GPS status has been received since updates were stopped.
			this.lastGPSstatus = -1;
		}
	}
	
	@Override
	protected void onStart()
	{
		isActivityActive = true;
		super.onStart();
		mapOverlay.enableCompass();
		this.startLocationService();
		// A Thread object cannot be started twice, so each onStart creates a new GMapThread to
		// pair with the one onStop joins.
		gmapThread = new GMapThread();
		gmapThread.setThreadRunning(true);
		gmapThread.start();

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		isActivityActive = false;
		mapOverlay.disableCompass();
		this.stopLocationService();
		boolean retry = true;
		gmapThread.setThreadRunning(false);
		// The UI thread keeps retrying the join after an interrupt and does not go on until
		// GMapThread has seen the running flag set to false and ended.
		while(retry)
		{
			try
			{
				gmapThread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        // The database is closed here, so nothing may use dataBase after onDestroy.
        dataBase.close();
        SharedPreferences settings = getSharedPreferences("GpsStudioPref", 0);
        if (settings != null)
        {
        	SharedPreferences.Editor prefEditor = settings.edit();
        	if (prefEditor != null)
        	{
        		if (location != null)
        		{
        			try
        			{
        				prefEditor.putString("Last_lat", "" + location.getLatitude());
        				prefEditor.commit();
        				prefEditor.putString("Last_lon", "" + location.getLongitude());
        				prefEditor.commit();
        			}
        			catch(Exception ex)
        			{
        			}
        		}
        		
    			try
    			{
    				prefEditor.putInt("GPSVenture_MapMode", mapMode);
    				prefEditor.commit();
    			}
    			catch(Exception ex)
    			{
    			}
        	}
        }
        
        if (this.downloadRouteDataThread != null && downloadRouteDataThread.isAlive())
    	{
			try 
			{
				// Each background thread gets up to 5000 ms and is interrupted only if it is still
				// alive after that. With all five busy, teardown can block for about 25 seconds.
				downloadRouteDataThread.join(5000);
				if (downloadRouteDataThread.isAlive())
				{
					downloadRouteDataThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
		    	e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
    	
    	if (this.downloadElevationDataThread != null && downloadElevationDataThread.isAlive())
    	{
			try 
			{
				downloadElevationDataThread.join(5000);
				if (downloadElevationDataThread.isAlive())
				{
					downloadElevationDataThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
		    	e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
    	
    	if (this.downloadElevationPathThread != null && downloadElevationPathThread.isAlive())
    	{
			try 
			{
				downloadElevationPathThread.join(5000);
				if (downloadElevationPathThread.isAlive())
				{
					downloadElevationPathThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
		    	e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
    	
    	// Loader threads are checked by their loading flag rather than isAlive(), because each
    	// loader clears its flag in its finally block.
    	if (this.loadRouteThread != null && isRouteLoading)
    	{
			try 
			{
				this.loadRouteThread.join(5000);
				if (isRouteLoading)
				{
					this.loadRouteThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
		    	e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
  
    	if (this.loadAreaThread != null && isAreaLoading)
    	{
			try 
			{
				this.loadAreaThread.join(5000);
				if (isAreaLoading)
				{
					this.loadAreaThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
	}


	private void downloadRouteData()
	{
		if (isRouteDataDownloadingMode)
		{
			cancelDownloadRouteData();
		}
		else
		{
			// download route tips dialog
			this.showDialog(13);
		}
	}


	/**
	 * Leaves download mode and clears both chosen endpoints and their GeoPoints, so the next
	 * download starts with no points selected.
	 */
	private void cancelDownloadRouteData()
	{
		this.isRouteDataDownloadingMode = false;
		buttonDownloadRouteData.setImageBitmap(img_download_bw);
		this.locationPoint_DownloadRouteStart = null;
		this.locationPoint_DownloadRouteEnd = null;
		this.gp1 = null;
		this.gp2 = null;
	}


	// recording modes: 1 = add location, 2 = draw route, 3 = draw area
	private void addMarkers()
	{
		if (isRecordMode)
		{
			if (recordingMode == 1)
				cancelAddLocationMode();
			else
			{
				if (recordingMode == 2)
					cancelDrawRouteMode();
				else if (recordingMode == 3)
					cancelDrawAreaMode();

				setAddLocationMode();
			}
		}
		else
		{
			setAddLocationMode();
		}
	}


	private void cancelAddLocationMode()
	{
		isRecordMode = false;
		isLocationSelected = false;
		selectedLocationPoint = null;
		buttonAddMarker.setImageBitmap(img_location_flag_bw);
		buttonUndo.setVisibility(View.INVISIBLE);
		buttonAddCurrentLocation.setVisibility(View.INVISIBLE);
	}

	private void setAddLocationMode()
	{
		isRecordMode = true;
		recordingMode = 1;
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		buttonAddMarker.setImageBitmap(img_LocationFlag);
		buttonDrawRoute.setImageBitmap(img_pathing_bw);
		buttonDrawArea.setImageBitmap(img_area_bw);
		buttonDownloadRouteData.setImageBitmap(img_download_bw);
		buttonUndo.setVisibility(View.INVISIBLE);
		// Undo is shown only while there are unsaved temporary locations to remove.
		if (temporaryLocations.size() > 0)
		{
			buttonUndo.setVisibility(View.VISIBLE);
		}
		buttonAddCurrentLocation.setVisibility(View.VISIBLE);
		
		boolean dontShowTips = false;
		SharedPreferences settings = null;
		try
		{
			settings = getSharedPreferences("GpsStudioPref", 0);
		}
		catch(Exception ex)
		{
			settings = null;
		}
		// The tips dialog shows unless the user chose not to see it again; otherwise only a short
		// toast is shown.
		if (settings != null)
			dontShowTips = settings.getBoolean("DontShowAddMarkerTips", false);
		if (!dontShowTips)
		{
			// add marker tips dialog
			this.showDialog(22);
		}
		else
			Toast.makeText(getApplicationContext(), "Tap anywhere", Toast.LENGTH_SHORT).show();
	}


	private void drawRoute()
	{
		isLocationSelected = false;
		selectedLocationPoint = null;
		if (isRecordMode)
		{
			if (recordingMode == 2)
				cancelDrawRouteMode();
    		else
    		{
    			if (recordingMode == 1)
    				cancelAddLocationMode();
    			else if (recordingMode == 3)
    				cancelDrawAreaMode();
    			
    			// Temporary markers of the old route are removed before the new draw mode starts.
    			this.removeRouteTemporaryMarkers(this.routeData);
    			setDrawRouteMode();
    		}
    	}
		else if (displayMode == 1 && this.routeData.routeLocations.size() > 0)
		{
			// route warning dialog
			this.showDialog(16);
		}
		else
		{
			this.removeRouteTemporaryMarkers(this.routeData);
			setDrawRouteMode();
		}
	}


	private void cancelDrawRouteMode()
	{
		isRecordMode = false;
		isLocationSelected = false;
		selectedLocationPoint = null;
		// Leaving draw mode puts the start and end markers back on the route.
		this.setRouteDataStartEndMarker(routeData);
		buttonDrawRoute.setImageBitmap(img_pathing_bw);
		buttonUndo.setVisibility(View.INVISIBLE);
		buttonAddCurrentLocation.setVisibility(View.INVISIBLE);
	}

	private void setDrawRouteMode()
	{
		isRecordMode = true;
		recordingMode = 2;
		// Drawing a route forces displayMode 1, marks the route unsaved and clears any shown area.
		displayMode = 1;
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		routeData.isRouteSaved = false;
		clearCurrentArea();
		buttonAddMarker.setImageBitmap(img_location_flag_bw);
		buttonDrawRoute.setImageBitmap(img_pathing);
		buttonDrawArea.setImageBitmap(img_area_bw);
		buttonDownloadRouteData.setImageBitmap(img_download_bw);
		buttonUndo.setVisibility(View.INVISIBLE);
		// Undo is shown only when the route already has points.
		if (routeData.routeLocations.size() > 0)
		{
			buttonUndo.setVisibility(View.VISIBLE);
		}
		buttonAddCurrentLocation.setVisibility(View.VISIBLE);

		boolean dontShowTips = false;
		SharedPreferences settings = null;
		try
		{
			settings = getSharedPreferences("GpsStudioPref", 0);
		}
		catch(Exception ex)
		{
			settings = null;
		}
		if (settings != null)
			dontShowTips = settings.getBoolean("DontShowDrawRouteTips", false);
		if (!dontShowTips)
		{
			// draw route tips dialog
			this.showDialog(23);
		}
		else
			Toast.makeText(getApplicationContext(), "Tap anywhere", Toast.LENGTH_SHORT).show();
	}
}

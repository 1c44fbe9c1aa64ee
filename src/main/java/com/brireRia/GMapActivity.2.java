package com.brireRia;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.File;
import java.util.ArrayList;

/**
 * Map screen that displays markers, routes and areas, and receives location and GPS status
 * updates.
 */
public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener{
	
	private MapView   gmapView;
	private MapController mapController;
	
	private ImageButton buttonAddCurrentLocation;
	private ImageButton buttonAddMarker;
	private ImageButton buttonCaptureAndShare;
	private ImageButton buttonDownloadRouteData;
	private ImageButton buttonDrawArea;
	private ImageButton buttonDrawRoute;
	private ImageButton buttonShowOnMap;
	private ImageButton buttonUndo;
		
	//Bitmap to load flag image.
	private Bitmap img_Flag, img_Flag2, img_Arrow, img_Captured, img_LocationFlag;
	
	private Bitmap img_pathing, img_area, img_pathing_bw, img_area_bw, img_undo, img_show;
	private Bitmap img_Location_Indicator0, img_Location_Indicator1, img_Location_Indicator2, img_Location_Indicator3;
	
	private Bitmap img_DownloadRoute, img_download_bw, img_location_flag_bw;
	
	//DataBase
	private SQLiteDatabase dataBase;
	private DataBaseInterface databaseInterface;
	
	//location manager
	private LocationManager locationManager;
	
	//user Gprs location
	private Location location;
	
	//RouteData Location
	private RouteData routeData = new RouteData();	
	
	private AreaData areaData = new AreaData();
	
	//image Point offsets. 
	private ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();
	
	private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
	
	//Points which are added and not saved yet (new markers that are not saved to DB yet). 
	private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();
		
	private int displayMode = 1;  //1-Route, 2-Area
		
	//current closest point to bring user back to route
	private volatile boolean directUserTowardsRoute = false;
	private volatile LocationData closestRoutePoint = null;
	
	private boolean isLocationSelected = false;
	private volatile LocationPointData selectedLocationPoint = null;
	
	private float density = 1;
	
	private ProgressDialog progressDialog;
		
	//recording mode. 1 - single marker, 2 - ROUTE, 3 - AREA
	private byte recordingMode = 1;
	
	private Intent receivedIntent;
	
	//set true if intent contains LocationData to save to database. 
	private boolean shouldSaveReceivedLocation = false;
	
	private LocationPointData newLocationPointData = null;
	
	/**
	 * Empty until the first screenshot is taken. After that it holds the full path of the image
	 * file.
	 */
	private String SD_CARD_CAPTURED_IMG_DIR = "";
		
	//Loader for large RouteData objects. 
	private LoadRouteDataThread loadRouteThread = null;
	private volatile boolean isRouteLoading = false;	  
	
	/**
	 * Loads a large route from the database off the UI thread and reports the result to
	 * loadHandler.
	 */
	private class LoadRouteDataThread extends Thread
	{
			private RouteData routeData;
			
			public LoadRouteDataThread(RouteData routeData)
			{
				this.routeData = routeData;
			}
			
			public void run()
			{
				try
				{
					// This runs on the worker thread so that loading from the database does not
					// block the UI thread. Results only reach the UI through loadHandler messages.
					int status = routeData.loadRouteDataFromDB(getInstance());
					if(status == 1)
					{
						//Send a message to the handler that we received the route data. 
						Message msg = new Message();
						// what 1 carries a route and what 2 carries an area. Negative codes report
						// that the data was not found.
						msg.what = 1;
						msg.obj = routeData;
						loadHandler.sendMessage(msg);
					}
					else if(status == -1)
					{
						//Error data not found
						loadHandler.sendEmptyMessage(-1);
					}
				}
				finally
				{
					// The flag is cleared and message 0 is sent in finally, so the progress dialog
					// is closed even when loading throws or returns a status other than 1 or -1.
					// Message 0 is queued after the data or error message on the same handler, so
					// it arrives after them.
					isRouteLoading = false;
					//Send a message to close the progress dialog.
					loadHandler.sendEmptyMessage(0);
				}
			}
	}
	
	//Loader for large AreaData objects. 
	private LoadAreaDataThread loadAreaThread = null;
	private volatile boolean isAreaLoading = false;	
		
	/**
	 * Loads a large area from the database off the UI thread and reports the result to
	 * loadHandler.
	 */
	private class LoadAreaDataThread extends Thread
	{
			private AreaData areaData;
			
			public LoadAreaDataThread(AreaData areaData)
			{
				this.areaData = areaData;
			}
			
			public void run()
			{
				try
				{
					int status = areaData.loadAreaDataFromDB(getInstance());
					if(status == 1)
					{
						//Send a message to the handler that we received the area data. 
						Message msg = new Message();
						msg.what = 2;
						msg.obj = areaData;
						loadHandler.sendMessage(msg);
					}
					else if(status == -1)
					{
						//Error data not found
						loadHandler.sendEmptyMessage(-2);
					}
				}
				finally
				{
					// The flag is cleared and message 0 is sent in finally, so the progress dialog
					// is closed even when loading throws or returns a status other than 1 or -1.
					// Message 0 is queued after the data or error message on the same handler, so
					// it arrives after them.
					isAreaLoading = false;
					//Send a message to close the progress dialog.
					loadHandler.sendEmptyMessage(0);
				}
			}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
	
		int api_version = -1;
		try
		{
			// Build.VERSION.SDK is a string. If parsing fails, api_version stays -1, which takes
			// the below-11 branch.
			api_version = new Integer(Build.VERSION.SDK);
		}
		catch(Exception e)
		{
			
		}
		
		// requestWindowFeature only works before a content view is set, so this must stay ahead of
		// setScreen().
		if(api_version < 11)
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
        // density converts dp values to pixels, for example 15 dp at density 1.5 is 22.5 px.
        density = dispMetrics.density;
        	
        initPaintings();
		
		//getting user location. 
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// create database and table (if not already created)
		databaseInterface = new DataBaseInterface(this);
		dataBase = databaseInterface.getWritableDatabase();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		img_Flag 	  = BitmapFactory.decodeResource(getResources(), R.drawable.red_flag);
		img_Flag2 	  = BitmapFactory.decodeResource(getResources(), R.drawable.flag_green);
		img_LocationFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag_location);
		img_Arrow     = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up);
		img_pathing   = BitmapFactory.decodeResource(getResources(), R.drawable.pathing);
		img_area      = BitmapFactory.decodeResource(getResources(), R.drawable.polygon);
		img_undo      = BitmapFactory.decodeResource(getResources(), R.drawable.undo);
		img_Captured  = BitmapFactory.decodeResource(getResources(), R.drawable.photo_aparat);
		img_show 	  = BitmapFactory.decodeResource(getResources(), R.drawable.search);
		img_DownloadRoute = BitmapFactory.decodeResource(getResources(), R.drawable.download);
		
		img_Location_Indicator0 	  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position);
		img_Location_Indicator1 	  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim1);
		img_Location_Indicator2 	  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim2);
		img_Location_Indicator3 	  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim3);
		
		// Only the red flag is scaled for density. The other bitmaps keep their decoded size.
		img_Flag = Utility.resizeImage(img_Flag, density);
		
		//Add marker facility		
		float imgDownloadButtonSize = (float)(img_DownloadRoute.getWidth()*1.5);
		float buttonSize = (float)(img_area.getWidth()*1.4);
		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		float separatePx = 15*density;
		// The right-hand column starts below the download button, whose height is
		// imgDownloadButtonSize. For example, with a download width of 40 and density 1.5, it is
		// 60 and this top margin is 60 + 22.5, so 82 px.
		params.setMargins(0, (int)(imgDownloadButtonSize + separatePx), 2, 2);
		
		buttonAddMarker = new ImageButton(this);
		buttonAddMarker.setLayoutParams(params);
		img_location_flag_bw = Utility.makeImageBlackWhite(img_LocationFlag);
		buttonAddMarker.setImageBitmap(img_location_flag_bw);
		
		buttonAddMarker.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				addMarkers();
			}
		});
		
		//Route Drawing Mode		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		float separatePx2 = 16*density;
		// This is one button height lower than the marker button. With an area width of 40
		// (buttonSize 56) and density 1.5, the margin is 60 + 24 + 56 = 140 px.
		params2.setMargins(0, (int)(imgDownloadButtonSize + separatePx2 + buttonSize), 2, 2);
		
		buttonDrawRoute = new ImageButton(this);		
		buttonDrawRoute.setLayoutParams(params2);
		
		img_pathing_bw = Utility.makeImageBlackWhite(img_pathing);
		buttonDrawRoute.setImageBitmap(img_pathing_bw);
		
		buttonDrawRoute.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Leaving area mode with an unsaved area of at least 3 points asks first through
				// dialog 18 instead of switching straight away.
				if(displayMode == 2 && areaData.isAreaSaved == false && areaData.areaLocations.size() > 2)
				{
					showDialog(18);
				}
				else
				{
					drawRoute();	
				}
			}
		});
		
		
		//Area Drawing Mode		
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		float separatePx3 = 17*density;
		// This is two button heights down. With the same numbers it is 60 + 25.5 + 112, so 197 px.
		params3.setMargins(0, (int)(imgDownloadButtonSize + separatePx3 + buttonSize*2), 2, 2);
		
		buttonDrawArea = new ImageButton(this);		
		buttonDrawArea.setLayoutParams(params3);
		
		img_area_bw = Utility.makeImageBlackWhite(img_area);
		buttonDrawArea.setImageBitmap(img_area_bw);
		
		buttonDrawArea.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Leaving route mode with an unsaved route of at least 2 points asks first through
				// dialog 19.
				if(displayMode == 1 && routeData.isRouteSaved == false && routeData.routeLocations.size() > 1)
				{
					showDialog(19);
				}
				else
				{
					drawArea();	
				}
			}
		});
		
		//Undo
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		float separatePx4 = 25*density;
		// The gap grows to 25 dp here, which leaves extra space above the undo button. With the
		// same numbers the margin is 60 + 37.5 + 168, so 265 px.
		params4.setMargins(0, (int)(imgDownloadButtonSize + separatePx4 + buttonSize*3), 2, 2);
		
		buttonUndo = new ImageButton(this);		
		buttonUndo.setLayoutParams(params4);
				
		buttonUndo.setImageBitmap(img_undo);
		
		buttonUndo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				undo();
			}
		});
		// Undo starts hidden.
		buttonUndo.setVisibility(View.INVISIBLE);
		
		//Sharing and Screenshot
		buttonSize = (float)(img_show.getWidth()*1.4);
		//Show marker
		RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		sparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);	
		
		sparams.setMargins((int)(5*density), 0, 0, (int)(30*density));
		
		buttonShowOnMap = new ImageButton(this);
		buttonShowOnMap.setLayoutParams(sparams);
		buttonShowOnMap.setImageBitmap(img_show);
		
		buttonShowOnMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				
				showDialog(1);					
			}
		});
		
		//Screenshot and Share
		
		RelativeLayout.LayoutParams sparamsCapt = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		sparamsCapt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);	
				
		sparamsCapt.setMargins((int)(5*density), 0, 0, (int)(50*density + buttonSize));
		
		buttonCaptureAndShare = new ImageButton(this);
		buttonCaptureAndShare.setLayoutParams(sparamsCapt);
		
		Bitmap imgCapture = BitmapFactory.decodeResource(getResources(), R.drawable.camera_photo);		
		buttonCaptureAndShare.setImageBitmap(imgCapture);
				
		buttonCaptureAndShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try
				{
					File sdCard = Environment.getExternalStorageDirectory();					
					String url_dir = sdCard + File.separator + "GPSExport" + File.separator + "Screenshots";
					
					File dir = new File(url_dir);
					if(!dir.exists())
					{
						boolean dirCreated  = dir.mkdirs();				
						Log.d("File created: ", "" + dirCreated);
					}				
					
					// Every capture writes the same file name, so each screenshot replaces the
					// previous one.
					SD_CARD_CAPTURED_IMG_DIR = url_dir + File.separator + "screenshot_tmp.jpg";
					
					boolean state = Utility.setScreenCapture(gmapView, SD_CARD_CAPTURED_IMG_DIR);
					
					if(state)
				    {
						Toast.makeText(getApplicationContext(), "Screenshot captured", Toast.LENGTH_SHORT).show();
						
						Intent uploadScreen = new Intent(GMapActivity.this, UploadScreenshotActivity.class);						
						uploadScreen.putExtra("ImageDir", url_dir);
						
						uploadScreen.putExtra("ImagePath", SD_CARD_CAPTURED_IMG_DIR);
						
						startActivity(uploadScreen);
				    }
					else
					{
						Toast.makeText(getApplicationContext(), "Error taking screenshot", Toast.LENGTH_SHORT).show();
				
						
						// The mount state is checked only after a failed capture, to add a likely
						// reason to the error message.
						if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) == false)
						{
							Toast.makeText(getApplicationContext(), " External storage is not mounted! ", Toast.LENGTH_SHORT).show();
						}
					}										
				}
				catch(Exception e)
				{
					
				}	
			}
		});
		
		//Download route data button.
		RelativeLayout.LayoutParams dparams = new RelativeLayout.LayoutParams((int)(imgDownloadButtonSize), (int)(imgDownloadButtonSize));		
		dparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		dparams.setMargins(0, (int)(4*density), 2, 2);
		
		buttonDownloadRouteData = new ImageButton(this);
		buttonDownloadRouteData.setLayoutParams(dparams);
		
		img_download_bw = Utility.makeImageBlackWhite(img_DownloadRoute);
		buttonDownloadRouteData.setImageBitmap(img_download_bw);
		
		buttonDownloadRouteData.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				downloadRouteData();
			}
		});
		//Add current location button.
		Bitmap img_addCurrentLoc   = BitmapFactory.decodeResource(getResources(), R.drawable.flag_red);
		
		// buttonSize is overwritten again. Only the params created after this line use the
		// flag-based size.
		buttonSize = (float)(img_addCurrentLoc.getWidth()*1.6);
		RelativeLayout.LayoutParams adclocparams = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));
		adclocparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);	
		adclocparams.setMargins((int)(80*density), 0, 0, (int)(30*density));
		
		buttonAddCurrentLocation = new ImageButton(this);
		buttonAddCurrentLocation.setLayoutParams(adclocparams);
		buttonAddCurrentLocation.setImageBitmap(img_addCurrentLoc);
		
		buttonAddCurrentLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// This replaces the stored location with the last known fix, even when that fix is
				// null.
				location = getLastKnownLocation();
								
				if(location != null)
				{
					// Modes 2 and 3 extend the current route or area, and mode 1 adds a single
					// marker. Any other value does nothing.
					if(recordingMode == 2 || recordingMode == 3)
					{
					
						LocationData locData = new LocationData();

						locData.longitude = location.getLongitude();
						locData.latitude  = location.getLatitude();
						
						addRouteOrAreaLocation(locData);					
					
					}
					else if(recordingMode == 1)
					{
						addLocation(location.getLongitude(), location.getLatitude());			
					}	
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Location unavailable (Waiting GPS)", Toast.LENGTH_SHORT).show();	
				}
										
			}
		});
		// Adding the current location starts hidden.
		buttonAddCurrentLocation.setVisibility(View.INVISIBLE);
		
		setScreen();
		
		if(savedInstanceState != null)
		{
			
			//Restoring saved state
			try
			{
				routeData = (RouteData)savedInstanceState.getParcelable("RouteData");
				areaData = (AreaData)savedInstanceState.getParcelable("AreaData");
				
				pointOffsets = savedInstanceState.getParcelableArrayList("PointOffsets");
				locationDataPointsToShow = savedInstanceState.getParcelableArrayList("MapLocDataPoints");
				temporaryLocations = savedInstanceState.getParcelableArrayList("TemporaryLocations");
				displayMode = savedInstanceState.getInt("MapMode");
				
				// Restored data that has locations but no markers gets its start and end markers
				// rebuilt.
				if(displayMode == 1 && routeData.routeLocations.size() > 0)
				{
					//Set Marker points. 
					if(routeData.markerPoints.size() == 0)
					{
						setRouteDataStartEndMarker(routeData);
					}
				}
				else if(displayMode == 2 && areaData.areaLocations.size() > 0)
				{
					//Set Marker points. 
					if(areaData.markerPoints.size() == 0)
					{
						setAreaDataStartEndMarker(areaData);
					}				
				}
				directUserTowardsRoute = savedInstanceState.getBoolean("NavigateUser");
				closestRoutePoint = (LocationData)savedInstanceState.getParcelable("ClosestRoutePoint");
				
				
				isLocationSelected = savedInstanceState.getBoolean("IsLocationSelected");				
				selectedLocationPoint = (LocationPointData)savedInstanceState.getParcelable("SelectedLocationPoint");
				
				int zoomLevel = savedInstanceState.getInt("ZoomLevel");																				
				// getInt returns 0 for a missing key, so only a stored positive zoom is applied.
				if(zoomLevel > 0)
					mapController.setZoom(zoomLevel);
				
				SD_CARD_CAPTURED_IMG_DIR		= savedInstanceState.getString("SD_CARD_CAPTURED_IMG_DIR");
								
				newLocationPointData			= (LocationPointData)savedInstanceState.getParcelable("newLocationPointData");
				
				LocationData maCenterLocation = (LocationData)savedInstanceState.getParcelable("centerScreenLocation");					
				if(maCenterLocation != null)
				{
					// GeoPoint takes integer microdegrees, for example latitude 51.5 becomes
					// 51500000. The cast truncates toward zero.
					mapController.animateTo(new GeoPoint((int)(maCenterLocation.latitude*1E6), (int)(maCenterLocation.longitude*1E6)));
				}				
			}
			catch(Exception e)
			{
				
			}
		}
		else
		{
			Intent curIntent = getIntent();
			
			if(curIntent != null)
			{
				// On a fresh start, a location arriving in the intent is not marked for saving by
				// default.
				shouldSaveReceivedLocation = false;	
				
				setReceivedIntent(curIntent);
			}			
		}
	}	
	
	
	//Handling the intents in case the ACTIVITY IS ALREADY STARTED. 
	public void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
				
		Bundle b = intent.getExtras();			
		
		try
		{
			if(b != null)
			{
				// This overwrites any previous selection, with null when the extra is absent.
				selectedLocationPoint = (LocationPointData)b.getParcelable("SMS_LocationPointData");
				if(selectedLocationPoint != null)
				{
					receivedIntent = intent;
					showDialog(8);
					
				}
				else
				{
					RouteData routeData = (RouteData)b.getParcelable("RouteData");
					
					if(routeData != null)
					{							
									// The dialog is indeterminate and cannot be cancelled. It
									// closes only when the loader thread sends message 0.
									progressDialog = ProgressDialog.show(this, "Loading route", "Please wait..", true, false);
									// The flag is set before the thread starts, so it is already
									// true whenever the thread is running.
									isRouteLoading = true;
									loadRouteThread = new LoadRouteDataThread(routeData);
									loadRouteThread.start();							
					}
					else
					{
						AreaData areaData = (AreaData)b.getParcelable("AreaData");
						if(areaData != null)
						{							
										progressDialog = ProgressDialog.show(this, "Loading area", "Please wait..", true, false);
										isAreaLoading = true;
										loadAreaThread = new LoadAreaDataThread(areaData);
										loadAreaThread.start();							
						}
						else
						{
							ArrayList<LocationPointData> mapLocDataPoints = intent.getParcelableArrayListExtra("LocationsData");
							if(mapLocDataPoints != null)
							{
								displayLocations(mapLocDataPoints);	
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}		
	}	
		
	
	
}

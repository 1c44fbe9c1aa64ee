/*
 * Shows a drawing view of marked GPS locations and lets the user add, save, reset or text them,
 * using the activity's menu, dialogs and back key. onStart registers a GPS location listener, a
 * GPS status listener and an orientation sensor listener, and onStop removes them; the resulting
 * fix status in lastGpsStatus decides whether a new point may be taken from the last known fix. A
 * partly filled point in newLocationPointData moves between the add-location dialog, the category
 * dialog, the camera result and the saved instance state until Accept hands it to the DrawPoints
 * view. Points stay in that view until the Save menu item writes them to the SQLite database
 * opened in onCreate and closed in onDestroy. Categories come from the same database.
 */
package com.brireRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class MarkLocationsActivity extends Activity implements LocationListener, GpsStatus.Listener
{
    /**
     * Dialog ids passed to showDialog. Android calls onCreateDialog only the first time an id is
     * shown, then reuses the dialog and calls onPrepareDialog before each showing.
     */
    public static final int DIALOG_ADD_LOCATION_POINT = 6;
    public static final int DIALOG_ADD_CATEGORY = 7;
    public static final int DIALOG_EXIT_LOCATION_DRAWER_QUESTION = 14;    
    public static final int DIALOG_RESET_LOCATIONS_QUESTION = 17;
    public static final int DIALOG_FREE_VERSION=1001;
    
    /**
     * Menu item ids that onPrepareOptionsMenu adds and onOptionsItemSelected dispatches on.
     */
    private static final int DrawPoints_AddLocation = 20;
    private static final int DrawPoints_AddCoordinates = 21;
    private static final int DrawPoints_SavePoints = 22;
    private static final int DrawPoints_Reset = 23;
    private static final int DrawPoints_SendViaSMS = 24;

	// satellite counts, volatile since the GPS thread runs asynchronously
	public volatile int totalSatCount = 0, usedSatCount = 0;
	
	/**
	 * Content view of the activity, whose locationPoints, pointOffsets and saved index are read by
	 * the menu, the save action, the back key and the instance state methods.
	 */
	private DrawPoints pointsDrawer;
	// dialog views
	private ArrayAdapter locationCategoriesAdapter;
	/**
	 * Category spinner inside the add-location dialog. It is looked up again and refilled after a
	 * category is added.
	 */
	private Spinner spinnerLocationCategories;
	/**
	 * Fields of the add-location dialog. They stay null until that dialog is first created, which
	 * is why onPrepareDialog checks them.
	 */
	private EditText et_locationName, et_locationDescription;
	private EditText et_locationCategoryName, et_locationCategoryDesc;
	
	/**
	 * Obtained in onCreate. The null checks in the start, stop and last-known methods keep them
	 * from failing when no location service is returned.
	 */
	private LocationManager locationManager;
	private SensorManager mSensorManager;
	/**
	 * Orientation sensor. It stays null when there is no sensor manager or no such sensor.
	 */
	private Sensor sensor = null;
	/**
	 * Latest azimuth, pitch and roll array from onSensorChanged, handed out by getSensorValues. It
	 * is null until the first sensor event arrives.
	 */
	private float[] sensorValues = null;
	
	// relative screen density
	private float density = 1.0f; 
	
	/**
	 * Last GPS status. It is -1 while updates are stopped and LocationProvider.AVAILABLE after any
	 * fix; otherwise it holds the value passed to onStatusChanged. Only AVAILABLE enables New
	 * location and SMS.
	 */
	public volatile int lastGpsStatus = -1;
	/**
	 * Keeps the event's own value array instead of copying it, so readers get whatever array the
	 * last event carried.
	 */
	private final SensorEventListener mListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			sensorValues = event.values;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};

	/**
	 * Writable database opened in onCreate and closed in onDestroy. It is used for categories, the
	 * location count and saving points.
	 */
	public SQLiteDatabase dataBase;
	private DataBaseInterface databaseInterface;
    /**
     * Request codes that let onActivityResult tell a camera result from a coordinate-entry result.
     */
    private static final int ADD_COORDINATES_CODE = 2;
    // captured image from camera
    private String SD_CARD_CAPTURED_IMG_DIR = "";
    /**
     * Becomes true only after a camera photo has been decoded and shown. A new point or a new
     * capture clears it, and the Accept button reads it to decide whether to attach the image path
     * and bitmap.
     */
    private boolean isImageCaptured = false;
    private ImageView imageViewCamera;
    private static final int TAKE_PICTURE_WITH_CAMERA_CODE = 1;
    /**
     * Scaled and rotated preview of the captured photo, shown in imageViewCamera and stored in the
     * point as tmpImage.
     */
    private Bitmap camera_decodedBitmap = null;    
    
    /**
     * Point currently being edited. addNewLocation creates it, the dialogs fill it, and it
     * survives the switch to the category dialog and a saved instance state.
     */
    private LocationPointData newLocationPointData=null;
	/**
	 * Categories in the same order as the spinner entries, so a spinner position indexes this list
	 * directly to get a categoryID.
	 */
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();
	/**
	 * Kept as fields so the click listeners can dismiss the dialog that owns them.
	 */
	private Dialog dialogLocationPoint, dialogCategory, dialogFreeVersion;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		// apiLevel stays -1 if the SDK string cannot be parsed, which counts as below 11, so the
		// title bar is removed in that case too.
		int apiLevel=-1;
		try {
			apiLevel = new Integer(Build.VERSION.SDK).intValue();
		} catch(Exception e) {}

	    // requestWindowFeature only works before content is set, which is why setScreen runs last
	    // in onCreate.
	    if(apiLevel < 11)  {
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    }		
	    
    	// Requests the full screen
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// the screen orientation follows the sensor
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		
    	// get the screen density in order to take in account
    	// the different sizes of display densities of Android devices
    	density = getResources().getDisplayMetrics().density;

		// create a database
		databaseInterface = new DataBaseInterface(this);
		// The database stays open for the whole life of the activity and is closed in onDestroy.
		dataBase = databaseInterface.getWritableDatabase();

    	// The drawer must exist before setScreen makes it the content view and before any instance
    	// state restore writes its lists.
    	pointsDrawer = new DrawPoints( this);
    	locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	
		// instantiate the sensorManager
		mSensorManager = ((SensorManager)getSystemService(SENSOR_SERVICE));
		// if the default compass sensor is available, return it
		if (mSensorManager != null) {
			// getDefaultSensor returns null when the device has no orientation sensor. In that
			// case sensorValues simply never gets filled.
			sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		} 

		// Installs pointsDrawer as the whole screen; the window features requested above must
		// precede this call.
		setScreen();
    }



    /************** Activity methods/events ************************************/    
	
	// called used to change view
	private void setScreen()
	{
		setContentView( pointsDrawer);
	}
    
    /**
     * Pairs with onStop, so GPS and sensor updates only arrive while the activity is visible.
     */
    @Override
    protected void onStart() 
    {
		super.onStart();
		// start location service
		startLocationService();
		
		// start the sensor listener to get the sensor updates
		startSensorEventListener();
	}
   
    // called to stop the application
    @Override
    protected void onStop()
    {
    	super.onStop();
		// stopLocationService also sets lastGpsStatus back to -1 and zeroes the satellite counts.
		// After the activity comes back, New location and SMS stay disabled until a fresh fix or
		// status arrives.
		stopLocationService();
		stopSensorEventListener();
    }  
    
    // called to destroy the application
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		// This is the only place the database is closed, so any use of dataBase must happen before
		// destruction.
		dataBase.close();
	}
    
    
    /***************************** GPS and sensor listeners ********************************/


	/* called to request location updates
	 * @return true, if the location service has been started */
	public boolean startLocationService()
	{
		if( locationManager != null)
		{
			// start the location manager only if the GPS provider is selected
			try {
	 			// Uses the minimum time and distance from ApplicationSettings. Any exception from
	 			// registering is swallowed and reported by returning false.
	 			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 
	 				ApplicationSettings.gpsListenerMinTime, 
	 				ApplicationSettings.gpsListenerMinDistance, this);
	 			// The status listener feeds onGpsStatusChanged, which refreshes the satellite
	 			// counts.
	 			locationManager.addGpsStatusListener( this);
	 			return true;
			}
			catch(Exception e) { }
		}			
		return false;
	}
    
	/* called to stop the location updates */
	public void stopLocationService() 
	{
		if( locationManager != null)
		{
			locationManager.removeUpdates( this);
			locationManager.removeGpsStatusListener( this);
			// -1 marks that no status is known, which disables the GPS-dependent menu items.
			lastGpsStatus = -1;
		}
		
		totalSatCount = 0;
		usedSatCount = 0;
	}
	 
	/** LocationListener events **/
    public void onLocationChanged(Location location)
    {
    	// Any delivered fix counts as AVAILABLE, overriding an earlier non-available status from
    	// onStatusChanged.
    	lastGpsStatus = LocationProvider.AVAILABLE;
    }
    
    public void onProviderDisabled(String provider)
    {
    }
    
    public void onProviderEnabled(String provider)
    {
    }
    
    public void onStatusChanged(String provider, int status, Bundle extras) 
    {
		// The provider's raw status replaces the previous value. Anything other than AVAILABLE
		// disables new points and SMS.
		lastGpsStatus = status;
    }

    /** Other location and sensor methods **/

    public Location getLastKnownLocation()
    {
    	// Returns null when there is no location manager or no cached GPS fix, and every caller
    	// checks for that.
    	Location location = null;
		if( locationManager != null)
		{ 
			// ask the location manager for the location
			location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER);	
		}
		return location;
    }
    
	// GpsStatus.Listener events
	public void onGpsStatusChanged(int event)
	{
		try {
			if( locationManager != null)
			{
			    // Passing null makes getGpsStatus allocate a fresh GpsStatus on each event.
			    GpsStatus status = locationManager.getGpsStatus(null);
		        Iterable<GpsSatellite> satellites = status.getSatellites();
		        Iterator<GpsSatellite> sat = satellites.iterator();
		        
		        // Counts are built in locals and each volatile field is written once at the end.
		        // For example, 8 listed satellites with 5 used in the fix give totalSatCount 8 and
		        // usedSatCount 5. An exception leaves the previous counts in place.
		        int countTotal = 0, countUsed = 0;
				while (sat.hasNext()) 
				{
		        	GpsSatellite gpsSatellite = (GpsSatellite)sat.next();
		        	if( gpsSatellite.usedInFix() == true)
		        		countUsed++;
		            countTotal++;
		        }
		        
		        totalSatCount = countTotal;
		        usedSatCount = countUsed;
	        }
		} catch(Exception e) {}
	}    
    
    /* called to start the sensor listener */
    private void startSensorEventListener() 
    {
		// Registers with the fastest delivery rate, so sensorValues is replaced as often as the
		// sensor reports.
		if (mSensorManager != null) 
			mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /* called to stop the sensor listener */
    public void stopSensorEventListener() 
    {
		if (mSensorManager != null) 
			mSensorManager.unregisterListener(mListener);
    }
    
    /* @return the current sensor type */
    public Sensor getSensor() {
    	// Null when the device has no orientation sensor.
    	return sensor;
    }
    
    /* @return the current azimouth, pitch and roll values */
    public float[] getSensorValues() {
    	// May be null before the first sensor event.
    	return sensorValues;
    }
	

    /**************************** hardware state methods **********************************/

    /** Device rotation handling **/
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	// On any configuration change, such as a rotation, only the drawer's offsets are reset;
    	// its points are kept.
    	super.onConfigurationChanged(newConfig);
    	
    	// reset the offsets on rotation changes
    	pointsDrawer.resetOffsets();
    }    
	

    /** Instance state **/
    // called to save the points and the partially entered location
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putParcelableArrayList("LocPoints", pointsDrawer.locationPoints);
		// The keys written here must match the ones read in restoreInstanceState.
		savedInstanceState.putParcelableArrayList("xyPoints", pointsDrawer.pointOffsets);
		// The image path is kept so a camera result that arrives after the activity is recreated
		// can still find the file.
		savedInstanceState.putString("SD_CARD_CAPTURED_IMG_DIR", SD_CARD_CAPTURED_IMG_DIR);
		
		// save new location data
		savedInstanceState.putParcelable("newLocationPointData", newLocationPointData);
		
		// The superclass call adds the view state to the same bundle.
		super.onSaveInstanceState(savedInstanceState);
	}

	// called to restore saved state bundle
	public void onRestoreInstanceState (Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the drawer already exists when its lists are replaced.
		restoreInstanceState(savedInstanceState);
	}
	
	// called to restore saved state
	private void restoreInstanceState(Bundle savedInstanceState) 
	{
		// get the old points
		pointsDrawer.locationPoints = savedInstanceState.getParcelableArrayList("LocPoints");
		// Replaces the drawer's lists outright with the restored ones, including the offsets that
		// match each point.
		pointsDrawer.pointOffsets = savedInstanceState.getParcelableArrayList("xyPoints");
		// Restored path used by onActivityResult to read the photo back.
		SD_CARD_CAPTURED_IMG_DIR  = savedInstanceState.getString("SD_CARD_CAPTURED_IMG_DIR");
		// get new location with partially filled info
		newLocationPointData = savedInstanceState.getParcelable("newLocationPointData");
	}	  


	
    // add location layout
    public void addNewLocation(String locationName)
    {    	
    	// Both a non-available status and a missing last known fix lead to the same "No GPS"
    	// toast, and no dialog is opened.
    	if( lastGpsStatus == LocationProvider.AVAILABLE)
    	{
			LocationPointData lpd =  new LocationPointData(); 
			
			lpd.locationName = locationName;

			// asks for the current location and timestamp it
			Location location = getLastKnownLocation();
			if( location != null) {	
				lpd.longitude = location.getLongitude();
				lpd.latitude = location.getLatitude();
				lpd.height = location.getAltitude();
				// The timestamp comes from the device clock at the moment of adding, not from the
				// fix.
				lpd.time = System.currentTimeMillis();

				// The photo state is cleared before the dialog opens, so the new point does not
				// inherit the previous point's image. onPrepareDialog then copies the name into
				// the dialog.
				newLocationPointData = lpd;
      			// reset image captured flag
      			SD_CARD_CAPTURED_IMG_DIR = "";
      			isImageCaptured = false;
      			camera_decodedBitmap = null;
      			// The first showing creates the dialog, and every showing runs onPrepareDialog.
      			showDialog( DIALOG_ADD_LOCATION_POINT);	
			}
			else
				Toast.makeText(getApplicationContext(), "No GPS at the moment..", Toast.LENGTH_SHORT).show();
    	}
    	else
    		Toast.makeText(getApplicationContext(), "No GPS at the moment..", Toast.LENGTH_SHORT).show();
    }

	
	// add location dialog
	protected void onPrepareDialog( int id, Dialog dialog)
	{
		// add point dialog
		if( id == DIALOG_ADD_LOCATION_POINT) {
			// initialize views
			if( et_locationName != null && newLocationPointData != null)
				et_locationName.setText( newLocationPointData.locationName);
			
			// Text comes from newLocationPointData, so whatever was typed before switching to the
			// category dialog comes back.
			if( et_locationDescription != null && newLocationPointData != null)
				et_locationDescription.setText( newLocationPointData.locationDescription);
			
			// The image view exists only after the dialog was created. A preview appears only if a
			// photo was captured for the current point; otherwise the view is cleared.
			if( imageViewCamera != null)
			{
				// dialog has been already created before and the image instance has been allocated
				// it can be used directly 
				if( isImageCaptured == true && camera_decodedBitmap != null)
					imageViewCamera.setImageBitmap( camera_decodedBitmap);	
				else
					imageViewCamera.setImageBitmap( null);
			}
		}
		// add category dialog
		else if( id == DIALOG_ADD_CATEGORY) {
			// initialize views
			if( et_locationCategoryName != null) 
				et_locationCategoryName.setText("");
			// The category fields are emptied each time, so a cancelled earlier entry does not
			// reappear.
			if( et_locationCategoryDesc != null) 
				et_locationCategoryDesc.setText("");
		}
	}

    // creates the dialogs of the activity
  	protected Dialog onCreateDialog( int id)
  	{
  		// Stays null for any id not handled below, so Android shows nothing.
  		Dialog dialog = null;
  		
  		// add location dialog
  		if( id == DIALOG_ADD_LOCATION_POINT)
  		{
			// Built once per id. Per-showing values are set in onPrepareDialog because later
			// showDialog calls reuse this instance.
			dialogLocationPoint = new Dialog(this);
			dialogLocationPoint.requestWindowFeature( Window.FEATURE_NO_TITLE);			
			dialogLocationPoint.setContentView( R.layout.add_location);
			
	      	spinnerLocationCategories = (Spinner)dialogLocationPoint.findViewById( R.id.Spinner01);
	      	// Fills both the spinner and locationCategories from the database, keeping their order
	      	// aligned.
	      	initLocationCategories( spinnerLocationCategories);

	      	Button buttonAccept = (Button)dialogLocationPoint.findViewById( R.id.ButtonAccept);
	      	ImageButton buttonCaptureImage = (ImageButton)dialogLocationPoint.findViewById( R.id.imageButtonCamera);
	      	Button buttonAddCategory = (Button)dialogLocationPoint.findViewById( R.id.ButtonAddCategory);
	      	
	      	// When the dialog is created after a photo already exists, for example after
	      	// recreation, the preview is shown right away.
	      	imageViewCamera = (ImageView)dialogLocationPoint.findViewById( R.id.imageViewCamera);
	      	// dialog has been already created before and the image instance has been allocated
			// it can be used directly
			if( imageViewCamera != null && isImageCaptured == true && camera_decodedBitmap != null)
			{
				imageViewCamera.setImageBitmap( camera_decodedBitmap);
			}
	      	
	      	et_locationName = (EditText)dialogLocationPoint.findViewById( R.id.EditTextLocName);
	      	et_locationDescription = (EditText)dialogLocationPoint.findViewById( R.id.EditTextLocDescription);

	      	// adds the new category
	      	buttonAddCategory.setOnClickListener(new OnClickListener() {
	      		// Copies the typed name and description into newLocationPointData before
	      		// dismissing. onPrepareDialog then restores them when the add-location dialog
	      		// reopens after the category dialog.
	      		public void onClick(View v) {
	      			// dismiss the add point dialog and show add category dialog
	      			newLocationPointData.locationName = et_locationName.getText().toString();
	      			newLocationPointData.locationDescription = et_locationDescription.getText().toString();
	      			dialogLocationPoint.dismiss();
	      			showDialog( DIALOG_ADD_CATEGORY);	      			
	      		}	      		
	      	});

	      	// saves the point info
	      	buttonAccept.setOnClickListener(new OnClickListener() {
	      		public void onClick(View v) {
	      			try{
	      			// get the location category
	      			int position = spinnerLocationCategories.getSelectedItemPosition();
	      			// With no selected category, the spinner position is -1 (for example, when the
	      			// list is empty), or with no pending point, the click does nothing and the
	      			// dialog stays open.
	      			if( position < 0 || newLocationPointData == null)
	      				return;

	      			// get all the data and save it into the disk
	      			newLocationPointData.locationName = et_locationName.getText().toString();
	      			newLocationPointData.locationDescription = et_locationDescription.getText().toString();
	      			// Valid because locationCategories and the spinner share the same order.
	      			newLocationPointData.classID = locationCategories.get( position).categoryID;

	      			// check if an image has been already captured
	      			if( isImageCaptured == true)
	      			{
	      				// copy the img directory url into the new location point data
	      				newLocationPointData.imagePath = SD_CARD_CAPTURED_IMG_DIR;
	      				// The EXIF write runs only when the stored path is non-blank.
	      				newLocationPointData.tmpImage = camera_decodedBitmap;

	      				// if the image is not empty, add it
	      				if( SD_CARD_CAPTURED_IMG_DIR != null && SD_CARD_CAPTURED_IMG_DIR.trim().length() > 0)
	      					Utility.writeLocationEXIFData( newLocationPointData, SD_CARD_CAPTURED_IMG_DIR);
	      			}

	      			// The point goes into the drawer only. It reaches the database later through
	      			// the Save menu item.
	      			pointsDrawer.addPoint( newLocationPointData);
	      			Toast.makeText(getApplicationContext(), "Location added", Toast.LENGTH_SHORT).show();
	      			
	      		    // hide the virtual keyboard
	      		    InputMethodManager imm;
	      		    imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	      		    // Hides the keyboard that was open for the name field.
	      		    imm.hideSoftInputFromWindow( et_locationName.getWindowToken(), 0);
	      			}
	      			catch(Exception e){
	      				// On any exception the dialog stays open, so the user can retry.
	      				Toast.makeText(getApplicationContext(), "Location not saved", Toast.LENGTH_SHORT).show();
	      				return;
	      			}
	      			
		      		// The dialog is dismissed only on success.
		      		if( dialogLocationPoint != null)
		      			dialogLocationPoint.dismiss();
	      		}
	      	});
	      	
	    	if (buttonCaptureImage != null) {
	    		buttonCaptureImage.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) 
	    			{
	    				// The flag is cleared before the camera starts, so a cancelled capture
	    				// leaves no image attached.
	    				isImageCaptured = false; 
	    				
	    				// Get storage directory files
	    	            try {
	    	            	File sdCard = Environment.getExternalStorageDirectory();
	    	            	// Pictures go to a GPSExport/Pictures folder on external storage,
	    	            	// which is created if it is missing.
	    	            	String urlDir =	sdCard + File.separator + "GPSExport" + 
	    	            						File.separator + "Pictures";
	    	            	
	    	                File dir = new File( urlDir);
	    	                if (dir.exists() == false) {
	    	                    boolean created = dir.mkdirs();
	    	                    Log.d("File created: ", created + "");
	    	                }		                
	    	                // the file name is IMG_<current date and time>.jpg
	    	    			String dateTimeStr = Utility.getCurrentDateTimeString();
	    	    			// The path is stored in a field because onActivityResult reads the
	    	    			// photo back from this file.
	    	    			SD_CARD_CAPTURED_IMG_DIR = urlDir + File.separator + "IMG_" + dateTimeStr + ".jpg";

	    	    			Intent intenet = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	    			// EXTRA_OUTPUT tells the camera app where to write the full-size
	    	    			// picture, and that file is decoded on return.
	    	    			intenet.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File( SD_CARD_CAPTURED_IMG_DIR)));
	    	    			startActivityForResult(intenet, TAKE_PICTURE_WITH_CAMERA_CODE);	          				
	    	            }
	    	            catch(Exception e) {
	    	            	// Any failure, such as no camera app or no storage, only shows a
	    	            	// toast.
	    	            	Toast.makeText(getApplicationContext(), "Camera could not be started", Toast.LENGTH_SHORT).show();
	    	            }
	    			}
	      	  	});	    		
	    	}
	    	
			// clear location name button
			Button buttonClearLocName = (Button)dialogLocationPoint.findViewById( R.id.buttonClearLocName);
			// Clearing the name touches only the field; newLocationPointData keeps its value until
			// Accept or the category switch copies the field back.
			if( buttonClearLocName != null) {
				buttonClearLocName.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) {
	    				if( et_locationName != null) {
	    					et_locationName.setText("");
	    					et_locationName.invalidate();
	    				}
	    			}
	    		});
			}
			
			// clear location info
			Button buttonClearLocInfo = (Button)dialogLocationPoint.findViewById( R.id.buttonClearLocInfo);
			// Clearing the description works the same way as clearing the name.
			if( buttonClearLocInfo != null) {
				buttonClearLocInfo.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) {
	    				if( et_locationDescription != null) {
	    					et_locationDescription.setText("");
	    					et_locationDescription.invalidate();
	    				}
	    			}
	    		});
			}	      	
	      	
          	// The Dialog that was built is returned, so Android manages it under this id.
          	dialog = dialogLocationPoint;
  		}
  		// add category dialog
  		else if ( id == DIALOG_ADD_CATEGORY)
  		{
  			// A new category dialog whose fields are emptied by onPrepareDialog before each
  			// showing.
  			dialogCategory = new Dialog(this);
  			
  			dialogCategory.requestWindowFeature( Window.FEATURE_NO_TITLE);
  			dialogCategory.setContentView( R.layout.add_category);
  			
  			// These fields are read by the OK listener and cleared in onPrepareDialog.
  			et_locationCategoryName = (EditText)dialogCategory.findViewById( R.id.EditTextCategoryName);
  			et_locationCategoryDesc = (EditText)dialogCategory.findViewById( R.id.EditTextCategoryDescription);
  			Button buttonOK = (Button)dialogCategory.findViewById( R.id.ButtonOK);
  			Button buttonCancel = (Button)dialogCategory.findViewById( R.id.ButtonCancel);
  			
  			// makes sure that the the name field is not empty
  			buttonOK.setOnClickListener(new OnClickListener() {
  				// Only a non-blank name is accepted; the description may be empty.
  				public void onClick(View v)
  				{
  					// trim the name in order to check if a category name has been entered
  					if( et_locationCategoryName.getText().toString().trim().length() == 0)
  					{
  						// The dialog stays open so a name can be entered.
  						Toast.makeText(getApplicationContext(), "You must enter category name!", Toast.LENGTH_SHORT).show();
  					}
  					else
  					{
  						// add category to database
  						DataBaseInterface.addLocationCategoryToDB( dataBase, et_locationCategoryName.getText().toString(), 
  											et_locationCategoryDesc.getText().toString());
  						// update the categories
  						spinnerLocationCategories = (Spinner)dialogLocationPoint.findViewById( R.id.Spinner01);
  				      	// Reloads the categories from the database so the spinner includes the one
  				      	// just added, then selects the last entry.
  				      	initLocationCategories( spinnerLocationCategories);
  					    // hide the virtual keyboard
  					    InputMethodManager imm;
  					    imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
  					    imm.hideSoftInputFromWindow( et_locationCategoryName.getWindowToken(), 0);
  				      	// set the currently entered category
  				      	spinnerLocationCategories.setSelection( spinnerLocationCategories.getCount() - 1);
  				      	
  				      	// dismiss the add category dialog and show add location dialog
  				      	dialogCategory.dismiss();
  				      	// After the category dialog is dismissed, the add-location dialog is shown
  				      	// again with its earlier text restored by onPrepareDialog.
  				      	Toast.makeText(getApplicationContext(), "Category added", Toast.LENGTH_SHORT).show();
  				      	showDialog( DIALOG_ADD_LOCATION_POINT);
  					}
  				}		
  			});
  			
  			// Cancel adds nothing but, like OK, returns to the add-location dialog.
  			buttonCancel.setOnClickListener(new OnClickListener() {
  				public void onClick(View v) {
  				    // hide the virtual keyboard
  					    InputMethodManager imm;
  					    imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
  					    imm.hideSoftInputFromWindow( et_locationCategoryName.getWindowToken(), 0);
  				      	// dismiss the add category dialog and show add location dialog
  				     dialogCategory.dismiss();
  				     showDialog( DIALOG_ADD_LOCATION_POINT);
  				}
  			});
  			dialog = dialogCategory;
  		}
  		// exiting question dialog
  		else if ( id == DIALOG_EXIT_LOCATION_DRAWER_QUESTION)
  		{
    		// Item 0 is "Yes" and finishes the activity. "No" only closes the list dialog.
    		String question = "Locations are not saved! Exit anyway?";
    		final CharSequence[] items = {"Yes", "No"};
    		AlertDialog.Builder builder = new AlertDialog.Builder( MarkLocationsActivity.this);
    		builder.setTitle( question);
    		builder.setItems( items, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {
    				// finish the activity
					if( item == 0)
					{
						finish();
					}        				
    			}
    		});
    		dialog = builder.create();    		
        }
  		// reset locations dialog
  		else if ( id == DIALOG_RESET_LOCATIONS_QUESTION)
  		{
    		// Item 0 clears the drawer's points; "No" leaves them.
    		String question = "Reset locations. Are you sure?";
    		final CharSequence[] items = {"Yes", "No"};
    		AlertDialog.Builder builder = new AlertDialog.Builder( MarkLocationsActivity.this);
    		builder.setTitle( question);
    		builder.setItems( items, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {
					if( item == 0) {
						// reset the locations
						pointsDrawer.reset();
					}        				
    			}
    		});
    		dialog = builder.create();    		
        }
  		// free version dialog
  		else if ( id == DIALOG_FREE_VERSION)
        {
			// Informs the user about the saved-location limit; OK just dismisses it.
			dialogFreeVersion = new Dialog(this);
			dialogFreeVersion.requestWindowFeature( Window.FEATURE_NO_TITLE);
			dialogFreeVersion.setContentView( R.layout.free_version4);
			dialogFreeVersion.setTitle("GPS venture");
			
      	Button buttonOK = (Button)dialogFreeVersion.findViewById( R.id.button1);
      	final TextView tv_message = (TextView)dialogFreeVersion.findViewById( R.id.textView_Message);
      	
			// Shown by the save action when the database already holds 100 or more locations.
			String message = "Free version allows up to 100 saved locations.";
			tv_message.setText( message);    			
			
      	buttonOK.setOnClickListener(new OnClickListener() {
      		public void onClick(View v) {
      			// close the dialog
      			dialogFreeVersion.dismiss();
      		}
      	});
			dialog = dialogFreeVersion;
        }
        
        // The dialog for the matched id, or null.
        return dialog;
  	}

	// fills the category spinner with the categories from the database
	public boolean initLocationCategories( Spinner spinnerLocationCategories)
	{
		// clear the previous list of categories
		locationCategories.clear();
		// get a list with the location categories
		ArrayList<LocationCategory> _locationCategories= DataBaseInterface.getLocationCategories( dataBase);
		// On null, the old list has already been cleared but the spinner keeps its previous
		// adapter, and false is returned.
		if( _locationCategories == null)
			return false;
		else
			locationCategories = _locationCategories;

		// Names are copied in list order, so spinner position i is category i. An empty list gives
		// an empty spinner.
		CharSequence charSequenceLocationCategories[] = new CharSequence[ locationCategories.size()];		
		for(int i=0; i<charSequenceLocationCategories.length; i++) {
				charSequenceLocationCategories[i] = locationCategories.get(i).categoryName;
		}
		
		locationCategoriesAdapter = new ArrayAdapter( this, android.R.layout.simple_spinner_dropdown_item, charSequenceLocationCategories);
		spinnerLocationCategories.setAdapter( locationCategoriesAdapter);
		
		return true;
	}

    /**
     * Returns true with no items, because onPrepareOptionsMenu rebuilds all items each time the
     * menu opens.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem menuItem;
		// Clearing and rebuilding lets the items reflect the current point counts and GPS status.
		menu.clear();
    	// saved points < added points
		if( pointsDrawer.getNumberOfLocationPoints() > 0)
		{
			// if there are some unsave locations, add the save options
			int locToSaveCount = pointsDrawer.getNumberOfLocationPoints()-pointsDrawer.lastSavedPointIndex;
			if( locToSaveCount > 0) {
				if( locToSaveCount == 1)
					menuItem = menu.add( 0, DrawPoints_SavePoints, 0, "Save location");
				else
					menuItem = menu.add( 0, DrawPoints_SavePoints, 0, "Save locations");
				menuItem.setIcon(R.drawable.ic_menu_save);
			}
			
			// reset the locations
			menu.add( 0, DrawPoints_Reset, 0, "Reset").setIcon( R.drawable.view_refresh);
		}
    	
		// add a new location
        menuItem = menu.add( 0, DrawPoints_AddLocation, 0, "New location");
        // if there is gps fix, new location is enabled
        if( lastGpsStatus == LocationProvider.AVAILABLE)
        	menuItem.setEnabled(true);
        else
        	menuItem.setEnabled(false);
        // New location is always listed but disabled without an AVAILABLE status.
        menuItem.setIcon( R.drawable.red_flag);

        // add coordinates
        menu.add( 0, DrawPoints_AddCoordinates, 0, "Add coordinates").setIcon( R.drawable.note2);
        
		// send a location via sms
        menuItem = menu.add( 0, DrawPoints_SendViaSMS, 0, "SMS");
        // SMS follows the same GPS rule as New location.
        menuItem.setIcon( android.R.drawable.sym_action_email);
        // if there is gps fix, sms is enabled
        if( lastGpsStatus == LocationProvider.AVAILABLE)
        	menuItem.setEnabled(true);
        else
        	menuItem.setEnabled(false);        
        
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;		        
        switch (item.getItemId())
        {
        case DrawPoints_AddLocation:
        	// The default name numbers the new point after the current count; for example, 4
        	// points give "Location 5".
        	int locationNameIndex = pointsDrawer.locationPoints.size() + 1;
			String locationName = "Location " + locationNameIndex;
			
      		addNewLocation( locationName);
      		handled = true;
            break;
	        
        case DrawPoints_AddCoordinates:
       		locationNameIndex = pointsDrawer.locationPoints.size() + 1;
    		locationName = "Location " + locationNameIndex;
    		
        	addLocationCoordinates( locationName);
            handled = true;
            break;
            
        case DrawPoints_SavePoints:

        	// The count covers only the locations already stored, not the batch about to be
        	// written.
        	if( DataBaseInterface.getLocationsCount( dataBase) < 100)
        	{
	            // Passes the full point list together with the drawer's last saved index.
	            boolean appendLocations = DataBaseInterface.saveLocations( dataBase, pointsDrawer.locationPoints, pointsDrawer.getLastSavedPointIndex());
	            if( appendLocations == true) {
	            	String message = "Location";
	            	// The plural is chosen before the index moves. For example, 5 points with
	            	// index 3 give "Locations saved!".
	            	if( pointsDrawer.locationPoints.size() - pointsDrawer.getLastSavedPointIndex() > 1)
	            		message = message + "s";
	            	message = message + " saved!";
	            	// Marks every current point as saved, so the save item and the back-key prompt
	            	// go away until new points are added.
	            	pointsDrawer.setLastSavedPointIndex( pointsDrawer.locationPoints.size());
	            	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	            }
	            else
	            	Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
        	}
        	else
        	{
        		showDialog( DIALOG_FREE_VERSION);
        	}

        	handled = true;
            break;                
            
        case DrawPoints_Reset:
        	// Reset goes through a confirmation dialog rather than clearing at once.
        	showDialog( DIALOG_RESET_LOCATIONS_QUESTION);
        	
            handled = true;
            break;
              
        case DrawPoints_SendViaSMS:
        	// The SMS screen receives a point built from the last known fix.
        	intent = new Intent(this, SendLocationViaSMS_Activity.class);
        	
			Location location = getLastKnownLocation();			
        	// With no cached fix, a toast replaces the SMS screen. The item is still consumed.
        	if( location == null) {
        		Toast.makeText(getApplicationContext(), "No GPS at the moment..", Toast.LENGTH_SHORT).show();
        		handled = true;
        		break;
        	}
        	// Only the name, coordinates and height are filled here, with no timestamp.
        	LocationPointData lpd = new LocationPointData();
        	lpd.locationName = "Location";
        	lpd.longitude = location.getLongitude();
        	lpd.latitude = location.getLatitude();
        	lpd.height = location.getAltitude();
        	intent.putExtra("LocationData", lpd);
            startActivity( intent);        	
            handled = true;
        	break;        	
        }
        return handled;        
    }
    
    
    public void addLocationCoordinates(String locationName)
    {
		// Clears the photo state so no earlier image carries over to this point.
		camera_decodedBitmap = null;
		// reset the paths to the image capture data
		SD_CARD_CAPTURED_IMG_DIR = "";
		isImageCaptured = false;
		
		LocationPointData lpd =  new LocationPointData(); 
	
		lpd.locationName = locationName;

		// asks for the current location and timestamp it
		Location location = getLastKnownLocation();
		// Without a fix, the coordinates keep LocationPointData's defaults, but the time is still
		// set.
		if( location != null) {	
			lpd.longitude = location.getLongitude();
			lpd.latitude = location.getLatitude();
			lpd.height = location.getAltitude();
		}
		lpd.time = System.currentTimeMillis();

		Intent intent = new Intent( this, AddCoordinatesActivity.class);
		// SINGLE_TOP reuses an AddCoordinatesActivity already at the top instead of stacking
		// another one.
		intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The edited point comes back through onActivityResult under ADD_COORDINATES_CODE.
		intent.putExtra("LocationPointData", lpd);
		startActivityForResult( intent, ADD_COORDINATES_CODE);    	
    } 
    
    
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult( requestCode, resultCode, data);

    	if( requestCode == TAKE_PICTURE_WITH_CAMERA_CODE)
    	{
        	// A non-OK result, such as a cancelled capture, is only logged; isImageCaptured stays
        	// false from when the capture began.
        	if( resultCode == Activity.RESULT_OK)
        	{
        		try
        		{
                    File file = new File( SD_CARD_CAPTURED_IMG_DIR);
        			// Decodes with a size target of 50 density-independent pixels; for example,
        			// density 2.0 gives 100.
        			camera_decodedBitmap = Utility.decodeBitmapFile( file, (int)(50f * density));
        			if( camera_decodedBitmap != null)
        			{
        				Utility util = new Utility();
        				// The rotation value from Utility selects the turn applied to the preview.
        				int rotation = util.getRotation( this);
    
        				int w = camera_decodedBitmap.getWidth();
        				int h = camera_decodedBitmap.getHeight();
        				
        				// rotate the camera_decodedBitmap according to the device rotation
        				Matrix mtx = new Matrix();
        				// Value 0 turns the preview +90°, 1 leaves it, 2 turns it -90° and 3 turns
        				// it 180°. Any other value keeps the identity matrix.
        				if( rotation == 0)
        					mtx.postRotate(90);
        				else if( rotation == 1)
        					;
        				else if( rotation == 2)
        					mtx.postRotate(-90);
        				else if( rotation == 3)
        					mtx.postRotate(180);
        				// Returns a rotated copy of the full bitmap, with filtering enabled for
        				// smoother scaling.
        				camera_decodedBitmap = Bitmap.createBitmap( camera_decodedBitmap, 0, 0, w, h, mtx, true);
        				imageViewCamera.setImageBitmap( camera_decodedBitmap);
        				// Set only after the preview is shown, so a failed decode or an exception
        				// leaves no image attached.
        				isImageCaptured = true;
        			}
                } catch (Exception e) 
                {
                	e.printStackTrace();
                }	        			
        	}        		
        	else
    			Log.i("Camera", "Result code was " + resultCode);        		
    	}
    	else   	
    	{
    		try
    		{
	    		// Any other request code or a non-OK result is ignored, as is any exception,
	    		// including a null data intent.
	    		if( requestCode == ADD_COORDINATES_CODE && resultCode == Activity.RESULT_OK)
	    		{
	    			// AddCoord_Result 1 adds the returned point. Any other value, including the
	    			// default 0 when the extra is missing, adds nothing.
	    			int addCooridnatesCode = data.getIntExtra("AddCoord_Result", 0);
	    			// add point code
	        		if( addCooridnatesCode == 1)
	        		{
	        			// get the point data
	        			LocationPointData lpd = (LocationPointData)data.getParcelableExtra("LocationPointData");
	        			if( lpd != null) {
	        				// Added to the drawer only; it is saved later through the menu.
	        				pointsDrawer.addPoint( lpd);
	        				Toast.makeText( getApplicationContext(), "Location added", Toast.LENGTH_SHORT).show();
	        			}
	        		}
	    		}	    		
    		} catch( Exception e)
    		{}
    	}
    }    
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event)
    {
    	// Keys other than Back go to the default handling.
    	boolean keyHandled = false;
    	
    	// pressing the back key
    	if( keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// if there are unsaved location points. Show a dialog
			if( pointsDrawer.getNumberOfLocationPoints() > pointsDrawer.getLastSavedPointIndex())
				showDialog( DIALOG_EXIT_LOCATION_DRAWER_QUESTION);
			else
				finish();
			// Back is always consumed: it asks first when there are unsaved points, otherwise it
			// finishes at once.
			keyHandled = true;
    	}
    	else
    		keyHandled = super.onKeyDown( keyCode, event);

    	return keyHandled;
    }  

}

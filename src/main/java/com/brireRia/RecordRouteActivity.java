/*
 * Records a route on screen while a bound background service collects the location data, and lets
 * the user save the route or drop marker points along it. The activity shows a DrawRoute view,
 * starts DrawRouteService, and binds to it. Once connected, it reads the service's points,
 * markers, distance and timing to set up the menu, to build RouteData for SaveRouteActivity, and
 * to store markers (with an optional camera photo) through DataBaseInterface. The activity's
 * managed dialogs are keyed by int IDs and chain into each other through showDialog.
 * mRouteDrawerService stays null until the binding completes, so each use checks it first.
 */
package com.brireRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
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

public class RecordRouteActivity extends Activity 
{
	/**
	 * Explicit component used for startService and stopService. Binding targets the same service
	 * by class, so the service is both started and bound, and only stopService ends it after the
	 * activity unbinds.
	 */
	public static final ComponentName ROUTE_SERVICE_COMPONENT = new ComponentName("com.brireRia","com.brireRia.DrawRouteService");
	
	/**
	 * Dialog IDs passed to showDialog must be unique among themselves. The DrawRoute_* menu item
	 * IDs are a separate namespace, so equal numeric values do not clash.
	 */
	public static final int DIALOG_DRAWING_TYPE_ID = 1;
	public static final int DIALOG_ADD_LOCATION_POINT = 6;
	public static final int DIALOG_ADD_CATEGORY = 7;
	
	public static final int DIALOG_EXIT_ROUTE_DRAWER_QUESTION = 13;
	public static final int DIALOG_QUIT_ROUTE_DRAWER_QUESTION = 14;
	public static final int DIALOG_ROUTE_SAVED_QUESTION = 15;
	public static final int DIALOG_RESET_ROUTE_QUESTION = 16;

	public static final int DIALOG_FREE_VERSION = 1001;
	
	/**
	 * Opened writable in onCreate and closed in onDestroy; every DataBaseInterface static call in
	 * this activity goes through this handle.
	 */
	public  SQLiteDatabase  dataBase;
	
	private Dialog dialogCategory;
	private Dialog dialogLocationPoint;
	private Dialog dialogFreeVersion;
	
	
	private SensorManager mSensorManager;
	private Sensor sensor = null;
	/**
	 * Latest event.values from the orientation sensor, assigned by mListener. It stays null until
	 * the first sensor event arrives.
	 */
	private float[] sensorValues = null;

	/**
	 * Screen density, used to scale the photo thumbnail target: 50*density, so density 2.0 asks
	 * for about 100 pixels.
	 */
	private float density = 1f; 
	
	private DataBaseInterface databaseInterface;
	private DrawRouteService mRouteDrawerService = null;
	/**
	 * Set when a successful save result arrives before the service binding exists.
	 * onServiceConnected then copies it into the service's isRouteSaved and clears it.
	 */
	private boolean isRouteSavedPending = false;
	/**
	 * Guards unbindService so that it runs only after a bind and only once. Unbinding a connection
	 * that is not bound throws IllegalArgumentException.
	 */
	private boolean isRouteServiceBound = false; 
	
	private  EditText et_locationCategoryDesc;
	private  EditText et_locationCategoryName;
	private EditText et_locationName;
	private EditText et_locationDescription;
	private  Spinner spinnerLocationCategories;
	public ProgressDialog progressDialog;
	private ArrayAdapter locationCategoriesAdapter;
	
	private ImageView imageViewCamera;
	private DrawRoute routeDrawer;
	
	/**
	 * Point and drawing offset waiting for the add-location dialog. Both are set by
	 * show_AddLocationDialog and consumed by the Accept handler.
	 */
	private LocationPointData newLocationPointData = null;
	private LogicPoint newLocationOffsetData = null;
	
	
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();
	
	
	/**
	 * Thumbnail decoded from the captured photo and rotated in onActivityResult; it is attached to
	 * the marker only while isImageCaptured is true.
	 */
	private Bitmap camera_decodedBitmap = null;
	
	/**
	 * Holds the full path of the JPEG file that is handed to the camera app, not just a directory;
	 * it is empty when no capture has been started for the current marker.
	 */
	private String SD_CARD_CAPTURED_IMG_DIR = "";
	private boolean isImageCaptured = false;
	
	
	/**
	 * Sets up the window, sensor and database before startRouteService calls setContentView.
	 * Window features must be requested before content is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Build.VERSION.SDK is a string. If parsing fails, sdkVersion stays -1, which is below 11,
		// so the title bar is still removed.
		int sdkVersion = -1;
		try
		{
			sdkVersion = new Integer(Build.VERSION.SDK).intValue();
		}
		catch (Exception ex) {}
		
		if(sdkVersion<11)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		// "sensor" is the value of Context.SENSOR_SERVICE. The orientation sensor obtained here
		// may be null on a device without one.
		mSensorManager = (SensorManager)getSystemService("sensor");
		if(mSensorManager!=null)
		{
			sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
		
		density = getResources().getDisplayMetrics().density;

		databaseInterface = new DataBaseInterface(this);
		dataBase = databaseInterface.getWritableDatabase();
		
		// Restores the photo path and pending point so a camera result that arrives after the
		// activity was recreated can still find its file and target point.
		if (savedInstanceState != null) 
		{
			SD_CARD_CAPTURED_IMG_DIR = savedInstanceState.getString("SD_CARD_CAPTURED_IMG_DIR");
			newLocationPointData = savedInstanceState.getParcelable("newLocationPointData");
		}
		
		startRouteService();
	}
	
	/**
	 * Saves the two values that onCreate restores. This matters when the activity is destroyed
	 * while the camera app is in front.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("SD_CARD_CAPTURED_IMG_DIR", SD_CARD_CAPTURED_IMG_DIR);
		savedInstanceState.putParcelable("newLocationPointData", newLocationPointData);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	
	//Start route drawing service
	private void startRouteService()
	{
		// A new DrawRoute view is created on each call and becomes the content view; the service
		// is attached to it later, in onServiceConnected.
		routeDrawer = new DrawRoute(this);
		setContentView(routeDrawer);
		
		// Asks for the rendering mode only when DrawRouteService.isServiceRunning is false, that
		// is, when no recording service is already running.
		if(!DrawRouteService.isServiceRunning)
		{
			showDialog(DIALOG_DRAWING_TYPE_ID);
		}
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(ROUTE_SERVICE_COMPONENT);
		// Starting the service before binding keeps it alive after this activity unbinds in
		// onDestroy. A service created only by BIND_AUTO_CREATE would stop once unbound.
		startService(serviceIntent);
		doBindRouteRecordService();
	}
	
	//Stop route drawing service
	private void stopRouteService()
	{
		// Stops location updates, unbinds, clears shouldSaveRoute, then stops the service. The
		// service reference is still usable after unbinding, because onServiceDisconnected is not
		// called for an explicit unbind.
		if(mRouteDrawerService!=null)
		{
			mRouteDrawerService.stopLocationService();
		}
		doUnbindRouteService();
		
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(ROUTE_SERVICE_COMPONENT);
		if(mRouteDrawerService!=null)
		{
			mRouteDrawerService.shouldSaveRoute = false;
		}
		stopService(serviceIntent);
		
	}
	
	/**
	 * The binder cast works only because the service runs in this process and returns its own
	 * ServiceBinder. On connect, the service is handed to the view, location updates start, and a
	 * pending saved flag is applied.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
	  public void onServiceConnected(ComponentName className, IBinder binder) 
	  {
		  mRouteDrawerService = ((DrawRouteService.ServiceBinder) binder).getService();
		  if(mRouteDrawerService!=null)
		  {
			  routeDrawer.setRouteDrawerService(mRouteDrawerService);
		      mRouteDrawerService.startLocationService();
		      if(isRouteSavedPending)
		      {
		    	  mRouteDrawerService.isRouteSaved = true;
		    	  isRouteSavedPending = false;
		      }
		  }
	  }
	
	  // Called only when the service's process dies unexpectedly, not after unbindService; later
	  // menu and key handling then see a null service.
	  public void onServiceDisconnected(ComponentName className) 
	  {
	    mRouteDrawerService = null;
	    Toast.makeText(RecordRouteActivity.this, "Disconnected from service", Toast.LENGTH_SHORT).show();
	  }
	};
	
	
	//Bind activity to service - connect to service
	private void doBindRouteRecordService() 
	{
		Log.d("Service","Binding service..");
		bindService(new Intent(this, DrawRouteService.class), mConnection, Context.BIND_AUTO_CREATE);
		isRouteServiceBound = true;
	}
	
	private void doUnbindRouteService() 
	{
	    if (isRouteServiceBound) 
	    {
	      // Detach our existing connection.
	      unbindService(mConnection);
	      isRouteServiceBound = false;
	    }
	}
	
	/**
	 * Registered in onStart and removed in onStop, so orientation events at the fastest rate
	 * arrive only while the activity is visible.
	 */
	private void startSensorEventListener()
	{
		if(mSensorManager!=null)
		{
			mSensorManager.registerListener(mListener,sensor,SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	
	public void stopSensorEventListener()
	{
		if(mSensorManager!=null)
		{
			mSensorManager.unregisterListener(mListener);
		}
	}
	
	public Sensor getSensor() 
	{
		return sensor;
	}


	/**
	 * May return null before the first sensor event, or when the device has no orientation sensor,
	 * so callers must handle null.
	 */
	public float[] getSensorValues() 
	{
		return sensorValues;
	}
	
	private final SensorEventListener mListener = new SensorEventListener() 
	{
	    public void onSensorChanged(SensorEvent event) 
	    {
	    	sensorValues = event.values;        
	    }
	    public void onAccuracyChanged(Sensor sensor, int accuracy) 
	    {
	    }
	};
	
	
	/**
	 * Clears any photo from a previous marker before showing the dialog. onCreateDialog builds the
	 * dialog only the first time; onPrepareDialog runs on every show.
	 */
	public void show_AddLocationDialog(LocationPointData locationPointData,LogicPoint locationOffset)
	{
		SD_CARD_CAPTURED_IMG_DIR = "";
		camera_decodedBitmap = null;
		isImageCaptured = false;
		
		newLocationPointData = locationPointData;
		newLocationOffsetData = locationOffset;
		showDialog(DIALOG_ADD_LOCATION_POINT);
	}
	
	
	/**
	 * Refreshes the reused dialog instances before each show. The location dialog is refilled from
	 * newLocationPointData and the current photo. The category dialog is emptied.
	 */
	@Override
	protected	void	onPrepareDialog(int	id,	Dialog	dialog)
	{
		boolean needNewLocationCategory = false;
		if(id == DIALOG_ADD_LOCATION_POINT)
		{
			if(et_locationName!=null)
			{
				et_locationName.setText(newLocationPointData.locationName);
				 
			}
			if(et_locationDescription!=null)
			{
				if(newLocationPointData!=null)
				{
					et_locationDescription.setText(newLocationPointData.locationDescription);
				}
			}
			if(imageViewCamera!=null)
			{
				if(isImageCaptured==true && camera_decodedBitmap!=null)
				{
					imageViewCamera.setImageBitmap(camera_decodedBitmap);
				}
				else
				{
					// Clears the image view so a reused dialog does not show the previous marker's
					// photo.
					imageViewCamera.setImageBitmap(null);
				}
			}
			
			if(mRouteDrawerService!=null)
			{
				// A markersCategoryID of -1 means no "Route" category exists for this recording
				// yet. Insert failures are swallowed, so the ID stays -1 and the insert is retried
				// on the next show.
				if(mRouteDrawerService.markersCategoryID==-1)
				{
					try
					{
						mRouteDrawerService.markersCategoryID = DataBaseInterface.addLocationCategoryToDB(dataBase, "Route","");
						needNewLocationCategory = true;
					}
					catch(Exception ex){}
				}
			}
			if(needNewLocationCategory)
			{
				spinnerLocationCategories = (Spinner) dialogLocationPoint.findViewById(R.id.Spinner01);   
				initLocationCategories(spinnerLocationCategories);
				// Selects the last spinner position, count-1; with three categories, that is
				// position 2.
				spinnerLocationCategories.setSelection((spinnerLocationCategories.getCount()-1));
			}
		}
		else if(id == DIALOG_ADD_CATEGORY)
		{
			// The category dialog instance is reused, so its fields are cleared on each show to
			// drop the previous entry.
			if(et_locationCategoryName!=null)
			{
				et_locationCategoryName.setText("");
			}
			if(et_locationCategoryDesc!=null)
			{
				et_locationCategoryDesc.setText("");
			}
		}
	}
	
	/**
	 * Builds each dialog once per ID. The listeners read activity fields at click time, not values
	 * captured when the dialog was built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    Dialog dialog = null;
	    
	    switch(id)
	    {
	    	case DIALOG_DRAWING_TYPE_ID:
	    		CharSequence items[] = {"Automatic rendering","Manual rendering"};
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle("Rendering mode");
	    		builder.setItems(items, new DialogInterface.OnClickListener() 
	    		{
	    		    public void onClick(DialogInterface dialog, int item) 
	    		    {
	    		    	// List position 0 selects drawing mode 0 (automatic); any other position
	    		    	// selects mode 1 (manual).
	    		    	if(item==0)
	    		    	{
	    		    		routeDrawer.setRouteDrawingMode(0);
	    		    	}
	    		    	else
	    		    	{
	    		    		routeDrawer.setRouteDrawingMode(1);
	    		    	}
		    		    if(item==0)
		    		    {
		    		    	Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		    		    }
		    		    else
		    		    {
		    		    	Toast.makeText(getApplicationContext(), "Press round button to add position!", Toast.LENGTH_LONG).show();
		    		    }
	    		    }
	    		});
	    		dialog = builder.create();
		        break;
	    	case	DIALOG_ADD_LOCATION_POINT:
	    		// Kept in a field because the category dialog's buttons reach into this dialog to
	    		// reload its spinner.
	    		dialogLocationPoint = new Dialog(this);
	    		
		        dialogLocationPoint.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialogLocationPoint.setContentView(R.layout.add_location);
     
		        spinnerLocationCategories = (Spinner) dialogLocationPoint.findViewById(R.id.Spinner01);   
		        initLocationCategories(spinnerLocationCategories);
		        
		        Button buttonAccept = (Button) dialogLocationPoint.findViewById(R.id.ButtonAccept);
		        ImageButton buttonCaptureImage = (ImageButton) dialogLocationPoint.findViewById(R.id.imageButtonCamera);
		        Button buttonAddCategory = (Button) dialogLocationPoint.findViewById(R.id.ButtonAddCategory);
		        imageViewCamera = (ImageView) dialogLocationPoint.findViewById(R.id.imageViewCamera);
		        if(imageViewCamera!=null)
				{
					if(isImageCaptured==true && camera_decodedBitmap!=null)
					{
						imageViewCamera.setImageBitmap(camera_decodedBitmap);
					}
				}
		        
		        et_locationName = (EditText) dialogLocationPoint.findViewById(R.id.EditTextLocName);
		        et_locationDescription = (EditText) dialogLocationPoint.findViewById(R.id.EditTextLocDescription);
		        
		        buttonAddCategory.setOnClickListener(new View.OnClickListener() 
		        {
					public void onClick(View arg0)
					{
						// Copies the typed name and description into the pending point before
						// dismissing, so onPrepareDialog can refill them when the location dialog
						// comes back.
						newLocationPointData.locationName = et_locationName.getText().toString();
						newLocationPointData.locationDescription = et_locationDescription.getText().toString();
						dialogLocationPoint.dismiss();
						showDialog(DIALOG_ADD_CATEGORY);
					}
				});
		        buttonAccept.setOnClickListener(new View.OnClickListener() 
		        {
					public void onClick(View arg0) 
					{
						DrawRouteService mRouteDrawerServiceF = mRouteDrawerService;
						
						try
						{
							if(mRouteDrawerServiceF!=null)
							{
								// getSelectedItemPosition returns -1 when nothing is selected, for
								// example with an empty category list. The handler then returns
								// without saving and leaves the dialog open.
								int selectedLocationCategoryNo = spinnerLocationCategories.getSelectedItemPosition();
								if(selectedLocationCategoryNo<0)
								{
									return;
								}
								if(newLocationPointData!=null)
								{
									newLocationPointData.locationName = et_locationName.getText().toString();
									newLocationPointData.locationDescription = et_locationDescription.getText().toString();
									// The spinner position indexes locationCategories directly,
									// because initLocationCategories builds the spinner items in
									// the same order as that list.
									newLocationPointData.classID = locationCategories.get(selectedLocationCategoryNo).categoryID;
									newLocationPointData.dist_from_start = mRouteDrawerService.totalDistance;
									
									// The photo path and bitmap are attached only after a capture
									// was decoded. EXIF data is written only when the path is
									// non-blank.
									if(isImageCaptured)
									{
										newLocationPointData.imagePath = SD_CARD_CAPTURED_IMG_DIR;
										newLocationPointData.tmpImage = camera_decodedBitmap;
									 
										if(SD_CARD_CAPTURED_IMG_DIR!=null && SD_CARD_CAPTURED_IMG_DIR.trim().length()>0)
										{
											Utility.writeLocationEXIFData(newLocationPointData,SD_CARD_CAPTURED_IMG_DIR);  
										}
									}
									
									ArrayList<LocationPointData> locationPoints = new ArrayList<LocationPointData>();
									locationPoints.add(newLocationPointData);
								
									// Saves a one-element list. Only on a true result is the
									// marker added to the service and the dialog closed; a false
									// result leaves the dialog open with no message.
									boolean saveResult = DataBaseInterface.saveLocations(dataBase,locationPoints,0);
									if(saveResult)
									{
										mRouteDrawerService.addMarker(newLocationPointData,newLocationOffsetData);
										
										String msg = "Location saved";
										Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
										dialogLocationPoint.dismiss();
									}
								}
							}
						}
						catch (Exception ex)
						{
							// Any failure while saving is logged and reported by a toast, and the
							// dialog stays open so the user can retry.
							Log.e("RecordRoute", "Marker save failed", ex);
							Toast.makeText(getApplicationContext(), "Location not saved", Toast.LENGTH_SHORT).show();
						
						}
					}
				});
		         
		        if (buttonCaptureImage != null) 
		        {
		            buttonCaptureImage.setOnClickListener(new ImageButton.OnClickListener() 
		            {
		                public void onClick(View arg0) 
		                {
		                	// Resets the flag first, so a cancelled or failed capture never leaves
		                	// an earlier photo marked as attached.
		                	isImageCaptured = false;
		                	try 
		                    {
		                    	File sdCard = Environment.getExternalStorageDirectory();
		                    	
		                    	// Photos go under GPSExport/Pictures on external storage. The
		                    	// mkdirs result is only logged; a failure surfaces later, when the
		                    	// camera writes the file.
		                    	String urlDir = sdCard+File.separator+"GPSExport"+File.separator+"Pictures";
		 
		                    	File dir = new File(urlDir);
		                    	if(!dir.exists())
		                    	{
		                    		boolean createResult =  dir.mkdirs();
		                    		Log.d("File created: ",createResult+"");
		                    	}
		                    	
		            			String dateTimeStr = Utility.getCurrentDateTimeString();
		            		    // The path is kept in a field because the camera result is read
		            		    // back from this file in onActivityResult, not from the returned
		            		    // intent.
		            		    SD_CARD_CAPTURED_IMG_DIR =urlDir+File.separator+"IMG_"+dateTimeStr+".jpg";
		            		    
		            			Intent intenet = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            			// EXTRA_OUTPUT tells the camera app to write the full image to
		            			// this file.
		            			intenet.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SD_CARD_CAPTURED_IMG_DIR)));
		            			startActivityForResult(intenet, TAKE_PICTURE_WITH_CAMERA_CODE); 
		                    }
		                    catch (Exception ex)
		                    {
		                    	Log.e("Camera", "Camera could not be started", ex);
		                    	Toast.makeText(getApplicationContext(), "Camera could not be started", Toast.LENGTH_SHORT).show();
		                     
		                    }
		                }
		            });
		        }
		       
		        // The clear buttons are optional in the layout and are wired only when found.
		        Button buttonClearLocName = (Button) dialogLocationPoint.findViewById(R.id.buttonClearLocName);
		        if(buttonClearLocName!=null)
		        {
		        	buttonClearLocName.setOnClickListener(new View.OnClickListener()
		        	{
		        		public void onClick(View v)
		        		{
		        			if(et_locationName!=null)
		        			{
		        				et_locationName.setText("");
		        				et_locationName.invalidate();
		        			}
		        		}
		        	});
		        }
		        Button buttonClearLocInfo = (Button) dialogLocationPoint.findViewById(R.id.buttonClearLocInfo);
		        if(buttonClearLocInfo!=null)
		        {
		        	buttonClearLocInfo.setOnClickListener(new View.OnClickListener() 
		        	{
		        		public void onClick(View v) 
		        		{
		        			if(et_locationDescription!=null)
		        			{
		        				et_locationDescription.setText("");
		        				et_locationDescription.invalidate();
		        			}
		        		}
		        	});
		        }
	    		dialog = dialogLocationPoint;
	    		break;
	    	case DIALOG_ADD_CATEGORY:
	    		dialogCategory = new Dialog(this);
	    		
	    		dialogCategory.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialogCategory.setContentView(R.layout.add_category);
		        
		         
		        et_locationCategoryName = (EditText) dialogCategory.findViewById(R.id.EditTextCategoryName);
		        et_locationCategoryDesc = (EditText) dialogCategory.findViewById(R.id.EditTextCategoryDescription);
		        
		        Button buttonOK = (Button) dialogCategory.findViewById(R.id.ButtonOK);
		        Button buttonCancel = (Button) dialogCategory.findViewById(R.id.ButtonCancel);
		        
		        buttonOK.setOnClickListener(new View.OnClickListener() 
		        {
					public void onClick(View arg0)
					{
						
						// A name that is empty or only whitespace, such as "   ", is rejected and
						// the dialog stays open. The description may be empty.
						if(et_locationCategoryName.getText().toString().trim().length()==0)
						{
							Toast.makeText(getApplicationContext(), "You must enter category name!", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// After inserting, the location dialog's spinner is reloaded and its
							// last entry selected. The keyboard is hidden, and the location dialog
							// is shown again; its prepare step refills the name and description
							// saved earlier.
							DataBaseInterface.addLocationCategoryToDB(dataBase, et_locationCategoryName.getText().toString(), 
									 et_locationCategoryDesc.getText().toString());
							spinnerLocationCategories = (Spinner) dialogLocationPoint.findViewById(R.id.Spinner01);   
					        initLocationCategories(spinnerLocationCategories);
					        
					        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					        imm.hideSoftInputFromWindow(et_locationCategoryName.getWindowToken(), 0);
					        
					        spinnerLocationCategories.setSelection((spinnerLocationCategories.getCount()-1));
					        dialogCategory.dismiss();
					        Toast.makeText(getApplicationContext(), "Category added", Toast.LENGTH_SHORT).show();
					        
					        showDialog(DIALOG_ADD_LOCATION_POINT);
						}
					}
				});
		        
		        // Returns to the location dialog without adding anything.
		        buttonCancel.setOnClickListener(new View.OnClickListener() 
		        {
					public void onClick(View arg0) 
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(et_locationCategoryName.getWindowToken(), 0);
				        dialogCategory.dismiss();
				        showDialog(DIALOG_ADD_LOCATION_POINT);
					}
				});
		        
	    		dialog = dialogCategory;
	    		break;
	    	case DIALOG_RESET_ROUTE_QUESTION:
	    		String   resetroutequestion = "Reset route. Are you sure?";

	    		CharSequence     exitRouteDrawerDialogmenuItems[] = {"Yes", "No"};

	    		AlertDialog.Builder resetRouteDialogbuilder = new AlertDialog.Builder(this);
	    		resetRouteDialogbuilder.setTitle(resetroutequestion);
	    		resetRouteDialogbuilder.setItems(exitRouteDrawerDialogmenuItems, new DialogInterface.OnClickListener() 
	    		{
	    		    public void onClick(DialogInterface dialog, int item) 
	    		    {
	    		    	// Only "Yes" at position 0 resets the drawing; an item list dialog closes
	    		    	// on any click.
	    		    	if(item==0)
	    		    	{
	    		    		routeDrawer.reset();
	    		    	}
	    		    }
	    		});
	    		dialog = resetRouteDialogbuilder.create();
	    		break;
	    	// Shown on Back while points exist. "Save route" goes through saveRoute. "Put in
	    	// background" finishes without stopping the service, so recording continues. "Quit
	    	// (Exit)" asks for confirmation. "Resume" just closes.
	    	case DIALOG_EXIT_ROUTE_DRAWER_QUESTION:
	    		String 		exitquestion = "Route is not saved!";
	    		
	    		CharSequence 	exitRouteDrawerDialogmenuItems1[] = { "Save route","Put in background","Quit (Exit)" ,"Resume"};
	    		
	    		AlertDialog.Builder exitRouteDrawerDialogbuilder = new AlertDialog.Builder(this);
	    		exitRouteDrawerDialogbuilder.setTitle(exitquestion);
	    		exitRouteDrawerDialogbuilder.setItems(exitRouteDrawerDialogmenuItems1, new DialogInterface.OnClickListener() 
	    		{
	    		    public void onClick(DialogInterface dialog, int item) 
	    		    {
	    		    	if(item==0)
	    		    	{
	    		    		dialog.dismiss();
	    		    		saveRoute();
	    		    	}
	    		    	else if(item==1)
	    		    	{
	    		    		finish();
	    		    		Intent intent = new Intent(RecordRouteActivity.this,MainActivity.class);
	    		    		startActivity(intent);
	    		    	}
	    		    	else if(item==2)
	    		    	{
	    		    		dialog.dismiss();;
	    		    		showDialog(DIALOG_QUIT_ROUTE_DRAWER_QUESTION);
	    		    	}
	    		    	else if(item==3)
	    		    	{
	    		    		dialog.dismiss();;
	    		    	}
	    		    }
	    		});
	    		dialog = exitRouteDrawerDialogbuilder.create();
	    		break;
	    	case DIALOG_QUIT_ROUTE_DRAWER_QUESTION:
	    		String    endquestion = "Quit (Exit)";
	    		
	    		CharSequence   quitrouterecordDialogmenuItems[] = {"Yes", "No"};
	    		AlertDialog.Builder quitrouterecordDialogArgsNoToDoBuilder = new AlertDialog.Builder(this);
	    		quitrouterecordDialogArgsNoToDoBuilder.setTitle(endquestion);
	    		quitrouterecordDialogArgsNoToDoBuilder.setItems(quitrouterecordDialogmenuItems, new DialogInterface.OnClickListener() 
	    		{
	    		    public void onClick(DialogInterface dialog, int item) 
	    		    {
	    		    	// "Yes" stops the service, discarding the unsaved route, and returns to
	    		    	// MainActivity.
	    		    	if(item==0)
	    		    	{
	    		    		dialog.dismiss();
	    		    		stopRouteService();
	    		    		finish();
	    		    		Intent intent = new Intent(RecordRouteActivity.this,MainActivity.class);
	    		    		startActivity(intent);
	    		    	}
	    		    	else if(item==1)
	    		    	{
	    		    		dialog.dismiss();;
	    		    	}
	    		    }
	    		});
	    		dialog = quitrouterecordDialogArgsNoToDoBuilder.create();
	            break;
	    	// "OK, exit" stops the service and leaves; "Continue" keeps recording. Back is
	    	// consumed, so the user has to pick one of the two.
	    	case DIALOG_ROUTE_SAVED_QUESTION:
	    		String  question="Route successfully saved!";
	    		final	CharSequence  routeSavedDialogmenuItems[] = { "OK, exit", "Continue"};
	    		
	    		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	    		builder1.setTitle(question);
	    		builder1.setItems(routeSavedDialogmenuItems, new DialogInterface.OnClickListener() 
	    		{
	    		    @Override
					public void onClick(DialogInterface dialog, int item) 
	    		    {
	    		    	if(item==0)
	    		    	{
	    		    		stopRouteService();
	    		    		finish();
	    		    		Intent intent = new Intent(RecordRouteActivity.this,MainActivity.class);
	    		    		startActivity(intent);
	    		    	}
	    		    	else 
	    		    	{
	    		    		dialog.dismiss();;
	    		    	}
	    		    }
	    		});
	    		
	    		AlertDialog   routesavedDialogArgsNoToDoBuilder = builder1.create();
	    		
	    		routesavedDialogArgsNoToDoBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() 
	    		{
	    			@Override
	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	    			{
	    				if(keyCode == KeyEvent.KEYCODE_BACK)
	    				{
	    					return	true;
	    				}
	    				return false;
	    			}
	    		});
	    		
	    		dialog = routesavedDialogArgsNoToDoBuilder;
	    		break;
	    	// Shown by saveRoute when the stored route count has reached 50.
	    	case DIALOG_FREE_VERSION:
	    		dialogFreeVersion = new Dialog(this);
	    		dialogFreeVersion.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		dialogFreeVersion.setContentView(R.layout.free_version2);
	    		dialogFreeVersion.setTitle("GPS venture");
	    		
	    		Button buttonOK_docs = (Button) dialogFreeVersion.findViewById(R.id.button1);
	    		TextView textView = (TextView) dialogFreeVersion.findViewById(R.id.textView_Message);
	    		textView.setText("Free version allows up to 50 saved routes.");
		        buttonOK_docs.setOnClickListener(new View.OnClickListener() 
		        {
					public void onClick(View v) 
					{
						dialogFreeVersion.dismiss();
					}
				});
	    		
	    		dialog = dialogFreeVersion;
	            break;
	    }
	    return dialog;
	}
	
	/**
	 * Builds RouteData from the service's state and hands it to SaveRouteActivity. Nothing is
	 * saved here; the outcome comes back in onActivityResult. With 50 or more stored routes, the
	 * free-version dialog is shown instead.
	 */
	private void saveRoute()
   	{
		if(mRouteDrawerService!=null)
   		{
			long currentRoutesCount = DataBaseInterface.getRoutesCount(dataBase);
			if(currentRoutesCount<50)
			{
				RouteData   resultRouteToSave = new RouteData();
	   			// A negative count is clamped for naming only. With 4 stored routes, the name is
	   			// "Route 5".
	   			if(currentRoutesCount<0)
	   			{
	   				currentRoutesCount = 0;
	   			}
	   			resultRouteToSave.routeName = "Route "+(currentRoutesCount+1);
	   			resultRouteToSave.routeLength = mRouteDrawerService.totalDistance;
	   			resultRouteToSave.date_time_added = System.currentTimeMillis();
	   			if(mRouteDrawerService.startTime!=-1)
	   			{
	   				// The cast binds before the division, so milliseconds are truncated to whole
	   				// seconds: 125500 becomes 125. The times are set only when startTime is not
	   				// -1.
	   				resultRouteToSave.time_elapsed = (long)mRouteDrawerService.elapsedTime/1000;  
	   				resultRouteToSave.moving_time = (long)mRouteDrawerService.movingTime/1000;  
	   			}
	   			
	   			
	   			float     maxSpeed    = 0f;
	   			float     averageMovingSpeed = 0f;
	   			float     speedSum = 0f;
	   			int		  speedCounter = 0;
	   			float currentSpeed = 0f;
	   			
	   			int locPoinCount = mRouteDrawerService.getNumberOfLocationPoints();
   				// Only points with positive speed count. For speeds 0, 2 and 4, the counter is 2,
   				// the sum 6, the average 3 and the maximum 4. With no moving points, both values
   				// stay 0.
   				for(int locationPointNo=0; locationPointNo<locPoinCount; locationPointNo++)
   				{
   					currentSpeed = (float) mRouteDrawerService.getLocationPoint(locationPointNo).speed;
   					if(currentSpeed>0)
   					{
   						speedCounter++;
   						speedSum+=currentSpeed;
   						if(currentSpeed>maxSpeed)
   						{
   							maxSpeed = currentSpeed;
   						}
   					}
   				}

   				if(speedCounter>0)
   				{
   					averageMovingSpeed =  speedSum/speedCounter;
        			
   				}
   				
   				resultRouteToSave.average_moving_speed = averageMovingSpeed;
   				resultRouteToSave.max_speed = maxSpeed;
	   			 
	   			resultRouteToSave.routeLocations = mRouteDrawerService.locationPoints;
	   			resultRouteToSave.markerPoints = mRouteDrawerService.markerPoints;
	   			
	   			
	   			
	   			Intent intent = new Intent(this,SaveRouteActivity.class);
	   			intent.putExtra("RouteDataToSave", resultRouteToSave);
	   			startActivityForResult(intent,SAVE_ROUTE_CODE);
			}
			else
			{
				showDialog(DIALOG_FREE_VERSION);
			}
   		}
	}
	
	/**
	 * Request codes that keep the three activity results apart in onActivityResult.
	 */
	private static final int SAVE_ROUTE_CODE = 1;
	private static final int TAKE_PICTURE_WITH_CAMERA_CODE = 2;
	private static final int GPS_SETTINGS = 3;
	
	
   	/**
   	 * Dispatches results by request code. Save results mark the route saved, camera results decode
   	 * and rotate the thumbnail, and GPS settings results restart location updates.
   	 */
   	@Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   	{
   		if(requestCode==SAVE_ROUTE_CODE)
   		{
   			try
   			{
	   			if(resultCode == RESULT_OK && data!=null) 
	   			{
	   				// A SaveRoute_Result of 1 means success. If the activity was recreated and the
	   				// binding is not back yet, the flag is parked in isRouteSavedPending.
	   				int saveRouteResult = data.getIntExtra("SaveRoute_Result", 0);
	   				if(saveRouteResult==1)
	   				{
		   				if(mRouteDrawerService!=null)
		   				{
		   					mRouteDrawerService.isRouteSaved = true;
		   				}
		   				else
		   				{
		   					isRouteSavedPending = true;
		   				}
	   					showDialog(DIALOG_ROUTE_SAVED_QUESTION);
	   				}
	   			}
   			}
   			catch(Exception ex)
   			{
   				
   			}
   		}
   		else if(requestCode==TAKE_PICTURE_WITH_CAMERA_CODE)
   		{
   			if(resultCode == RESULT_OK)
	        {
   				try 
   				{
   					File imgFile = new  File(SD_CARD_CAPTURED_IMG_DIR);
 
					// Decodes the photo scaled toward 50*density; a null result leaves
					// isImageCaptured false.
					camera_decodedBitmap = Utility.decodeBitmapFile(imgFile, (int)(50*density));
					if(camera_decodedBitmap!=null)
					{
						Utility utility = new Utility();
						
						int rotation = utility.getRotation(this);
						
						int w = camera_decodedBitmap.getWidth();
						int h = camera_decodedBitmap.getHeight();
						Matrix mtx = new Matrix();
						// Display rotation is mapped to bitmap rotation: ROTATION_0 turns 90,
						// ROTATION_90 keeps an identity matrix, ROTATION_180 turns -90,
						// ROTATION_270 turns 180.
						if(rotation==Surface.ROTATION_0)
						{
							mtx.postRotate(90);
						}
						else if(rotation==Surface.ROTATION_90)
						{
							//Do nothing
						}
						else if(rotation==Surface.ROTATION_180)
						{
							mtx.postRotate(-90);
						}
						else if(rotation==Surface.ROTATION_270)
						{
							mtx.postRotate(180);
						}
					    // createBitmap applies the matrix, swapping width and height for the
					    // 90-degree cases, and the thumbnail is shown at once in the dialog.
					    camera_decodedBitmap = Bitmap.createBitmap(camera_decodedBitmap , 0, 0, w, h, mtx, true);
					    imageViewCamera.setImageBitmap(camera_decodedBitmap);
					    isImageCaptured = true;
					}
   				} 
   				catch (Exception e) 
   				{
   					e.printStackTrace();
   				}
	        } 
   			else 
   			{
   				Log.i("Camera", "Result code was " + resultCode);
   			}
   		}
   		else
   		{
   			try
   			{
	   			if(requestCode==GPS_SETTINGS && resultCode == RESULT_OK && data!=null) 
	   			{
	   				// A GPSSettings_Result of 1 restarts location updates, so the service picks up
	   				// the new settings.
	   				int gpsSettingsResult = data.getIntExtra("GPSSettings_Result", 0);
	   				if(gpsSettingsResult==1)
	   				{
	   					if(mRouteDrawerService!=null)
	   					{
		   					mRouteDrawerService.stopLocationService();
		   					mRouteDrawerService.startLocationService();
		   				}
	   					Toast.makeText(getApplicationContext(), "GPS settings saved", Toast.LENGTH_SHORT).show();
	   					
	   				}
	   			}
   			}
   			catch(Exception ex)
   			{
   				
   			}
   		}
   	}
   	
   	
   	
   	/**
   	 * Reloads categories from the database into locationCategories and a parallel item array, so
   	 * spinner position i is category i. When the database returns null, the list stays empty, the
   	 * spinner keeps its old adapter, and the method returns false.
   	 */
   	public boolean initLocationCategories(Spinner spinnerLocationCategories) 
	{
		locationCategories.clear();
		
		ArrayList<LocationCategory>	categories = DataBaseInterface.getLocationCategories(dataBase);
		
		if (categories != null) 
		{
			locationCategories = categories; 
			CharSequence[] items = new CharSequence[locationCategories.size()];
			for (int i = 0; i < items.length; i++) 
			{
				items[i] = locationCategories.get(i).categoryName;
			}
			locationCategoriesAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, items);
			spinnerLocationCategories.setAdapter(locationCategoriesAdapter);

			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		startSensorEventListener();
	}
	
	@Override
	protected	void	onStop()
	{
		super.onStop();
		 
		stopSensorEventListener();
	}

	/**
	 * Closes the database and unbinds, but does not stop the service; a started recording keeps
	 * running until stopRouteService is called.
	 */
	@Override
	protected	void	onDestroy()
	{
		super.onDestroy();
		
		dataBase.close();
		doUnbindRouteService();
	}
	
	/**
	 * Menu item IDs matched in onOptionsItemSelected.
	 */
	private static final int  DrawRoute_SaveRoute = 10;
	private static final int  DrawRoute_AddMarker = 11;
	private static final int  DrawRoute_RenderingMode = 12;
	private static final int  DrawRoute_Reset  = 13;
	private static final int  DrawRoute_GPSsettings = 14;
	private static final int  DrawRoute_Settings = 15;
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		setOptionMenu(menu);
		return true;
	}
	
	/**
	 * The menu is rebuilt on every prepare, so the enabled and visible states follow the current
	 * point count.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		setOptionMenu(menu);
		return true;
	}
	
	/**
	 * Save needs at least two location points, Add marker and Reset need at least one, and all
	 * three are disabled or hidden while the service is not bound.
	 */
	private void setOptionMenu(Menu menu) 
	{
		menu.clear();
		
		MenuItem  item1_SaveRoute =  menu.add(0, DrawRoute_SaveRoute, 0, "Save route");
		item1_SaveRoute.setIcon(R.drawable.ic_menu_save);
		MenuItem  item2_AddMarker =  menu.add(0, DrawRoute_AddMarker, 0, "Add marker");
		item2_AddMarker.setIcon(R.drawable.red_flag);
		menu.add(0, DrawRoute_RenderingMode, 0, " Rendering ").setIcon(R.drawable.kservices);
		MenuItem  item3_ResetRoute = menu.add(0, DrawRoute_Reset, 0, "Reset");
		item3_ResetRoute.setIcon(R.drawable.view_refresh);
		menu.add(0, DrawRoute_GPSsettings, 0, "GPS settings").setIcon(R.drawable.network_satellite);
		menu.add(0, DrawRoute_Settings, 0, "Route settings").setIcon(R.drawable.draw_path);
		
		if(mRouteDrawerService!=null)
		{
			if(mRouteDrawerService.getNumberOfLocationPoints()>1)
			{
				item1_SaveRoute.setEnabled(true);
			}
			else
			{
				item1_SaveRoute.setEnabled(false);
			}
		}
		else
		{
			item1_SaveRoute.setEnabled(false);
		}
		
		if(mRouteDrawerService!=null)
		{
			if(mRouteDrawerService.getNumberOfLocationPoints()>0)
			{
				item2_AddMarker.setEnabled(true);
			}
			else
			{
				item2_AddMarker.setEnabled(false);
			}
		}
		else
		{
			item2_AddMarker.setEnabled(false);
		}
		
		if(mRouteDrawerService!=null)
		{
			if(mRouteDrawerService.getNumberOfLocationPoints()>0)
			{
				item3_ResetRoute.setVisible(true);
			}
			else
			{
				item3_ResetRoute.setVisible(false);
			}
		}
		else
		{
			item3_ResetRoute.setVisible(false);
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean processed = true;
		switch ((item.getItemId())) {
			case DrawRoute_SaveRoute:
			{
				saveRoute();
				break;
			}
			case DrawRoute_AddMarker:
			{    
			     if(mRouteDrawerService!=null)
		   		 {
		   		   	 int locsSize = mRouteDrawerService.getNumberOfLocationPoints();
		   		   	 if(locsSize>0)
					 {
					    	LocationPointData lpdMarker = new LocationPointData();
					    	// Numbers the new marker after the existing ones; with 2 markers, it
					    	// is named "Marker 3".
					    	int num = mRouteDrawerService.getNumberOfMarkerPoints()+1;
        				    lpdMarker.locationName = "Marker "+num;
        					
        				    // The marker takes the position, height and time of the latest
        				    // location point. Its offset is copied from the last drawing offset,
        				    // or left as a default LogicPoint when no offsets exist.
        				    LocationData locData = mRouteDrawerService.getLocationPoint(locsSize-1);
        				    LogicPoint   locOffset = new LogicPoint();
        					
        				    int offsetsCount = mRouteDrawerService.getNumberOfPointOffsets();
        				    if(offsetsCount>0)
        				    {
            				    LogicPoint lpLast = mRouteDrawerService.getPointOffset(offsetsCount-1);
                				locOffset.setX(lpLast.getX());
                				locOffset.setY(lpLast.getY());
                				locOffset.setZ(lpLast.getZ());
        				    }
        					
        				    lpdMarker.longitude = locData.longitude;
        					lpdMarker.latitude = locData.latitude;
        					lpdMarker.height = locData.height;
        					lpdMarker.time = locData.time;
        					
        					show_AddLocationDialog(lpdMarker,locOffset);
					 }
		   		 }
			    
				
				break;
			}
			case DrawRoute_RenderingMode:
			{
				showDialog(DIALOG_DRAWING_TYPE_ID);
				break;
			}
			case DrawRoute_Reset:
			{
				showDialog(DIALOG_RESET_ROUTE_QUESTION);
				break;
			}
			case DrawRoute_GPSsettings:
			{
				Intent intent = new Intent(this,GPSSettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Started for a result so that onActivityResult can restart location updates;
				// route settings, below, return no result.
				startActivityForResult(intent, GPS_SETTINGS);
				
				break;
			}
			case DrawRoute_Settings:
			{
				Intent intent = new Intent(this,RouteSettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				
				break;
			}
			default:
			{
				processed = false;
				break;
			}
		}
		return processed;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if (keyCode==KeyEvent.KEYCODE_BACK) 
	    { 
	    	// With recorded points, Back asks what to do; otherwise it stops the service and
	    	// returns to MainActivity. Back is always consumed here, and other keys fall through
	    	// to the default handling.
	    	if(mRouteDrawerService!=null && mRouteDrawerService.getNumberOfLocationPoints()>0)
	    	{
	    		showDialog(DIALOG_EXIT_ROUTE_DRAWER_QUESTION);
	    	}
	    	else
	    	{
	    		stopRouteService();
	    		finish();
	    		Intent intent = new Intent(this,MainActivity.class);
	    		startActivity(intent);
	    	}
	    	
		    return true; 
	    } 
	    return super.onKeyDown(keyCode, event); 
	}
 
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    { 
        super.onConfigurationChanged(newConfig);  
        // After a configuration change, the drawing offsets are reset on the existing view, which
        // is kept rather than recreated here.
        if(routeDrawer!=null)
        {
        	routeDrawer.resetOffsets();
        }
    }
}

/*
 * Hosts a full-screen DrawArea view for tracing an area on foot while a started and bound
 * DrawAreaService collects location points, keeps totals and holds markers. The activity starts
 * and binds the service on creation; when the binding connects, it hands the service to the view
 * and starts location listening. Until then mAreaDrawerService is null, and the handlers that
 * check for null do nothing. The options menu and a set of managed dialogs drive the service:
 * choosing the rendering mode, rounding the area, resetting, and adding markers with a category
 * and an optional camera photo saved to the database. Saving passes an AreaData to
 * SaveAreaActivity, and a positive result stops the service and returns to MainActivity. The
 * writable database is opened in onCreate and closed in onDestroy, and the orientation sensor
 * listener runs only between onStart and onStop.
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

/**
 * The service is stopped only by the quit answer, by a confirmed area save, or by Back with no
 * points recorded; onDestroy just unbinds, so a started service keeps tracking after "Put in
 * background" or after the activity is recreated.
 */
public class DrawAreaActivity extends Activity{
		
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog once and
	 * onPrepareDialog refreshes it before each showing.
	 */
	public static final int DIALOG_DRAWING_TYPE_ID = 1;	
	public static final int DIALOG_DRAW_AREA_CONNECT_START_AND_END = 5;
	public static final int DIALOG_ADD_LOCATION_POINT = 6;
	public static final int DIALOG_ADD_CATEGORY = 7;
	public static final int DIALOG_EXIT_AREA_DRAWER_QUESTION = 12;
	public static final int DIALOG_QUIT_AREA_DRAWER_QUESTION = 13;
	public static final int DIALOG_RESET_AREA_QUESTION = 15;
	public static final int DIALOG_FREE_VERSION = 1001;
	
	/**
	 * Request codes for startActivityForResult, told apart again in onActivityResult.
	 */
	private final static int SAVE_AREA_CODE = 1;
	private final static int TAKE_PICTURE_WITH_CAMERA_CODE = 2;
	private static final int GPS_SETTINGS = 3;
	
		
	
	/**
	 * The orientation sensor may be absent, leaving sensor null; its latest readings are kept in
	 * sensorValues and exposed through the public getters.
	 */
	private SensorManager mSensorManager;
	private Sensor sensor = null;
	private float[] sensorValues = null;
	/**
	 * Screen density scales the photo thumbnail target: 50 * density, so 1.5 gives 75.
	 */
	private float density = 1.0f;
	
	//DrawAreaService
	private DrawAreaService mAreaDrawerService = null;
	/**
	 * Set to true as soon as bindService is called, not when the connection arrives; it only
	 * guards unbindService against a second call.
	 */
	private boolean isAreaServiceBound = false;		
	private DrawArea areaDrawer;
	 //DrawAreaService component
    public static final ComponentName AREA_SERVICE_COMPONENT = 
    		new ComponentName("com.brireRia", "com.brireRia.DrawAreaService");
    
    
    /**
     * Binding completes asynchronously, so areaDrawer must already exist before binding;
     * startAreaService creates the view before it calls doBindAreaDrawerService.
     */
    private ServiceConnection mConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName className,IBinder localBinder){         
        	// The binder is cast to DrawAreaService.ServiceBinder, so this connection works only
        	// for a binder from that service in the same process.
        	mAreaDrawerService = ((DrawAreaService.ServiceBinder) localBinder).getService();
 
        	if(mAreaDrawerService != null) {
	        	//Set Location service into areaDrawer object
	        	areaDrawer.setAreaDrawerService(mAreaDrawerService);
	        			
	        	//Start listening to locations
	        	mAreaDrawerService.startLocationService();
	        	
        	}
        }//end method    
    	// Clearing the reference makes the null-checking handlers and menu tests treat the service
    	// as unavailable until it reconnects.
    	public void onServiceDisconnected(ComponentName className){
    		mAreaDrawerService = null;
    		Toast.makeText(DrawAreaActivity.this, "Disconnected from service", Toast.LENGTH_SHORT).show();
    	}//end method    	
    };//end service connection
       
    
    /**
     * Pending marker and its view offset, set by show_AddLocationDialog and consumed by the accept
     * button of the add-location dialog.
     */
    private LocationPointData newLocationPointData = null;
    private LogicPoint newLocationOffsetData = null;
    /**
     * Kept in the same order as the spinner entries built in initLocationCategories, so a spinner
     * position indexes straight into this list.
     */
    private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();	
    private Bitmap camera_decodedBitmap = null;
    private Dialog dialogLocationPoint;    
    /**
     * Target file path of the last camera capture; it is empty when no photo was requested and
     * survives rotation through onSaveInstanceState.
     */
    private String SD_CARD_CAPTURED_IMG_DIR = "";    
    private ImageView imageViewCamera;
    /**
     * Set to true only after the captured file decodes into camera_decodedBitmap, and reset
     * whenever a new marker or capture starts.
     */
    private boolean isImageCaptured = false;
    private Spinner spinnerLocationCategories;
    private EditText et_locationName;
	private EditText et_locationDescription;
	private Dialog dialogCategory;
	private EditText et_locationCategoryName;
	private EditText et_locationCategoryDesc;
	private ArrayAdapter locationCategoriesAdapter;
	private Dialog dialogFreeVersion;
	
	
	/**
	 * Menu item ids. They are separate from the dialog ids, are assigned in onPrepareOptionsMenu
	 * and are matched in onOptionsItemSelected.
	 */
	private static final int DrawArea_SaveArea = 0;
	private static final int DrawArea_AddMarker = 1;
	private static final int DrawArea_RenderingMode = 2;
	private static final int DrawArea_RoundArea = 3;	
	private static final int DrawArea_Reset = 4;	
	private static final int DrawArea_GPSsettings = 5;
	private static final int DrawArea_Settings = 6;
	
	   
	//DATABASE
	public SQLiteDatabase dataBase;
    private DataBaseInterface databaseInterface;
    public ProgressDialog progressDialog;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		   
		// Build.VERSION.SDK is a string here; if parsing fails the value stays -1, which counts as
		// below 11, so the title bar is removed.
		int currApiVersion = (-1);
		 try {
			 currApiVersion = new Integer(Build.VERSION.SDK).intValue();
		 } catch (Exception exception) {
		 }
		 
		 if (currApiVersion<11) {
			 // requestWindowFeature must run before any content view is set, and setContentView
			 // happens later in startAreaService.
			 requestWindowFeature(Window.FEATURE_NO_TITLE);	
		 }			 		 
		 getWindow().setFlags(
				 WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 
		
		// The activity can be recreated on rotation, so the pending marker and photo path are
		// saved and restored through the instance state bundle.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		//start sensor manager
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		if(mSensorManager!=null) {
		     // getDefaultSensor returns null on devices without this sensor type.
		     sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
			       
		density = getResources().getDisplayMetrics().density;
		
		
		//Create database interface object
        databaseInterface = new DataBaseInterface(this);
        //Get writable database
    	dataBase = databaseInterface.getWritableDatabase();
        
		
    	// On screen rotation?
		if(savedInstanceState != null) {
			// Restores what onSaveInstanceState stored, so a marker being edited and its photo
			// path survive recreation.
			SD_CARD_CAPTURED_IMG_DIR = savedInstanceState.getString("SD_CARD_CAPTURED_IMG_DIR");
			newLocationPointData = (LocationPointData) savedInstanceState.getParcelable("newLocationPointData");
		}//end if
		
		
		// Runs after the saved state is restored, so the new view and binding start with the
		// pending marker data already in place.
		startAreaService();
		
		String message = "Walk around area. Press round area when you are done.";

		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();	
		
	}//end on create method	
		
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		//Handle screen rotation for when activity is destroyed
		savedInstanceState.putString("SD_CARD_CAPTURED_IMG_DIR", SD_CARD_CAPTURED_IMG_DIR);
		// LocationPointData must be Parcelable to go into the bundle; a null value is stored as
		// null and comes back as null.
		savedInstanceState.putParcelable("newLocationPointData", newLocationPointData);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	
	/**
	 * Creates a fresh view, shows the rendering-mode chooser only when no service session is
	 * running yet, starts the service and then binds to it.
	 */
	private void startAreaService() {		
		//start drawArea object
		 areaDrawer = new DrawArea(this);
		 setContentView(areaDrawer);
		 		 		 
				
		 // isServiceRunning is a static flag of DrawAreaService; when a session continues after
		 // recreation or backgrounding, the mode dialog is not shown again.
		 if(!DrawAreaService.isServiceRunning) {
			 showDialog(DIALOG_DRAWING_TYPE_ID);
		 }//end if		 		 
			 			
		// Start service in case it is not running already		 		 	
	    Intent serviceIntent = new Intent();
        serviceIntent.setComponent(AREA_SERVICE_COMPONENT);
        // Starting the service as well as binding keeps it alive after onDestroy unbinds, which
        // the "Put in background" choice depends on.
        startService(serviceIntent);
	    
		//Bind to service
		doBindAreaDrawerService();
	}//end method
	
	/**
	 * Stops location updates, unbinds, then stops the started service; the service can only be
	 * destroyed once it is both unbound and stopped.
	 */
	private void stopAreaService() {
		if(mAreaDrawerService != null) {
			mAreaDrawerService.stopLocationService();
		}//end if
		
		//Unbind service		
		doUnbindAreaService();		
		
		//Stop service
		Intent serviceIntent = new Intent();
        serviceIntent.setComponent(AREA_SERVICE_COMPONENT);
        stopService(serviceIntent);
        		
		
	}//end method
	
	
	 private void doBindAreaDrawerService(){    
	        Log.d("Service", "Binding service..");	         	        
	        // BIND_AUTO_CREATE creates the service if the preceding startService has not done so
	        // yet.
	        this.bindService(new Intent(this, DrawAreaService.class), 
	        					mConnection, Context.BIND_AUTO_CREATE);
	        isAreaServiceBound = true;	        
	    }//end method
	
	    
	 /**
	  * Calling unbindService for a connection that is not registered throws
	  * IllegalArgumentException; the flag prevents this when stopAreaService is followed by
	  * onDestroy.
	  */
	 private void doUnbindAreaService() {
		 if(isAreaServiceBound) {
			 this.unbindService(mConnection);
			 isAreaServiceBound = false;
		 }//end if
		 
	 }//end method
	
	
	 /**
	  * Clears any photo from the previous marker, so a new marker starts without an image before
	  * the dialog is created or refreshed.
	  */
	 public void show_AddLocationDialog(LocationPointData lpd, LogicPoint offsetPoint) {
		//Reset data
	    SD_CARD_CAPTURED_IMG_DIR = "";
	    camera_decodedBitmap = null;
	    isImageCaptured = false;
	    newLocationPointData = lpd;
	    newLocationOffsetData = offsetPoint;
	    //Show add location dialog
	    showDialog(DIALOG_ADD_LOCATION_POINT);		
	 }
	 
		
		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			if(id == DIALOG_ADD_LOCATION_POINT) {
				if(et_locationName!=null) {				
					// Requires newLocationPointData to be set. Re-showing the dialog, for example
					// after the category dialog, reloads name and description from it.
					et_locationName.setText(newLocationPointData.locationName);
				}//end if
				
				if(et_locationDescription!=null && newLocationPointData!=null) {					
					et_locationDescription.setText(newLocationPointData.locationDescription);
				}//end if

				
				// An ImageView that was filled for an earlier marker is cleared unless a capture
				// succeeded for this one.
				if(imageViewCamera!=null) {
					if(isImageCaptured == true && camera_decodedBitmap != null) {
						imageViewCamera.setImageBitmap(camera_decodedBitmap);	
					} else {
						imageViewCamera.setImageBitmap(null);
					}//end if					
				}//end if
				
				boolean isNewCategory = false;
				
				if(mAreaDrawerService!=null) {
					// -1 in markersCategoryID means the service has no marker category yet; an
					// "Area" category is created once per service and its id stored.
					if(mAreaDrawerService.markersCategoryID==-1) {												
						
						try {
							mAreaDrawerService.markersCategoryID = 
									DataBaseInterface.addLocationCategoryToDB(dataBase, "Area", "");
							isNewCategory = true;
						}catch(Exception ex) {}
					}
				}
				
				
				// After the category is created, the spinner is rebuilt from the database and the
				// last entry is selected.
				if(isNewCategory) {				
					spinnerLocationCategories = (Spinner)dialogLocationPoint.findViewById(R.id.Spinner01);
					initLocationCategories(spinnerLocationCategories);
					spinnerLocationCategories.setSelection(spinnerLocationCategories.getCount()-1);	
				}//end if
				
				
				
			} else if(id == DIALOG_ADD_CATEGORY) {
				
				// The category form is blanked on every showing, so text typed before a cancel
				// does not return.
				if(et_locationCategoryName!=null) {				
					et_locationCategoryName.setText("");
				}//end if
				
				if(et_locationCategoryDesc!=null) {
					et_locationCategoryDesc.setText("");
				}//end if
				
			}//end if
			
		}//end method
	    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids that match no branch return null.
		Dialog tmpDialog = null;
		
		if(id==DIALOG_DRAWING_TYPE_ID) {

			// The item index becomes renderingMode: 0 for automatic, 1 for manual.
			final CharSequence[] items = {"Automatic rendering","Manual rendering"};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Rendering mode");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // This dialog can appear before the binding connects; a choice made then is
			        // ignored without any message.
			        if(mAreaDrawerService!=null) {
			        	if(item==0) {
			        			        		
			        		//Automatic mode
			        		mAreaDrawerService.renderingMode = 0;
			        		
			        	} else {
			       
			        		//Manual mode
			        		mAreaDrawerService.renderingMode = 1;
			        		
			        		
			        	}//end if
			        	
			        	
			        	if(item==0) {			        		
			        		Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
			        	} else {
							
			        		String message = "Press round button to add position!";
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			        	}//end if			        	
			        }//end if			        
			    }//end method
			});//end method define
			tmpDialog = builder.create();
			
		} else if (id==DIALOG_ADD_LOCATION_POINT) {
			
			
			// Built once; later showings reuse this Dialog, and its views are cached in fields for
			// onPrepareDialog and the handlers.
			dialogLocationPoint = new Dialog(this);   

			dialogLocationPoint.requestWindowFeature(Window.FEATURE_NO_TITLE);
	         
			dialogLocationPoint.setContentView(R.layout.add_location);	            	            
            
            spinnerLocationCategories = (Spinner)dialogLocationPoint.findViewById(R.id.Spinner01);
            initLocationCategories(spinnerLocationCategories);            
             
            Button buttonAccept = (Button)dialogLocationPoint.findViewById(R.id.ButtonAccept);
            ImageButton buttonCaptureImage = (ImageButton)dialogLocationPoint.findViewById(R.id.imageButtonCamera);
            Button buttonAddCategory = (Button)dialogLocationPoint.findViewById(R.id.ButtonAddCategory);
            imageViewCamera = (ImageView)dialogLocationPoint.findViewById(R.id.imageViewCamera);
            // On first creation a bitmap is shown only if a capture already succeeded, for example
            // after recreation.
            if(imageViewCamera != null) {
                if(isImageCaptured == true && camera_decodedBitmap != null) {
        			imageViewCamera.setImageBitmap(camera_decodedBitmap);
        		}//end if
            }//end if
            
            
           
			//location name
			et_locationName = (EditText)dialogLocationPoint.findViewById(R.id.EditTextLocName);
			et_locationDescription = (EditText)dialogLocationPoint.findViewById(R.id.EditTextLocDescription);		
			
		
			
			
	         // Copies the typed name and description into the pending marker before leaving,
	         // because onPrepareDialog reloads both from it when the location dialog is shown
	         // again.
	         buttonAddCategory.setOnClickListener(new View.OnClickListener() {
  	            @Override
	            public void onClick(View arg0) {  	            	
	            	newLocationPointData.locationName = et_locationName.getText().toString();
	            	newLocationPointData.locationDescription = et_locationDescription.getText().toString();
	            	dialogLocationPoint.dismiss();
	            	showDialog(DIALOG_ADD_CATEGORY);  	            	  
	            	            
	            }//end method
 	        });
	        
	        
	        
	        
	         buttonAccept.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	            	// bs is only used for the null check; the rest of the handler goes through the
	            	// field.
	            	DrawAreaService bs = mAreaDrawerService;
	            	
	                try {
	                	            		
	            		
	            		if(bs!=null) {
	            			
	            			//Get category id
	            			int categoryIndex = spinnerLocationCategories.getSelectedItemPosition();	            			
	            			
	            			
	            			if(categoryIndex>=0 && newLocationPointData!=null) {            				            				            			            		               					
	            				
	            				newLocationPointData.locationName = et_locationName.getText().toString();
	            				newLocationPointData.locationDescription = et_locationDescription.getText().toString();		        			        			            			
		            			// The position indexes locationCategories directly, which holds
		            			// because both were filled in the same order.
		            			newLocationPointData.classID = locationCategories.get(categoryIndex).categoryID;	
		            			
		            			// Stores the service's running distance at the moment of saving as
		            			// the marker's distance from the start.
		            			newLocationPointData.dist_from_start = mAreaDrawerService.totalDistance;
                    			
		            			
		            			
		            				
		            			// Photo fields are attached only after a successful capture; EXIF
		            			// writing also needs a non-blank path.
		            			if(isImageCaptured == true) {	    							    						
		            				newLocationPointData.imagePath = SD_CARD_CAPTURED_IMG_DIR;
		            				newLocationPointData.tmpImage = camera_decodedBitmap;
		            				
		            				if(SD_CARD_CAPTURED_IMG_DIR!=null) {
		            					if(SD_CARD_CAPTURED_IMG_DIR.trim().length()>0) {
		            						Utility.writeLocationEXIFData(newLocationPointData, SD_CARD_CAPTURED_IMG_DIR);
		            					}//end if		            				
		            				}//end if
		            				
		            				
		            				
		            			}//end if
				    			
			    				
			    				
				    			//Add to database
				    			ArrayList<LocationPointData> lpdList = new ArrayList<LocationPointData>();
				    			lpdList.add(newLocationPointData);
				    			// The marker goes into the service and the dialog closes only when
				    			// the database save succeeds. On failure the dialog stays open with
				    			// no message; an exception also keeps it open but shows a message.
				    			boolean saved = DataBaseInterface.saveLocations(dataBase, lpdList, 0);
				    			
				    			
			    				
				    			
				    			if(saved==true) {
				    				
				    				// The offset captured when the dialog was opened goes with the
				    				// marker, so the view places it where the walk was at that
				    				// time.
				    				mAreaDrawerService.addMarker(newLocationPointData, newLocationOffsetData);				    				    				    				    			
				    				
				    				String message = "Location saved";
				    				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();								
			    					dialogLocationPoint.dismiss();
				    			}//end if
			    				
			    				
		            		}//end if
	            		}//end if
	            		
	            		
            		
	            	}catch(Exception ex) {
	            		Toast.makeText(getApplicationContext(), "Location not saved", Toast.LENGTH_SHORT).show();
	            	}
	            }//end method
	        });//end method

	         
	         if(buttonCaptureImage != null) {
	        	 // Every capture attempt first clears the captured flag, so a cancelled or failed
	        	 // capture leaves the marker without a photo.
	        	 buttonCaptureImage.setOnClickListener(new View.OnClickListener() {
	    	  	            @Override
	    		            public void onClick(View arg0) {  	            	
	    		            	isImageCaptured = false;
		    				    try {
		    				    	File path = Environment.getExternalStorageDirectory(); 
	  	       	        	    									
		    				    	// Pictures go to a Pictures folder under external storage,
		    				    	// created with its parents if missing; a failed mkdirs is only
		    				    	// logged.
		    				    	String urlDir = path + File.separator + "GPSExport" + 
		    				    			File.separator + "Pictures";
		    				    	
		    				    	File f = new File(urlDir);
		    				    	if (!f.exists()) {	    				    	    
		    				    	    boolean res = f.mkdirs();	    				    	    
		    				    	    Log.d("File created: ", "" + res);
		    				    	}//end if
		    				    	
		    				    	String dateTimeStr = Utility.getCurrentDateTimeString();
		    				    	
		    				    	// The file name carries the current date-time string, and the
		    				    	// path is kept so onActivityResult can decode the written
		    				    	// file.
		    				    	SD_CARD_CAPTURED_IMG_DIR = urlDir + File.separator +
		    				    				"IMG_" + dateTimeStr + ".jpg";
		    					    						       
		    						Intent intenet = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    	            	    // EXTRA_OUTPUT tells the camera app to write the full image to
		    	            	    // this file rather than returning only a thumbnail.
		    	            	    intenet.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SD_CARD_CAPTURED_IMG_DIR)));
		    	            	    startActivityForResult(intenet, TAKE_PICTURE_WITH_CAMERA_CODE);
		    				    					    
		    				    }catch(Exception ex) {
		    				    	Toast.makeText(getApplicationContext(), "Camera could not be started", Toast.LENGTH_SHORT).show();
		    				    }
		    		            
		    		        }//end method
		    	        });//end method
	         }//end if
	         
	         
	         
	         // The clear buttons are optional in the layout; each is wired only if found.
	         Button buttonClearLocName =  (Button)dialogLocationPoint.findViewById(R.id.buttonClearLocName);
	         if(buttonClearLocName != null) {
	        	 buttonClearLocName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(et_locationName != null) {
							et_locationName.setText("");
							et_locationName.invalidate();
						}//end if
						
					}//end method
				});//end method
	         }//end if
	         
	         
	         Button buttonClearLocInfo = (Button)dialogLocationPoint.findViewById(R.id.buttonClearLocInfo);
	         if(buttonClearLocInfo != null) {
	        	 buttonClearLocInfo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(et_locationDescription != null) {
							et_locationDescription.setText("");
							et_locationDescription.invalidate();
						}//end if
						
					}//end method
				});//end method
	         }//end if

	            
			
			tmpDialog = dialogLocationPoint;
			
		} else if(id == DIALOG_ADD_CATEGORY) {
			
			// The category dialog can only be opened from the location dialog, so
			// dialogLocationPoint exists when the OK handler uses it.
			dialogCategory = new Dialog(this);   

			dialogCategory.requestWindowFeature(Window.FEATURE_NO_TITLE);
	         
			dialogCategory.setContentView(R.layout.add_category);
			et_locationCategoryName = (EditText)dialogCategory.findViewById(R.id.EditTextCategoryName);
			et_locationCategoryDesc = (EditText)dialogCategory.findViewById(R.id.EditTextCategoryDescription);
			Button buttonOK = (Button)dialogCategory.findViewById(R.id.ButtonOK);
			Button buttonCancel = (Button)dialogCategory.findViewById(R.id.ButtonCancel);
			
			buttonOK.setOnClickListener(new View.OnClickListener() {
	  	            @Override
		            public void onClick(View arg0) {  	            	
	  	                //Check for empty string
	  	            	if(et_locationCategoryName.getText().toString().trim().length()==0) {
	  	            		String message = "You must enter category name!";
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	  	            	} else {
		  	            	DataBaseInterface.addLocationCategoryToDB(dataBase, 
		  	            						et_locationCategoryName.getText().toString(), 
		  	            							et_locationCategoryDesc.getText().toString());
		  	            	
		  	            
		  	            	
	  	            		// Refills the location dialog's spinner so the new category appears in
	  	            		// it.
	  	            		spinnerLocationCategories = (Spinner)dialogLocationPoint.findViewById(R.id.Spinner01);
	  	            		initLocationCategories(spinnerLocationCategories);
		  	            	
		  			    	InputMethodManager imm = (InputMethodManager)getSystemService(
		  			    			Context.INPUT_METHOD_SERVICE);
		  					// The soft keyboard is hidden while the field's window token is still
		  					// valid, before the dialog is dismissed.
		  					imm.hideSoftInputFromWindow(et_locationCategoryName.getWindowToken(), 0);
		  	            	  	            		  	            	
		  	            	
		  	            	
		  	            	int value = spinnerLocationCategories.getCount();
		  	            	
		  	            	
		  	            	
		  	            	// Selects the last spinner entry, e.g. index 4 when there are 5
		  	            	// categories.
		  	            	spinnerLocationCategories.setSelection(value-1);
		  	            	
		  	            	
		  	            	
		  	            	dialogCategory.dismiss(); 
		  	            	
		  	            	String message = "Category added";
		  	            	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		  	            	
		  	            																						
		  					// Re-showing runs onPrepareDialog, which restores the name and
		  					// description saved by the add-category button.
		  					showDialog(DIALOG_ADD_LOCATION_POINT);
		  					
	  	            	}//end if  	            		  		              
		            }//end method
		        });	        
	        
	        
	        //Cancel button
			buttonCancel.setOnClickListener(new View.OnClickListener() {
	  	            @Override
		            public void onClick(View arg0) {  
	  	            	InputMethodManager imm = (InputMethodManager)getSystemService(
	  			    			Context.INPUT_METHOD_SERVICE);
	  					imm.hideSoftInputFromWindow(et_locationCategoryName.getWindowToken(), 0);
	  	            	
	  	            	dialogCategory.dismiss();
	  	            																						
	  					// Cancel also returns to the location dialog, with its text restored the
	  					// same way.
	  					showDialog(DIALOG_ADD_LOCATION_POINT);  	            			  		              
		            }//end method
		        });	
			
			
			tmpDialog = dialogCategory;
			
		} else if(id==DIALOG_DRAW_AREA_CONNECT_START_AND_END) {
			final CharSequence[] items = {"Yes","No"};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Do you want to round area?");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// "Yes" rounds the area in the service; "No" resumes automatic drawing in the
			    	// view.
			    	if(item==0) {
			    		mAreaDrawerService.prepairArea();
			    	} else {
			    		areaDrawer.resumeAutomaticDrawing();
			    	}//end if
			    }//end method
			});//end method define
			tmpDialog = builder.create();			
		} else if(id == DIALOG_RESET_AREA_QUESTION) {
			final CharSequence[] items = {"Yes","No"};
			String questionString = "Reset area. Are you sure?"; 

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(questionString);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item==0) {
			    		// Only "Yes" resets the view; "No" just closes the dialog.
			    		areaDrawer.reset();
			    	} 
			    }//end method
			});//end method define
			tmpDialog = builder.create();			
		} else if(id==DIALOG_EXIT_AREA_DRAWER_QUESTION) {
			
			String questionString = "Area is not saved!"; 
			
			// The click handler relies on this order: 0 rounds the area if needed and saves, 1
			// leaves the service running, 2 asks to quit, 3 just closes.
			final CharSequence[] items = {"Save area","Put in background","Quit (Exit)","Resume"};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(questionString);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item==0) {			    		
			    		dialog.dismiss();
			    		saveArea();
			    	} else if(item==1) {
			    		//Leave activity. Go to main. Leave area drawing in background
			    		DrawAreaActivity.this.finish();					
						Intent intent = new Intent(DrawAreaActivity.this, MainActivity.class);
						DrawAreaActivity.this.startActivity(intent);						
					} else if(item==2) {
			    		dialog.dismiss();
			    		showDialog(DIALOG_QUIT_AREA_DRAWER_QUESTION);
			    	} else if(item==3) {
			    		dialog.dismiss();
			    	} 
			    }//end method
			});
			tmpDialog = builder.create();
		} else if(id==DIALOG_QUIT_AREA_DRAWER_QUESTION) {
			
			String questionString = "Quit (Exit)"; 
			
			final CharSequence[] items = {"Yes","No"};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(questionString);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// Stops the service fully before leaving, so the unsaved area is discarded.
			    	if(item==0) {
			    		//leave area service						
						stopAreaService();
			    		
			    		//Leave activity. Go to main.
			    		DrawAreaActivity.this.finish();					
						Intent intent = new Intent(DrawAreaActivity.this, MainActivity.class);
						DrawAreaActivity.this.startActivity(intent);						
			    	} else if(item==1) {
			    		dialog.dismiss();
			    	} 
			    }//end method
			});
			tmpDialog = builder.create();
			
		} else if (id==DIALOG_FREE_VERSION) {
			// A plain notice dialog whose only button dismisses it; it is shown by saveArea once
			// the save limit is reached.
			dialogFreeVersion = new Dialog(this);   

			dialogFreeVersion.requestWindowFeature(Window.FEATURE_NO_TITLE);
	         
			dialogFreeVersion.setContentView(R.layout.free_version3);
			dialogFreeVersion.setTitle("GPS venture");	
           	
            
            
            
            Button button = (Button)dialogFreeVersion.findViewById(R.id.button1);
            
            TextView tv_Message = (TextView)dialogFreeVersion.findViewById(R.id.textView_Message);
            tv_Message.setText("Free version allows up to 50 saved areas.");
	        
	        
	         button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	dialogFreeVersion.dismiss();
	            }//end method
	        });//end method

	         tmpDialog = dialogFreeVersion;	         
		} 
		 
		 
		
		return tmpDialog;
	}//end method
	
		
	
	/**
	 * Reloads categories from the database, replacing the list and the spinner adapter; it returns
	 * false when the query yields null, leaving the list cleared.
	 */
	public boolean initLocationCategories(Spinner spinnerLocationCategories) {
		
		locationCategories.clear();
		
		ArrayList<LocationCategory> tmpLocationCategories = 
			DataBaseInterface.getLocationCategories(dataBase);
		
		if(tmpLocationCategories!=null) {
			locationCategories = tmpLocationCategories;
		} else {
			return false;
		}//end if
		
		// Names are copied in list order, so spinner position i shows locationCategories.get(i).
		CharSequence[] items = new CharSequence[locationCategories.size()];
		
		for(int i=0; i<items.length; i++) {
			items[i] = locationCategories.get(i).categoryName;
		}//end for
		
		
		locationCategoriesAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, items);		
		
		spinnerLocationCategories.setAdapter(locationCategoriesAdapter);
		return true;
		
	}//end method

		
	/**
	 * Runs only when the service is connected; it enforces the save limit, rounds the area if
	 * needed and opens SaveAreaActivity with the area data.
	 */
	private void saveArea() {
		
		if(mAreaDrawerService!=null) {		
			
			// Saving is allowed while fewer than 50 areas are stored; at 50 or more the notice
			// dialog is shown instead.
			long numberOfSavedAreas = DataBaseInterface.getAreasCount(dataBase);
			//Free version
			if(numberOfSavedAreas<50) {
				
				// An area not yet rounded is rounded before the save screen opens, which also
				// pauses drawing.
				if(!mAreaDrawerService.isAreaRounded) {
					mAreaDrawerService.prepairArea();
				}//end if
				
				AreaData areaData = new AreaData();
				// A negative count is clamped to 0 before naming, so the default name is "Area "
				// plus count + 1: 4 saved areas give "Area 5", and -1 gives "Area 1".
				if(numberOfSavedAreas < 0) {
					numberOfSavedAreas = 0;
				}//end if
				numberOfSavedAreas = numberOfSavedAreas + 1;
				areaData.areaName = "Area " + numberOfSavedAreas;
				areaData.surface = mAreaDrawerService.totalSurface;
				areaData.perimeter = mAreaDrawerService.totalDistance;
				areaData.date_timeRecorded = System.currentTimeMillis();
				
				// The service's point and marker lists go into the AreaData, which travels to
				// SaveAreaActivity as an intent extra.
				areaData.areaLocations = mAreaDrawerService.locationPoints;
				areaData.markerPoints = mAreaDrawerService.markerPoints;
				
				
				Intent intent = new Intent(DrawAreaActivity.this, SaveAreaActivity.class);
				intent.putExtra("AreaDataToSave", areaData);
				// The outcome comes back in onActivityResult under SAVE_AREA_CODE.
				startActivityForResult(intent, SAVE_AREA_CODE);
				
			} else {
				//Free version
				showDialog(DIALOG_FREE_VERSION);
			}//end if
		}//end if		
		
	}//end method
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == SAVE_AREA_CODE) {
					
			if (resultCode == Activity.RESULT_OK) {
		      
				// A missing extra counts as 0, and anything other than 1 keeps the activity and
				// the service running.
				int saved = data.getIntExtra("SaveArea_Result", 0);
		      
		        if(saved==1){ 
		        	stopAreaService();
		    		
		    		//Leave activity. Go to main.
		    		DrawAreaActivity.this.finish();					
					Intent intent = new Intent(DrawAreaActivity.this, MainActivity.class);
					DrawAreaActivity.this.startActivity(intent);
		        }//end if
		        
		    }//end if
			
		}  else if(requestCode == TAKE_PICTURE_WITH_CAMERA_CODE) {
						
			if (resultCode == Activity.RESULT_OK) {
		      
				
				try {							
	        	 	File f = new File(SD_CARD_CAPTURED_IMG_DIR); 
	        	 	// Decodes the written file at a target size of 50 * density; with density 2.0
	        	 	// that is 100.
	        	 	camera_decodedBitmap = Utility.decodeBitmapFile(f, (int)(50*density));
	        	        	        	 	
	        	 	
	        	 	//Check if bitmap was decoded successfully
	        	 	if(camera_decodedBitmap != null) {
	        	 		
	        	 		Utility tmpUtil = new Utility();
	        	 		int rotationVal = tmpUtil.getRotation(this);
	        	 		
	        	 		//Rotate image
	        	 		int w = camera_decodedBitmap.getWidth();
	        	 		int h = camera_decodedBitmap.getHeight();	        	 		
	        	 		
	           		 	Matrix mtx = new Matrix();
	        		 	// Rotation values from Utility.getRotation map to 90 for 0, none for 1,
	        		 	// -90 for 2 and 180 for 3; any other value leaves the identity matrix.
	        		 	if(rotationVal==0) {
	        		 		mtx.postRotate(90);	        	
	        		 	} else if(rotationVal==1) {
	        		 		//Normal, no rotation needed
	        		 	} else if(rotationVal==2) {
	        		 		mtx.postRotate(-90);
	        		 	} else if(rotationVal==3) {
	        		 		mtx.postRotate(180);	        		 		
	        		 	}//end if
	           		 	
	           		 	//Rotate bitmap
		        	 	camera_decodedBitmap = Bitmap.createBitmap(camera_decodedBitmap, 0, 0, w, h, mtx, true);	        	 															
	        	 		
		        	 	// Updates the thumbnail in the open location dialog straight away;
		        	 	// onPrepareDialog shows it on later showings.
		        	 	imageViewCamera.setImageBitmap(camera_decodedBitmap);
		        	 			        	 		
	        	 		// The flag is set only after decode and rotation succeed; an exception is
	        	 		// printed and leaves it false.
	        	 		isImageCaptured = true;
	        	 	}//end if
					
					
				}catch(Exception ex) {
					ex.printStackTrace();
				}//end try/catch
	        	
				
				
	        	 
		    } else {
		    	Log.i("Camera","Result code was " + resultCode);		    	       
		    }//end if						
			
		} else if(requestCode==GPS_SETTINGS) {
			if (resultCode == Activity.RESULT_OK) {
				//Get new gps settings
				int restart = data.getIntExtra("GPSSettings_Result", 0);
				        
				if(restart==1) {
					Log.d("GPS settings", "reset");
					//Stop and start location service
					if(mAreaDrawerService!=null) {
						mAreaDrawerService.stopLocationService();
						mAreaDrawerService.startLocationService();
					}//end if

					String message = "GPS settings saved";
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
									
				}//end if
				
			}//end if
		}//end if

	}//end method
	
	
	
	
	
	 //ORIENTATION LISTENER
    private final SensorEventListener mListener = new SensorEventListener() {
        // Only the latest reading is kept, and the event's values array itself is stored.
        public void onSensorChanged(SensorEvent e) {
        	sensorValues = e.values;
        }//end method
        public void onAccuracyChanged(Sensor s, int accuracy) {}
    }; //end listener	 
	    

	
 private void startSensorEventListener() {
	  if(mSensorManager!=null){
		  // Registered at the fastest rate; the listener is registered in onStart and removed in
		  // onStop, so no updates arrive while the activity is not visible.
		  mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	  }//end if
 }//end method
 
   public void stopSensorEventListener() {
 	 if(mSensorManager!=null){
	  mSensorManager.unregisterListener(mListener);
	 }//end if
 }//end method
    
   public Sensor getSensor() {
 		return sensor;
   }//end 
    
   public float[] getSensorValues() {
 		return sensorValues;
   }//end method
		
	
   

   
   @Override
	protected void onStart() {
		super.onStart();
	   
		startSensorEventListener();
	}//end method
	
   
   @Override
	protected void onStop() {
		super.onStop();
	   stopSensorEventListener();
	}//end method
	
	
   @Override
	protected void onDestroy() {
		// Only unbinds, so a started service survives recreation and backgrounding; it also closes
		// the database opened in onCreate.
		super.onDestroy();
		doUnbindAreaService();
		dataBase.close();
	}//end method
   	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is left empty here and rebuilt in onPrepareOptionsMenu each time it opens.
		return true;
	}//end method
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing and re-adding the items on every opening keeps their enabled and visible states
		// in line with the current service state.
		menu.clear();
		
		//Menu Option: Round area
      	MenuItem menuItem_RoundArea = menu.add(0, DrawArea_RoundArea, 0, "Round area");
      	menuItem_RoundArea.setIcon(R.drawable.polygon_s);
      	      	
		//Menu Option: Save area
      	MenuItem menuItem_SaveArea = menu.add(0, DrawArea_SaveArea, 0, "Save area");
      	menuItem_SaveArea.setIcon(R.drawable.ic_menu_save);      	
      	
      	//Menu Option: Add marker
  		MenuItem menuItem_AddMarker = menu.add(0, DrawArea_AddMarker, 0, "Add marker");
  		menuItem_AddMarker.setIcon(R.drawable.red_flag);
  		
  		//Menu Option: Rendering mode
  		MenuItem menuItem_RenderingMode = menu.add(0, DrawArea_RenderingMode, 0, " Rendering ");
  		menuItem_RenderingMode.setIcon(R.drawable.kservices);
		
  		MenuItem menuItem_ResetArea = menu.add(0, DrawArea_Reset, 0, "Reset");
  		menuItem_ResetArea.setIcon(R.drawable.view_refresh);
  		
		MenuItem menuItem3 = menu.add(0, DrawArea_GPSsettings, 0, "GPS settings");
		menuItem3.setIcon(R.drawable.network_satellite);
		
		MenuItem menuItem4 = menu.add(0, DrawArea_Settings, 0, "Area settings");
		menuItem4.setIcon(R.drawable.draw_path);
		
		
		
		
		// Saving is enabled only after the area has been rounded.
		if(mAreaDrawerService!=null && mAreaDrawerService.isAreaRounded == true) {
			menuItem_SaveArea.setEnabled(true);
		} else {
			menuItem_SaveArea.setEnabled(false);
		}//end if
		      	
      	
      	// A marker needs at least one recorded point, because it copies the last point's position.
      	if(mAreaDrawerService!=null && mAreaDrawerService.getNumberOfLocationPoints()>0) {
      		menuItem_AddMarker.setEnabled(true);
      	} else {
      		menuItem_AddMarker.setEnabled(false);
      	}//end if	      	
		
      	
      	// Rounding needs at least three points; e.g. with 2 points the item stays disabled.
      	if(mAreaDrawerService!=null && mAreaDrawerService.getNumberOfLocationPoints()>=3) {
      		menuItem_RoundArea.setEnabled(true);
      	} else {
      		menuItem_RoundArea.setEnabled(false);
      	}//end if
      	
      	
      	if(mAreaDrawerService!=null && mAreaDrawerService.getNumberOfLocationPoints()>0) {
      		menuItem_ResetArea.setVisible(true);
      	} else {
      		menuItem_ResetArea.setVisible(false);
      	}//end if
      	
		
		// Once the area is rounded, drawing controls are hidden, leaving save, reset and the
		// settings entries.
		if(mAreaDrawerService!=null && mAreaDrawerService.isAreaRounded == true) {
			menuItem_AddMarker.setVisible(false);
      		menuItem_RenderingMode.setVisible(false);
      		menuItem_RoundArea.setVisible(false);
		}//end if
		
		
		
		
		
      	
		return true;
	}//end method	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			      	
		switch (item.getItemId()) {   
		
	    case DrawArea_RenderingMode:	         
	    	showDialog(DIALOG_DRAWING_TYPE_ID);
	     
	    return true;
	    
	    case DrawArea_RoundArea:
	    	
	    	if(mAreaDrawerService!=null) {
	    		mAreaDrawerService.prepairArea();	    		
	    	}//end if
	    	
		    
		return true; 
		    
		case DrawArea_AddMarker:
			          
		// Builds the marker from the last recorded location point and the last view offset;
		// without offsets the LogicPoint stays as constructed.
		if(mAreaDrawerService!=null) {
			//Get location points
			int locsSize = mAreaDrawerService.getNumberOfLocationPoints();
			
			//Check for saved location points
			if(locsSize>0) {
						
				//Create new location point data object						
				LocationPointData lpd = new LocationPointData();
				int num = mAreaDrawerService.getNumberOfMarkerPoints();			
				// Marker names count from the existing markers: 2 existing markers give "Marker
				// 3".
				lpd.locationName = "Marker " + (num+1);			
				
				
				LocationData locData = mAreaDrawerService.locationPoints.get(locsSize-1);
				LogicPoint locOffset = new LogicPoint();
				
				//Get locations offsets
				int offsetsCount = mAreaDrawerService.getNumberOfPointOffsets();
				
				if(offsetsCount>0) {
					
					LogicPoint lpLast = mAreaDrawerService.getPointOffset(offsetsCount-1);
									
					locOffset.setX(lpLast.getX());
					locOffset.setY(lpLast.getY());					
					locOffset.setZ(lpLast.getZ());
				}//end if
				
				lpd.longitude = locData.longitude;
				lpd.latitude = locData.latitude;
				lpd.height = locData.height;
				lpd.time = locData.time;
				
				show_AddLocationDialog(lpd, locOffset);
			}//end if
		}//end if			
		
		return true;
		//End add marker		
		
		case DrawArea_Reset:
			
			showDialog(DIALOG_RESET_AREA_QUESTION);
			
		return true;
		
		
	    case DrawArea_SaveArea:	         
	         saveArea();
	         
	         
	    return true;
	   
	    
	    case DrawArea_GPSsettings:
			// GPS settings return a result so onActivityResult can restart location listening;
			// area settings are started without one.
			Intent i = new Intent(DrawAreaActivity.this, GPSSettingsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivityForResult(i, GPS_SETTINGS);
		return true;
		
		case DrawArea_Settings:
			Intent j = new Intent(DrawAreaActivity.this, AreaSettingsActivity.class);
			j.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(j);
		return true;
		
		
	   	      
		// Unknown items fall out of the switch and return false, so the framework handles them.
		default:  
		
		
		} //end switch
		
		return false;
		
	}//end method
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)                        
        {    
			// With points recorded, Back asks what to do with the unsaved area; with none, it
			// stops the service and goes straight to MainActivity.
			if(mAreaDrawerService!=null &&
					mAreaDrawerService.getNumberOfLocationPoints()>0) {
				showDialog(DIALOG_EXIT_AREA_DRAWER_QUESTION);
			} else {
				//stop service
				stopAreaService();
							
				//Leave activity. Go to main.
				DrawAreaActivity.this.finish();					
				Intent intent = new Intent(DrawAreaActivity.this, MainActivity.class);
				DrawAreaActivity.this.startActivity(intent);
			}//end if
			
			// Returning true consumes the Back key, so the default finish never runs on its own.
			return true;	
        }//end if
		
		return super.onKeyDown(keyCode, event);
	}//end method
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
     
    	super.onConfigurationChanged(newConfig);
    	
    	//Resetting x and y coordinate offsets
    	if(areaDrawer!=null) {    		
    		// After a configuration change the view's drawing offsets are reset so the drawing is
    		// laid out again for the new screen size.
    		areaDrawer.resetOffsets();
    	}//end if
    	    	
    }//end method
	
	
	

	
}//end activity

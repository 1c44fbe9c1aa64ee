/*
 * Serves as the app's launcher screen. It shows a full-screen grid of buttons, copies GPS and
 * drawing settings from shared preferences into the static fields of ApplicationSettings, makes
 * sure export folders exist on external storage, asks the user to turn on GPS if it is off, and
 * adds an ad banner. Three of the buttons open action dialogs, which onCreateDialog builds lazily.
 * Those dialogs either start a recording or drawing activity directly, or start a list activity
 * for a result; onActivityResult then hands the picked locations, route or area to a matching
 * display activity. While the activity is started, a Timer thread checks the route and area
 * services every 700 ms and posts integer codes to a Handler, which flips button text between red
 * and white on the UI thread so the buttons blink.
 */
package com.brireRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them to pick
	 * which extra to read and which viewer to open, so the three values must stay distinct.
	 */
	private static final int VIEW_LOCATIONS_CODE = 2;
	private static final int VIEW_ROUTE_CODE = 3;
	private static final int VIEW_AREA_CODE = 4;

	/**
	 * Public limits on how many names of each kind are kept; this class only declares them.
	 */
	public static final int maxLN = 100; // max saved location names
	public static final int maxRN = 50;   // max saved route names
	public static final int maxAN = 50;   // max saved area names
	
	/**
	 * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog. The route and area ids
	 * also decide which dialog button onPrepareDialog resets to white.
	 */
	public static final int DIALOG_ROUTE_ACTION = 1;
	public static final int DIALOG_AREA_ACTION = 2;
	public static final int DIALOG_LOCATION_ACTION = 3;
	
	/**
	 * Ids of two informational dialogs, both built in onCreateDialog into the same
	 * dialogFreeVersion field.
	 */
	public static final int DIALOG_FREE_VERSION_0 = 1110;
	public static final int DIALOG_FREE_VERSION_1 = 1111;
	
	private Button buttonRouteAction;
	private Button buttonLocationAction;
	private Button buttonAreaAction;	
	private Button buttonGMaps;
	private Button buttonGPS_Settings;

	/**
	 * Built once by onCreateDialog. The blink handler checks isShowing before recoloring
	 * buttonRecordRoute, so a hidden dialog's button is left alone.
	 */
	private Dialog dialogRouteAction;
	private Button buttonRecordRoute;
	private Button buttonViewRoutes;

	private Dialog dialogAreaAction;
	private Button buttonDrawArea;
	private Button buttonViewAreas;
	
	private Dialog dialogLocationAction;

	private Dialog dialogFreeVersion;

	/**
	 * Dismissed when the handler receives code 0. This class never creates it, so it must be
	 * assigned before a 0 is posted; otherwise the dismiss throws and the outer catch swallows it.
	 */
	public ProgressDialog progressDialog;
	
	/**
	 * Non-null only between startTimer and stopTimer, that is from onStart until onStop.
	 */
	private Timer timer = null;
	/**
	 * Blink period in milliseconds. Each tick flips the color, so one full red-then-white cycle
	 * takes 1400 ms.
	 */
	private static final long UPDATE_INTERVAL = 700;
	
	/**
	 * The Handler is created while the activity is constructed, so its messages run on the main
	 * thread. The timer thread therefore sends only integer codes, and every view change happens
	 * here: 0 dismisses the progress dialog, 1 and 2 set the route buttons red and white, 3 and 4
	 * do the same for the area buttons, -1 shows an error toast, and any other code does nothing.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (msg.what==0) {
					progressDialog.dismiss();
				} else
					if (msg.what==1) {
						if (buttonRouteAction!=null) {
							try {
								// Set before the color change so the timer knows a red state must
								// be cleared later, even if the setTextColor call that follows
								// throws.
								lastRSColor = 1;
								buttonRouteAction.setTextColor(Color.argb(255, 230, 50, 50));
								buttonRouteAction.invalidate();
								
								// The dialog's button exists only after the dialog was first
								// built, and it is recolored only while that dialog is on screen.
								// onPrepareDialog resets it to white when the dialog reappears.
								if (dialogRouteAction!=null && dialogRouteAction.isShowing() && buttonRecordRoute!=null) {
									buttonRecordRoute.setTextColor(Color.argb(255, 230, 50, 50));
									buttonRecordRoute.invalidate();
								}
								
							} catch (Exception e) { }
						}
					} else
						if (msg.what==2) {
							if (buttonRouteAction!=null) {
								try {
									lastRSColor = 0;
									buttonRouteAction.setTextColor(Color.argb(255, 255, 255, 255));
									buttonRouteAction.invalidate();
									
									if (dialogRouteAction!=null && dialogRouteAction.isShowing() && buttonRecordRoute!=null) {
										buttonRecordRoute.setTextColor(Color.argb(255, 255, 255, 255));
										buttonRecordRoute.invalidate();
									}
									
								} catch (Exception e) { }
							}
						} else
							if (msg.what==3) {
								if (buttonAreaAction!=null) {
									try {
										lastASColor = 1;
										buttonAreaAction.setTextColor(Color.argb(255, 230, 50, 50));
										buttonAreaAction.invalidate();
										
										if (dialogAreaAction!=null && dialogAreaAction.isShowing() && buttonDrawArea!=null) {
											buttonDrawArea.setTextColor(Color.argb(255, 230, 50, 50));
											buttonDrawArea.invalidate();
										}
										
									} catch (Exception e) { }
								}
							} else
								if (msg.what==4) {
									if (buttonAreaAction!=null) {
										try {
											lastASColor = 0;
											buttonAreaAction.setTextColor(Color.argb(255, 255, 255, 255));
											buttonAreaAction.invalidate();

											if (dialogAreaAction!=null && dialogAreaAction.isShowing() && buttonDrawArea!=null) {
												buttonDrawArea.setTextColor(Color.argb(255, 255, 255, 255));
												buttonDrawArea.invalidate();
											}
										} catch (Exception e) { }
									}
								} else
									if (msg.what==-1) {
										Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
									}
			} catch (Exception e) { }
		}
	};	

	/**
	 * Ticks counted since the last startTimer. Its parity picks red or white on each tick.
	 */
	int counter = 0;
	/**
	 * 1 while the route button was last set red, 0 while it is white; written on the UI thread and
	 * read by the timer thread. lastASColor plays the same role for the area button.
	 */
	int lastRSColor = 0;
	int lastASColor = 0;
	
	private AdView adView; // ad banner object
   
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID"; // ad unit id
   
   /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Both window changes are made before setMainScreen calls setContentView; a window feature
        // requested after content is set is not accepted.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        setMainScreen();
        
        
        // Preferences are read once, at creation. If opening them throws, settings stays null and
        // the values already in ApplicationSettings are kept.
        SharedPreferences settings = null;
        try {
        	settings = getSharedPreferences("GpsStudioPref",MODE_WORLD_READABLE);
        } catch (Exception e) {settings = null;}
        if (settings!=null) {
	        try {
	        	// Each getter falls back to the current ApplicationSettings value, so a missing
	        	// key leaves that setting unchanged. An exception inside the block stops at the
	        	// first failing key and keeps whatever was assigned before it.
	        	float dist = settings.getFloat("GPS_minDist", ApplicationSettings.gpsListenerMinDistance);
	        	ApplicationSettings.gpsListenerMinDistance = dist;
	        	long timeMin = settings.getLong("GPS_minTime", ApplicationSettings.gpsListenerMinTime);
	        	ApplicationSettings.gpsListenerMinTime = timeMin;
	        	float accuracy = settings.getFloat("GPS_accuracy", ApplicationSettings.accuracy);
	        	ApplicationSettings.accuracy = accuracy;
        		float route_rendering_min_dist = settings.getFloat("Route_drawing_min_dist", ApplicationSettings.drawRouteMinDistanceBetweenPoints);
	        	ApplicationSettings.drawRouteMinDistanceBetweenPoints = route_rendering_min_dist;
        		float area_rendering_min_dist = settings.getFloat("Area_drawing_min_dist", ApplicationSettings.drawAreaMinDistanceBetweenPoints);
	        	ApplicationSettings.drawAreaMinDistanceBetweenPoints = area_rendering_min_dist;
        		boolean routeAutoRotate = settings.getBoolean("route_auto_rotate", ApplicationSettings.route_auto_rotate);
        		ApplicationSettings.route_auto_rotate = routeAutoRotate;
        		boolean areaAutoRotate = settings.getBoolean("area_auto_rotate", ApplicationSettings.area_auto_rotate);
        		ApplicationSettings.area_auto_rotate = areaAutoRotate;
        		
        		boolean processIncomeSMS = settings.getBoolean("GPS_processIncomeSMS", ApplicationSettings.processIncomeSMSMessages);
	        	ApplicationSettings.processIncomeSMSMessages = processIncomeSMS;

	        } catch (Exception e) { }
        }

        // create the export directories on external storage
        try {
	        // Creates GPSExport/Locations, GPSExport/Areas and GPSExport/Paths under the external
	        // storage root; mkdirs also creates missing parents. Only the result is logged, so a
	        // failure such as unmounted storage does not stop startup.
	        File sdCard = Environment.getExternalStorageDirectory();
	        File saveDirFile1 = new File(sdCard.getAbsolutePath() + "/" + "GPSExport" + "/Locations");
			if (!saveDirFile1.exists()) { 
				boolean success = saveDirFile1.mkdirs(); 
				Log.d("Locations directory created: ", "" + success);
			}
	        File saveDirFile2 = new File(sdCard.getAbsolutePath() + "/" + "GPSExport" + "/Areas");
			if (!saveDirFile2.exists()) { 
				boolean success = saveDirFile2.mkdirs(); 
				Log.d("Areas directory created: ", "" + success);
			}
	        File saveDirFile3 = new File(sdCard.getAbsolutePath() + "/" + "GPSExport" + "/Paths");
			if (!saveDirFile3.exists()) { 
				boolean success = saveDirFile3.mkdirs(); 
				Log.d("Routes directory created: ", "" + success);
			}
        } catch (Exception e) { }
        
		// Shows a prompt only when the GPS provider is disabled; when GPS is already on, nothing
		// is shown.
		checkGPSisON();
        
		try {
        	// The listener hides the banner when an ad fails to load and shows it again once an ad
        	// arrives. The other callbacks do nothing.
        	adView = new AdView(this, AdSize.BANNER, AD_UNIT_ID); // ad banner
        	
        	if (adView!=null) {
	        	adView.setAdListener(new AdListener(){ // ad listener
	    			@Override
	    			public void onDismissScreen(Ad arg0) { }
	
	    			@Override
	    			public void onFailedToReceiveAd(Ad arg0, final AdRequest.ErrorCode arg1) {
		    			Log.d("Ad failed: ", "= " + arg0.toString() + arg1.toString());
		    			adView.setVisibility(View.GONE);
	    			}
	
	    			@Override
	    			public void onLeaveApplication(Ad arg0) { }
	
	    			@Override
	    			public void onPresentScreen(Ad arg0) { }
		
	    			@Override
	    			public void onReceiveAd(Ad arg0) {
	    				Log.d("Ad received: ", arg0.toString());
		    			adView.setVisibility(View.VISIBLE);
	    			}
	        	});
        	}
    		
            // Added at index 0, so the banner sits above the other children of the base layout. If
            // that layout is not found, the banner is not attached and no ad is requested.
            LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutBase); // element in main.xml
            if (layout!=null) {
        		layout.addView(adView, 0);
	    		AdRequest request = new AdRequest();
				adView.loadAd(request);
				
            }
        } catch (Exception e) { }
        
    }
    
    /**
     * Builds a fixed sample sender and location and opens SMSReceivedActivity with them as
     * Parcelable extras under the keys SMS_Data and SMS_LocationPointData.
     */
    private void testSMSReceive() {
    	try {
    		SmsData smsData = new SmsData();
    		smsData.displayName = "Test name";
    		smsData.phoneNumber = "12346879";
    		
        	LocationPointData lpd = new LocationPointData();
        	lpd.latitude = 46.270000;
        	lpd.longitude = 16.330000;
        	lpd.height = 177;
        	lpd.locationName = "Loc bla";
        	
    		Intent sendIntent = new Intent(MainActivity.this , SMSReceivedActivity.class);
    		sendIntent.putExtra("SMS_Data", (Parcelable)smsData);
    		sendIntent.putExtra("SMS_LocationPointData", (Parcelable)lpd);
        	startActivity(sendIntent);
    	} catch (Exception e) { }
    }
    
    /**
     * Any exception, including a missing location service, is swallowed, so startup continues
     * without the prompt.
     */
    private void checkGPSisON() {
    	try {
			LocationManager locationManager;
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
	        if (locationManager!=null) {
	        	if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
	        		showGPSDisabledAlertToUser();
	        }
    	} catch (Exception e) { }
    }
    
    /**
     * The alert cannot be cancelled, so the user must pick a button. Yes opens the system location
     * settings screen; Cancel only closes the alert and leaves GPS off.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("GPS is not enabled. Would you like to enable it?")
        .setCancelable(false)
        .setPositiveButton("Yes, go to location settings",
                new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                Intent callGPSSettingIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(callGPSSettingIntent);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
    
    /**
     * Must run before any findViewById on the main layout. Each button is wired only if the layout
     * contains it, so a missing button just leaves that action unreachable. The route, location
     * and area buttons open the action dialogs; the rest start activities with
     * FLAG_ACTIVITY_SINGLE_TOP.
     */
    private void setMainScreen() {
    	setContentView(R.layout.main);

		// The id buttonRecordRoute is looked up here in the main layout and again in the route
		// dialog's layout. Each lookup searches only its own view tree, so buttonRouteAction and
		// buttonRecordRoute are different buttons.
		buttonRouteAction = (Button)findViewById(R.id.buttonRecordRoute);
		buttonLocationAction = (Button)findViewById(R.id.buttonRecordLocations);
		buttonAreaAction = (Button)findViewById(R.id.buttonRecordArea);
    	buttonGMaps = (Button)findViewById(R.id.buttonMaps);
    	buttonGPS_Settings = (Button)findViewById(R.id.buttonGPSSettings);
    	Button buttonGallery = (Button)findViewById(R.id.buttonGallery);
    	Button buttonHelpAbout = (Button)findViewById(R.id.Button_HelpAbout);
    	
		OnClickListener listenerRouteAction;
		listenerRouteAction = new OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ROUTE_ACTION);
			}
		};
		if (buttonRouteAction!=null) {
			buttonRouteAction.setOnClickListener(listenerRouteAction);
		}

		OnClickListener listenerLocationAction;
		listenerLocationAction = new OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_LOCATION_ACTION);
			}
		};
		if (buttonLocationAction!=null) {
			buttonLocationAction.setOnClickListener(listenerLocationAction);
		}
		
		OnClickListener listenerAreaAction;
		listenerAreaAction = new OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_AREA_ACTION);
			}
		};
		if (buttonAreaAction!=null) {
			buttonAreaAction.setOnClickListener(listenerAreaAction);
		}
		
		OnClickListener listenerGoogleMaps;
        listenerGoogleMaps = new OnClickListener(){
			public void onClick(View v) {
				showGoogleMap();
			}
		};
    	if (buttonGMaps!=null) {
    		buttonGMaps.setOnClickListener(listenerGoogleMaps);
    	}
    	
		OnClickListener listenerGPSSettings;
        listenerGPSSettings = new OnClickListener(){
			public void onClick(View v) {
				Intent intent;
				// getInstance returns the activity; inside the anonymous listener, plain this
				// would be the listener rather than a Context.
				intent = new Intent(getInstance(), GPSSettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		};
    	if (buttonGPS_Settings!=null) {
    		buttonGPS_Settings.setOnClickListener(listenerGPSSettings);
    	}

		OnClickListener listenerGallery;
        listenerGallery = new OnClickListener(){
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(getInstance(), GalleryViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		};
    	if (buttonGallery!=null) {
    		buttonGallery.setOnClickListener(listenerGallery);
    	}

		OnClickListener listenerHelpAbout;
        listenerHelpAbout = new OnClickListener(){
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(getInstance(), HelpAboutActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		};
    	if (buttonHelpAbout!=null) {
    		buttonHelpAbout.setOnClickListener(listenerHelpAbout);
    	}
    }
    
	/**
	 * Only RESULT_OK results are handled, so a list screen that was backed out of returns
	 * silently. On success, the selection is forwarded to a display activity; if the expected
	 * extra is missing, an error toast is shown. Request codes other than the three known ones are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode==VIEW_LOCATIONS_CODE) {
			if (resultCode==Activity.RESULT_OK) {
				// For example, ViewLocationsActivity returning RESULT_OK with a LocationsData list
				// leads to setLocationPointsViewer, which opens DisplayLocationsActivity with that
				// list under LocationPoints.
				ArrayList<LocationPointData> locationsData = intent.getParcelableArrayListExtra("LocationsData");
				if (locationsData!=null) {
					setLocationPointsViewer(locationsData);
				} else
					Toast.makeText(getApplicationContext(), "Error loading locations", Toast.LENGTH_SHORT).show();
			}
			
		} else if (requestCode==VIEW_ROUTE_CODE) {
			if (resultCode==Activity.RESULT_OK) {
				RouteData routeData = intent.getParcelableExtra("RouteData");
				if (routeData!=null) {
					setRouteViewer(routeData);
				} else
					Toast.makeText(getApplicationContext(), "Error loading route", Toast.LENGTH_SHORT).show();
			}
			
		} else if (requestCode==VIEW_AREA_CODE) {
			if (resultCode==Activity.RESULT_OK) {
				AreaData areaData = intent.getParcelableExtra("AreaData");
				if (areaData!=null) {
					setAreaViewer(areaData);
				} else
					Toast.makeText(getApplicationContext(), "Error loading area", Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
		
	/**
	 * Started for a result with VIEW_AREA_CODE, so the picked area comes back through
	 * onActivityResult. showRoutes and showLocations follow the same pattern with their own codes.
	 */
	private void showAreas() {
		Intent intent;
		intent = new Intent(MainActivity.this, ViewAreasActivity.class);
		startActivityForResult(intent, VIEW_AREA_CODE);
	}
	
	private void showRoutes() {
		Intent intent;
		intent = new Intent(MainActivity.this, ViewRoutesActivity.class);
		startActivityForResult(intent, VIEW_ROUTE_CODE);
	}
	
	private void showLocations() {
		Intent intent;
		intent = new Intent(MainActivity.this, ViewLocationsActivity.class);
		startActivityForResult(intent, VIEW_LOCATIONS_CODE);
	}
	
	/**
	 * Passes the area as a Parcelable extra under AreaData. A failure to start the activity is
	 * caught and ignored, so the user sees nothing happen.
	 */
	private void setAreaViewer(AreaData areaData) {
		try {
			Intent intent;
			intent = new Intent(this, DisplayAreaActivity.class);
			intent.putExtra("AreaData", (Parcelable)areaData);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} catch (ActivityNotFoundException e) { 
		} catch (Exception e) {
		}
		
	}
	
    /**
     * Same scheme as setAreaViewer, with the route under the key RouteData and
     * DisplayRouteActivity as the target.
     */
    private void setRouteViewer(RouteData routeData) {
		try {
			Intent intent;
			intent = new Intent(this, DisplayRouteActivity.class);
			intent.putExtra("RouteData", (Parcelable)routeData);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} catch (ActivityNotFoundException e) { 
		} catch (Exception e) {
		}
	}
    
    /**
     * Public, unlike the other two viewers. The list goes in under LocationPoints, and start
     * failures are swallowed in the same way.
     */
    public void setLocationPointsViewer(ArrayList<LocationPointData> locationPoints) {
		try {
			Intent intent;
			intent = new Intent(this, DisplayLocationsActivity.class);
			intent.putExtra("LocationPoints", locationPoints);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} catch (ActivityNotFoundException e) { 
		} catch (Exception e) {
		}
	}
    
    private MainActivity getInstance() { return this; }
    
    /**
     * With FLAG_ACTIVITY_SINGLE_TOP, a map screen already at the top of the task receives the
     * intent instead of a second copy being created.
     */
    private void showGoogleMap() {
		try {
			Intent intent;
			intent = new Intent(MainActivity.this, GMapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} catch (ActivityNotFoundException e) { 
		} catch (Exception e) {
		}
	}
    
    /**
     * The timer's lifetime follows visibility: started here and cancelled in onStop, so blinking
     * runs only while the screen can be seen.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	startTimer();
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		stopTimer();
	}
	@Override
	protected void onDestroy() {
		// The banner is destroyed before super.onDestroy so its resources are released while the
		// activity still exists.
		if (adView!=null) adView.destroy();
		super.onDestroy();
	}
	/**
	 * Runs every time a managed dialog is about to show. It resets the dialog's record or draw
	 * button to white so it does not open red from an earlier blink; the next timer tick turns it
	 * red again if the service is still running.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id==DIALOG_ROUTE_ACTION) {
			if (buttonRecordRoute!=null)
				buttonRecordRoute.setTextColor(Color.argb(255, 255, 255, 255));
		} else 
		if (id==DIALOG_AREA_ACTION) {
			if (buttonDrawArea!=null)
				buttonDrawArea.setTextColor(Color.argb(255, 255, 255, 255));
		}
	}

	/**
	 * The framework calls this only the first time each id is shown, and later showDialog calls
	 * reuse the returned Dialog. That is why the button fields assigned here stay valid for the
	 * handler. Each action button dismisses its dialog before starting the next screen, and
	 * unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id==DIALOG_ROUTE_ACTION) {
			dialogRouteAction = new Dialog(this);
			dialogRouteAction.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogRouteAction.setContentView(R.layout.route_action);

			// Kept in fields, unlike the location dialog's buttons, because the blink handler and
			// onPrepareDialog recolor them.
			buttonRecordRoute = (Button)dialogRouteAction.findViewById(R.id.buttonRecordRoute);
			buttonViewRoutes = (Button)dialogRouteAction.findViewById(R.id.buttonViewRoutes);
			
			if (buttonRecordRoute!=null) {
        		OnClickListener listenerRecordRoute;
        		listenerRecordRoute = new OnClickListener(){
        			public void onClick(View v) {
        				if (dialogRouteAction!=null) {
        					dialogRouteAction.dismiss();
        				}
        				Intent intent;
        				intent = new Intent(MainActivity.this, RecordRouteActivity.class);
        				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        				startActivity(intent);
        			}
        		};
            	buttonRecordRoute.setOnClickListener(listenerRecordRoute);
			}
			
			if (buttonViewRoutes!=null) {
	    		OnClickListener listenerViewRoutes;
          	
        		listenerViewRoutes = new OnClickListener(){
    				public void onClick(View v) {
    					if (dialogRouteAction!=null) {
				        	dialogRouteAction.dismiss();
    					}
    					showRoutes();
    				}
    			};
                buttonViewRoutes.setOnClickListener(listenerViewRoutes);
			}
			
			return dialogRouteAction;
		} else
		if (id==DIALOG_AREA_ACTION) {
			dialogAreaAction = new Dialog(this);
			dialogAreaAction.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogAreaAction.setContentView(R.layout.area_action);

			// The draw button is kept in a field for the same reason: the area blink codes 3 and 4
			// and onPrepareDialog recolor it.
			buttonDrawArea = (Button)dialogAreaAction.findViewById(R.id.buttonRecordArea);
			buttonViewAreas = (Button)dialogAreaAction.findViewById(R.id.buttonViewAreas);
			
			if (buttonDrawArea!=null) {
        		OnClickListener listenerDrawArea;
        		listenerDrawArea = new OnClickListener(){
        			public void onClick(View v) {
        				if (dialogAreaAction!=null) {
        					dialogAreaAction.dismiss();
        				}
        				Intent intent;
        				intent = new Intent(MainActivity.this, DrawAreaActivity.class);
        				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        				startActivity(intent);
        			}
        		};
            	buttonDrawArea.setOnClickListener(listenerDrawArea);
			}
	
			if (buttonViewAreas!=null) {
	    		OnClickListener listenerViewAreas;
        		listenerViewAreas = new OnClickListener(){
    				public void onClick(View v) {
    					if (dialogAreaAction!=null) {
				        	dialogAreaAction.dismiss();
    					}
    					showAreas();
    				}
    			};
                buttonViewAreas.setOnClickListener(listenerViewAreas);
			}
			
			return dialogAreaAction;
		} else
		if (id==DIALOG_LOCATION_ACTION) {
			dialogLocationAction = new Dialog(this);
			dialogLocationAction.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogLocationAction.setContentView(R.layout.location_action);
			
			Button buttonAddLocations = (Button)dialogLocationAction.findViewById(R.id.buttonAddLocations);
			Button buttonViewLocations = (Button)dialogLocationAction.findViewById(R.id.buttonViewLocations);

			if (buttonAddLocations!=null) {
        		OnClickListener listenerAddLocations;
        		listenerAddLocations = new OnClickListener(){
        			public void onClick(View v) {
        				if (dialogLocationAction!=null) {
        					dialogLocationAction.dismiss();
        				}
        				Intent intent;
        				intent = new Intent(MainActivity.this, MarkLocationsActivity.class);
        				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        				startActivity(intent);
        			}
        		};
            	buttonAddLocations.setOnClickListener(listenerAddLocations);
			}

			if (buttonViewLocations!=null) {
	    		OnClickListener listenerViewLocations;
        		listenerViewLocations = new OnClickListener(){
    				public void onClick(View v) {
    					if (dialogLocationAction!=null) {
    						dialogLocationAction.dismiss();
    					}
    					showLocations();
    				}
    			};
                buttonViewLocations.setOnClickListener(listenerViewLocations);
			}

			return dialogLocationAction;
		} else
			if (id==DIALOG_FREE_VERSION_0) {
				dialogFreeVersion = new Dialog(this);
				dialogFreeVersion.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				dialogFreeVersion.setContentView(R.layout.free_version0);
				dialogFreeVersion.setTitle("Take an adventure!");

				// Unlike the action dialogs, there is no null check here, so the layout must
				// contain button1 or this line throws. The button only closes the dialog.
				Button buttonOK = (Button)dialogFreeVersion.findViewById(R.id.button1);
				buttonOK.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogFreeVersion.dismiss();
					}
				});

				return dialogFreeVersion;
			} else
				if (id==DIALOG_FREE_VERSION_1) {
					dialogFreeVersion = new Dialog(this);
					dialogFreeVersion.requestWindowFeature(Window.FEATURE_NO_TITLE);
					
					dialogFreeVersion.setContentView(R.layout.free_version1);
					dialogFreeVersion.setTitle("GPS venture");

					Button buttonOK = (Button)dialogFreeVersion.findViewById(R.id.button1);
					buttonOK.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialogFreeVersion.dismiss();
						}
					});

					return dialogFreeVersion;
				}
		
		return null;
	}
	/**
	 * Returning false means no options menu is shown. onPrepareOptionsMenu also clears the menu
	 * and returns false, and item selection reports every item as unhandled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		return false;
	}

	/**
	 * Passes every key through unchanged, so Back keeps its default behavior of finishing the
	 * activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Resets counter and replaces any running timer, so calling this twice still leaves a single
     * timer. The task starts at once (delay 0) and repeats at a fixed rate on the Timer's own
     * thread, which is why it only posts codes to handler.
     */
    private void startTimer() {
    	counter = 0;
    	try{
    	if (timer!=null) stopTimer();
        timer = new Timer();
        // blink the route/area buttons while the recording services run
        timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// For example, on tick 1 counter is 1, which is odd, so code 2 sets white; on tick
				// 2 code 1 sets red. The colors keep alternating every 700 ms while
				// DrawRouteService.isServiceRunning holds.
				counter++;
				if (DrawRouteService.isServiceRunning) {
					if (counter%2==0)
						handler.sendEmptyMessage(1);
					else
						handler.sendEmptyMessage(2);
				} else {
					// Once the service stops, white is sent only while the last color was red.
					// After the handler sets lastRSColor to 0, idle ticks post nothing.
					if (lastRSColor==1)
						handler.sendEmptyMessage(2);
				}
				
				// Same scheme for the area service, using codes 3 and 4 and lastASColor. Both
				// share counter, so route and area blink in step.
				if (DrawAreaService.isServiceRunning) {
					if (counter%2==0)
						handler.sendEmptyMessage(3);
					else
						handler.sendEmptyMessage(4);
				} else {
					if (lastASColor==1)
						handler.sendEmptyMessage(4);
				}
			}
        }, 0, UPDATE_INTERVAL);
    	}catch(Exception e){;}
    }
	
    /**
     * cancel stops future runs, though a run already in progress may still post one message. The
     * field is set to null because a cancelled Timer cannot be scheduled again, and startTimer
     * then creates a new one.
     */
    private void stopTimer() {
    	if (timer!=null){
        this.timer.cancel();
        this.timer=null;
    	}
    }
}

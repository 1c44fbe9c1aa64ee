/*
 * Shows an area in a full-screen ViewArea and keeps the latest orientation sensor readings for
 * other code to poll through getSensorValues. On a fresh start it reads AreaData from the
 * launching intent, shows a blocking progress dialog and finishes loading from the database on
 * LoadAreaDataThread. That thread passes the result to the view and reports to loadHandler, which
 * closes the dialog or shows an error. On recreation it restores AreaData from the saved bundle
 * instead and skips the database load. The options menu toggles the view's Z rotation or opens the
 * graph and camera screens with the area data.
 */
package com.brireRia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class DisplayAreaActivity extends Activity{
		
	/**
	 * Menu item ids matched in onOptionsItemSelected; they must stay distinct from each other.
	 */
	private final static int ViewArea_AutoRotateOnOff = 30;
	private final static int ViewArea_Graphs = 31;
	private final static int ViewArea_AugmentedReality = 32;
		
	private ViewArea areaViewer;
	
	private LocationManager locationManager;
	private SensorManager mSensorManager;
	
	/**
	 * Replaced by each sensor event's array rather than copied into; it holds three zeros until
	 * the first event arrives.
	 */
	private float[] sensorValues = new float[3]; 
	private Sensor sensor = null;

	private AreaData areaData = null;
	/**
	 * Screen density, used to scale the 50-unit marker image size to pixels; for example, density
	 * 2.0 gives 100 px.
	 */
	private float density = 1f;	
	
	private LoadAreaDataThread loadAreaThread = null;
	/**
	 * Volatile because the loader thread clears it while the UI thread reads it in onDestroy and
	 * onSaveInstanceState.
	 */
	private volatile boolean isAreaLoading = false;
	
	private ProgressDialog progressDialog;		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Build.VERSION.SDK is a string. If parsing fails, sdk stays -1, which counts as below 11,
		// so the title bar is still removed.
		int sdk = -1;
		try {
			sdk = new Integer(Build.VERSION.SDK).intValue();
		} catch (Exception e) {  //skip
		}
		
		// requestWindowFeature has to run before setContentView below, or Android throws.
		if(sdk < 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen and keep-screen-on are set on every version; only the title removal depends
		// on sdk.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// The orientation sensor can be absent, in which case sensor stays null.
		if(mSensorManager != null)
			sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		areaViewer = new ViewArea(this);
		setContentView(areaViewer);
		
		// Restored data goes straight to the view with its marker images reloaded, with no
		// database load and no progress dialog.
		if(savedInstanceState !=  null && savedInstanceState.containsKey("AreaData")) {
			areaData = savedInstanceState.getParcelable("AreaData");
			if(areaData != null) {
				areaViewer.setAreaData(areaData);
				Utility.loadLocationPointsImages(areaData.markerPoints, getInstance(), (int)(50f * density));
			}
		}
		else{
			final Intent startIntent = getIntent();
			if(startIntent != null)
				setReceivedIntent(startIntent, false);
		}
	}
	
	private void setReceivedIntent(Intent intent, boolean save) {
		final Bundle bundle = intent.getExtras();
		if (bundle != null) {	
			try{
				// A failed unparcel is swallowed, leaving areaData as it was, so nothing is
				// loaded.
				areaData = bundle.getParcelable("AreaData");
			}catch(Exception e) { }
			
			if(areaData != null) {
				// The view gets the intent's data before the database load and is set again with
				// it when the load returns 1.
				areaViewer.setAreaData(areaData);
				
				// Indeterminate and not cancelable (the last two arguments), so the user waits
				// until loadHandler gets 0 or the activity is destroyed.
				progressDialog = ProgressDialog.show(this, "Loading area", "Please wait..", true, false);	
				// Set before the thread starts so that onSaveInstanceState skips saving while
				// loading.
				isAreaLoading = true;
				loadAreaThread = new LoadAreaDataThread();
				loadAreaThread.start();
			}
		}		
	}
	
	/**
	 * Lets inner classes reach the activity, where plain this would be the inner instance.
	 */
	public DisplayAreaActivity getInstance() {
		return this;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Sensor listening follows visibility: registered in onStart and removed in onStop.
		startSensorEventListener();
	}
		
	@Override
	protected void onStop() {
		super.onStop();
		stopSensorEventListener();
	}
	
	@Override
	protected void onDestroy() {
		stopSensorEventListener();
		
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// closed here first.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		// Waits up to 5 s for the loader to finish, then interrupts it if the flag shows it is
		// still running.
		if(loadAreaThread != null && isAreaLoading) {
			try {
				loadAreaThread.join(5000);
				if(isAreaLoading)
					loadAreaThread.interrupt();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch(Exception e) {
				
			}		
		}
		super.onDestroy();
	}
	
	/**
	 * Queries only the GPS provider; the result is null when no fix is cached.
	 */
	public Location getLastKnownLocation() {
		if(locationManager != null)
			return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		else
			return null;
	}
	
	private void startSensorEventListener() {
		if(mSensorManager != null)
			mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	
	public void stopSensorEventListener() {
		if(mSensorManager != null)
			mSensorManager.unregisterListener(mListener);
	}
	
	/**
	 * Stores the event's value array by reference, without copying it.
	 */
	private final SensorEventListener mListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			sensorValues = event.values;
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	/**
	 * Returns the live array, which is the initial zero array before any event.
	 */
	public float[] getSensorValues(){
		return sensorValues;
	}
	
	public Sensor getSensor(){
		return sensor;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// The key must match the one read in onCreate.
		if(!isAreaLoading)
			savedInstanceState.putParcelable("AreaData", areaData);	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The activity is kept rather than recreated here; only the view's offsets are reset for
		// the new layout.
		areaViewer.resetOffsets(); 
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu show; its items are built in onPrepareOptionsMenu.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Cleared first because this runs on every menu opening, and items would otherwise pile
		// up.
		menu.clear();
	        
	    MenuItem mi;
	        
	    mi = menu.add(0,ViewArea_AutoRotateOnOff,0," Z - Rotation ");
	    if( areaViewer.autoRotate )
	    	mi.setIcon(R.drawable.checked);
	        
		menu.add(0, ViewArea_Graphs, 0, "Diagram").setIcon(R.drawable.line_chart);
		menu.add(0, ViewArea_AugmentedReality, 0, " 3D Camera View ").setIcon(R.drawable.video_camera);
	        
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		switch (item.getItemId()) {
		case ViewArea_AutoRotateOnOff:
			areaViewer.autoRotate = !areaViewer.autoRotate;
			if(areaViewer.autoRotate) {
				Toast.makeText(getApplicationContext(), "Z Rotation is ON", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), "Z Rotation is OFF", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case ViewArea_Graphs:
			// The graph screen needs at least one location; for missing or empty data a toast is
			// shown instead.
			if(areaData == null || areaData.areaLocations.size() <= 0) {
				Toast.makeText(getApplicationContext(), "Empty route", Toast.LENGTH_SHORT).show();
				break;
			}
			final Intent i = new Intent(this, ViewAreaGraphActivity.class);				
			i.putExtra("AreaData", areaData);
			startActivity(i);
			
			break;
		
		case ViewArea_AugmentedReality:
			final Intent i1 = new Intent(this, AreaCamera3DActivity.class);				
			// Sends the view's data rather than the activity field, with no empty check.
			i1.putExtra("AreaData", areaViewer.areaData);
			startActivity(i1);
			break;
				
		default:
			status = false;
			break;
		}
		return status;		
	}
	
	/**
	 * Created on the UI thread, so messages from the loader are handled there and can touch the
	 * dialog and toasts. A value of 0 ends loading and -1 reports an error.
	 */
	private Handler loadHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){ //background loading finished, close the progress dialog
				if(progressDialog != null)
					progressDialog.dismiss();
			}else
			if(msg.what == -1) { //error on loading area
				// After -1 the loader's finally block still sends 0, so the dialog closes as well.
				Toast.makeText(getApplicationContext(), "Error loading route", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	private class LoadAreaDataThread extends Thread {
		public void run() {
			try {
				// A result of 1 means success and -1 an error; any other value only closes the
				// dialog.
				int result = areaData.loadAreaDataFromDB(getInstance());
				if(result == 1) {
					areaViewer.setAreaData(areaData);
					Utility.loadLocationPointsImages(areaData.markerPoints, getInstance(), (int)(50f * density));
				}
				else
				if(result == -1)
					loadHandler.sendEmptyMessage(-1);
			} finally {
				// The finally block clears the flag and closes the dialog even if the load throws.
				isAreaLoading = false;
				loadHandler.sendEmptyMessage(0);
			}
		}
	}
}

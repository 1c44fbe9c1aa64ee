package com.brireRia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Edits the route drawing settings: the minimum distance between drawn points and auto-rotate.
 * They are stored in ApplicationSettings and the "GpsStudioPref" preferences. The result extra is
 * "RouteSettings_Result": 1 when saved, 0 when cancelled.
 */
public class RouteSettingsActivity extends Activity{
	
	private EditText et_routeMinDistance;
	private CheckBox cb_routeAutoRotate;
     @Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);                           
        // A window feature must be requested before setContentView, which runs later in setScreen.
        // Otherwise the request throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);          
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  	
        
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);      	
        setScreen(); // provide the buttons        
	}
     
     /**
 	 * Sets the screen with the fields for the route drawing settings
 	 *  
 	 *  
 	 */
     private void setScreen()
     {  	
    	setContentView(R.layout.route_drawing_settings);
 		
    	et_routeMinDistance = (EditText) findViewById(R.id.EditTextMinDist);	  	
    	cb_routeAutoRotate = (CheckBox) findViewById(R.id.checkBox_route_auto_rotate);	  
		
		Button buttonSave = (Button) findViewById(R.id.ButtonSave);
		Button buttonCancel = (Button) findViewById(R.id.ButtonCancel);	
		// The value is shown with its fraction, so a stored 7.8 is shown as "7.8".
		et_routeMinDistance.setText(""+ApplicationSettings.drawRouteMinDistanceBetweenPoints);		
		cb_routeAutoRotate.setChecked(ApplicationSettings.route_auto_rotate);
		
		// The slider covers 0 to 50. A larger stored value pins the slider at 50, while the text
		// field keeps the real value.
		int maxProgValue=50;
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarMinDist);	
        seekBar.setMax(maxProgValue);
        if(ApplicationSettings.drawRouteMinDistanceBetweenPoints<=maxProgValue)
        	seekBar.setProgress((int)ApplicationSettings.drawRouteMinDistanceBetweenPoints);
        else
        	seekBar.setProgress(maxProgValue);
        
	   // The listener is attached after setProgress, so the initial progress does not overwrite
	   // the text field.
	   seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			  @Override
			  public void onStopTrackingTouch(SeekBar seekBar) 
			  {
			  }

			  @Override
			  public void onStartTrackingTouch(SeekBar seekBar) 
			  {
		  	  }
	  	  
			  @Override
			  public void onProgressChanged(SeekBar seekBar, int progress,
					  boolean fromUser) 
			  {
				  // Moving the slider overwrites typed text, but typing does not move the slider.
				  et_routeMinDistance.setText(progress+"");
		      }
			 
		  });
	   
    	   buttonSave.setOnClickListener(new OnClickListener() 
    	   {				
    				public void onClick(View arg0)
    				{
    					
    		 			SharedPreferences  settings = getSharedPreferences("GpsStudioPref", MODE_PRIVATE);
    		 			Editor editor = settings.edit();
    		 			// An empty field rejects the whole save, including the auto-rotate
    		 			// checkbox.
    		 			if(et_routeMinDistance.getText().length()>0)
    		 			{
    		 				try
    		 				{
    		 					// Non-numeric text such as "." throws before anything is assigned,
    		 					// and the editor is never committed. Nothing is stored in memory
    		 					// or in the preferences.
    		 					ApplicationSettings.drawRouteMinDistanceBetweenPoints = Float.parseFloat(et_routeMinDistance.getText().toString());
    		 					editor.putFloat("Route_drawing_min_dist", ApplicationSettings.drawRouteMinDistanceBetweenPoints); 
    		 				}
    		 				catch(Exception ex)
    		 				{
    		 					 Toast.makeText(getApplicationContext(), "Error while saving settings", Toast.LENGTH_SHORT).show();
                            	 InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);				
  				    		     mgr.hideSoftInputFromWindow(et_routeMinDistance.getWindowToken(),0);
                            	 return;		
    		 				}
    		 				try
    		 				{
    		 					ApplicationSettings.route_auto_rotate=cb_routeAutoRotate.isChecked();
    		 					editor.putBoolean("route_auto_rotate", ApplicationSettings.route_auto_rotate);
    		 				}
    		 				catch(Exception ex)
    		 				{
    		 					 Toast.makeText(getApplicationContext(), "Error while saving settings", Toast.LENGTH_SHORT).show();
                            	 InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);				
  				    		     mgr.hideSoftInputFromWindow(et_routeMinDistance.getWindowToken(),0);
                            	 return;
    		 				}
    		 				// Both values are committed together, and only after both steps
    		 				// succeeded.
    		 				editor.commit();
    			    		Toast.makeText(getApplicationContext(), "Settings saved", Toast.LENGTH_SHORT).show();
    			    		
    			    		Intent data = new Intent(); // create intent to send back the result
  		            		data.putExtra("RouteSettings_Result",1);// add in the intent a flag indicating that changes to settings was performed
  		            		
  		                	// Inside a tab activity the result must be set on the parent, because
  		                	// the parent is what returns to the caller.
  		                	if(getParent()==null) // in case of single activity
        	                {  	    
        	                    setResult(Activity.RESULT_OK, data); // send result back to main activity
        	                }
	  		                else // in case when is a child of a tab activity
	    	                {	     	  
	    	                    getParent().setResult(Activity.RESULT_OK, data); // send result back to main activity
	    	                }
	           	    		RouteSettingsActivity.this.finish();	//close this activity
    		 			}
    		 			else
    		 			{
    		 				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                        	 InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);				
				    		mgr.hideSoftInputFromWindow(et_routeMinDistance.getWindowToken(),0);
    		 			}	    		 		    		 			
    				}				
    	                              
    	   });
    	   buttonCancel.setOnClickListener(new OnClickListener() // cancel button clicked
    	   {
    			public void onClick(View arg0)// close this activity, reporting that nothing was changed
    			{	    					   
  		            	// Cancel also reports RESULT_OK, so callers must read the extra, 0 here,
  		            	// to know that nothing changed.
  		            	Intent data = new Intent(); // create intent to send back the result
   		            	data.putExtra("RouteSettings_Result",0);  // add in the intent a flag indicating that no changes to settings were performed
   		            	
  		            	if(getParent()==null) // case of single activity
  		                {  	    
  		                    setResult(Activity.RESULT_OK, data); // send result back to main activity
  		                }
  		                else // case when this is a subactivity of a tabactivity
  		                {	     	  
  		                    getParent().setResult(Activity.RESULT_OK, data); // send result back to main activity
  		                }
  		            	
  		        		RouteSettingsActivity.this.finish();// close this activity
    			}				     		             
    	});        
   }


}

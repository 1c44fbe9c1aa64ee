/*
 * Lets the user edit two area-drawing settings that live in ApplicationSettings and are also
 * persisted to SharedPreferences: the minimum distance between recorded points and automatic
 * rotation. setScreen fills the form from the current static values, ties a seek bar ranging from
 * 0 to 50 to the distance field, and wires Save and Cancel. Save parses the distance, updates the
 * static fields and the preferences, then finishes with a result; Cancel finishes without writing
 * anything. Both buttons return RESULT_OK and differ only in the "AreaSettings_Result" extra.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

public class AreaSettingsActivity extends Activity
{    
    private CheckBox cb_areaAutoRotate;
    private EditText et_areaMinDistance;
    
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
        setScreen();
    }
    
        
    private void setScreen()
    {
        setContentView(R.layout.area_drawing_settings);
        
        et_areaMinDistance = (EditText)findViewById(R.id.EditTextMinDist);
        cb_areaAutoRotate = (CheckBox)findViewById(R.id.checkBox_area_auto_rotate);
                        
        Button buttonSave = (Button)findViewById(R.id.ButtonSave);
        Button buttonCancel = (Button)findViewById(R.id.ButtonCancel);
                        
    	// The distance is shown with its fraction, so 7.5 appears as "7.5".
    	et_areaMinDistance.setText(""+ApplicationSettings.drawAreaMinDistanceBetweenPoints);
        cb_areaAutoRotate.setChecked(ApplicationSettings.area_auto_rotate);

    	SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarMinDist);
    	
    	int maximum = 50;
    	
    	seekBar.setMax(maximum);
    	
    	// The seek bar covers only whole meters up to 50: a distance of 7.5 sets progress 7, and
    	// 80 pins the bar at 50 while the text still shows 80.
    	if(ApplicationSettings.drawAreaMinDistanceBetweenPoints <= maximum)
    	{
    		seekBar.setProgress((int)ApplicationSettings.drawAreaMinDistanceBetweenPoints);
    	}
    	else
    	{
    		seekBar.setProgress(maximum);
    	}
    	
    	// The listener is attached after setProgress, so the initial progress does not overwrite
    	// the fractional text; any later move replaces the text with the whole-number progress.
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
    	{
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    		{
    			et_areaMinDistance.setText("" + progress);
    		}

    		public void onStartTrackingTouch(SeekBar seekBar) 
    		{    			
    		}

    		public void onStopTrackingTouch(SeekBar seekBar) 
    		{      			
    		}
    	});
                        
        // OnClick implementations: 
        
        buttonSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	SharedPreferences settings = 
            			getSharedPreferences(ApplicationSettings.PREFERENCES_NAME, MODE_PRIVATE);             		
            	
                SharedPreferences.Editor editor = settings.edit();
            	
            	// Empty text cancels the whole save, the checkbox included, shows an "Error" toast
            	// and leaves the activity open.
            	if(et_areaMinDistance.getText().length() > 0)
            	{
            		try
            		{
            			// Float.parseFloat throws before the assignment, so text such as "abc"
            			// leaves both the static value and the preferences untouched; negative or
            			// very large numbers are accepted.
            			ApplicationSettings.drawAreaMinDistanceBetweenPoints = Float.parseFloat(et_areaMinDistance.getText().toString());
                        editor.putFloat("Area_drawing_min_dist", ApplicationSettings.drawAreaMinDistanceBetweenPoints);
            		}
            		catch (Exception x) 
            		{                  	  
            			Toast.makeText(getApplicationContext(), "Error while saving settings", Toast.LENGTH_SHORT).show();
            			
            			InputMethodManager imm = (InputMethodManager)getSystemService(
            					Context.INPUT_METHOD_SERVICE);
            			imm.hideSoftInputFromWindow(et_areaMinDistance.getWindowToken(), 0);
                	  
            			return;
            		}  
            		
            		try
            		{
            			ApplicationSettings.area_auto_rotate = cb_areaAutoRotate.isChecked();
                        // Both values go into the same editor and reach the preferences file only
                        // at commit, so an early return stores neither of them.
                        editor.putBoolean("area_auto_rotate", ApplicationSettings.area_auto_rotate);
            		}
            		catch (Exception x) 
            		{                  	  
            			Toast.makeText(getApplicationContext(), "Error while saving settings", Toast.LENGTH_SHORT).show();
            			
            			InputMethodManager imm = (InputMethodManager)getSystemService(
            					Context.INPUT_METHOD_SERVICE);
            			imm.hideSoftInputFromWindow(et_areaMinDistance.getWindowToken(), 0);
                	  
            			return;
            		}  	                 		                                       
                    
	                // commit writes the preferences synchronously on the UI thread.
	                editor.commit();
	                
	                Toast.makeText(getApplicationContext(), "Settings saved", Toast.LENGTH_SHORT).show();
	                
	                Intent intentGPSSet = new Intent();
	                intentGPSSet.putExtra("AreaSettings_Result", 1);  // 1=method OK
                    
	                // When the activity is hosted inside a parent activity, the result is set on
	                // the parent instead.
	                if(getParent() == null)
	                {
	                    setResult(RESULT_OK, intentGPSSet);
	                }
	                else
	                {		              		
	                    getParent().setResult(RESULT_OK, intentGPSSet);	              			                                    
	                }
	
	        	    finish();	                          	                   		                                 
            	}
            	else
            	{
            		Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
      			  
        			InputMethodManager imm = (InputMethodManager)getSystemService(
        					Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(et_areaMinDistance.getWindowToken(), 0);
            	}             	 
            }
        });
        
        // Cancel leaves ApplicationSettings and the preferences as they were, since only Save
        // writes to them.
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	Intent intentGPSSet = new Intent();
                intentGPSSet.putExtra("AreaSettings_Result", 0);  // 0=cancel
                
                if(getParent() == null)
                {
                    setResult(RESULT_OK, intentGPSSet);
                }
                else
                {		              		
                    getParent().setResult(RESULT_OK, intentGPSSet);	              			                                    
                }
                
                finish();                                                          
            }
        });
    }     
}

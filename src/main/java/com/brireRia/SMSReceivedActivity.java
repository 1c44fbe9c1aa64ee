/*
 * Shows a location that arrived by SMS, then hands it on to the map screen or the save screen.
 * onCreate sets the layout first and then reads the "SMS_LocationPointData" and "SMS_Data" extras
 * into the fields and text views. Each button first appends the sender to the location
 * description, using the display name or, if that is empty, the phone number. It then starts the
 * matching activity with the location. The senderAppended flag is shared by both buttons.
 */
package com.brireRia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a location received by SMS together with the sender's phone number and contact name,
 * and lets the user show it on the map or save it.
 * 
 */


public class SMSReceivedActivity extends Activity 
{
	private SmsData receivedSMS_Data;
	/**
	 * This is null until the start intent supplies a location; both buttons check it before doing
	 * anything.
	 */
	private LocationPointData receivedLocationData;
	private Button buttonMap;
	private Button buttonSave;
	private TextView tv_PN;
	private TextView tv_CI;
	private TextView tv_LN;
	/**
	 * Makes sure the sender is appended only once, so a second click, for example after the map
	 * launch fails, does not add it twice.
	 */
	private boolean senderAppended = false;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);                           
        // This call must come before setContentView in setScreen.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); 
        // The layout has to exist before setReceivedLocationIntent writes to the text views. In
        // the reverse order the views would be null and their null checks would skip the text.
        setScreen();    
        Intent startActivityIntent=getIntent();// get start intent parameters		        
		if(startActivityIntent!=null)
		{
			setReceivedLocationIntent(startActivityIntent);
		}	
		
	
	   
	}
	 private void setScreen()
	 {
		 setContentView(R.layout.received_sms);  
		
		 tv_LN = (TextView) findViewById(R.id.textViewLN);
		 tv_PN = (TextView) findViewById(R.id.textViewPN);
		 tv_CI = (TextView) findViewById(R.id.textViewCI);
		 
		 buttonMap = (Button) findViewById(R.id.buttonShowLocationMap);
		 buttonSave = (Button) findViewById(R.id.buttonSaveLocation);
		 
		 if(buttonMap!=null)
		 {
			 buttonMap.setOnClickListener(new View.OnClickListener()
			 {
				@Override
				public void onClick(View v) 
				{
					if(receivedLocationData!=null)// check if initialization was performed
				  	{
						if(receivedSMS_Data!=null && !senderAppended)
						{
							senderAppended=true;
							// The display name is preferred, and the number is used only when the
							// name is empty. For example, description "Park" with an empty name
							// and number "123" becomes "Park 123".
							if(receivedSMS_Data.displayName.length()>0)
							{
								receivedLocationData.locationDescription+=" "+receivedSMS_Data.displayName;
							}
							if(receivedSMS_Data.displayName.length()==0)
							{
								if(receivedSMS_Data.phoneNumber.length()>0 )
								{
									receivedLocationData.locationDescription+=" "+receivedSMS_Data.phoneNumber;
								}
							}
						}
						
						
						try
		                { 
		                	Intent intent = new Intent(SMSReceivedActivity.this, GMapActivity.class);			                	
			                // If GMapActivity is already at the top of the task, that instance is
			                // reused and gets this intent through onNewIntent.
			                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			                intent.putExtra("SMS_LocationPointData", receivedLocationData);
			                startActivity(intent);		            	     
		            	                 	                
			    		// This activity closes only after startActivity returns; on an exception
			    		// the handler returns and the screen stays open.
			    		SMSReceivedActivity.this.finish();
			                
		    		} 
		            catch (ActivityNotFoundException ex)
		            {
		            	  return ;
		            }
		            catch(Exception ex)
		            {
		            	  return ;
		            } 
				 }
				  else
				  {
					  Toast.makeText(getApplicationContext(), "No received location", Toast.LENGTH_SHORT).show();	
				  }	
					
				}
				 
			 });
			 
		 }
		 
		 if(buttonSave!=null)
		 {
			 buttonSave.setOnClickListener(new View.OnClickListener()
			 {
				@Override
				public void onClick(View v) 
				{
					if(receivedLocationData!=null)// check if initialization was performed
				  	{
						if(receivedSMS_Data!=null && !senderAppended)
						{
							senderAppended=true;
							if(receivedSMS_Data.displayName.length()>0)
							{
								receivedLocationData.locationDescription+=" "+receivedSMS_Data.displayName;
							}
							if(receivedSMS_Data.displayName.length()==0)
							{
								if(receivedSMS_Data.phoneNumber.length()>0 )
								{
									receivedLocationData.locationDescription+=" "+receivedSMS_Data.phoneNumber;
								}
							}
						}
					   
						try
		                { 
		                	Intent intent = new Intent(SMSReceivedActivity.this, SaveLocationActivity.class);
		                	intent.putExtra("LocationData", receivedLocationData);
			                startActivity(intent);		            	     
		    		} 
		            catch (ActivityNotFoundException ex)
		            {
		            }
		            catch(Exception ex)
		            {
		            } 
			    		// Unlike the map button, this path closes the activity even when starting
			    		// SaveLocationActivity threw.
			    		SMSReceivedActivity.this.finish();
				 }
				  else
				  {
					  Toast.makeText(getApplicationContext(), "No received location", Toast.LENGTH_SHORT).show();	
				  }	
				  
				 
				}
				
			 });			 
		 }		  
	 }
	
	/* Get the passed parameters from the start intent. */
	private void setReceivedLocationIntent(Intent intent)
	{
		
		Bundle extras = intent.getExtras();
        if (extras != null) 
        {	     	  
        	try
        	{
        		// Both extras are read in one try block, so if the first cast throws,
        		// receivedSMS_Data is never read and stays null.
        		receivedLocationData = (LocationPointData)extras.getParcelable("SMS_LocationPointData");
        		receivedSMS_Data= (SmsData) extras.getParcelable("SMS_Data");
        		
        		if( receivedLocationData!=null)
        		{
        			// The location's time is overwritten with the current time, which is the
        			// moment this screen reads it.
        			receivedLocationData.time=System.currentTimeMillis();
        			
        			if(tv_LN!=null)
        			{
        				tv_LN.setText(receivedLocationData.locationName);
        			}
        		}
        		
        		
        		// The phone number and display name are shown as received, with no fallback when
        		// either one is empty.
        		if(receivedSMS_Data!=null)
        		{
        			if(tv_PN!=null)
        			{
        				tv_PN.setText(receivedSMS_Data.phoneNumber);
        			}
        			if(tv_CI!=null)
        			{
        				tv_CI.setText(receivedSMS_Data.displayName);
        			}
        		}
        	}
        	catch(Exception ex)
        	{
        	} 		        		
        }
    }

}

/*
 * Shows an edit form for one location point that arrives in the launching intent under
 * "LocationPointData". The user can change its name, description, category and coordinates, and
 * the edited point goes back to the caller as a result. onCreate opens a writable database that
 * stays open until onDestroy, reads the parcel, and builds the form only when a point arrived.
 * show_AddCoordinatesScreen fills the category spinner through initLocationCategories and the text
 * fields from the point, then wires Accept and Cancel. Both buttons end the activity with
 * RESULT_OK, and the caller tells them apart by their extras.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class AddCoordinatesActivity extends Activity
{
	private DataBaseInterface databaseInterface;
	public SQLiteDatabase dataBase;
    
	/**
	 * The point being edited; Accept overwrites its fields in place and sends this same object
	 * back.
	 */
	private LocationPointData newLocationPointData;
	
	/**
	 * Categories in spinner order, so a spinner position indexes straight into this list;
	 * initLocationCategories replaces the list wholesale.
	 */
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();

	private Spinner spinnerLocationCategories;
    private ArrayAdapter locationCategoriesAdapter;

    private EditText et_locationName;
	private EditText et_locationDescription;
	private EditText et_geoLat;
	private EditText et_geoLon;
	private EditText et_geoAltitude;
    
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        // Set full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                   
        databaseInterface = new DataBaseInterface(this);
        // Held for the activity's whole lifetime and closed in onDestroy; initLocationCategories
        // reads the categories through it.
        dataBase = databaseInterface.getWritableDatabase();
        
        Intent initialIntent = getIntent();
        Bundle bundle = initialIntent.getExtras();	
		if (bundle != null)
		{
			try
			{
				// A missing or unreadable parcel leaves the point null, because any exception is
				// swallowed; the activity then never calls setContentView and shows no form.
				newLocationPointData = bundle.getParcelable("LocationPointData");				
			}
			catch (Exception x) 
			{

			}	
		}
		
		if(newLocationPointData != null)
		{
			show_AddCoordinatesScreen();
		}
    }
    
    
    @Override 
	protected void onDestroy()
    {
    	super.onDestroy();
    	
    	dataBase.close();
    }

        
    public void show_AddCoordinatesScreen()
    {
        setContentView(R.layout.add_coordinates);
        
        spinnerLocationCategories = (Spinner)findViewById(R.id.Spinner01);
        initLocationCategories(spinnerLocationCategories);
        
        // Preselects the first category whose ID equals the point's classID; when none matches,
        // the spinner keeps its default position.
        for(int i = 0; i < locationCategories.size(); i++)
        {
        	if(locationCategories.get(i).categoryID == newLocationPointData.classID)
        	{
        		spinnerLocationCategories.setSelection(i);
        		break;
        	}
        }
                       
        Button buttonAccept = (Button)findViewById(R.id.ButtonAccept);
        Button buttonCancel = (Button)findViewById(R.id.ButtonCancel);
    								   		
        et_locationName = (EditText)findViewById(R.id.EditTextLocName);        
        et_locationDescription = (EditText)findViewById(R.id.EditTextLocDescription);
        
        et_geoLat = (EditText)findViewById(R.id.editTextLat);
        et_geoLon = (EditText)findViewById(R.id.EditTextLon);
        et_geoAltitude = (EditText)findViewById(R.id.EditTextAlt);
                
		if(et_locationName != null)
		{
			et_locationName.setText(newLocationPointData.locationName);
		}
		
		if(et_locationDescription != null)
		{
			et_locationDescription.setText(newLocationPointData.locationDescription);
		}
    								    	        	
    	if(et_geoLat != null)
    	{    		
    		// Written as colon-separated degrees, minutes and seconds, so 45.5 shows as 45
    		// degrees, 30 minutes, 0 seconds; Location.convert(String) on Accept parses this form
    		// back.
    		String lat = Location.convert(newLocationPointData.latitude, Location.FORMAT_SECONDS);
    		
    		et_geoLat.setText(lat);
    	}
    	
    	if(et_geoLon != null)
    	{
    		String lon = Location.convert(newLocationPointData.longitude, Location.FORMAT_SECONDS);
    		
    		et_geoLon.setText(lon);
    	}
    	
    	if(et_geoAltitude != null)
    	{
    		// Altitude is cut to whole meters for display, so 123.7 shows as "123" and is saved
    		// back as 123.0 unless the user edits it.
    		et_geoAltitude.setText(""+(int)newLocationPointData.height);
    	}
    	   	    
    	spinnerLocationCategories = (Spinner)findViewById(R.id.Spinner01);
    	
    	// OnClick implementations: 
        
        buttonAccept.setOnClickListener(new View.OnClickListener()
        {
             public void onClick(View v)
             {      
                  // This is INVALID_POSITION (-1) when the spinner has no items, and the click
                  // then does nothing.
                  int categoryIndex = spinnerLocationCategories.getSelectedItemPosition();
                 
		          if(categoryIndex >= 0)
		          {
	                  // Save new location point:	                  
	                  newLocationPointData.locationName = et_locationName.getText().toString();
	                  // Name, description and category are stored before the coordinates are
	                  // parsed, so they stay changed on the point even if the parsing below fails.
	                  newLocationPointData.locationDescription = et_locationDescription.getText().toString();
	                  newLocationPointData.classID = locationCategories.get(categoryIndex).categoryID;
	                  
	                  try
	                  {
		                  // Location.convert(String) accepts decimal degrees or the colon forms
		                  // and throws on anything else; an empty altitude field makes parseDouble
		                  // throw too. On any failure no result is sent and the activity stays
		                  // open.
		                  newLocationPointData.latitude = Location.convert(et_geoLat.getText().toString());
		                  newLocationPointData.longitude = Location.convert(et_geoLon.getText().toString());   
		                  double height = Double.parseDouble(et_geoAltitude.getText().toString());
		                  newLocationPointData.height = height;	                  	                  
	                  }
	                  catch (Exception x) 
	                  {
	                	  Toast.makeText(getApplicationContext(), "Error parsing", Toast.LENGTH_SHORT).show();
	                	  
	                      InputMethodManager imm = (InputMethodManager)getSystemService(
	                    		  Context.INPUT_METHOD_SERVICE);
	                      imm.hideSoftInputFromWindow(et_locationName.getWindowToken(), 0);
	                	  
	                      return;
	                  }     
	                  	                  
	                  Intent intentGPSSet = new Intent();
	                  intentGPSSet.putExtra("AddCoord_Result", 1);  // 1=method OK                                                                                                       	                  
	                  intentGPSSet.putExtra("LocationPointData", newLocationPointData);
	                  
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
             	 
             } // end for onClick() method
        });
        
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	  Intent intentGPSSet = new Intent();
                  // Cancel also reports RESULT_OK, so the caller can tell it apart only by this
                  // extra, whose key differs from Accept's "AddCoord_Result".
                  intentGPSSet.putExtra("GPSSettings_Result", 0);  // Cancel                                                                                                                         
                  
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
    
    
    /**
     * Reloads the categories from the database into the list and the spinner's adapter. When the
     * database gives null, it returns false, leaves the list empty and sets no adapter.
     */
    public boolean initLocationCategories(Spinner spinnerLocationCategories)
    {  
    	locationCategories.clear();
    	
	    ArrayList<LocationCategory> _locationCategories = DataBaseInterface.getLocationCategories(dataBase);
	
	    if(_locationCategories != null)
	    {
	    	locationCategories = _locationCategories;
	    	
	    	// Names are copied in list order, so spinner position i corresponds to
	    	// locationCategories.get(i).
	    	CharSequence[] items = new CharSequence[locationCategories.size()];
	    	
	    	for(int i = 0; i < items.length; i++)
	    	{
	    		items[i] = locationCategories.get(i).categoryName;
	    	}    			    	
	    	
	    	locationCategoriesAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items);

	    	spinnerLocationCategories.setAdapter(locationCategoriesAdapter);
	    	
	    	return true;
	    }
	    
	    return false;
    }
    
}

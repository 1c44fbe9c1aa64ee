/*
 * Lets the user name, describe and categorise a location point passed in through the starting
 * intent, then writes it to the local database on the UI thread. onCreate opens a writable
 * database and reads the LocationData parcel before setScreen prefills the text fields from it and
 * loads the category spinner from the database. An add-category dialog inserts a new category row,
 * reloads the spinner and selects its last entry. Saving wraps the point in a one-element list for
 * saveLocations; on success the activity returns code 1 under SaveLocation_Result and finishes,
 * while Back returns code 0.
 */
package com.brireRia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class SaveLocationActivity extends Activity 
{
	private EditText et_locationName;
	private EditText et_locationDescription;
	private Spinner spinnerLocationCategories;
	/**
	 * Kept parallel to the spinner's items: spinner position i holds the name of the category at
	 * index i here, which the save handler relies on to map the selection to a categoryID.
	 */
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();
	private ArrayAdapter locationCategoriesAdapter;
	private DataBaseInterface databaseInterface;
	private SQLiteDatabase dataBase;
	private LocationPointData locationToSave;
	/**
	 * Id used with showDialog, onCreateDialog and onPrepareDialog for the add-category dialog.
	 */
	private static final int DIALOG_ADD_CATEGORY = 1;
	/**
	 * Built once by onCreateDialog and then reused by the activity's managed-dialog handling,
	 * which is why its input fields are cleared in onPrepareDialog rather than rebuilt.
	 */
	private Dialog dialogCategory;
	private EditText et_locationCategoryName;
	private EditText et_locationCategoryDesc;
	
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		//set no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//initialize database
		databaseInterface = new DataBaseInterface(this);
		dataBase = databaseInterface.getWritableDatabase();
			
		//get location data from the start intent
		locationToSave = (LocationPointData)getIntent().getExtras().getParcelable("LocationData");

		//call function that will layout the screen
		setScreen();
	}
   
	public void onDestroy()
	{
		super.onDestroy();
		// Closed here without a check because saving runs synchronously on the UI thread, so no
		// write can still be using the handle.
		dataBase.close();
	}
   
	private void setScreen()
	{
		setContentView(R.layout.save_location);
		
		//get text views from the view
		et_locationName 		= (EditText)findViewById(R.id.EditTextLocName);
		et_locationDescription 	= (EditText)findViewById(R.id.EditTextLocDescription);
		
		// The null checks skip prefilling if the layout lacks these views; prefilling lets an
		// existing name or description be edited rather than retyped.
		if (et_locationName != null)
			et_locationName.setText(locationToSave.locationName);

		if (et_locationDescription != null)
			et_locationDescription.setText(locationToSave.locationDescription);
		
		
		//get spinner Location Categories and initialize it
		spinnerLocationCategories = (Spinner)findViewById(R.id.Spinner01);
		if (spinnerLocationCategories != null)
		{
			initLocationCategories(spinnerLocationCategories);
		}
		
		//get button ADD CATEGORY from the view
		Button buttonAddCategory = (Button)findViewById(R.id.ButtonAddCategory);
		if (buttonAddCategory!= null)
		{
			buttonAddCategory.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					showDialog(DIALOG_ADD_CATEGORY);
				}
			});
		}
		
		//get button SAVE from the view
		Button buttonSave = (Button)findViewById(R.id.ButtonAccept);
		if (buttonSave != null)
		{
			buttonSave.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					//check if the location name is empty
					if (et_locationName.getText().toString().length() == 0)
					{
						Toast.makeText(getApplicationContext(), "You must enter a name!", Toast.LENGTH_SHORT).show();
					}
					else
					{
						//construct LocationData object to store in database
						locationToSave.locationName = et_locationName.getText().toString();
						locationToSave.locationDescription = et_locationDescription.getText().toString();
						locationToSave.time = System.currentTimeMillis();
						
						//get selected location category and it's classID
						int categoryIndex = spinnerLocationCategories.getSelectedItemPosition();
						// getSelectedItemPosition is negative when nothing is selected, for
						// example when the spinner has no categories.
						if (categoryIndex < 0)
						{
							Toast.makeText(getApplicationContext(), "No category selected!", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The spinner position maps straight to the list index because
							// initLocationCategories builds both from the same list in the same
							// order, so position 2 gives the categoryID of the third category.
							locationToSave.classID = locationCategories.get(categoryIndex).categoryID;
							
							// saveLocations works on a list, so the single point goes into a
							// one-element list.
							ArrayList<LocationPointData> location = new ArrayList<LocationPointData>();
							location.add(locationToSave);
							saveLocation(location);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Runs before every showing of the managed dialog, so the add-category fields start empty each
	 * time even though the same dialog object is reused.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		switch(id) 
		{
			case DIALOG_ADD_CATEGORY:
				if (et_locationCategoryName != null)
					et_locationCategoryName.setText("");
				if (et_locationCategoryDesc != null)
					et_locationCategoryDesc.setText("");
				break;
		}
	}
	
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch(id) 
		{
			case DIALOG_ADD_CATEGORY:
				// Runs once for this id; the field references stored here are the ones
				// onPrepareDialog clears on later showings.
				dialogCategory = new Dialog(this);
				dialogCategory.setContentView(R.layout.add_category);
				et_locationCategoryName = (EditText)dialogCategory.findViewById(R.id.EditTextCategoryName);
				et_locationCategoryDesc = (EditText)dialogCategory.findViewById(R.id.EditTextCategoryDescription);
				Button buttonOK = (Button)dialogCategory.findViewById(R.id.ButtonOK);
				Button buttonCancel = (Button)dialogCategory.findViewById(R.id.ButtonCancel);
				//add listener OK button
				buttonOK.setOnClickListener(new OnClickListener()
				{
					// A name that is empty after trimming is rejected, so a name of only spaces is
					// refused, but the text stored in the database is the untrimmed input.
					public void onClick(View arg0) 
					{
						//add category if name not empty
						if (et_locationCategoryName.getText().toString().trim().length() == 0)
							Toast.makeText(getApplicationContext(), "You must enter category name!", Toast.LENGTH_SHORT).show();
						else 
						{
							//add entered category to a locationCategories table
							DataBaseInterface.addLocationCategoryToDB(dataBase, et_locationCategoryName.getText().toString(), et_locationCategoryDesc.getText().toString());
							//get spinner Location Categories and again initialize it with all categories contained in table
							spinnerLocationCategories = (Spinner)findViewById(R.id.Spinner01);
							// Rebuilding from the database makes the new row appear in the
							// spinner; the later setSelection(count - 1) picks the last category
							// returned, e.g. position 4 of 5.
							initLocationCategories(spinnerLocationCategories);
							
							//hide soft keyboard
							InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							// Hides the soft keyboard using the dialog's name field window token
							// before the dialog is dismissed.
							mgr.hideSoftInputFromWindow(et_locationCategoryName.getWindowToken(), 0);

							//select last added category
							spinnerLocationCategories.setSelection(spinnerLocationCategories.getCount() - 1);
							//dismiss dialog
							dialogCategory.dismiss();
							
							//display message
							Toast.makeText(getApplicationContext(), "Category added", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				//add listener Cancel button
				buttonCancel.setOnClickListener(new OnClickListener() 
				{
					public void onClick(View arg0) 
					{
						//hide soft keyboard
						InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// Cancel only hides the keyboard and dismisses the dialog; nothing is
						// written to the database.
						mgr.hideSoftInputFromWindow(et_locationCategoryName.getWindowToken(), 0);
						//dismiss dialog
						dialogCategory.dismiss();
					}
				});				
								
				// Any id other than DIALOG_ADD_CATEGORY leaves dialog null.
				dialog = dialogCategory;
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Reloads the categories from the database and rebuilds the spinner adapter from their names
	 * in the same order, returning true; if the query returns null it returns false and the
	 * spinner keeps its current adapter.
	 */
	public boolean initLocationCategories(Spinner spinnerLocationCategories)
	{
		locationCategories.clear();
		ArrayList<LocationCategory> _locationCategories = DataBaseInterface.getLocationCategories(dataBase);
		
		if (_locationCategories != null)
		{
			// The field now points to the freshly returned list, which becomes the source for both
			// the adapter and the save handler's index lookup.
			locationCategories = _locationCategories;
						
			CharSequence[] items = new CharSequence[locationCategories.size()];
			for (int i = 0; i < items.length; i++ )
				items[i] = locationCategories.get(i).categoryName;
		
			locationCategoriesAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items);
			spinnerLocationCategories.setAdapter(locationCategoriesAdapter);
		    // Registers the spinner for a context menu on long press.
		    registerForContextMenu(spinnerLocationCategories);
		    
		    
		    return true;
		}
		else
			return false;
	}


	// ----------------------------------------------------------------------
	//	Save current location (point)
	// ----------------------------------------------------------------------
	private void saveLocation(ArrayList<LocationPointData> locationPoints) 
	{	
		// Runs the database write on the UI thread; on success result code 1 is set on the parent
		// when the activity is hosted, and the toast is shown after finish because it uses the
		// application context rather than this activity.
		if (DataBaseInterface.saveLocations(dataBase, locationPoints, 0))
		{
			Intent intent_result = new Intent();
			intent_result.putExtra("SaveLocation_Result", 1);
			if (getParent() == null) {
				setResult(RESULT_OK, intent_result);
			} else {
				getParent().setResult(RESULT_OK, intent_result);
			}
			finish();
			Toast.makeText(getApplicationContext(), "Location saved",
					Toast.LENGTH_SHORT).show();
		} 
		else 
		{
			// On failure the screen stays open with the entered values so the user can try again.
			Toast.makeText(getApplicationContext(), "Error saving route",
					Toast.LENGTH_SHORT).show();
		}
	}

	// ------------------------------------------
	// Handle back button press
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back returns code 0 under SaveLocation_Result and consumes the key; every other key
		// returns false here.
		boolean flReturn = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Intent intent_result = new Intent();
			intent_result.putExtra("SaveLocation_Result", 0);
			if (getParent() == null) {
				setResult(RESULT_OK, intent_result);
			} else {
				getParent().setResult(RESULT_OK, intent_result);
			}
			finish();
			
			flReturn = true;			
		}

		return flReturn;
	}
	
}

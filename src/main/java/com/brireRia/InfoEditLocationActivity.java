/*
 * Lets the user edit the name, description and category of one stored location point. onCreate
 * opens a writable database and reads the LocationPointData from the "LocationPoint" extra. Only
 * when that extra is present does setScreen fill the form and load the category spinner through
 * initLocationCategories. Save updates the matching row and, on success, returns the changed point
 * as the result extra, while Cancel closes without a result. The database stays open until
 * onDestroy.
 */
package com.brireRia;

import android.app.Activity;
import android.content.ContentValues;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class InfoEditLocationActivity extends Activity {

	private LocationPointData location = null;
	/**
	 * Kept in the same order as the spinner items, so a spinner position indexes straight into
	 * this list.
	 */
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();

	// database
	private DataBaseInterface databaseInterface;
	private SQLiteDatabase dataBase;

	private EditText et_locationName;
	private EditText et_locationDescription;

	private Spinner comboBoxLocationCategories;
	private ArrayAdapter locationCategoriesAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which here only happens later
		// in setScreen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// open database
		databaseInterface = new DataBaseInterface(this);
		dataBase = databaseInterface.getWritableDatabase();

		// unpack data to use
		Intent startIntent = this.getIntent();
		if (startIntent != null) {
			LocationPointData location = null;
			Bundle bundle = startIntent.getExtras();
			
			if(bundle != null){
				// A wrong extra type throws here; the exception is swallowed, leaving location
				// null, so no layout is set.
				try {
					location = (LocationPointData) bundle.getParcelable("LocationPoint");
	
				} catch (Exception ex) {
				}
			}
			if (location != null) {
				this.location = location;
				setScreen();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dataBase.close();
	}

	private void setScreen() {
		setContentView(R.layout.edit_location);

		Button buttonSave = (Button) findViewById(R.id.Button01);
		Button buttonCancel = (Button) findViewById(R.id.Button02);

		et_locationName = (EditText) findViewById(R.id.EditText01);
		et_locationDescription = (EditText) findViewById(R.id.EditText02);

		TextView textView_altitude = (TextView) findViewById(R.id.TextViewAltitude);
		TextView textView_locationDateTime = (TextView) findViewById(R.id.TextViewDateTime);

		et_locationName.setText(location.locationName);
		et_locationDescription.setText(location.locationDescription);

		//init location categories combo box
		comboBoxLocationCategories = (Spinner) findViewById(R.id.spinner1);
		// Must run before the selection loop, because the loop reads the list this call fills.
		initLocationCategories(comboBoxLocationCategories);
		//choose location category
		for (int i = 0; i < locationCategories.size(); i++) {
			if (locationCategories.get(i).categoryID == location.classID) {
				comboBoxLocationCategories.setSelection(i);
				break;
			}
		}
		

		TextView textLat = (TextView) findViewById(R.id.textViewLat);
		TextView textLon = (TextView) findViewById(R.id.textViewLon);
		String lat = Location.convert(location.latitude, Location.FORMAT_SECONDS);
		String lon = Location.convert(location.longitude, Location.FORMAT_SECONDS);
		textLat.setText(lat);
		textLon.setText(lon);
		// The cast truncates, so an altitude of 123.9 shows as "123 m".
		textView_altitude.setText(String.valueOf((int)location.height) + " m");

		Date date = new Date(location.time);
		// location.time is taken as milliseconds since the epoch and is shown in GMT rather than
		// local time.
		textView_locationDateTime.setText(date.toGMTString());

		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String locationNameNew = et_locationName.getText().toString();
				String locationDescriptionNew = et_locationDescription.getText().toString();
				ContentValues cv = new ContentValues();
				cv.put("location_name",locationNameNew);
				cv.put("location_description",locationDescriptionNew);
				// getSelectedItemPosition returns -1 when nothing is selected, for example with an
				// empty category list, so class_id is then left unchanged.
				int categoryIndex = comboBoxLocationCategories.getSelectedItemPosition();
				if (categoryIndex >= 0) {
					cv.put("class_id",locationCategories.get(categoryIndex).categoryID);
				}
				// update returns the number of rows changed, so 0 means no row has this _id and
				// the error branch runs.
				int retVal = dataBase.update("LoactionPoints",cv,"_id = " + location.id,null);
				if (retVal > 0) {
					location.locationName = locationNameNew;
					location.locationDescription = locationDescriptionNew;
					if (categoryIndex >= 0) {
						location.classID = locationCategories.get(categoryIndex).categoryID;
					}
					Intent data = new Intent();
					data.putExtra("LocationPoint", location);
					// When this activity is hosted inside a parent activity, the result has to be
					// set on the parent to reach the caller.
					if (getParent() == null) {
						setResult(RESULT_OK, data);
					} else {
						getParent().setResult(RESULT_OK, data);
					}
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "Error while saving", Toast.LENGTH_SHORT).show();
				}
				// Runs on both outcomes, so the keyboard is dismissed even when saving fails and
				// the screen stays open.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_locationName.getWindowToken(), 0);
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	
	private boolean initLocationCategories(Spinner comboBoxLocationCategories){
		boolean success = false;
		// Cleared first so that a failed load or a null result leaves an empty list rather than
		// stale entries.
		locationCategories.clear();
		try  {
			ArrayList<LocationCategory> _locationCategories = DataBaseInterface.getLocationCategories(dataBase);
			
			if(_locationCategories != null){
				locationCategories = _locationCategories;
				locationCategoriesAdapter = new ArrayAdapter<LocationCategory>(this,android.R.layout.simple_spinner_dropdown_item,locationCategories);
				comboBoxLocationCategories.setAdapter(locationCategoriesAdapter);

				registerForContextMenu(comboBoxLocationCategories);
				comboBoxLocationCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parentView,View selectedItemView, int position, long id) {
					}

					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});
			} else {
				Toast.makeText(getApplicationContext(),"Error", Toast.LENGTH_SHORT).show();
			}
			// Also reached when the query returns null, so true means only that no exception was
			// thrown.
			success = true;
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(),"Error", Toast.LENGTH_SHORT).show();
		}
		
		return success;
	}
	
}

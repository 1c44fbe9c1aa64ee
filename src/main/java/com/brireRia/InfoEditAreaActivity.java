/*
 * Edits the name and description of one area row. onCreate reads an AreaData parcelable stored
 * under "AreaData" in the intent extras and builds the prefilled form only when one is found. Save
 * writes both fields to the Area row whose _id matches, then sets RESULT_OK and finishes, or shows
 * a toast when no row changed. Cancel finishes without setting a result.
 */
package com.brireRia;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class InfoEditAreaActivity extends Activity{

	private SQLiteDatabase dataBase;
	private DataBaseInterface databaseInterface;
	
	private EditText et_areaName;
	private EditText et_areaDescription;
	/**
	 * Null until the intent supplies one; setScreen reads it, so setScreen is called only after
	 * the null check.
	 */
	private AreaData areaData = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//no title and no notification bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		//get database
		databaseInterface= new DataBaseInterface(this);
		dataBase = databaseInterface.getWritableDatabase();
		
		//Get intent
		Intent intent = this.getIntent(); 
		if(intent != null) {
			AreaData areaData = null;
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				try {
					// A failed cast is caught and leaves areaData null, so no layout is set.
					areaData = (AreaData) bundle.getParcelable("AreaData");
				} catch (Exception e) {}
			}
			if(areaData != null) {
				this.areaData = areaData;
				setScreen();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//Close db
		dataBase.close();
	}
	
	private void setScreen() {
		//set view
		setContentView(R.layout.edit_area);
		Button buttonSave = (Button) findViewById(R.id.Button01);
		Button buttonCancel = (Button) findViewById(R.id.Button02);
		et_areaName = (EditText) findViewById(R.id.EditText01);
		et_areaDescription = (EditText) findViewById(R.id.EditText02);

		//Add values
		et_areaName.setText(areaData.areaName);
		et_areaDescription.setText(areaData.areaDescription);

		buttonSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				//Update text in db
				ContentValues cv = new ContentValues();

				cv.put("area_name", et_areaName.getText().toString());
				cv.put("description", et_areaDescription.getText().toString());
				// update returns the number of rows changed; 0 means no row has that id.
				int retVal = dataBase.update("Area", cv, "_id = " + areaData.areaID, null);
				if (retVal > 0) {
					
					//Need to refresh all windows
					Intent intent = new Intent();
					
					//return result
					if(getParent() == null) {
					    // When hosted inside a parent activity the result goes to the parent
					    // instead.
					    setResult(Activity.RESULT_OK, intent);			
					}
					else {
						getParent().setResult(Activity.RESULT_OK, intent);			
					}
					//Stop activity
					finish();
					
				} else {
					//error showing message
					Toast.makeText(getApplicationContext(), "Error while saving", Toast.LENGTH_SHORT).show();
				}
			}

		});

		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//just exit
				finish();
			}
		});
	}
	
}

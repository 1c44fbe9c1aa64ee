/*
 * Edits the name and description of one stored route. onCreate opens a writable database and reads
 * the RouteData from the "RouteData" extra, building the form only if it is present. Save updates
 * the Route row whose _id is the route's ID. On success it returns RESULT_OK with an empty intent,
 * so the caller has to reload the route to see the new values; on failure it shows a toast and
 * stays open.
 */
package com.brireRia;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class InfoEditRouteActivity extends Activity {
	private RouteData routeData = null;

	// database
	private DataBaseInterface databaseInterface;
	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	private SQLiteDatabase dataBase;

	private EditText et_routeName;
	private EditText et_routeDescription;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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
			RouteData routeData = null;
			Bundle bundle = startIntent.getExtras();

			if (bundle != null) {
				try {
					// Any failure to read the extra is swallowed, leaving routeData null, so no
					// layout is set.
					routeData = (RouteData) bundle.getParcelable("RouteData");

				} catch (Exception ex) {
				}
			}
			if (routeData != null) {
				this.routeData = routeData;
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
		setContentView(R.layout.edit_route);

		Button buttonSave = (Button) findViewById(R.id.Button01);
		Button buttonCancel = (Button) findViewById(R.id.Button02);

		et_routeName = (EditText) findViewById(R.id.EditText01);
		et_routeDescription = (EditText) findViewById(R.id.EditText02);

		et_routeName.setText(routeData.routeName);
		et_routeDescription.setText(routeData.routeDescription);

		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ContentValues cv = new ContentValues();
				cv.put("route_name", et_routeName.getText().toString());
				cv.put("description", et_routeDescription.getText().toString());
				// Returns the number of rows changed; zero means no row had this _id.
				int retVal = dataBase.update("Route",cv,"_id = " + routeData.routeID,null);

				if (retVal > 0) {
					// routeData itself is not changed, and the intent carries no extra.
					Intent data = new Intent();
					// Inside a parent activity the result is set on the parent so it reaches the
					// caller.
					if (getParent() == null) {
						setResult(RESULT_OK, data);
					} else {
						getParent().setResult(RESULT_OK, data);
					}
					finish();
				} else {
					Toast.makeText(getApplicationContext(),"Error while saving",Toast.LENGTH_SHORT).show();
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

	}
	
}

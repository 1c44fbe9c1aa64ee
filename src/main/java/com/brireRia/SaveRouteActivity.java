/*
 * Shows the length of a route passed in through the starting intent, lets the user name and
 * describe it, and writes it to the local SQLite database on a background thread. onCreate opens a
 * writable database and reads the RouteData parcel before setScreen formats its length. The save
 * button stamps the name, description and time onto the route, sets isSaving and starts a worker.
 * That worker reports to the UI-thread handler by message code and sets the activity result.
 * isSaving and closeDbWhenSaved are checked under the activity's monitor and decide whether
 * onDestroy or the finishing worker closes the database.
 */
package com.brireRia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SaveRouteActivity extends Activity {
	private EditText et_routeName;
	private EditText et_routeDescription;
	private DataBaseInterface databaseInterface;
	private SQLiteDatabase dataBase;
	private ProgressDialog progressDialog;
	/**
	 * Set by the save click on the UI thread and cleared by the worker; volatile so the click
	 * handler sees the worker's reset.
	 */
	private volatile boolean isSaving = false;
	/**
	 * Set by onDestroy when the activity goes away during a save, so the worker closes the
	 * database after its write.
	 */
	private boolean closeDbWhenSaved = false;
	private RouteData routeDataToSave = null;

	// ----------------------------------------------------------------------
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full screen, orientation and no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// initialize database
		databaseInterface = new DataBaseInterface(this);
		// One handle shared by the UI thread and the worker, closed by whichever finishes last.
		dataBase = databaseInterface.getWritableDatabase();

		// get route data from the start intent
		try {
			// Any exception while reading the extras, such as when there are none, is caught and
			// ignored, leaving routeDataToSave null.
			Bundle localBundle = getIntent().getExtras();
			routeDataToSave = (RouteData) localBundle
					.getParcelable("RouteDataToSave");
		} catch (Exception ex) {
		}

		// call function that will layout the screen
		setScreen();
	}

	// ----------------------------------------------------------------------
	public void onDestroy() {
		// Dismisses a visible progress dialog before the window goes away, then closes the
		// database or defers closing to a running save.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
		// Shares its lock with the worker's finally block: if the save already ended, isSaving is
		// false and the database closes here; otherwise the worker closes it.
		synchronized (this) {
			if (isSaving)
				closeDbWhenSaved = true;
			else
				dataBase.close();
		}
	}

	/**
	 * Lets the anonymous click listener pass the activity as the progress dialog's context.
	 */
	private SaveRouteActivity getInstance() {
		return this;
	}

	// ----------------------------------------------------------------------
	// Function to set up a screen display
	private void setScreen() {
		setContentView(R.layout.save_route);

		// get buttons and text views from the layout pane
		et_routeName = (EditText) findViewById(R.id.EditText01);
		et_routeDescription = (EditText) findViewById(R.id.EditText02);
		Button buttonSave = (Button) findViewById(R.id.Button01);
		Button buttonCancel = (Button) findViewById(R.id.Button02);

		// check what is the route length
		String strRouteLength;
		TextView tv = (TextView) findViewById(R.id.TextView03);
		// routeLength is in metres: under 1000 it is truncated, e.g. 850.7 shows as 850 m;
		// otherwise it is divided by 1000.0, so 15320 is passed as 15.32 to roundTwoDecimals and
		// shown in km.
		if (routeDataToSave.routeLength < 1000) {
			strRouteLength = "ROUTE LENGTH: " + (int)routeDataToSave.routeLength + " m";
		} else {
			double routeLength = Utility.roundTwoDecimals(routeDataToSave.routeLength / 1000.0);
			strRouteLength = "ROUTE LENGTH: " + routeLength + " km";
		}
		tv.setText(strRouteLength);
		
		

		// add listener to the button save
		buttonSave.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// check if the route name is empty
				if (et_routeName.getText().toString().length() == 0) {
					Toast
							.makeText(getApplicationContext(),
									"You must enter a name!",
									Toast.LENGTH_SHORT).show();
				} else {
					// save only one route to prevent saving threads overlapping
					if (!isSaving) {
						// Checked and set on the UI thread, so repeated taps before the worker
						// ends do not start a second save.
						isSaving = true;

						// display progress dialog
						progressDialog = ProgressDialog.show(getInstance(),
								"Saving..", "Please wait", true, false);

						// Written into the shared route object before start(), so the worker
						// thread sees these values.
						routeDataToSave.routeName = et_routeName.getText()
								.toString();
						routeDataToSave.routeDescription = et_routeDescription
								.getText().toString();
						routeDataToSave.date_time_added = System
								.currentTimeMillis();

						// start saving thread
						SaveRouteThread saveRouteThread = new SaveRouteThread(
								routeDataToSave);
						saveRouteThread.start();
					}
				}
			}
		});

		// add listener to the button cancel
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Cancel returns code 0 under SaveRoute_Result and sets it on the parent when the
				// activity is hosted.
				Intent intent_result = new Intent();
				intent_result.putExtra("SaveRoute_Result", 0);
				if (getParent() == null) {
					setResult(RESULT_OK, intent_result);
				} else {
					getParent().setResult(RESULT_OK, intent_result);
				}
				finish();
			}
		});
	}

	// ----------------------------------------------------
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0)// dismiss progress dialog
				progressDialog.dismiss();
			else if (msg.what == 1)// display success saving message
				Toast.makeText(getApplicationContext(), "Route is saved",
						Toast.LENGTH_SHORT).show();
			else if (msg.what == -1)// display error saving message
				Toast.makeText(getApplicationContext(), "Error saving route",
						Toast.LENGTH_SHORT).show();
		}
	};

	// -------------------------------------------------
	public class SaveRouteThread extends Thread {
		private RouteData routeDataToSave;

		public SaveRouteThread(RouteData routeDataToSave) {
			this.routeDataToSave = routeDataToSave;
		}

		/**
		 * Saves the route off the UI thread; on success it sets result code 1 and finishes, and on
		 * failure it leaves the screen open with an error toast. The finally block runs even if
		 * saveRoute throws.
		 */
		public void run() {
			try {
				boolean isSaved = DataBaseInterface.saveRoute(dataBase,
						routeDataToSave);
				if (isSaved) {
					handler.sendEmptyMessage(0);
					Intent intent_result = new Intent();
					intent_result.putExtra("SaveRoute_Result", 1);
					if (getParent() == null) {
						setResult(RESULT_OK, intent_result);
					} else {
						getParent().setResult(RESULT_OK, intent_result);
					}
					finish();
					handler.sendEmptyMessage(0);
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
					handler.sendEmptyMessage(-1);
				}
			} finally {
				synchronized (SaveRouteActivity.this) {
					// Cleared under the activity lock so onDestroy either sees the save as done or
					// leaves the close to this block.
					isSaving = false;
					if (closeDbWhenSaved)
						dataBase.close();
				}
			}
		}
	};

	// ------------------------------------------
	// Handle back button press
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like Cancel, returning code 0 and consuming the key; every other key
		// returns false here.
		boolean flReturn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent_result = new Intent();
			intent_result.putExtra("SaveRoute_Result", 0);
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

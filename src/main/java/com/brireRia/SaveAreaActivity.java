/*
 * Shows the perimeter and surface of an area passed in through the starting intent, lets the user
 * give it a name and description, and writes it to the local SQLite database on a background
 * thread. onCreate opens a writable database and reads the AreaData parcel before calling
 * setScreen, because setScreen formats that object's values straight away. The save button stamps
 * the name, description and time onto the area, sets isSaving and starts SaveRouteThread. That
 * thread reports back through the handler's message codes and sets the activity result. isSaving
 * and closeDbWhenSaved are checked under the activity's monitor and decide whether onDestroy or
 * the finishing thread closes the database.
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

public class SaveAreaActivity extends Activity {
	private EditText et_areaName;
	private EditText et_areaDescription;
	private DataBaseInterface databaseInterface;
	private SQLiteDatabase dataBase;
	private ProgressDialog progressDialog;
	/**
	 * Set on the UI thread when a save starts and cleared by the worker thread in its finally
	 * block; volatile so the save click handler sees the worker's reset.
	 */
	private volatile boolean isSaving = false;
	/**
	 * Set by onDestroy when the activity is destroyed while a save is still running, telling the
	 * worker to close the database itself once the write ends.
	 */
	private boolean closeDbWhenSaved = false;
	/**
	 * Parcel read from the start intent under the key AreaDataToSave; it stays null if the intent
	 * has no extras, and setScreen reads its perimeter and surface as soon as the layout is set.
	 */
	private AreaData areaDataToSave = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full screen, orientation and no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// initialize database
		databaseInterface = new DataBaseInterface(this);
		// One writable handle shared by the UI thread and the save thread; it is closed either in
		// onDestroy or at the end of the save thread.
		dataBase = databaseInterface.getWritableDatabase();

		// get area data from the start intent
		Intent startIntentLocationTracker = getIntent();
		if (startIntentLocationTracker != null) {
			Bundle localBundle = startIntentLocationTracker.getExtras();
			if (localBundle != null)
				areaDataToSave = startIntentLocationTracker.getExtras()
						.getParcelable("AreaDataToSave");
		}

		// call function that will layout the screen
		setScreen();
	}

	/**
	 * Dismisses a visible progress dialog so it does not outlive the window, then closes the
	 * database unless a save is running, in which case closing is handed to the worker through
	 * closeDbWhenSaved.
	 */
	public void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
		// Uses the same lock as the worker's finally block, so exactly one side closes the
		// database: if the save already ended, isSaving is false and it closes here; otherwise the
		// worker sees closeDbWhenSaved and closes it.
		synchronized (this) {
			if (isSaving)
				closeDbWhenSaved = true;
			else
				dataBase.close();
		}
	}

	/**
	 * Gives the anonymous click listener a reference to the activity to use as the progress
	 * dialog's context, since this inside the listener is the listener.
	 */
	private SaveAreaActivity getInstance() {
		return this;
	}

	// ----------------------------------------------------------------------
	// Function to set up a screen display
	private void setScreen() {
		setContentView(R.layout.save_area);

		// get buttons and text views from the layout pane
		et_areaName = (EditText) findViewById(R.id.EditText01);
		et_areaDescription = (EditText) findViewById(R.id.EditText02);
		Button buttonSave = (Button) findViewById(R.id.Button01);
		Button buttonCancel = (Button) findViewById(R.id.Button02);
		TextView tv;
		
		// set perimeter and surface
		String strPerimeter;
		tv = (TextView) findViewById(R.id.TextView03);
		// Perimeter is in metres: below 1000 it is truncated to whole metres, e.g. 999.6 shows as
		// 999 m; otherwise it is divided by 1000, so 1234 is passed as 1.234 to roundTwoDecimals
		// and shown with km.
		if (areaDataToSave.perimeter < 1000) {
			strPerimeter = Integer.toString((int)areaDataToSave.perimeter) + " m";
		} else {
			double perimeter = Utility.roundTwoDecimals((double)areaDataToSave.perimeter / 1000);
			strPerimeter = Double.toString(perimeter) + " km";
		}
		tv.setText("PERIMETER: " + strPerimeter);
		tv = (TextView) findViewById(R.id.TextView04);
		// Surface is in square metres: below 10000 it is shown as whole m2; from 10000 up it is
		// divided by 1000000, so 25000 is passed as 0.025 to roundThreeDecimals and shown in km2.
		if (areaDataToSave.surface < 10000) {
			tv.setText("SURFACE: " + (int) areaDataToSave.surface + " m2");
		} else {
			double surface = Utility.roundThreeDecimals((double) areaDataToSave.surface / 1000000);
			tv.setText("SURFACE: " + surface + " km2");
		}

		// add listener to the button save
		buttonSave.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// check if the area name is empty
				if (et_areaName.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(),
							"You must enter a name!", Toast.LENGTH_SHORT)
							.show();
				} else {
					// save only one area to prevent saving threads overlapping
					if (!isSaving) {
						// The flag is checked and set on the UI thread, where clicks are handled
						// one at a time, so a double tap cannot start two workers.
						isSaving = true;

						// display progress dialog
						progressDialog = ProgressDialog.show(getInstance(),
								"Saving..", "Please wait", true, false);

						// The fields are written into the object the worker will save before
						// start() is called, so the new thread sees these values.
						areaDataToSave.areaName = et_areaName.getText()
								.toString();
						areaDataToSave.areaDescription = et_areaDescription
								.getText().toString();
						areaDataToSave.date_timeRecorded = System
								.currentTimeMillis();

						// start saving thread
						SaveRouteThread saveRouteThread = new SaveRouteThread(
								areaDataToSave);
						saveRouteThread.start();
					}
				}
			}
		});

		// add listener to the button cancel
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Cancel returns code 0 under SaveArea_Result with RESULT_OK; when the activity is
				// hosted inside a parent, the result is set on the parent instead.
				Intent intent_result = new Intent();
				intent_result.putExtra("SaveArea_Result", 0);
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
				Toast.makeText(getApplicationContext(), "Area is saved",
						Toast.LENGTH_SHORT).show();
			else if (msg.what == -1)// display error saving message
				Toast.makeText(getApplicationContext(), "Error saving area",
						Toast.LENGTH_SHORT).show();
		}
	};

	// -------------------------------------------------
	public class SaveRouteThread extends Thread {
		private AreaData areaDataToSave;

		public SaveRouteThread(AreaData areaDataToSave) {
			this.areaDataToSave = areaDataToSave;
		}

		/**
		 * Writes the area on this thread and posts its outcome to the handler; on success it also
		 * sets result code 1 and finishes the activity. The finally block runs whether the save
		 * succeeds, fails or throws.
		 */
		public void run() {
			try {
				boolean isSaved = DataBaseInterface.saveArea(dataBase,
						areaDataToSave);
				if (isSaved) {
					handler.sendEmptyMessage(0);
					Intent intent_result = new Intent();
					intent_result.putExtra("SaveArea_Result", 1);
					if (getParent() == null) {
						setResult(RESULT_OK, intent_result);
					} else {
						getParent().setResult(RESULT_OK, intent_result);
					}
					finish();
					handler.sendEmptyMessage(0);
					handler.sendEmptyMessage(1);
				} else {
					// On failure the dialog is dismissed and an error toast shown, and the
					// activity stays open so the user can try again.
					handler.sendEmptyMessage(0);
					handler.sendEmptyMessage(-1);
				}
			} finally {
				synchronized (SaveAreaActivity.this) {
					// Cleared under the activity lock so that onDestroy either sees the save as
					// finished or leaves closing to this block.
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
		// Back is handled like Cancel, returning code 0 and consuming the key; every other key
		// returns false here.
		boolean flReturn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent_result = new Intent();
			intent_result.putExtra("SaveArea_Result", 0);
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

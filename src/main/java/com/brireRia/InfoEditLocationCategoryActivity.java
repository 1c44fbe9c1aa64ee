/*
 * Lets the user rename a location category and edit its description. onCreate opens a writable
 * database and reads the LocationCategory from the "LocationCategory" extra, and the form is built
 * only when that extra is present. Save updates the matching row and, on success, copies the new
 * text into the object and returns it as the result. Cancel closes without a result.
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

public class InfoEditLocationCategoryActivity extends Activity {

	/**
	 * Null until onCreate unpacks the extra; setScreen reads it, so it must be set first.
	 */
	private LocationCategory category = null;

	// database
	private DataBaseInterface databaseInterface;
	private SQLiteDatabase dataBase;

	private EditText et_categoryName;
	private EditText et_categoryDescription;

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
			LocationCategory category = null;
			Bundle bundle = startIntent.getExtras();

			if (bundle != null) {
				try {
					// A wrong extra type throws here; the exception is swallowed, and the form is
					// not shown.
					category = (LocationCategory) bundle.getParcelable("LocationCategory");

				} catch (Exception ex) {
				}
			}
			if (category != null) {
				this.category = category;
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
		setContentView(R.layout.edit_category);

		Button buttonSave = (Button) findViewById(R.id.ButtonSave);
		Button buttonCancel = (Button) findViewById(R.id.ButtonCancel);

		et_categoryName = (EditText) findViewById(R.id.EditTextCategoryName);
		et_categoryDescription = (EditText) findViewById(R.id.EditTextCategoryDescription);

		et_categoryName.setText(category.categoryName);
		et_categoryDescription.setText(category.categoryDescription);

		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String newName = et_categoryName.getText().toString();
				String newDescription = et_categoryDescription.getText().toString();
				ContentValues cv = new ContentValues();
				cv.put("category_name",newName);
				cv.put("description",newDescription);
				// update returns the number of rows changed. A category ID with no matching row
				// gives 0, which shows the error toast and leaves the screen open.
				int retVal = dataBase.update("LocationCategory",
											cv,
											"_id = " + category.categoryID,
											null);
				if (retVal > 0) {
					// Changed only after a successful write, so the returned category mirrors the
					// stored row.
					category.categoryName = newName;
					category.categoryDescription = newDescription;
					Intent data = new Intent();
					data.putExtra("LocationCategory", category);
					// Inside a parent activity the result must go to the parent to reach the
					// caller.
					if (getParent() == null) {
						setResult(RESULT_OK, data);
					} else {
						getParent().setResult(RESULT_OK, data);
					}
					finish();
				} else {
					Toast.makeText(getApplicationContext(),"Error while saving", Toast.LENGTH_SHORT).show();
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

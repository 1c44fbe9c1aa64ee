/*
 * Lists location categories from the local database and returns the chosen one with its location
 * points loaded. The database is opened in onCreate and the categories are read from it. A
 * synthetic "All categories" entry with ID -10 is put first. A tap copies the chosen category,
 * shows a progress dialog and starts a worker thread that loads the points. The worker then sets
 * the result and finishes, while posting messages to the handler so the UI thread can dismiss the
 * dialog or show an error.
 */
package com.brireRia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ViewCategoriesActivity extends Activity {
	/**
	 * After a successful load, index 0 holds the synthetic "All categories" entry.
	 */
	private ArrayList<LocationCategory> categtories = new ArrayList<LocationCategory>();
	private LocationCategoryAdapter category_adapter;
	private ListView listViewCategories;
	private ProgressDialog progressDialog;
	private SQLiteDatabase dataBase;
	private DataBaseInterface databaseInterface;
	private LocationCategory selectedCategory;
	/**
	 * Written by the worker thread and read on the UI thread, so it is volatile; it blocks a
	 * second load while one is running.
	 */
	private volatile boolean isLoading = false;

	/**
	 * Built as a field on the UI thread, so its messages run there: 0 dismisses the progress
	 * dialog and -1 shows an error toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				progressDialog.dismiss();
			} else if (msg.what == -1) {
				Toast.makeText(getApplicationContext(), "Error",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		databaseInterface = new DataBaseInterface(this);
		dataBase = databaseInterface.getWritableDatabase();

		showCategories();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		// Closes the database opened in onCreate. A running loader thread holds its own
		// reference, so the database stays open until that thread is done with it.
		dataBase.close();
	}

	/**
	 * Inside the anonymous listener, this refers to the listener, so the outer activity is reached
	 * through this method.
	 */
	private ViewCategoriesActivity getInstance() {
		return this;
	}

	private void showCategories() {

		categtories.clear();

		setContentView(R.layout.category_list);

		// A null result means the query failed and shows "Error"; an empty list still gets the
		// synthetic entry.
		ArrayList<LocationCategory> _categtories = DataBaseInterface
				.getLocationCategories(dataBase);
		if (_categtories != null) {
			categtories = _categtories;

			LocationCategory locCat = new LocationCategory();
			// The ID -10 is the sentinel the loader thread checks to load points from every
			// category.
			locCat.categoryID = -10;
			locCat.categoryName = "All categories";
			categtories.add(0, locCat);

			listViewCategories = (ListView) findViewById(R.id.ListView01);
			category_adapter = new LocationCategoryAdapter(this,
					R.layout.category_row, categtories);
			listViewCategories.setAdapter(category_adapter);
			listViewCategories.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					if (!isLoading) {
						isLoading = true;

						// Copying the fields means that attaching locations later leaves the list
						// entry unchanged.
						selectedCategory = new LocationCategory();
						selectedCategory.categoryID = categtories
								.get(position).categoryID;
						selectedCategory.categoryName = categtories
								.get(position).categoryName;
						selectedCategory.categoryDescription = categtories
								.get(position).categoryDescription;
						selectedCategory.index = categtories.get(position).index;

						// The dialog is indeterminate and cannot be cancelled, so it stays up
						// until the handler dismisses it.
						progressDialog = ProgressDialog.show(getInstance(),
								"Loading..", "Please wait", true, false);
						LoadCategoryThread thread = new LoadCategoryThread();
						// The reference is taken before the thread starts and released in its
						// finally block, so closing the database in onDestroy does not pull it
						// away mid-query.
						dataBase.acquireReference();
						thread.start();

						Log.d("Position", "" + position);
					}
				}
			});

			// A size of 1 means only the synthetic entry exists, so the database has no
			// categories.
			if (categtories.size() == 1) {
				Toast.makeText(getApplicationContext(), "No categories!",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT)
					.show();
		}
	}

	public class LoadCategoryThread extends Thread {
		@Override
		public void run() {

			try {

				ArrayList<LocationPointData> _locationPoints;
				if (selectedCategory.categoryID != -10) {
					_locationPoints = DataBaseInterface
							.getLocationPoints(dataBase, selectedCategory);
				} else {
					_locationPoints = DataBaseInterface
							.getAllLocationPoints(dataBase);
				}

				if (_locationPoints != null) {
					selectedCategory.locations = _locationPoints;

					// The dismiss message is sent before finish so the dialog is closed on the UI
					// thread, while the result and finish are called from this worker thread.
					handler.sendEmptyMessage(0);

					Intent i = new Intent();
					i.putExtra("CategoryData", selectedCategory);

					if (getParent() == null) {
						setResult(Activity.RESULT_OK, i);
					} else {
						getParent().setResult(Activity.RESULT_OK, i);
					}
					finish();
				} else {
					// On failure, the dialog is dismissed first, then the error toast is queued.
					handler.sendEmptyMessage(0);
					handler.sendEmptyMessage(-1);
				}
			} finally {
				// Clearing the flag lets a later tap start a new load; if onDestroy already closed
				// the database, this release is the last reference.
				isLoading = false;
				dataBase.releaseReference();
			}
		}
	}
}

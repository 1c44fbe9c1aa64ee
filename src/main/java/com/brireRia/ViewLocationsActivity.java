/*
 * Lists saved locations from a SQLite database one category at a time, and lets the user select
 * rows, return them to the calling activity for display, edit or delete them, manage categories,
 * and import or export KML files. onCreate opens the database and builds the screen,
 * showLocationPoints fills the category spinner and the list, and each spinner selection reloads
 * locationData_ for that category. Menu and context-menu handlers act on each row's selected flag
 * or on the long-pressed row, and several confirm through dialogs that onCreateDialog builds by
 * integer id. Background threads report back by posting integer codes to handler, which runs on
 * the UI thread and dismisses the shared progressDialog.
 */
package com.brireRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen that shows the locations of the chosen category, with an options menu for bulk actions
 * and context menus for a single row or for the category spinner.
 */
public class ViewLocationsActivity extends Activity
{
	/**
	 * Context-menu item ids. Both the list menu and the spinner menu reuse EDIT_ID, DELETE_ID and
	 * CANCEL_ID, so onContextItemSelected uses isSpinnerMenu to tell them apart.
	 */
	private static final int SHOW_IN_GMAP = Menu.FIRST;
	private static final int EDIT_ID = Menu.FIRST + 1;
	private static final int DELETE_ID = Menu.FIRST + 2;
	private static final int CANCEL_ID = Menu.FIRST + 3;
	private static final int CREATE_ID = Menu.FIRST + 4;
	private static final int VIEW_IMAGE = Menu.FIRST + 9;

	/**
	 * Options-menu item ids, handled only in onOptionsItemSelected. Their values overlap the
	 * context-menu ids, but the two menus go to separate callbacks.
	 */
	private static final int Locations_SelectAll = Menu.FIRST;
	private static final int Locations_UnselectAll = Menu.FIRST + 1;
	private static final int Locations_ShowSelected = Menu.FIRST + 2;
	private static final int Locations_ShowAll = Menu.FIRST + 3;
	private static final int Locations_Import_SDCard = Menu.FIRST + 4;
	private static final int Locations_Import_Dropbox = Menu.FIRST + 5;
	private static final int Locations_ExportKML_SDCard = Menu.FIRST + 6;
	private static final int Locations_ExportKML_Dropbox = Menu.FIRST + 7;
	private static final int Locations_ExportKML_EMail = Menu.FIRST + 8;
	private static final int Locations_EditCategory = Menu.FIRST + 9;
	private static final int Locations_AddCategory = Menu.FIRST + 10;
	private static final int Locations_DeleteCategory = Menu.FIRST + 11;
	private static final int Locations_Delete = Menu.FIRST + 12;

	/**
	 * Equals Locations_ExportKML_EMail (Menu.FIRST + 8), but it is added only to the list context
	 * menu, where no other item has that value.
	 */
	private static final int SEND_SMS = Menu.FIRST + 8;

	/**
	 * Request codes for the import screens. They differ from EDIT_LOCATION_CODE (1) and
	 * EDIT_CATEGORY_CODE (2), so onActivityResult can branch on them. The SMS screen is started
	 * with request code 0, which matches none of these branches.
	 */
	private static final int IMPORT_SDCARD = 3;
	private static final int IMPORT_DROPBOX = 4;

	private static final int EDIT_LOCATION_CODE = 1;
	private static final int EDIT_CATEGORY_CODE = 2;

	/**
	 * Ids passed to showDialog. Each dialog is built once in onCreateDialog, and onPrepareDialog
	 * runs before every later showing.
	 */
	public static final int DIALOG_DELETE_LOCATION_QUESTION = 1;
	public static final int DIALOG_DELETE_LOCATION_CATEGORY_QUESTION = 2;
	public static final int DIALOG_VIEW_POINTS_ADD_CATEGORY = 3;
	public static final int DIALOG_DELETE_SELECTED_LOCATIONS = 4;
	
	public static final int DIALOG_EXPORT_SINGLE=5;	

	/**
	 * Shared by the show-all load and the SD-card import. Handler message 0 dismisses it.
	 */
	private ProgressDialog progressDialog;
	private DataBaseInterface databaseInterface;
	private SQLiteDatabase dataBase;
	private Spinner comboBoxLocationCategories;
	private ArrayAdapter locationCategoriesAdapter;
	private ListView listViewLocations;
	private LocationPointAdapter locationPoint_adapter;
	/**
	 * Backing list of the row adapter. It is only cleared, added to or removed from in place, so
	 * the adapter keeps seeing it after notifyDataSetChanged.
	 */
	private ArrayList<LocationPointData> locationData_ = new ArrayList<LocationPointData>();
	/**
	 * Replaced wholesale by initLocationCategories, and the spinner adapter is built over the new
	 * list. A spinner position is therefore also an index into this list.
	 */
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();
	/**
	 * Set on the UI thread before LoadAllLocationsThread starts and cleared by that thread, so a
	 * second "Show all" tap is ignored while a load runs.
	 */
	private volatile boolean isLoading = false;
	/**
	 * Stays -1 if the SDK string cannot be parsed. That value counts as below 11, so the title bar
	 * is then removed.
	 */
	private int sdk = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// Build.VERSION.SDK is a string. A parse failure is swallowed and leaves sdk at -1.
			sdk = new Integer(Build.VERSION.SDK).intValue();
		}
		catch (Exception e)
		{

		}

		// requestWindowFeature has to run before setContentView, which is called later inside
		// showLocationPoints.
		if (sdk < 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Database
		databaseInterface = new DataBaseInterface(this);
		// The database stays open for the whole life of the activity, and every handler and thread
		// uses this one connection.
		dataBase = databaseInterface.getWritableDatabase();

		showLocationPoints();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Threads are stopped before the database is closed so a running import is not cut off
		// mid-write. The wait is capped by the join timeout in stopThreads.
		stopThreads();
		dataBase.close();
	}

	private void stopThreads()
	{
		// importLocationsProc checks this flag before each file, so the import ends after the file
		// it is working on.
		stopImportingLocations_Thread = true;
		if (importLocations_Thread != null && isImportingLocations)
		{
			try
			{
				// Blocks the caller for at most 5000 ms. If the thread is still running after
				// that, execution simply continues.
				importLocations_Thread.join(5000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// The location editor returns the point under "LocationPoint", carrying the row index that
		// the EDIT_ID handler stored. The id comparison confirms that the row at that index is
		// still the same point before it is changed.
		if (requestCode == EDIT_LOCATION_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				Toast.makeText(getApplicationContext(), "Saved",
						Toast.LENGTH_SHORT).show();

				LocationPointData locationData = data
						.getParcelableExtra("LocationPoint");

				if (locationData != null && locationData.index >= 0 && locationData.id == locationData_.get(locationData.index).id)
				{
					// The list shows only one category, so a point moved to another class is
					// removed instead of replaced. Example: the row at index 3 (id 42) comes back
					// with a new classID, so row 3 is dropped.
					if (locationData_.get(locationData.index).classID == locationData.classID)
						locationData_.set(locationData.index, locationData);
					else
						locationData_.remove(locationData.index);

					locationPoint_adapter.notifyDataSetChanged();
				}

			}
		}
		else if (requestCode == EDIT_CATEGORY_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				Toast.makeText(getApplicationContext(), "Saved",
						Toast.LENGTH_SHORT).show();

				// The edited category is matched against the current spinner position by
				// categoryID, and the spinner entry is replaced in place.
				int pos = comboBoxLocationCategories
						.getSelectedItemPosition();

				LocationCategory category = data
						.getParcelableExtra("LocationCategory");

				if (category != null && pos >= 0 && category.categoryID == locationCategories.get(pos).categoryID)
				{
					locationCategories.set(pos, category);
					locationCategoriesAdapter.notifyDataSetChanged();
				}
			}
		}

		else if (requestCode == IMPORT_SDCARD)
		{
			if (resultCode == RESULT_OK)
			{
				// After an import screen reports success, the current category is reloaded from
				// the database so new rows appear.
				int pos = comboBoxLocationCategories
						.getSelectedItemPosition();

				populateCategoryLocationList(pos);
			}
		}
		else if (requestCode == IMPORT_DROPBOX)
		{
			if (resultCode == RESULT_OK)
			{
				int pos = comboBoxLocationCategories
						.getSelectedItemPosition();

				populateCategoryLocationList(pos);
			}
		}
	}

	/**
	 * Loads categories into the spinner, registers its context menu and wires selection to reload
	 * the list. It returns false only when an exception is thrown; a null result from the database
	 * just shows a toast.
	 */
	private boolean initLocationCategories(Spinner comboBoxLocationCategories)
	{
		boolean bOK = false;
		locationCategories.clear();

		try
		{
			ArrayList<LocationCategory> _locationCategories = DataBaseInterface
					.getLocationCategories(dataBase);
			if (_locationCategories != null)
			{
				locationCategories = _locationCategories;

				locationCategoriesAdapter = new ArrayAdapter(this,
						android.R.layout.simple_spinner_dropdown_item,
						locationCategories);

				comboBoxLocationCategories.setAdapter(locationCategoriesAdapter);

				registerForContextMenu(comboBoxLocationCategories);

				comboBoxLocationCategories
						.setOnItemSelectedListener(new OnItemSelectedListener()
						{
							public void onItemSelected(
									AdapterView<?> parentView,
									View selectedItemView, int position,
									long id)
							{
								// Each selection reloads the rows of the category at that
								// position.
								populateCategoryLocationList(position);
							}

							public void onNothingSelected(
									AdapterView<?> parentView)
							{
							}
						});
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Error",
						Toast.LENGTH_SHORT).show();
			}
			bOK = true;
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error",
					Toast.LENGTH_SHORT).show();
		}

		return bOK;
	}

	/**
	 * Replaces the rows with the points of the category at position. If the database returns null,
	 * the current rows are left as they are.
	 */
	private void populateCategoryLocationList(int position)
	{
		ArrayList<LocationPointData> locPoints = DataBaseInterface
				.getLocationPoints(dataBase,
						locationCategories.get(position));

		if (locPoints != null)
		{
			// The list is emptied and refilled in place rather than reassigned, because the
			// adapter holds this same list.
			locationData_.clear();

			for (int i = 0; i < locPoints.size(); i++)
			{
				locationData_.add(locPoints.get(i));
			}

			locationPoint_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the layout, fills the spinner, loads category 0 into the list and creates the row
	 * adapter. Any failure, including an empty category list, ends in an "Error" toast.
	 */
	private void showLocationPoints()
	{
		setContentView(R.layout.location_list);

		try
		{
			comboBoxLocationCategories = (Spinner) findViewById(R.id.Spinner01);
			boolean bOK = initLocationCategories(comboBoxLocationCategories);
			if (bOK)
			{
				ArrayList<LocationPointData> locPoints = DataBaseInterface
						.getLocationPoints(dataBase,
								locationCategories.get(0));
				if (locPoints != null)
				{
					locationData_.clear();

					for (int i = 0; i < locPoints.size(); i++)
					{
						LocationPointData lpd = locPoints.get(i);
						// Records each point's row position. The edit and delete handlers later
						// overwrite it with the long-pressed position.
						lpd.index = i;
						locationData_.add(lpd);
					}

					listViewLocations = (ListView) findViewById(R.id.ListView01);

					locationPoint_adapter = new LocationPointAdapter(this,
							R.layout.location_row, locationData_);

					listViewLocations.setAdapter(locationPoint_adapter);

					registerForContextMenu(listViewLocations);

					listViewLocations
							.setOnItemClickListener(new OnItemClickListener()
							{
								public void onItemClick(
										AdapterView<?> adapter, View view,
										int position, long id)
								{
									// Tapping a row returns just that point to the caller under
									// "LocationsData" and closes this screen.
									Intent data = new Intent();

									ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
									locationDataPointsToShow
											.add(locationData_
													.get(position));

									data.putExtra("LocationsData",
											locationDataPointsToShow);

									// When this activity runs inside a parent activity, the result
									// is set on the parent so it reaches whoever started the
									// enclosing screen.
									if (getParent() == null)
									{
										setResult(RESULT_OK, data);
									}
									else
									{
										getParent().setResult(RESULT_OK, data);
									}

									finish();
								}
							});
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Error",
							Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error",
					Toast.LENGTH_SHORT).show();
		}
	}

	public ViewLocationsActivity getInstance()
	{
		return this;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt every time it is opened, so its items match the current selection
		// and spinner position.
		menu.clear();

		boolean bAllSelected = false;

		int selected = 0;
		// Counts rows whose selected flag is 1. Example: 3 of 3 selected shows "Unselect all"; 1
		// of 3 shows "Select all"; with 0 rows the toggle is disabled.
		int size = locationPoint_adapter.items.size();
		for (int i = 0; i < size; i++)
		{
			if (locationPoint_adapter.items.get(i).selected == 1)
				selected++;
		}

		if (selected == size && size > 0)
			bAllSelected = true;

		boolean _hasSelected = hasSelected();
		if (_hasSelected)
			menu.add(0, Locations_ShowSelected, 0, " Show selected ")
					.setIcon(R.drawable.view_location);

		MenuItem menuItem;
		if (!bAllSelected)
			menuItem = menu.add(0, Locations_SelectAll, 0, "Select all");
		else
			menuItem = menu.add(0, Locations_UnselectAll, 0, "Unselect all");

		if (size == 0)
			menuItem.setEnabled(false);

		menu
				.add(0, Locations_ShowAll, 0, " Show all ")
				.setIcon(R.drawable.binoculars);

		SubMenu submenu = menu.addSubMenu(0, 0, 0, "Import / Export (KML)");
		submenu.setIcon(android.R.drawable.ic_menu_more);

		submenu.add(0, Locations_Import_SDCard, 0, "Import from SD card")
				.setIcon(R.drawable.file_import);

		submenu.add(0, Locations_Import_Dropbox, 0, "Import from Dropbox").setIcon(R.drawable.dropbox);

		submenu.add(0, Locations_ExportKML_SDCard, 0, "Export to SD card");

		submenu.add(0, Locations_ExportKML_Dropbox, 0, "Export to Dropbox");

		submenu.add(0, Locations_ExportKML_EMail, 0, "Export and email");

		submenu = menu.addSubMenu(0, 0, 0, "Manage category");
		submenu.setIcon(android.R.drawable.ic_menu_more);

		// Edit is offered only for categories after position 0.
		if (comboBoxLocationCategories.getSelectedItemPosition() > 0)
			submenu.add(0, Locations_EditCategory, 0, "Edit");

		submenu.add(0, Locations_AddCategory, 0, "Create");

		submenu.add(0, Locations_DeleteCategory, 0, "Delete");

		if (_hasSelected)
			menu.add(0, Locations_Delete, 0, "Delete").setIcon(
					R.drawable.edit_delete);

		return true;
	}

	/**
	 * Returns true as soon as one row has selected == 1, and false for an empty list.
	 */
	private boolean hasSelected()
	{
		boolean _hasSelected = false;

		for (int i = 0; i < locationPoint_adapter.items.size(); i++)
		{
			LocationPointData lpd = locationPoint_adapter.getItem(i);
			if (lpd.selected == 1)
			{
				_hasSelected = true;
				break;
			}
		}

		return _hasSelected;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bReturn = false;

		switch (item.getItemId())
		{
			// Selecting or unselecting all only changes the in-memory flags; nothing is written to
			// the database.
			case Locations_SelectAll:
				bReturn = true;

				for (int i = 0; i < locationPoint_adapter.items.size(); i++)
				{
					locationPoint_adapter.getItem(i).selected = 1;
				}
				locationPoint_adapter.notifyDataSetChanged();

				break;
			case Locations_UnselectAll:
				bReturn = true;

				for (int i = 0; i < locationPoint_adapter.items.size(); i++)
				{
					locationPoint_adapter.getItem(i).selected = 0;
				}
				locationPoint_adapter.notifyDataSetChanged();
				break;
			// Collects the selected rows in list order, returns them under "LocationsData" the
			// same way a row tap does, and finishes.
			case Locations_ShowSelected:
				bReturn = true;

				Intent data = new Intent();

				ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();

				for (int i = 0; i < locationPoint_adapter.items.size(); i++)
				{
					if (locationPoint_adapter.getItem(i).selected == 1)
					{
						Log.w("Selected: ", ""
								+ locationPoint_adapter.getItem(i).locationName);
						locationDataPointsToShow.add(locationPoint_adapter
								.getItem(i));
					}
				}
				data.putExtra("LocationsData", locationDataPointsToShow);

				if (getParent() == null)
				{
					setResult(RESULT_OK, data);
				}
				else
				{
					getParent().setResult(RESULT_OK, data);
				}

				finish();

				break;
			case Locations_ShowAll:
				bReturn = true;

				// A load already in progress makes this tap do nothing apart from consuming the
				// menu event.
				if (isLoading)
					break;

				isLoading = true;

				// Indeterminate (true) and not cancelable (false), so it stays up until handler
				// message 0 dismisses it.
				progressDialog = progressDialog.show(getInstance(), "Loading",
						"Please wait..", true, false);

				// The query for all points runs off the UI thread, and the result comes back
				// through handler message 7.
				LoadAllLocationsThread loadAllLocations_Thread = new LoadAllLocationsThread();
				loadAllLocations_Thread.start();
				break;
			case Locations_Delete:
				showDialog(DIALOG_DELETE_SELECTED_LOCATIONS);
				bReturn = true;
				break;
			case Locations_ExportKML_SDCard:
				bReturn = true;

				// Each export item first checks for a selection, then copies the selected rows in
				// list order into the list it exports.
				if (!hasSelected())
				{
					Toast.makeText(getApplicationContext(),
							"No selected locations..", Toast.LENGTH_SHORT)
							.show();
					break;
				}

				ArrayList<LocationPointData> toExport = new ArrayList<LocationPointData>();

				for (int i = 0; i < locationPoint_adapter.items.size(); i++)
				{
					if (locationPoint_adapter.getItem(i).selected == 1)
					{
						toExport.add(locationPoint_adapter
								.getItem(i));
					}
				}
				exportLocationsToKML_SDCard(toExport);
				break;
			case Locations_ExportKML_Dropbox:
				bReturn = true;

				if (!hasSelected())
				{
					Toast.makeText(getApplicationContext(),
							"No selected locations..", Toast.LENGTH_SHORT)
							.show();
					break;
				}

				ArrayList<LocationPointData> toExport2 = new ArrayList<LocationPointData>();

				for (int i = 0; i < locationPoint_adapter.items.size(); i++)
				{
					if (locationPoint_adapter.getItem(i).selected == 1)
					{
						toExport2.add(locationPoint_adapter
								.getItem(i));
					}
				}
				exportLocationsToKML_DropBox(toExport2);

				break;
			case Locations_Import_Dropbox:
				bReturn = true;

				Intent intent2 = new Intent(getInstance(),
							ImportLocationsDropbox_Activity.class);
				// The import screen receives the categoryID of the current spinner entry.
				// onActivityResult reloads that category when the import screen returns RESULT_OK.
				intent2
						.putExtra(
								"CategoryID",
								locationCategories
										.get(
												comboBoxLocationCategories
														.getSelectedItemPosition())
										.categoryID);

				startActivityForResult(intent2, IMPORT_DROPBOX);
				break;
			case Locations_Import_SDCard:
				bReturn = true;

				Intent intent1 = new Intent(getInstance(),
							ImportLocationsSDCard_Activity.class);
				intent1
						.putExtra(
								"CategoryID",
								locationCategories
										.get(
												comboBoxLocationCategories
														.getSelectedItemPosition())
										.categoryID);

				startActivityForResult(intent1, IMPORT_SDCARD);
				break;
			case Locations_ExportKML_EMail:
				bReturn = true;

				if (!hasSelected())
				{
					Toast.makeText(getApplicationContext(),
							"No selected locations..", Toast.LENGTH_SHORT)
							.show();
					break;
				}

				ArrayList<LocationPointData> toExport3 = new ArrayList<LocationPointData>();

				for (int i = 0; i < locationPoint_adapter.items.size(); i++)
				{
					if (locationPoint_adapter.getItem(i).selected == 1)
					{
						toExport3.add(locationPoint_adapter
								.getItem(i));
					}
				}
				exportLocationsToKML_Email(toExport3);
				break;
			case Locations_EditCategory:
			{
				bReturn = true;
				// onPrepareOptionsMenu adds this item only for positions above 0. The category
				// gets its index so the editor can hand it back for onActivityResult.
				int pos = comboBoxLocationCategories.getSelectedItemPosition();

				LocationCategory category = locationCategories.get(pos);
				category.index = pos;
				Intent i = new Intent(this,
						InfoEditLocationCategoryActivity.class);
				i.putExtra("LocationCategory", category);
				startActivityForResult(i, EDIT_CATEGORY_CODE);
				break;
			}
			case Locations_AddCategory:
				bReturn = true;

				showDialog(DIALOG_VIEW_POINTS_ADD_CATEGORY);
				break;
			case Locations_DeleteCategory:
				bReturn = true;

				showDialog(DIALOG_DELETE_LOCATION_CATEGORY_QUESTION);
				break;
		}

		return bReturn;
	}

	/**
	 * Records which view opened the last context menu. onContextItemSelected reads it because the
	 * item ids overlap between the two menus.
	 */
	private boolean isSpinnerMenu = false;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		isSpinnerMenu = false;

		if (v instanceof Spinner)
			isSpinnerMenu = true;

		if (isSpinnerMenu)
		{
			menu.setHeaderTitle("Manage category");

			if (comboBoxLocationCategories.getSelectedItemPosition() > 0)
				menu.add(0, EDIT_ID, 0, "Edit");

			menu.add(0, CREATE_ID, 0, "Create");

			menu.add(0, DELETE_ID, 0, "Delete");

			menu.add(0, CANCEL_ID, 0, "Cancel");
		}
		else
		{
			AdapterView.AdapterContextMenuInfo info;

			// For the list, the menu info is the adapter position of the long-pressed row.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.add(0, SHOW_IN_GMAP, 0, "Show on google map");

			menu.add(0, EDIT_ID, 0, "Info / Edit");

			menu.add(0, EXPORT_ID, 0, "Export location");

			menu.add(0, SEND_SMS, 0, "Send via SMS");

			// "Show image in gallery" is added only when the row has a non-empty image path.
			if (info.position >= 0)
			{
				String path = locationData_.get(info.position).imagePath;
				if (path != null && path.length() > 0)
				{
					menu.add(0, VIEW_IMAGE, 0, "Show image in gallery");
				}
			}

			menu.add(0, DELETE_ID, 0, "Delete");
			menu.add(0, CANCEL_ID, 0, "Cancel");
		}
	}

	/**
	 * The single-row export stores the row position here because the dialog callback has no access
	 * to the menu info.
	 */
	private static final int EXPORT_ID = Menu.FIRST + 5;
	private int selectedLocationIndex = -1;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean bReturn = false;

		if (isSpinnerMenu)
		{
			switch (item.getItemId())
			{
				case EDIT_ID:
				{
					bReturn = true;
					// Position 0 cannot be edited. The context menu already omits Edit there, and
					// this check rejects it again with a toast.
					if (comboBoxLocationCategories.getSelectedItemPosition() == 0)
					{
						Toast.makeText(getApplicationContext(),
								"Cannot edit 'Main' category",
								Toast.LENGTH_SHORT).show();
						break;
					}

					int pos = comboBoxLocationCategories
							.getSelectedItemPosition();

					LocationCategory category = locationCategories.get(pos);
					category.index = pos;
					Intent i = new Intent(this,
							InfoEditLocationCategoryActivity.class);
					i.putExtra("LocationCategory", category);
					startActivityForResult(i, EDIT_CATEGORY_CODE);
					break;
				}
				case DELETE_ID:
					bReturn = true;
					showDialog(DIALOG_DELETE_LOCATION_CATEGORY_QUESTION);
					break;
				case CANCEL_ID:
					// Cancel and unknown ids are passed to the base implementation, which does not
					// consume them.
					bReturn = super.onContextItemSelected(item);
					break;
				case CREATE_ID:
					bReturn = true;
					showDialog(DIALOG_VIEW_POINTS_ADD_CATEGORY);
					break;
				default:
					bReturn = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			AdapterView.AdapterContextMenuInfo info;
			bReturn = true;
			// For list items, getMenuInfo returns the same adapter info that onCreateContextMenu
			// received.
			info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			switch (item.getItemId())
			{
				case SEND_SMS:
				{
					Intent intent;
					// Every API level uses SendLocationViaSMS_Activity.
					if(sdk>=5)
						intent = new Intent(this, SendLocationViaSMS_Activity.class);
					else
						intent = new Intent(this, SendLocationViaSMS_Activity.class);
					
				    // Only longitude, latitude and height are copied into a new point named
				    // "Location", so the row's own name and image are not passed to the SMS
				    // screen.
				    LocationPointData selectedLPD = locationData_.get(info.position);
				    
				    LocationPointData lpd=new LocationPointData();
				    lpd.locationName="Location";
				    
				    lpd.longitude=selectedLPD.longitude;
				    lpd.latitude=selectedLPD.latitude;
				    lpd.height=selectedLPD.height;				    
				    
				    intent.putExtra("LocationData", lpd);
				    
					startActivityForResult(intent, 0);
					break;
				}
				case VIEW_IMAGE:
					bReturn = true;
					LocationPointData selectedLPD = locationData_
							.get(info.position);

					Intent intent = new Intent(this,
								GalleryViewActivity.class);
					intent.putExtra("LocationData", selectedLPD);
					// SINGLE_TOP reuses a gallery activity that is already on top of the task
					// instead of stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				case SHOW_IN_GMAP:
				{
					Intent intent1 = new Intent(this, GMapActivity.class);
					// CLEAR_TOP brings an existing map activity to the front and clears anything
					// above it. This screen then finishes itself.
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					ArrayList<LocationPointData> locationsData = new ArrayList<LocationPointData>();

					locationsData.add(locationData_.get(info.position));

					intent1.putExtra("LocationsData", locationsData);

					startActivity(intent1);
					finish();
					break;
				}
				case EDIT_ID:
					LocationPointData location = locationData_
							.get(info.position);
					// The index lets onActivityResult find and update this row when the editor
					// returns.
					location.index = info.position;

					Intent i = new Intent(this,
							InfoEditLocationActivity.class);
					i.putExtra("LocationPoint", location);
					startActivityForResult(i, EDIT_LOCATION_CODE);
					break;
				case DELETE_ID:
					bReturn = true;

					// The delete dialog has no menu info, so the row and its position are kept in
					// selectedLocationData until the user answers.
					selectedLocationData = locationData_
							.get(info.position);
					selectedLocationData.index = info.position;

					showDialog(DIALOG_DELETE_LOCATION_QUESTION);
					break;
				case CANCEL_ID:
					bReturn = super.onContextItemSelected(item);
					break;
				case EXPORT_ID:
					bReturn = true;
					selectedLocationIndex = info.position;
					showDialog(DIALOG_EXPORT_SINGLE);
					break;
				default:
					bReturn = super.onContextItemSelected(item);
					break;
			}
		}

		return bReturn;
	}

	/**
	 * Row chosen for single deletion. Its index field holds the row position to remove after the
	 * database delete succeeds.
	 */
	public LocationPointData selectedLocationData = null;

	private Dialog dialogCategory;
	private EditText et_locationCategoryName;
	private EditText et_locationCategoryDesc;

	/**
	 * The add-category dialog is created once and reused, so its fields are cleared here each time
	 * it is shown again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == DIALOG_VIEW_POINTS_ADD_CATEGORY)
		{
			if (et_locationCategoryName != null)
				et_locationCategoryName.setText("");

			if (et_locationCategoryDesc != null)
				et_locationCategoryDesc.setText("");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		if (id == DIALOG_VIEW_POINTS_ADD_CATEGORY)
		{
			// Custom dialog inflated from add_category. Its two fields are kept in fields so
			// onPrepareDialog can reset them.
			dialogCategory = new Dialog(this);
			dialogCategory.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogCategory.setContentView(R.layout.add_category);
			et_locationCategoryName = (EditText) dialogCategory
					.findViewById(R.id.EditTextCategoryName);

			et_locationCategoryDesc = (EditText) dialogCategory
					.findViewById(R.id.EditTextCategoryDescription);

			Button buttonOK = (Button) dialogCategory
					.findViewById(R.id.ButtonOK);
			Button buttonCancel = (Button) dialogCategory
					.findViewById(R.id.ButtonCancel);

			buttonOK.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					// A name that is empty or only whitespace is rejected with a toast, and the
					// dialog stays open.
					if (et_locationCategoryName.getText().toString().trim().length() == 0)
					{
						Toast.makeText(getApplicationContext(),
								"You must enter category name!",
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						String name = et_locationCategoryName.getText()
								.toString();
						String descritption = et_locationCategoryDesc.getText()
								.toString();

						// A result of 0 or more is taken as the new row id. The category is
						// appended and the spinner moves to it, and that selection change reloads
						// the list through the spinner listener.
						long resID = DataBaseInterface
								.addLocationCategoryToDB(dataBase, name,
										descritption);
						if (resID >= 0)
						{
							locationCategories.add(new LocationCategory(resID,
									name, descritption));

							locationCategoriesAdapter.notifyDataSetChanged();

							comboBoxLocationCategories
									.setSelection(comboBoxLocationCategories
											.getCount() - 1);

							Toast.makeText(getApplicationContext(),
									"Category created", Toast.LENGTH_SHORT)
									.show();
						}

						// The soft keyboard is hidden before dismissing so it does not stay on
						// screen after the dialog closes.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								et_locationCategoryName.getWindowToken(), 0);

						dialogCategory.dismiss();
					}
				}
			});

			buttonCancel.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							et_locationCategoryName.getWindowToken(), 0);

					dialogCategory.dismiss();
				}
			});

			return dialogCategory;
		}
		else if (id == DIALOG_DELETE_LOCATION_CATEGORY_QUESTION)
		{
			// Two-item list dialog. Only index 0 ("Yes") does anything, and "No" just closes it.
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete category and all its locations?");
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					if (item == 0) // Yes
					{
						int position = comboBoxLocationCategories
								.getSelectedItemPosition();

						long categoryID = locationCategories.get(position).categoryID;

						boolean bOK = DataBaseInterface
								.deleteLocationCategory(dataBase, categoryID);

						if (bOK)
						{
							// After a category above position 0 is deleted, the list shows
							// whatever category now occupies that position. Example: [Main, A, B]
							// with A at 1 deleted becomes [Main, B], and position 1 now loads B.
							if (position > 0)
							{
								// When the deleted category was the last one, no category shifts
								// into its position, so the rows are simply cleared.
								if (position == locationCategories.size() - 1)
								{
									// Selected last item (but not Main) is
									// deleted; remove all its locationPoints
									// from ArrayList

									locationCategories.remove(position);
									locationCategoriesAdapter
											.notifyDataSetChanged();
									locationData_.clear();
									locationPoint_adapter
											.notifyDataSetChanged();
								}
								else
								{
									// Not selected last item and is deleted
									locationCategories.remove(position);
									locationCategoriesAdapter
											.notifyDataSetChanged();

									populateCategoryLocationList(position);
								}
							}
							else
							// Main category selected
							{
								// For position 0 the spinner entry is kept and only the rows are
								// cleared.
								locationData_.clear();
								locationPoint_adapter
										.notifyDataSetChanged();
							}

							Toast.makeText(getApplicationContext(), "Deleted",
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Error",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			return builder.create();
		}
		else if (id == DIALOG_DELETE_SELECTED_LOCATIONS)
		{
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete selected locations?");
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					if (item == 0) // Yes
					{
						// Here is done deletion
						for (int i = 0; i < locationPoint_adapter.items
								.size(); i++)
						{
							if (locationPoint_adapter.items.get(i).selected == 1)
							{
								boolean bRes = DataBaseInterface
										.deleteLocation(
												dataBase,
												locationData_.get(
														i));

								// A row is removed from the list only if its database delete
								// succeeded, and the "Deleted" toast is shown regardless.
								if (bRes)
								{
									locationData_.remove(i);
									i--;
								}
							}
						}

						locationPoint_adapter.notifyDataSetChanged();

						Toast.makeText(getApplicationContext(), "Deleted",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			return builder.create();
		}
		else if (id == DIALOG_DELETE_LOCATION_QUESTION)
		{
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete location?");
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					if (item == 0) // Yes
					{
						// Here is done deletion
						boolean bRes = DataBaseInterface.deleteLocation(
								dataBase, selectedLocationData);

						// The row is removed by the index stored when the context menu was used.
						if (bRes)
						{
							locationData_
									.remove(selectedLocationData.index);

							locationPoint_adapter.notifyDataSetChanged();

							Toast.makeText(getApplicationContext(), "Deleted",
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Error!",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			return builder.create();
		}
		else if (id == DIALOG_EXPORT_SINGLE)
		{
			// Lets the user send the single row stored in selectedLocationIndex to the SD card,
			// Dropbox or email. Any exception is ignored, and the dialog is cancelled in every
			// case.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String str = "Export location (KML)";

			builder.setTitle(str);

			final CharSequence[] items = { "SD card", "Dropbox",
					"Email" };

			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					if (item == 0)
					{
						try
						{
							// Requires a stored index and a non-empty list before the row is read.
							if (selectedLocationIndex >= 0 && locationPoint_adapter.items.size() > 0)
							{
								ArrayList<LocationPointData> locs = new ArrayList<LocationPointData>();
								locs.add(locationPoint_adapter.items
										.get(selectedLocationIndex));
								exportLocationsToKML_SDCard(locs);
							}
						}
						catch (Exception e)
						{
						}

						dialog.cancel();
					}
					else if (item == 1)
					{
						try
						{
							if (selectedLocationIndex >= 0 && locationPoint_adapter.items.size() > 0)
							{
								ArrayList<LocationPointData> locs = new ArrayList<LocationPointData>();
								locs.add(locationPoint_adapter.items
										.get(selectedLocationIndex));
								exportLocationsToKML_DropBox(locs);
							}
						}
						catch (Exception e)
						{
						}

						dialog.cancel();
					}
					else if (item == 2)
					{
						try
						{
							if (selectedLocationIndex >= 0 && locationPoint_adapter.items.size() > 0)
							{
								ArrayList<LocationPointData> locs = new ArrayList<LocationPointData>();
								locs.add(locationPoint_adapter.items
										.get(selectedLocationIndex));
								exportLocationsToKML_Email(locs);
							}
						}
						catch (Exception e)
						{
						}

						dialog.cancel();
					}
				}
			});

			AlertDialog alert = builder.create();

			// Back cancels the dialog and consumes the key. Other keys are not consumed.
			alert.setOnKeyListener(new OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event)
				{
					boolean bReturn = false;
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						bReturn = true;
						dialog.cancel();
					}
					return bReturn;
				}

			});

			return alert;
		}

		return dialog;
	}

	/**
	 * Shows a non-cancelable progress dialog and starts ImportLocationsThread. Pressing back calls
	 * stopThreads.
	 */
	private void importLocationsFromSDCard()
	{
		progressDialog = ProgressDialog
				.show(
						this,
						"Importing locations",
						"Importing from SD card \n(/GPSExport/Locations) \n\n  Please wait..  ",
						true, false);

		progressDialog.setOnKeyListener(new OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					stopThreads();
				}

				// Returning false leaves the back key unconsumed, so normal dialog key handling
				// still runs.
				return false;
			}
		});

		// Both flags are set before start(), so a stopThreads call right after this sees a running
		// import and waits for it.
		stopImportingLocations_Thread = false;
		isImportingLocations = true;

		importLocations_Thread = new ImportLocationsThread();
		importLocations_Thread.start();
	}

	/**
	 * Import thread and its flags. isImportingLocations is cleared by the thread itself;
	 * stopImportingLocations_Thread is set by stopThreads. Both are volatile because they are read
	 * across threads.
	 */
	private ImportLocationsThread importLocations_Thread;
	private volatile boolean isImportingLocations = false;
	private volatile boolean stopImportingLocations_Thread = false;

	/**
	 * Runs importLocationsProc. The finally block clears isImportingLocations even when the import
	 * throws.
	 */
	private class ImportLocationsThread extends Thread
	{
		public void run()
		{
			try
			{
				importLocationsProc();
			}
			finally
			{
				isImportingLocations = false;
			}
		}
	}

	/**
	 * Reads every file in GPSExport/Locations on external storage and parses each one with
	 * KMLUtility. It saves points that are not already listed into the current category and
	 * appends them to the adapter. The result is reported with handler codes: 6 when anything was
	 * imported, 10 when nothing was, -1 on an outer failure, and finally 0.
	 */
	public void importLocationsProc()
	{
		boolean bImported = false;

		try
		{
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard
					.getAbsolutePath()
					+ "/" + "GPSExport" + "/Locations");

			File[] filelist = dir.listFiles();

			for (int i = 0; i < filelist.length; i++)
			{
				// Checked once per file, so stopping takes effect between files.
				if (stopImportingLocations_Thread)
					break;

				File file = filelist[i];

				if (file.isFile())
				{
					String fileName = file.getName();

					// The name is cut at the first ".kml" found case-insensitively. Example:
					// "Home.KML" becomes "Home".
					int indexKML = fileName.toLowerCase().indexOf(".kml");
					if (indexKML >= 0)
					{
						fileName = fileName.substring(0, indexKML);
					}

					boolean bSkip = false;

					for (int j = 0; j < locationPoint_adapter.items.size(); j++)
					{
						LocationPointData lpd = locationPoint_adapter.items
								.get(j);

						// A file whose base name matches a listed location name, after trimming,
						// is skipped entirely.
						if (lpd.locationName.trim().equals(fileName.trim()))
						{
							bSkip = true;
							break;
						}
					}

					if (bSkip)
					{
						continue;
					}

					// A file that fails to import is skipped
					try
					{
						ArrayList<LocationPointData> locations = null;

						locations = KMLUtility
								.ImportLocationsFromKmlFile(file);

						if (locations != null && locations.size() > 0)
						{
							ArrayList<LocationPointData> locationsToSave = new ArrayList<LocationPointData>();

							for (int j = 0; j < locations.size(); j++)
							{
								LocationPointData lpd = locations.get(j);

								boolean bSave = true;
								for (int k = 0; k < locationPoint_adapter.items
										.size(); k++)
								{
									LocationPointData l = locationPoint_adapter.items
											.get(k);
									// A parsed point counts as a duplicate only if its trimmed
									// name, latitude and longitude all match an existing row
									// exactly.
									if (l.locationName.trim()
											.equals(lpd.locationName
													.trim())
											&& l.latitude == lpd.latitude
											&& l.longitude == lpd.longitude)
									{
										bSave = false;
										break;
									}
								}

								if (bSave)
								{
									int pos = comboBoxLocationCategories
											.getSelectedItemPosition();
									// For position 0 the classID parsed from the file is kept.
									// Otherwise the point is moved into the selected category.
									if (pos > 0)
									{
										lpd.classID = locationCategories
												.get(pos)
												.categoryID;
									}
									locationsToSave.add(lpd);
								}
							}

							if (locationsToSave.size() > 0)
							{
								// All new points from one file are saved in one call. They are
								// added to the adapter only if that call reports success.
								boolean bOK = DataBaseInterface
										.saveLocations(dataBase,
												locationsToSave, 0);

								if (bOK)
								{
									for (int j = 0; j < locationsToSave.size(); j++)
									{
										locationPoint_adapter.items
												.add(locationsToSave.get(j));
									}

									bImported = true;
								}
							}

						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			// An outer failure, such as a missing folder, sends -1. Because bImported is then
			// false, the finally block also sends 10 and then 0.
			handler.sendEmptyMessage(-1);
		}
		finally
		{
			if (bImported)
			{
				handler.sendEmptyMessage(6);
			}
			else
			{
				// Sleep in order to show progressDialog
				try
				{
					// When nothing was imported, the thread pauses 2 seconds so the progress
					// dialog is visible before it is dismissed.
					Thread.sleep(2000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				handler.sendEmptyMessage(10);
			}

			// Sent last in every path, so the progress dialog is dismissed after the result toast
			// has been queued.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Writes the points as KML into GPSExport/Locations on the UI thread, with a unique file name.
	 * An empty list only shows a toast.
	 */
	public void exportLocationsToKML_SDCard(
			ArrayList<LocationPointData> locationPoints)
	{
		if (locationPoints.size() > 0)
		{
			Toast.makeText(getApplicationContext(),
					"Exporting to SD card..", Toast.LENGTH_LONG)
					.show();

			// Requests a redraw of the content view before the export work runs on this thread.
			View promptsView = getWindow().getDecorView().findViewById(
					android.R.id.content);
			if (promptsView != null)
				promptsView.invalidate();

			try
			{
				String kmlData = KMLUtility
						.writeLocationPointsToXml(locationPoints);

				String filename = "";

				// One point is named after its location name. Several points are named "Locations
				// (" plus the current date-time string and ")".
				if (locationPoints.size() == 1)
				{
					filename = filename
							+ locationPoints.get(0).locationName;
				}
				else
				{
					String dateTimeStr = Utility.getCurrentDateTimeString();
					filename = filename + "Locations (" + dateTimeStr
							+ ")";
				}

				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File(sdCard
						.getAbsolutePath()
						+ "/" + "GPSExport" + "/Locations");

				// Creates the whole folder chain if it is missing. An existing folder is left as
				// it is.
				dir.mkdirs();

				File file = new File(dir, filename + ".kml");

				// An existing name gets a counter. Example: with Home.kml and Home(1).kml present,
				// the file becomes Home(2).kml.
				if (file.exists())
				{
					// Generate other filename
					int counter = 1;
					while (true)
					{
						file = new File(dir, filename + "(" + counter + ")"
								+ ".kml");

						if (file.exists())
							counter++;
						else
							break;
					}
				}

				// A false result from the save shows an error toast and returns before the success
				// toast.
				if (!KMLUtility.saveFileToExternalStorage(file, kmlData))
				{
					Toast.makeText(getApplicationContext(), "Error exporting",
							Toast.LENGTH_SHORT).show();
					return;
				}

				Toast
						.makeText(
								getApplicationContext(),
								"Successsfully exported to SD card (/GPSExport/Locations/" + file.getName() + ")",
								Toast.LENGTH_LONG)
						.show();
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(),
						"Error exporting", Toast.LENGTH_SHORT)
						.show();
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), "No selected locations",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the KML file the same way as the SD-card export, then hands its absolute path and the
	 * points' image paths to Utility.sendEmail. There is no empty-list check here; the caller
	 * checks for a selection first.
	 */
	public void exportLocationsToKML_Email(
			ArrayList<LocationPointData> points)
	{
		Toast
				.makeText(getApplicationContext(), "Exporting to KML..",
						Toast.LENGTH_SHORT).show();

		View promptsView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		if (promptsView != null)
			promptsView.invalidate();

		try
		{
			String kmlData = KMLUtility
					.writeLocationPointsToXml(points);

			String fileName = "";
			if (points.size() == 1)
			{
				fileName = points.get(0).locationName;
			}
			else
			{
				String dateTimeStr = Utility.getCurrentDateTimeString();
				fileName = "Locations (" + dateTimeStr + ")";
			}

			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard
					.getAbsolutePath()
					+ "/" + "GPSExport" + "/Locations");

			dir.mkdirs();

			File file = new File(dir, fileName + ".kml");

			if (file.exists())
			{
				// Generate other filename
				int counter = 1;
				while (true)
				{
					file = new File(dir, fileName + "(" + counter + ")"
							+ ".kml");

					if (file.exists())
						counter++;
					else
						break;
				}
			}
			if (!KMLUtility.saveFileToExternalStorage(file, kmlData))
			{
				Toast.makeText(getApplicationContext(), "Error",
						Toast.LENGTH_SHORT).show();
				return;
			}
			String filename = file.getAbsolutePath();

			Toast.makeText(this, "Exported to KML." , Toast.LENGTH_SHORT).show();

			ArrayList<String> imagePaths = new ArrayList<String>();
			// Only image paths that are non-null and not blank after trimming are attached.
			for (LocationPointData ldp : points)
			{
				if (ldp.imagePath != null && ldp.imagePath.trim().length() > 0)
				{
					imagePaths.add(ldp.imagePath);
				}
			}
			
			// The subject uses the base file name, without any counter suffix added while picking
			// a free name.
			Utility.sendEmail(this, "Location: " + fileName,
					"Location - KML file", filename, imagePaths);		
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the KML file like the other exports, then starts DropBoxActivity with UploadType 3 and
	 * a one-item FileData list that describes the saved file.
	 */
	public void exportLocationsToKML_DropBox(
			ArrayList<LocationPointData> points)
	{
		Toast
				.makeText(getApplicationContext(), "Exporting to KML..",
						Toast.LENGTH_SHORT).show();

		View promptsView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		if (promptsView != null)
			promptsView.invalidate();

		try
		{
			String kmlData = KMLUtility
					.writeLocationPointsToXml(points);

			String fileName = "";
			if (points.size() == 1)
			{
				fileName = points.get(0).locationName;
			}
			else
			{
				String dateTimeStr = Utility.getCurrentDateTimeString();
				fileName = "Locations (" + dateTimeStr + ")";
			}

			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard
					.getAbsolutePath()
					+ "/" + "GPSExport" + "/Locations");

			dir.mkdirs();

			File file = new File(dir, fileName + ".kml");

			if (file.exists())
			{
				// Generate other filename
				int counter = 1;
				while (true)
				{
					file = new File(dir, fileName + "(" + counter + ")"
							+ ".kml");

					if (file.exists())
						counter++;
					else
						break;
				}
			}

			if (!KMLUtility.saveFileToExternalStorage(file, kmlData))
			{
				Toast.makeText(getApplicationContext(), "Error",
						Toast.LENGTH_SHORT).show();
				return;
			}
			String filePath = file.getAbsolutePath();

			Toast.makeText(this, "Exported to KML." , Toast.LENGTH_SHORT).show();

			Intent i = new Intent(this,
					DropBoxActivity.class);
			// fd.fileName is built from fileName rather than file.getName(), so it has ".kml" but
			// not any "(n)" counter that filePath may carry.
			fileName += ".kml";
			i.putExtra("UploadType", 3);

			ArrayList<FileData> filesList = new ArrayList<FileData>();
			FileData fd = new FileData();
			fd.filePath = filePath;
			fd.fileName = fileName;
			// Reads the size of the file just written, after the save returned true.
			fd.fileSize = file.length();

			filesList.add(fd);

			i.putExtra("FilesToUpload", filesList);

			startActivity(i);		

		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Written by LoadAllLocationsThread and read by the handler when message 7 arrives.
	 */
	private ArrayList<LocationPointData> locationDataPointsToShow;
	/**
	 * Created on the UI thread with the activity, so handleMessage runs on the main thread. Codes:
	 * 0 dismisses progressDialog, 6 reports import success and refreshes the list, 7 returns all
	 * points and finishes, 10 reports nothing imported, 11 reports an empty database, and -1
	 * reports an error.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				progressDialog.dismiss();
			}
			else if (msg.what == 6)
			{
				Toast
						.makeText(
								getApplicationContext(),
								"Successsfully imported from SD card (/GPSExport/Locations)",
								Toast.LENGTH_SHORT).show();
				// Imported points were added to the adapter's items on the import thread. This
				// call, made on the UI thread, is what makes the list redraw with them.
				locationPoint_adapter.notifyDataSetChanged();
			}
			else if (msg.what == 7)
			{
				// Returns the points loaded by LoadAllLocationsThread to the caller, the same way
				// "Show selected" does.
				Intent data = new Intent();

				data
						.putExtra("LocationsData",
								locationDataPointsToShow);

				if (getParent() == null)
				{
					setResult(RESULT_OK, data);
				}
				else
				{
					getParent().setResult(RESULT_OK, data);
				}

				finish();
			}
			else if (msg.what == 10)
			{
				Toast.makeText(getApplicationContext(),
						"No location is imported!", Toast.LENGTH_SHORT)
						.show();
			}
			else if (msg.what == 11)
			{
				Toast.makeText(getApplicationContext(),
						"No locations in database.", Toast.LENGTH_SHORT)
						.show();
			}
			else if (msg.what == -1)
			{
				Toast.makeText(getApplicationContext(), "Error",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Loads every point from the database. It sends 7 when there are points, 11 when the list is
	 * empty and -1 when the query returns null.
	 */
	private class LoadAllLocationsThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				locationDataPointsToShow = DataBaseInterface
						.getAllLocationPoints(dataBase);

				if (locationDataPointsToShow != null)
				{
					if (locationDataPointsToShow.size() > 0)
					{
						Message msg = new Message();
						msg.what = 7;
						handler.sendMessage(msg);
					}
					else
					{
						handler.sendEmptyMessage(11);
					}
				}
				else
				{
					handler.sendEmptyMessage(-1);
				}
			}
			finally
			{
				// isLoading is cleared and message 0 is sent in finally. Since messages are
				// handled in the order sent, the result message is processed before the dialog is
				// dismissed.
				isLoading = false;
				handler.sendEmptyMessage(0);
			}
		}
	}
}

/*
 * Lists the files in a folder on external storage and imports the selected ones as routes into the
 * SQLite database. A loader runnable scans the folder on a background thread and posts each file
 * to the UI-thread handler, which appends it to the list behind the adapter. An import runnable
 * then walks that list, parses each selected file through KMLUtility, saves its marker points
 * under a newly created location category and then the route, and finally returns RESULT_OK and
 * finishes. The handler's integer codes are the only channel from the worker threads to the UI.
 * Selection lives in each FileData's selected field, which taps and both menus set and which
 * import and delete read.
 */
package com.brireRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ImportRoutesSDCard_Activity extends Activity {
	/**
	 * Path relative to the external storage root; setScreen also shows it with a leading slash.
	 */
	protected String routesPath = "GPSExport/Paths";
	protected int layoutID = R.layout.file_route_list2;

	/**
	 * Context menu ids; they share values with the options menu ids below, but each menu is
	 * handled in its own callback.
	 */
	private static final int IMPORT_FILE = Menu.FIRST;

	private static final int DELETE_FILE = Menu.FIRST + 1;

	private static final int Refresh = Menu.FIRST;

	private static final int SelectAll = Menu.FIRST + 1;

	private static final int UnselectAll = Menu.FIRST + 2;

	private static final int ImportSelected = Menu.FIRST + 3;

	private static final int Delete = Menu.FIRST + 4;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	public static final int DIALOG_DELETE_SELECTED_FILES = 1;

	public static final int DIALOG_DELETE_FILE = 2;

	private ListView listViewFiles;
	private TextView tv_Path;
	private FileDataAdapter fileData_Adapter;

	/**
	 * Backs the adapter directly; rows are added and cleared only through handler messages on the
	 * UI thread, while the import thread reads it.
	 */
	private ArrayList<FileData> fileDataList = new ArrayList<FileData>();

	/**
	 * Set before the loader starts and cleared in its finally block, so Refresh cannot start a
	 * second scan.
	 */
	private volatile boolean isLoadMetadataThreadRunning = false;
	private Thread threadLoadMetadata;

	private ProgressDialog progressDialog;

	Runnable runnLoadMetadata = new Runnable() {
		public void run() {
			{
				try {

					 try {
						 // Waits 500 ms before anything is posted.
						 Thread.sleep(500);
					 } catch (InterruptedException e1) {
						 e1.printStackTrace();
					 }
					 
					// Message 6 clears the list on the UI thread; messages are handled in order,
					// so the clear lands before any row from message 3 and Refresh rebuilds the
					// list instead of appending.
					handler.sendEmptyMessage(6);

					File sdCard = Environment.getExternalStorageDirectory();

					String state = Environment.getExternalStorageState();

					// Only a toast is posted here; the scan still goes on.
					if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
						handler.sendEmptyMessage(22);
					}

					File dir = new File(sdCard.getAbsolutePath() + "/"
							+ routesPath);
					// Creating the folder lets a first run list an empty folder; listFiles still
					// returns null if the path is not a readable directory.
					dir.mkdirs();
					fetchFiles(dir);
					File[] files = dir.listFiles();
					// Returning inside the try still runs the finally block, so the dialog is
					// dismissed, but no "Loaded!" toast is shown.
					if (files == null)
						return;

					// Counts only regular files, so ids run 0..n-1 with subfolders skipped.
					int id = 0;
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile()) {

							FileData fd = new FileData();
							fd.fileID = id;
							fd.fileName = files[i].getName();
							fd.fileSize = files[i].length();
							fd.filePath = files[i].getPath();
							fd.file = files[i];

							// Each file goes as its own message 3, so rows appear one at a time.
							Message mess = new Message();
							mess.what = 3;
							mess.obj = fd;
							handler.sendMessage(mess);
							id++;
						}
					}

					handler.sendEmptyMessage(1);
					// files.length includes subfolders, so a folder holding only subfolders shows
					// "Loaded!" and an empty list instead of "No files in folder!".
					if (files.length == 0) {
						handler.sendEmptyMessage(21);
					}

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);

				} finally {
					// Runs on success, exception and early return alike, so the flag always clears
					// and message 0 always dismisses the dialog.
					isLoadMetadataThreadRunning = false;

					handler.sendEmptyMessage(0);
				}
			}
		}
	};

	// Need handler for callbacks to the UI thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 0) { // stop progress dialog
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

				}

				else if (msg.what == 1) {
					showToast("Loaded!");
				} else if (msg.what == 21) {
					showToast("No files in folder!");
				} else if (msg.what == 22) {
					showToast("External storage is not mounted!");
				} else if (msg.what == 2) {
					// exit activity
					ImportRoutesSDCard_Activity.this.finish();
				} else if (msg.what == 3) {
					// record added
					fileDataList.add((FileData) msg.obj);
					// Rows that arrive before setScreen has built the adapter still go into the
					// list.
					if (fileData_Adapter != null) {
						fileData_Adapter.notifyDataSetChanged();
					}
				} else if (msg.what == 4) {
					// success import
					showToast("Successfuly imported!");

				} else if (msg.what == 5) {
					// error import
					showToast("No route imported!");
				}

				else if (msg.what == 6) {
					// clear all list
					fileDataList.clear();
					if (fileData_Adapter != null) {
						fileData_Adapter.notifyDataSetChanged();
					}
				}

				else if (msg.what == 7) {
					// set refresh flag to refresh parent activities

					Intent intent = new Intent();

					// When hosted inside a parent activity the result must be set on the parent;
					// the intent carries no extras, so the caller sees only RESULT_OK.
					if (getParent() == null) {
						setResult(Activity.RESULT_OK, intent);
					} else {
						getParent().setResult(Activity.RESULT_OK, intent);
					}
					finish();
				}

				else if (msg.what == -1) {
					// error loading
					showToast("Error loading");
				}
				
				else if (msg.what == -2) {
					showToast("Error: file not exist");
				}
				
			} catch (Exception e) {
			}
		}
	};

	// Importing files

	private volatile boolean stopImportingFiles_Thread = false;

	/**
	 * Set before the import thread starts and cleared in its finally block; both import entry
	 * points return early while it is true.
	 */
	private volatile boolean isImportThreadRunning = false;

	private Thread importFilesThread;

	/**
	 * Opened in onCreate and closed in onDestroy; the import thread writes through it.
	 */
	private SQLiteDatabase dataBase;
	private DataBaseInterface databaseInterface;
	
	
	Runnable runnImportFiles = new Runnable() {
		public void run() {
			{
				boolean anyImported = false;
				try {
					for (int i = 0; i < fileDataList.size(); i++) {
						FileData fileData = fileDataList.get(i);
						if (fileData.selected != 0) {

							// Checked only before each selected file, so a file already being
							// imported finishes first.
							if (stopImportingFiles_Thread == true)
								return;

							String fileName = fileData.fileName;
							int indexKML = fileName.toLowerCase().indexOf(
									".kml");
							String shortFileName;
							if (indexKML < 0)
								shortFileName = fileName;
							else
								shortFileName = fileName
										.substring(0, indexKML);

							try {

								File file = fileData.file;
								// A row without a File is skipped with no message.
								if (file != null) {
									RouteData routeData = KMLUtility
											.ImportRouteFromKmlFile(file);
									// A file that does not parse is skipped without an error
									// toast.
									if (routeData == null) {
										continue;
									}

									// Get route information from points list
									// if needed
									if (routeData.routeLength <= 0) {
										// Fills in the length from the point data when the file
										// gave none.
										routeData = Utility
												.getRouteLengthFromData(routeData);
									}

									// Save marker points
									if (routeData.markerPoints.size() > 0) {
										
										// Get category name
										int nameCounter = 0;
										
							    		// Picks a category name not yet taken: each match bumps the
							    		// counter and starts the check again from the first category.
							    		// Example: categories "Hike(1)", "Hike" and route "Hike" give
							    		// a counter of 2, so the name is "Hike(2)".
							    		ArrayList<LocationCategory> categories = DataBaseInterface.getLocationCategories(dataBase);
										
							    		for (int j = 0 ; j < categories.size() ; j ++)
							    		{
							    			String currentName = routeData.routeName;
							    			if (nameCounter > 0)
								    		{
								    			currentName = currentName + "(" + nameCounter + ")";
								    		}
							    			if (categories.get(j).categoryName.equals(currentName))
							    			{
							    				nameCounter ++;
							    				j = -1;
							    			}
							    		}
										String cName = routeData.routeName;
										if (nameCounter > 0)
							    		{
											cName = cName + "(" + nameCounter + ")";
							    		}
										
										// A negative result is replaced by 0, so the markers are
										// then saved with class 0.
										long cID = DataBaseInterface.addLocationCategoryToDB(dataBase, cName,"");
								    	if(cID < 0){
								    		cID = 0;
								    	}
								    	
										for (int j = 0; j < routeData.markerPoints
												.size(); j++) {
											// Tags every marker with the new category so the
											// route's markers are grouped together.
											routeData.markerPoints.get(j).classID = cID;
										}

										DataBaseInterface.saveLocations(
												dataBase,
												routeData.markerPoints, 0);
									}

									// Save route
									boolean saved = DataBaseInterface
											.saveRoute(dataBase, routeData);
									// Only a successful saveRoute counts; markers saved for a
									// route that then fails to save do not.
									if (saved) {
										anyImported = true;
									}
								}
							} catch (Exception e) {
								// A failure in one file posts an error toast and the loop moves on
								// to the next file.
								handler.sendEmptyMessage(-1);
							}
						}
					}

				} catch (Exception e) {
					handler.sendEmptyMessage(-1);
				} finally {
					// Also reached when the stop flag returns early; messages 0 and 7 are still
					// sent, so the activity finishes either way.
					isImportThreadRunning = false;

					// Report import result
					if (anyImported) {
						handler.sendEmptyMessage(4);
					} else {
						try {
							// On the nothing-imported path there is a 2 s pause before message 5.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(5);
					}
					handler.sendEmptyMessage(0);

					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// After a 700 ms pause, message 7 sets RESULT_OK and finishes, even when no
					// route was imported.
					handler.sendEmptyMessage(7);

				}
			}
		}
	};

	/** Fills the folder before it is listed; ImportRoutesDropbox_Activity downloads into it. */
	protected void fetchFiles(File dir) throws Exception {
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int sdk = -1;
		try {
			// Build.VERSION.SDK is a string; if parsing fails sdk stays -1, which is below 11, so
			// the title is hidden.
			sdk = new Integer(Build.VERSION.SDK);
		} catch (Exception e) {
		}
		// hide title bar
		if (sdk < 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		databaseInterface = new DataBaseInterface(this);
		// Kept open for the whole life of the activity.
		dataBase = databaseInterface.getWritableDatabase();
		
		// Get intent
		Intent intent = this.getIntent();
		if (intent != null) {
			processReceivedIntent(intent);
		}
		
		// Init
		setScreen();

		// Load data
		progressDialog = ProgressDialog.show(ImportRoutesSDCard_Activity.this,
				"Loading", "Please wait..", true, false);
		
		// The flag is set before start so Refresh stays blocked from the very first scan.
		isLoadMetadataThreadRunning = true;
		threadLoadMetadata = new Thread(runnLoadMetadata);
		threadLoadMetadata.start();

	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processReceivedIntent(intent);
	}

	private void processReceivedIntent(Intent intent) {
	}

	private void setScreen() {
		setContentView(layoutID);

		// Get listView with files
		listViewFiles = (ListView) findViewById(R.id.ListView01);
		// The adapter wraps fileDataList itself, so list changes show after notifyDataSetChanged
		// with no copying.
		fileData_Adapter = new FileDataAdapter(ImportRoutesSDCard_Activity.this,
				R.layout.file_row, fileDataList);
		listViewFiles.setAdapter(fileData_Adapter);
		// A long press opens the Import/Delete context menu.
		registerForContextMenu(listViewFiles);

		tv_Path = (TextView) findViewById(R.id.textViewPath);
		// layoutID can be overridden, so the path view may be absent.
		if (tv_Path != null) {
			tv_Path.setText("/" + routesPath);
		}

		if (listViewFiles != null) {
			listViewFiles.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping a row toggles its selected value between 0 and 1.
					if (fileDataList.get(position).selected == 0)
						fileDataList.get(position).selected = 1;
					else
						fileDataList.get(position).selected = 0;

					fileData_Adapter.notifyDataSetChanged();

				}
			});
		}

		return;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		// Stop threads
		if (isLoadMetadataThreadRunning) {
			if (threadLoadMetadata != null) {
				try {
					// The loader has no stop flag, so it can only be waited on, for up to 3 s; it
					// may still be running afterwards.
					threadLoadMetadata.join(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (isImportThreadRunning) {
			// Asks the import loop to stop at its next file and waits up to 3 s.
			stopImportingFiles_Thread = true;
			if (importFilesThread != null) {
				try {
					importFilesThread.join(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Close db
		dataBase.close();

		super.onDestroy();
	}

	// Creates context menu for list of files
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("");
		menu.add(0, IMPORT_FILE, 0, "Import");
		menu.add(0, DELETE_FILE, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case IMPORT_FILE:

			// Leaves only the pressed row selected so the shared import runnable imports just that
			// file; the selection changes even if an import is already running.
			for (int i = 0; i < fileDataList.size(); i++) {
				FileData fileData = fileDataList.get(i);
				fileData.selected = 0;
				if (i == info.position)
					fileData.selected = 1;
			}

			fileData_Adapter.notifyDataSetChanged();

			if (isImportThreadRunning)
				return true;
			stopImportingFiles_Thread = false;
			isImportThreadRunning = true;

			progressDialog = ProgressDialog.show(
					ImportRoutesSDCard_Activity.this, "Importing",
					"Please wait..", true, false);

			importFilesThread = new Thread(runnImportFiles);
			importFilesThread.start();

			return true;
		case DELETE_FILE:

			// select only currently selected
			for (int i = 0; i < fileDataList.size(); i++) {
				FileData fileData = fileDataList.get(i);
				fileData.selected = 0;
				if (i == info.position)
					fileData.selected = 1;
			}

			fileData_Adapter.notifyDataSetChanged();

			ImportRoutesSDCard_Activity.this.showDialog(DIALOG_DELETE_FILE);

			return true;
		}

		return super.onContextItemSelected(item);
	}

	private void showToast(String s) {
		Toast error = Toast.makeText(ImportRoutesSDCard_Activity.this, s,
				Toast.LENGTH_LONG);
		error.show();
	}

	private boolean hasSelected()
	{
		boolean _hasSelected = false;
		// Counts only the value 1; the toggles and menus here only write 0 or 1.
		for (int i = 0; i < fileData_Adapter.items.size(); i++) {
			FileData fileData = (FileData) fileData_Adapter
					.getItem(i);
			if (fileData.selected == 1) {
				_hasSelected = true;
				break;
			}
		}
		return _hasSelected;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens because its items depend on the current
		// selection.
		menu.clear();

		boolean areAllItemsSelected = false;
		int selectedItemsCounter = 0;
		int itemsCount = fileData_Adapter.items.size();
		for (int i = 0; i < itemsCount; i++) {
			if (fileData_Adapter.items.get(i).selected == 1) {
				selectedItemsCounter++;
			}
		}
		// The itemsCount check stops an empty list (0 selected == 0 items) from counting as all
		// selected, which would offer "Unselect all".
		if (selectedItemsCounter == itemsCount && itemsCount > 0) {
			areAllItemsSelected = true;
		}

		boolean _hasSelected = hasSelected();
				
		menu.add(0, Refresh, 0, "Refresh").setIcon(R.drawable.refresh);
				
		if (itemsCount > 0) {
			if (!areAllItemsSelected)
				menu.add(0, SelectAll, 0, "Select all");
			else
				menu.add(0, UnselectAll, 0, "Unselect all");
		}
		
		if (_hasSelected) {
			menu.add(0, ImportSelected, 0, "Import").setIcon(R.drawable.file_import);
		}
		
		if(_hasSelected)
			menu.add(0, Delete, 0, "Delete").setIcon(R.drawable.delete);
	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Refresh:

			// A tap while a scan is running is ignored.
			if (isLoadMetadataThreadRunning)
				return true;
			else {
				progressDialog = ProgressDialog.show(
						ImportRoutesSDCard_Activity.this, "Loading",
						"Please wait..", true, false);

				isLoadMetadataThreadRunning = true;
				threadLoadMetadata = new Thread(runnLoadMetadata);
				threadLoadMetadata.start();
				return true;
			}

		case SelectAll:
			for (int i = 0; i < fileData_Adapter.items.size(); i++) {
				FileData fileData = (FileData) fileData_Adapter
						.getItem(i);
				fileData.selected = 1;
			}
			fileData_Adapter.notifyDataSetChanged();
			return true;
			
		case UnselectAll:
			for (int i = 0; i < fileData_Adapter.items.size(); i++) {
				FileData fileData = (FileData) fileData_Adapter
						.getItem(i);
				fileData.selected = 0;
			}
			fileData_Adapter.notifyDataSetChanged();
			return true;
		case ImportSelected:
			if (isImportThreadRunning)
				return true;

			stopImportingFiles_Thread = false;
			isImportThreadRunning = true;

			progressDialog = ProgressDialog.show(
					ImportRoutesSDCard_Activity.this, "Importing",
					"Please wait..", true, false);

			importFilesThread = new Thread(runnImportFiles);
			importFilesThread.start();

			return true;
		case Delete:
			// Confirms before deleting every selected row.
			ImportRoutesSDCard_Activity.this.showDialog(DIALOG_DELETE_SELECTED_FILES);
			return true;
		}

		return false;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {

	}

	// Dialogs for deleting files
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		// For deleting selected files
		case DIALOG_DELETE_SELECTED_FILES:
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete selected files?");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Index 0 is "Yes"; "No" just closes the dialog.
					if (item == 0) {
						boolean anyDeleted = false;
						for (int i = 0; i < fileDataList.size(); i++) {
							FileData fileData = fileDataList.get(i);
							if (fileData.selected != 0) {
								if (fileData.file != null) {
									if (fileData.file.delete()) {
										anyDeleted = true;
										fileDataList.remove(i);
										// Steps back so the row shifted into slot i is not skipped.
										// The row is removed only when delete() returned true.
										i--;
										fileData_Adapter.notifyDataSetChanged();
									}

								}
							}
						}
						if (anyDeleted) {
							Toast.makeText(getApplicationContext(), "Deleted",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			dialog = builder.create();
			break;

		// For deleting one file
		case DIALOG_DELETE_FILE:

			final CharSequence[] items2 = { "Yes", "No" };

			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("Delete selected file?");
			builder2.setItems(items2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {

						// Acts on the first selected row that has a File and then returns, so at
						// most one file is deleted.
						for (int i = 0; i < fileDataList.size(); i++) {
							FileData fileData = fileDataList.get(i);
							if (fileData.selected != 0) {
								if (fileData.file != null) {
									boolean deleted = fileData.file.delete();
									if (deleted) {
										fileDataList.remove(i);
										fileData_Adapter.notifyDataSetChanged();
										Toast.makeText(getApplicationContext(),
												"Deleted", Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(getApplicationContext(),
												"Cannot delete",
												Toast.LENGTH_SHORT).show();
									}
									return;
								}
							}
						}
					}
				}
			});
			dialog = builder2.create();
			break;

		}
		// Stays null for any id other than the two delete dialogs.
		return dialog;
	}

}

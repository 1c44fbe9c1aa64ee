/*
 * Lists the files in a folder on external storage, lets the user tick rows, and either imports the
 * ticked KML files as locations into the SQLite database or deletes them. Two worker threads do
 * the slow parts: runnLoadMetadata scans the folder and runnImportFiles parses and saves the
 * files. Both post numbered messages to handler, which changes fileDataList, the adapter and the
 * dialogs on the UI thread. The volatile running flags keep a second copy of either worker from
 * starting. The stop flag lets onDestroy cut an import short before the database is closed.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ImportLocationsSDCard_Activity extends Activity {
	private DataBaseInterface databaseInterface;
	private SQLiteDatabase dataBase;
	/**
	 * Category stamped into every imported location's classID. It is restored from saved state
	 * first and then overwritten by the "CategoryID" extra, so an extra in the intent always wins.
	 * It stays 0 when neither source supplies it.
	 */
	private long locationsCategoryID;

	/**
	 * Path relative to the external storage root, also shown in the header text. It is protected,
	 * like layoutID and fetchFiles, so a subclass can point the screen at another folder or
	 * layout.
	 */
	protected String locationsPath = "GPSExport/Locations";
	protected int layoutID = R.layout.file_location_list2;
	/**
	 * Row model shared by the adapter, the menus, the dialogs and the import thread. Rows are only
	 * added or cleared through handler messages 3 and 6, which run on the UI thread. The import
	 * worker reads the list and its selected flags (1 = ticked, 0 = not) while it runs.
	 */
	private ArrayList<FileData> fileDataList = new ArrayList<FileData>();
	private FileDataAdapter fileLocation_Adapter;
	private ListView listViewLocationFiles;
	private TextView tv_Path;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the SDK string cannot be parsed, sdk stays -1 and the device is treated as pre-11, so
		// the title bar is removed. For example, "8" parses to 8 and the title is dropped, while
		// "14" keeps it.
		int sdk = -1;
		try {
			sdk = new Integer(android.os.Build.VERSION.SDK).intValue();
		} catch (Exception e) {
		}

		if (sdk < 11) {
			// requestWindowFeature has to run before setContentView, which happens later in
			// setScreen.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		databaseInterface = new DataBaseInterface(this);
		// One writable connection serves the whole activity, including the import thread. It is
		// closed in onDestroy only after the workers have been joined.
		dataBase = databaseInterface.getWritableDatabase();

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		if (savedInstanceState != null) {
			locationsCategoryID = savedInstanceState
					.getLong("locationsCategoryID");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			processReceivedIntent(startIntent);
		}

		Log.d("Category ID", " = " + locationsCategoryID);

		setScreen();

		// Dismissed by message 0, which runnLoadMetadata sends from its finally block whether the
		// scan succeeded or failed.
		progressDialog = ProgressDialog.show(ImportLocationsSDCard_Activity.this,
				"Loading", "Please wait..", true, false);

		// The flag is raised before start(), so a Refresh tapped at once already sees a loader
		// running.
		isLoadMetadataThreadRunning = true;
		threadLoadMetadata = new Thread(runnLoadMetadata);
		threadLoadMetadata.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("locationsCategoryID", locationsCategoryID);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processReceivedIntent(intent);
	}

	private void processReceivedIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			try {
				// Bundle.getLong returns 0 for a missing key. An intent whose extras lack
				// "CategoryID" therefore resets the category to 0 rather than keeping the saved
				// value.
				locationsCategoryID = bundle.getLong("CategoryID");
			} catch (Exception ex2) {
			}
		}
	}

	private void setScreen() {
		this.setContentView(layoutID);

		listViewLocationFiles = (ListView) findViewById(R.id.ListView01);

		fileLocation_Adapter = new FileDataAdapter(this, R.layout.file_row,
				fileDataList);

		listViewLocationFiles.setAdapter(fileLocation_Adapter);
		registerForContextMenu(listViewLocationFiles);

		tv_Path = (TextView) findViewById(R.id.textViewPath);
		if (tv_Path != null) {
			tv_Path.setText("/" + locationsPath);
		}

		if (listViewLocationFiles != null) {
			// A tap flips the row between 0 and 1 and redraws. The options menu reads these flags
			// the next time it is prepared.
			listViewLocationFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					if (fileDataList.get(position).selected == 0) {
						fileDataList.get(position).selected = 1;
					} else {
						fileDataList.get(position).selected = 0;
					}
					fileLocation_Adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// The loader has no stop signal, so it is only given up to 3 s to finish. The import
		// worker is first told to stop. It checks that flag before each ticked file, so the file
		// it is working on still completes.
		if (isLoadMetadataThreadRunning && threadLoadMetadata != null) {
			try {
				threadLoadMetadata.join(3000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (isImportThreadRunning) {
			stopImportingLocations_Thread = true;

			if (importLocationsThread != null) {
				try {
					importLocationsThread.join(3000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Closed last, after both joins, because the import worker writes through this connection.
		dataBase.close();

		super.onDestroy();
	}

	private static final int IMPORT_FILE = 1;
	private static final int DELETE_FILE = 2;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("");
		menu.add(0, IMPORT_FILE, 0, "Import");
		menu.add(0, DELETE_FILE, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case IMPORT_FILE:
			// Long-press Import narrows the selection to the pressed row and then runs the same
			// worker as the ImportSelected menu item. If an import is already running, only the
			// ticks change.
			for (int i = 0; i < fileDataList.size(); i++) {
				FileData fileData = fileDataList.get(i);
				fileData.selected = 0;
				if (i == info.position) {
					fileData.selected = 1;
				}
			}
			fileLocation_Adapter.notifyDataSetChanged();

			if (!isImportThreadRunning) {
				stopImportingLocations_Thread = false;
				isImportThreadRunning = true;
				progressDialog = ProgressDialog.show(
						ImportLocationsSDCard_Activity.this, "Importing",
						"Please wait..", true, false);

				importLocationsThread = new Thread(runnImportFiles);
				importLocationsThread.start();
			}

			return true;
		case DELETE_FILE:
			// The selection is narrowed to the pressed row, because DIALOG_DELETE_FILE deletes the
			// first ticked row it finds.
			for (int i = 0; i < fileDataList.size(); i++) {
				FileData fileData = fileDataList.get(i);
				fileData.selected = 0;
				if (i == info.position) {
					fileData.selected = 1;
				}
			}

			fileLocation_Adapter.notifyDataSetChanged();

			showDialog(DIALOG_DELETE_FILE);

			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void showToast(String message) {
		Toast error = Toast.makeText(ImportLocationsSDCard_Activity.this,
				message, Toast.LENGTH_LONG);
		error.show();
	}

	private boolean hasSelected() {
		boolean _hasSelected = false;
		// Stops at the first ticked row. It scans the adapter's items rather than fileDataList
		// directly.
		for (int i = 0; i < fileLocation_Adapter.items.size(); i++) {
			if (((FileData) fileLocation_Adapter.getItem(i)).selected == 1) {
				_hasSelected = true;
				break;
			}
		}
		return _hasSelected;
	}

	// ----------------------------------------------------------------------------

	private static final int Refresh = 1;
	private static final int SelectAll = 2;
	private static final int UnselectAll = 3;
	private static final int ImportSelected = 4;
	private static final int Delete = 5;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is shown, so clearing first keeps items from piling up.
		menu.clear();

		boolean areAllItemsSelected = false;
		int selectedItemsCounter = 0;
		int itemsCount = fileLocation_Adapter.items.size();
		for (int i = 0; i < itemsCount; i++) {
			if (fileLocation_Adapter.items.get(i).selected == 1) {
				selectedItemsCounter++;
			}
		}
		// For example, 3 rows with 3 ticked offers "Unselect all", and 3 rows with 2 ticked offers
		// "Select all". With 0 rows the counts match at 0, but itemsCount > 0 keeps "all selected"
		// false, and neither item is added.
		if (selectedItemsCounter == itemsCount) {
			if (itemsCount > 0) {
				areAllItemsSelected = true;
			}
		}

		boolean _hasSelected = hasSelected();

		menu.add(0, Refresh, 0, "Refresh").setIcon(R.drawable.refresh);

		if (itemsCount > 0) {
			if (!areAllItemsSelected) {
				menu.add(0, SelectAll, 0, "Select all");
			} else {
				menu.add(0, UnselectAll, 0, "Unselect all");
			}
		}

		if (_hasSelected) {
			menu.add(0, ImportSelected, 0, "Import").setIcon(
					R.drawable.file_import);
		}

		if (_hasSelected) {
			menu.add(0, Delete, 0, "Delete").setIcon(
					R.drawable.delete);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case Refresh:
			// A second loader would clear and append rows alongside the first one, so Refresh is
			// ignored while a scan runs.
			if (isLoadMetadataThreadRunning) {
				return true;
			}

			progressDialog = ProgressDialog.show(
					ImportLocationsSDCard_Activity.this, "Loading",
					"Please wait..", true, false);

			isLoadMetadataThreadRunning = true;
			threadLoadMetadata = new Thread(runnLoadMetadata);
			threadLoadMetadata.start();

			result = true;
			break;
		case SelectAll:
			for (int i = 0; i < fileLocation_Adapter.items.size(); i++) {
				((FileData) fileLocation_Adapter.getItem(i)).selected = 1;
			}
			fileLocation_Adapter.notifyDataSetChanged();

			result = true;
			break;
		case UnselectAll:
			for (int i = 0; i < fileLocation_Adapter.items.size(); i++) {
				((FileData) fileLocation_Adapter.getItem(i)).selected = 0;
			}
			fileLocation_Adapter.notifyDataSetChanged();

			result = true;
			break;
		case ImportSelected:
			// Same guard as the context-menu import: one import worker at a time.
			if (isImportThreadRunning) {
				return true;
			}

			stopImportingLocations_Thread = false;
			isImportThreadRunning = true;
			progressDialog = ProgressDialog.show(
					ImportLocationsSDCard_Activity.this, "Importing",
					"Please wait..", true, false);

			importLocationsThread = new Thread(runnImportFiles);
			importLocationsThread.start();

			result = true;
			break;
		case Delete:
			showDialog(DIALOG_DELETE_SELECTED_FILES);
			result = true;
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	public static final int DIALOG_DELETE_SELECTED_FILES = 1;
	public static final int DIALOG_DELETE_FILE = 2;

	/**
	 * Managed dialogs are built once per id by onCreateDialog and then reused. The Yes handlers
	 * therefore read the current ticks at click time rather than when the dialog was built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

		if (id == DIALOG_DELETE_SELECTED_FILES) {
			// "Yes" is index 0. Any other choice leaves the files alone.
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete selected files?");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						boolean anyDeleted = false;

						// After a removal, i-- keeps the index on the element that moved into slot
						// i. A row is removed and counted as deleted only when delete() succeeds.
						for (int i = 0; i < fileDataList.size(); i++) {
							FileData fileData = fileDataList.get(i);
							if (fileData.selected != 0) {
								if (fileData.file != null && fileData.file.delete()) {
									anyDeleted = true;
									fileDataList.remove(i);
									i--;
									fileLocation_Adapter.notifyDataSetChanged();
								}
							}
						}

						if (anyDeleted) {
							Toast toast = Toast.makeText(
									getApplicationContext(),
									"Deleted", Toast.LENGTH_SHORT);
							toast.show();
						}
					} else {
						return;
					}
				}

			});

			alertDialog = builder.create();
		} else if (id == DIALOG_DELETE_FILE) {
			// Single-row variant: it acts only on the first ticked row with a file, reports either
			// "Deleted" or "Cannot delete", and returns. Any further ticked rows are left
			// untouched.
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete selected file?");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						for (int i = 0; i < fileDataList.size(); i++) {
							FileData fileData = fileDataList.get(i);
							if (fileData.selected != 0) {
								if (fileData.file != null) {
									boolean deleted = fileData.file.delete();
									if (deleted) {
										fileDataList.remove(i);
										fileLocation_Adapter
												.notifyDataSetChanged();

										Toast toast = Toast.makeText(
												getApplicationContext(),
												"Deleted", Toast.LENGTH_SHORT);
										toast.show();
									} else {
										Toast toast = Toast.makeText(
												getApplicationContext(),
												"Cannot delete",
												Toast.LENGTH_SHORT);
										toast.show();
									}

									return;
								}
							}
						}

					}
				}

			});

			alertDialog = builder.create();
		}

		return alertDialog;
	}

	// --------------------------------------------------------------------------------

	private volatile boolean isLoadMetadataThreadRunning = false;
	private Thread threadLoadMetadata;

	/** Fills the folder before it is listed; ImportLocationsDropbox_Activity downloads into it. */
	protected void fetchFiles(File dir) throws Exception {
	}

	/**
	 * Runs off the UI thread. The 500 ms pause lets the progress dialog appear first. An unmounted
	 * card only produces a warning, and the scan still goes on. A null listing returns early
	 * without "Loaded!", but the finally block still clears the flag and dismisses the dialog.
	 */
	Runnable runnLoadMetadata = new Runnable() {

		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Message 6 clears the list. Messages are handled in the order they are sent, so this
			// clear lands before any of the rows posted below.
			handler.sendEmptyMessage(6);

			try {

				File sdCard = Environment.getExternalStorageDirectory();

				if (!Environment.getExternalStorageState().equalsIgnoreCase(
						Environment.MEDIA_MOUNTED)) {
					handler.sendEmptyMessage(22);
				}

				File dirGPSExport = new File(sdCard.getAbsolutePath() + "/"
						+ locationsPath);
				dirGPSExport.mkdirs();
				// Hook run after the folder exists and before it is listed. It does nothing here.
				fetchFiles(dirGPSExport);

				File[] listOfFiles = dirGPSExport.listFiles();
				if (listOfFiles == null) {
					return;
				}

				int id = 0;
				for (int i = 0; i < listOfFiles.length; i++) {
					// Only regular files become rows, and fileID counts rows rather than listing
					// positions. For example, a folder holding a.kml, a subfolder and b.kml gives
					// a.kml id 0 and b.kml id 1.
					if (listOfFiles[i].isFile()) {
						FileData fd = new FileData();
						fd.fileID = id;
						fd.fileName = listOfFiles[i].getName();
						fd.fileSize = listOfFiles[i].length();
						fd.filePath = listOfFiles[i].getPath();
						fd.file = listOfFiles[i];

						Message mess = new Message();
						mess.what = 3;
						mess.obj = fd;
						handler.sendMessage(mess);
						id++;
					}
				}
				handler.sendEmptyMessage(1);

				// This tests the raw listing, so a folder that holds only subfolders shows neither
				// this toast nor any rows.
				if (listOfFiles.length == 0) {
					handler.sendEmptyMessage(21);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				handler.sendEmptyMessage(-1);
			} finally {
				// The flag is cleared before message 0 is sent. Once the dialog disappears,
				// Refresh is accepted again.
				isLoadMetadataThreadRunning = false;
				handler.sendEmptyMessage(0);
			}
		}
	};

	// Applies results posted by the worker threads on the UI thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 0) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} else if (msg.what == 1) {
					showToast("Loaded!");
				} else if (msg.what == 21) {
					showToast("No files in folder!");
				} else if (msg.what == 22) {
					showToast("External storage is not mounted!");
				} else if (msg.what == 2) {
					finish();
				} else if (msg.what == 3) {
					fileDataList.add((FileData) msg.obj);
					if (fileLocation_Adapter != null) {
						fileLocation_Adapter.notifyDataSetChanged();
					}
				} else if (msg.what == 4) {
					showToast("Successfuly imported!");
				} else if (msg.what == 5) {
					showToast("No locations imported!");
				} else if (msg.what == 6) {
					fileDataList.clear();
					if (fileLocation_Adapter != null) {
						fileLocation_Adapter.notifyDataSetChanged();
					}
				} else if (msg.what == 7) {
					Intent intent = new Intent();
					// When the activity is embedded in a parent activity, the result has to be set
					// on the parent to reach the caller.
					if (getParent() == null) {
						setResult(Activity.RESULT_OK, intent);
					} else {
						getParent().setResult(Activity.RESULT_OK, intent);
					}
					finish();
				} else if (msg.what == -1) {
					showToast("Error loading");
				} else if (msg.what == -2) {
					showToast("Error: file not exist");
				}
			} catch (Exception e) {
			}
		}
	};

	private volatile boolean stopImportingLocations_Thread = false;
	private Thread importLocationsThread;
	private volatile boolean isImportThreadRunning = false;

	Runnable runnImportFiles = new Runnable() {

		public void run() {
			boolean anyImported = false;
			try {
				// Reads fileDataList from this worker thread while the UI thread may still change
				// it. The stop flag is checked before each ticked file, not in the middle of one.
				for (int i = 0; i < fileDataList.size(); i++) {
					FileData fileData = fileDataList.get(i);
					if (fileData.selected != 0) {
						if (stopImportingLocations_Thread) {
							return;
						}

						String fileName = fileData.fileName;
						int indexKML = fileName.toLowerCase().indexOf(".kml");
						if (indexKML >= 0) {
							fileName = fileName.substring(0, indexKML);
						}

						try {
							File file = fileData.file;
							if (file != null) {
								// Each parsed location is given the current category before the
								// whole batch is saved in one saveLocations call.
								ArrayList<LocationPointData> locations = KMLUtility
										.ImportLocationsFromKmlFile(file);
								if (locations != null) {
									if (locations.size() > 0) {
										for (int j = 0; j < locations.size(); j++) {
											LocationPointData lpd = locations
													.get(j);
											lpd.classID = locationsCategoryID;
										}
										boolean saved = DataBaseInterface
												.saveLocations(dataBase,
														locations, 0);
										// anyImported becomes true once any single file saves. For
										// example, with two ticked files where the first fails and
										// the second saves, the user sees "Successfuly imported!".
										if (saved) {
											anyImported = true;
										}
									}
								}
							}
						} catch (Exception e) {
							// A failure in one file posts "Error loading" and the loop moves on to
							// the next ticked file.
							handler.sendEmptyMessage(-1);
						}
					}
				}
			} catch (Exception ex) {
				handler.sendEmptyMessage(-1);
			} finally {
				// This block also runs after a stop request or an outer error. The flag is cleared
				// first. When nothing was imported, a 2 s pause comes before the toast. Message 0
				// then dismisses the dialog, and 700 ms later message 7 returns RESULT_OK and
				// closes the screen, even if nothing was saved.
				isImportThreadRunning = false;

				if (anyImported) {
					handler.sendEmptyMessage(4);
				} else {
					try {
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
				handler.sendEmptyMessage(7);
			}

		}
	};
}

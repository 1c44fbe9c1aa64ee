/*
 * Lists the files in a folder under external storage, lets the user select them, and imports the
 * selected KML files as areas into the SQLite database or deletes them. A loader thread scans the
 * folder and sends each file to the UI-thread handler as a message, so the handler, not the
 * thread, fills fileDataList. Import runs on a second thread that walks the same list's selected
 * flags and reports back through the same handler's integer codes. Volatile flags keep a second
 * loader or importer from starting. A finished import always ends by returning RESULT_OK and
 * closing the activity.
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

public class ImportAreasSDCard_Activity extends Activity {
	private ListView listViewFiles;
	private FileDataAdapter fileData_Adapter;
	/**
	 * Context-menu item IDs for the long-pressed row, distinct from the options-menu IDs below.
	 */
	private static final int IMPORT_FILE = Menu.FIRST;
	private static final int DELETE_FILE = Menu.FIRST + 1;
	private TextView tv_Path;
	/**
	 * Relative to the external storage root; the loader creates and scans this folder, and the
	 * header shows it with a leading slash.
	 */
	protected String areasPath = "GPSExport/Areas";
	protected int layoutID = R.layout.file_area_list2;
	/**
	 * Backing list of the adapter; changed on the UI thread by the handler and the dialogs, and
	 * read by the import thread.
	 */
	private ArrayList<FileData> fileDataList = new ArrayList<FileData>();
	
	private DataBaseInterface databaseInterface;
	private SQLiteDatabase dataBase;
	private ProgressDialog progressDialog;
	
	/**
	 * IDs passed to showDialog and matched in onCreateDialog.
	 */
	public static final int DIALOG_DELETE_SELECTED_FILES = 1;
	public static final int DIALOG_DELETE_FILE = 2;
	
	/**
	 * Set before a loader thread starts and cleared in its finally block, so Refresh and onDestroy
	 * know whether a scan is in progress.
	 */
	private volatile boolean isLoadMetadataThreadRunning = false;
	private Thread importFilesThread;
	private Thread threadLoadMetadata;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int currentSDKVersion = -1;
		try {
			// Build.VERSION.SDK is a string; if it can't be parsed the value stays -1, which
			// counts as an old version and removes the title bar.
			currentSDKVersion = new Integer(Build.VERSION.SDK).intValue();
		}catch (Exception e) {			
		}
		if(currentSDKVersion < 11) {
			// requestWindowFeature must run before setContentView, which happens later in
			// setScreen.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		databaseInterface = new DataBaseInterface(ImportAreasSDCard_Activity.this);
		// Opened once here and closed in onDestroy; the import thread writes through this same
		// handle.
		dataBase = databaseInterface.getWritableDatabase();
		Intent receivedIntent = getIntent();
		if(receivedIntent != null) {
			processReceivedIntent(receivedIntent);
		}
        setScreen();
        // Dismissed by message 0, which the loader sends from its finally block whether or not the
        // scan succeeds.
        progressDialog = ProgressDialog.show(ImportAreasSDCard_Activity.this, "Loading", "Please wait..", true, false);
        // The flag is set before start so a Refresh tapped right away sees a running scan and does
        // nothing.
        isLoadMetadataThreadRunning = true;
        threadLoadMetadata = new Thread(runnLoadMetadata);
        threadLoadMetadata.start();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processReceivedIntent(intent);
	}
	private void processReceivedIntent(Intent receivedIntent) {
	}
	private void setScreen() {
		setContentView(layoutID);
		listViewFiles = (ListView) findViewById(R.id.ListView01);
		fileData_Adapter = new FileDataAdapter(ImportAreasSDCard_Activity.this,
				R.layout.file_row, fileDataList);
		listViewFiles.setAdapter(fileData_Adapter);
		registerForContextMenu(listViewFiles);
		tv_Path = (TextView) findViewById(R.id.textViewPath);
		if(tv_Path != null) {
			tv_Path.setText("/" + areasPath);
		}
		if(listViewFiles != null) {
			listViewFiles.setOnItemClickListener(new OnItemClickListener() {
		
				public void onItemClick(AdapterView<?> arg0, View v, int arg2,
						long arg3) {
					// A tap toggles the row's selected flag between 0 and 1; the menus and both
					// worker paths read only this flag.
					if (fileDataList.get(arg2).selected == 0) {
						fileDataList.get(arg2).selected = 1;
					} else {
						fileDataList.get(arg2).selected = 0;
					}
					fileData_Adapter.notifyDataSetChanged();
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
		// Each worker gets up to 3 seconds to end before the database is closed under it; only the
		// importer has a stop flag, checked before each selected file.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if(isLoadMetadataThreadRunning && threadLoadMetadata != null) {
			try {
				threadLoadMetadata.join(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(isImportThreadRunning) {
			stopImportingFiles_Thread = true;
			if(importFilesThread != null) {
				try {
					importFilesThread.join(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		dataBase.close();
		super.onDestroy();
	}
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
		boolean isReturn = false;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		// Makes the long-pressed row the only selection so the shared import thread imports just
		// that file. If an import is already running, the selection still changes but no new
		// thread starts.
		case IMPORT_FILE: {
			for (int i = 0; i < fileDataList.size(); i++) {
				FileData fileData = fileDataList.get(i);
				fileData.selected = 0;
				if (i == info.position) {
					fileData.selected = 1;
				}
			}
			fileData_Adapter.notifyDataSetChanged();
			if (!isImportThreadRunning) {
				stopImportingFiles_Thread = false;
				isImportThreadRunning = true;
				progressDialog = ProgressDialog.show(ImportAreasSDCard_Activity.this, "Importing", "Please wait..", true, false);
				importFilesThread = new Thread(runnImportFiles);
				importFilesThread.start();
			}
			isReturn = true;
		}
		break;
		// Same single selection as Import; the DIALOG_DELETE_FILE dialog then deletes the first
		// selected row, which is this one.
		case DELETE_FILE: {
			for (int i = 0; i < fileDataList.size(); i++) {
				FileData fileData = fileDataList.get(i);
				fileData.selected = 0;
				if (i == info.position) {
					fileData.selected = 1;
				}
			}
			fileData_Adapter.notifyDataSetChanged();
			showDialog(DIALOG_DELETE_FILE);
			isReturn = true;
		}
		break;
		default:
			isReturn = super.onContextItemSelected(item);
			break;
		}
		return isReturn;
	}
	/** Fills the folder before it is listed; ImportAreasDropbox_Activity downloads into it. */
	protected void fetchFiles(File dir) throws Exception {
	}

	/**
	 * Message order matters: the handler gets them in the order sent, so 6 clears the list before
	 * the 3s add rows, and 0 (dismiss the dialog) comes last. The 500 ms pause delays the clear
	 * after the progress dialog appears.
	 */
	Runnable runnLoadMetadata = new Runnable() {
		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			handler.sendEmptyMessage(6);
			try {
				File path = Environment.getExternalStorageDirectory(); 
				String externalState = Environment.getExternalStorageState();
				if(!externalState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
					// An unmounted storage only shows a toast; the scan still goes on and usually
					// ends through the null check or the catch.
					handler.sendEmptyMessage(22);
				}
				File areaDirectory = new File(path.getAbsolutePath() + "/" + areasPath);
				areaDirectory.mkdirs();
				fetchFiles(areaDirectory);
				// Returning on null skips the "Loaded" toast but still runs the finally block,
				// which clears the flag and dismisses the dialog.
				File[] files = areaDirectory.listFiles();
				if(files == null) {
					return;
				}
				int fileCounter = 0;
				for (int i = 0; i < files.length; i++) {
					if(files[i].isFile()) {
						FileData fileData = new FileData();
						// fileID counts regular files only, so directories leave no gaps; e.g.
						// entries dir, a.kml, b.kml give IDs 0 and 1.
						fileData.fileID = fileCounter;
						fileData.fileName = files[i].getName();
						fileData.fileSize = files[i].length();
						fileData.filePath = files[i].getPath();
						fileData.file = files[i];
						Message mess = new Message();
						mess.what = 3;
						mess.obj = fileData;
						handler.sendMessage(mess);
						fileCounter++;
					}
				}
				handler.sendEmptyMessage(1);	
				// Uses the raw entry count, so a folder holding only subdirectories gets neither
				// rows nor this toast.
				if(files.length == 0) {
					handler.sendEmptyMessage(21); //No files in folder
				}
			} catch(Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			} finally {
				isLoadMetadataThreadRunning = false;
				handler.sendEmptyMessage(0);
			}
		}
	};
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views and fileDataList. Codes: 0 dismiss progress, 1 loaded, 3 add row,
	 * 4/5 import result, 6 clear list, 7 finish with RESULT_OK, 21/22 folder or storage toasts,
	 * -1/-2 errors. Exceptions in any branch are dropped.
	 */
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
		    		if (fileData_Adapter != null) {
		    			fileData_Adapter.notifyDataSetChanged();
		    		}
		    	} else if (msg.what == 4) { //Import finished with success!
		    		showToast("Successfuly imported!");
		    	} else if (msg.what == 5) { //Import finished but no area was saved to db
		    		showToast("No area imported!");
		    	} else if (msg.what == 6) {
		    		fileDataList.clear();
		    		if (fileData_Adapter != null) {
		    			fileData_Adapter.notifyDataSetChanged();
		    		}
		    	} else if(msg.what == 7) { //Import finished. Close
		    		Intent data = new Intent();
					// Activity finished ok, return the data
					if (getParent() == null) {
						setResult(Activity.RESULT_OK, data);
					} else {
						getParent().setResult(Activity.RESULT_OK, data);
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
	private void showToast(String info) {
		Toast error = Toast.makeText(ImportAreasSDCard_Activity.this, info, Toast.LENGTH_LONG);
        error.show();
	}
	private boolean hasSelected() {
		boolean _hasSelected = false;
		// Stops at the first selected item; an empty list gives false.
		for (int i = 0; i < fileData_Adapter.items.size(); i++) {
			if (fileData_Adapter.getItem(i).selected == 1) {
				_hasSelected = true;
				break;
			}
		}
		return _hasSelected;
	}
	/**
	 * Options-menu IDs. ImportSelected and Delete, valued 4 and 5, are also sent by the import
	 * thread as handler codes for success and no-import.
	 */
	private final static int Refresh = 1;
	private final static int SelectAll = 2;
	private final static int UnselectAll = 3;
	private final static int ImportSelected = 4;
	private final static int Delete = 5;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time the menu opens, so its items follow the current selection. With 3 rows
		// all selected it offers "Unselect all"; with 2 of 3, "Select all"; with no rows, neither.
		menu.clear();
		boolean areAllItemsSelected = false;
		int selectedItemsCounter = 0;
		int itemsCount = fileData_Adapter.items.size();
		for(int i = 0; i < itemsCount; i++) {
			if(fileData_Adapter.items.get(i).selected == 1) {
				selectedItemsCounter++;
			}
		}		
		if(selectedItemsCounter == itemsCount && itemsCount > 0) {
			areAllItemsSelected = true;			
		}		
		boolean _hasSelected = hasSelected();
		menu.add(0, Refresh, 0, "Refresh").setIcon(R.drawable.refresh);
		if(itemsCount > 0) {
			if(!areAllItemsSelected) {
				menu.add(0, SelectAll, 0, "Select all");
			} else {
				menu.add(0, UnselectAll, 0, "Unselect all");
			}
		}
		// Import and Delete appear only while at least one row is selected.
		if(_hasSelected) {
			menu.add(0, ImportSelected, 0, "Import").setIcon(R.drawable.file_import);
			menu.add(0, Delete, 0, "Delete").setIcon(R.drawable.delete);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isReturn = false;
		switch (item.getItemId()) {
			case Refresh:
				// Ignored while a scan runs. Otherwise it rescans the same way onCreate does;
				// message 6 clears the list and the new rows come back unselected.
				if(isLoadMetadataThreadRunning) {
					isReturn = true;
					break;
				}
		        progressDialog = ProgressDialog.show(ImportAreasSDCard_Activity.this, "Loading", "Please wait..", true, false);
		        isLoadMetadataThreadRunning = true;
		        threadLoadMetadata = new Thread(runnLoadMetadata);
		        threadLoadMetadata.start();
		        isReturn = true;
				break;			
			case SelectAll:
				for (int i = 0; i < fileData_Adapter.items.size(); i++) {
					fileData_Adapter.getItem(i).selected = 1;
				}
				fileData_Adapter.notifyDataSetChanged();
				isReturn = true;
				break;
			case UnselectAll:
				for (int i = 0; i < fileData_Adapter.items.size(); i++) {
					fileData_Adapter.getItem(i).selected = 0;
				}
				fileData_Adapter.notifyDataSetChanged();
				isReturn = true;
				break;
			case ImportSelected:
				// A second import is refused while one runs, since both would walk the same
				// selected rows.
				if (isImportThreadRunning) {
					isReturn = true;
					break;
				}
				stopImportingFiles_Thread = false;
				isImportThreadRunning = true;
				progressDialog = ProgressDialog.show(ImportAreasSDCard_Activity.this, "Importing", "Please wait..", true, false);
				importFilesThread = new Thread(runnImportFiles);
				importFilesThread.start();
				isReturn = true;
				break;
			case Delete:
				showDialog(DIALOG_DELETE_SELECTED_FILES);
				isReturn = true;
				break;
		}
		return isReturn;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each ID only once and reuses it, so the listeners read fileDataList
		// when clicked, not when built. Item index 0 is "Yes"; "No" just closes the dialog.
		Dialog dialog = null;
		if(id == DIALOG_DELETE_SELECTED_FILES) {
			final CharSequence[] items = {"Yes", "No"};
			AlertDialog.Builder builder = new AlertDialog.Builder(ImportAreasSDCard_Activity.this);
			builder.setTitle("Delete selected files?");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item == 0) {
			    		boolean anyDeleted = false;
			    		// Selected rows are removed from the list only when delete()
			    		// succeeds. The decrement keeps the row that shifts into index i from
			    		// being skipped.
			    		for (int i = 0; i < fileDataList.size(); i++) {
			    			FileData fileData = fileDataList.get(i);
			    			if (fileData.selected != 0) {
			    				if (fileData.file != null && fileData.file.delete()) {
			    					anyDeleted = true;
			    					fileDataList.remove(i);
			    					--i;
			    					fileData_Adapter.notifyDataSetChanged();
			    				}
			    			}
			    		}
			    		// Failed deletions leave their rows selected and give no message; the
			    		// toast shows only if at least one file was removed.
			    		if (anyDeleted) {
			    			Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
			    		}
			    	}
			    }
			});
			AlertDialog alert = builder.create();
			dialog = alert;
		} else if(id == DIALOG_DELETE_FILE) {
			final CharSequence[] items = {"Yes", "No"};
			AlertDialog.Builder builder = new AlertDialog.Builder(ImportAreasSDCard_Activity.this);
			builder.setTitle("Delete selected file?");
			builder.setItems(items, new DialogInterface.OnClickListener() {			
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item == 0) {
			    		// Acts on the first selected row with a file and stops after one attempt,
			    		// success or failure.
			    		for (int i = 0; i < fileDataList.size(); i++) {
			    			FileData fileData = fileDataList.get(i);
			    			if (fileData.selected != 0) {
			    				if (fileData.file != null) {
			    					boolean deleted = fileData.file.delete();
			    					if (deleted) {
			    						fileDataList.remove(i);
				    					fileData_Adapter.notifyDataSetChanged();
					    				Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
					    				break;
			    					} else {
			    						Toast.makeText(getApplicationContext(), "Cannot delete", Toast.LENGTH_SHORT).show();
					    				break;
				    				}
			    				}
			    			}
			    		}
			    	}
			    }
			});
			AlertDialog alert = builder.create();
			dialog = alert;
		}
		return dialog;
	}
	/**
	 * Shared with the UI thread: onDestroy sets the stop flag, and the running flag blocks a
	 * second import until the finally block clears it.
	 */
	private volatile boolean stopImportingFiles_Thread = false;
	private volatile boolean isImportThreadRunning = false;
	Runnable runnImportFiles = new Runnable() {
		public void run() {
			boolean anyImported = false;
			try {
				// Reads the selection as it stands at each step; a per-file exception sends -1 and
				// moves on to the next selected file.
				for (int i = 0; i < fileDataList.size(); i++) {
					FileData fileData = fileDataList.get(i);
					if (fileData.selected != 0) {
						// Checked only before a file starts, so a file already being imported is
						// saved in full before the loop stops.
						if (stopImportingFiles_Thread) {
							return;
						}
						String fileName = fileData.fileName;
						int indexKML = fileName.toLowerCase().indexOf(".kml");
						if (indexKML >= 0) {
							fileName = fileName.substring(0, indexKML);
						}
						try {
							File file = fileData.file;
							if (file == null) {
								continue;
							}
							// A file that can't be read as an area (null result) is skipped
							// without a message.
							AreaData areaData = KMLUtility.ImportAreaFromKmlFile(file);
							if (areaData == null) {
								continue;
							}
							// Either measure at zero or below makes both get recomputed from the
							// area data.
							if(areaData.perimeter <= 0.0f || 
									areaData.surface <= 0.0f) {
								areaData = Utility.getSurfaceAndPerimeterFromData(areaData);
							}
							// Marker points go into a new location category named after the area,
							// made unique by a numeric suffix, and every point gets that
							// category's ID.
							if(areaData.markerPoints.size() > 0) {
								ArrayList<LocationCategory> locationCategories = DataBaseInterface
										.getLocationCategories(dataBase);
								// Each match bumps the suffix and starts the check again from the
								// first category, until the name is free. For example, with
								// categories "Field(1)" and "Field" in any order, nameCounter ends
								// at 2 and the new category is "Field(2)".
								int nameCounter = 0;
								for (int j = 0; j < locationCategories.size(); j++) {
									String currentName = areaData.areaName;
									if (nameCounter > 0) {
										currentName += "(" + nameCounter + ")";
									}
									if (locationCategories.get(j).categoryName
											.equals(currentName)) {
										++nameCounter;
										j = -1;
									}
								}
								String cName = areaData.areaName;
								if (nameCounter > 0) {
									cName += "(" + nameCounter + ")";
								}
								long cID = DataBaseInterface.addLocationCategoryToDB(dataBase, cName, "");
								// A negative ID from the insert is replaced by 0 before it is
								// stored on the points.
								if(cID < 0) {
									cID = 0;
								}
								for(int j = 0; j < areaData.markerPoints.size(); j++) {
									areaData.markerPoints.get(j).classID = cID;
								}
								DataBaseInterface.saveLocations(dataBase, areaData.markerPoints, 0);
							}
							// The area itself is saved whether or not it has marker points; one
							// successful save is enough for the success message.
							boolean saved = DataBaseInterface.saveArea(dataBase, areaData);
							if (saved) {
								anyImported = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(-1);
						}
					}
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(-1);
			} finally {
				// Runs even after a stop request or an early return, so the activity always
				// finishes with RESULT_OK, even if nothing was imported. The pauses let the result
				// toast show before the dialog closes and the activity ends.
				isImportThreadRunning = false;
				if (anyImported) {
					handler.sendEmptyMessage(ImportSelected);
				} else {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(Delete); //No area was saved to db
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

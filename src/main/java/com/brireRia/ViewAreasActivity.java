/*
 * Lists the areas stored in the SQLite database and returns the tapped one to the caller. It also
 * opens areas on the map, edits or deletes them, imports KML files from /GPSExport/Areas on
 * external storage, and exports areas there as KML, optionally passing them to Dropbox or email.
 * The database handle opened in onCreate is shared by the UI thread and by the worker threads that
 * run imports and exports. Each worker has a thread field, a volatile running flag set before
 * start and cleared in the thread's finally, and a volatile stop flag it polls. Workers report
 * through integer message codes to handler, which shows toasts and dismisses progressDialog.
 * stopThreads raises all six stop flags and waits up to 5 s for each running worker, on back and
 * in onDestroy before the database is closed.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ViewAreasActivity extends Activity {
	/**
	 * Dialog ids for showDialog and onCreateDialog, chained by +1 so the six values 1 to 6 stay
	 * distinct.
	 */
	public static final int DIALOG_DELETE_ALL_AREAS_QUESTION = 1;
	public static final int DIALOG_DELETE_AREA_QUESTION = DIALOG_DELETE_ALL_AREAS_QUESTION+1;
	public static final int DIALOG_IMPORT_AREAS_QUESTION = DIALOG_DELETE_AREA_QUESTION+1;
	public static final int DIALOG_EXPORT_AREAS_QUESTION = DIALOG_IMPORT_AREAS_QUESTION+1;
	public static final int DIALOG_EXPORT_AREAS_QUESTION2 = DIALOG_EXPORT_AREAS_QUESTION+1;
	
	public static final int DIALOG_EXPORT_SINGLE = DIALOG_EXPORT_AREAS_QUESTION2+1;
	
	/**
	 * Context menu item ids. With Menu.FIRST being 1, SHOW_IN_GMAP is 1, EDIT_ID 2, EXPORT_ID 3,
	 * DELETE_ID 4 and CANCEL_ID 5, so the literal 3 does not clash with the others.
	 */
	private static final int EXPORT_ID = 3;
	private static final int EDIT_ID = Menu.FIRST+1;
	private static final int SHOW_IN_GMAP = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST+3;
	private static final int CANCEL_ID = Menu.FIRST+4;
	
	/**
	 * IMPORT_SDCARD (2) and IMPORT_DROPBOX (3) are request codes for startActivityForResult,
	 * distinct from EDIT_AREA_CODE (1). The five ids after them are options menu item ids 1 to 5.
	 */
	private static final int IMPORT_SDCARD = Menu.FIRST+1;
	private static final int IMPORT_DROPBOX = Menu.FIRST+2;
	private static final int ImportAreas_SDCard = Menu.FIRST;
	private static final int ImportAreas_Dropbox = Menu.FIRST+1;
	private static final int ExportAreas_SDCard = Menu.FIRST+2;
	private static final int ExportAreas_Dropbox = ExportAreas_SDCard+1;
	private static final int DeleteAll = Menu.FIRST+4;
	
	private static final int EDIT_AREA_CODE = 1;
	
	private ListView listViewAreas;
    private SQLiteDatabase dataBase;
	private DataBaseInterface databaseInterface;
    /**
     * The list the adapter displays. showAreas replaces it with a freshly loaded list and builds a
     * new adapter over it, and the export workers read entries from it by index.
     */
    private ArrayList<AreaData> ara = new ArrayList<AreaData>();
    private AreaAdapter area_adapter;

    /**
     * selectedAreaData is set by a row tap and by the Delete and map context items.
     * selectedAreaIndex stays -1 until Export area is picked from the context menu.
     */
    private AreaData selectedAreaData;
    private int selectedAreaIndex = -1;
    
	/**
	 * State for the import worker; the two export trios below follow the same pattern. The stop
	 * and running flags are written on the UI thread and read on the worker, hence volatile.
	 */
	private ImportAreasThread importAreas_Thread;    
    private volatile boolean isImportingAreas = false;
    private volatile boolean stopImportingAreas_Thread = false;
	
    private ExportAreasSDCard_Thread exportAreasSDCard_Thread;
    private volatile boolean isExportingAreas_SDCard = false;
    private volatile boolean stopExportingAreasSDCard_Thread = false;
    
    private ExportAreas_DropboxThread exportAreas_DropboxThread;
    private volatile boolean isExportingAreasDropbox = false;
    private volatile boolean stopExportingAreas_DropboxThread = false;

    /**
     * A single field shared by every operation: starting one replaces the reference, and message 0
     * dismisses whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Build.VERSION.SDK is a string. If parsing it fails, sdk stays -1, which counts as below
		// 11, so the title bar is still removed.
		int sdk = -1;
		try{
			sdk = new Integer(Build.VERSION.SDK).intValue();
		}
		catch(Exception e){
		}
		
		if(sdk<11){
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		this.getWindow().setFlags(
		    WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
        // The writable handle stays open for the activity's lifetime and is closed in onDestroy.
        databaseInterface = new DataBaseInterface(this);
        dataBase = databaseInterface.getWritableDatabase();
        // Must run after dataBase is assigned, because showAreas queries it.
        showAreas();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here because message 0 from a worker may arrive only after the activity window
		// is gone.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// stopThreads runs before close so that workers finishing within their join timeout are
		// done with dataBase before it closes.
		stopThreads();
		dataBase.close();
	}
	
	private void stopThreads(){
		// All six stop flags are raised before any join, so every worker can wind down at once.
		// Only threads whose running flag is still true are joined. Each join waits at most 5000
		// ms, so with six workers running, the UI thread can block up to 30 s.
		stopImportingAreas_Thread = true;
		stopExportingAreasSDCard_Thread = true;
		
		stopExportingSingleArea_Thread = true;
		stopExportingSingleAreaAndEmail_Thread = true;
		stopExportingSingleArea_DropboxThread  = true;
		stopExportingAreas_DropboxThread = true;
		
		if(importAreas_Thread!=null && isImportingAreas){
        	try {
        		importAreas_Thread.join(5000);
			} catch (InterruptedException e) {
				// An interrupted wait is only logged; the remaining joins still run.
				e.printStackTrace();
			}
        }
		if(exportAreasSDCard_Thread!=null && isExportingAreas_SDCard){
        	try {
        		exportAreasSDCard_Thread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
		
		if(exportSingleArea_Thread!=null && isExportingSingleArea){
        	try {
        		exportSingleArea_Thread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(exportSingleAreaAndEmail_Thread!=null && isExportingSingleAreaAndEmail){
        	try {
        		exportSingleAreaAndEmail_Thread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(exportSingleArea_DropboxThread!=null && isExportingSingleArea_Dropbox){
        	try {
        		exportSingleArea_DropboxThread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(exportAreas_DropboxThread!=null && isExportingAreasDropbox){
        	try {
	        	exportAreas_DropboxThread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Lets anonymous listener bodies reach the activity, where this would mean the listener.
	 */
	private ViewAreasActivity getInstance(){
		return this;
	}
	
	/**
	 * Rebuilds the whole screen: the layout is set again, so a new ListView is found and given a
	 * new adapter over the freshly loaded list. Called from onCreate and after a successful edit
	 * or import.
	 */
	private void showAreas(){
		// Empties the old list, which the previous adapter still holds, before the reference is
		// swapped.
		ara.clear();
        setContentView(R.layout.area_list);
        
        ArrayList<AreaData> _areas = DataBaseInterface.getAreas(dataBase);
        // A null result counts as a read failure and shows Error; an empty list shows "No saved
        // areas!" instead.
        if(_areas!=null){
        	ara = _areas;
        	
        	listViewAreas=(ListView)findViewById(R.id.ListView01);
            if(listViewAreas != null){
            	listViewAreas.setFocusable(true);
            	
               	// Enables the long-press menu built in onCreateContextMenu.
               	registerForContextMenu(listViewAreas);
            	
                area_adapter = new AreaAdapter(this, R.layout.area_row, ara);
                listViewAreas.setAdapter(area_adapter);

                listViewAreas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    	// The position indexes ara directly, since the adapter shows that list.
                    	// The result goes to the parent when this activity is embedded as a child
                    	// of another, then the list closes.
                    	selectedAreaData = ara.get(position);
                    	
                    	Intent ret_intent = new Intent();
                        ret_intent.putExtra("AreaData", selectedAreaData);
                        
                        if(getParent() == null){
                        	setResult(RESULT_OK, ret_intent);
                        }else{
                        	getParent().setResult(RESULT_OK, ret_intent);
                        }
                        Log.d("Position",""+position);
                        finish();
                    }
               	});    
            }	
            if(ara.size() == 0) {
            	Toast.makeText(getApplicationContext(), "No saved areas!", Toast.LENGTH_SHORT).show();
            }
        }
        else{
        	Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show(); 
        }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id==DIALOG_DELETE_ALL_AREAS_QUESTION){
			final CharSequence[] items = {"Yes", "Cancel"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete all areas?");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item==0){
			    		deleteAllAreasProc();
			    	}
			    }
			});
			dialog = builder.create();	
		}
		else if(id==DIALOG_DELETE_AREA_QUESTION){
			final CharSequence[] items = {"Yes", "No"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete area?");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item==0){
			    		// Acts on whatever the Delete context item last stored, including its
			    		// areaIndex.
			    		deleteAreaProc(selectedAreaData);
			    	}
			    }
			});
			dialog = builder.create();
		}
		else if(id==DIALOG_IMPORT_AREAS_QUESTION){
			final CharSequence[] items = {"Yes", "No"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Import areas? Process may take.");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item==0){
			    		importAreas();
			    	}
			    }
			});
			dialog = builder.create();
		}
		else if(id==DIALOG_EXPORT_AREAS_QUESTION){
			final CharSequence[] items = {"Yes", "No"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Export all areas to SD card? Process may take.");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item==0){
			    		exportAreas_SDCard();
			    	}
			    }
			});
			dialog = builder.create();	
		}
		else if(id==DIALOG_EXPORT_AREAS_QUESTION2){
			final CharSequence[] items = {"Yes", "No"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Export all areas to Dropbox? Process may take.");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item==0){
			    		exportAreas_Dropbox();
			    	}
			    }
			});
			dialog = builder.create();	
		}
		else if(id==DIALOG_EXPORT_SINGLE){
			// Item 0 means SD card, 1 Dropbox and 2 Email. Each branch shows an indeterminate,
			// non-cancelable progress dialog, clears its stop flag, sets its running flag and
			// starts its worker with the area at selectedAreaIndex.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Export area (KML)");
			final CharSequence[] items = {"SD card", "Dropbox", "Email"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	
			    	if (item == 0){
			    		try{
							// Skips the export while the index is still -1 or the adapter list is
							// empty. Exceptions while starting are swallowed, and the chooser is
							// cancelled either way.
							if(selectedAreaIndex>=0 && area_adapter.items.size()>0){
								progressDialog = ProgressDialog.show(getInstance(), "Exporting area", "Exporting to SD card \n(/GPSExport/Areas) \n\n  Please wait..  ", true, false);
								stopExportingSingleArea_Thread = false;
								isExportingSingleArea = true;
								exportSingleArea_Thread = new ExportSingleAreaThread(ara.get(selectedAreaIndex));
								exportSingleArea_Thread.start();
							}
			    		}
			    		catch(Exception e){
			    		}
			    		dialog.cancel();
			    	}
			    	else if(item == 1){
			    		try{
							if(selectedAreaIndex>=0 && area_adapter.items.size()>0){
								// Shows the SD card text because the Dropbox path also writes the
								// KML file to that folder first.
								progressDialog = ProgressDialog.show(getInstance(), "Exporting area", "Exporting to SD card \n(/GPSExport/Areas) \n\n  Please wait..  ", true, false);
								stopExportingSingleArea_DropboxThread = false;
								isExportingSingleArea_Dropbox = true;
								exportSingleArea_DropboxThread = new ExportSingleArea_DropboxThread(ara.get(selectedAreaIndex));
								exportSingleArea_DropboxThread.start();
							}
			    		}
			    		catch(Exception e){
			    		}
			    		dialog.cancel();
			    	}
			    	else if(item == 2){
			    		try{
							if(selectedAreaIndex>=0 && area_adapter.items.size()>0){
								progressDialog = ProgressDialog.show(getInstance(), "Exporting area and email", "Exporting to SD card \n(/GPSExport/Areas) \n\n  Please wait..  ", true, false);
								stopExportingSingleAreaAndEmail_Thread = false;
								isExportingSingleAreaAndEmail = true;
								exportSingleAreaAndEmail_Thread = new ExportSingleAreaAndEmailThread(ara.get(selectedAreaIndex));
								exportSingleAreaAndEmail_Thread.start();
							}
			    		}
			    		catch(Exception e){
			    		}
			    		dialog.cancel();
			    	}
			    }
			});
			
			dialog = builder.create();
			// Back closes the chooser and reports the key as handled.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean handled = false;
			        if (keyCode == KeyEvent.KEYCODE_BACK) { 
			        	dialog.cancel();
			            handled = true;
			        }
			        return handled;
				}
			});
		}
		return dialog;		
	}
	

	/**
	 * The database is updated first, and the row is removed from ara only on success. It is
	 * removed by areaIndex, which the DELETE_ID context item sets to the row position, so that
	 * position must still match the row in ara.
	 */
	public void deleteAreaProc(AreaData selectedAreaData){
		boolean deleted = DataBaseInterface.deleteArea(dataBase, selectedAreaData);
		if(deleted){
			ara.remove(selectedAreaData.areaIndex);
			area_adapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The in-memory list is cleared only after the database delete reports success.
	 */
	public void deleteAllAreasProc(){
		boolean deleted = DataBaseInterface.deleteAllAreas(dataBase);
		if(deleted){
			ara.clear();
			area_adapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    menu.clear();
	    SubMenu subMenu1 = menu.addSubMenu(0, 0, 0, "Import / Export (KML)");
		subMenu1.setIcon(android.R.drawable.ic_menu_more);
		subMenu1.add(0, ImportAreas_SDCard, Menu.NONE,"Import from SD card").setIcon(R.drawable.file_import);
		subMenu1.add(0, ImportAreas_Dropbox, Menu.NONE,"Import from Dropbox").setIcon(R.drawable.dropbox);
		subMenu1.add(0, ExportAreas_SDCard, Menu.NONE," Export to SD card ").setIcon(R.drawable.file_export);
		subMenu1.add(0, ExportAreas_Dropbox, Menu.NONE," Export to Dropbox ").setIcon(R.drawable.dropbox);
		MenuItem menuItem = menu.add(0, DeleteAll, Menu.NONE, " Delete all ");
		menuItem.setIcon(R.drawable.edit_delete);
		menuItem.setEnabled(ara.size()>0);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == ImportAreas_SDCard){
			Intent intent = new Intent(getInstance(), ImportAreasSDCard_Activity.class);
            startActivityForResult(intent, IMPORT_SDCARD);
		}
		else if(item.getItemId() == ImportAreas_Dropbox){
			Intent intent = new Intent(getInstance(), ImportAreasDropbox_Activity.class);
            startActivityForResult(intent, IMPORT_DROPBOX);
		}
		else if(item.getItemId() == ExportAreas_SDCard){
			if(ara.size()==0){
				Toast.makeText(getApplicationContext(), "Nothing to export!", Toast.LENGTH_SHORT).show();
			}
			else showDialog(DIALOG_EXPORT_AREAS_QUESTION);
		}
		else if(item.getItemId() == ExportAreas_Dropbox){
			if(ara.size()==0){
				Toast.makeText(getApplicationContext(), "Nothing to export!", Toast.LENGTH_SHORT).show();
			}
			else showDialog(DIALOG_EXPORT_AREAS_QUESTION2);
		}
		else if(item.getItemId() == DeleteAll){
			if(ara.size()!=0) showDialog(DIALOG_DELETE_ALL_AREAS_QUESTION);
		}
		else{
			return false;
		}
		return true;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, SHOW_IN_GMAP,Menu.NONE, "Show in google map");
		menu.add(0, EDIT_ID,Menu.NONE, "Info / Edit");
		menu.add(0, EXPORT_ID,Menu.NONE, "Export area");
		menu.add(0, DELETE_ID,Menu.NONE, "Delete");
		menu.add(0, CANCEL_ID,Menu.NONE, "Cancel");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()){
			case DELETE_ID:
				selectedAreaData = ara.get(info.position);
				// Stored on the area so deleteAreaProc knows which row of ara to remove.
				selectedAreaData.areaIndex = info.position;
				showDialog(DIALOG_DELETE_AREA_QUESTION);
				result = true;
				break;
			case SHOW_IN_GMAP:
				selectedAreaData = ara.get(info.position);
				// CLEAR_TOP plus finish means this list is closed once the map opens.
				Intent intent = new Intent(this, GMapActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("AreaData", selectedAreaData);
				startActivity(intent);
				finish();
				result = true;
				break;
			case EDIT_ID:
				showEditAreaScreen(ara.get(info.position));
				result = true;
				break;
			
			case EXPORT_ID:
				// Only the index is kept; the export chooser resolves it against ara when an
				// option is clicked.
				selectedAreaIndex = info.position;
				showDialog(DIALOG_EXPORT_SINGLE);
				result = true;
				break;
				
			case CANCEL_ID:
				result = super.onContextItemSelected(item);
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}
	
	/**
	 * The result comes back to onActivityResult under EDIT_AREA_CODE.
	 */
	private void showEditAreaScreen(AreaData areaData){
		Intent intent = new Intent(getInstance(), InfoEditAreaActivity.class);
		intent.putExtra("AreaData", areaData);
		startActivityForResult(intent, EDIT_AREA_CODE);				
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  if (requestCode == EDIT_AREA_CODE) {
	      if (resultCode == RESULT_OK) {
	    	  Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
	    	  showAreas();
	    	  area_adapter.notifyDataSetChanged();
	      }
	  }
	  else if (requestCode == IMPORT_SDCARD) {
	      if (resultCode == RESULT_OK) {
	    	  showAreas();
	    	  area_adapter.notifyDataSetChanged();
	      }
	  }
	  else if (requestCode == IMPORT_DROPBOX) {
	      if (resultCode == RESULT_OK) {
	    	  showAreas();
	    	  area_adapter.notifyDataSetChanged();
	      }
	  }
	}
	
	private void importAreas(){
		// The dialog is indeterminate and not cancelable, so back does not close it. The key
		// listener instead raises the stop flags and returns false, leaving the dialog's own
		// handling in place. Message 0 at the end of importAreasProc dismisses it.
		progressDialog = ProgressDialog.show(this, "Importing areas", "Importing from SD card \n(/GPSExport/Areas) \n\n  Please wait..  ", true, false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					stopThreads();
				}
				return false;
			}
		});
		
		// The stop flag is cleared so an earlier stop does not end this run at once. The running
		// flag is set before start so stopThreads can see the thread.
		stopImportingAreas_Thread = false;
        isImportingAreas = true;
        importAreas_Thread = new ImportAreasThread();
        importAreas_Thread.start();
	}
	
	/**
	 * Runs on ImportAreasThread. Messages are sent in this order: any -1, then 5 if something was
	 * saved (or 10 after a 2 s pause), then 0.
	 */
	public void importAreasProc(){
		boolean anyImported = false;
		// Names are checked against a copy that also takes this run's areas. ara is the adapter's
		// list, so the new rows reach it on the UI thread.
		ArrayList<AreaData> areas = new ArrayList<AreaData>(ara);
		try{
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File (sdCard.getAbsolutePath() + "/GPSExport" + "/Areas");
			
			// listFiles gives null when the folder is missing or unreadable. Reading length on
			// null throws, and the outer catch sends -1. The finally then waits 2 s and sends 10
			// and 0, so the user sees Error followed by "No area is imported!".
			File[] filelist = dir.listFiles();
	
		    for (int i = 0; i < filelist.length; i++){
		    	// Checked before each file. The return still runs the finally block, so the
		    	// outcome toast and the dismiss are still sent.
		    	if(stopImportingAreas_Thread) return;
		    	
		      File file = filelist[i];
		      if (file.isFile()){
		    	  String fileName = file.getName();
		    	  
		    	  // Cuts at the first ".kml" in any case: "Field.KML" becomes "Field" and
		    	  // "a.kml.bak" becomes "a". Names without ".kml" are compared whole and still
		    	  // tried as KML.
		    	  int indexKML = fileName.toLowerCase().indexOf(".kml");
		    	  if(indexKML>=0){
		    		  fileName = fileName.substring(0, indexKML);
		    	  }
		        // Files named like an existing area are skipped
		        boolean existArea = false;
		        for(int j = 0; j<areas.size(); j++){
		        	AreaData ad = areas.get(j);
		        	// Both sides are trimmed, but the comparison is case-sensitive, so "farm" does
		        	// not block "Farm".
		        	if(ad.areaName.trim().equals(fileName.trim())){
		        		existArea = true;
		        		break;
		        	}
		        }
		        if(!existArea){
		          try{
			        // Each file has its own try, so a file that fails to parse or save is skipped
			        // and the loop moves on.
			        AreaData areaData = KMLUtility.ImportAreaFromKmlFile(file);
			        if(areaData != null){
			    	     // Surface and perimeter are recomputed from the imported data when either
			    	     // is zero or negative.
			    	     if(areaData.perimeter<=0 || areaData.surface<=0) areaData = Utility.getSurfaceAndPerimeterFromData(areaData);
			    	     if(areaData.markerPoints.size()>0){
			    	    	  // The suffix comes from one pass over the categories in stored
			    	    	  // order. With categories "Farm" then "Farm(1)", the pass matches
			    	    	  // "Farm" (counter 1), then "Farm(1)" (counter 2), so the new
			    	    	  // category is "Farm(2)".
			    	    	  ArrayList<LocationCategory> categories = DataBaseInterface.getLocationCategories(dataBase);
			    	    	  
			    	    	  int nameCounter = 0;
			    	    	  for(int j = 0; j<categories.size(); j++){
			    	    		  String currentName = areaData.areaName;
			    	    		  if(nameCounter>0) currentName+="("+nameCounter+")";
			    	    		  if(categories.get(j).categoryName.equals(currentName)){
			    	    			  nameCounter++;
			    	    		  }
			    	    	  }
			    	    	  
			    	    	  String cName = areaData.areaName;
			    	    	  if(nameCounter>0) cName+="("+nameCounter+")";
			    	    	  
			    	    	  long cID = DataBaseInterface.addLocationCategoryToDB(dataBase, cName, "");
			    	    	  // A negative id from the insert is replaced by 0 before it is
			    	    	  // stamped on every marker.
			    	    	  if(cID<0) cID = 0;
			    	    	  for(int j = 0; j<areaData.markerPoints.size(); j++){
			    	    	  	areaData.markerPoints.get(j).classID = cID;
			    	    	  }
			    	    	DataBaseInterface.saveLocations(dataBase, areaData.markerPoints, 0);
			    	     }
			    	    boolean saved = DataBaseInterface.saveArea(dataBase, areaData);
			    		  if(saved){
			    			  anyImported = true;
			    			  areas.add(areaData);
			    			  final AreaData importedArea = areaData;
			    			  handler.post(new Runnable() {
			    				  public void run() {
			    					  ara.add(importedArea);
			    					  area_adapter.notifyDataSetChanged();
			    				  }
			    			  });
			    		  }
			         }
		          }
		          catch(Exception e){
		          }
		        }
		      }
		    }
		}
	    catch(Exception e){
	    	// Reached when the whole listing fails, for example when the folder is missing.
	    	handler.sendEmptyMessage(-1);
	    }
		finally{
			// The outcome message is queued before message 0, so the toast is shown and the dialog
			// is dismissed last. Rows posted during the loop reach ara before message 5 refreshes
			// the adapter.
			if(anyImported){
				handler.sendEmptyMessage(5);
			}
			else{
				try{
					Thread.sleep(2000);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(10);
			}		
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Same setup as importAreas: a non-cancelable dialog whose back key raises the stop flags,
	 * then the flags are reset and the worker is started.
	 */
	private void exportAreas_SDCard(){
		progressDialog = ProgressDialog.show(this, "Exporting areas", "Exporting to SD card \n(/GPSExport/Areas) \n\n  Please wait..  ", true, false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					stopThreads();
				}
				return false;
			}
		});
		
		stopExportingAreasSDCard_Thread = false;
        isExportingAreas_SDCard = true;
        exportAreasSDCard_Thread = new ExportAreasSDCard_Thread();
        exportAreasSDCard_Thread.start();
	}
	
	/**
	 * Runs on ExportAreasSDCard_Thread. Each area's polygon points and markers are loaded from the
	 * database into the AreaData object held in ara. The stop flag is tested in the loop
	 * condition, so stopping ends the loop and the finally still runs.
	 */
	public void exportAllAreasToSDCard_Proc(){
		boolean anyOK = false;
		try{
			for(int i = 0; i<ara.size() && !stopExportingAreasSDCard_Thread; i++){
				AreaData areaData = ara.get(i);
				ArrayList<LocationData> locationPoints = DataBaseInterface.getAreaLocationPoints(dataBase, areaData.areaID);
				ArrayList<LocationPointData> areaMarkers = DataBaseInterface.getAreaMarkers(dataBase, areaData.areaID);
				if(locationPoints!=null && locationPoints.size()>0){
					areaData.areaLocations = locationPoints;
					areaData.markerPoints = areaMarkers;
					try{
						String kmlData = KMLUtility.writeAreaPolygonToXml(areaData);
						
						String filename = "";
						filename+=ara.get(i).areaName;
						File sdCard = Environment.getExternalStorageDirectory();
						File dir = new File (sdCard.getAbsolutePath() + "/GPSExport" + "/Areas");
						// Creates /GPSExport/Areas if it does not exist yet.
						dir.mkdirs();
						File file = new File(dir, filename+".kml");
						// Find a free name by appending "(n)"
						if(file.exists()){
							// With "Farm.kml" and "Farm(1).kml" present, counter 1 is taken, and
							// counter 2 gives "Farm(2).kml".
							int counter = 1;
							while(true)
							{
								file = new File(dir, filename+"("+counter+")"+".kml");
								if(!file.exists()) break;
								counter++;
							}
						}
						// A failed save sends -1 and moves to the next area. anyOK is set only
						// after a save succeeds.
						if(!KMLUtility.saveFileToExternalStorage(file, kmlData)){
							handler.sendEmptyMessage(-1);
							continue;
						}
						anyOK = true;
					}
					catch(Exception e){
						handler.sendEmptyMessage(-1);
					}
				}
				else{
					// Areas with no stored polygon points cannot be written and count as errors.
					handler.sendEmptyMessage(-1);
				}
			}
		}
	    catch(Exception e){
	    	handler.sendEmptyMessage(-1);
	    }
		finally{
			// Message 0 dismisses the dialog first. Message 1 with an empty name then shows the
			// folder-only success toast, after any -1 toasts queued during the loop.
			handler.sendEmptyMessage(0);
		    
		    if(anyOK){
		    	Message mess = new Message();
				mess.what = 1;
				mess.obj = "";
				handler.sendMessage(mess);
		    }
		}
	}

	private void exportAreas_Dropbox(){
		progressDialog = ProgressDialog.show(this, "Exporting areas", "Exporting to SD card \n(/GPSExport/Areas) \n\n  Please wait..  ", true, false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					stopThreads();
				}
				return false;
			}
		});
		
		stopExportingAreas_DropboxThread = false;
        isExportingAreasDropbox = true;
        exportAreas_DropboxThread = new ExportAreas_DropboxThread();
        exportAreas_DropboxThread.start();
	}
	
	/**
	 * Runs on ExportAreas_DropboxThread. numOfAreas is read once at the start. A stop returns from
	 * inside the try, so the finally still runs and starts DropBoxActivity with the files written
	 * so far, if any.
	 */
	public void exportAllAreasProc_Dropbox(){
		boolean anyOK = false;
		ArrayList<FileData> files = new ArrayList<FileData>();
		try{
			for(int i = 0, numOfAreas = ara.size(); i<numOfAreas; i++){
				if(stopExportingAreas_DropboxThread) return;
				
				AreaData areaData = ara.get(i);
				ArrayList<LocationData> locationPoints = DataBaseInterface.getAreaLocationPoints(dataBase, areaData.areaID);
				ArrayList<LocationPointData> areaMarkers = DataBaseInterface.getAreaMarkers(dataBase, areaData.areaID);
				if(locationPoints!=null && locationPoints.size()>0){
					areaData.areaLocations = locationPoints;
					areaData.markerPoints = areaMarkers;
					try{
						
						String kmlData = KMLUtility.writeAreaPolygonToXml(areaData);
						
						String fileName = "";
						fileName+=areaData.areaName;
						File sdCard = Environment.getExternalStorageDirectory();
						File dir = new File (sdCard.getAbsolutePath() + "/GPSExport" + "/Areas");
						dir.mkdirs();
						File file = new File(dir, fileName+".kml");
						if(file.exists()){
							int counter = 1;
							while(true)
							{
								file = new File(dir, fileName+"("+counter+")"+".kml");
								// Unlike the other exports, the search stops at counter 10000 and
								// uses that name even if the file exists.
								if(!file.exists() || counter>=10000) break;
								counter++;
							}
						}
						if(!KMLUtility.saveFileToExternalStorage(file, kmlData)){
							handler.sendEmptyMessage(-1);
							continue;
						}
						anyOK = true;
						
						String filePath = file.getAbsolutePath();
						// fileName is the area name plus ".kml", not the numbered name the file
						// may have received; filePath holds the file actually written.
						fileName+=".kml";
						FileData fd = new FileData();
				    	fd.filePath=filePath;
				    	fd.fileName=fileName;
				    	fd.fileSize=file.length();
				    	files.add(fd);
					}
					catch(Exception e){
						handler.sendEmptyMessage(-1);
					}
				}
				else {
					handler.sendEmptyMessage(-1);
				}
			}		
		}
	    catch(Exception e)
	    {
	    	handler.sendEmptyMessage(-1);
	    }
	    finally{
	    	handler.sendEmptyMessage(0);
	    		
	    	// The success toast is queued first. DropBoxActivity is then started from this worker
	    	// thread with UploadType 2 and the collected FileData list.
	    	if(anyOK){
	    		Message mess = new Message();
       			mess.what = 1;
       			mess.obj = "";
       			handler.sendMessage(mess);
	    		
		        Intent intent = new Intent(this, DropBoxActivity.class);
		        intent.putExtra("UploadType", 2); // to upload files
		        intent.putExtra("FilesToUpload", files);
		        startActivity(intent);
	    	}
	    }
	}
	
	/**
	 * A null area only dismisses the progress dialog. The stop flag is checked once, after the KML
	 * is built and before the file is written. On success the written file's name is sent as the
	 * message text.
	 */
	public void exportAreaToKML(AreaData selectedAreaData){
		if(selectedAreaData==null){
			handler.sendEmptyMessage(0);
			return;
		}
		try{
			ArrayList<LocationData> locationPoints = DataBaseInterface.getAreaLocationPoints(dataBase, selectedAreaData.areaID);
			ArrayList<LocationPointData> areaMarkers = DataBaseInterface.getAreaMarkers(dataBase, selectedAreaData.areaID);
			if(locationPoints!=null && locationPoints.size()>0){
				selectedAreaData.areaLocations = locationPoints;
				selectedAreaData.markerPoints = areaMarkers;
				try{
					String kmlData = KMLUtility.writeAreaPolygonToXml(selectedAreaData);
					
					if(stopExportingSingleArea_Thread) return;
					
					String filename = "";
					filename+=selectedAreaData.areaName;
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File (sdCard.getAbsolutePath() + "/GPSExport" + "/Areas");
					dir.mkdirs();
					File file = new File(dir, filename+".kml");
					if(file.exists()){
						int counter = 1;
						while(true)
						{
							file = new File(dir, filename+"("+counter+")"+".kml");
							if(!file.exists()) break;
							counter++;
						}
					}
					boolean saved = KMLUtility.saveFileToExternalStorage(file, kmlData);
					if(saved){
						Message mess = new Message();
						mess.what = 1;
						mess.obj = file.getName();
						handler.sendMessage(mess);
					}
					else{
						handler.sendEmptyMessage(-1);
						// After a failed save, a separate "not mounted" toast follows the Error
						// toast when external storage is not in the MEDIA_MOUNTED state.
						if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
							handler.sendEmptyMessage(22);
						}
					}
				}
				catch(Exception e){
					handler.sendEmptyMessage(-1);
				}
			}
			else {
				handler.sendEmptyMessage(-1);
			}
		}
	    catch(Exception e){
	    	handler.sendEmptyMessage(-1);
	    }
		finally{
		    handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Runs on ExportSingleAreaAndEmailThread. There is no inner try, so any failure reaches the
	 * outer catch. The stop check and the early returns still run the finally, which sends 0.
	 */
	public void exportAreaToKMLAndEMail(AreaData selectedAreaData){
		if(selectedAreaData==null){
			handler.sendEmptyMessage(0);
			return;
		}
		try{
			ArrayList<LocationData> locationPoints = DataBaseInterface.getAreaLocationPoints(dataBase, selectedAreaData.areaID);
			ArrayList<LocationPointData> areaMarkers = DataBaseInterface.getAreaMarkers(dataBase, selectedAreaData.areaID);
			if(locationPoints!=null && locationPoints.size()>0){
				selectedAreaData.areaLocations = locationPoints;
				selectedAreaData.markerPoints = areaMarkers;
				
				String kmlData = KMLUtility.writeAreaPolygonToXml(selectedAreaData);
				
				if(stopExportingSingleAreaAndEmail_Thread) return;
				
				String filename = "";
				filename+=selectedAreaData.areaName;
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File (sdCard.getAbsolutePath() + "/GPSExport" + "/Areas");
				dir.mkdirs();
				File file = new File(dir, filename+".kml");
				if(file.exists()){
					int counter = 1;
					while(true)
					{
						file = new File(dir, filename+"("+counter+")"+".kml");
						if(!file.exists()) break;
						counter++;
					}
				}
				if(!KMLUtility.saveFileToExternalStorage(file, kmlData)){
					handler.sendEmptyMessage(-1);
					return;
				}
				
				String filePath = "file://"+file.getAbsolutePath();
				
				// The success toast is queued before the email is handed off.
				handler.sendEmptyMessage(2);
				Utility.sendEmail(this, "Area: "+selectedAreaData.areaName, "Area - KML file", filePath);		        
			}
			else {
				handler.sendEmptyMessage(-1);
			}
		}
	    catch(Exception e){
	    	handler.sendEmptyMessage(-1);
	    }
		finally{
		    handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Runs on ExportSingleArea_DropboxThread. It writes the KML file like exportAreaToKML, then
	 * starts DropBoxActivity with a one-entry upload list.
	 */
	public void exportAreaToKML_Dropbox(AreaData selectedAreaData){
		if(selectedAreaData==null){
			handler.sendEmptyMessage(0);
			return;
		}
		try{
			ArrayList<LocationData> locationPoints = DataBaseInterface.getAreaLocationPoints(dataBase, selectedAreaData.areaID);
			ArrayList<LocationPointData> areaMarkers = DataBaseInterface.getAreaMarkers(dataBase, selectedAreaData.areaID);
			if(locationPoints!=null && locationPoints.size()>0){
				selectedAreaData.areaLocations = locationPoints;
				selectedAreaData.markerPoints = areaMarkers;
				
				String kmlData = KMLUtility.writeAreaPolygonToXml(selectedAreaData);
				
				if(stopExportingSingleArea_DropboxThread) return;
				
				String fileName = "";
				fileName+=selectedAreaData.areaName;
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File (sdCard.getAbsolutePath() + "/GPSExport" + "/Areas");
				dir.mkdirs();
				File file = new File(dir, fileName+".kml");
				if(file.exists()){
					int counter = 1;
					while(true)
					{
						file = new File(dir, fileName+"("+counter+")"+".kml");
						if(!file.exists()) break;
						counter++;
					}
				}
				if(!KMLUtility.saveFileToExternalStorage(file, kmlData)){
					handler.sendEmptyMessage(-1);
					return;
				}
				// Queued before DropBoxActivity starts; message 0 in the finally dismisses the
				// progress dialog.
				handler.sendEmptyMessage(2);
				String filePath = file.getAbsolutePath();
		        Intent intent = new Intent(this, DropBoxActivity.class);
		        fileName+=".kml";
		        intent.putExtra("UploadType", 2); // to upload files
		        ArrayList<FileData> files = new ArrayList<FileData>();
		    	FileData fd = new FileData();
		    	fd.filePath=filePath;
		    	fd.fileName=fileName;
		    	fd.fileSize=file.length();
		    	files.add(fd);
		        intent.putExtra("FilesToUpload", files);
		        startActivity(intent);
		        
			}
			else {
				handler.sendEmptyMessage(-1);
			}
		}
	    catch(Exception e){
	    	handler.sendEmptyMessage(-1);
	    }
		finally{
		    handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * State for the three single-area workers, in the same roles as the fields near the top.
	 * stopThreads reads these flags as well.
	 */
	private ExportSingleAreaThread exportSingleArea_Thread;    
    private volatile boolean isExportingSingleArea = false;
    private volatile boolean stopExportingSingleArea_Thread = false;
    
    private ExportSingleAreaAndEmailThread exportSingleAreaAndEmail_Thread;    
    private volatile boolean isExportingSingleAreaAndEmail = false;
    private volatile boolean stopExportingSingleAreaAndEmail_Thread = false;
    
    private ExportSingleArea_DropboxThread exportSingleArea_DropboxThread;    
    private volatile boolean isExportingSingleArea_Dropbox = false;
    private volatile boolean stopExportingSingleArea_DropboxThread = false;
    
	/**
	 * Holds the area chosen when the thread was created, so a later change of selection does not
	 * affect this export. The finally clears the running flag even if the export throws.
	 */
	private class ExportSingleAreaThread extends Thread{
		private AreaData areaData;
		public ExportSingleAreaThread(AreaData areaData){
			this.areaData = areaData;
		}
    	@Override
        public void run() {
    		try{
    			exportAreaToKML(areaData);
    		}
    		finally{
    			isExportingSingleArea = false;
    		}
		}
	}
	/**
	 * Same shape as ExportSingleAreaThread, running the export-and-email path.
	 */
	private class ExportSingleAreaAndEmailThread extends Thread{
		private AreaData areaData;
		public ExportSingleAreaAndEmailThread(AreaData areaData){
			this.areaData = areaData;
		}
    	@Override
        public void run() {
    		try{
    			exportAreaToKMLAndEMail(areaData);
    		}
    		finally{
    			isExportingSingleAreaAndEmail = false;
    		}
		}
	}
	
	/**
	 * Same shape as ExportSingleAreaThread, running the single-area Dropbox path.
	 */
	private class ExportSingleArea_DropboxThread extends Thread{
		private AreaData areaData;
		public ExportSingleArea_DropboxThread(AreaData areaData){
			this.areaData = areaData;
		}
    	@Override
        public void run() {
    		try{
    			exportAreaToKML_Dropbox(areaData);
    		}
    		finally{
    			isExportingSingleArea_Dropbox = false;
    		}
		}
	}
	
	/**
	 * Takes no arguments; the areas are read from ara while the thread runs.
	 */
	private class ExportAreasSDCard_Thread extends Thread{
		public ExportAreasSDCard_Thread(){
		}
    @Override
    public void run() {
		try{
			exportAllAreasToSDCard_Proc();
		}
		finally{
			isExportingAreas_SDCard = false;
		}
	}
	}
	
	/**
	 * Takes no arguments, reads ara while running, and clears isExportingAreasDropbox when done.
	 */
	private class ExportAreas_DropboxThread extends Thread{
		public ExportAreas_DropboxThread(){
		}
    @Override
    public void run() {
		try{
			exportAllAreasProc_Dropbox();
		}
		finally{
			isExportingAreasDropbox = false;
		}
	}
	}
	
	/**
	 * Clears isImportingAreas in its finally, even if importAreasProc throws, so stopThreads does
	 * not wait on a finished import.
	 */
	private class ImportAreasThread extends Thread{
		public ImportAreasThread(){
		}
    @Override
    public void run() {
		try{
			importAreasProc();
		}
		finally{
			isImportingAreas = false;
		}
	}
	}
    
    /**
     * Created during activity construction on the UI thread, so messages from workers run there in
     * the order they were sent. Codes: 0 dismisses the progress dialog; 1, 2, 5, 10 and 22 show
     * outcome toasts; -1 shows Error.
     */
    private Handler handler = new Handler() 
    {
    	@Override
		public void handleMessage(Message msg) 
    	{
    		if(msg.what==0){
    			if(progressDialog!=null) progressDialog.dismiss();
    		}
    		else if(msg.what==1){
    			// The bulk exports send an empty string here, and the toast names the folder; the
    			// single-area export sends the written file's name.
    			String filename = (String)msg.obj;
    			// msg.obj must be a String. With "" the toast reads "(/GPSExport/Areas)"; with
    			// "Farm(1).kml" it reads "(/GPSExport/Areas/Farm(1).kml)".
    			Toast.makeText(getApplicationContext(), "Successsfully exported to SD card (/GPSExport/Areas"+(filename.length()>0 ? "/"+filename : "")+")", Toast.LENGTH_LONG).show();
    		}
    		else if(msg.what==2){
    			Toast.makeText(getApplicationContext(), "Successsfully exported!", Toast.LENGTH_SHORT).show();
    		}
    		else if(msg.what==3){
    			Toast.makeText(getApplicationContext(), "Exported to KML.", Toast.LENGTH_SHORT).show();
    		}
    		else if(msg.what==5){
    			Toast.makeText(getApplicationContext(), "Successsfully imported from SD card (/GPSExport/Areas)", Toast.LENGTH_SHORT).show();
    			// Rows were already appended by the runnables posted during the import; this
    			// refresh follows them in the queue.
    			area_adapter.notifyDataSetChanged();
    		}
    		else if(msg.what==10){
    			Toast.makeText(getApplicationContext(), "No area is imported!", Toast.LENGTH_SHORT).show();
    		}
    		else if(msg.what==22){
				Toast.makeText(getApplicationContext(), "External storage is not mounted!", Toast.LENGTH_SHORT).show();
			}
    		else if(msg.what==-1)
    		{
    			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
    		}
    	}
    };
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the workers, which can block for up to 5 s per running worker, then closes
		// the list. Returning true consumes the key.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			stopThreads();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

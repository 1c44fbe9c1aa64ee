/*
 * Lists the routes saved in the SQLite database and returns a tapped route to the caller. It also
 * offers per-route and bulk actions: map view, edit, delete, and KML import or export through the
 * /GPSExport/Paths folder on external storage, optionally handed on to email or DropBoxActivity.
 * Menu and dialog callbacks on the UI thread check the choice, show a progress dialog and start
 * one of six worker threads, each paired with a volatile running flag and a volatile stop flag.
 * Workers read and write the shared routes list and database and report back only through the
 * handler, where code 0 dismisses the progress dialog. stopThreads raises every stop flag and
 * waits for live workers, and onDestroy calls it before closing the database.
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

public class ViewRoutesActivity extends Activity
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each value has to be
	 * distinct.
	 */
	public static final int DIALOG_DELETE_ALL_ROUTES_QUESTION = 1;
	public static final int DIALOG_DELETE_ROUTE_QUESTION = 2;
	public static final int DIALOG_IMPORT_ROUTES_QUESTION = 3;
	public static final int DIALOG_EXPORT_ROUTES_QUESTION = 4;
	public static final int DIALOG_EXPORT_ROUTES_QUESTION2 = 5;
	public static final int DIALOG_EXPORT_SINGLE = 6;
	
	/**
	 * Handed to route_adapter, so positions in this list are the positions the click and context
	 * handlers receive; worker threads read it and the import worker appends to it.
	 */
	private ArrayList<RouteData> routes = new ArrayList<RouteData>();
	private SQLiteDatabase dataBase;
	private DataBaseInterface databaseInterface;
	private ListView listViewRoutes;
	private RouteAdapter route_adapter;
	
	/**
	 * Route last chosen by a click, a map request or Delete; the delete dialog reads it only when
	 * Yes is clicked.
	 */
	private RouteData selectedRouteData;
	/**
	 * Only one progress dialog is tracked; each new operation replaces the reference, and handler
	 * code 0 dismisses whichever one is current.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Worker references are kept so stopThreads can join them; each is replaced on every new
	 * start.
	 */
	private ImportRoutesThread importRoutes_Thread;
	private ExportRoutesThread exportRoutes_Thread;
	private ExportRoutes_DropboxThread exportRoutes_DropboxThread;
	private ExportSingleRouteThread exportSingleRoute_Thread;
	private ExportSingleRouteAndEmailThread exportSingleRouteAndEmail_Thread;
	private ExportSingleRoute_DropboxThread exportSingleRoute_DropboxThread;
	
	/**
	 * Context-menu item ids; they share values with the options-menu ids below, which does not
	 * clash because the two menus are dispatched to different callbacks.
	 */
	private static final int SHOW_IN_GMAP = Menu.FIRST;
	/**
	 * Request code for InfoEditRouteActivity, distinct from IMPORT_SDCARD (2) and IMPORT_DROPBOX
	 * (3) so onActivityResult can tell the three results apart.
	 */
	private static final int EDIT_ROUTE_CODE = 1;
	private static final int EDIT_ID = Menu.FIRST + 1;
    private static final int EXPORT_ID = Menu.FIRST + 2;
    private static final int DELETE_ID = Menu.FIRST + 3;
    private static final int CANCEL_ID = Menu.FIRST + 4;
    /**
     * Options-menu item ids 1 to 5: the four import/export submenu entries and Delete all.
     */
    private static final int DeleteAll = 5;
    private static final int ImportRoutes_SDCard = 1;
    private static final int ImportRoutes_Dropbox = 2;
    private static final int IMPORT_SDCARD = 2;
    private static final int IMPORT_DROPBOX = 3;
    private static final int ExportRoutes_SDCard = 3;
    private static final int ExportRoutes_Dropbox = 4;
    
    /**
     * Each running flag is set just before its worker starts and cleared in the worker's finally,
     * so stopThreads joins only live workers; each stop flag is polled by its worker and reset to
     * false before every new start. Volatile makes a write on one thread visible to the other.
     */
    private volatile boolean isImportingRoutes = false;
	private volatile boolean stopImportingRoutes_Thread = false;
	private volatile boolean isExportingRoutes = false;
	private volatile boolean stopExportingRoutes_Thread = false;
	private volatile boolean isExportingRoutesDropbox = false;
	private volatile boolean stopExportingRoutes_DropboxThread = false;
	private volatile boolean isExportingSingleRoute = false;
	private volatile boolean stopExportingSingleRoute_Thread = false;
	private volatile boolean isExportingSingleRouteAndEmail = false;
	private volatile boolean stopExportingSingleRouteAndEmail_Thread = false;
	
	private volatile boolean isExportingSingleRoute_Dropbox = false;
	private volatile boolean stopExportingSingleRoute_DropboxThread = false;
	
	/**
	 * Created while the activity is constructed, so it is bound to the UI thread. Worker threads
	 * post here to touch toasts, dialogs and the adapter. Codes: 0 dismiss progress, 1 exported
	 * (obj is the file name, or empty for the folder), 2 and 3 exported, 4 imported, 10 nothing
	 * imported, 22 storage not mounted, -1 error. Unknown codes are ignored.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Any exception thrown while handling a message, including one from a toast or a
			// dismiss, is swallowed so a single message cannot take down the UI thread.
			try
			{
				if(msg.what== 0)
				{
					//dismiss progress dialog
					if (progressDialog!= null)
						progressDialog.dismiss();
				}
				else
				{
					if(msg.what== 1)
					{
						//export route to kml
						String filename = (String) msg.obj;
						// For code 1 the obj must be a String; an empty one names only the folder,
						// while Trip(1).kml gives /GPSExport/Paths/Trip(1).kml.
						Toast.makeText(getApplicationContext(),
								"Successfully exported to SD card (/GPSExport/Paths" + (filename.length() > 0 ? "/" + filename : "") + ")",
								Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						if(msg.what== 2)
						{
							//export route to KML
							Toast.makeText(getApplicationContext(),
									"Successfully exported!", Toast.LENGTH_SHORT)
									.show();
						}
						else
						{
							if(msg.what== 3)
							{
								Toast.makeText(getApplicationContext(),
										"Exported to KML.", Toast.LENGTH_SHORT)
										.show();
							}
							else
							{
								if (msg.what== 4)
								{
									Toast.makeText(
											getApplicationContext(),
											"Successfully imported from SD card (/GPSExport/Paths)",
											Toast.LENGTH_SHORT)
											.show();
									// Routes that the import worker appended to the list become
									// visible only through this call.
									route_adapter.notifyDataSetChanged();
								} 
								else
								{
									if (msg.what== 10)
									{
										Toast.makeText(getApplicationContext(),
												"No route is imported!",
												Toast.LENGTH_SHORT).show();
									}
									else
									{
										if (msg.what== 22)
										{
											Toast.makeText(
													getApplicationContext(),
													"External storage is not mounted!",
													Toast.LENGTH_SHORT)
													.show();
										} 
										else
										{
											if (msg.what== -1)
											{
												Toast.makeText(
														getApplicationContext(),
														"Error",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								}
							}
						}
					}
				}	
			}
			catch(Exception ex)
			{}
		}				
	};
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int sdk = -1;
		try
		{
			// Build.VERSION.SDK is a string; if parsing fails, sdk stays -1 and the pre-11 branch
			// below is taken.
			sdk = new Integer(Build.VERSION.SDK).intValue();
		}
		catch(Exception ex)
		{}
		
		if(sdk<11)
		{
			// A window feature has to be requested before any content is set, which is why this
			// precedes showRoutes and its setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
			
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
        //access to data base
		databaseInterface = new DataBaseInterface(this);
		// A single writable connection is opened here and shared by the UI thread and every worker
		// until onDestroy closes it.
		dataBase = databaseInterface.getWritableDatabase();
		
		showRoutes();
    }
    
    
    @Override
    public void onDestroy()
    {
    	 super.onDestroy();
    	 // Dismissed here because the worker's code 0 may only arrive after the activity is gone.
    	 if(progressDialog != null && progressDialog.isShowing())
    	 	progressDialog.dismiss();
    	 // Workers are stopped before the close so each running one gets up to five seconds to see
    	 // its stop flag and leave the database first.
    	 stopThreads();
    	 dataBase.close();
    }
    

	/**
	 * Raises every stop flag first so all workers start winding down together, then joins each
	 * live worker for at most 5000 ms; with all six running the UI thread can block for up to 30
	 * seconds. Workers check their flag only at loop starts or after building KML, so a join can
	 * time out while its worker keeps running. An interrupt is printed and the remaining workers
	 * are still joined.
	 */
	private void stopThreads() 
	{
		stopImportingRoutes_Thread = true;
		stopExportingRoutes_Thread = true;
		stopExportingSingleRoute_Thread = true;
		stopExportingSingleRouteAndEmail_Thread = true;
		stopExportingSingleRoute_DropboxThread = true;
		stopExportingRoutes_DropboxThread = true;
		
		if(importRoutes_Thread!=null && isImportingRoutes)
		{
			try
			{
				importRoutes_Thread.join(5000);
			}
			catch(InterruptedException e)
			{	
				e.printStackTrace();
			}			
		}
		
		if( exportRoutes_Thread!= null && isExportingRoutes)
		{
			try
			{
				exportRoutes_Thread.join(5000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}			
		}
		
		if( exportRoutes_DropboxThread!= null && isExportingRoutesDropbox)
		{
			try
			{
				exportRoutes_DropboxThread.join(5000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}			
		}
		
		if(exportSingleRoute_Thread!=null && isExportingSingleRoute)
		{
			try
			{
				exportSingleRoute_Thread.join(5000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
		}
		
		if (exportSingleRouteAndEmail_Thread!= null && isExportingSingleRouteAndEmail)
		{
			try
			{
				exportSingleRouteAndEmail_Thread.join(5000);
			}
			catch(InterruptedException e)
			{	
				e.printStackTrace();
			}	
		}
		
		if(exportSingleRoute_DropboxThread!=null && isExportingSingleRoute_Dropbox)
		{
			try
			{
				exportSingleRoute_DropboxThread.join(5000);
			}
			catch(InterruptedException e)
			{	
				e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Returns the activity for use inside anonymous listeners, where this would refer to the
	 * listener.
	 */
	private ViewRoutesActivity getInstance()
	{
		return this;
	}
	
	/**
	 * Rebuilds the whole screen. It re-inflates the layout, replaces routes with the database list
	 * and creates a new adapter, so callers notify the adapter only after this returns. If the
	 * load yields null, routes stays empty, no adapter is created and an error toast shows.
	 */
	private void showRoutes()
	{
		routes.clear();
		setContentView(R.layout.route_list);
		
		ArrayList<RouteData> savedRoutes = DataBaseInterface.getRoutes(dataBase);
		if(savedRoutes!= null)
		{
			routes = savedRoutes;
			listViewRoutes = (ListView) findViewById(R.id.ListView01);
			if (listViewRoutes!= null)
			{
				listViewRoutes.setFocusable(true);
				// A long press on a row opens the menu built in onCreateContextMenu.
				registerForContextMenu(listViewRoutes);
				
				route_adapter = new RouteAdapter(this,R.layout.route_row, routes);
				listViewRoutes.setAdapter(route_adapter);
				listViewRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int position, long id) 
					{
						//select route
						selectedRouteData = routes.get(position);
						
						//return to parent activity and set result
						Intent ret_intent = new Intent();
						// RouteData travels as an intent extra, so it has to be Serializable or
						// Parcelable for this call to compile.
						ret_intent.putExtra("RouteData", selectedRouteData);
						
						// When this activity is embedded in a parent, the result is set on the
						// parent so the caller of the parent receives it.
						if(getParent()== null)
						{
							setResult(Activity.RESULT_OK, ret_intent);
						}
						else
						{
							getParent().setResult(Activity.RESULT_OK, ret_intent);
						}
						
						Log.d("Position", ""+position);
						finish();
					}
				});
			}
			
			// An empty database is not treated as an error; it only produces an informational
			// toast.
			if (routes.size()== 0)
				Toast.makeText(getApplicationContext(), "No saved routes!",Toast.LENGTH_SHORT).show();
		}
		else
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Activity.showDialog calls this once per id and then reuses the returned dialog. For that
	 * reason the click handlers read selectedRouteData and selectedRouteIndex at click time
	 * instead of capturing them. An unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    AlertDialog alertDialog = null;
		
		if( id== DIALOG_DELETE_ALL_ROUTES_QUESTION )
		{
			final CharSequence[] items = {"Yes", "Cancel"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete all routes?");
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int item) 
			    {
			        // Item 0 is Yes; any other item just closes the list.
			        if (item== 0)
			        {
			        	//delete all routes DB
			        	deleteAllRoutesProc();
			        }		        
			    }
			});
			
			alertDialog = builder.create();
		}
		else
		{
			if(id== DIALOG_DELETE_ROUTE_QUESTION)
			{
				final CharSequence[] items = {"Yes", "No"};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Delete route?");
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int item) 
				    {
				        if (item== 0) 
				        {
				        	//delete selected route from DB
				        	deleteRouteProc(selectedRouteData);
				        }
				        
				       
				    }
				});

				alertDialog = builder.create();
			}
			else
			{
				if( id== DIALOG_IMPORT_ROUTES_QUESTION)
				{
					final CharSequence[] items = {"Yes", "No"};

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Import routes? Process may take.");
					builder.setItems(items, new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int item) 
					    {
					        if (item== 0)
					        {
					        	// importRoutes shows the progress dialog before starting the
					        	// worker.
					        	importRoutes();
					        }
					        
					    }
					});

					alertDialog = builder.create();
				}
				else
				{
					if(id== DIALOG_EXPORT_ROUTES_QUESTION)
					{
						final CharSequence[] items = {"Yes", "No"};

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Export all routes to SD card? Process may take.");
						builder.setItems(items, new DialogInterface.OnClickListener() 
						{
						    public void onClick(DialogInterface dialog, int item) 
						    {
						        if (item== 0)
						        {
						        	exportRoutes_SDCard();
						        }						        
						    }
						});

						alertDialog = builder.create();
						
					}
					else
					{
						if(id== DIALOG_EXPORT_ROUTES_QUESTION2)
						{
							final CharSequence[] items = {"Yes", "No"};

							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Export all routes to Dropbox? Process may take.");
							builder.setItems(items, new DialogInterface.OnClickListener()
							{
							    public void onClick(DialogInterface dialog, int item) 
							    {
							        if (item== 0)
							        {
							        	exportRoutes_Dropbox();
							        }
							        
							    }
							});

							alertDialog = builder.create();
							
						}
						else
						{
							if( id== DIALOG_EXPORT_SINGLE)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								String str = "Export route (KML)";
								builder.setTitle(str);
								final CharSequence[] items = { "SD card", "Dropbox", "Email" };
								builder.setItems(items, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int item) 
									{
										if (item== 0)
									    {
											try
											{
												// Guards against no route chosen (index -1) and an
												// empty list; any exception, such as an index past
												// the end of routes, is swallowed and nothing is
												// started.
												if (selectedRouteIndex>= 0&& route_adapter.items.size()>0 )
												{
													//show progress dialog
													progressDialog = ProgressDialog.show(getInstance(), "Exporting route", "Exporting to SD card \n(/GPSExport/Paths) \n\n  Please wait..  ",true, false);
													// The stop flag is cleared and the running flag set
													// before start, so the new worker does not see a
													// stop request left over from an earlier stopThreads
													// call.
													stopExportingSingleRoute_Thread = false;
													isExportingSingleRoute = true;
													exportSingleRoute_Thread = new ExportSingleRouteThread(routes.get(selectedRouteIndex));
													exportSingleRoute_Thread.start();
												}
												
											}
											catch(Exception exx)
											{}											
									    }
										else
										{
											if (item== 1)
										    {
												try
												{
													if (selectedRouteIndex >= 0&& route_adapter.items.size()>0)
													{
														//show progress dialog
														progressDialog = ProgressDialog.show(getInstance(),	"Exporting route", "Exporting to SD card \n(/GPSExport/Paths) \n\n  Please wait..  ",true, false);
														stopExportingSingleRoute_DropboxThread = false;
														isExportingSingleRoute_Dropbox = true;
														exportSingleRoute_DropboxThread = new ExportSingleRoute_DropboxThread(routes.get(selectedRouteIndex));
														exportSingleRoute_DropboxThread.start();
													}
													
												}
												catch(Exception exx)
												{
												}
												
									        }
											else
											{
												if (item== 2)
												{
													try
													{
														if (selectedRouteIndex >= 0&& route_adapter.items.size()>0)
														{
															//show progress dialog
															progressDialog = ProgressDialog.show(getInstance(),	"Exporting route and email","Exporting to SD card \n(/GPSExport/Paths) \n\n  Please wait..  ", true, false);
															stopExportingSingleRouteAndEmail_Thread = false;
															isExportingSingleRouteAndEmail = true;
															exportSingleRouteAndEmail_Thread = new ExportSingleRouteAndEmailThread(routes.get(selectedRouteIndex));
															exportSingleRouteAndEmail_Thread.start();
														}
														
													}
													catch(Exception exx)
													{}
													
												}
											}
										}
									     // Closes the chooser for every choice, including when a
									     // guard blocked the export.
									     dialog.cancel();
									}
								});
								
								alertDialog = builder.create();
				
								// Back closes the chooser and consumes the key, so it does not
								// reach onKeyDown, which would stop workers and finish the
								// activity.
								alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
								{
									@Override
									public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event) 
									{
										boolean ret = false;
										if (keyCode== KeyEvent.KEYCODE_BACK)
									    {
									       //dismiss  dialog
									       dialog.cancel();
									       ret = true;
									    }
										return ret;
									}
								});
							}
						}
					}
				}
					
			}
		}
	    
		return alertDialog;
	}
	
	//delete routes procedure
	public void deleteRouteProc(RouteData selectedRouteData) 
	{
		// The list entry is removed only when deleteRoute reports success, at the position the
		// DELETE_ID item stored in routeIndex, so the list and adapter follow the database.
		boolean deleted = DataBaseInterface.deleteRoute(dataBase, selectedRouteData);
        if(deleted)
        {
        	routes.remove(selectedRouteData.routeIndex);
        	route_adapter.notifyDataSetChanged();
        	Toast.makeText(getApplicationContext(), "Deleted",Toast.LENGTH_SHORT).show();
        }
        else
        	Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
	}
	
	//delete all routes procedure
	public void deleteAllRoutesProc() 
	{
		// On success the in-memory list is emptied to match the database; on failure it is left
		// untouched.
		boolean deleted = DataBaseInterface.deleteAllRoutes(dataBase);
        if(deleted)
        {
        	routes.clear();
        	route_adapter.notifyDataSetChanged();
        	Toast.makeText(getApplicationContext(), "Routes are deleted",	Toast.LENGTH_SHORT).show();
        }
        else
        	Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is rebuilt each time it opens, so Delete all's enabled state follows the
		// current route count.
		menu.clear();
		
		// Submenu id 0 reaches the default branch of onOptionsItemSelected.
		SubMenu submenu = menu.addSubMenu(0, 0, 0, "Import / Export (KML)");
		submenu.setIcon(android.R.drawable.ic_menu_more);
		
		//import from sd card
		MenuItem importRoutes = submenu.add(0, ImportRoutes_SDCard, 0, "Import from SD card");
		importRoutes.setIcon(R.drawable.file_import);
		
		//import from dropbox
		MenuItem importRoutes_Dropbox = submenu.add(0, ImportRoutes_Dropbox, 0, "Import from Dropbox");
		importRoutes_Dropbox.setIcon(R.drawable.dropbox);
		
		//export to sd card
		MenuItem exportRoutes = submenu.add(0, ExportRoutes_SDCard, 0, "Export to SD card");
		exportRoutes.setIcon(R.drawable.file_export);
				
		//export to dropbox
		MenuItem exportRoutes_Dropbox = submenu.add(0, ExportRoutes_Dropbox, 0, "Export to Dropbox");
		exportRoutes_Dropbox.setIcon(R.drawable.dropbox);
		
		MenuItem deleteAll = menu.add(0, DeleteAll, 0, " Delete all ");
		deleteAll.setIcon(R.drawable.edit_delete);

		deleteAll.setEnabled(routes.size() > 0);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean ret = true;
	    
	    switch (item.getItemId()) 
	    {
		    case DeleteAll:
				// The count is checked again even though the item is disabled when the list is
				// empty.
				if(routes.size()!= 0)
					showDialog(ViewRoutesActivity.DIALOG_DELETE_ALL_ROUTES_QUESTION);
					
				break;
			case ImportRoutes_SDCard:
				//show ImportRoutesSDCard_Activity
				Intent intent = new Intent(getInstance(),ImportRoutesSDCard_Activity.class);
				// The result returns to onActivityResult under IMPORT_SDCARD, where RESULT_OK
				// reloads the list.
				startActivityForResult(intent, IMPORT_SDCARD);
				
				break;
			case ImportRoutes_Dropbox:
				Intent intent2 = new Intent(getInstance(),ImportRoutesDropbox_Activity.class);
				startActivityForResult(intent2, IMPORT_DROPBOX);
				
				break;
			case ExportRoutes_SDCard:
				// An empty list gets a toast instead of a confirmation for an export that would
				// write nothing.
				if( routes.size()== 0)
				{
					Toast.makeText(this.getApplicationContext(),"Nothing to export!",Toast.LENGTH_SHORT).show();
				} 
				else
				{
					showDialog(ViewRoutesActivity.DIALOG_EXPORT_ROUTES_QUESTION);
				}
				break;
		
			case ExportRoutes_Dropbox:
				if( routes.size()== 0)
				{
					Toast.makeText(this.getApplicationContext(),"Nothing to export!",Toast.LENGTH_SHORT).show();
				} 
				else
				{
					showDialog(ViewRoutesActivity.DIALOG_EXPORT_ROUTES_QUESTION2);
				}
				break;
	    		
			default:
				// Returning false leaves ids not listed here, such as the submenu header, to the
				// framework.
				ret = false;					    	            
		}
		return ret;
	}

	
	private int selectedRouteIndex = -1;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(0, SHOW_IN_GMAP, 0, "Show in google map");
		menu.add(0, EDIT_ID, 0, "Info / Edit");
		menu.add(0, EXPORT_ID, 0, "Export route");
		menu.add(0, DELETE_ID, 0, "Delete");
		menu.add(0, CANCEL_ID, 0, "Cancel");
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) 
	{
		boolean ret;
		// Context items come only from the list view, so the menu info is an
		// AdapterContextMenuInfo whose position indexes routes.
		AdapterView.AdapterContextMenuInfo info =  (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  

		switch (item.getItemId()) 
		{
			
			case SHOW_IN_GMAP:
				selectedRouteData = routes.get( info.position);
				
				Intent intent = new Intent(this, GMapActivity.class);
				// CLEAR_TOP reuses an existing GMapActivity in the task and removes the activities
				// above it; this activity also finishes.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("RouteData", selectedRouteData);
				startActivity(intent);
				
				finish();
				
				ret = true;
				break;
			case EDIT_ID:
				//show edit route
				RouteData selectedRoute = routes.get(info.position);
				showEditRouteScreen(selectedRoute);
				ret = true;
				break;
			case EXPORT_ID:
				// Only the index is stored; the dialog's handler looks the route up again when an
				// export is picked.
				selectedRouteIndex = info.position;
				showDialog(ViewRoutesActivity.DIALOG_EXPORT_SINGLE);
	    		
	    		ret = true;
	    		break;				
			case DELETE_ID:			    			
				selectedRouteData = routes.get(info.position);
				// The position is stored on the route object so deleteRouteProc can remove the
				// matching entry after the dialog confirms.
				selectedRouteData.routeIndex = info.position;
				showDialog(ViewRoutesActivity.DIALOG_DELETE_ROUTE_QUESTION);
				ret = true;
				break;
				
			case CANCEL_ID:
				// Cancel and unknown ids are deferred to the superclass.
				ret = super.onContextItemSelected(item);
				break;
			default:
				ret = super.onContextItemSelected(item);
				break;				
		}
		return ret;
	}
	
	private void showEditRouteScreen(RouteData routeData)
	{
		//show edit route screen
		Intent intent = new Intent(getInstance(), InfoEditRouteActivity.class);
		intent.putExtra("RouteData", routeData);
		// The edited route comes back under EDIT_ROUTE_CODE, and only RESULT_OK triggers a reload.
		startActivityForResult(intent, EDIT_ROUTE_CODE);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// All three request codes end in the same reload on RESULT_OK, while any other result
		// leaves the list as it is. showRoutes creates a new adapter, so the notify call after it
		// acts on that fresh adapter. Only an edit shows the Saved toast.
		if(requestCode== EDIT_ROUTE_CODE)
		{
			if (resultCode== RESULT_OK )
			{	
				//message
				Toast.makeText(getApplicationContext(), "Saved",Toast.LENGTH_SHORT).show();
				//refresh
				showRoutes();
				route_adapter.notifyDataSetChanged();			
			}
		} 
		else 
		{
			if( requestCode== IMPORT_SDCARD )
			{
				if(resultCode== Activity.RESULT_OK)
				{
					//refresh
					showRoutes();
					route_adapter.notifyDataSetChanged();
				}
			} 
			else 
			{
				if( requestCode== IMPORT_DROPBOX )
				{
					if(resultCode== Activity.RESULT_OK)
					{
						//refresh
						showRoutes();
						route_adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	
	private void importRoutes() 
	{
		// Indeterminate and not cancelable, so the dialog stays up until the worker posts code 0.
		progressDialog = ProgressDialog.show(this, "Importing routes","Importing from SD card \n(/GPSExport/Paths) \n\n  Please wait..  ", true, false);
		
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Back stops every worker, not only this one, and blocks the UI thread while
				// joining. Returning false leaves the key unconsumed, but the non-cancelable
				// dialog stays until code 0 arrives.
				if(keyCode== KeyEvent.KEYCODE_BACK)
				{
					stopThreads();
				}
				return false;
			}
		});			 
		
		stopImportingRoutes_Thread = false;
		isImportingRoutes = true;
		importRoutes_Thread = new ImportRoutesThread();
		importRoutes_Thread.start();
	}
	
	/**
	 * Runs importRoutesProc and clears the running flag however it ends, including by an
	 * exception.
	 */
	private class ImportRoutesThread extends Thread
	{
		public void run()
		{
			try
			{
				importRoutesProc();			
			}
			finally 
			{
				isImportingRoutes = false;
			}
		}
	}
	
	public void importRoutesProc() 
	{
		// Set once a route is saved; in finally it selects code 4 over code 10.
		boolean anyImported = false;
		try
		{
			{
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File(sdCard.getAbsolutePath() + "/"+ "GPSExport"+"/Paths");
				// listFiles returns null when the folder is missing or unreadable; nothing is
				// imported then, and code 10 follows.
				File[] filelist = dir.listFiles();
					
				if(filelist!= null)
				{
					RouteData routeData;
					
					for( int i=0; i<filelist.length; i++)
					{
						// Returning here still runs the finally block, so the dialog is dismissed
						// and a result is reported.
						if(stopImportingRoutes_Thread)
							return;
						
						File file = filelist[i];
						if(file.isFile())
						{
							//file name 
							String fileName = file.getName();
							// Cuts the name at the first .kml, ignoring case: Trip.KML becomes
							// Trip and a.kml.bak becomes a; a name without .kml is used whole.
							int indexKML = fileName.toLowerCase().indexOf(".kml");
							if(indexKML>= 0)
							fileName = fileName.substring(0, indexKML);
									
							// A file is skipped when its trimmed base name equals the trimmed
							// routeName of any route already in the list, including routes
							// appended earlier in this run.
							boolean existRoute = false;
							for( int j=0; j<routes.size(); j++)
							{
								RouteData rd = routes.get(j);
								if(rd.routeName.trim().equals(fileName.trim()))
								{
									existRoute = true;
									break;
								}
							}
									
							if(!existRoute )
							{
								//a file that fails to import is skipped
								try
								{
									//read the file and return RouteData object
									routeData = KMLUtility.ImportRouteFromKmlFile( file);
									if(routeData!= null)
									{
										// A stored length of zero or less is recomputed from the
										// route's own data.
										if(routeData.routeLength<= 0)
											routeData = Utility.getRouteLengthFromData(routeData);
										
										//markers
										if(routeData.markerPoints.size()> 0)
										{
											// Markers get a new location category named after the
											// route, numbered if the name is taken. The scan is a
											// single pass in list order: with categories Hike then
											// Hike(1), the first match makes the counter 1, the
											// next name checked is Hike(1), which also matches,
											// giving Hike(2).
											ArrayList<LocationCategory> categories = DataBaseInterface.getLocationCategories(dataBase);
											int nameCounter = 0;
											String currentName = null;
											
											for( int j=0; j<categories.size(); j++)
											{
												currentName = routeData.routeName; 
												if( nameCounter>0)
												currentName += "("+ nameCounter+")"; 
												
												if(categories.get(j).categoryName.equals(currentName))
													nameCounter++;
											}
											
											String cName = routeData.routeName; 
											if( nameCounter>0)
												cName += "("+ nameCounter+")";
											
											long cID = DataBaseInterface.addLocationCategoryToDB(dataBase, cName, "");
											// A negative id from the insert is replaced by 0
											// before being stamped on every marker.
											if(cID < 0)cID=0;
											
											for( int j=0; j<routeData.markerPoints.size(); j++)
											{
												routeData.markerPoints.get(j).classID = cID;
											}
											
											//save markers
											DataBaseInterface.saveLocations(dataBase, routeData.markerPoints,0);
										}
										
										//save to db
										boolean saved = DataBaseInterface.saveRoute(dataBase, routeData);
										// Only a saved route joins the in-memory list; the UI
										// shows it after code 4 calls notifyDataSetChanged.
										if(saved)
										{
											anyImported = true;
											routes.add(routeData);
										}
									}
								}
								catch(Exception ex)
								{}
							}
						}
					}					
				}
			}	
		}
		catch(Exception ex)
		{
			//other error
			handler.sendEmptyMessage(-1);
		}
		finally
		{
			// With any import, code 4 reports success and refreshes the list; otherwise the dialog
			// is held two more seconds before code 10. An outer exception has already queued -1,
			// so the error toast and one of these both appear. Code 0 comes last, closing the
			// dialog after the result is queued.
			if( anyImported)
			{
				handler.sendEmptyMessage(4);
			}
			else
			{
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
					
					e.printStackTrace();
				}
				handler.sendEmptyMessage(10);	
			}
			
			//dismiss progress dialog
			handler.sendEmptyMessage(0);
		}
	}
	
	
	/**
	 * Same pattern as importRoutes: a non-cancelable dialog, a back key that stops every worker,
	 * then the flags reset and the worker started.
	 */
	private void exportRoutes_SDCard() 
	{
		progressDialog = ProgressDialog.show(this, "Exporting routes","Exporting to SD card \n(/GPSExport/Paths) \n\n  Please wait..  ", true, false);
		
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				if(keyCode== KeyEvent.KEYCODE_BACK)
				{
					stopThreads();
				}
				return false;
			}
		});	
		 
		stopExportingRoutes_Thread = false;
		isExportingRoutes = true;
		exportRoutes_Thread = new ExportRoutesThread();
		exportRoutes_Thread.start();	
	}
	
	private void exportRoutes_Dropbox() 
	{
		// Shows the SD card text because this bulk export writes every file into that folder
		// before handing the list on.
		progressDialog = ProgressDialog.show(this, "Exporting routes","Exporting to SD card \n(/GPSExport/Paths) \n\n  Please wait..  ", true, false);
		
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				if(keyCode== KeyEvent.KEYCODE_BACK)
				{
					stopThreads();
				}
				return false;
			}
		});	
		 
		stopExportingRoutes_DropboxThread = false;
		isExportingRoutesDropbox = true;
		exportRoutes_DropboxThread = new ExportRoutes_DropboxThread();
		exportRoutes_DropboxThread.start();	
	}
	
	
	/**
	 * Runs exportAllRoutesProc and clears its running flag in finally.
	 */
	private class ExportRoutesThread extends Thread
	{
		public void run()
		{
			try
			{
				exportAllRoutesProc();
			}
			finally
			{
				isExportingRoutes = false;
			}
			
		}
	}
	
	/**
	 * Runs exportAllRoutesProc_Dropbox and clears its running flag in finally.
	 */
	private class ExportRoutes_DropboxThread extends Thread
	{
		public void run()
		{
			try
			{
				exportAllRoutesProc_Dropbox();
			}
			finally 
			{
				isExportingRoutesDropbox = false;
			}
		}
	}
	
	
	public void exportAllRoutesProc()
	{
		boolean anyOK = false;
		
		try
		{
			// The count is read once, so routes appended while this runs are not exported.
			int numOfRoutes = routes.size();
			RouteData routeData = null;
					
			for( int i=0; i<numOfRoutes; i++)
			{
				// Returning still runs finally, which dismisses the dialog and reports success if
				// a file was already written.
				if(stopExportingRoutes_Thread)
					return;
						
				routeData = routes.get(i);
							
				//route points
				ArrayList<LocationData> locationPoints = DataBaseInterface.getRouteLocationPoints(dataBase, routeData.routeID);
				//markers
				ArrayList<LocationPointData> routeMarkers = DataBaseInterface.getRouteMarkers(dataBase,	routeData.routeID);
				// A route with no stored points is reported with -1 and skipped, so several error
				// toasts can queue up in one run. The loaded points and markers are kept on the
				// route objects in the shared list.
				if(locationPoints!= null && locationPoints.size()>0)
				{
					routeData.routeLocations = locationPoints;
					routeData.markerPoints = routeMarkers;
									
					try
					{
						//write to xml
						String kmlData = KMLUtility.writePathToXml(routeData);
										
						String filename = "";
						filename += routeData.routeName;
								
						File sdCard = Environment.getExternalStorageDirectory();
						File dir = new File(sdCard.getAbsolutePath() + "/"+ "GPSExport" + "/Paths");
						dir.mkdirs();
								
						File file = new File(dir, filename + ".kml");
						// On a clash a number is added: with Trip.kml and Trip(1).kml present the
						// file becomes Trip(2).kml. The last name tried is Trip(10000).kml, which
						// is used even if it exists.
						if(file.exists())
						{
							int counter = 1;
							do
							{
								file = new File(dir, filename + "("+counter+")" + ".kml");
								counter++;
							}
							while( file.exists() && counter<= 10000);
						}
						
						// A failed save reports -1 for that route and moves on, so the remaining
						// routes are still written.
						if(!KMLUtility.saveFileToExternalStorage(file, kmlData))
						{
							handler.sendEmptyMessage(-1);
							continue;
						}
						anyOK = true;
					}
					catch(Exception ex)
					{
						//error while saving file
						handler.sendEmptyMessage(-1);
					}
				}
				else
					//no path points
					handler.sendEmptyMessage(-1);
			}
		}
		catch (Exception ex)
		{
			handler.sendEmptyMessage(-1);
		}
		finally 
		{
			//dismiss progress dialog
			handler.sendEmptyMessage(0);
			
			// The success toast is queued after the dismiss and with an empty obj, so it names
			// only the folder.
			if( anyOK )
			{
				Message mess = new Message();
				mess.what = 1;
				mess.obj= "";
				handler.sendMessage(mess);
			}
			
		}
	}


	public void exportAllRoutesProc_Dropbox()
	{
		boolean anyOK = false;
		// Holds only the files that were saved, and is handed on even when some routes failed.
		ArrayList<FileData> files = new ArrayList<FileData>();
		
		try
		{
			int numOfRoutes = routes.size();
			RouteData routeData = null;
					
			for( int i=0; i<numOfRoutes; i++)
			{
				if (stopExportingRoutes_DropboxThread)
					return;
						
				routeData = routes.get(i);
							
				//route points
				ArrayList<LocationData> locationPoints = DataBaseInterface.getRouteLocationPoints(dataBase, routeData.routeID);
				//markers
				ArrayList<LocationPointData> routeMarkers = DataBaseInterface.getRouteMarkers(dataBase,	routeData.routeID);
				if(locationPoints!= null && locationPoints.size()>0)
				{
					routeData.routeLocations = locationPoints;
					routeData.markerPoints = routeMarkers;
									
					try
					{
						//write to xml
						String kmlData = KMLUtility.writePathToXml(routeData);
										
						String fileName = "";
						fileName += routeData.routeName;
								
						File sdCard = Environment.getExternalStorageDirectory();
						File dir = new File(sdCard.getAbsolutePath() + "/"	+ "GPSExport" + "/Paths");
						dir.mkdirs();
								
						File file = new File(dir, fileName + ".kml");
						if(file.exists())
						{
							int counter = 1;
							do
							{
								file = new File(dir, fileName + "("+counter+")" + ".kml");
								counter++;
							}
							while( file.exists() && counter<= 10000);
						}
						
						// Same writing steps as exportAllRoutesProc, except each saved file is
						// also recorded for upload.
						if(!KMLUtility.saveFileToExternalStorage(file, kmlData))
						{
							handler.sendEmptyMessage(-1);
							continue;
						}
						anyOK = true;
						
						String filePath = file.getAbsolutePath(); 
						// fileName is the route name plus .kml, without any (n) suffix the file on
						// disk received; filePath holds the real location.
						fileName += ".kml";
						
						FileData fd = new FileData();
						fd.filePath = filePath;
						fd.fileName = fileName;
						fd.fileSize = file.length();
						files.add(fd);
					}
					catch(Exception ex)
					{
						//error while saving file
						handler.sendEmptyMessage(-1);
					}
				}
				else
					//no path points
					handler.sendEmptyMessage(-1);
			}
		}
		catch (Exception ex)
		{
			handler.sendEmptyMessage(-1);
		}
		finally 
		{
			//dismiss progress dialog
			handler.sendEmptyMessage(0);
			
			if( anyOK )
			{
				Message mess = new Message();
				mess.what = 1;
				mess.obj= "";
				handler.sendMessage(mess);
				
				// Started from this worker once any file was written, also after a stop request,
				// with the files gathered so far. UploadType 1 and the list go as extras, the list
				// as a Serializable.
				Intent intent = new Intent(this, DropBoxActivity.class);
				intent.putExtra("UploadType", 1);
				intent.putExtra("FilesToUpload", files);
				startActivity(intent);
			}
			
		}
	}
	
	
	/**
	 * Keeps the route chosen at start, so later changes to selectedRouteIndex do not affect this
	 * run.
	 */
	private class ExportSingleRouteThread extends Thread
	{		
		private RouteData routeData;
		
		public ExportSingleRouteThread(RouteData routeData)
		{
			this.routeData = routeData;
		}
		
		
		public void run()
		{
			try
			{
				exportRouteToKML(routeData);
			}
			finally
			{
				isExportingSingleRoute = false;
			}
			
		}
	}
	
	private class ExportSingleRoute_DropboxThread extends Thread
	{		
		private RouteData routeData;
		
		public ExportSingleRoute_DropboxThread(RouteData routeData)
		{
			this.routeData = routeData;
		}
		
		
		public void run()
		{
			try
			{
				exportRouteToKML_Dropbox(routeData);
			}
			finally
			{
				isExportingSingleRoute_Dropbox = false;
			}
			
		}
	}
	
	private class ExportSingleRouteAndEmailThread extends Thread
	{		
		private RouteData routeData;
		
		public ExportSingleRouteAndEmailThread(RouteData routeData)
		{
			this.routeData = routeData;
		}
		
		
		public void run()
		{
			try
			{
				exportRouteToKML_EMail(routeData);
			}
			finally 
			{
				isExportingSingleRouteAndEmail = false;
			}
			
		}
	}
	
	public void exportRouteToKML(RouteData selectedRouteData)
	{
		// A null route only dismisses the dialog.
		if(selectedRouteData== null)
		{
			handler.sendEmptyMessage(0);			
		}
		else
		{
			try
			{
				ArrayList<LocationData> locationPoints = null;	
				ArrayList<LocationPointData> routeMarkers = null;
				String filename = null;
			
				locationPoints = DataBaseInterface.getRouteLocationPoints(dataBase, selectedRouteData.routeID);
				routeMarkers = DataBaseInterface.getRouteMarkers(dataBase, selectedRouteData.routeID);
			
				if(locationPoints!= null && locationPoints.size()>0)
				{
					selectedRouteData.routeLocations = locationPoints;
					selectedRouteData.markerPoints = routeMarkers;
					
					//write to xml
					String kmlData = KMLUtility.writePathToXml(selectedRouteData);
				
					// The stop flag is checked once, after the KML text is built; returning still
					// dismisses the dialog through finally.
					if( stopExportingSingleRoute_Thread ) return;
				
					filename = "";
					filename += selectedRouteData.routeName;
				
					File sdCard = Environment.getExternalStorageDirectory();
				
					File dir = new File(sdCard.getAbsolutePath() + "/" + "GPSExport" + "/Paths");
					dir.mkdirs();
					
					File file = new File(dir, filename + ".kml");
				
					// Unlike the bulk export, this search has no upper bound; with Trip.kml
					// present, Trip(1).kml is used if free.
					if(file.exists())
					{
						int counter = 1;
						do
						{
							file= new File(dir,filename+"("+counter+")"+".kml");
							counter++;
						}
						while( file.exists() );
					}
				
					boolean saved = KMLUtility.saveFileToExternalStorage(file,	kmlData);
					if(saved)
					{
						Message mess = new Message();
						mess.what = 1;
						// The chosen file name goes with code 1, so the toast shows the exact
						// file, such as /GPSExport/Paths/Trip(1).kml.
						mess.obj = file.getName();
						handler.sendMessage(mess);
					}
					else
					{
						handler.sendEmptyMessage(-1);
					
						// After the error toast, a second toast explains the failure when external
						// storage is not in the MEDIA_MOUNTED state.
						if(!android.os.Environment.getExternalStorageState().equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED))
							handler.sendEmptyMessage(22);
					}
				}
				else	//no locations exist
					handler.sendEmptyMessage(-1);
			}
			catch( Exception ex)
			{
				handler.sendEmptyMessage(-1);
			}
			finally
			{
				//dismiss progress dialog
				handler.sendEmptyMessage(0);
			}
		}
	}

	
	public void exportRouteToKML_EMail(RouteData selectedRouteData)
	{
		if(selectedRouteData== null)
		{
			handler.sendEmptyMessage(0);
		}
		else
		{
			try
			{
				ArrayList<LocationData> locationPoints = null;	
				ArrayList<LocationPointData> routeMarkers = null;
				String filename =null;
			
				locationPoints = DataBaseInterface.getRouteLocationPoints(dataBase, selectedRouteData.routeID);
				routeMarkers = DataBaseInterface.getRouteMarkers(dataBase, selectedRouteData.routeID);	
			
				if(locationPoints!= null && locationPoints.size()>0 )
				{
					selectedRouteData.routeLocations = locationPoints;
					selectedRouteData.markerPoints = routeMarkers;
				
					//write to xml
					String kmlData = KMLUtility.writePathToXml(selectedRouteData);
					// Same stop check as exportRouteToKML: once, after the KML is built.
					if( stopExportingSingleRouteAndEmail_Thread ) return;
					filename = "";
					filename += selectedRouteData.routeName;
				
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File(sdCard.getAbsolutePath()+"/"+ "GPSExport" +"/Paths");
					dir.mkdirs();
					
					File file = new File(dir, filename + ".kml");
					if(file.exists())
					{
						int counter = 1;
						do
						{
							file = new File(dir,filename+"("+counter+")"+".kml");
							counter++;
						}
						while( file.exists());
					}
				
					if(!KMLUtility.saveFileToExternalStorage(file, kmlData))
					{
						handler.sendEmptyMessage(-1);
						// The early return still sends code 0 from finally.
						return;
					}
					String filePath = "file://"+ file.getAbsolutePath();
				
					// Code 3 is queued before Utility.sendEmail runs on this worker thread.
					handler.sendEmptyMessage(3);
				
					//send email
					 Utility.sendEmail(getInstance(), "Path: "+selectedRouteData.routeName,"Route - KML file",filePath);
				}
				else	//no path exists
					handler.sendEmptyMessage(-1);
			}
			catch( Exception ex)
			{
				//other error
				handler.sendEmptyMessage(-1);
			}
			finally
			{
				//dismiss progress dialog
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	public void exportRouteToKML_Dropbox(RouteData selectedRouteData)
	{
		if(selectedRouteData== null)
		{
			handler.sendEmptyMessage(0);
		}
		else
		{
			try
			{
				ArrayList<LocationData> locationPoints = null;	
				ArrayList<LocationPointData> routeMarkers = null;
				String fileName = null;
			
				locationPoints = DataBaseInterface.getRouteLocationPoints(dataBase, selectedRouteData.routeID);
				routeMarkers = DataBaseInterface.getRouteMarkers(dataBase, selectedRouteData.routeID);	
			
				if(locationPoints!= null && locationPoints.size()>0 )
				{
					selectedRouteData.routeLocations = locationPoints;
					selectedRouteData.markerPoints = routeMarkers;
				
					//write to xml
					String kmlData = KMLUtility.writePathToXml(selectedRouteData);
					// Same single stop check after the KML is built; finally still dismisses the
					// dialog.
					if( stopExportingSingleRoute_DropboxThread ) return;
					fileName = "";
					fileName += selectedRouteData.routeName;
				
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File(sdCard.getAbsolutePath()+"/"+ "GPSExport"+"/Paths");
					dir.mkdirs();
					
					File file = new File(dir, fileName + ".kml");
					if(file.exists())
					{
						int counter = 1;
						do
						{
							file = new File(dir,fileName+"("+counter+")"+".kml");
							counter++;
						}
						while( file.exists());
					}
				
					if(!KMLUtility.saveFileToExternalStorage(file, kmlData))
					{
						handler.sendEmptyMessage(-1);
						return;
					}
				
					handler.sendEmptyMessage(3);
						
					String filePath = file.getAbsolutePath(); 
					// this is the activity here, since the method belongs to it; DropBoxActivity
					// is started from the worker with a one-item FileData list.
					Intent intent = new Intent(this, DropBoxActivity.class);
					// As in the bulk variant, fileName gets no (n) suffix even when the saved file
					// did; filePath is the real location.
					fileName += ".kml";
					intent.putExtra("UploadType", 1);
					
					ArrayList<FileData> files = new ArrayList<FileData>();
					FileData fd = new FileData();
					fd.filePath = filePath;
					fd.fileName = fileName;
					fd.fileSize = file.length();
					files.add(fd);
					intent.putExtra("FilesToUpload", files);
					
					startActivity(intent);
					
				}
				else	//no path exists
					handler.sendEmptyMessage(-1);
			}
			catch( Exception ex)
			{
				//other error
				handler.sendEmptyMessage(-1);
			}
			finally
			{
				//dismiss progress dialog
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret;
		
		if (keyCode== KeyEvent.KEYCODE_BACK)
	    {
	    	// Back first stops and joins live workers, up to five seconds each, then finishes
	    	// without setting a result. Back pressed while a progress dialog shows reaches that
	    	// dialog's key listener instead.
	    	stopThreads();
	    	
	    	finish();
	    	ret = true;
	    }
		else
		{
			ret= super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	
}

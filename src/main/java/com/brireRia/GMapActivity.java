/*
 * Runs a full-screen map built on the maps library's MapActivity, with one MapOverlay (a
 * MyLocationOverlay subclass) that draws the current route or area, location markers, the user's
 * fix and touch measurements, and turns taps into new points. User actions arrive through
 * programmatic image buttons, the options menu, managed dialogs and overlay touch events. They
 * switch isRecordMode, recordingMode and displayMode and add to routeData, areaData, pointOffsets,
 * temporaryLocations or locationDataPointsToShow. Loading, route downloads and elevation downloads
 * run on worker threads that report through loadHandler and handler, both bound to the UI thread.
 * The shared lists are guarded by arrayLocker, and GMapThread repaints the map every 200 ms
 * between onStart and onStop.
 */
package com.brireRia;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener {
	
	/**
	 * Values for recordingMode. ADD_LOCATION_MODE turns a tap into a new location marker through
	 * addLocation. DRAW_ROUTE_MODE and DRAW_AREA_MODE append the tapped point to routeData or
	 * areaData through addRouteOrAreaLocation. They are bytes only because recordingMode is
	 * declared as a byte.
	 */
	private static final byte ADD_LOCATION_MODE = 1;
	/**
	 * Options menu item ids, passed to menu.add in setMenuItems and matched in
	 * onOptionsItemSelected. Every id in this group is distinct. The two submenu headers are added
	 * with id 0, which no case handles.
	 */
	private static final int AddMarkers = 100;
	private static final int CancelDrawing = 103;
	private static final int ClearScreen = 20;
	/**
	 * Managed dialog ids for showDialog. The activity calls onCreateDialog only the first time an
	 * id is shown and keeps the result, calling onPrepareDialog on every later show. removeDialog
	 * drops the kept dialog, so the next show builds it again. All ids in this group are distinct.
	 */
	public static final int DIALOG_ADDRESS_LIST = 21;
	public static final int DIALOG_ADD_LOCATION_POINT = 5;
	public static final int DIALOG_ADD_LOCATION_TIPS = 22;
	public static final int DIALOG_AREA_NOT_SAVED_QUESTION = 18;
	public static final int DIALOG_DOWNLOAD_ROUTE_DATA = 13;
	public static final int DIALOG_DRAW_AREA_TIPS = 24;
	public static final int DIALOG_DRAW_POINTS_ADD_CATEGORY = 7;
	public static final int DIALOG_DRAW_ROUTE_TIPS = 23;
	public static final int DIALOG_ELEVATION_GRAPH_QUESTION = 14;
	public static final int DIALOG_EXIT_AREA_DRAWER_QUESTION = 10;
	public static final int DIALOG_EXIT_LOCATION_DRAWER_QUESTION = 12;
	public static final int DIALOG_EXIT_ROUTE_DRAWER_QUESTION = 11;
	public static final int DIALOG_FREE_VERSION = 1111;
	public static final int DIALOG_FREE_VERSION_2 = 1112;
	public static final int DIALOG_FREE_VERSION_3 = 1113;
	public static final int DIALOG_FREE_VERSION_4 = 1114;
	public static final int DIALOG_LOCATION_CONTEXT_MENU = 15;
	public static final int DIALOG_LOCATION_RECIVED_SMS = 8;
	public static final int DIALOG_NAVIGATION_CHOOSER = 2;
	public static final int DIALOG_ROUTE_NOT_SAVED_QUESTION = 19;
	public static final int DIALOG_SEARCH_ADDRESS = 20;
	public static final int DIALOG_SHOW_ON_MAP_CHOOSER = 1;
	public static final int DIALOG_START_DRAWING_AREA = 17;
	public static final int DIALOG_START_DRAWING_ROUTE = 16;
	private static final byte DRAW_AREA_MODE = 3;
	private static final byte DRAW_ROUTE_MODE = 2;
	private static final int DirectUser = 2;
	private static final int DisplayAreaGraph = 19;
	private static final int DisplayRouteGraph = 18;
	private static final int DownloadElevationData = 17;
	private static final int DownloadRoute = 104;
	private static final int DrawArea = 102;
	private static final int DrawRoute = 101;
	/**
	 * The other routeDataDownloadMode value, set by the elevation-path radio button. With it, the
	 * second map tap in download mode starts DownloadElevationPathThread instead of
	 * DownloadRouteDataThread.
	 */
	private static final int ELEVATION_PATH_DOWNLOAD = 1;
	private static final int GoToMyLocation = 4;
	private static final int MapMode = 5;
	private static final int NavigateUser = 3;
	/**
	 * Values for routeDataDownloadMode, which starts as ROUTE_DATA_DOWNLOAD.
	 */
	private static final int ROUTE_DATA_DOWNLOAD = 0;
	private static final int RemoveSelectedLocation = 7;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. They only need to
	 * differ from one another, which they do, although some share numbers with menu or dialog ids.
	 */
	private static final int SAVE_AREA_CODE = 11;
	private static final int SAVE_ROUTE_CODE = 10;
	private static final int SEND_SMS_CODE = 12;
	/**
	 * Values for displayMode. SHOW_ROUTE_MODE makes the overlay draw routeData and SHOW_AREA_MODE
	 * makes it draw areaData. The mode also decides which menu entries, back-key questions and
	 * info panels apply. Route and area drawing, displayRoute, displayArea and both route download
	 * threads all set it.
	 */
	private static final int SHOW_AREA_MODE = 2;
	private static final int SHOW_ROUTE_MODE = 1;
	private static final int SatelliteMode = 6;
	private static final int SaveArea = 11;
	private static final int SaveLocations = 12;
	private static final int SaveRoute = 10;
	private static final int SearchAddress = 13;
	private static final int SendMyLocation = 14;
	private static final int SendSelectedLocation = 15;
	private static final int ShowAugmentedReality = 16;
	private static final int ShowOnMap = 1;
	private static final int TAKE_PICTURE_WITH_CAMERA_CODE = 13;
	private static final int VIEW_ADDRESS_CODE = 14;
	private static final int VIEW_AREA_CODE = 2;
	private static final int VIEW_LOCATIONS_CODE = 3;
	private static final int VIEW_ROUTE_CODE = 1;
	
	/**
	 * Both are assigned in setScreen. onCreate calls setScreen before restoring saved state,
	 * because the restore already uses mapController for the zoom and the centre.
	 */
	private MapView gmapView = null;
	private MapController mapController = null;
	
	/**
	 * Latest known GPS fix, refreshed by onLocationChanged and by several getLastKnownLocation
	 * calls. It stays null until the first fix exists, and menu entries, navigation, distance
	 * readouts and the position marker all check for that. onDestroy saves its coordinates as the
	 * fallback centre for the next start.
	 */
	private Location location = null;
	private LocationManager locationManager = null;
	
	/**
	 * Paints are created once in initPaintings and sized by density. paintWhite, and any
	 * background paint passed to the drawing helpers, gets a gradient shader for a single draw
	 * call and has it set back to null right after, so later users draw a flat colour.
	 */
	private Paint paintSquare = null;
	private Paint paintCircle = null;
	private Paint paintStrokeCircle = null;
	private Paint paintDistanceOnMap = null;
	private Paint paintDrawRoute = null;
	private Paint paintPolygon = null;
	private Paint paintPolygonBorder = null;
	private Paint paintNavigate = null;
	private Paint paintNavigateTextDist = null;
	private Paint paintStopText = null;
	private Paint paintStartText = null;
	private Paint paintAccuracyCircle = null;
	private Paint paintAccuracyCircleStroke = null;
	private Paint paintDistText = null;
	private Paint paintLocationName = null;
	private Paint paintRedPoint = null;
	private Paint paintLocationInfo = null;
	private Paint paintLocationBack = null;
	private Paint paintElementInfo = null;
	private Paint paintBlackStroke = null;
	private Paint paintWhite = null;
	private Paint paintBlackText = null;
	private Paint paintWhite2 = null;
	private Paint paintYellow = null;
	private Paint paintYellow2 = null;
	
	private Paint dp_paint1 = null;
	private Paint dp_paint2 = null;
	private Paint dp_paint3 = null;
	private Paint dp_paint4 = null;
	private Paint dp_paint5 = null;
	private Paint dp_paint6 = null;
	private Paint dp_paint8 = null;
	private Paint dp_paint9 = null;
	
	/**
	 * Bitmaps decoded once in onCreate. The _bw variants are greyscale copies made by
	 * Utility.makeImageBlackWhite and are shown on a mode button while its mode is off; the
	 * coloured original marks the active mode.
	 */
	private Bitmap img_Arrow = null;
	private Bitmap img_Flag = null;
	private Bitmap img_Flag2 = null;
	private Bitmap img_Location_Indicator0 = null;
	private Bitmap img_Location_Indicator1 = null;
	private Bitmap img_Location_Indicator2 = null;
	private Bitmap img_Location_Indicator3 = null;
	private Bitmap img_LocationFlag = null;
	private Bitmap img_area = null;
	private Bitmap img_show = null;
	private Bitmap img_pathing = null;
	private Bitmap img_undo = null;
	private Bitmap img_area_bw = null;
	private Bitmap img_pathing_bw = null;
	private Bitmap img_location_flag_bw = null;
	private Bitmap img_download_bw = null;
	private Bitmap img_Captured = null;
	private Bitmap img_DownloadRoute = null;
	
	/**
	 * Writable database opened in onCreate and closed in onDestroy. The static DataBaseInterface
	 * helpers take it for saving and counting routes, areas, locations and categories.
	 */
	private DataBaseInterface databaseInterface = null;
	private SQLiteDatabase dataBase = null;
	
	/**
	 * Dialog fields let listeners built inside onCreateDialog dismiss or reach into the dialog
	 * that owns them. Because the activity keeps each created dialog, these references stay valid
	 * across later shows.
	 */
	private Dialog dialogLocationPoint = null;
	private Dialog dialogCategory = null;
	private Dialog dialogAddLocationTips = null;
	private Dialog dialogSearchAddress = null;
	private Dialog dialogDownloadRouteData = null;
	private Dialog dialogDrawRouteTips = null;
	private Dialog dialogDrawAreaTips = null;
	private Dialog dialogFreeVersion = null;
	
	private EditText et_locationName = null;
	private EditText et_locationDescription = null;
	private EditText et_locationCategoryName = null;
	private EditText et_locationCategoryDesc = null;
	private EditText et_Address = null;
	private EditText et_CoutryName = null;
	private Spinner spinner_RouteDownloadMode = null;
	private Spinner spinnerLocationCategories = null;
	private EditText et_Resolution = null;	
	private ImageButton buttonUndo = null;
	private ImageButton buttonMenu = null;
	private ImageButton buttonAddMarker = null;
	private ImageButton buttonDrawRoute = null;
	private ImageButton buttonDrawArea = null;
	private ImageButton buttonAddCurrentLocation = null;
	private ImageButton buttonShowOnMap = null;
	private ImageButton buttonDownloadRouteData = null;
	private ImageButton buttonCaptureAndShare = null;
	private ImageView    imageViewCamera = null;
	private ArrayAdapter spinner_RouteDownloadModeAdapter = null;
	private ArrayAdapter locationCategoriesAdapter = null;
	private LinearLayout linLay_Resolution = null;
	private RadioButton radioButton_ElevationPath = null;
	private RadioButton radioButton_RouteData = null;
	private CheckBox cb_ElevationData = null;
	private RelativeLayout relativeLayout = null;
	
	/**
	 * Intent kept by onNewIntent when it carries an SMS location. The choice in
	 * DIALOG_LOCATION_RECIVED_SMS later passes it to setReceivedIntent. The listener reads this
	 * field when clicked, so the most recent intent is used even though the dialog is built once.
	 */
	private Intent receivedIntent = null;
	
	/**
	 * Route currently shown or being drawn. displayRoute and the state restore replace the whole
	 * object. Its lists are read by the overlay and by worker threads, so changes to them are made
	 * under arrayLocker.
	 */
	private RouteData routeData = new RouteData();
	private AreaData areaData = new AreaData();
	/**
	 * One LogicPoint per area point, holding its east-west and north-south offset in metres from
	 * the first area point. It is kept in step with areaData.areaLocations so that
	 * Utility.polygonArea2 can compute the surface. displayArea clears it, and setDrawAreaMode
	 * rebuilds it when editing resumes.
	 */
	private ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();
	
	private ProgressDialog progressDialog = null;
	/**
	 * Markers shown on the map that came from the database, an address search, a loaded list or a
	 * received SMS. temporaryLocations below holds markers added in this session and not yet
	 * saved. Those are drawn with a yellow background, counted for the save menu and removed by
	 * undo.
	 */
	private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
	private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();
	
	/**
	 * Starts in route mode, so an empty route is the default view.
	 */
	private int displayMode = SHOW_ROUTE_MODE;
	
	/**
	 * Volatile because the overlay's draw code and GMapThread read these fields while the UI
	 * thread writes them.
	 */
	private volatile boolean directUserTowardsRoute = false;
	/**
	 * Route point nearest to the location last passed to findMinDistAgainstRoute. The direction
	 * line, the red dot, the navigation chooser and SMS sending use it.
	 */
	private volatile LocationData closestRoutePoint = null;
	private boolean isLocationSelected = false;
	private volatile LocationPointData selectedLocationPoint = null;
	/**
	 * Distance in metres from the user to closestRoutePoint. A value of -1 means not yet computed;
	 * drawRoute and the navigation chooser then call findMinDistAgainstRoute.
	 */
	private volatile double minDistance = -1;
	/**
	 * Monitor shared by the UI thread, the overlay's drawing and the worker threads for the route,
	 * area, offset and marker lists.
	 */
	private Object arrayLocker = new Object();
	
	/**
	 * 0 shows the street map and 1 shows satellite imagery. The value is read from and saved to
	 * the GpsStudioPref preferences under GPSVenture_MapMode.
	 */
	private int mapMode = 0;
	/**
	 * After navigation starts, drawRoute and paintSelectedLocation zoom in once per frame while
	 * the direction line is shorter than 30 dp. navigationBegin allows this and tryZoomCounter
	 * limits it: a zoom happens at counts 0 through 5, so at most six zoom-ins, and any longer
	 * line ends the sequence.
	 */
	private int tryZoomCounter = 0;
	private boolean navigationBegin = false;
	
	/**
	 * Screen density factor from DisplayMetrics. Sizes written as N*density are in dp, so with a
	 * density of 2 a 20 dp radius is 40 px.
	 */
	private float density = 1;
	
	private GMapThread gmapThread = null;
	
	/**
	 * isRecordMode is true while a recording mode is on, and recordingMode says which one.
	 * recordingMode keeps its last value after a cancel, so code that reads it also checks
	 * isRecordMode or runs only while recording buttons are visible.
	 */
	private boolean isRecordMode = false;
	private byte recordingMode = ADD_LOCATION_MODE;
	private MapOverlay mapOverlay = null;
	/**
	 * Screen position of the marker last selected in drawLocations. A short tap farther than 20 dp
	 * from it on either axis clears the selection.
	 */
	private float pressedLocationX = 0;
	private float pressedLocationY = 0;
	/**
	 * Toasts are created once in setScreen and reused through setText, so quick successive taps
	 * update one message instead of queueing many.
	 */
	private Toast recordToast = null;
	private Toast toastMessageLong = null;
	private Toast toastMessageLong2 = null;
	
	/**
	 * Route download state. While isRouteDataDownloadingMode is true, the first quick map tap sets
	 * the start point and the second sets the end point and starts the download. gp1 and gp2 keep
	 * the tapped GeoPoints for drawing the Start and End flags.
	 */
	private boolean isRouteDataDownloadingMode = false;
	/**
	 * Spinner position from the download dialog, passed unchanged to MapService.calculateRoute2 as
	 * the route mode.
	 */
	private int routeModeToDownload = MapService.MODE_ANY;
	private int routeDataDownloadMode = ROUTE_DATA_DOWNLOAD; // 0 = route data, 1 = elevation path
	/**
	 * When true, DownloadRouteDataThread also fetches elevations for the downloaded route.
	 */
	private boolean downloadElevationData = false;
	private LocationPointData locationPoint_DownloadRouteStart = null;
	private LocationPointData locationPoint_DownloadRouteEnd = null;
	private GeoPoint gp1 = null;
	private GeoPoint gp2 = null;
	/**
	 * Metres between elevation samples for an elevation path; 30 until the download dialog parses
	 * another value.
	 */
	private float elevationPathResolution = 30;
	
	/**
	 * DownloadRouteDataThread and DownloadElevationPathThread add Start and End markers only while
	 * this is true. Downloads started from the location context menu clear it, and a download
	 * started by the second map tap sets it.
	 */
	private volatile boolean paintStartEnd = true;
	
	/**
	 * Whether setReceivedIntent also stores an SMS-received location in the database. Set from the
	 * user's choice in DIALOG_LOCATION_RECIVED_SMS and cleared on a fresh start.
	 */
	private boolean shouldSaveReceivedLocation = false;
	
	/**
	 * Category list in the same order as the spinner items, so a spinner position indexes it
	 * directly.
	 */
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();
	/**
	 * Point being edited in DIALOG_ADD_LOCATION_POINT. show_AddLocationDialog sets it, and Accept
	 * adds it to temporaryLocations.
	 */
	private LocationPointData newLocationPointData = null;
	
	/**
	 * Camera state for the add-location form: whether a photo was taken, its file path on external
	 * storage and its decoded thumbnail. SD_CARD_CAPTURED_IMG_DIR also holds the screenshot path
	 * and is kept in the saved instance state.
	 */
	private boolean isImageCaptured = false;
	private String SD_CARD_CAPTURED_IMG_DIR = "";
	private Bitmap camera_decodedBitmap = null;
	
	/**
	 * Loader threads and their flags. Each flag is cleared in its thread's finally block, and
	 * onDestroy uses it to decide whether to wait for the thread.
	 */
	private LoadRouteDataThread loadRouteThread = null;
	private volatile boolean isRouteLoading = false;
	private LoadAreaDataThread loadAreaThread = null;
	private volatile boolean isAreaLoading = false;
	
	/**
	 * Loads the full route data from the database off the UI thread. loadRouteDataFromDB fills the
	 * passed object in place. Status 1 posts it to loadHandler as message 1, status -1 posts -1,
	 * and any other status posts neither. Message 0 always follows to close the progress dialog.
	 */
	private class LoadRouteDataThread extends Thread
	{
			private RouteData routeData;
			
			public LoadRouteDataThread(RouteData routeData)
			{
				this.routeData = routeData;
			}
			
			public void run()
			{
				try
				{
					// getInstance returns the outer activity, because inside this thread class
					// this would be the thread.
					int status = routeData.loadRouteDataFromDB(getInstance());
					if(status == 1)
					{
						//Send a message to the handler that we received the route data. 
						Message msg = new Message();
						msg.what = 1;
						msg.obj = routeData;
						loadHandler.sendMessage(msg);
					}
					else if(status == -1)
					{
						//Error data not found
						loadHandler.sendEmptyMessage(-1);
					}
				}
				finally
				{
					// The flag is cleared before message 0 is sent, so onDestroy stops waiting as
					// soon as loading is over.
					isRouteLoading = false;
					//Send a message to close the progress dialog.
					loadHandler.sendEmptyMessage(0);
				}
			}
	}
	
	/**
	 * Area counterpart of LoadRouteDataThread, reporting success as message 2 and a missing area
	 * as -2, then always sending 0.
	 */
	private class LoadAreaDataThread extends Thread
	{
			private AreaData areaData;
			
			public LoadAreaDataThread(AreaData areaData)
			{
				this.areaData = areaData;
			}
			
			public void run()
			{
				try
				{
					int status = areaData.loadAreaDataFromDB(getInstance());
					if(status == 1)
					{
						//Send a message to the handler that we received the area data. 
						Message msg = new Message();
						msg.what = 2;
						msg.obj = areaData;
						loadHandler.sendMessage(msg);
					}
					else if(status == -1)
					{
						//Error data not found
						loadHandler.sendEmptyMessage(-2);
					}
				}
				finally
				{
					isAreaLoading = false;
					//Send a message to close the progress dialog.
					loadHandler.sendEmptyMessage(0);
				}
			}
	}
	
	/**
	 * Created during field initialization on the thread that builds the activity, so it is bound
	 * to the main looper and its messages run on the UI thread. 0 closes the progress dialog, 1
	 * and 2 display a loaded route or area, and -1 and -2 report load errors.
	 */
	private Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (progressDialog != null)
					progressDialog.dismiss();				
			} else if (msg.what == 1) {
				if (msg.obj != null && msg.obj instanceof RouteData) {
					displayRoute((RouteData)msg.obj);
				}
			} else if (msg.what == 2) {
				if (msg.obj != null && msg.obj instanceof AreaData) {
					displayArea((AreaData)msg.obj);
				}
			} else if (msg.what == -1) {
				Toast.makeText(getApplicationContext(), "Error loading route", Toast.LENGTH_SHORT).show();
			} else if (msg.what == -2) {
				Toast.makeText(getApplicationContext(), "Error loading area", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * UI-thread handler for the worker threads and GMapThread. 0 closes the progress dialog, 1
	 * redraws the map, 2 centres on msg.obj at zoom msg.arg1, 3 reports a finished download, 4
	 * opens the route graphs, 5 asks about the elevation graph, 12 opens the location context
	 * menu, and -1 and -2 show errors.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (progressDialog != null)
					progressDialog.dismiss();				
			} else if (msg.what == 1) {
				gmapView.invalidate();
			} else if (msg.what == 2) {
				if (msg.obj != null && msg.obj instanceof LocationPointData) {
					mapController.setZoom(msg.arg1);
					LocationPointData lpd = (LocationPointData)msg.obj;
					// GeoPoint takes integer microdegrees: a latitude of 46.3 becomes 46300000,
					// and the cast drops any digits beyond the sixth decimal.
					GeoPoint geoPoint = new GeoPoint((int)(lpd.latitude * 1e6), (int)(lpd.longitude * 1e6));
					mapController.animateTo(geoPoint);
				}
			} else if (msg.what == 3) {
				Toast.makeText(GMapActivity.this.getApplicationContext(), 
						   		   "Successfully downloaded!", 
						   		   Toast.LENGTH_SHORT).show();
			} else if (msg.what == 4) {
				// Sent by DownloadElevationPathThread one second after a successful download; the
				// graphs screen opens with speed turned off.
				Intent intent = new Intent(getInstance(), ViewRouteGraphsActivity.class);
				intent.putExtra("RouteData", routeData);
				intent.putExtra("ShowSpeed", false);
				startActivity(intent);
			} else if (msg.what == 5) {
				showDialog(DIALOG_ELEVATION_GRAPH_QUESTION);
			} else if (msg.what == 12) {
				showDialog(DIALOG_LOCATION_CONTEXT_MENU);
			} else if (msg.what == -1) {
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			} else if (msg.what == -2) {
				Toast.makeText(getApplicationContext(), "Cannot download data.", Toast.LENGTH_LONG).show();
			}
		}
	};	
	
	/**
	 * True while a download thread runs. GMapThread skips its periodic invalidate meanwhile, and a
	 * map tap in download mode will not start another route download while it is set.
	 */
	private volatile boolean isDownloading = false;
	private DownloadRouteDataThread downloadRouteDataThread = null;
	private DownloadElevationPathThread downloadElevationPathThread = null;
	private DownloadElevationDataThread downloadElevationDataThread = null;
	
	/**
	 * Animation counters advanced by GMapThread every 200 ms. notificatorCounter picks the frame
	 * of the position indicator, and arrowCounter shifts the direction arrow up and down.
	 */
	private volatile int notificatorCounter = 0;
	private volatile int arrowCounter = 0;
	
	/**
	 * Time of the first ACTION_DOWN of the current gesture. It is compared against 550 ms for a
	 * tap, 250 ms before the distance readout, 1000 ms for the two-finger circle and the large
	 * photo, and 1500 ms for a long press on a selected marker.
	 */
	private long screenPressedStartTime = 0;
	private volatile boolean isScreenPressed = false;
	
	/**
	 * Set on ACTION_MOVE once the first pointer moves more than 8 dp (wasMovingPointer) or 14 dp
	 * (wasMovingPointer2) from where it went down, and reset on every ACTION_DOWN. A moved gesture
	 * counts as a pan, not a tap.
	 */
	private boolean wasMovingPointer = false;
	private boolean wasMovingPointer2 = false;
	
	/**
	 * Set on ACTION_DOWN: whether the press started within 18 dp of any marker, and whether it
	 * started within 18 dp of the user's own position, which shows the coordinates panel. Both are
	 * cleared on ACTION_UP.
	 */
	private boolean _isAnyLocationPressed = false;
	private boolean _isUserLocationPressed = false;
	/**
	 * Set by GMapThread after two fingers stay down for more than a second. It adds the circle
	 * between them and the circle's perimeter and surface to the two-finger measurement.
	 */
	private volatile boolean paintTwoPointsExtra = false;
	
	/**
	 * Latest pointer count and positions, copied from each touch event. draw reads them while
	 * painting, and ACTION_UP clears them.
	 */
	private volatile int numberOfPointers = 0;
	private PointF[] pointers = new PointF[10];
	
	/**
	 * -1 when GPS is off or its state is unknown, otherwise the last provider status, or AVAILABLE
	 * once a fix arrives.
	 */
	private int lastGPSstatus = -1;
	/**
	 * Fix the map was last centred on while following the user. A later fix recentres the map only
	 * after moving more than 60 dp on screen.
	 */
	private Location lastAnimatedLocation = null;
	
	/**
	 * Static flag, true from onStart to onStop, that tells whether this map screen is started
	 * without needing an instance.
	 */
	public static boolean isActivityActive = false;
	
	/**
	 * Parameter lists used to look up MotionEvent.getX(int), getY(int) and getPointerCount() by
	 * reflection, so the overlay still works on platforms where those multitouch methods are
	 * missing.
	 */
	static final private Class[] pointerSignature = new Class[]{ int.class };
	static final private Class[] pointerSignature2 = new Class[]{};
	
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
	
		// Build.VERSION.SDK is a string. Parsing it gives the API level, and a parse failure
		// leaves -1, which counts as an old platform below.
		int api_version = -1;
		try
		{
			api_version = new Integer(Build.VERSION.SDK);
		}
		catch(Exception e)
		{
			
		}
		
		// The title bar is removed only below API level 11; newer platforms keep the window's
		// title feature.
		if(api_version < 11)
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        // density must be known before initPaintings and the button layout below, since both scale
        // by it.
        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
        density = dispMetrics.density;
        	
        initPaintings();
		
		//getting user location. 
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// create database and table (if not already created)
		databaseInterface = new DataBaseInterface(this);
		// The writable handle is kept for the activity's lifetime and closed in onDestroy.
		dataBase = databaseInterface.getWritableDatabase();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		img_Flag 	  = BitmapFactory.decodeResource(getResources(), R.drawable.red_flag);
		img_Flag2 	  = BitmapFactory.decodeResource(getResources(), R.drawable.flag_green);
		img_LocationFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag_location);
		img_Arrow     = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up);
		img_pathing   = BitmapFactory.decodeResource(getResources(), R.drawable.pathing);
		img_area      = BitmapFactory.decodeResource(getResources(), R.drawable.polygon);
		img_undo      = BitmapFactory.decodeResource(getResources(), R.drawable.undo);
		img_Captured  = BitmapFactory.decodeResource(getResources(), R.drawable.photo_aparat);
		img_show 	  = BitmapFactory.decodeResource(getResources(), R.drawable.search);
		img_DownloadRoute = BitmapFactory.decodeResource(getResources(), R.drawable.download);
		
		img_Location_Indicator0 	  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position);
		img_Location_Indicator1 	  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim1);
		img_Location_Indicator2 	  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim2);
		img_Location_Indicator3 	  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim3);
		
		// Only the red flag is scaled by density. The other bitmaps are used at their decoded
		// size, and the button sizes below are derived from those sizes.
		img_Flag = Utility.resizeImage(img_Flag, density);
		
		//Add marker facility		
		float imgDownloadButtonSize = (float)(img_DownloadRoute.getWidth()*1.5);
		float buttonSize = (float)(img_area.getWidth()*1.4);
		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		float separatePx = 15*density;
		params.setMargins(0, (int)(imgDownloadButtonSize + separatePx), 2, 2);
		
		buttonAddMarker = new ImageButton(this);
		buttonAddMarker.setLayoutParams(params);
		img_location_flag_bw = Utility.makeImageBlackWhite(img_LocationFlag);
		buttonAddMarker.setImageBitmap(img_location_flag_bw);
		
		buttonAddMarker.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				addMarkers();
			}
		});
		
		//Route Drawing Mode		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		float separatePx2 = 16*density;
		params2.setMargins(0, (int)(imgDownloadButtonSize + separatePx2 + buttonSize), 2, 2);
		
		buttonDrawRoute = new ImageButton(this);		
		buttonDrawRoute.setLayoutParams(params2);
		
		img_pathing_bw = Utility.makeImageBlackWhite(img_pathing);
		buttonDrawRoute.setImageBitmap(img_pathing_bw);
		
		buttonDrawRoute.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Leaving area mode with an unsaved area of at least 3 points asks first through
				// DIALOG_AREA_NOT_SAVED_QUESTION instead of switching straight away.
				if(displayMode == SHOW_AREA_MODE && areaData.isAreaSaved == false && areaData.areaLocations.size() > 2)
				{
					showDialog(DIALOG_AREA_NOT_SAVED_QUESTION);
				}
				else
				{
					drawRoute();	
				}
			}
		});
		
		
		//Area Drawing Mode		
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		float separatePx3 = 17*density;
		params3.setMargins(0, (int)(imgDownloadButtonSize + separatePx3 + buttonSize*2), 2, 2);
		
		buttonDrawArea = new ImageButton(this);		
		buttonDrawArea.setLayoutParams(params3);
		
		img_area_bw = Utility.makeImageBlackWhite(img_area);
		buttonDrawArea.setImageBitmap(img_area_bw);
		
		buttonDrawArea.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Leaving route mode with an unsaved route of at least 2 points asks first through
				// DIALOG_ROUTE_NOT_SAVED_QUESTION.
				if(displayMode == SHOW_ROUTE_MODE && routeData.isRouteSaved == false && routeData.routeLocations.size() > 1)
				{
					showDialog(DIALOG_ROUTE_NOT_SAVED_QUESTION);
				}
				else
				{
					drawArea();	
				}
			}
		});
		
		//Undo
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		float separatePx4 = 25*density;
		params4.setMargins(0, (int)(imgDownloadButtonSize + separatePx4 + buttonSize*3), 2, 2);
		
		buttonUndo = new ImageButton(this);		
		buttonUndo.setLayoutParams(params4);
				
		buttonUndo.setImageBitmap(img_undo);
		
		buttonUndo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				undo();
			}
		});
		// Undo stays hidden until a recording mode has something to undo.
		buttonUndo.setVisibility(View.INVISIBLE);
		
		//Sharing and Screenshot
		buttonSize = (float)(img_show.getWidth()*1.4);
		//Show marker
		RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		sparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);	
		
		sparams.setMargins((int)(5*density), 0, 0, (int)(30*density));
		
		buttonShowOnMap = new ImageButton(this);
		buttonShowOnMap.setLayoutParams(sparams);
		buttonShowOnMap.setImageBitmap(img_show);
		
		buttonShowOnMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				
				showDialog(DIALOG_SHOW_ON_MAP_CHOOSER);					
			}
		});
		
		//Screenshot and Share
		
		RelativeLayout.LayoutParams sparamsCapt = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));		
		sparamsCapt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);	
				
		// The capture button sits above the show button: its bottom margin is 50 dp plus one
		// button size, against the show button's 30 dp.
		sparamsCapt.setMargins((int)(5*density), 0, 0, (int)(50*density + buttonSize));
		
		buttonCaptureAndShare = new ImageButton(this);
		buttonCaptureAndShare.setLayoutParams(sparamsCapt);
		
		Bitmap imgCapture = BitmapFactory.decodeResource(getResources(), R.drawable.camera_photo);		
		buttonCaptureAndShare.setImageBitmap(imgCapture);
				
		buttonCaptureAndShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Saves a screenshot of the map view under a fixed file name on external storage,
				// so each capture overwrites the last one. On success it opens
				// UploadScreenshotActivity with the directory and the file path. Any exception is
				// swallowed and shows nothing.
				try
				{
					File sdCard = Environment.getExternalStorageDirectory();					
					String url_dir = sdCard + File.separator + "GPSExport" + File.separator + "Screenshots";
					
					File dir = new File(url_dir);
					if(!dir.exists())
					{
						boolean dirCreated  = dir.mkdirs();				
						Log.d("File created: ", "" + dirCreated);
					}				
					
					SD_CARD_CAPTURED_IMG_DIR = url_dir + File.separator + "screenshot_tmp.jpg";
					
					boolean state = Utility.setScreenCapture(gmapView, SD_CARD_CAPTURED_IMG_DIR);
					
					if(state)
				    {
						Toast.makeText(getApplicationContext(), "Screenshot captured", Toast.LENGTH_SHORT).show();
						
						Intent uploadScreen = new Intent(GMapActivity.this, UploadScreenshotActivity.class);						
						uploadScreen.putExtra("ImageDir", url_dir);
						
						uploadScreen.putExtra("ImagePath", SD_CARD_CAPTURED_IMG_DIR);
						
						startActivity(uploadScreen);
				    }
					else
					{
						Toast.makeText(getApplicationContext(), "Error taking screenshot", Toast.LENGTH_SHORT).show();
				
						
						// After a failed capture the storage state is also checked and reported
						// when external storage is not mounted.
						if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) == false)
						{
							Toast.makeText(getApplicationContext(), " External storage is not mounted! ", Toast.LENGTH_SHORT).show();
						}
					}										
				}
				catch(Exception e)
				{
					
				}	
			}
		});
		
		//Download route data button.
		RelativeLayout.LayoutParams dparams = new RelativeLayout.LayoutParams((int)(imgDownloadButtonSize), (int)(imgDownloadButtonSize));		
		dparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		dparams.setMargins(0, (int)(4*density), 2, 2);
		
		buttonDownloadRouteData = new ImageButton(this);
		buttonDownloadRouteData.setLayoutParams(dparams);
		
		img_download_bw = Utility.makeImageBlackWhite(img_DownloadRoute);
		buttonDownloadRouteData.setImageBitmap(img_download_bw);
		
		buttonDownloadRouteData.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				downloadRouteData();
			}
		});
		//Add current location button.
		Bitmap img_addCurrentLoc   = BitmapFactory.decodeResource(getResources(), R.drawable.flag_red);
		
		// This button is 1.6 times the red flag's width and sits 80 dp from the left edge, beside
		// the show button.
		buttonSize = (float)(img_addCurrentLoc.getWidth()*1.6);
		RelativeLayout.LayoutParams adclocparams = new RelativeLayout.LayoutParams((int)(buttonSize), (int)(buttonSize));
		adclocparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);	
		adclocparams.setMargins((int)(80*density), 0, 0, (int)(30*density));
		
		buttonAddCurrentLocation = new ImageButton(this);
		buttonAddCurrentLocation.setLayoutParams(adclocparams);
		buttonAddCurrentLocation.setImageBitmap(img_addCurrentLoc);
		
		buttonAddCurrentLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reads the newest GPS fix from the location manager instead of waiting for the
				// listener. A null result means there is no GPS fix yet.
				location = getLastKnownLocation();
								
				if(location != null)
				{
					// DRAW_ROUTE_MODE and DRAW_AREA_MODE extend the current route or area, and
					// ADD_LOCATION_MODE adds a single marker. Any other value does nothing.
					if(recordingMode == DRAW_ROUTE_MODE || recordingMode == DRAW_AREA_MODE)
					{
					
						LocationData locData = new LocationData();

						locData.longitude = location.getLongitude();
						locData.latitude  = location.getLatitude();
						
						addRouteOrAreaLocation(locData);					
					
					}
					else if(recordingMode == ADD_LOCATION_MODE)
					{
						addLocation(location.getLongitude(), location.getLatitude());			
					}	
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Location unavailable (Waiting GPS)", Toast.LENGTH_SHORT).show();	
				}
										
			}
		});
		buttonAddCurrentLocation.setVisibility(View.INVISIBLE);
		
		// setScreen must run after every button is built, because it adds them to the layout, and
		// before the restore below, because it creates mapController.
		setScreen();
		
		if(savedInstanceState != null)
		{
			
			//Restoring saved state
			try
			{
				// A rotation or process restore brings back the drawing state saved in
				// onSaveInstanceState. Any exception while unpacking ends the restore, and the
				// fields not yet read keep their defaults.
				routeData = (RouteData)savedInstanceState.getParcelable("RouteData");
				areaData = (AreaData)savedInstanceState.getParcelable("AreaData");
				
				pointOffsets = savedInstanceState.getParcelableArrayList("PointOffsets");
				locationDataPointsToShow = savedInstanceState.getParcelableArrayList("MapLocDataPoints");
				temporaryLocations = savedInstanceState.getParcelableArrayList("TemporaryLocations");
				displayMode = savedInstanceState.getInt("MapMode");
				
				// Start and End markers are rebuilt only when markerPoints came back empty, so
				// they are not added twice.
				if(displayMode == SHOW_ROUTE_MODE && routeData.routeLocations.size() > 0)
				{
					//Set Marker points. 
					if(routeData.markerPoints.size() == 0)
					{
						setRouteDataStartEndMarker(routeData);
					}
				}
				else if(displayMode == SHOW_AREA_MODE && areaData.areaLocations.size() > 0)
				{
					//Set Marker points. 
					if(areaData.markerPoints.size() == 0)
					{
						setAreaDataStartEndMarker(areaData);
					}				
				}
				directUserTowardsRoute = savedInstanceState.getBoolean("NavigateUser");
				closestRoutePoint = (LocationData)savedInstanceState.getParcelable("ClosestRoutePoint");
				
				
				isLocationSelected = savedInstanceState.getBoolean("IsLocationSelected");				
				selectedLocationPoint = (LocationPointData)savedInstanceState.getParcelable("SelectedLocationPoint");
				
				// A missing ZoomLevel reads as 0, so only a positive level is applied.
				int zoomLevel = savedInstanceState.getInt("ZoomLevel");																				
				if(zoomLevel > 0)
					mapController.setZoom(zoomLevel);
				
				SD_CARD_CAPTURED_IMG_DIR		= savedInstanceState.getString("SD_CARD_CAPTURED_IMG_DIR");
								
				newLocationPointData			= (LocationPointData)savedInstanceState.getParcelable("newLocationPointData");
				
				// The saved screen centre is applied after the zoom.
				LocationData maCenterLocation = (LocationData)savedInstanceState.getParcelable("centerScreenLocation");					
				if(maCenterLocation != null)
				{
					mapController.animateTo(new GeoPoint((int)(maCenterLocation.latitude*1E6), (int)(maCenterLocation.longitude*1E6)));
				}				
			}
			catch(Exception e)
			{
				
			}
		}
		else
		{
			// On a fresh start the launching intent is handled like a received one, with saving of
			// SMS locations turned off.
			Intent curIntent = getIntent();
			
			if(curIntent != null)
			{
				shouldSaveReceivedLocation = false;	
				
				setReceivedIntent(curIntent);
			}			
		}
	}	
	
	
	//Handling the intents in case the ACTIVITY IS ALREADY STARTED. 
	public void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
				
		// Extras are checked in this order: SMS location, route, area, then a list of locations,
		// and the first one present wins. An SMS location only opens DIALOG_LOCATION_RECIVED_SMS
		// here; it is displayed once the user picks show or show-and-save. Unlike
		// setReceivedIntent, this method does not handle a LocationDataImage extra.
		Bundle b = intent.getExtras();			
		
		try
		{
			if(b != null)
			{
				selectedLocationPoint = (LocationPointData)b.getParcelable("SMS_LocationPointData");
				if(selectedLocationPoint != null)
				{
					receivedIntent = intent;
					showDialog(DIALOG_LOCATION_RECIVED_SMS);
					
				}
				else
				{
					// Route and area loads use the same progress dialog and loader threads as
					// items picked from the list screens.
					RouteData routeData = (RouteData)b.getParcelable("RouteData");
					
					if(routeData != null)
					{							
									progressDialog = ProgressDialog.show(this, "Loading route", "Please wait..", true, false);
									isRouteLoading = true;
									loadRouteThread = new LoadRouteDataThread(routeData);
									loadRouteThread.start();							
					}
					else
					{
						AreaData areaData = (AreaData)b.getParcelable("AreaData");
						if(areaData != null)
						{							
										progressDialog = ProgressDialog.show(this, "Loading area", "Please wait..", true, false);
										isAreaLoading = true;
										loadAreaThread = new LoadAreaDataThread(areaData);
										loadAreaThread.start();							
						}
						else
						{
							ArrayList<LocationPointData> mapLocDataPoints = intent.getParcelableArrayListExtra("LocationsData");
							if(mapLocDataPoints != null)
							{
								displayLocations(mapLocDataPoints);	
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}		
	}	
    
    
    /**
     * Applies the extras of a launching or SMS intent. Keys are tried in the order
     * SMS_LocationPointData, LocationDataImage, RouteData, AreaData and LocationsData, and only
     * the first one present is used. Any exception ends the method silently.
     */
    private void setReceivedIntent(Intent intent)
	{
    	Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			try
			{
				selectedLocationPoint = (LocationPointData)bundle.getParcelable("SMS_LocationPointData");
				if (selectedLocationPoint != null)
				{
					// An SMS location joins temporaryLocations as the selected marker and the map
					// centres on it, so it can still be saved later from the menu.
					temporaryLocations.add(selectedLocationPoint);
					isLocationSelected = true;
					selectedLocationPoint.isSelected = true;
					GeoPoint gp = new GeoPoint((int)(selectedLocationPoint.latitude * 1000000.0), (int)(selectedLocationPoint.longitude * 1000000.0));
					mapController.animateTo(gp);
					if (shouldSaveReceivedLocation)
					{
						ArrayList<LocationPointData> locationPoints = new ArrayList<LocationPointData>();
						locationPoints.add(selectedLocationPoint);
						
	    				// When the user chose show-and-save, the point is stored at once, passing
	    				// 0 as the last argument as saveLocations does. On success it moves from
	    				// the unsaved list to the shown list under the lock, so the save menu no
	    				// longer offers it.
	    				boolean saved = DataBaseInterface.saveLocations(dataBase, locationPoints, 0);
	    				if (saved)
	    				{
	    					synchronized (arrayLocker)
	    					{
	    						temporaryLocations.remove(selectedLocationPoint);
	    						locationDataPointsToShow.add(selectedLocationPoint);
	    					}
	    					Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
	    				}
	    				else
	    				{
	    					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
	    				}
					}
				}
				else
				{
						// A location that comes with a photo is added straight to the shown list
						// and selected.
						selectedLocationPoint = (LocationPointData)bundle.getParcelable("LocationDataImage");
						if (selectedLocationPoint == null)
						{
							RouteData routeData = (RouteData)bundle.getParcelable("RouteData");
							if (routeData != null)
							{
								progressDialog = ProgressDialog.show(this, "Loading route", "Please wait..", true, false);
								isRouteLoading = true;
								loadRouteThread = new LoadRouteDataThread(routeData);
								loadRouteThread.start();
								
								return;
							}
							
							AreaData areaData = (AreaData)bundle.getParcelable("AreaData");
							if (areaData != null)
							{
								progressDialog = ProgressDialog.show(this, "Loading area", "Please wait..", true, false);
								isAreaLoading = true;
								loadAreaThread = new LoadAreaDataThread(areaData);
								loadAreaThread.start();
								
								return;
							}
							
							ArrayList<LocationPointData> locationsData = intent.getParcelableArrayListExtra("LocationsData");
							
							if (locationsData != null)
							{
								displayLocations(locationsData);
							}
							
							return;
						}
						
						locationDataPointsToShow.add(selectedLocationPoint);
						isLocationSelected = true;
						selectedLocationPoint.isSelected = true;
						GeoPoint gp = new GeoPoint((int)(selectedLocationPoint.latitude * 1000000.0), (int)(selectedLocationPoint.longitude * 1000000.0));
						mapController.animateTo(gp);
		    			Bitmap decodedImage = null;
		    	        // An unmounted storage is only reported; decoding is still attempted.
		    	        String state = Environment.getExternalStorageState();
		    	        if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		    	        {
		    	        	Toast.makeText(getApplicationContext(), " External storage is not mounted! ", Toast.LENGTH_SHORT).show();
		    	        }

		    			// The photo is decoded at about 50 dp and turned 90 degrees into tmpImage,
		    			// the thumbnail that drawPointInfo shows above the selected marker. A null
		    			// path ends the method with the point already selected, and an empty path
		    			// skips decoding.
		    			int targetSize = (int)(50.0f*density);
		    	        String imageFilePath = selectedLocationPoint.imagePath;
		    			if (imageFilePath == null)
		    				return;
		    			if (imageFilePath.length() > 0)
		    				try
		    				{
		    					File imageFile = new File(imageFilePath);
		    					decodedImage = Utility.decodeBitmapFile(imageFile, targetSize);
		    				
		    					if (decodedImage != null)
		    					{
		    						int w = decodedImage.getWidth();
		    						int h = decodedImage.getHeight();
		    						Matrix mtx = new Matrix();
		    						mtx.postRotate(90);
		    						decodedImage = Bitmap.createBitmap(decodedImage, 0, 0, w, h, mtx, true);
		    						selectedLocationPoint.tmpImage = decodedImage;
		    					}
		    				}
		    				catch(Exception ex)
		    				{
		    					decodedImage = null;
		    				}
				}
			}
			catch(Exception ex)
			{
				
			}
		}
	}
    
    /**
     * Builds the view hierarchy. It inflates the layout, attaches the buttons made in onCreate,
     * installs MapOverlay as the only overlay, wires the zoom controls, applies the saved map mode
     * and centres the map on the best known position at zoom 15.
     */
    private void setScreen()
	{
        setContentView(R.layout.gmap_layout);
        
        // Toasts start with empty text and get their text through setText before each show.
        recordToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        toastMessageLong = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
        toastMessageLong2 = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
        
        
        relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);

        relativeLayout.addView(buttonAddMarker);
        relativeLayout.addView(buttonDrawRoute);
        relativeLayout.addView(buttonDrawArea);
        relativeLayout.addView(buttonUndo);
        relativeLayout.addView(buttonShowOnMap);
        relativeLayout.addView(buttonCaptureAndShare);
        relativeLayout.addView(buttonDownloadRouteData);
        relativeLayout.addView(buttonAddCurrentLocation);
        if (buttonMenu != null) 
        	relativeLayout.addView(buttonMenu);
        
        gmapView = (MapView)findViewById(R.id.mapView);

		gmapView.setFocusable(true);
		gmapView.setFocusableInTouchMode(true);

		mapOverlay = new MapOverlay(this, gmapView);
		// When the overlay gets its first fix, the map animates to it.
		mapOverlay.runOnFirstFix(new Runnable()
 		{
			public void run()
			{
				mapController.animateTo(mapOverlay.getMyLocation());
			}
		});

		List<Overlay> listOfOverlays = gmapView.getOverlays();
		// Clearing first leaves MapOverlay as the only overlay in the list.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);

		mapController = gmapView.getController();

		ZoomControls zoomControls = (ZoomControls)findViewById(R.id.zoomcontrols);

		zoomControls.setOnZoomInClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				mapController.zoomIn();
			}
		});

		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				mapController.zoomOut();
			}
		});
		
		// Preference reads are wrapped so that a failure just keeps the defaults.
		SharedPreferences settings = null;
		try
		{
			settings = getSharedPreferences("GpsStudioPref", MODE_PRIVATE);
		}
		catch(Exception ex)
		{
			settings = null;
		}
		if (settings != null)
		{
			try
			{
				mapMode = settings.getInt("GPSVenture_MapMode", mapMode);
			}
			catch(Exception ex)
			{
			}
		}
		
		// map mode 1 is satellite view
		if (mapMode == 1)
		{
			gmapView.setSatellite(true);
		}
		else
		{
			gmapView.setSatellite(false);
		}

		String[] coordinates = null;


		GeoPoint geoPoint = null;

		// The centre is chosen in this order: the last GPS fix if there is one, then the
		// coordinates saved in onDestroy, then the built-in defaults. If the saved strings fail to
		// parse, the method returns before zoom 15 is set.
		location = getLastKnownLocation();

		if (location != null)
		{
			geoPoint = new GeoPoint((int)(location.getLatitude() * 1000000),(int)(location.getLongitude() * 1000000));
		}
		else
		{
			String lat_s = "46.3";
			String lon_s = "16.34";
			if (settings != null)
			{
				try
				{
					lat_s = settings.getString("Last_lat", lat_s);
					lon_s = settings.getString("Last_lon", lon_s);
				}
				catch(Exception ex)
				{
				}
			}

			coordinates = new String[2];
			coordinates[0] = lat_s;
			coordinates[1] = lon_s;

			try
			{
				// Coordinates are stored as strings, so "46.3" parses to 46.3 and becomes 46300000
				// microdegrees.
				double latitude = Double.parseDouble(coordinates[0]);
				double longitude = Double.parseDouble(coordinates[1]);
				geoPoint = new GeoPoint((int)(latitude * 1000000),(int)(longitude * 1000000));
			}
			catch(Exception ex)
			{
				return;
			}
		}

		if (geoPoint != null)
			mapController.animateTo(geoPoint);

		mapController.setZoom(15);
	}
	
	
	/**
	 * Only the GPS provider is asked. The result is null when it has no stored fix or the manager
	 * is missing.
	 */
	private Location getLastKnownLocation()
	{
		Location loc = null;
		if (this.locationManager != null)
		{
			loc = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		return loc;	
	}

	/**
	 * Registers this activity for GPS fixes, using the minimum time and distance from
	 * ApplicationSettings, and for GPS status events. It returns false if the manager is missing
	 * or the request throws; then no fixes arrive and location is refreshed only through
	 * getLastKnownLocation.
	 */
	public boolean startLocationService()
	{
		boolean result = false;
		if (this.locationManager != null)
		{

			try
			{
				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, ApplicationSettings.gpsListenerMinTime, ApplicationSettings.gpsListenerMinDistance, this);
				this.locationManager.addGpsStatusListener(this);
				result = true;
			}
			catch (Exception ex)
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Reverses startLocationService and marks the GPS status unknown. onStop calls it, so no fixes
	 * arrive while the screen is stopped.
	 */
	public void stopLocationService()
	{
		if (this.locationManager != null)
		{
			this.locationManager.removeUpdates(this);
			this.locationManager.removeGpsStatusListener(this);
			this.lastGPSstatus = -1;
		}
	}
	
	@Override
	protected void onStart()
	{
		isActivityActive = true;
		super.onStart();
		mapOverlay.enableCompass();
		this.startLocationService();
		// A new GMapThread is made on every start because onStop ends and joins the previous one,
		// and a Java thread cannot be started twice.
		gmapThread = new GMapThread();
		gmapThread.setThreadRunning(true);
		gmapThread.start();

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		isActivityActive = false;
		mapOverlay.disableCompass();
		this.stopLocationService();
		// Clearing the flag ends the thread's loop after its current 200 ms sleep. join is retried
		// if this thread is interrupted, so onStop returns only once the repaint thread has ended.
		boolean retry = true;
		gmapThread.setThreadRunning(false);
		while(retry)
		{
			try
			{
				gmapThread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// An open progress dialog is dismissed so it does not outlive the window.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
        dataBase.close();
        // The last position and the map mode are stored for the next start. Latitude and longitude
        // are saved as strings, which setScreen parses back.
        SharedPreferences settings = getSharedPreferences("GpsStudioPref", MODE_PRIVATE);
        if (settings != null)
        {
        	SharedPreferences.Editor prefEditor = settings.edit();
        	if (prefEditor != null)
        	{
        		if (location != null)
        		{
        			try
        			{
        				prefEditor.putString("Last_lat", "" + location.getLatitude());
        				prefEditor.commit();
        				prefEditor.putString("Last_lon", "" + location.getLongitude());
        				prefEditor.commit();
        			}
        			catch(Exception ex)
        			{
        			}
        		}
        		
    			try
    			{
    				prefEditor.putInt("GPSVenture_MapMode", mapMode);
    				prefEditor.commit();
    			}
    			catch(Exception ex)
    			{
    			}
        	}
        }
        
        // Each running worker gets up to 5 seconds to finish, and one still alive after that is
        // interrupted.
        if (this.downloadRouteDataThread != null && downloadRouteDataThread.isAlive())
    	{
			try 
			{
				downloadRouteDataThread.join(5000);
				if (downloadRouteDataThread.isAlive())
				{
					downloadRouteDataThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
		    	e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
    	
    	if (this.downloadElevationDataThread != null && downloadElevationDataThread.isAlive())
    	{
			try 
			{
				downloadElevationDataThread.join(5000);
				if (downloadElevationDataThread.isAlive())
				{
					downloadElevationDataThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
		    	e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
    	
    	if (this.downloadElevationPathThread != null && downloadElevationPathThread.isAlive())
    	{
			try 
			{
				downloadElevationPathThread.join(5000);
				if (downloadElevationPathThread.isAlive())
				{
					downloadElevationPathThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
		    	e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
    	
    	// Loader threads are judged by their loading flags rather than by isAlive.
    	if (this.loadRouteThread != null && isRouteLoading)
    	{
			try 
			{
				this.loadRouteThread.join(5000);
				if (isRouteLoading)
				{
					this.loadRouteThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
		    	e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
  
    	if (this.loadAreaThread != null && isAreaLoading)
    	{
			try 
			{
				this.loadAreaThread.join(5000);
				if (isAreaLoading)
				{
					this.loadAreaThread.interrupt();
				}
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
			}
    	}
	}


	/**
	 * The download button toggles: while download mode waits for map taps it cancels that mode,
	 * otherwise it opens the download options dialog.
	 */
	private void downloadRouteData()
	{
		if (isRouteDataDownloadingMode)
		{
			cancelDownloadRouteData();
		}
		else
		{
			// download route tips dialog
			this.showDialog(DIALOG_DOWNLOAD_ROUTE_DATA);
		}
	}


	/**
	 * Leaves download mode, greys the button and forgets both tapped points, so no Start or End
	 * flags are drawn.
	 */
	private void cancelDownloadRouteData()
	{
		this.isRouteDataDownloadingMode = false;
		buttonDownloadRouteData.setImageBitmap(img_download_bw);
		this.locationPoint_DownloadRouteStart = null;
		this.locationPoint_DownloadRouteEnd = null;
		this.gp1 = null;
		this.gp2 = null;
	}


	// recording modes: 1 = add location, 2 = draw route, 3 = draw area
	private void addMarkers()
	{
		// While adding markers, the marker button switches recording off. From a route or area
		// mode, that mode is cancelled first and marker mode starts. With recording off, marker
		// mode starts.
		if (isRecordMode)
		{
			if (recordingMode == ADD_LOCATION_MODE)
				cancelAddLocationMode();
			else
			{
				if (recordingMode == DRAW_ROUTE_MODE)
					cancelDrawRouteMode();
				else if (recordingMode == DRAW_AREA_MODE)
					cancelDrawAreaMode();

				setAddLocationMode();
			}
		}
		else
		{
			setAddLocationMode();
		}
	}


	/**
	 * Leaves marker mode. Unsaved temporaryLocations stay, so they can still be saved from the
	 * menu or back-key dialog.
	 */
	private void cancelAddLocationMode()
	{
		isRecordMode = false;
		isLocationSelected = false;
		selectedLocationPoint = null;
		buttonAddMarker.setImageBitmap(img_location_flag_bw);
		buttonUndo.setVisibility(View.INVISIBLE);
		buttonAddCurrentLocation.setVisibility(View.INVISIBLE);
	}

	/**
	 * Starts marker mode. It highlights the marker button, greys the others, leaves download and
	 * direction mode, shows undo only if unsaved markers exist, and shows the tips dialog unless
	 * DontShowAddMarkerTips is set.
	 */
	private void setAddLocationMode()
	{
		isRecordMode = true;
		recordingMode = ADD_LOCATION_MODE;
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		buttonAddMarker.setImageBitmap(img_LocationFlag);
		buttonDrawRoute.setImageBitmap(img_pathing_bw);
		buttonDrawArea.setImageBitmap(img_area_bw);
		buttonDownloadRouteData.setImageBitmap(img_download_bw);
		buttonUndo.setVisibility(View.INVISIBLE);
		if (temporaryLocations.size() > 0)
		{
			buttonUndo.setVisibility(View.VISIBLE);
		}
		buttonAddCurrentLocation.setVisibility(View.VISIBLE);
		
		boolean dontShowTips = false;
		SharedPreferences settings = null;
		try
		{
			settings = getSharedPreferences("GpsStudioPref", MODE_PRIVATE);
		}
		catch(Exception ex)
		{
			settings = null;
		}
		if (settings != null)
			dontShowTips = settings.getBoolean("DontShowAddMarkerTips", false);
		if (!dontShowTips)
		{
			// add marker tips dialog
			this.showDialog(DIALOG_ADD_LOCATION_TIPS);
		}
		else
			Toast.makeText(getApplicationContext(), "Tap anywhere", Toast.LENGTH_SHORT).show();
	}


	/**
	 * Route button logic. In a recording mode it turns route drawing off or switches to it.
	 * Outside recording, an existing route in route mode first asks whether to start anew or
	 * continue; otherwise drawing starts at once.
	 */
	private void drawRoute()
	{
		isLocationSelected = false;
		selectedLocationPoint = null;
		if (isRecordMode)
		{
			if (recordingMode == DRAW_ROUTE_MODE)
				cancelDrawRouteMode();
    		else
    		{
    			if (recordingMode == ADD_LOCATION_MODE)
    				cancelAddLocationMode();
    			else if (recordingMode == DRAW_AREA_MODE)
    				cancelDrawAreaMode();
    			
    			// Temporary Start and End markers are dropped while drawing, because drawRoute
    			// paints its own flags then. cancelDrawRouteMode adds them back.
    			this.removeRouteTemporaryMarkers(this.routeData);
    			setDrawRouteMode();
    		}
    	}
		else if (displayMode == SHOW_ROUTE_MODE && this.routeData.routeLocations.size() > 0)
		{
			// route warning dialog
			this.showDialog(DIALOG_START_DRAWING_ROUTE);
		}
		else
		{
			this.removeRouteTemporaryMarkers(this.routeData);
			setDrawRouteMode();
		}
	}


	/**
	 * Leaves route drawing but keeps the points, and rebuilds the Start and End markers for the
	 * route as drawn.
	 */
	private void cancelDrawRouteMode()
	{
		isRecordMode = false;
		isLocationSelected = false;
		selectedLocationPoint = null;
		this.removeRouteTemporaryMarkers(routeData);
		this.setRouteDataStartEndMarker(routeData);
		buttonDrawRoute.setImageBitmap(img_pathing_bw);
		buttonUndo.setVisibility(View.INVISIBLE);
		buttonAddCurrentLocation.setVisibility(View.INVISIBLE);
	}

	/**
	 * Starts route drawing. The undo button needs at least one route point to appear, and the tips
	 * dialog is skipped when DontShowDrawRouteTips is set.
	 */
	private void setDrawRouteMode()
	{
		isRecordMode = true;
		recordingMode = DRAW_ROUTE_MODE;
		// Drawing a route forces SHOW_ROUTE_MODE, marks the route unsaved and clears any shown area.
		displayMode = SHOW_ROUTE_MODE;
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		routeData.isRouteSaved = false;
		clearCurrentArea();
		buttonAddMarker.setImageBitmap(img_location_flag_bw);
		buttonDrawRoute.setImageBitmap(img_pathing);
		buttonDrawArea.setImageBitmap(img_area_bw);
		buttonDownloadRouteData.setImageBitmap(img_download_bw);
		buttonUndo.setVisibility(View.INVISIBLE);
		if (routeData.routeLocations.size() > 0)
		{
			buttonUndo.setVisibility(View.VISIBLE);
		}
		buttonAddCurrentLocation.setVisibility(View.VISIBLE);

		boolean dontShowTips = false;
		SharedPreferences settings = null;
		try
		{
			settings = getSharedPreferences("GpsStudioPref", MODE_PRIVATE);
		}
		catch(Exception ex)
		{
			settings = null;
		}
		if (settings != null)
			dontShowTips = settings.getBoolean("DontShowDrawRouteTips", false);
		if (!dontShowTips)
		{
			// draw route tips dialog
			this.showDialog(DIALOG_DRAW_ROUTE_TIPS);
		}
		else
			Toast.makeText(getApplicationContext(), "Tap anywhere", Toast.LENGTH_SHORT).show();
	}
	
	/****************************methods section for records**************************************/
	private void drawArea(){
		//reset selected point
		isLocationSelected=false;
		selectedLocationPoint=null;
		
		// Same decision tree as drawRoute, applied to areas, with DIALOG_START_DRAWING_AREA as the
		// question.
		if(isRecordMode){
			if(recordingMode==DRAW_AREA_MODE){
				cancelDrawAreaMode();
			}else{
				if(recordingMode==ADD_LOCATION_MODE){
					//exit add location mode
					cancelAddLocationMode();
				}else if(recordingMode==DRAW_ROUTE_MODE){
					//exit draw route mode
					cancelDrawRouteMode();
				}
				removeAreaTemporaryMarkers(areaData);
				setDrawAreaMode();
			}
				
		}else{
			//not isRecordMode
			if(displayMode==SHOW_AREA_MODE && areaData.areaLocations.size()>0){
				//area data already exists
				showDialog(DIALOG_START_DRAWING_AREA);
			}else{
				removeAreaTemporaryMarkers(areaData);
				setDrawAreaMode();
			}			
		}		
	}
	/**
	 * Leaves area drawing but keeps the points, and puts back the single Start marker.
	 */
	private void cancelDrawAreaMode(){
		isRecordMode=false;
		isLocationSelected=false;
		selectedLocationPoint=null;
		removeAreaTemporaryMarkers(areaData);
		
		setAreaDataStartEndMarker(areaData);
		
		
		buttonDrawArea.setImageBitmap(img_area_bw);
		
		buttonUndo.setVisibility(View.INVISIBLE);
		
		buttonAddCurrentLocation.setVisibility(View.INVISIBLE);
	}
	/**
	 * Starts area drawing. It forces area display, clears the route, marks the area unsaved and
	 * shows undo only when points exist.
	 */
	private void setDrawAreaMode(){
		isRecordMode=true;
		recordingMode=DRAW_AREA_MODE;
		displayMode=SHOW_AREA_MODE;
		directUserTowardsRoute=false;
		
		isRouteDataDownloadingMode=false;
		
		areaData.isAreaSaved=false;
		
		clearCurrentRoute();
		
		buttonAddMarker.setImageBitmap(img_location_flag_bw);
		buttonDrawRoute.setImageBitmap(img_pathing_bw);
		buttonDrawArea.setImageBitmap(img_area);
		buttonDownloadRouteData.setImageBitmap(img_download_bw);

		buttonUndo.setVisibility(View.INVISIBLE);
		if(areaData.areaLocations.size()>0){			
			buttonUndo.setVisibility(View.VISIBLE);
		}
		
		buttonAddCurrentLocation.setVisibility(View.VISIBLE);
		
		int lpSize=areaData.areaLocations.size();
		//rebuild point offsets relative to the first area point, as addRouteOrAreaLocation makes them,
		//when they are missing; drawing goes on from the open path's length
		if(lpSize>1 && pointOffsets.size()==0){
			double latFirst=areaData.areaLocations.get(0).latitude;
			double lonFirst=areaData.areaLocations.get(0).longitude;
			areaData.perimeter=(float)Utility.calculateRouteLength(areaData.areaLocations);
			for(int i=0; i<lpSize; i++){
				LogicPoint lp=new LogicPoint();
				double latRef=areaData.areaLocations.get(i).latitude;
				double lonRef=areaData.areaLocations.get(i).longitude;
				
				// East-west leg: the distance along the reference's own latitude to the first
				// point's longitude, made negative when the reference lies east of the first
				// point. The first area point is the origin of all offsets.
				double xOffset=Utility.GetDistanceBetweenPoints(latRef, 
						lonRef, 0, 
						latRef, 
						lonFirst, 0);
				// Example: a point east of the first point gets a negative x and a point north of
				// it gets a positive y, while the first point itself gets 0 on both axes.
				if(lonRef > lonFirst)
					xOffset*=-1;
				
				// North-south leg along the reference's own longitude, made negative when the
				// reference lies south of the first point.
				double yOffset=Utility.GetDistanceBetweenPoints(latRef, 
						lonRef, 0, 
						latFirst, 
						lonRef, 0);
				if(latRef < latFirst)
					yOffset*=-1;
				
				lp.setX(xOffset);
				lp.setY(yOffset);
				
				pointOffsets.add(lp);
			}
		}
		 
		SharedPreferences settings = null;
		try{
			 settings = getSharedPreferences("GpsStudioPref", Context.MODE_PRIVATE);
        }catch(Exception ex){}
        
        boolean dontShowTips=false;
        if(settings != null){
        	dontShowTips=settings.getBoolean("DontShowDrawAreaTips", false);
        }

	    if(!dontShowTips){
	    	showDialog(DIALOG_DRAW_AREA_TIPS);
	    
	    }else{
	    	Toast.makeText(getApplicationContext(), "Tap anywhere", Toast.LENGTH_SHORT).show();
	    }		
	}
	
	/**
	 * undo action for delete last added marker or last drawn track point of route or area
	 */
	private void undo(){
		// Everything runs under arrayLocker, so the overlay never reads a list between a removal
		// and the recomputed totals.
		synchronized(arrayLocker){
			if(isRecordMode){
				if(recordingMode==ADD_LOCATION_MODE){
					//undo marker
					if(temporaryLocations.size()>0)
						temporaryLocations.remove(temporaryLocations.size()-1);
					
					if(temporaryLocations.size()==0){
						buttonUndo.setVisibility(View.INVISIBLE);
					}
				}else if(recordingMode==DRAW_ROUTE_MODE){
					//undo route track point
					int size=routeData.routeLocations.size();
					// The removed leg is subtracted from the running length. With legs of 100 m
					// and 50 m the length is 150, and undoing the last point leaves 100. With one
					// point or none the length goes back to 0.
					if(size>1){
						float distance=(float)Utility.GetDistanceBetweenPoints(routeData.routeLocations.get(size-1).latitude, 
								routeData.routeLocations.get(size-1).longitude, 0, 
								routeData.routeLocations.get(size-2).latitude, 
								routeData.routeLocations.get(size-2).longitude, 0);
						routeData.routeLength-=distance;
					}
					else routeData.routeLength=0;
					if(size>0){
						routeData.routeLocations.remove(size-1);
					}
									
					if(routeData.routeLocations.size()==0){
						buttonUndo.setVisibility(View.INVISIBLE);
					}
					
					String dist="";
					// Length text: under 1000 m it shows whole metres, under 100 km kilometres
					// with two decimals, and beyond that one decimal. So 850 m reads in metres and
					// 1234 m in kilometres with two decimals.
					if(routeData.routeLength<1000){
						dist="Length: "+(int)routeData.routeLength+" m";
					}else if(routeData.routeLength<100000){
						dist="Length: "+Utility.roundTwoDecimals(routeData.routeLength/1000)+" km";
					}else{
						dist="Length: "+Utility.roundOneDecimal(routeData.routeLength/1000)+" km";
					}
					recordToast.setText(dist);
					recordToast.show();
					
				}else if(recordingMode==DRAW_AREA_MODE){
					
					//undo area region/area point
					int size=areaData.areaLocations.size();
					if(size>1){
						float distance=(float)Utility.GetDistanceBetweenPoints(areaData.areaLocations.get(size-1).latitude, areaData.areaLocations.get(size-1).longitude, 0, 
								areaData.areaLocations.get(size-2).latitude, areaData.areaLocations.get(size-2).longitude, 0);
						areaData.perimeter-=distance;
					}
					else areaData.perimeter=0;
					if(size>0){
						areaData.areaLocations.remove(size-1);
					}
					// The last offset is dropped with the last point so the offsets stay aligned
					// with areaLocations, and the surface is recomputed from the offsets that
					// remain.
					if(pointOffsets.size()>0)
					pointOffsets.remove(pointOffsets.size()-1);
					areaData.surface=(float)Utility.polygonArea2(pointOffsets);
					double additionalDistance=0;
					// The closing leg back to the first point is counted only with three or more
					// points, as in addRouteOrAreaLocation. The stored perimeter itself stays the
					// length of the open path.
					if(areaData.areaLocations.size()>2){
						additionalDistance=Utility.GetDistanceBetweenPoints(areaData.areaLocations.get(0).latitude, areaData.areaLocations.get(0).longitude, 0, 
							areaData.areaLocations.get(areaData.areaLocations.size()-1).latitude, areaData.areaLocations.get(areaData.areaLocations.size()-1).longitude, 0);
					}						
					
					if(areaData.areaLocations.size()==0){
						buttonUndo.setVisibility(View.INVISIBLE);
					}
					
					String dist="";
					double currentPerimeter=areaData.perimeter+additionalDistance;
					if(currentPerimeter<1000){
						dist="Perimeter: "+(int)currentPerimeter+" m";
					}else{
						dist="Perimeter: "+Utility.roundTwoDecimals(currentPerimeter/1000)+" km";
					}
					
					String surface="";
					// Surface text: under 100000 m² it shows square metres, under 100 km² square
					// kilometres with three decimals, and beyond that two decimals. For example,
					// 250000 m² reads as 0.25 km².
					if(areaData.surface<100000){
						surface=" Surface: "+(int)areaData.surface+" m2";
					}else if(areaData.surface<100000000){
						surface=" Surface: "+Utility.roundThreeDecimals(areaData.surface/1000000)+" km2";
					}else{
						surface=" Surface: "+Utility.roundTwoDecimals(areaData.surface/1000000)+" km2";
					}
					
					dist=dist+surface;
					recordToast.setText(dist);
					recordToast.show();
				}
			}
		}
	}
	/********************************************************************************************/
	
	private void clearCurrentRoute(){
		// Empties the route and resets its name, description, length and saved flag; displayMode
		// is left unchanged.
		Log.d("Clear area","true");
		synchronized (arrayLocker) {
			routeData.routeLocations.clear();
			routeData.markerPoints.clear();
			routeData.routeLength=0;
			routeData.routeName="Route";
			routeData.routeDescription="";
			routeData.isRouteSaved=false;
		}
	}
	/**
	 * Also clears pointOffsets, so the surface calculation restarts from the next first point.
	 */
	private void clearCurrentArea(){
		synchronized (arrayLocker) {
			areaData.areaLocations.clear();
			areaData.markerPoints.clear();
			pointOffsets.clear();
			areaData.perimeter=0;
			areaData.surface=0;
			areaData.areaName="Area";
			areaData.areaDescription="";
			areaData.isAreaSaved=false;
		}
	}
	
	/**
	 * Clears both marker lists under the lock; the caller resets the selection fields.
	 */
	private void clearLocations(){
		synchronized (arrayLocker) {
			locationDataPointsToShow.clear();
			temporaryLocations.clear();
		}
	}

	/**
	 * zoom keys and back key handling
	 *
	 * @return To handle the event, return true. false otherwise.
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
    	// Keys 3 and 1 zoom in and out. Back never reaches the platform: unsaved temporary
    	// markers, an unsaved route in route mode or an unsaved area in area mode each open a
    	// question dialog, and otherwise the activity finishes.
    	MapController mc = gmapView.getController();

    	switch (keyCode) {

        case KeyEvent.KEYCODE_3:

            mc.zoomIn();

            break;

        case KeyEvent.KEYCODE_1:

            mc.zoomOut();

            break;

        }
        if(keyCode==KeyEvent.KEYCODE_BACK){
			
			if(temporaryLocations.size()>0){
				//show locations list
				showDialog(DIALOG_EXIT_LOCATION_DRAWER_QUESTION);
			}else{
				if(displayMode==SHOW_ROUTE_MODE){
					if(routeData.routeLocations.size()>0 && !routeData.isRouteSaved){
						showDialog(DIALOG_EXIT_ROUTE_DRAWER_QUESTION);
						return true;
					}
				}else if(displayMode==SHOW_AREA_MODE){
					if(areaData.areaLocations.size()>0 && !areaData.isAreaSaved){
						showDialog(DIALOG_EXIT_AREA_DRAWER_QUESTION);
						return true;
					}
				}
				finish();
			}
			return true;
		}else{
        	// user's key CallBack 
        	return super.onKeyDown(keyCode, event);
        }        
    }

	/**
	 * Required by MapActivity; false reports that no route information is being shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Scans every route point for the one nearest the user, and ties keep the earlier point. For a
	 * null location or an empty route it returns -1 and leaves minDistance and closestRoutePoint
	 * untouched. Otherwise both are written under the lock and the distance in metres is returned.
	 */
	private double findMinDistAgainstRoute(Location userLocation){
		
		synchronized (arrayLocker) {
			if(userLocation==null || routeData.routeLocations.size()==0)
				return -1;
			
			//find nearest route point
			LocationData _closestPoint=routeData.routeLocations.get(0);
			minDistance=Utility.GetDistanceBetweenPoints(_closestPoint.latitude, _closestPoint.longitude, 0, 
					userLocation.getLatitude(), userLocation.getLongitude(), 0);
			
			int ldSize=routeData.routeLocations.size();
			for(int i=1; i<ldSize; i++){
				LocationData locData=routeData.routeLocations.get(i);
				double dist=Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, 
						userLocation.getLatitude(), userLocation.getLongitude(), 0);
				if(dist<minDistance){
					minDistance=dist;
					_closestPoint=locData;
				}
			}
			closestRoutePoint=_closestPoint;
		}
		
		return minDistance;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * Saves the drawing state, the selection, the zoom, the photo path, the point being edited and
	 * the screen centre; onCreate restores them under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    
		savedInstanceState.putParcelable("RouteData", routeData);
	    savedInstanceState.putParcelable("AreaData", areaData);
	    savedInstanceState.putParcelableArrayList("PointOffsets", pointOffsets);
	    savedInstanceState.putParcelableArrayList("MapLocDataPoints", locationDataPointsToShow);
	    savedInstanceState.putParcelableArrayList("TemporaryLocations", temporaryLocations);
	    
	    savedInstanceState.putInt("MapMode", displayMode);
	    savedInstanceState.putBoolean("NavigateUser", directUserTowardsRoute);
	    savedInstanceState.putParcelable("ClosestRoutePoint", closestRoutePoint);
	    
	    savedInstanceState.putBoolean("IsLocationSelected", isLocationSelected);
	    savedInstanceState.putParcelable("SelectedLocationPoint", selectedLocationPoint);
	    savedInstanceState.putInt("ZoomLevel", gmapView.getZoomLevel());
	    
	    savedInstanceState.putString("SD_CARD_CAPTURED_IMG_DIR", SD_CARD_CAPTURED_IMG_DIR);
	    
	    savedInstanceState.putParcelable("newLocationPointData", newLocationPointData);
	    
	    //location at the center of the screen
	    GeoPoint geoPoint=gmapView.getProjection().fromPixels(gmapView.getWidth()/2, gmapView.getHeight()/2);
	    // LocationData takes the longitude first, then the latitude and the height, as elsewhere
	    // in this class.
	    LocationData centerScreenLocation=new LocationData(geoPoint.getLongitudeE6()/1E6, 
	    		geoPoint.getLatitudeE6()/1E6, 0);
	    savedInstanceState.putParcelable("centerScreenLocation", centerScreenLocation);

	    super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * OptionsMenu handler
	 *
	 * @param menu - The options menu in which you place your items.
	 *
	 * @return You must return true for the menu to be displayed; if you return false it will not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, from both onCreateOptionsMenu and
		// onPrepareOptionsMenu, so it always matches the current mode and data.
		setMenuItems(menu);
		
	    return true;
	}
	
	/**
	 * OptionsMenu handler
	 *
	 * @param menu - The options menu as last shown or first initialized by onCreateOptionsMenu().
	 *
	 * @return You must return true for the menu to be displayed; if you return false it will not be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setMenuItems(menu);
		
	    return true;
	}

	/**
	 * Clears and refills the menu from the current state. At most one save item appears. In a
	 * recording mode it is for the active kind, once that kind has enough points. Outside
	 * recording, unsaved markers come first, then the route, then an unsaved area with three or
	 * more points.
	 */
	private void setMenuItems(Menu menu)
	{
		menu.clear();
		
		boolean isNavigateAllowed = false;
		
		if (isRecordMode == true)
		{
			if (recordingMode == ADD_LOCATION_MODE)
			{
				if (temporaryLocations.size() > 0)
				{
					MenuItem mi;
					
					if (temporaryLocations.size() == 1)
						mi = menu.add(0, SaveLocations, 0, " Save location ");
					else
						mi = menu.add(0, SaveLocations, 0, " Save locations ");
					
					mi.setIcon(R.drawable.ic_menu_save);
				}
			}
			else if (recordingMode == DRAW_ROUTE_MODE)
			{
				if (routeData.routeLocations.size() > 0)
				{
					MenuItem mi = menu.add(0, SaveRoute, 0, " Save route ");
					mi.setIcon(R.drawable.ic_menu_save);
				}
			}
			else if (recordingMode == DRAW_AREA_MODE)
			{
				if (areaData.areaLocations.size() > 2)
				{
					MenuItem mi = menu.add(0, SaveArea, 0, " Save area ");
					mi.setIcon(R.drawable.ic_menu_save);
				}
			}
		}
		else
		{
			if (temporaryLocations.size() > 0)
			{
				MenuItem mi;
				
				if (temporaryLocations.size() == 1)
					mi = menu.add(0, SaveLocations, 0, " Save location ");
				else
					mi = menu.add(0, SaveLocations, 0, " Save locations ");

				mi.setIcon(R.drawable.ic_menu_save);
			}
			else
			{
				// Outside recording, a route is offered for saving when it is unsaved or while
				// download mode is on. An area is offered only if no route save item was added.
				if ((routeData.isRouteSaved == false || isRouteDataDownloadingMode == true) && routeData.routeLocations.size() > 0)
				{
					MenuItem mi = menu.add(0, SaveRoute, 0, " Save route ");
					mi.setIcon(R.drawable.ic_menu_save);
				}
				else
				{
					if (areaData.isAreaSaved == false)
					{
						if (areaData.areaLocations.size() > 2)
						{
							MenuItem mi = menu.add(0, SaveArea, 0, " Save area ");
							mi.setIcon(R.drawable.ic_menu_save);
						}
					}
				}
			}
		}
		
		MenuItem mi;

		// first menu item
		if (displayMode == SHOW_ROUTE_MODE && routeData.routeLocations.size() > 0)
		{
			mi = menu.add(0, DirectUser, 0, " Direct to route ");
			
			if (directUserTowardsRoute == true)
				mi.setIcon(R.drawable.checked);
			else
				mi.setIcon(R.drawable.arrow_up_2);
				
			// A route to direct towards also allows the Navigate item.
			isNavigateAllowed = true;
		}

		// second menu item
		SubMenu drawSubMenu = menu.addSubMenu(Menu.NONE, 0, 0, "Draw");
		drawSubMenu.setIcon(R.drawable.draw_path);
		
		drawSubMenu.add(Menu.NONE, AddMarkers, Menu.NONE, "Location markers").setIcon(R.drawable.flag_location);
		drawSubMenu.add(Menu.NONE, DrawRoute, Menu.NONE, "Route").setIcon(R.drawable.pathing);
		drawSubMenu.add(Menu.NONE, DrawArea, Menu.NONE, "Area").setIcon(R.drawable.polygon);
		if (isRecordMode == true)
			drawSubMenu.add(Menu.NONE, CancelDrawing, Menu.NONE, "Cancel drawing");

		// third menu item
		mi = menu.add(0, ShowOnMap, 0, " Display ");
		mi.setIcon(android.R.drawable.ic_menu_search);
		
		// fourth menu item
		mi = menu.add(0, GoToMyLocation, 0, " My location ");
		mi.setIcon(android.R.drawable.ic_menu_mylocation);
		
		// fifth menu item
		mi = menu.add(0, DownloadRoute, 0, " Download ");
		mi.setIcon(R.drawable.download);

		// sixth menu item
		mi = menu.add(0, SearchAddress, 0, " Search address ");
		mi.setIcon(R.drawable.binoculars);		
		

		// Group 10 is exclusive-checkable, so the map and satellite items act as radio buttons,
		// ticked from mapMode.
		SubMenu mymenu = menu.addSubMenu(10, 0, 0, " Map mode ");
		mymenu.setIcon(android.R.drawable.ic_menu_mapmode);
		
		menu.setGroupCheckable(10, true, true);
		menu.setGroupEnabled(10, true);

		MenuItem item = null;
		item = mymenu.add(10, MapMode, Menu.NONE, " Map ");
		item.setCheckable(true);		
		if (mapMode == 0)
			item.setChecked(true);
		
		item = mymenu.add(10, SatelliteMode, Menu.NONE, " Satellite ");
		item.setCheckable(true);
		if (mapMode == 1)
			item.setChecked(true);
		

		// A selected marker allows navigation, and also removal if the marker is removable. The
		// Start and End markers are created as not removable.
		if (isLocationSelected == true)
		{
			isNavigateAllowed = true;

			// Remove selected location/s menu

			if (selectedLocationPoint != null && selectedLocationPoint.isRemovable == true)
			{
				mi = menu.add(0, RemoveSelectedLocation, 0, " Remove selection ");
				mi.setIcon(R.drawable.remove_bw);
			}
		}

		// Navigation menu
		if (isNavigateAllowed == true)
		{
			// Navigate to selected location menu
			mi = menu.add(0, NavigateUser, 0, " Navigate ");
		}
		
		// Download elevation data menu
		if (displayMode == SHOW_ROUTE_MODE)
		{
			if (routeData != null && routeData.routeLocations.size() > 0)
			{
				mi = menu.add(0, DownloadElevationData, 0, " Download elevation data ");
				mi.setIcon(R.drawable.download);

				mi = menu.add(0, DisplayRouteGraph, 0, " Elevation/Speed graph ");
				mi.setIcon(R.drawable.line_chart);
			}
		}
		else if (displayMode == SHOW_AREA_MODE)
		{
			if (areaData != null && areaData.areaLocations.size() > 0)
			{
				mi = menu.add(0, DownloadElevationData, 0, " Download elevation data ");
				mi.setIcon(R.drawable.download);

				mi = menu.add(0, DisplayAreaGraph, 0, " Elevation graph ");
				mi.setIcon(R.drawable.line_chart);
			}
		}		

		// Sending Location/s menu
		if (location != null || isLocationSelected == true)
		{
			// The SMS submenu appears with a fix or a selection. Send my location is disabled
			// without a fix. The other item is enabled only when there is a selected point or,
			// while directing in route mode, a closest route point.
			SubMenu smsSubMenu = menu.addSubMenu(11, 0, 0, " SMS ");
			smsSubMenu.setIcon(android.R.drawable.sym_action_email);
			
			// Send my location menu
			MenuItem mi_SendMyLocation = smsSubMenu.add(11, SendMyLocation, 0, " Send my location ");
			// SendMyLocation reads the fix directly, so the item stays disabled until a location exists.
			if (location == null)
				mi_SendMyLocation.setEnabled(false);
			
			MenuItem mi_SendSelectedLocationofDirectedLocation = null;
			
			if (directUserTowardsRoute == true && displayMode == SHOW_ROUTE_MODE)
				mi_SendSelectedLocationofDirectedLocation = smsSubMenu.add(11, SendSelectedLocation, 0, " Send directed location ");
			else
				mi_SendSelectedLocationofDirectedLocation = smsSubMenu.add(11, SendSelectedLocation, 0, " Send selected location ");
			
			// Send selected/directed location menu
			if ( (isLocationSelected == true && selectedLocationPoint != null) || (displayMode == SHOW_ROUTE_MODE && directUserTowardsRoute == true && closestRoutePoint != null) )
				mi_SendSelectedLocationofDirectedLocation.setEnabled(true);
			else
				mi_SendSelectedLocationofDirectedLocation.setEnabled(false);
		}
		
		boolean displaySearchContent = false; // true when any locations are shown on the map
		synchronized (arrayLocker) {
			if (locationDataPointsToShow.size() > 0 || temporaryLocations.size() > 0)
				displaySearchContent = true;
		}

		// The 3D camera view is offered for a shown route, a shown area or any markers, checked in
		// that order, as in onOptionsItemSelected.
		if (displayMode == SHOW_ROUTE_MODE && routeData.routeLocations.size() > 0)
		{
			// 3D Camera View
			mi = menu.add(0, ShowAugmentedReality, 0, " 3D Camera View ");
			mi.setIcon(R.drawable.video_camera);
		}
		else if (displayMode == SHOW_AREA_MODE && areaData.areaLocations.size() > 0)
		{
			// 3D Camera View
			mi = menu.add(0, ShowAugmentedReality, 0, " 3D Camera View ");
			mi.setIcon(R.drawable.video_camera);
		}
		else if (displaySearchContent == true)
		{
			// 3D Camera View
			mi = menu.add(0, ShowAugmentedReality, 0, " 3D Camera View ");
			mi.setIcon(R.drawable.video_camera);
		}

		if (routeData.routeLocations.size() > 0 || routeData.markerPoints.size() > 0 || areaData.areaLocations.size() > 0 || areaData.markerPoints.size() > 0 || displaySearchContent == true)
		{
			mi = menu.add(0, ClearScreen, 0, " Clear screen ");
			mi.setIcon(R.drawable.edit_clear);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		    // Each handled id does its work and returns true; any other id falls through to false.
		    switch (item.getItemId())
		    {	
		    case SearchAddress:
		    	showDialog(DIALOG_SEARCH_ADDRESS);
		    	return true;
	
		    case DownloadElevationData:
		    	// The elevation thread uses displayMode to choose between the route and the area,
		    	// and reports back through handler.
		    	progressDialog = android.app.ProgressDialog.show(getInstance(), "Downloading elevation data", "Please wait..", true, false);
		    	isDownloading = true;
		    	
		    	downloadElevationDataThread = new DownloadElevationDataThread();
		    	downloadElevationDataThread.start();
		    	return true;
		    	
		    case DownloadRoute:
		    	showDialog(DIALOG_DOWNLOAD_ROUTE_DATA);	  		
		    	return true;
		        
		    case SendMyLocation:
		    	Intent intent = new Intent(this, SendLocationViaSMS_Activity.class);
		    	
		    	// The current fix becomes an unsaved point named Location with its altitude, sent
		    	// to the SMS screen.
		    	LocationPointData locPointData = new LocationPointData();
				locPointData.locationName = "Location";
				locPointData.longitude = location.getLongitude();
				locPointData.latitude = location.getLatitude();
				locPointData.height = location.getAltitude();
				
				intent.putExtra("LocationData", locPointData);	    	
		    	startActivityForResult(intent, SEND_SMS_CODE);
		    	
		    	return true;

		    // selected or directed location
		    case SendSelectedLocation:
		    	sendDirectedLocation();		    	
		    	return true;

		    case RemoveSelectedLocation:
	            {
		    		// Selected markers are removed from both marker lists; route and area markers
		    		// are not in those lists and stay.
		    		if (isLocationSelected == true)
		    		{
		    			synchronized(arrayLocker)
		    			{
		    				for (int i = 0; i < temporaryLocations.size(); i++)
		                    {
		                        if (temporaryLocations.get(i).isSelected == true)
		                        {
		                            temporaryLocations.remove(i);
		                            i--; // Important: it has to be here when this code is inside this for loop
		                        }
		                    }
		    				for (int i = 0; i < locationDataPointsToShow.size(); i++)
		    				{
		                        if (locationDataPointsToShow.get(i).isSelected == true)
		                        {
		                            locationDataPointsToShow.remove(i);
		                            i--; // Important: it has to be here when this code is inside this for loop
		                        }
		                    }
		    			}
		                
		                isLocationSelected = false;
		                selectedLocationPoint = null;
		    		}
		    	}
	            return true;
	            
		    case SaveLocations:
		    	saveLocations();
		    	return true;
		    	
		    case SaveRoute:
		    	saveRoute();
		    	return true;
		    	
		    case SaveArea:
		    	saveArea();
		    	return true;
		    	
		    case ClearScreen:
		    	clearScreen();
		        return true;
			
		    case GoToMyLocation:
		    	location = getLastKnownLocation();
		    	if (location != null)
		    	{
			    	GeoPoint gp1 = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));		

		        	mapController.animateTo(gp1);
		    	}
		        return true;	    			        	      
				      
		    case ShowOnMap:		    	
				showDialog(DIALOG_SHOW_ON_MAP_CHOOSER);	    
		    	return true;
		    	
		    case MapMode:		    			        	      
			    mapMode = 0;
		        gmapView.setSatellite(false);
		        return true;
		        
		    case SatelliteMode:			    	      
		    	mapMode = 1;
		    	gmapView.setSatellite(true);    	
		    	return true;
		    	
		    case DirectUser:
				
		    	// Turning direction on resets minDistance to -1 so the next draw finds the nearest
		    	// route point, re-arms the automatic zoom and centres on the fix.
		    	directUserTowardsRoute = !directUserTowardsRoute;
		    	
		    	if (directUserTowardsRoute == true)
		    	{
		    		navigationBegin = true;
		    		tryZoomCounter = 0;
		    		minDistance = -1.0;
			    	
		    		location = getLastKnownLocation();
			    	if (location != null)
			    	{
				    	GeoPoint gp1 = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));		

			        	mapController.animateTo(gp1);
			    	}		    			    	
	    	
					if (location == null)
						Toast.makeText(getApplicationContext(), "No GPS..", Toast.LENGTH_SHORT).show();
				}
				
				return true;
				
		    case ShowAugmentedReality:

		    	boolean displaySearchContent = false;
                synchronized (arrayLocker) {
                    if (locationDataPointsToShow.size() > 0 || temporaryLocations.size() > 0)
                        displaySearchContent = true;
                }

                // Order of preference: a shown route, then a shown area, then all markers
                // combined.
                if (displayMode == SHOW_ROUTE_MODE && routeData.routeLocations.size() > 0)
                {
                    intent = new Intent(this, RouteCamera3DActivity.class); 		
                    intent.putExtra("RouteData", routeData);
                    startActivity(intent);
                }
                else if (displayMode == SHOW_AREA_MODE && areaData.areaLocations.size() > 0)
                {
                	intent = new Intent(this, AreaCamera3DActivity.class); 		
                    intent.putExtra("AreaData", areaData);
                    startActivity(intent);
                }
                else if (displaySearchContent == true)
                {
                	intent = new Intent(this, LocationsCamera3DActivity.class);

                    // Both marker lists are copied under the lock into one list for the 3D view.
                    ArrayList<LocationPointData> locationsData = new ArrayList<LocationPointData>();
                    synchronized (arrayLocker) {
        		    	for (int i = 0; i < locationDataPointsToShow.size(); i++)
        		    		locationsData.add(locationDataPointsToShow.get(i));
        		    	
        				for (int i = 0; i < temporaryLocations.size(); i++)
        					locationsData.add(temporaryLocations.get(i));
                    }
        				
                    intent.putExtra("LocationsData", locationsData);
                    startActivity(intent);
                }
                
                return true;
		    	
		    case NavigateUser:
		    	// A selected point takes priority; with none, route display mode falls back to
		    	// DIALOG_NAVIGATION_CHOOSER.
		    	if (isLocationSelected == true && selectedLocationPoint != null)
		    		startNavigateUserAgainstSelectedLocation();
		    	else if (displayMode == SHOW_ROUTE_MODE)
		    		this.showDialog(DIALOG_NAVIGATION_CHOOSER);		    	
		        return true;		        
            case AddMarkers:
            	addMarkers();
            	return true;
            case DrawRoute:
            	drawRoute();
            	return true;
            case DrawArea:
            	drawArea();
            	return true;		        
            case CancelDrawing:
            	// All three cancels run whatever the current mode is, which also restores the
            	// Start markers of both the route and the area.
            	cancelAddLocationMode();
            	cancelDrawAreaMode();
            	cancelDrawRouteMode();
            	
            	return true;
            case DisplayRouteGraph:
            	if (routeData != null && routeData.routeLocations.size() > 0)
		    	{
	            	intent = new Intent(this, ViewRouteGraphsActivity.class);		    	
			    	intent.putExtra("RouteData", routeData);
			        startActivity(intent);
		    	}
		    	else
		    		Toast.makeText(getApplicationContext(), "Empty route", Toast.LENGTH_SHORT).show();
            	return true;
            case DisplayAreaGraph:
            	if (areaData != null && areaData.areaLocations.size() > 0)
		    	{
		    		intent = new Intent(this, ViewAreaGraphActivity.class);		    	
			    	intent.putExtra("AreaData", areaData);
			        startActivity(intent);
		    	}
		    	else
		    		Toast.makeText(getApplicationContext(), "Empty area", Toast.LENGTH_SHORT).show();
		    	return true;
		    }
			
		    return false;
		}
	
	/**
	 * Sends the closest route point while directing in route mode, and the selected point
	 * otherwise. The menu enables this item only when one of them exists.
	 */
	private void sendDirectedLocation()
	{
		LocationPointData lpd = new LocationPointData();
		lpd.locationName = "Location";
		
		if (displayMode == SHOW_ROUTE_MODE && directUserTowardsRoute == true && closestRoutePoint != null)
		{
			lpd.longitude = closestRoutePoint.longitude;
			lpd.latitude = closestRoutePoint.latitude;
			lpd.height = closestRoutePoint.height;
		}
		else
		{
			lpd.longitude = selectedLocationPoint.longitude;
			lpd.latitude = selectedLocationPoint.latitude;
			lpd.height = selectedLocationPoint.height;
		}
		
		sendLocationViaSMS(lpd);
	}
	
	/**
	 * Opens the SMS screen for the point; its result comes back under SEND_SMS_CODE.
	 */
	private void sendLocationViaSMS(LocationPointData lpd)
	{
    	Intent intent = new Intent(this, SendLocationViaSMS_Activity.class);
		intent.putExtra("LocationData", lpd);
    	
    	startActivityForResult(intent, SEND_SMS_CODE);		
	}
	
    /**
     * Builds a directions URI from the current fix to the selected point and opens it with
     * ACTION_VIEW. Without a fix or a selection it only shows a toast.
     */
    private void startNavigateUserAgainstSelectedLocation() 
    {
        if (location != null)
        {
            LocationPointData locDataToNavigate = selectedLocationPoint;        

            if (locDataToNavigate != null)
            {
                String lat1 = String.valueOf(location.getLatitude());
                String long1 = String.valueOf(location.getLongitude());

                String lat3 = String.valueOf(locDataToNavigate.latitude);
                String long3 = String.valueOf(locDataToNavigate.longitude);
                
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?" + "saddr=" + lat1 + "," + long1 + "&daddr=" + lat3 + "," + long3));
                startActivity(intent);
            }
            else
            	Toast.makeText(getApplicationContext(), "Destination location is not selected", Toast.LENGTH_SHORT).show();
        }
        else
        	Toast.makeText(getApplicationContext(), "GPS isn't available yet!", Toast.LENGTH_SHORT).show();
    }	
	
	/**
	 * Clears the route, the area and the markers, and resets direction, selection and download
	 * points. The display and recording modes are left unchanged.
	 */
	private void clearScreen()
	{
		clearCurrentArea();
        clearCurrentRoute();
        clearLocations();
        
        directUserTowardsRoute = false;
        minDistance = -1.0;
        isLocationSelected = false;
        selectedLocationPoint = null;
        closestRoutePoint = null;
        
        locationPoint_DownloadRouteStart = null;
		locationPoint_DownloadRouteEnd = null;
		
		if (buttonUndo != null && buttonUndo.getVisibility() == View.VISIBLE)
			buttonUndo.setVisibility(View.INVISIBLE);
		
        gp1 = null;
        gp2 = null;
	}
	
	/**
	 * The route is passed to SaveRouteActivity in the intent, named Route. The saved flag is set
	 * only when the result comes back under SAVE_ROUTE_CODE with SaveRoute_Result equal to 1.
	 */
	private void saveRoute()
	{
		// Saving is capped at 50 stored routes; at the cap DIALOG_FREE_VERSION_2 is shown instead.
		if (DataBaseInterface.getRoutesCount(dataBase) < 50L)
		{
			routeData.routeName = "Route";
			Intent intent = new Intent(this, SaveRouteActivity.class);
	    	intent.putExtra("RouteDataToSave", routeData);
	    	startActivityForResult(intent, SAVE_ROUTE_CODE);
		}
	    else
	    	showDialog(DIALOG_FREE_VERSION_2);
	}
	
	private void saveArea()
	{
		// Saving is capped at 50 stored areas; at the cap DIALOG_FREE_VERSION_3 is shown instead.
		if (DataBaseInterface.getAreasCount(dataBase) < 50L)
		{
			areaData.areaName = "Area";
			
			// the save screen gets a copy with the closed perimeter of the points; the drawing
			// keeps its own perimeter
			Parcel parcel = Parcel.obtain();
			// Writing the parcel and reading it back gives a separate AreaData, so changing its
			// perimeter leaves the drawing's value alone.
			areaData.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			AreaData areaDataToSave = new AreaData(parcel);
			parcel.recycle();
			// For example, a square with 100 m sides drawn as four points keeps 300 m of open path
			// in the drawing, while the copy gets the closed 400 m.
			areaDataToSave.perimeter = (float) Utility.calculateAreaPerimeter(areaData.areaLocations);
			
			Intent intent = new Intent(this, SaveAreaActivity.class);
	    	intent.putExtra("AreaDataToSave", areaDataToSave);
	    	startActivityForResult(intent, SAVE_AREA_CODE);
		}
	    else
	    	showDialog(DIALOG_FREE_VERSION_3);
	}
	
	/**
	 * Stores all unsaved markers in one call. On success they move to the shown list, the
	 * selection flag is cleared and undo is hidden. On failure nothing changes and no message
	 * appears. The message adds an s for more than one marker.
	 */
	private void saveLocations()
	{
		// Saving is capped at 100 stored locations; at the cap DIALOG_FREE_VERSION_4 is shown instead.
		if (DataBaseInterface.getLocationsCount(dataBase) < 100L)
		{
			String message = "Location";
			if (temporaryLocations.size() > 1)
				message += "s";
	        message += " saved!";
	        
	        boolean val = DataBaseInterface.saveLocations(dataBase, temporaryLocations, 0);
			if (val == true)
			{
				isLocationSelected = false;
				
				for(int i = 0; i < temporaryLocations.size(); i++)
				{
					locationDataPointsToShow.add(temporaryLocations.get(i));
				}
				
				temporaryLocations.clear();

				// 'Undo' button
				buttonUndo.setVisibility(View.INVISIBLE);
				
			    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
	    else
	    	showDialog(DIALOG_FREE_VERSION_4);
	}
	
	/**
	 * Returns the activity for inner classes and listeners, where this would be the inner object.
	 */
	private GMapActivity getInstance()
	{
		return this;
	}

	/**
	 * Reloads categories from the database and gives the spinner a new adapter of their names in
	 * the same order, so spinner position i is locationCategories.get(i). If the database returns
	 * null, the old list is already cleared, the spinner keeps its adapter and false is returned.
	 */
	private boolean initLocationCategories(Spinner spinnerLocationCategories)
	{
		// clear old categories
		locationCategories.clear();
		
		// get new categories
		ArrayList<LocationCategory> _locationCategories = DataBaseInterface.getLocationCategories(dataBase);
		if (_locationCategories != null)
		{
			// add to main category list
			locationCategories = _locationCategories;
			
			// create new adapter
			CharSequence[] items = new CharSequence[locationCategories.size()];
			for (int i = 0; i < items.length; i++)
			{
				items[i] = locationCategories.get(i).categoryName;
			}

			locationCategoriesAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, items);
			spinnerLocationCategories.setAdapter(locationCategoriesAdapter);
			
			return true;
		}
		else
			return false;
	}

	// --------------------------------------------------------------
					   // Call back functions
	// --------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every show of a kept dialog. The add-location form gets its name, description
		// and photo from current state, and the category form and address search start empty.
		if (id == DIALOG_ADD_LOCATION_POINT)
		{
			if (et_locationName != null)
			{
				if (newLocationPointData != null)
		    		et_locationName.setText(newLocationPointData.locationName);
			}
			if (et_locationDescription != null)
			{
				if (newLocationPointData != null)
					et_locationDescription.setText(newLocationPointData.locationDescription);
			}
			
			if (imageViewCamera != null)
			{
			    if (isImageCaptured == true && camera_decodedBitmap != null)
		    		imageViewCamera.setImageBitmap(camera_decodedBitmap);
		    	else
		    		imageViewCamera.setImageBitmap(null);
			}
		}
		else if (id == DIALOG_DRAW_POINTS_ADD_CATEGORY)
		{
			if (et_locationCategoryName != null)
				et_locationCategoryName.setText("");
			if (et_locationCategoryDesc != null)
				et_locationCategoryDesc.setText("");
		}
		else if (id == DIALOG_SEARCH_ADDRESS)
		{
			if (et_Address != null)
				et_Address.setText("");			
		}
	}

	/**
	 * Builds each managed dialog once per id. The activity keeps the result, so state captured
	 * here carries over to later shows unless removeDialog is called.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		// The three tips dialogs are built the same way. The checkbox writes a don't-show flag
		// under its own key, and the matching set mode method reads it the next time and shows a
		// short toast instead.
		if (id == DIALOG_DRAW_ROUTE_TIPS) {

			dialogDrawRouteTips = new Dialog(this);
			dialogDrawRouteTips.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogDrawRouteTips.setContentView(R.layout.map_draw_route_tips);

			CheckBox cb_showTips = (CheckBox) dialogDrawRouteTips
					.findViewById(R.id.checkBox1);

			if (cb_showTips != null) {

				cb_showTips.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						SharedPreferences settings = null;

						try {
							// All three tip dialogs share the
							// GpsStudioPref file under different keys.
							settings = getSharedPreferences(
									"GpsStudioPref", MODE_PRIVATE);
						} catch (Exception ex) {

						}

						if (settings != null) {
							SharedPreferences.Editor editor = settings.edit();
							if (editor != null) {
								try {
									editor.putBoolean(
											"DontShowDrawRouteTips", isChecked);
									editor.commit();
								} catch (Exception ex) {

								}

							}
						}
					}
				});
			}

			Button buttonOK = (Button) dialogDrawRouteTips
					.findViewById(R.id.buttonOK);

			if (buttonOK != null) {
				buttonOK.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						dialogDrawRouteTips.dismiss();
					}
				});
			}

			dialog = dialogDrawRouteTips;

		} else if (id == DIALOG_DRAW_AREA_TIPS) {

			dialogDrawAreaTips = new Dialog(this);
			dialogDrawAreaTips.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogDrawAreaTips.setContentView(R.layout.map_draw_area_tips);

			CheckBox cb_showTips = (CheckBox) dialogDrawAreaTips
					.findViewById(R.id.checkBox1);

			if (cb_showTips != null) {

				cb_showTips.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						SharedPreferences settings = null;

						try {
							settings = getSharedPreferences(
									"GpsStudioPref", MODE_PRIVATE);
						} catch (Exception ex) {

						}

						if (settings != null) {
							SharedPreferences.Editor editor = settings.edit();
							if (editor != null) {
								try {
									editor.putBoolean(
											"DontShowDrawAreaTips",
											isChecked);
									editor.commit();
								} catch (Exception ex) {

								}

							}
						}
					}
				});
			}

			Button buttonOK = (Button) dialogDrawAreaTips
					.findViewById(R.id.buttonOK);

			if (buttonOK != null) {
				buttonOK.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						dialogDrawAreaTips.dismiss();
					}
				});
			}

			dialog = dialogDrawAreaTips;

		} else if (id == DIALOG_ADD_LOCATION_TIPS) {

			dialogAddLocationTips = new Dialog(this);
			dialogAddLocationTips.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogAddLocationTips.setContentView(R.layout.map_add_loc_tips);

			CheckBox cb_showTips = (CheckBox) dialogAddLocationTips
					.findViewById(R.id.checkBox1);

			if (cb_showTips != null) {

				cb_showTips.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						SharedPreferences settings = null;

						try {
							settings = getSharedPreferences(
									"GpsStudioPref", MODE_PRIVATE);
						} catch (Exception ex) {

						}

						if (settings != null) {
							SharedPreferences.Editor editor = settings.edit();
							if (editor != null) {
								try {
									editor.putBoolean(
											"DontShowAddMarkerTips", isChecked);
									editor.commit();
								} catch (Exception ex) {

								}

							}
						}
					}
				});
			}

			Button buttonOK = (Button) dialogAddLocationTips
					.findViewById(R.id.buttonOK);

			if (buttonOK != null) {
				buttonOK.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						dialogAddLocationTips.dismiss();
					}
				});
			}

			dialog = dialogAddLocationTips;

		} else if (id == DIALOG_FREE_VERSION) {

			dialogFreeVersion = new Dialog(this);
			dialogFreeVersion.setContentView(R.layout.free_version1);
			dialogFreeVersion.setTitle("GPS venture");

			Button buttonOK = (Button) dialogFreeVersion
					.findViewById(R.id.button1);

			buttonOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogFreeVersion.dismiss();
				}
			});

			dialog = dialogFreeVersion;
		} else if (id == DIALOG_FREE_VERSION_2) {

			dialogFreeVersion = new Dialog(this);
			dialogFreeVersion.setContentView(R.layout.free_version2);
			dialogFreeVersion.setTitle("GPS venture");

			Button buttonOK = (Button) dialogFreeVersion
					.findViewById(R.id.button1);

			TextView tv_mess = (TextView) dialogFreeVersion
					.findViewById(R.id.textView_Message);
			tv_mess.setText("Free version allows up to 50 saved routes.");

			buttonOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogFreeVersion.dismiss();
				}
			});

			dialog = dialogFreeVersion;
		} else if (id == DIALOG_FREE_VERSION_3) {

			dialogFreeVersion = new Dialog(this);
			dialogFreeVersion.setContentView(R.layout.free_version3);
			dialogFreeVersion.setTitle("GPS venture");

			Button buttonOK = (Button) dialogFreeVersion
					.findViewById(R.id.button1);

			TextView tv_mess = (TextView) dialogFreeVersion
					.findViewById(R.id.textView_Message);
			tv_mess.setText("Free version allows up to 50 saved areas.");

			buttonOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogFreeVersion.dismiss();
				}
			});

			dialog = dialogFreeVersion;
		} else if (id == DIALOG_FREE_VERSION_4) {

			dialogFreeVersion = new Dialog(this);
			dialogFreeVersion.setContentView(R.layout.free_version4);
			dialogFreeVersion.setTitle("GPS venture");

			Button buttonOK = (Button) dialogFreeVersion
					.findViewById(R.id.button1);

			TextView tv_mess = (TextView) dialogFreeVersion
					.findViewById(R.id.textView_Message);
			tv_mess.setText("Free version allows up to 100 saved locations.");

			buttonOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogFreeVersion.dismiss();
				}
			});

			dialog = dialogFreeVersion;
		} else if (id == DIALOG_START_DRAWING_ROUTE) {

			// Start new drawing clears the route before entering route mode; continue keeps the
			// points and only removes the temporary markers.
			final String str_Title = "Drawing route";
			final CharSequence[] items = { "Start new drawing",
					"Continue existing" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {
						// start new drawing
						clearCurrentRoute();
						setDrawRouteMode();

					} else if (item == 1) {
						// continue existing
						removeRouteTemporaryMarkers(routeData);
						setDrawRouteMode();
					}
				}
			});

			dialog = builder.create();

		} else if (id == DIALOG_START_DRAWING_AREA) {

			final String str_Title = "Drawing area";
			final CharSequence[] items = { "Start new drawing",
					"Continue existing" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {
						// start new drawing
						clearCurrentArea();
						setDrawAreaMode();

					} else if (item == 1) {
						// continue existing
						removeAreaTemporaryMarkers(areaData);
						setDrawAreaMode();
					}
				}
			});

			dialog = builder.create();

		} else if (id == DIALOG_AREA_NOT_SAVED_QUESTION) {

			// Yes calls drawRoute, whose setDrawRouteMode clears the unsaved area; No only closes
			// the dialog.
			final String str_Title = "Area isn't saved. Clear area and continue?";
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {
						// Yes. Continue with drawRoute().
						drawRoute();
					}
				}

			});

			dialog = builder.create();
		} else if (id == DIALOG_ROUTE_NOT_SAVED_QUESTION) {

			// Yes calls drawArea, whose setDrawAreaMode clears the unsaved route; No only closes
			// the dialog.
			final String str_Title = "Route isn't saved. Clear route and continue?";
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {
						// Yes. Continue with drawArea().
						drawArea();
					}
				}

			});

			dialog = builder.create();
		} else if (id == DIALOG_SHOW_ON_MAP_CHOOSER) {

			final String str_Title = "Display on map";
			final CharSequence[] items = { "Route", "Locations", "Area" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);

			// The preselected item mirrors what is shown: a non-empty route, then a non-empty
			// area, otherwise Locations.
			int selectedItem;

			if (displayMode == SHOW_ROUTE_MODE && routeData.routeLocations.size() > 0) {
				selectedItem = 0;
			} else if (displayMode == SHOW_AREA_MODE && areaData.areaLocations.size() > 0) {
				selectedItem = 2;
			} else {
				selectedItem = 1;
			}

			builder.setSingleChoiceItems(items, selectedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							if (item == 0) {
								showRoutes();
								// The dialog is dropped rather than just closed, so the next
								// showDialog(DIALOG_SHOW_ON_MAP_CHOOSER) rebuilds it and recomputes the preselected item
								// from the current displayMode and data.
								removeDialog(DIALOG_SHOW_ON_MAP_CHOOSER);
							} else if (item == 1) {
								showLocationPoints();
								removeDialog(DIALOG_SHOW_ON_MAP_CHOOSER);
							} else if (item == 2) {
								showAreas();
								removeDialog(DIALOG_SHOW_ON_MAP_CHOOSER);
							}

						}
					});

			dialog = builder.create();

		} else if (id == DIALOG_SEARCH_ADDRESS) {

			// When the dialog is first built and a fix exists, reverse geocoding of the fix
			// pre-fills the country field. Failures leave the field empty.
			String curCountry = "";

			if (location != null) {

				Geocoder geocoder = new Geocoder(this);
				List<Address> addresses;

				try {
					addresses = geocoder.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						Address returnedAddress = addresses.get(0);

						if (returnedAddress.getCountryName() != null
								&& returnedAddress.getCountryName().length() > 0)
							curCountry = returnedAddress.getCountryName();

					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			dialogSearchAddress = new Dialog(this);
			dialogSearchAddress.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogSearchAddress.setContentView(R.layout.search_address);

			Button buttonSearchAddress = (Button) dialogSearchAddress
					.findViewById(R.id.buttonSearchAddress);
			Button buttonClose = (Button) dialogSearchAddress
					.findViewById(R.id.buttonCloseSearch);

			et_CoutryName = (EditText) dialogSearchAddress
					.findViewById(R.id.editTextCountry);

			if (et_CoutryName != null) {
				et_CoutryName.setText(curCountry);
			}

			et_Address = (EditText) dialogSearchAddress
					.findViewById(R.id.editTextAddress);

			if (buttonSearchAddress != null) {
				buttonSearchAddress.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// The address and country are joined with a space and trimmed before
						// forward geocoding, which asks for up to 10 matches.
						Geocoder geoCoder = new Geocoder(getInstance(),
								Locale.getDefault());

						try {
							String addressToFind = et_Address.getText() + " "
									+ et_CoutryName.getText();
							List<Address> addresses = geoCoder
									.getFromLocationName(addressToFind.trim(),
											10);

							// Up to 10 matches are requested. A single match is shown directly on
							// the map. Several matches are listed in ViewAddressesActivity, whose
							// result comes back under VIEW_ADDRESS_CODE.
							if (addresses != null && addresses.size() > 0) {

								if (addresses.size() == 1) {
									dialogSearchAddress.dismiss();
									GeoPoint p = new GeoPoint(
											(int) (addresses.get(0)
													.getLatitude() * 1E6),
											(int) (addresses.get(0)
													.getLongitude() * 1E6));

									LocationPointData lpd = new LocationPointData();
									lpd.latitude = addresses.get(0)
											.getLatitude();
									lpd.longitude = addresses.get(0)
											.getLongitude();
									lpd.locationName = et_Address.getText()
											.toString();

									lpd.locationDescription = et_CoutryName.getText()
											.toString();

									// A single match becomes a shown marker named after the typed
									// address, with the country as its description, and the map
									// zooms to 16 on it.
									locationDataPointsToShow.add(lpd);

									mapController.animateTo(p);
									mapController.setZoom(16);
									gmapView.invalidate();
								} else {

									dialogSearchAddress.dismiss();

									// Several matches are copied into an ArrayList so they can
									// travel as a parcelable list. Each also gets one display
									// line: its address lines joined by spaces, then a comma and
									// the country.
									ArrayList<Address> addressesAL = new ArrayList<Address>();

									int i;
									for (i = 0; i < addresses.size(); i++) {
										addressesAL.add(addresses.get(i));
									}

									ArrayList<String> adrList = new ArrayList<String>();

									for (i = 0; i < addresses.size(); i++) {
										Address returnedAddress = addresses
												.get(i);
										StringBuilder strReturnedAddress = new StringBuilder();
										for (int j = 0; j <= returnedAddress
												.getMaxAddressLineIndex(); j++) {
											strReturnedAddress
													.append(returnedAddress
															.getAddressLine(j));
											if (j < returnedAddress
													.getMaxAddressLineIndex())
												strReturnedAddress.append(" ");
										}

										String countryName = returnedAddress
												.getCountryName();
										if (countryName != null
												&& countryName.length() > 0)
											strReturnedAddress.append(", "
													+ countryName);

										adrList.add(strReturnedAddress
												.toString());

									}

									Intent intent = new Intent(getInstance(),
											ViewAddressesActivity.class);
									intent.putStringArrayListExtra("Addresses",
											adrList);
									intent.putParcelableArrayListExtra(
											"AddressList", addressesAL);

									startActivityForResult(intent, VIEW_ADDRESS_CODE);

								}

							} else {
								Toast.makeText(getApplicationContext(),
										"No address found!", Toast.LENGTH_SHORT)
										.show();
							}

						} catch (IOException e1) {
							Toast.makeText(getApplicationContext(),
									"Geocoder unavailable", Toast.LENGTH_SHORT)
									.show();
							e1.printStackTrace();
						}
					}
				});
			}

			if (buttonClose != null) {
				buttonClose.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (dialogSearchAddress != null)
							dialogSearchAddress.dismiss();
					}
				});
			}

			dialog = dialogSearchAddress;

		} else if (id == DIALOG_NAVIGATION_CHOOSER) {
			// Navigation chooser: the nearest route point, the first route point or the last one.
			// No item is preselected, and the dialog is removed after a pick so it reappears
			// unchecked.
			final String str_Title = "Navigate towards route";
			final CharSequence[] items = { "Nearest location", "Start location",
					"End location" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);

			int selectedItem = -1;

			builder.setSingleChoiceItems(items, selectedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							LocationData locDataToNavigate = null;

							location = getLastKnownLocation();

							if (location != null) {

								if (displayMode == SHOW_ROUTE_MODE) {

									if (item == 0) {
										// The nearest point is computed only if none is known yet;
										// otherwise the last result from drawing or location
										// updates is reused.
										if (closestRoutePoint == null
												|| minDistance == -1) {
											findMinDistAgainstRoute(location);
										}

										locDataToNavigate = closestRoutePoint;
									} else if (item == 1) {

										locDataToNavigate = routeData.routeLocations
												.get(0);

									} else if (item == 2) {

										locDataToNavigate = routeData.routeLocations
												.get(routeData.routeLocations
														.size() - 1);

									}

									if (locDataToNavigate != null) {

										Intent intent = new Intent(
												android.content.Intent.ACTION_VIEW,
												Uri.parse("http://maps.google.com/maps?"
														+ "saddr="
														+ location
																.getLatitude()
														+ ","
														+ location
																.getLongitude()
														+ "&daddr="
														+ locDataToNavigate.latitude
														+ ","
														+ locDataToNavigate.longitude));

										startActivity(intent);
									} else {
										Toast.makeText(getApplicationContext(),
												"Navigation isn't available yet!",
												Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"No GPS..", Toast.LENGTH_SHORT).show();
							}

							if (item == 0 || item == 1 || item == 2) {
								removeDialog(DIALOG_NAVIGATION_CHOOSER);
							}

						}
					});

			dialog = builder.create();

		} else if (id == DIALOG_ADD_LOCATION_POINT) {

			// Add-location form with name and description fields, a category spinner, an optional
			// photo and a shortcut to add a new category.
			dialogLocationPoint = new Dialog(this);
			dialogLocationPoint.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogLocationPoint.setContentView(R.layout.add_location);

			spinnerLocationCategories = (Spinner) dialogLocationPoint
					.findViewById(R.id.Spinner01);

			initLocationCategories(spinnerLocationCategories);

			Button buttonAccept = (Button) dialogLocationPoint
					.findViewById(R.id.ButtonAccept);

			// capture image
			ImageButton buttonCaptureImage = (ImageButton) dialogLocationPoint
					.findViewById(R.id.imageButtonCamera);

			if (buttonCaptureImage != null) {
				buttonCaptureImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// The photo path is stamped with the current date and time, so each
						// capture gets its own file.
						isImageCaptured = false;

						File sdCard = Environment.getExternalStorageDirectory();

						String urlDir = sdCard + File.separator + "GPSExport"
								+ File.separator + "Pictures";

						File dir = new File(urlDir);
						try {
							if (!dir.exists()) {
								boolean created = dir.mkdirs();
								Log.d("File created: ", "" + created);
							}
						} catch (Exception ex) {

						}

						String dateTimeStr = Utility.getCurrentDateTimeString();

						// The target path is stored before the camera starts, because the capture
						// result (TAKE_PICTURE_WITH_CAMERA_CODE) and the Accept handler both read it back from
						// this field.
						SD_CARD_CAPTURED_IMG_DIR = urlDir + File.separator
								+ "IMG_" + dateTimeStr + ".jpg";

						Intent intenet = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						intenet.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(SD_CARD_CAPTURED_IMG_DIR)));

						startActivityForResult(intenet, TAKE_PICTURE_WITH_CAMERA_CODE);
					}
				});
			}

			// add category
			Button buttonAddCategory = (Button) dialogLocationPoint
					.findViewById(R.id.ButtonAddCategory);

			imageViewCamera = (ImageView) dialogLocationPoint
					.findViewById(R.id.imageViewCamera);

			if (imageViewCamera != null) {
				if (isImageCaptured && camera_decodedBitmap != null) {
					imageViewCamera.setImageBitmap(camera_decodedBitmap);
				}
			}

			// add loc name
			et_locationName = (EditText) dialogLocationPoint
					.findViewById(R.id.EditTextLocName);

			et_locationDescription = (EditText) dialogLocationPoint
					.findViewById(R.id.EditTextLocDescription);

			if (buttonAddCategory != null) {

				buttonAddCategory.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {

						// The typed text is copied into newLocationPointData before the form
						// closes, so onPrepareDialog restores it when the form reopens after the
						// category dialog.
						newLocationPointData.locationName = et_locationName.getText().toString();
						newLocationPointData.locationDescription = et_locationDescription.getText().toString();
						dialogLocationPoint.dismiss();
						showDialog(DIALOG_DRAW_POINTS_ADD_CATEGORY);
					}
				});

			}

			if (buttonAccept != null) {
				buttonAccept.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {

						try {

							// The spinner position indexes locationCategories. With no selection
							// (-1) or no point, Accept returns and the form stays open.
							int categoryIndex = spinnerLocationCategories
									.getSelectedItemPosition();

							if (categoryIndex >= 0 && newLocationPointData != null) {

								newLocationPointData.locationName = et_locationName
										.getText().toString();

								newLocationPointData.locationDescription = et_locationDescription
										.getText().toString();

								newLocationPointData.classID = locationCategories
										.get(categoryIndex).categoryID;

								// A captured photo's path and thumbnail go with the point, and the
								// point's data is written into the photo's EXIF when a path
								// exists.
								if (isImageCaptured) {

									newLocationPointData.imagePath = SD_CARD_CAPTURED_IMG_DIR;
									newLocationPointData.tmpImage = camera_decodedBitmap;

									if (SD_CARD_CAPTURED_IMG_DIR != null
											&& SD_CARD_CAPTURED_IMG_DIR.trim().length() > 0) {

										Utility.writeLocationEXIFData(
												newLocationPointData,
												SD_CARD_CAPTURED_IMG_DIR);

									}

								}

							} else {
								return;
							}

							// The point joins the unsaved markers; it reaches the database only
							// through saveLocations.
							synchronized (arrayLocker) {
								temporaryLocations.add(newLocationPointData);

								if (temporaryLocations.size() > 0)
									buttonUndo.setVisibility(View.VISIBLE);

							}

							Toast.makeText(getApplicationContext(),
									"Location added", Toast.LENGTH_SHORT)
									.show();

							InputMethodManager imm = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									et_locationName.getWindowToken(), 0);

						} catch (Exception ex) {
							// Any failure keeps the form open and reports that the location was
							// not added.
							Toast.makeText(getApplicationContext(), "Location not saved", Toast.LENGTH_SHORT).show();
							return;
						}

						if (dialogLocationPoint != null) {
							dialogLocationPoint.dismiss();
						}
					}
				});

			}

			Button buttonClearLocName = (Button) dialogLocationPoint
					.findViewById(R.id.buttonClearLocName);

			if (buttonClearLocName != null) {

				buttonClearLocName.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						if (et_locationName != null) {

							et_locationName.setText("");
							et_locationName.invalidate();

						}
					}
				});
			}

			Button buttonClearLocInfo = (Button) dialogLocationPoint
					.findViewById(R.id.buttonClearLocInfo);

			if (buttonClearLocInfo != null) {

				buttonClearLocInfo.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						if (et_locationDescription != null) {

							et_locationDescription.setText("");
							et_locationDescription.invalidate();

						}
					}
				});
			}

			dialog = dialogLocationPoint;

		} else if (id == DIALOG_DRAW_POINTS_ADD_CATEGORY) {

			// Category form. OK needs a non-blank name; it stores the category, reloads the
			// add-location spinner from the database, selects its last entry and reopens the
			// add-location form. Cancel only reopens that form.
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

			buttonOK.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {

					if (et_locationCategoryName.getText().toString().trim()
							.length() == 0) {
						Toast.makeText(getApplicationContext(),
								"You must enter category name!",
								Toast.LENGTH_SHORT).show();
					} else {

						// write db data here.
						DataBaseInterface
								.addLocationCategoryToDB(
										dataBase,
										et_locationCategoryName.getText()
												.toString(),
										et_locationCategoryDesc.getText()
												.toString());

						// dialogLocationPoint is the cached instance of DIALOG_ADD_LOCATION_POINT, so its spinner
						// is reloaded from the database before the dialog is shown again.
						spinnerLocationCategories = (Spinner) dialogLocationPoint
								.findViewById(R.id.Spinner01);

						initLocationCategories(spinnerLocationCategories);

						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								et_locationCategoryName.getWindowToken(), 0);

						spinnerLocationCategories
								.setSelection(spinnerLocationCategories
										.getCount() - 1);

						dialogCategory.dismiss();

						Toast.makeText(getApplicationContext(),
								"Category added", Toast.LENGTH_SHORT).show();

						showDialog(DIALOG_ADD_LOCATION_POINT);

					}

				}
			});

			buttonCancel.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {

					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							et_locationCategoryName.getWindowToken(), 0);

					dialogCategory.dismiss();

					showDialog(DIALOG_ADD_LOCATION_POINT);

				}
			});

			dialog = dialogCategory;

		} else if (id == DIALOG_LOCATION_RECIVED_SMS) {
			// Both choices replay the stored intent and differ only in whether setReceivedIntent
			// also saves the point.
			final String str_Title = "Location received via SMS";
			final CharSequence[] items = { "Show on map", "Show and save" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						shouldSaveReceivedLocation = false;

						setReceivedIntent(receivedIntent);

					} else if (item == 1) {

						shouldSaveReceivedLocation = true;

						setReceivedIntent(receivedIntent);
					}
				}

			});

			dialog = builder.create();

		}

		else if (id == DIALOG_EXIT_AREA_DRAWER_QUESTION) {

			// Save area opens the save screen and keeps this screen open, Resume closes the
			// question, and Exit finishes without saving.
			final String str_Title = "Area is not saved!";
			final CharSequence[] items = { "Save area", "Resume", "Exit" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						saveArea();

						dialog.dismiss();

					} else if (item == 1) {

						dialog.dismiss();

					} else if (item == 2) {

						finish();
					}
				}

			});

			dialog = builder.create();

		} else if (id == DIALOG_EXIT_ROUTE_DRAWER_QUESTION) {

			// Same three choices, for an unsaved route.
			final String str_Title = "Route is not saved!";
			final CharSequence[] items = { "Save route", "Resume", "Exit" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						saveRoute();

						dialog.dismiss();

					} else if (item == 1) {

						dialog.dismiss();

					} else if (item == 2) {

						finish();
					}
				}

			});

			dialog = builder.create();

		} else if (id == DIALOG_EXIT_LOCATION_DRAWER_QUESTION) {

			// Same three choices for unsaved markers; here Save stores them directly through
			// saveLocations.
			final String str_Title = "Locations are not saved!";
			final CharSequence[] items = { "Save locations", "Resume", "Exit" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						saveLocations();

						dialog.dismiss();

					} else if (item == 1) {

						dialog.dismiss();

					} else if (item == 2) {

						finish();
					}
				}

			});

			dialog = builder.create();

		} else if (id == DIALOG_ELEVATION_GRAPH_QUESTION) {

			// Offered through handler message 5 after an elevation download. Yes opens the route
			// or area graph, depending on what is shown.
			final String str_Title = "Display elevation graph?";
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						if (displayMode == SHOW_ROUTE_MODE) {

							if (routeData != null
									&& routeData.routeLocations.size() > 0) {
								Intent intent = new Intent(getInstance(),
										ViewRouteGraphsActivity.class);
								intent.putExtra("RouteData",
										routeData);
								startActivity(intent);
							} else {
								Toast.makeText(getApplicationContext(),
										"Empty route", Toast.LENGTH_SHORT)
										.show();
							}

						} else if (displayMode == SHOW_AREA_MODE) {

							if (areaData != null
									&& areaData.areaLocations.size() > 0) {
								Intent intent = new Intent(getInstance(),
										ViewAreaGraphActivity.class);
								intent.putExtra("AreaData",
										areaData);
								startActivity(intent);
							} else {
								Toast.makeText(getApplicationContext(),
										"Empty area", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}

			});

			dialog = builder.create();

		} else if (id == DIALOG_DOWNLOAD_ROUTE_DATA) {

			// Download options dialog. Spinner positions 0 to 3 become routeModeToDownload, the
			// checkbox requests elevations with the route, and the resolution field is used for
			// elevation paths.
			dialogDownloadRouteData = new Dialog(this);
			dialogDownloadRouteData.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogDownloadRouteData.setContentView(R.layout.download_gpsdata);
			radioButton_RouteData = (RadioButton) dialogDownloadRouteData
					.findViewById(R.id.radioButton_RouteMode);
			radioButton_ElevationPath = (RadioButton) dialogDownloadRouteData
					.findViewById(R.id.radioButton_ElevationPath);

			final CharSequence[] items = { "Any route", "Car route",
					"Walking route", "Biking route" };

			spinner_RouteDownloadModeAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_dropdown_item, items);
			spinner_RouteDownloadMode = (Spinner) dialogDownloadRouteData
					.findViewById(R.id.spinner1);
			spinner_RouteDownloadMode
					.setAdapter(spinner_RouteDownloadModeAdapter);

			linLay_Resolution = (LinearLayout) dialogDownloadRouteData
					.findViewById(R.id.linearLayout3);
			et_Resolution = (EditText) dialogDownloadRouteData
					.findViewById(R.id.editText_Resolution);
			cb_ElevationData = (CheckBox) dialogDownloadRouteData
					.findViewById(R.id.checkBox_ElevationData);

			Button button_OK = (Button) dialogDownloadRouteData
					.findViewById(R.id.ButtonOK);
			Button button_Cancel = (Button) dialogDownloadRouteData
					.findViewById(R.id.ButtonCancel);

			button_OK.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// OK leaves every recording mode, enters download mode, reads the options and
					// tells the user to tap two points. The download itself starts from the
					// overlay's touch handler.
					cancelAddLocationMode();
					cancelDrawAreaMode();
					cancelDrawRouteMode();

					isRouteDataDownloadingMode = true;
					directUserTowardsRoute = false;
					routeModeToDownload = spinner_RouteDownloadMode
							.getSelectedItemPosition();

					downloadElevationData = cb_ElevationData.isChecked();

					try {

						// An unparsable resolution keeps the previous value, 30 m by default.
						elevationPathResolution = Float.parseFloat(et_Resolution
								.getText().toString());

					} catch (Exception ex) {
					}

					buttonDownloadRouteData.setImageBitmap(img_DownloadRoute);

					Toast.makeText(getApplicationContext(),
							"Select 2 locations on map to start download process!",
							Toast.LENGTH_LONG).show();

					dialogDownloadRouteData.dismiss();
				}
			});

			button_Cancel.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dialogDownloadRouteData.dismiss();

					if (isRouteDataDownloadingMode) {
						cancelDownloadRouteData();
					}
				}
			});

			// The two radio buttons uncheck each other and switch which options are visible: the
			// spinner and elevation checkbox for routes, the resolution row for elevation paths.
			radioButton_RouteData
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							if (isChecked) {
								routeDataDownloadMode = ROUTE_DATA_DOWNLOAD;
								radioButton_ElevationPath.setChecked(false);
							}

							spinner_RouteDownloadMode.setVisibility(View.VISIBLE);
							cb_ElevationData.setVisibility(View.VISIBLE);

							linLay_Resolution.setVisibility(View.GONE);
						}
					});

			radioButton_ElevationPath
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							if (isChecked) {
								routeDataDownloadMode = ELEVATION_PATH_DOWNLOAD;
								radioButton_RouteData.setChecked(false);
							}

							spinner_RouteDownloadMode.setVisibility(View.GONE);
							cb_ElevationData.setVisibility(View.GONE);

							linLay_Resolution.setVisibility(View.VISIBLE);
						}
					});

			dialog = dialogDownloadRouteData;

		} else if (id == DIALOG_LOCATION_CONTEXT_MENU) {
			// Opened by a long press on the selected marker, through handler message 12.
			final String str_Title = "Selected location";

			final CharSequence[] items = { "Download Route",
					"Download Elevation Path", "SMS", "Navigate",
					"Remove from screen" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						// Both downloads run from the current fix to the selected marker.
						// paintStartEnd is cleared, so no Start and End markers are added to this
						// route.
						if (location != null && selectedLocationPoint != null) {

							locationPoint_DownloadRouteStart = new LocationPointData();
							locationPoint_DownloadRouteStart.latitude = location
									.getLatitude();
							locationPoint_DownloadRouteStart.longitude = location
									.getLongitude();

							locationPoint_DownloadRouteEnd = selectedLocationPoint;

							paintStartEnd = false;

							progressDialog = ProgressDialog
									.show(getInstance(),
											"Downloading route data",
											"Please wait..", true, false);

							isDownloading = true;

							downloadRouteDataThread = new DownloadRouteDataThread();
							downloadRouteDataThread.start();

						} else {
							Toast.makeText(getApplicationContext(),
									"GPS isn't available yet!",
									Toast.LENGTH_SHORT).show();
						}

					} else if (item == 1) {

						if (location != null && selectedLocationPoint != null) {

							locationPoint_DownloadRouteStart = new LocationPointData();
							locationPoint_DownloadRouteStart.latitude = location
									.getLatitude();
							locationPoint_DownloadRouteStart.longitude = location
									.getLongitude();

							locationPoint_DownloadRouteEnd = selectedLocationPoint;

							paintStartEnd = false;

							progressDialog = ProgressDialog
									.show(getInstance(),
											"Downloading elevation path",
											"Please wait..", true, false);

							isDownloading = true;

							downloadElevationPathThread = new DownloadElevationPathThread();
							downloadElevationPathThread.start();

						} else {
							Toast.makeText(getApplicationContext(),
									"GPS isn't available yet!",
									Toast.LENGTH_SHORT).show();
						}

					} else if (item == 2) {

						// The SMS copy carries only the coordinates, the height and the fixed name
						// Location.
						if (selectedLocationPoint != null) {
							LocationPointData lpd = new LocationPointData();
							lpd.locationName = "Location";
							lpd.longitude = selectedLocationPoint.longitude;
							lpd.latitude = selectedLocationPoint.latitude;
							lpd.height = selectedLocationPoint.height;
							sendLocationViaSMS(lpd);
						}

					} else if (item == 3) {

						startNavigateUserAgainstSelectedLocation();

					} else if (item == 4) {

						// Removes selected markers from both marker lists. A selected route or
						// area marker is not in them, and that case is reported.
						if (isLocationSelected) {
							// remove selected locations from memory

							boolean anyRemoved = false;

							synchronized (arrayLocker) {

								int i;
								for (i = 0; i < temporaryLocations.size(); i++) {
									if (temporaryLocations.get(i).isSelected) {
										temporaryLocations.remove(i);
										anyRemoved = true;
										i--;
									}
								}

								for (i = 0; i < locationDataPointsToShow.size(); i++) {
									if (locationDataPointsToShow.get(i).isSelected) {
										locationDataPointsToShow.remove(i);
										anyRemoved = true;
										i--;
									}
								}
							}

							if (anyRemoved == false) {
								Toast.makeText(getApplicationContext(),
										"Cannot remove this location.",
										Toast.LENGTH_SHORT).show();
							}

							isLocationSelected = false;
							selectedLocationPoint = null;
						}

					}
				}
			});

			dialog = builder.create();
		}

		return dialog;
	}
	
	/**
	 * Opens the add-location form for a new point and clears any photo left from a previous form.
	 */
	public void show_AddLocationDialog(LocationPointData locationPointData) {
		
		newLocationPointData = locationPointData;
		
		isImageCaptured = false;
		SD_CARD_CAPTURED_IMG_DIR = "";
		camera_decodedBitmap = null;
		// Display the Add Location Dialog
		showDialog(DIALOG_ADD_LOCATION_POINT);
	}

	/**
	 * The list screens return the chosen item through onActivityResult under their request codes.
	 */
	private void showAreas() {
		Intent myIntent = new Intent(this, com.brireRia.ViewAreasActivity.class);
		startActivityForResult(myIntent, VIEW_AREA_CODE);
		
	}

	private void showRoutes() {
		Intent myIntent = new Intent(this, com.brireRia.ViewRoutesActivity.class);
		startActivityForResult(myIntent, VIEW_ROUTE_CODE);
	}
	
	private void showLocationPoints() {
		Intent myIntent = new Intent(this, com.brireRia.ViewLocationsActivity.class);
		startActivityForResult(myIntent, VIEW_LOCATIONS_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
		// Results from the list, save, SMS, camera and address screens arrive here, sorted by
		// request code.
		if(requestCode == VIEW_ROUTE_CODE) {
			// View Routes activity
		    if (resultCode == Activity.RESULT_OK) {
		    	// A chosen route is loaded in full on LoadRouteDataThread before it is displayed.
		    	RouteData routeData = data.getParcelableExtra("RouteData"); 
		    	if (routeData != null) {
		            // Display a waiting progress dialog
		    		progressDialog = ProgressDialog.show(this, "Loading route", "Please wait..", true, false);
		    		isRouteLoading = true;
		    		loadRouteThread = new LoadRouteDataThread(routeData);
		    		loadRouteThread.start();
		    	}
		    }
		}else if (requestCode == VIEW_AREA_CODE) {
			// View Areas activity
			if (resultCode == Activity.RESULT_OK) {
				AreaData areaData = data.getParcelableExtra("AreaData"); 
				if (areaData != null) {
		            // Display a waiting progress dialog
					progressDialog = ProgressDialog.show(this, "Loading area", "Please wait..", true, false);
					isAreaLoading  = true;
					loadAreaThread = new LoadAreaDataThread(areaData);
					loadAreaThread.start();
				}
		    }
		}else if (requestCode == VIEW_LOCATIONS_CODE) {
			// Location points view
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<LocationPointData> locationsData = data.getParcelableArrayListExtra("LocationsData"); 
				if (locationsData != null) {
		    		//Display the data
					displayLocations(locationsData);
					
				}
		    }
		}
		else if(requestCode == SAVE_ROUTE_CODE) {
		    // SaveRoute activity
			if (resultCode == Activity.RESULT_OK && data.getIntExtra("SaveRoute_Result", 0) == 1) {
				// The route is saved
				routeData.isRouteSaved = true;
				
				// Saving while drawing ends route mode and restores the route's Start and End
				// markers.
				if (isRecordMode == true) {
					// Stop the recording mode
					cancelDrawRouteMode();
				}
			}
		}
		else if(requestCode == SAVE_AREA_CODE) {
			// SaveArea activity
			if (resultCode == Activity.RESULT_OK && data.getIntExtra("SaveArea_Result", 0) == 1) {
				// The area is saved
				areaData.isAreaSaved = true;
				
				if (isRecordMode == true) {
					// Stop the recording mode
					cancelDrawAreaMode();
				}
			}	
			
		}else if(requestCode == SEND_SMS_CODE) {
			// SendSMS activity
			if (resultCode == Activity.RESULT_OK) {
				data.getIntExtra("SendSMS_Result", 0);
			}	
			
		} else if (requestCode == TAKE_PICTURE_WITH_CAMERA_CODE) {
			// The photo saved at SD_CARD_CAPTURED_IMG_DIR is decoded at about 50 dp and rotated by
			// display rotation: 0 by 90 degrees, 1 not at all, 2 by -90 and 3 by 180.
			if (resultCode == RESULT_OK) {
				try {
					//***********************************
					// Resize the captured image
					//***********************************
					
					File file = new File(SD_CARD_CAPTURED_IMG_DIR);
					camera_decodedBitmap = Utility.decodeBitmapFile(file, (int) (50*density));
					
					if (camera_decodedBitmap != null) {
						
						// Adjust the bitmap according to screen orientation
						Utility util = new Utility();
						int rotation = util.getRotation(this);

						int w = camera_decodedBitmap.getWidth();
						int h = camera_decodedBitmap.getHeight();
						Matrix mtx = new Matrix();
						
						if (rotation == 0) {
							mtx.postRotate(90);
						} else if (rotation == 1) {
							// No rotation needed
						} else if (rotation == 2) {
							mtx.postRotate(-90);
						} else if (rotation == 3) {
							mtx.postRotate(180);
						}
						
						camera_decodedBitmap = Bitmap.createBitmap(camera_decodedBitmap, 0, 0, w, h, mtx, true);
						
						// Display the taken photo
						imageViewCamera.setImageBitmap(camera_decodedBitmap);
						// isImageCaptured is set only after a successful decode, so Accept
						// attaches the photo only then.
						isImageCaptured = true;
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				// The image is not correctly taken
				Log.i("Camera", "Result code was "+resultCode);
			}	
			
		} else if (requestCode == VIEW_ADDRESS_CODE) {
			if (resultCode == RESULT_OK) {
				// The chosen address becomes a shown marker named after its joined address lines,
				// with the country as its description and a height from the elevation lookup when
				// that lies between -1000 and 10000 m.
				Address address = data.getParcelableExtra("Address");  
				data.getStringExtra("AddressName");  
				
				if (address != null) {
					
					int latitude = (int)(address.getLatitude() * 1E6);
					int longitude = (int)(address.getLongitude() * 1E6); 
					GeoPoint p = new GeoPoint(latitude, longitude); 
					
					LocationPointData lpd = new LocationPointData();
					lpd.latitude = address.getLatitude();
					lpd.longitude = address.getLongitude();

					StringBuilder strReturnedAddress = new StringBuilder();
                    for(int j=0;j<=address.getMaxAddressLineIndex(); j++) {
                    	strReturnedAddress.append(address.getAddressLine(j));
                    	if (j < address.getMaxAddressLineIndex()) {
                    		strReturnedAddress.append(" ");
                    	}
                    }
                    
                    String countryName = address.getCountryName();
                    
                    // Location name is the address lines joined together
                    lpd.locationName = strReturnedAddress.toString();
                    // Location description is the country name
                    lpd.locationDescription = countryName;
					
					double altitude = 0.0;
					try {
						altitude = Utility.getLocationElevationFromGoogleMaps(lpd.longitude, lpd.latitude);
					} catch (Exception e) {
						// Elevation lookup failed, keep the default altitude
					}
					if (altitude != Double.NaN && altitude > -1000 && altitude < 10000) {
						lpd.height = altitude;
					}
					// Add the point to the locations shown on the map
					locationDataPointsToShow.add(lpd);
					
					mapController.animateTo(p);
					mapController.setZoom(16); 
					
					gmapView.invalidate();
				
				} else {
					Toast.makeText(getApplicationContext(), "Address empty", Toast.LENGTH_SHORT).show();
				}
			}
		}		
	}
	
	/**
	 * Shows a loaded route. It ends any recording mode and clears direction, download and
	 * selection state. It then swaps routeData under the lock, loads marker images, adds Start and
	 * End markers, centres on the last point and picks a zoom from the length.
	 */
	private void displayRoute(RouteData routeData) {
		if (isRecordMode == true) {
			if (recordingMode == ADD_LOCATION_MODE) {
				cancelAddLocationMode();
			} else if (recordingMode == DRAW_ROUTE_MODE) {
				// This is route recording mode, stop recording before proceeding
				cancelDrawRouteMode();
			} else if (recordingMode == DRAW_AREA_MODE)	{
				// This is area recording mode, stop recording before proceeding
				cancelDrawAreaMode();
			}
		}
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		minDistance = -1;
		isLocationSelected = false;
		selectedLocationPoint = null;
		closestRoutePoint = null;
		synchronized (arrayLocker) {
			this.routeData = routeData;
			// Marker photos are decoded at about 50 dp for the thumbnails.
			Utility.loadLocationPointsImages(routeData.markerPoints, this, (int) (50 * density));
			if (routeData.routeLocations.size() > 0) {
				// Set the routeData start end markers
				setRouteDataStartEndMarker(routeData);
				// Move the map to the last route location point
				GeoPoint geoPoint = new GeoPoint((int) (routeData.routeLocations.get(routeData.routeLocations.size()-1).latitude * 1E6), (int) (routeData.routeLocations.get(routeData.routeLocations.size()-1).longitude * 1E6));
				mapController.animateTo(geoPoint);
				// Adjust the zoom level according to route length
				if (routeData.routeLength == 0) {
					// A route with no stored length gets one computed from its points.
					routeData.routeLength = (float) Utility.calculateRouteLength(routeData.routeLocations);
				}
	    	    // The zoom drops one level for each doubling of the length plus 40 m. 0 m gives
	    	    // 21, 40 m gives 20, and 10 km gives 21 - log2(251), about 13.03, so 13. Results
	    	    // are clamped to 1..21.
	    	    int zoomLevel = (int) (21 - (Math.log10((routeData.routeLength + 40)/40)/Math.log10(2.0)));
	    	    if (zoomLevel < 1) {
	    	    	zoomLevel = 1;
	    	    }
	    	    else if (zoomLevel > 21)
	    	    {
	    	    	zoomLevel = 21;
	    	    }
	    	    mapController.setZoom(zoomLevel);
			}
		}
		displayMode = SHOW_ROUTE_MODE;
    	gmapView.invalidate();
	}
	
	/**
	 * Area counterpart of displayRoute, using the perimeter to pick the zoom and filling in a
	 * missing perimeter or surface.
	 */
	private void displayArea(AreaData areaData) {
		if (isRecordMode == true) {
			if (recordingMode == ADD_LOCATION_MODE) {
				cancelAddLocationMode();
			} else if (recordingMode == DRAW_ROUTE_MODE) {
				// This is the route recording mode, stop recording before proceeding
				cancelDrawRouteMode();
			} else if (recordingMode == DRAW_AREA_MODE)	{
				// This is the area recording mode, stop recording before proceeding
				cancelDrawAreaMode();
			}
		}
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		minDistance = -1;
		isLocationSelected = false;
		selectedLocationPoint = null;
		closestRoutePoint = null;
		synchronized (arrayLocker) {
			this.areaData = areaData;
			// The offsets belong to the previous area, so they are cleared; setDrawAreaMode
			// rebuilds them if this area is edited.
			pointOffsets.clear();
			Utility.loadLocationPointsImages(areaData.markerPoints, this, (int) (50 * density));
			if (areaData.areaLocations.size() > 0) {
				// Set the areaData start marker
				setAreaDataStartEndMarker(areaData);
				// Move the map to the last areaData location point
				GeoPoint geoPoint = new GeoPoint((int) (areaData.areaLocations.get(areaData.areaLocations.size()-1).latitude * 1E6), (int) (areaData.areaLocations.get(areaData.areaLocations.size()-1).longitude * 1E6));
				mapController.animateTo(geoPoint);
				// Adjust the zoom level according to area perimeter
				if (areaData.perimeter == 0) {
					areaData.perimeter = (float) Utility.calculateAreaPerimeter(areaData.areaLocations);
				}
				if (areaData.surface == 0) {
					areaData.surface = (float) Utility.polygonArea(areaData.areaLocations);
				}
	    	    // Same zoom rule with a 70 m base: a perimeter of 2730 m gives 21 - log2(40),
	    	    // about 15.68, so 15.
	    	    int zoomLevel = (int) (21 - (Math.log10((areaData.perimeter + 70)/70)/Math.log10(2.0)));
	    	    if (zoomLevel < 1) {
	    	    	zoomLevel = 1;
	    	    }
	    	    else if (zoomLevel > 21)
	    	    {
	    	    	zoomLevel = 21;
	    	    }
	    	    mapController.setZoom(zoomLevel);
			}
		}
		displayMode = SHOW_AREA_MODE;
    	gmapView.invalidate();
	}
	
	/**
	 * Stops recording and resets navigation and selection, then merges the locations on
	 * InitializingLocationsThread behind a progress dialog.
	 */
	private void displayLocations(ArrayList<LocationPointData> locationsData) {
		if (isRecordMode == true) {
			// Stop the recording
			if (recordingMode == ADD_LOCATION_MODE) {
				cancelAddLocationMode();
			} else if (recordingMode == DRAW_ROUTE_MODE) {
				// This is route recording mode, stop recording before proceeding
				cancelDrawRouteMode();
			} else if (recordingMode == DRAW_AREA_MODE) {
				// This is area recording mode, stop recording before proceeding
				cancelDrawAreaMode();
			}
		}
		// Reset the mode of application to non direction mode
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		// Set the minimum distance to route to default -1
		minDistance = -1;
		// Clear the selected location
		isLocationSelected = false;
		selectedLocationPoint = null;
		// Remove the closest route point
		closestRoutePoint = null;
		
		//***********************************
		// Display a waiting progress dialog
		//***********************************
		progressDialog = ProgressDialog.show(this, "Initialising", "Please wait..", true, false);
		InitializingLocationsThread thread = new InitializingLocationsThread(locationsData);
		thread.start();
	}
	
 	/**
 	 * Appends two temporary, non-removable markers at the first and last route points; the end one
 	 * carries the route length as its distance from start. Nothing is removed first, so callers
 	 * clear temporary markers or check for an empty list to avoid duplicates.
 	 */
 	private void setRouteDataStartEndMarker(RouteData routeData) {
		// Add the routeData start, end points of the location points to route markers points
		if (routeData.routeLocations.size() > 0) {
			LocationPointData lpd = new LocationPointData();
			lpd.isTemporary = true;
			lpd.isRemovable = false;
			lpd.dist_from_start = 0;
			lpd.height = routeData.routeLocations.get(0).height;
			lpd.latitude = routeData.routeLocations.get(0).latitude;
			lpd.longitude = routeData.routeLocations.get(0).longitude;
			lpd.locationName = "Start";
			lpd.isMarker = false;
			routeData.markerPoints.add(lpd);
			
			LocationPointData lpd1 = new LocationPointData();
			lpd1.isTemporary = true;
			lpd1.isRemovable = false;
			lpd1.dist_from_start = routeData.routeLength;
			lpd1.height = routeData.routeLocations.get(routeData.routeLocations.size()-1).height;
			lpd1.latitude = routeData.routeLocations.get(routeData.routeLocations.size()-1).latitude;
			lpd1.longitude = routeData.routeLocations.get(routeData.routeLocations.size()-1).longitude;
			lpd1.locationName = "End";
			lpd1.isMarker = false;
			routeData.markerPoints.add(lpd1);
		}
	}
	
	private void setAreaDataStartEndMarker(AreaData areaData) {
		// Add the areaData start point to the area markers points; no end marker is added
		if (areaData.areaLocations.size() > 0) {
			LocationPointData lpd = new LocationPointData();
			lpd.isTemporary = true;
			lpd.isRemovable = false;
			lpd.dist_from_start = 0;
			lpd.height = areaData.areaLocations.get(0).height;
			lpd.latitude = areaData.areaLocations.get(0).latitude;
			lpd.longitude = areaData.areaLocations.get(0).longitude;
			lpd.locationName = "Start";
			lpd.isMarker = false;
			areaData.markerPoints.add(lpd);
		}
	}
	
	/**
	 * Walks by index and steps back after each removal, so the element that shifts into the gap is
	 * checked too. Example: with temporary markers at 0 and 1, both are removed; without the step
	 * back, the second would be skipped.
	 */
	private void removeRouteTemporaryMarkers(RouteData routeData) {
		// Remove temporary location data points from the markers
		for (int i = 0; i < routeData.markerPoints.size(); i++) {
			if (routeData.markerPoints.get(i).isTemporary == true) {
				//Remove the temp point
				routeData.markerPoints.remove(i);
				i--;
			}
		}
	}
	
	private void removeAreaTemporaryMarkers(AreaData areaData) {
		// Remove temporary location data points from the markers
		for (int i = 0; i < areaData.markerPoints.size(); i++) {
			if (areaData.markerPoints.get(i).isTemporary == true) {
				//Remove the temp point
				areaData.markerPoints.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Clears isSelected on every point in the list; drawLocations calls it before selecting a
	 * newly pressed marker.
	 */
	public void resetLocations(ArrayList<LocationPointData> locations) {
		// Reset the isSelected flag
		int ldpSize = locations.size();
		for (int i = 0; i < ldpSize; i++)
		{
			locations.get(i).isSelected = false;
		}
	}
	
	/**
	 * Appends a tapped or current-location point to the route or the area, depending on
	 * recordingMode, and shows the new length, or the perimeter and surface. Any other
	 * recordingMode value does nothing.
	 */
	private void addRouteOrAreaLocation(LocationData locData) {
		if (recordingMode == DRAW_ROUTE_MODE) {
			synchronized (arrayLocker){
				// Add the new point to the route
				// Also update the route length
				
				// Calculate distance from last added point
				if (routeData.routeLocations.size() > 0) {
					// The running length grows by the leg from the previous last point, so it
					// never needs a full recount.
					float dist = (float) Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, routeData.routeLocations.get(routeData.routeLocations.size()-1).latitude, routeData.routeLocations.get(routeData.routeLocations.size()-1).longitude, 0);
					routeData.routeLength += dist;
				}
				// Each point records when it was added.
				locData.time = System.currentTimeMillis();
				routeData.routeLocations.add(locData);
				
				if (routeData.routeLocations.size() > 0){
					//******************************
					// Display the Undo button
					//******************************
					buttonUndo.setVisibility(View.VISIBLE);
				}
			}
			
			// Show the route length on the screen
			String strLen;
			
			if (routeData.routeLength < 1000) {
				// length is in meters
				strLen = "Length: " + (int)routeData.routeLength + " m";
			} else if (routeData.routeLength < 100000) {						
					strLen = "Length: " + (Utility.roundTwoDecimals(routeData.routeLength/1000)) + " km";
				} else  {
					strLen = "Length: " + (Utility.roundOneDecimal(routeData.routeLength/1000)) + " km";
				}
			
			recordToast.setText(strLen);
			recordToast.show();
			
			gmapView.invalidate();
			
		} else if (recordingMode == DRAW_AREA_MODE) {
			synchronized (arrayLocker){
				// Add the new point to the area
				// Also update the area perimeter
				
				// Calculate distance from last added point
				if (areaData.areaLocations.size() > 0) {
					float dist = (float) Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, areaData.areaLocations.get(areaData.areaLocations.size()-1).latitude, areaData.areaLocations.get(areaData.areaLocations.size()-1).longitude, 0);
					areaData.perimeter += dist;
				}
				locData.time = System.currentTimeMillis();
				areaData.areaLocations.add(locData);
							
				if (areaData.areaLocations.size() > 0){
					//******************************
					// Display the Undo button
					//******************************
					buttonUndo.setVisibility(View.VISIBLE);
				}
			}
			
			//***************************************
			// Calculate the area surface
			//***************************************
			
			// Convert the latitude, longitude values into distance offsets
			// from the first area point
				
			synchronized (arrayLocker){
				// Offsets are measured from the first area point, so the first point added gets an
				// offset of zero on both axes.
				if (areaData.areaLocations.size() > 0) {
					LocationData ld_Ref = areaData.areaLocations.get(0);
					
					LogicPoint point = new LogicPoint();;
					
					double lat_NewPoint = locData.latitude;
					double lng_NewPoint = locData.longitude;
					
					double lat_Ref = ld_Ref.latitude;
					double lng_Ref = ld_Ref.longitude;
					
					// East-west leg along the new point's own latitude and north-south leg along
					// its own longitude, with the same signs as in setDrawAreaMode.
					double xDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_NewPoint, lng_Ref, 0);
					// If the new place is on the east from the first reference point, then the distance is negative
					if (lng_NewPoint > lng_Ref) {
						xDiff *= -1;
					}
					
					double yDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_Ref, lng_NewPoint, 0);
					// If the new place is on the south from the first reference point, then the distance is negative
					if (lat_NewPoint < lat_Ref) {
						yDiff *= -1;
					}
					
					point.setX(xDiff);
					point.setY(yDiff);
					
					pointOffsets.add(point);
					
				} // ld_Ref exists
				
			} // arrayLocker
			
			// Calculate the polygon area
			areaData.surface = (float) Utility.polygonArea2(pointOffsets);
			
			// Calculate the new area perimeter
			double additionalDistance = 0;
			// The closing leg is added only for display; areaData.perimeter stays the length of
			// the open path.
			if (areaData.areaLocations.size() > 2) {
				additionalDistance = Utility.GetDistanceBetweenPoints(areaData.areaLocations.get(0).latitude, areaData.areaLocations.get(0).longitude, 0, areaData.areaLocations.get(areaData.areaLocations.size()-1).latitude, areaData.areaLocations.get(areaData.areaLocations.size()-1).longitude, 0);
			}
			double currentPerimeter = areaData.perimeter + additionalDistance;
			
			String strLen;
			String strSurface;
			
			if (areaData.perimeter < 1000) {
				// length is in meters
				strLen = "Perimeter: " + (int)currentPerimeter + " m";
			} else {						
				strLen = "Perimeter: " + (Utility.roundTwoDecimals(currentPerimeter/1000)) + " km";
			} 
			
			if (areaData.surface < 100000) {
				// In square meters 
				strSurface = " Surface: " + (int)areaData.surface + " m2";
			} else if (areaData.surface < 100000000) {
				// In square kilometers
				strSurface = " Surface: " + (Utility.roundThreeDecimals(areaData.surface/1000000)) + " km2";
			} else {
				// In square kilometers
				strSurface = " Surface: " + (Utility.roundTwoDecimals(areaData.surface/1000000)) + " km2";
			}
			
			strLen = strLen + strSurface;
			recordToast.setText(strLen);
			recordToast.show();
			
			gmapView.invalidate();
			
		} // (recordingMode == DRAW_AREA_MODE)
	}
	
	/**
	 * Prepares a new marker at the tapped or current position and opens the add-location form. The
	 * default name numbers it after the unsaved markers, so with two of them it is Location 3. The
	 * height comes from an elevation lookup and the description from reverse geocoding.
	 */
	private void addLocation(final double longitude, final double latitude)
	{
		final LocationPointData lpd = new LocationPointData();

		int num = temporaryLocations.size() + 1;
		lpd.locationName = "Location " + num;
		lpd.time = System.currentTimeMillis();
		lpd.longitude = longitude;
		lpd.latitude = latitude;

		double altitude = 0;
		try {
			altitude = Utility.getLocationElevationFromGoogleMaps(lpd.longitude, lpd.latitude);
		} catch (Exception e) {
		}

		// The height is kept only inside -1000 to 10000 m; a failed lookup leaves the default.
		if ((altitude != Double.NaN) && altitude > -1000 && altitude < 10000) {
			lpd.height = altitude;
		}
		
		
		Geocoder geocoder = new Geocoder(this);
		try {
			List<Address> addresses = geocoder.getFromLocation(lpd.latitude, lpd.longitude, 1);
			if ((addresses != null) && (addresses.size() > 0)) {
				Address returnedAddress = addresses.get(0);
				StringBuilder strReturnedAddress = new StringBuilder();
				strReturnedAddress.append("Address: ");
				boolean wasAddressAdded = false;
				// Address lines are joined with newlines, which drawPointInfo later splits into
				// separate text lines, and the country is appended after a comma.
				for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
					strReturnedAddress.append(returnedAddress.getAddressLine(i));
					wasAddressAdded = true;
					if(i < returnedAddress.getMaxAddressLineIndex()) {
						strReturnedAddress.append("\n");
					}
				}

				if (returnedAddress.getCountryName() != null && returnedAddress.getCountryName().length() > 0) {
					if(wasAddressAdded) {
						strReturnedAddress.append(", ");
					}
					strReturnedAddress.append(returnedAddress.getCountryName());					
				}
				lpd.locationDescription = strReturnedAddress.toString();
			}
			try{
				// strip a trailing comma from the address text
				if(lpd.locationDescription.endsWith(",")){
					lpd.locationDescription = lpd.locationDescription.substring(0, lpd.locationDescription.length() - 1);
				}
			} catch (Exception e) {}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		show_AddLocationDialog(lpd);

	}

	
	/**
	 * Creates every paint once. Alpha values below 255 keep the map visible under labels and
	 * fills, and text sizes and stroke widths are multiplied by density.
	 */
	private void initPaintings() {
		
		//Paints for text and its backgrounds
		{ 
			paintWhite = new Paint();
			paintWhite.setColor(Color.argb(230, 255, 255, 255));
			paintWhite.setStyle(Paint.Style.FILL);
			
			paintWhite2 = new Paint();
			paintWhite2.setColor(Color.argb(220, 255, 255, 255));
			paintWhite2.setStyle(Paint.Style.FILL);
			
			paintYellow = new Paint();
			paintYellow.setColor(Color.argb(220, 255, 255, 185));
			paintYellow.setStyle(Paint.Style.FILL);
			
			paintYellow2 = new Paint();
			paintYellow2.setColor(Color.argb(230, 255, 255, 125));
			paintYellow2.setStyle(Paint.Style.FILL);
						
			paintLocationBack = new Paint();
			paintLocationBack.setColor(Color.argb(230, 225, 225, 225));
			paintLocationBack.setStyle(Paint.Style.FILL);
			
			paintBlackStroke = new Paint();
			paintBlackStroke.setColor(Color.argb(195, 20, 20, 20));
			paintBlackStroke.setStyle(Paint.Style.STROKE);
			paintBlackStroke.setAntiAlias(true);
			
			paintBlackText = new Paint();
			paintBlackText.setColor(Color.argb(245, 0, 0, 0));
			paintBlackText.setStyle(Paint.Style.STROKE);
			paintBlackText.setAntiAlias(true);
			paintBlackText.setTextSize(12 * density);
			paintBlackText.setTypeface(Typeface.DEFAULT_BOLD);
			
			dp_paint1 = new Paint();
			dp_paint1.setColor(Color.argb(130, 20, 20, 20));
			dp_paint1.setStyle(Paint.Style.FILL);
			
			dp_paint9 = new Paint();
			dp_paint9.setColor(Color.argb(180, 50, 90, 120));
			dp_paint9.setStyle(Paint.Style.STROKE);
			dp_paint9.setStrokeWidth(3 * density);
			
			dp_paint2 = new Paint();
			dp_paint2.setColor(Color.argb(255, 255, 255, 255));
			dp_paint2.setAntiAlias(true);
			dp_paint2.setTextSize(12 * density);
			
			dp_paint3 = new Paint();
			dp_paint3.setAntiAlias(true);
			dp_paint3.setColor(Color.argb(255, 230, 40, 30));

			dp_paint4 = new Paint();
			dp_paint4.setAntiAlias(true);
			dp_paint4.setColor(Color.argb(255, 50, 80, 250));

			dp_paint5 = new Paint();
			dp_paint5.setTextSize(13 * density);
			dp_paint5.setAntiAlias(true);
			dp_paint5.setColor(Color.argb(255, 150, 20, 50));

			dp_paint6 = new Paint();
			dp_paint6.setColor(Color.argb(255, 150, 20, 50));
			dp_paint6.setAntiAlias(true);
			dp_paint6.setTextSize(18 * density);

			dp_paint8 = new Paint();
			dp_paint8.setColor(Color.argb(220, 255, 255, 255));
			dp_paint8.setStyle(Paint.Style.FILL);
		}
		

		//Painting for route drawing
		paintDrawRoute = new Paint();
		paintDrawRoute.setColor(Color.argb(220, 255, 70, 70));
		paintDrawRoute.setStyle(Paint.Style.STROKE);
		paintDrawRoute.setAntiAlias(true);
		paintDrawRoute.setStrokeWidth(4 * density);
		
		
		//Painting for polygon (areas)
		paintPolygon = new Paint();
		paintPolygon.setColor(Color.argb(150, 50, 230, 50));
		paintPolygon.setStyle(Paint.Style.FILL);
		paintPolygon.setAntiAlias(true);

		paintPolygonBorder = new Paint();
		paintPolygonBorder.setColor(Color.argb(190, 0, 100, 50));
		paintPolygonBorder.setStyle(Paint.Style.STROKE);
		paintPolygonBorder.setAntiAlias(true);
		paintPolygonBorder.setStrokeWidth(3 * density);
		paintPolygonBorder.setDither(true);		
				
		//Painting for circles
		{ 
			paintRedPoint = new Paint();
			paintRedPoint.setAntiAlias(true);
			paintRedPoint.setStyle(Paint.Style.FILL);
			paintRedPoint.setColor(Color.argb(210, 250, 20, 20));

			paintStrokeCircle = new Paint();
			paintStrokeCircle.setColor(Color.rgb(0, 100, 0));
			paintStrokeCircle.setStyle(Paint.Style.STROKE);
			paintStrokeCircle.setAntiAlias(true);
		}
		
		
		{ 
			paintStartText = new Paint();
			paintStartText.setColor(Color.argb(255, 170, 10, 10));
			paintStartText.setAntiAlias(true);
			paintStartText.setTextSize(13 * density);
			paintStartText.setTypeface(Typeface.DEFAULT_BOLD);
			
			paintStopText = new Paint();
			paintStopText.setColor(Color.argb(255, 0, 100, 10));
			paintStopText.setAntiAlias(true);
			paintStopText.setTextSize(13 * density);
			paintStopText.setTypeface(Typeface.DEFAULT_BOLD);

			paintDistText = new Paint();
			paintDistText.setColor(Color.argb(250, 200, 10, 10));
			paintDistText.setAntiAlias(true);
			paintDistText.setTextSize(15 * density);
			paintDistText.setTypeface(Typeface.DEFAULT_BOLD);
			
			paintNavigateTextDist = new Paint();
			paintNavigateTextDist.setColor(Color.argb(255, 200, 10, 10));
			paintNavigateTextDist.setAntiAlias(true);
			paintNavigateTextDist.setTextSize(24 * density);
			paintNavigateTextDist.setTypeface(Typeface.DEFAULT_BOLD);
			
			paintNavigate = new Paint();
			paintNavigate.setColor(Color.argb(210, 255, 40, 40));
			paintNavigate.setStyle(Paint.Style.STROKE);
			paintNavigate.setAntiAlias(true);
			paintNavigate.setStrokeWidth(4 * density);
			// Dashes and gaps of 5 dp each mark the navigation line.
			DashPathEffect dashPath = new DashPathEffect(new float[] { 5 * density, 5 * density }, 1);
			paintNavigate.setPathEffect(dashPath);
			
			paintLocationName = new Paint();
			paintLocationName.setColor(Color.argb(240, 0, 0, 0));
			paintLocationName.setAntiAlias(true);
			paintLocationName.setTypeface(Typeface.DEFAULT_BOLD);
			paintLocationName.setTextSize(12 * density);
			
			paintLocationInfo = new Paint();
			paintLocationInfo.setAntiAlias(true);
			paintLocationInfo.setColor(Color.argb(255, 20, 25, 22));
			paintLocationInfo.setTypeface(Typeface.DEFAULT_BOLD);
			paintLocationInfo.setTextSize(12 * density);
			
			paintDistanceOnMap = new Paint();
			paintDistanceOnMap.setAntiAlias(true);
			paintDistanceOnMap.setColor(Color.argb(255, 10, 10, 10));
			paintDistanceOnMap.setTypeface(Typeface.DEFAULT_BOLD);
			paintDistanceOnMap.setTextSize(22 * density);
			
			
			paintCircle = new Paint();
			paintCircle.setColor(Color.argb(100, 70, 230, 70));
			paintCircle.setStyle(Paint.Style.FILL);
			paintCircle.setAntiAlias(true);
			
			paintSquare = new Paint();
			paintSquare.setColor(Color.argb(100, 230, 230, 70));
			paintSquare.setStyle(Paint.Style.FILL);
			paintSquare.setAntiAlias(true);

			paintElementInfo = new Paint();
			paintElementInfo.setAntiAlias(true);
			paintElementInfo.setColor(Color.argb(255, 0, 25, 22));
			paintElementInfo.setTypeface(Typeface.DEFAULT_BOLD);
			paintElementInfo.setTextSize(14 * density);

			
			//Paints for accuracy circle
			paintAccuracyCircle = new Paint();
			paintAccuracyCircle.setStyle(Paint.Style.FILL);
			paintAccuracyCircle.setAntiAlias(true);
			paintAccuracyCircle.setColor(Color.argb(70, 180, 50, 232));
			
			paintAccuracyCircleStroke = new Paint();
			paintAccuracyCircleStroke.setStyle(Paint.Style.STROKE);
			paintAccuracyCircleStroke.setAntiAlias(true);
			paintAccuracyCircleStroke.setStrokeWidth(1 * density);
			paintAccuracyCircleStroke.setColor(Color.argb(170, 140, 25, 170));
		}
	}
	
	/**
	 * Updates the nearest route point while directing, recentres the map while following, then
	 * stores the fix and marks GPS as available.
	 */
	@Override
	public void onLocationChanged(Location newLocation) {
		if (directUserTowardsRoute && (displayMode == SHOW_ROUTE_MODE)) {
			findMinDistAgainstRoute(newLocation);
		}
		// The map follows the user only while the screen is not touched, and only while directing
		// to the route or while a marker is selected outside recording.
		if (!isScreenPressed && ((displayMode == SHOW_ROUTE_MODE && directUserTowardsRoute) || (isLocationSelected && !isRecordMode))) {

			if (lastAnimatedLocation != null) {
				GeoPoint geoPointLastAnimated = new GeoPoint((int) (lastAnimatedLocation.getLatitude() * 1E6),
						(int) (lastAnimatedLocation.getLongitude() * 1E6));
				GeoPoint geoPointCurrent = new GeoPoint((int) (newLocation.getLatitude() * 1E6), (int) (newLocation
						.getLongitude() * 1E6));

				Point pointLast = new Point();
				Point pointCurrent = new Point();
				Projection projection = gmapView.getProjection();
				projection.toPixels(geoPointLastAnimated, pointLast);
				projection.toPixels(geoPointCurrent, pointCurrent);

				// Screen distance between the last centred fix and the new one; with density 2 the
				// move must exceed 120 px.
				double xDiff = pointLast.x - pointCurrent.x;
				double yDiff = pointLast.y - pointCurrent.y;
				double lineLen = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
				
				
				
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();

				// re-center only when the new position is on screen and moved far enough
				if ((pointCurrent.x >= 0) && (pointCurrent.x <=  width) && (pointCurrent.y >= 0) && (pointCurrent.y <= height) &&
						lineLen > 60*density) {
					lastAnimatedLocation = newLocation;
					mapController.animateTo(geoPointCurrent);
				}

			} else {
				GeoPoint geoPoint = new GeoPoint((int) (newLocation.getLatitude() * 1E6), (int) (newLocation
						.getLongitude() * 1E6));
				
				Projection projection = gmapView.getProjection();
				Point pointCurrent = new Point();
				projection.toPixels(geoPoint, pointCurrent);
				
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();

				// The first follow step centres only when the fix is already on screen.
				if ((pointCurrent.x >= 0) && (pointCurrent.x <=  width) && (pointCurrent.y >= 0) && (pointCurrent.y <= height)) {
					mapController.animateTo(geoPoint);
					lastAnimatedLocation = newLocation;
				}
			}
		}
		this.location = newLocation;
		this.lastGPSstatus = LocationProvider.AVAILABLE;
	}
		
	@Override
	public void onProviderDisabled(String provider) {
		this.lastGPSstatus = -1;
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		this.lastGPSstatus = status;
	}


	@Override
	public void onGpsStatusChanged(int event) {
		
	}
	
	/**
	 * Fetches elevations for every point of the shown route or area in place. Success marks the
	 * data unsaved and sends 3, then 5 to ask about the graph; failure sends -2. The finally block
	 * always clears isDownloading and sends 0 and 1.
	 */
	private class DownloadElevationDataThread extends Thread {
		@Override
		public void run() {
			try {				
				boolean isDownloaded = false;
				try {
					if (displayMode == SHOW_ROUTE_MODE) {
						isDownloaded = Utility.getLocationListElevationFromGoogleMaps(routeData.routeLocations);
						if (isDownloaded) {
							routeData.isRouteSaved = false;
							if (!isRecordMode) {
								// Outside route drawing the markers are rebuilt, so Start and End
								// carry the new heights.
								removeRouteTemporaryMarkers(routeData);
								setRouteDataStartEndMarker(routeData);
							}
						}
					} else if(displayMode == SHOW_AREA_MODE) {
						isDownloaded = Utility.getLocationListElevationFromGoogleMaps(areaData.areaLocations);
						if (isDownloaded) {
							areaData.isAreaSaved = false;							
						}
					}
					
				} catch (NumberFormatException e) {
					Log.e("", "Cannot draw route.", e);
				}


				if (isDownloaded) {
					handler.sendEmptyMessage(3);
					handler.sendEmptyMessage(5);					
				} else {
					handler.sendEmptyMessage(-2);
				}
			} finally {
				isDownloading = false;
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(1);					
			}
		}
	}
	
	/**
	 * Merges incoming locations into the shown list and centres the map on the result through
	 * handler message 2.
	 */
	private class InitializingLocationsThread extends Thread {
		ArrayList<LocationPointData> locationsData;
		
		public InitializingLocationsThread(ArrayList<LocationPointData> locationsData) {
			this.locationsData = locationsData;
		}

		@Override
		public void run() {
			try {
				// Marker photos are decoded at about 50 dp before the lock is taken.
				Utility.loadLocationPointsImages(locationsData, getInstance(), (int) (50 * density)); 
				synchronized (arrayLocker) {
					boolean wasAnyLocationAdded = false;
					for(int i=0; i<locationsData.size(); i++) {
						LocationPointData lpd = locationsData.get(i);
						boolean locExist = false;
						for(int j=0; j<locationDataPointsToShow.size(); j++) {
							LocationPointData lpdCheck = locationDataPointsToShow.get(j);
							// A point counts as a duplicate on exact latitude and longitude plus a
							// case-insensitive name match. The shown entry is kept, and it takes
							// over the incoming point's description. A null locationName
							// throws and ends as message -1.
							if(lpd.latitude == lpdCheck.latitude
									&& lpd.longitude == lpdCheck.longitude
									&& lpd.locationName.equalsIgnoreCase(lpdCheck.locationName)) {
								lpdCheck.locationDescription = lpd.locationDescription;
								locExist = true;
								break;
							}
						}
						if(!locExist) {
							wasAnyLocationAdded = true;
							locationDataPointsToShow.add(lpd);
						}
					}
					
					if(wasAnyLocationAdded) {
						// Zoom is 15 for a single shown point. Otherwise it comes from the
						// diagonal of the bounding box of all shown points, capped at 50 km, using
						// the rule from displayRoute. At the cap it is 21 - log2(1251), about
						// 10.71, so 10.
						int zoomLevel = 15;
						if(locationDataPointsToShow.size() > 1) {
							double lat1 = locationDataPointsToShow.get(0).latitude;
							double lat2 = locationDataPointsToShow.get(0).latitude;
							double lng1 = locationDataPointsToShow.get(0).longitude;
							double lng2 = locationDataPointsToShow.get(0).longitude;
							
							for(int i=1, size = locationDataPointsToShow.size(); i<size; i++) {
								if(locationDataPointsToShow.get(i).latitude < lat1) {
									lat1 = locationDataPointsToShow.get(i).latitude;
								}
								if(locationDataPointsToShow.get(i).latitude > lat2) {
									lat2 = locationDataPointsToShow.get(i).latitude;
								}
								if(locationDataPointsToShow.get(i).longitude < lng1) {
									lng1 = locationDataPointsToShow.get(i).longitude;
								}
								if(locationDataPointsToShow.get(i).longitude > lng2) {
									lng2 = locationDataPointsToShow.get(i).longitude;
								}
							}
							
							double dist_meters = Utility.GetDistanceBetweenPoints((float)lat1, (float)lng1, 0d, (float)lat2, (float)lng2, 0d);
							if(dist_meters > 50000) {
								dist_meters = 50000;
							}
							zoomLevel = (int)(21 - (Math.log10((40 + dist_meters) / 40) / Math.log10(2)));
							if(zoomLevel < 1) {
								zoomLevel = 1;
							} else if(zoomLevel > 21) {
								zoomLevel = 21;
							}
						} 
						
						// The map centres on the last shown point, which is the last one appended.
						LocationPointData lpdShow = locationDataPointsToShow.get(locationDataPointsToShow.size() - 1);
						Message mess = new Message();
						mess.what = 2;
						mess.obj = lpdShow;
						mess.arg1 = zoomLevel;
						handler.sendMessage(mess);
					} else {
						// When nothing new was added, the map centres on the last incoming point
						// at zoom 15.
						LocationPointData lpdShow = locationsData.get(locationsData.size()-1);
						Message mess = new Message();
						mess.what = 2;
						mess.obj = lpdShow;
						mess.arg1 = 15;
						handler.sendMessage(mess);
					}
				}
				
				// A redraw follows the centring message, and message 0 always closes the progress
				// dialog.
				handler.sendEmptyMessage(1);
			} catch(Exception e) {
				handler.sendEmptyMessage(-1);
			} finally {
				handler.sendEmptyMessage(0);
			}
		}
	}


	/**
	 * Downloads a route between the two chosen points with the chosen mode and replaces the
	 * current route's points with it, clearing its markers.
	 */
	private class DownloadRouteDataThread extends Thread {
		
		public void run() {
			try {
				boolean isDownloaded = false;
				
				try {

					// The start and end points are set by map taps in download mode or from the
					// location context menu.
					ArrayList<LocationData> locations = MapService.calculateRoute2(
						locationPoint_DownloadRouteStart.latitude, locationPoint_DownloadRouteStart.longitude, 
						locationPoint_DownloadRouteEnd.latitude, locationPoint_DownloadRouteEnd.longitude, 
						routeModeToDownload);
					
					try {
						synchronized (arrayLocker) {
							if(locations != null && locations.size() > 0) {
								routeData.routeLocations.clear();
								routeData.markerPoints.clear();
								
								int locSize = locations.size();
								for(int i=0; i<locSize; i++) {
									routeData.routeLocations.add(locations.get(i));
								}
								
								isDownloaded = true;
								routeData.isRouteSaved = false;
							}
						
						}		 
						
						// Elevations are fetched only on request, for whatever route is held at
						// this point.
						if(downloadElevationData) {
							Utility.getLocationListElevationFromGoogleMaps(routeData.routeLocations);
						}
						
						synchronized (arrayLocker) {
							// Both points are cleared so the next tap in download mode starts a
							// new pair, and the length is recomputed from the points now held.
							locationPoint_DownloadRouteStart = null;
							locationPoint_DownloadRouteEnd = null;
							
							routeData.routeLength = (float) Utility.calculateRouteLength(routeData.routeLocations);
							
							if(paintStartEnd) {
								setRouteDataStartEndMarker(routeData);
							}
						}
				   } catch(NumberFormatException e) {
					   Log.e("", "Cannot draw route.", e);
				   } 
				} catch(Exception e) {
					
				}
				
				if(isDownloaded) {
					handler.sendEmptyMessage(3);
				} else {
					handler.sendEmptyMessage(-2);
				}
			} finally {
				isDownloading = false;
				
				// Every download ends back in SHOW_ROUTE_MODE, followed by messages 0 and then 1.
				displayMode = SHOW_ROUTE_MODE;
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	
	/**
	 * Samples elevations along the straight line between the two chosen points and replaces the
	 * route with the samples.
	 */
	private class DownloadElevationPathThread extends Thread {
		
		public void run() {
			try {
				boolean isDownloaded = false;
				
				// The route is replaced under arrayLocker only after a successful request, so a
				// failed download leaves it as it was.
				
				try {
					LocationData l1 = new LocationData();
					l1.latitude = locationPoint_DownloadRouteStart.latitude;
					l1.longitude = locationPoint_DownloadRouteStart.longitude;
					
					LocationData l2 = new LocationData();
					l2.latitude = locationPoint_DownloadRouteEnd.latitude;
					l2.longitude = locationPoint_DownloadRouteEnd.longitude;
					
					//Calculate how many sampling steps needs to be done
					double dist = Utility.GetDistanceBetweenPoints(l1.latitude, l1.longitude, 0, l2.latitude, l2.longitude, 0);
					// The sample count is the distance over the resolution, kept between 3 and
					// 500. 1200 m at 30 m gives 40, 50 m gives 1, which is raised to 3, and 20 km
					// gives 666, which is capped at 500.
					int pointCount = (int) (dist / elevationPathResolution);
					if(pointCount < 3) {
						pointCount = 3;
					}
					Log.d("Elevation path samples count", ""+pointCount);
					if(pointCount > 500) {
						pointCount = 500;
					}
					
					ArrayList<LocationData> locations = Utility.getElevationPathFromGoogleMaps(l1, l2, pointCount);
								
					synchronized (arrayLocker) {
						if(locations != null && locations.size() > 0) {
							
							routeData.routeLocations.clear();
							routeData.markerPoints.clear();
							for(int i=0; i<locations.size(); i++) {
								routeData.routeLocations.add(locations.get(i));
							}
							
							locationPoint_DownloadRouteStart = null;
							locationPoint_DownloadRouteEnd = null;
							
							routeData.routeLength = (float) Utility.calculateRouteLength(routeData.routeLocations);
							
							if(paintStartEnd) {
								setRouteDataStartEndMarker(routeData);
							}
							routeData.isRouteSaved = false;
							
							isDownloaded = true;
						}
					}		 
				} catch(NumberFormatException e) {
					Log.e("", "Cannot draw route.", e);
				}
				Log.d("Display successfull", "...");
				if(isDownloaded) {
					handler.sendEmptyMessage(3);
					try {
						// Success shows the toast, waits one second, then opens the graph screen
						// through message 4.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(4);
				} else {
					handler.sendEmptyMessage(-2);
				}
			} finally {
				isDownloading = false;
				
				displayMode = SHOW_ROUTE_MODE;
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * Ticks every 200 ms while _run is set. Each tick advances the animation counters, requests a
	 * redraw unless a download runs, and turns long touches into the two-finger extras or the
	 * location context menu.
	 */
	class GMapThread extends Thread {
		
		private volatile boolean _run = false;
		
		public GMapThread() {
		}
		
		public void setThreadRunning(boolean run) {
			this._run = run;
		}
		
		public boolean isThreadRunning() {
			return this._run;
		}
		
		public void run() {
			while (_run) {
				notificatorCounter++;
				arrowCounter+=2;
				// With density 2, arrowCounter steps through 2, 4, 6, 8 and 10, then 12 exceeds 10
				// and wraps to 0, moving the arrow by up to 10 px.
				if(arrowCounter > 5*density) {
					arrowCounter = 0;
				}
				if(gmapView != null && isDownloading == false) {
					gmapView.postInvalidate();
				}
				
				long elapsedTimeUnitlScreenPressed = System.currentTimeMillis() - screenPressedStartTime;
				// Two fingers held for more than a second turn the circle extras on; ACTION_UP
				// turns them off.
				if(isScreenPressed && numberOfPointers == 2 && elapsedTimeUnitlScreenPressed > 1000) {
					paintTwoPointsExtra = true;
				}
				
				// Long press on a selected location
				if(isScreenPressed && _isAnyLocationPressed && selectedLocationPoint != null
						&& isLocationSelected && elapsedTimeUnitlScreenPressed > 1500
						&& !wasMovingPointer2) {
					handler.sendEmptyMessage(12);
				}
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Overlay that handles touches and draws all of this screen's map content, then calls
	 * MyLocationOverlay's own drawing.
	 */
	class MapOverlay extends MyLocationOverlay {
        private int displayWidth = -1;      // true size of display
        private int displayHeight = -1;     // true size of display
		
		private int mouseDownX;
		private int mouseDownY;		
		
		/**
		 * Reusable argument arrays for the reflective getX, getY and getPointerCount calls.
		 */
		private Object[] pointerArgs = new Object[1];
		
		private Object[] pointerArgs2 = new Object[0];
		
		private Method methodGetPointerCount;
		private Method methodGetX;
		private Method methodGetY;
		
		/**
		 * Large photo decoded for the selected marker during a long press; cleared on ACTION_UP so
		 * the next long press decodes it again.
		 */
		private Bitmap tempBitmap = null;
		
		public MapOverlay(MapActivity mapActivity, MapView mapView) {
			super(mapActivity, mapView);
		}
        
        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
    			// The reflective methods are looked up once. If the lookup fails, all three stay
    			// null and are looked up again on the next event.
    			if(methodGetX == null || methodGetY == null || methodGetPointerCount == null) {
    				try {
    					methodGetX = event.getClass().getMethod("getX", pointerSignature);
    					methodGetY = event.getClass().getMethod("getY", pointerSignature);
    					methodGetPointerCount = event.getClass().getMethod("getPointerCount", pointerSignature2);
    				} catch (NoSuchMethodException e) {
    					// this will be called on devices without multitouch support
    					methodGetX = null;
    					methodGetY = null;
    					methodGetPointerCount = null;
    				}
    			}

    			// With the multitouch methods, every pointer is copied into pointers; otherwise
    			// only the event position is used and the count is 1.
    			if(methodGetX != null && methodGetY != null && methodGetPointerCount != null) {
            		try {
                		Object objPointerCount = methodGetPointerCount.invoke(event, pointerArgs2);
						int pointerCount = ((Integer) objPointerCount);
						numberOfPointers = pointerCount;
						for(int i=0; i<pointerCount; i++) {
							pointerArgs[0] = i;
							
				            Float objPointerX = (Float) methodGetX.invoke(event, pointerArgs);
							Float objPointerY = (Float) methodGetY.invoke(event, pointerArgs);
							PointF point = new PointF(objPointerX.floatValue(), objPointerY.floatValue());
							pointers[i] = point;
						}
                 
						// reorder the first pointers so that the lines between them do not cross
						if(numberOfPointers >= 4) {
							// Swaps pointers 0 and 1 first, then 1 and 2, undoing each swap that
							// leaves lines crossing. After two tries the order is kept as it is.
							int counter = 0;
							while(Utility.checkAreLinesCrossing(pointers)) {
								if(counter == 0) {
									PointF pointTemp = pointers[0];
									pointers[0] = pointers[1];
									pointers[1] = pointTemp;
									
									if(!Utility.checkAreLinesCrossing(pointers)) {
										break;
									}
									pointTemp = pointers[1];
									pointers[1] = pointers[0];
									pointers[0] = pointTemp;
								} else if(counter == 1) {
									PointF pointTemp = pointers[1];
									pointers[1] = pointers[2];
									pointers[2] = pointTemp;
									
									if(!Utility.checkAreLinesCrossing(pointers)) {
										break;
									}
									pointTemp = pointers[2];
									pointers[2] = pointers[1];
									pointers[1] = pointTemp;
								}
								
								if(counter < 1)
									++counter;
								else
									break;
							}
						}
                	} catch (InvocationTargetException e) {
                		Log.w("GPS explorer", "Unable to invoke motion event methods", e);
					} catch (IllegalAccessException e) {
                		Log.w("GPS explorer", "Unable to invoke motion event methods", e);
					} catch (Exception e) {
                		Log.w("GPS explorer", "Unable to invoke motion event methods", e);
					}
    			} else {
    				numberOfPointers = 1;
					PointF point = new PointF(event.getX(), event.getY());
					pointers[0] = point;
    			}
          
            // getAction is compared without masking, so the down and up events of extra fingers
            // carry other action codes and reach none of these branches.
            if (event.getAction() == MotionEvent.ACTION_UP) 
            {
                _isAnyLocationPressed = false;
                _isUserLocationPressed = false;
                
	            long downUpTimeout = System.currentTimeMillis() - screenPressedStartTime;
	            final int PRESSED_TIMEOUT_LIMIT = 550;	// number of ms for single press
	            
                // In download mode, a quick tap that is not on a marker sets the start point, then
                // the end point, which starts the download. A tap after a complete pair discards
                // it and sets a new start.
                if(isRouteDataDownloadingMode && !wasMovingPointer && downUpTimeout < PRESSED_TIMEOUT_LIMIT){
                	float x = pointers[0].x;
                	float y = pointers[0].y;
                	
                	boolean isLocationPressed;
                	synchronized(arrayLocker) {
	                	isLocationPressed = isLocationFromListPressed(mapView, locationDataPointsToShow, x, y);
		            	if(!isLocationPressed)
		            		isLocationPressed = isLocationFromListPressed(mapView, temporaryLocations, x, y);
                	}
	            	if((downloadRouteDataThread == null || !isDownloading) && !isLocationPressed) {
		                if(locationPoint_DownloadRouteStart != null && locationPoint_DownloadRouteEnd != null) {
		            		locationPoint_DownloadRouteStart = null;
		            		locationPoint_DownloadRouteEnd = null;
		            		gp1 = null;
		                	gp2 = null;
		                }
		            	
		            	if(locationPoint_DownloadRouteStart == null) {
		            		gp1 = mapView.getProjection().fromPixels((int) x, (int) y);
		            		locationPoint_DownloadRouteStart = new LocationPointData();
		            		locationPoint_DownloadRouteStart.latitude = (double)gp1.getLatitudeE6() / 1E6;
		            		locationPoint_DownloadRouteStart.longitude = (double)gp1.getLongitudeE6() / 1E6;
		            	} else {
		            		gp2 = mapView.getProjection().fromPixels((int) x, (int) y);
		            		locationPoint_DownloadRouteEnd = new LocationPointData();
		            		locationPoint_DownloadRouteEnd.latitude = (double)gp2.getLatitudeE6() / 1E6;
		            		locationPoint_DownloadRouteEnd.longitude = (double)gp2.getLongitudeE6() / 1E6;
		            		
		            		mapView.invalidate();
		            		mapView.refreshDrawableState();
		            		
		            		// A tap-chosen download gets Start and End markers.
		            		paintStartEnd = true;
		            		
		            		 // ROUTE_DATA_DOWNLOAD downloads a route and ELEVATION_PATH_DOWNLOAD an
		            		 // elevation path. Any other value stores the end point but starts no thread.
		            		 if(routeDataDownloadMode == ROUTE_DATA_DOWNLOAD) {
		            			 progressDialog = ProgressDialog.show(getInstance(), "Downloading route data", "Please wait..", true, false);
		            			 isDownloading = true;
		            			 downloadRouteDataThread = new DownloadRouteDataThread();
		            			 downloadRouteDataThread.start();
		            		 } else if(routeDataDownloadMode == ELEVATION_PATH_DOWNLOAD) {
		            			 progressDialog = ProgressDialog.show(getInstance(), "Downloading elevation path", "Please wait..", true, false);
		            			 isDownloading = true;
		            			 downloadElevationPathThread = new DownloadElevationPathThread();
		            			 downloadElevationPathThread.start();
		            		 }
	            		 }
	            	}
                } else if(isRecordMode && !wasMovingPointer && downUpTimeout < PRESSED_TIMEOUT_LIMIT && numberOfPointers == 1) {
                	// Taps in the bottom 40 dp are ignored, so presses near the bottom buttons do
                	// not add points.
                	float bottomScreenLimit = displayHeight - 40 * density;
                	
                	// In ADD_LOCATION_MODE, a new location is added only when no marker was hit.
                	// Modes 2 and 3 add a route or area point without a marker check. Other modes
                	// add nothing.
                	if(recordingMode != DRAW_ROUTE_MODE && recordingMode != DRAW_AREA_MODE) {
                		if(recordingMode == ADD_LOCATION_MODE) {
	                		float x = pointers[0].x;
	                    	float y = pointers[0].y;
	                		
	                    	if(y < bottomScreenLimit) {
		                		boolean isLocationPressed;
		                		synchronized(arrayLocker) {
		                			isLocationPressed = isLocationFromListPressed(mapView, locationDataPointsToShow, x, y);
			                    	if(!isLocationPressed)
			                    		isLocationPressed = isLocationFromListPressed(mapView, temporaryLocations, x, y);
			                    	if(routeData != null && routeData.markerPoints != null && !isLocationPressed)
			                    		isLocationPressed = isLocationFromListPressed(mapView, routeData.markerPoints, x, y);	// route markers
			                    	if(areaData != null && areaData.markerPoints != null && !isLocationPressed)
			                    		isLocationPressed = isLocationFromListPressed(mapView, areaData.markerPoints, x, y);	// area markers
		                		}
		            	        
		                		if(!isLocationPressed) {
		                			// Converts pixels to a GeoPoint, then microdegrees to degrees
		                			// for addLocation, which takes the longitude first.
		                			GeoPoint geoPoint = mapView.getProjection().fromPixels((int) x, (int) y);
		                    		addLocation((double)geoPoint.getLongitudeE6() / 1000000, (double)geoPoint.getLatitudeE6() / 1000000);
		                    	}
	                    	}
                		}
                	} else {
                		float x = pointers[0].x;
                    	float y = pointers[0].y;
                    	
                    	if(y < bottomScreenLimit) {
	                		GeoPoint geoPoint = mapView.getProjection().fromPixels((int) x, (int) y);
	                    	// LocationData gets the longitude, the latitude and a height of 0.
	                    	LocationData locData = new LocationData((double) geoPoint.getLongitudeE6() / 1000000, (double) geoPoint.getLatitudeE6() / 1000000, 0.0);
	                    	addRouteOrAreaLocation(locData);
                    	}
                    }
                }
                
                // a short tap away from the pressed location clears the selection
                if(!wasMovingPointer && downUpTimeout < PRESSED_TIMEOUT_LIMIT) {
                	float x = pointers[0].x;
                	float y = pointers[0].y;
                	// With density 2 the radius is 40 px on each axis.
                	int radius = (int) (20 * density);
	                if(Math.abs(x - pressedLocationX) > radius
	        				|| Math.abs(y - pressedLocationY) > radius) {
	        			isLocationSelected = false;
	        			selectedLocationPoint = null;
	        		}
                }

    	        // The gesture is over: the pointers, their count and the two-finger extras are
    	        // reset for the next one.
    	        isScreenPressed = false;
    	        
    	        for(int i=0; i < pointers.length; i++) {
    	        	pointers[i] = null;
    	        }
    	        
    	        paintTwoPointsExtra = false;
    	        numberOfPointers = 0;
              
                tempBitmap = null;
                // Returning false lets the MapView pan and zoom with the same gesture.
                return false;
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
            	// Only the first down of a gesture sets the start time.
            	if(!isScreenPressed) {
            		screenPressedStartTime = System.currentTimeMillis();
            		isScreenPressed = true;
            	}
            	
                wasMovingPointer = false;
                wasMovingPointer2 = false;
                mouseDownX = (int) pointers[0].x;
                mouseDownY = (int) pointers[0].y;
                
                // check if any location pressed
                _isAnyLocationPressed = isAnyLocationPressed(mapView);
                
                _isUserLocationPressed = false;
                if(location != null) {
            		Point screenPoint1 = new Point();
             		com.google.android.maps.GeoPoint gp1 = new com.google.android.maps.GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
             		com.google.android.maps.Projection projection = mapView.getProjection(); 
             		projection.toPixels(gp1, screenPoint1);
        		
	        		// An 18 dp square around the user's screen position counts as pressing it.
	        		if(Math.abs(mouseDownX - screenPoint1.x) <= 18 * density
	        				&& Math.abs(mouseDownY - screenPoint1.y) <= 18 * density) {
	        			_isUserLocationPressed = true;
	        		}
        		}
                
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {	// when moving any pointer on the screen
            	int gridAdditionalMovePixels = 8;	// pixels to move minimum in order to consider that we started to move over map
            	if(Math.abs(pointers[0].x - mouseDownX) > gridAdditionalMovePixels * density
            			|| Math.abs(pointers[0].y - mouseDownY) > gridAdditionalMovePixels * density) {
            		wasMovingPointer = true;
            	}
            	
            	int addMarkerPosAdditionalMovePixels = 14;
            	if(Math.abs(pointers[0].x - mouseDownX) > addMarkerPosAdditionalMovePixels * density
            			|| Math.abs(pointers[0].y - mouseDownY) > addMarkerPosAdditionalMovePixels * density) {
            		wasMovingPointer2 = true;
            	}
            }
            
            return false;
        }
        
        /**
         * Hit test with an 18 dp square around each marker; the first hit ends the scan.
         */
        private boolean isLocationFromListPressed(MapView mapView, ArrayList<LocationPointData> locations, float x, float y) {
        	boolean isLocationPressed = false;
    		LocationPointData lpd;
    		int ldpSize = locations.size();
    		
            for(int i=0;i<ldpSize;i++)
            {
        		lpd = locations.get(i);
        		
        		// check if location marker pressed
        		Point screenPoint1 = new Point();
         		GeoPoint gp1 = new GeoPoint((int)(lpd.latitude * 1E6), (int)(lpd.longitude * 1E6));
         		Projection projection = mapView.getProjection(); 
         		projection.toPixels(gp1, screenPoint1);
        			
                if(Math.abs(x - screenPoint1.x) <= 18 * density
                		&& Math.abs(y - screenPoint1.y) <= 18 * density
                		) {
                	isLocationPressed = true;
                	break;
                }
            }
            return isLocationPressed;
        }
        
        /**
         * Tests the down position against shown and unsaved markers, then against the markers of
         * the displayed route or area.
         */
        private boolean isAnyLocationPressed(MapView mapView) {
        	synchronized(arrayLocker) {
        		boolean isLocationPressed = isLocationFromListPressed(mapView, locationDataPointsToShow, mouseDownX, mouseDownY);
            	if(!isLocationPressed)
            		isLocationPressed = isLocationFromListPressed(mapView, temporaryLocations, mouseDownX, mouseDownY);
        		
        		if(!isLocationPressed) {
        			// Route markers are tested only in SHOW_ROUTE_MODE and area markers only in
        			// SHOW_AREA_MODE. Other modes check only location lists.
        			if(displayMode == SHOW_ROUTE_MODE) {
        				if(routeData.markerPoints.size() > 0) {
        					isLocationPressed = isLocationFromListPressed(mapView, routeData.markerPoints, mouseDownX, mouseDownY);
        		        }
        			} else if(displayMode == SHOW_AREA_MODE) {
        				if(areaData.markerPoints.size() > 0) {
        					isLocationPressed = isLocationFromListPressed(mapView, areaData.markerPoints, mouseDownX, mouseDownY);
        		        }
        			}
                }
            	return isLocationPressed;
        	}
        }
		/**
		 * Draw order: the route or area, the markers, the selected marker, route or area info
		 * while pressing its start, the user's fix with its accuracy circle and optional
		 * coordinates panel, download flags, touch measurements, the recording summary, then
		 * MyLocationOverlay's own drawing.
		 */
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			Projection projection = mapView.getProjection();
			displayWidth =  mapView.getWidth();
			displayHeight = mapView.getHeight();

			if (displayMode==SHOW_ROUTE_MODE)
			{
			    try {
			        drawRoute(canvas, projection, mapView, routeData);
			    } catch (Exception err) {

			    }
			}
			else if (displayMode==SHOW_AREA_MODE)
			{
				try {
			        drawPolygon(canvas, projection, mapView, areaData);
			    } catch (Exception err) {

			    }
			}
			// drawLocations also selects markers while drawing and reports whether a marker is
			// under the finger, which suppresses the single-finger distance readout.
			boolean wasLocationMarkerPressed = false;
			try {
				synchronized (arrayLocker) {
					boolean wasPressed1 = drawLocations(canvas, projection, mapView,paintLocationBack,locationDataPointsToShow);
					boolean wasPressed2 = drawLocations(canvas, projection, mapView,paintYellow2,temporaryLocations);

					boolean wasPressed3 = false;
					if (displayMode==SHOW_AREA_MODE)
					{
						wasPressed3 = drawLocations(canvas, projection, mapView,paintLocationBack,areaData.markerPoints);
					}
					
					boolean wasPressed4 = false;
					if (displayMode==SHOW_ROUTE_MODE)
					{
						wasPressed4 = drawLocations(canvas, projection, mapView,paintLocationBack,routeData.markerPoints);
					}
					
					if ( wasPressed1 || wasPressed2 || wasPressed3 || wasPressed4)
					{
						wasLocationMarkerPressed = true;
					}
					else
					{
						wasLocationMarkerPressed = false;
					}
				}
				
			} catch (Exception err) {

			}
			
			// An unsaved selected marker keeps its yellow background in the info view.
			Paint selectedLocationBackColor = paintLocationBack;
			if (isLocationSelected && selectedLocationPoint!=null && temporaryLocations.contains(selectedLocationPoint))
			{
				selectedLocationBackColor = paintYellow2;
			}
			paintSelectedLocation(canvas, projection, selectedLocationBackColor);

			if (displayMode==SHOW_ROUTE_MODE)
			{
				if (isScreenPressed)
				{
					if (routeData.routeLocations.size()>=2)
					{
						
						PointF p = pointers[0];
						float x1 = 0;
						float y1 = 0;
						if (p!=null) 
						{
							x1 = p.x;
							y1 = p.y;
						}
						Point pt = new Point();
						GeoPoint gp = new GeoPoint((int)(routeData.routeLocations.get(0).latitude*1E6),(int)(routeData.routeLocations.get(0).longitude*1E6));
						projection.toPixels(gp, pt);

						Point pt2 = new Point();
						gp = new GeoPoint((int)(routeData.routeLocations.get(routeData.routeLocations.size()-1).latitude*1E6),(int)(routeData.routeLocations.get(routeData.routeLocations.size()-1).longitude*1E6));
						projection.toPixels(gp, pt2);
						
						if (routeData.routeName==null || routeData.routeName.length()==0)
						{
							routeData.routeName = "Route";
						}
						
						// Touching the route's first point within 19 dp shows the name and length
						// box above it.
						if (Math.abs(x1-pt.x)<=19*density && Math.abs(y1-pt.y)<=19*density)
						{
							drawRouteInfo(canvas, pt.x, pt.y-3, routeData);
						}
						
					}
				}	
			}
			else if (displayMode==SHOW_AREA_MODE)
			{
				if (isScreenPressed)
				{
					if (areaData.areaLocations.size()>=1)
					{
						
						PointF p = pointers[0];
						float x1 = 0;
						float y1 = 0;
						if (p!=null) 
						{
							x1 = p.x;
							y1 = p.y;
						}
						LocationData d = areaData.areaLocations.get(0);
						int x = (int) (d.longitude*1E6);
						int y = (int) (d.latitude*1E6);
						
						Point point1 = new Point();
						GeoPoint gp1 = new GeoPoint( y, x );
						projection.toPixels(gp1, point1);
						
						if (Math.abs(x1-point1.x)<=19*density && Math.abs(y1-point1.y)<=19*density)
						{
							drawAreaInfo(canvas, areaData, projection, point1);
						}						
					}
				}	
			}

			// The width of a sample coordinate line sets the minimum width of the info panels
			// drawn below.
			int menuRectWidth = (int) dp_paint2.measureText("Lat: 46:22:44.654987") + 15;
			int menuRectHeight = (int) (dp_paint2.getTextSize() * 5 + 24 * density);

			if (location != null) {
				GeoPoint geoPointUser = new GeoPoint(
						(int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				Point screenPts = new Point();
				projection.toPixels(geoPointUser, screenPts);
				// The accuracy radius is converted from metres to pixels at the projection's
				// equator scale.
				float accuracy = projection
						.metersToEquatorPixels((float) location.getAccuracy());
				canvas.drawCircle(screenPts.x, screenPts.y, accuracy,paintAccuracyCircle);
				canvas.drawCircle(screenPts.x, screenPts.y, accuracy,paintAccuracyCircleStroke);
				// Frames cycle as 0, 1, 2, 3, 3: values 3 and 4 both show the last frame, so it
				// stays up twice as long.
				int val = notificatorCounter % 5;
				if (val == 0) {
					canvas.drawBitmap(img_Location_Indicator0,screenPts.x - img_Location_Indicator0.getWidth() / 2,screenPts.y - img_Location_Indicator0.getHeight() / 2, null);
				} else if (val == 1) {
					canvas.drawBitmap(img_Location_Indicator1,screenPts.x - img_Location_Indicator1.getWidth() / 2,screenPts.y - img_Location_Indicator1.getHeight() / 2, null);
				} else if (val == 2) {
					canvas.drawBitmap(img_Location_Indicator2,screenPts.x - img_Location_Indicator2.getWidth() / 2,screenPts.y - img_Location_Indicator2.getHeight() / 2, null);
				} else {
					canvas.drawBitmap(img_Location_Indicator3,screenPts.x - img_Location_Indicator3.getWidth() / 2,screenPts.y - img_Location_Indicator3.getHeight() / 2, null);
				}
				if (_isUserLocationPressed) {
					float x = screenPts.x;
					float y = screenPts.y - menuRectHeight - 30*density;
					canvas.drawRect(x, y,x + menuRectWidth,y + menuRectHeight, dp_paint1);
					canvas.drawRect(x, y, 	x + menuRectWidth,	y + menuRectHeight, dp_paint9);
					
					if (location!=null)
					{
					float currentY = y + 4 * density + dp_paint2.getTextSize();
					canvas.drawText("Lat: "+ Location.convert(location.getLatitude(),Location.FORMAT_SECONDS),
							x + 5, currentY,
							dp_paint2);
					currentY += dp_paint2.getTextSize() + 3*density;
					canvas.drawText(
							"Lon: "
									+ Location.convert(
											location.getLongitude(),
											Location.FORMAT_SECONDS),
							x + 5, currentY, dp_paint2);
					currentY += dp_paint2.getTextSize() + 3*density;
					// Speed is converted from metres per second to km/h, so 5 m/s shows as 18
					// km/h.
					canvas.drawText("Speed: "
							+ Utility.roundTwoDecimals(location.getSpeed() * 3.6d)
							+ " km/h",
							x + 5, currentY, dp_paint2);
					currentY += dp_paint2.getTextSize() + 4*density;
					canvas.drawText("Height: "
							+ (int)location.getAltitude()
							+ " m",
							x + 5, currentY, dp_paint2);
					currentY += dp_paint2.getTextSize() + 3*density;
					canvas.drawText("Acuracy: "
							+ (int)location.getAccuracy()
							+ " m",
							x + 5, currentY, dp_paint2);
					}
					else 
					{
					float currentY = y + 4 * density + dp_paint2.getTextSize();
					canvas.drawText("Lat: -", x + 5, currentY,dp_paint2);
					currentY += dp_paint2.getTextSize() + 3*density;
					canvas.drawText("Lon: -",x + 5, currentY, dp_paint2);
					currentY += dp_paint2.getTextSize() + 3*density;
					canvas.drawText("Speed: -",x + 5, currentY, dp_paint2);
					currentY += dp_paint2.getTextSize() + 3*density + 1;
					canvas.drawText("Height: -",x + 5, currentY, dp_paint2);
					currentY += dp_paint2.getTextSize() + 3*density;
					canvas.drawText("Acuracy: -",x + 5, currentY, dp_paint2);	
					}
					
				}
			}
			
			// While choosing download points, Start and End flags mark the tapped points, and any
			// route already held shows its length panel.
			if (isRouteDataDownloadingMode) {
					
				Point screenPts = new Point();
				if (locationPoint_DownloadRouteStart!=null)
				{
					if (gp1!=null)
					{
						projection.toPixels(gp1, screenPts);
					
					canvas.drawCircle(screenPts.x, screenPts.y, 4 , paintStrokeCircle);
					canvas.drawBitmap(img_Flag, screenPts.x - 5, screenPts.y - img_Flag.getHeight(), null);
					drawSingleLineText(canvas, "Start", screenPts.x, screenPts.y - img_Flag.getHeight()-7, paintStartText,paintWhite, true,true);
					}
				}
				
				if (locationPoint_DownloadRouteEnd!=null)
				{
					if (gp2!=null)
					{
						projection.toPixels(gp2, screenPts);
					
					canvas.drawCircle(screenPts.x, screenPts.y, 4 , paintStrokeCircle);
					canvas.drawBitmap(img_Flag, screenPts.x - 5, screenPts.y - img_Flag.getHeight(), null);
					drawSingleLineText(canvas, "End", screenPts.x, screenPts.y - img_Flag.getHeight()-7, paintStartText,paintWhite, true,true);
					}
				}

				if (routeData.routeLocations.size()>0 && !directUserTowardsRoute)
				{	
					drawRouteData(canvas);
				}
				
				
			}
			// Each finger gets a translucent 35 dp circle.
			if (isScreenPressed) 
			{
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				paint.setColor(Color.argb(120, 220, 80, 80));
				float x1 = pointers[0].x;
				float y1 = pointers[0].y;
				
				

				canvas.drawCircle(x1, y1, 35 * density , paint);
				
				if (numberOfPointers==1)
				{
					// distance from the user location to the touched point
					if (location != null && !_isUserLocationPressed && !wasLocationMarkerPressed && System.currentTimeMillis() - screenPressedStartTime> 250 && !wasMovingPointer2)
					{
						GeoPoint geoPoint = projection.fromPixels((int)x1, (int)y1);
						if (geoPoint!=null)
						{
							double distance = Utility.GetDistanceBetweenPoints(
									location.getLatitude(), location.getLongitude(), 0.0d,
									geoPoint.getLatitudeE6() / 1E6, geoPoint.getLongitudeE6() / 1E6,
									0.0d);
							String strDistance = "";
							if (distance < 1000) {
								strDistance = (int) distance + " m";
							} else {
								strDistance = Utility.roundTwoDecimals(distance / 1000) + " km";
							}
							float bWidth = paintDistanceOnMap.measureText(strDistance) + 10*density;
							float bHeight = paintDistanceOnMap.getTextSize() + 11;
							float y0 = 90*density;
							RectF rect2 = new RectF(0, y0, bWidth, y0+ bHeight);
							canvas.drawRect(rect2, paintWhite2);
							RectF rect3 = new RectF(0, y0, bWidth, y0 + bHeight);
							canvas.drawRect(rect3, paintBlackStroke);
							canvas.drawText(strDistance, 5, y0 + paintDistanceOnMap.getTextSize() + density, paintDistanceOnMap);

							Point screenPts = new Point();
							GeoPoint geoPointUser = new GeoPoint( (int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
							projection.toPixels(geoPointUser, screenPts);	
							
							// normaliseLine clips the segment to the display; the line and its
							// label are drawn only when two endpoints come back.
							ArrayList<LogicPoint> points = Utility.normaliseLine(x1,y1,screenPts.x,screenPts.y,displayWidth,displayHeight);
							
							if (points.size()==2)
							{
								Paint paintLine = new Paint();
								paintLine.setColor(Color.argb(255, 255, 20, 100));
								paintLine.setStyle(Paint.Style.STROKE);
								paintLine.setAntiAlias(true);
								paintLine.setStrokeWidth(2.5f*density);
								DashPathEffect dpe = new DashPathEffect(new float[] { 5*density, 5*density }, 1);
								paintLine.setPathEffect(dpe);
								canvas.drawLine((int)points.get(0).getX(), (int)points.get(0).getY(),(int)points.get(1).getX(), (int)points.get(1).getY(), paintLine);
								drawSingleLineText(canvas, strDistance, (float)(points.get(0).getX()+points.get(1).getX())/2, (float)(points.get(0).getY()+points.get(1).getY())/2, paintDistText, paintWhite2, true,true);
							}
						}
					}
				}
				else
				if (numberOfPointers==2)
				{
					float x2 = pointers[1].x;
					float y2 = pointers[1].y;
					
					GeoPoint geoPoint1 = projection.fromPixels((int)x1, (int)y1);
					GeoPoint geoPoint2 = projection.fromPixels((int)x2, (int)y2);
					
					
					canvas.drawCircle(x2, y2, 35 * density , paint);
					if (geoPoint1!=null && geoPoint2!=null)
					{
						
						double distance = Utility.GetDistanceBetweenPoints(
								geoPoint1.getLatitudeE6() / 1E6, geoPoint1.getLongitudeE6() / 1E6, 0.0d,
								geoPoint2.getLatitudeE6() / 1E6, geoPoint2.getLongitudeE6() / 1E6,
								0.0d);
						String strDistance = "";
						if (distance < 1000) {
							strDistance = (int)distance + " m";
						} else {
							strDistance = Utility.roundTwoDecimals(distance / 1000) + " km";
						}
						
						// Two fingers set a circle's diameter: 100 m apart gives a perimeter of
						// about 314 m and a surface of about 7854 m².
						float circlePerimeter = (float)(Math.PI*distance);
						String strCircleParameter = "";
						if (circlePerimeter < 1000) {
							strCircleParameter = "Perimeter: "+(int)circlePerimeter + " m";
						} else {
							strCircleParameter = "Perimeter: " + Utility.roundTwoDecimals(circlePerimeter / 1000) + " km";
						}
						
						float circleSurface = (float)(distance/2 * (distance/2) * Math.PI);
						String strCircleSurface = "";
						if (circleSurface < 100000) {
							strCircleSurface = "Surface: "+(int)circleSurface + " m2";
						} else if (circleSurface < 100000000) {
							strCircleSurface = "Surface: " + Utility.roundThreeDecimals(circleSurface / 1000000) + " km2";
						}
						else
						{
							strCircleSurface = "Surface: " + Utility.roundTwoDecimals(circleSurface / 1000000) + " km2";
						}
						
						ArrayList<LogicPoint> points = Utility.normaliseLine(x1,y1,x2,y2,displayWidth,displayHeight);
						if (paintTwoPointsExtra)
						{
							// draw the dual circle form
							float twoCircleRadius = (float)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)) / 2;			
							canvas.drawCircle((x1+x2)/2, (y1+y2)/2, twoCircleRadius, paintCircle);
						}
						if (points.size()==2)
						{
							Paint paintLine = new Paint();
							paintLine.setColor(Color.argb(255, 255, 20, 100));
							paintLine.setStyle(Paint.Style.STROKE);
							paintLine.setAntiAlias(true);
							paintLine.setStrokeWidth(2.5f*density);
							DashPathEffect dpe = new DashPathEffect(new float[] { 5*density, 5*density }, 1);
							paintLine.setPathEffect(dpe);
							canvas.drawLine((int)points.get(0).getX(), (int)points.get(0).getY(),(int)points.get(1).getX(), (int)points.get(1).getY(), paintLine);
							drawSingleLineText(canvas, strDistance, (float)(points.get(0).getX()+points.get(1).getX())/2, (float)(points.get(0).getY()+points.get(1).getY())/2, paintDistText, paintWhite2, true,true);
						}
						
						

						
						Paint paintRect = new Paint();
						paintRect.setColor(Color.argb(190, 10, 10, 10));
						paintRect.setStyle(Paint.Style.FILL);
						paintRect.setAntiAlias(true);
						float x0 = 0;
						float y0 = 90*density;
						
						float bWidth = 0;
						float bHeight = 0;
						if (paintTwoPointsExtra)
						{
							// With the extras the box has room for the distance plus the perimeter
							// and surface lines, and it is at least menuRectWidth wide.
							bHeight = paintDistanceOnMap.getTextSize() + 22 + 2*paintDistText.getTextSize();
							bWidth = Math.max(paintDistanceOnMap.measureText(strDistance), paintDistText.measureText(strCircleParameter));
							bWidth = Math.max(bWidth, paintDistText.measureText(strCircleSurface));
							bWidth = Math.max(12 + bWidth + 12*density, menuRectWidth);
						}
						else
						{
							bHeight = paintDistanceOnMap.getTextSize() + 10;
							bWidth = Math.max(paintDistanceOnMap.measureText(strDistance)+ 12, menuRectWidth);
						}
						
						RectF rect2 = new RectF(x0, y0, x0+ bWidth, y0+ bHeight);
						canvas.drawRect(rect2, paintWhite2);
						RectF rect3 = new RectF(x0, y0, x0 + bWidth, y0 + bHeight);
						canvas.drawRect(rect3, paintBlackStroke);


						float currentY = y0 + paintDistanceOnMap.getTextSize()+  density;
						canvas.drawText(strDistance, x0 + 5, currentY, paintDistanceOnMap);
						if (paintTwoPointsExtra)
						{
							currentY += paintDistText.getTextSize() + 5;
							canvas.drawCircle(x0 + 5*density, currentY - 4*density, 4*density, paintRect);
							canvas.drawText(strCircleParameter, x0 + 12* density, currentY, paintDistText);
							
							currentY += paintDistText.getTextSize() + 4;
							canvas.drawCircle(x0 + 5 * density, currentY - 4*density, 4*density, paintRect);
							canvas.drawText(strCircleSurface, x0 + 12* density, currentY, paintDistText);
						}
						
					}
				}
				else
				if (numberOfPointers==3)
				{
					float x2 = pointers[1].x;
					float y2 = pointers[1].y;
					
					float x3 = pointers[2].x;
					float y3 = pointers[2].y;
					

					GeoPoint geoPoint1 = projection.fromPixels((int)x1, (int)y1);
					GeoPoint geoPoint2 = projection.fromPixels((int)x2, (int)y2);
					GeoPoint geoPoint3 = projection.fromPixels((int)x3, (int)y3);
					
					canvas.drawCircle(x2, y2, 35 * density , paint);
					canvas.drawCircle(x3, y3, 35 * density , paint);
					if (geoPoint1!=null && geoPoint2!=null)
					{
						float line12Distance = (float)Utility.GetDistanceBetweenPoints(
								geoPoint1.getLatitudeE6() / 1E6, geoPoint1.getLongitudeE6() / 1E6, 0.0d,
								geoPoint2.getLatitudeE6() / 1E6, geoPoint2.getLongitudeE6() / 1E6,
								0.0d);
						
						float line23Distance = (float)Utility.GetDistanceBetweenPoints(
								geoPoint2.getLatitudeE6() / 1E6, geoPoint2.getLongitudeE6() / 1E6, 0.0d,
								geoPoint3.getLatitudeE6() / 1E6, geoPoint3.getLongitudeE6() / 1E6,
								0.0d);
						
						float line13Distance = (float)Utility.GetDistanceBetweenPoints(
								geoPoint1.getLatitudeE6() / 1E6, geoPoint1.getLongitudeE6() / 1E6, 0.0d,
								geoPoint3.getLatitudeE6() / 1E6, geoPoint3.getLongitudeE6() / 1E6,
								0.0d);
						// With three fingers the triangle is filled and outlined with a dashed
						// line, each side is labelled at its midpoint, and the perimeter and
						// surface come from the three side lengths.
						Path path = new Path();
						path.moveTo(x1,y1);
						path.lineTo(x1,y1);
						path.lineTo(x2,y2);
						path.lineTo(x3,y3);
						path.lineTo(x1,y1);
						canvas.drawPath(path, paintCircle);
						
						
						Paint paintLine = new Paint();
						paintLine.setColor(Color.argb(255, 255, 20, 100));
						paintLine.setStyle(Paint.Style.STROKE);
						paintLine.setAntiAlias(true);
						paintLine.setStrokeWidth(2.5f*density);
						DashPathEffect dpe = new DashPathEffect(new float[] { 5*density, 5*density }, 1);
						paintLine.setPathEffect(dpe);
						
						Path path2 = new Path();
						path2.moveTo(x1,y1);
						path2.lineTo(x1,y1);
						path2.lineTo(x2,y2);
						path2.lineTo(x3,y3);
						path2.lineTo(x1,y1);
						canvas.drawPath(path2, paintLine);						
						
						
						String strDistance1 = "";
						if (line12Distance < 1000) {
							strDistance1 = (int)line12Distance + " m";
						} else {
							strDistance1 = Utility.roundTwoDecimals(line12Distance / 1000) + " km";
						}
						String strDistance2 = "";
						if (line23Distance < 1000) {
							strDistance2 = (int)line23Distance + " m";
						} else {
							strDistance2 = Utility.roundTwoDecimals(line23Distance / 1000) + " km";
						}
						String strDistance3 = "";
						if (line13Distance < 1000) {
							strDistance3 = (int)line13Distance + " m";
						} else {
							strDistance3 = Utility.roundTwoDecimals(line13Distance / 1000) + " km";
						}

						drawSingleLineText(canvas, strDistance1, (float)(x1+x2)/2,(float)(y1+y2)/2, paintDistText, paintWhite2, true,true);
						drawSingleLineText(canvas, strDistance2, (float)(x2+x3)/2,(float)(y2+y3)/2, paintDistText, paintWhite2, true,true);
						drawSingleLineText(canvas, strDistance3, (float)(x1+x3)/2,(float)(y1+y3)/2, paintDistText, paintWhite2, true,true);

						
						

						
						// The surface is computed from the three side lengths by
						// Utility.calculateTriangleSurface.
						float surface = Utility.calculateTriangleSurface(line12Distance,line23Distance,line13Distance);
						float perimeter = line12Distance+line23Distance+line13Distance;
						String strTrianglePerimeter = "";
						if (perimeter < 1000) {
							strTrianglePerimeter = "Perimeter: "+(int)perimeter + " m";
						} else {
							strTrianglePerimeter = "Perimeter: " + Utility.roundTwoDecimals(perimeter / 1000) + " km";
						}
						String strTriangleSurface = "";
						if (surface < 100000) {
							strTriangleSurface = "Surface: "+(int)surface + " m2";
						} else if (surface < 100000000) {
							strTriangleSurface = "Surface: " + Utility.roundThreeDecimals(surface / 1000000) + " km2";
						}
						else
						{
							strTriangleSurface = "Surface: " + Utility.roundTwoDecimals(surface / 1000000) + " km2";
						}
						float bWidth = 0;
						float bHeight = 0;
						float rectRoundZise = 10*density;
						
						bWidth = Math.max(paintDistText.measureText(strTrianglePerimeter), paintDistText.measureText(strTriangleSurface));
						
						bWidth = Math.max(rectRoundZise + bWidth, menuRectWidth);
						bHeight = 13*density + paintDistText.getTextSize()*2;
						
						float x0 = 0;
						float y0 = 90*density;
						RectF rect2 = new RectF(x0, y0, x0+ bWidth, y0+ bHeight);
						canvas.drawRect(rect2, paintWhite);
						RectF rect3 = new RectF(x0, y0, x0 + bWidth, y0 + bHeight);
						canvas.drawRect(rect3, paintBlackStroke);
						
						canvas.drawText(strTrianglePerimeter, x0 + 5,y0 + paintDistText.getTextSize()+3*density, paintDistText);
						canvas.drawText(strTriangleSurface, x0 + 5,y0 + paintDistText.getTextSize()+3*density + paintDistText.getTextSize()+3*density, paintDistText);
					}
				}
				else
				if (numberOfPointers>=4)
				{
					// With four or more fingers, the first four, reordered in onTouchEvent to
					// avoid crossing sides, form a quadrilateral.
					float x2 = pointers[1].x;
					float y2 = pointers[1].y;
					
					float x3 = pointers[2].x;
					float y3 = pointers[2].y;
					
					float x4 = pointers[3].x;
					float y4 = pointers[3].y;
					
					GeoPoint geoPoint1 = projection.fromPixels((int)x1, (int)y1);
					GeoPoint geoPoint2 = projection.fromPixels((int)x2, (int)y2);
					GeoPoint geoPoint3 = projection.fromPixels((int)x3, (int)y3);
					GeoPoint geoPoint4 = projection.fromPixels((int)x4, (int)y4);
					
					canvas.drawCircle(x2, y2, 35 * density , paint);
					canvas.drawCircle(x3, y3, 35 * density , paint);
					canvas.drawCircle(x4, y4, 35 * density , paint);
					
					if (geoPoint1!=null && geoPoint2!=null && geoPoint4!=null)
					{
						float line12Distance = (float)Utility.GetDistanceBetweenPoints(
								geoPoint1.getLatitudeE6() / 1E6, geoPoint1.getLongitudeE6() / 1E6, 0.0d,
								geoPoint2.getLatitudeE6() / 1E6, geoPoint2.getLongitudeE6() / 1E6,
								0.0d);
						
						float line23Distance = (float)Utility.GetDistanceBetweenPoints(
								geoPoint2.getLatitudeE6() / 1E6, geoPoint2.getLongitudeE6() / 1E6, 0.0d,
								geoPoint3.getLatitudeE6() / 1E6, geoPoint3.getLongitudeE6() / 1E6,
								0.0d);
						
						float line34Distance = (float)Utility.GetDistanceBetweenPoints(
								geoPoint3.getLatitudeE6() / 1E6, geoPoint3.getLongitudeE6() / 1E6, 0.0d,
								geoPoint4.getLatitudeE6() / 1E6, geoPoint4.getLongitudeE6() / 1E6,
								0.0d);
						float line41Distance = (float)Utility.GetDistanceBetweenPoints(
								geoPoint1.getLatitudeE6() / 1E6, geoPoint1.getLongitudeE6() / 1E6, 0.0d,
								geoPoint4.getLatitudeE6() / 1E6, geoPoint4.getLongitudeE6() / 1E6,
								0.0d);
						Path path = new Path();
						path.moveTo(x1,y1);
						path.lineTo(x1,y1);
						path.lineTo(x2,y2);
						path.lineTo(x3,y3);
						path.lineTo(x4,y4);
						path.lineTo(x1,y1);
						canvas.drawPath(path, paintCircle);
						
						
						Paint paintLine = new Paint();
						paintLine.setColor(Color.argb(255, 255, 20, 100));
						paintLine.setStyle(Paint.Style.STROKE);
						paintLine.setAntiAlias(true);
						paintLine.setStrokeWidth(2.5f*density);
						DashPathEffect dpe = new DashPathEffect(new float[] { 5*density, 5*density }, 1);
						paintLine.setPathEffect(dpe);
						
						Path path2 = new Path();
						path2.moveTo(x1,y1);
						path2.lineTo(x1,y1);
						path2.lineTo(x2,y2);
						path2.lineTo(x3,y3);
						path2.lineTo(x4,y4);
						path2.lineTo(x1,y1);
						canvas.drawPath(path2, paintLine);						
						
						
						String strDistance1 = "";
						if (line12Distance < 1000) {
							strDistance1 = (int)line12Distance + " m";
						} else {
							strDistance1 = Utility.roundTwoDecimals(line12Distance / 1000) + " km";
						}
						String strDistance2 = "";
						if (line23Distance < 1000) {
							strDistance2 = (int)line23Distance + " m";
						} else {
							strDistance2 = Utility.roundTwoDecimals(line23Distance / 1000) + " km";
						}
						String strDistance3 = "";
						if (line34Distance < 1000) {
							strDistance3 = (int)line34Distance + " m";
						} else {
							strDistance3 = Utility.roundTwoDecimals(line34Distance / 1000) + " km";
						}
						String strDistance4 = "";
						if (line41Distance < 1000) {
							strDistance4 = (int)line41Distance + " m";
						} else {
							strDistance4 = Utility.roundTwoDecimals(line41Distance / 1000) + " km";
						}

						drawSingleLineText(canvas, strDistance1, (float)(x1+x2)/2,(float)(y1+y2)/2, paintDistText, paintWhite2, true,true);
						drawSingleLineText(canvas, strDistance2, (float)(x2+x3)/2,(float)(y2+y3)/2, paintDistText, paintWhite2, true,true);
						drawSingleLineText(canvas, strDistance3, (float)(x3+x4)/2,(float)(y3+y4)/2, paintDistText, paintWhite2, true,true);
						drawSingleLineText(canvas, strDistance4, (float)(x1+x4)/2,(float)(y1+y4)/2, paintDistText, paintWhite2, true,true);

						
						
						// The four corners go to Utility.getSurfaceAndPerimeterFromData for the
						// surface; the perimeter shown is the sum of the four measured sides.
						AreaData val = new AreaData();
						LocationData data = new LocationData(geoPoint1.getLongitudeE6()/1e6, geoPoint1.getLatitudeE6()/1e6, 0.0);
						val.areaLocations.add(data);
						data = new LocationData(geoPoint2.getLongitudeE6()/1e6, geoPoint2.getLatitudeE6()/1e6, 0.0);
						val.areaLocations.add(data);
						data = new LocationData(geoPoint3.getLongitudeE6()/1e6, geoPoint3.getLatitudeE6()/1e6, 0.0);
						val.areaLocations.add(data);
						data = new LocationData(geoPoint4.getLongitudeE6()/1e6, geoPoint4.getLatitudeE6()/1e6, 0.0);
						val.areaLocations.add(data);
						
						val = Utility.getSurfaceAndPerimeterFromData(val);
						float surface = val.surface;
						
						float perimeter = line12Distance+line23Distance+line34Distance+line41Distance;
						String strTrianglePerimeter = "";
						if (perimeter < 1000) {
							strTrianglePerimeter = "Perimeter: "+(int)perimeter + " m";
						} else {
							strTrianglePerimeter = "Perimeter: " + Utility.roundTwoDecimals(perimeter / 1000) + " km";
						}
						String strTriangleSurface = "";
						if (surface < 100000) {
							strTriangleSurface = "Surface: "+(int)surface + " m2";
						} else if (surface < 100000000) {
							strTriangleSurface = "Surface: " + Utility.roundThreeDecimals(surface / 1000000) + " km2";
						}
						else
						{
							strTriangleSurface = "Surface: " + Utility.roundTwoDecimals(surface / 1000000) + " km2";
						}
						float bWidth = 0;
						float bHeight = 0;
						float rectRoundZise = 10*density;
						
						bWidth = Math.max(paintDistText.measureText(strTrianglePerimeter), paintDistText.measureText(strTriangleSurface));
						
						bWidth = Math.max(rectRoundZise + bWidth, menuRectWidth);
						bHeight = 13*density + paintDistText.getTextSize()*2;
						
						float x0 = 0;
						float y0 = 90*density;
						RectF rect2 = new RectF(x0, y0, x0+ bWidth, y0+ bHeight);
						canvas.drawRect(rect2, paintWhite);
						RectF rect3 = new RectF(x0, y0, x0 + bWidth, y0 + bHeight);
						canvas.drawRect(rect3, paintBlackStroke);
						
						canvas.drawText(strTrianglePerimeter, x0 + 5,y0 + paintDistText.getTextSize()+3*density, paintDistText);
						canvas.drawText(strTriangleSurface, x0 + 5,y0 + paintDistText.getTextSize()+3*density + paintDistText.getTextSize()+3*density, paintDistText);
					}
				}

			}
			
			// The recording summary is drawn after the overlay's other elements, so it sits on top
			// of them.
			if (isRecordMode)
			{
				if (recordingMode==DRAW_ROUTE_MODE)
				{
					drawRouteData(canvas);
				}
				else 
				if (recordingMode==DRAW_AREA_MODE)
				{
					drawAreaData(canvas);
				}
			}
			
			return super.draw(canvas, mapView, shadow, when);
		}
        
        
        /**
         * Length panel near the top centre, 95 dp left of the middle, using the same metre and
         * kilometre thresholds as undo.
         */
        private void drawRouteData(Canvas canvas)
        {
            float rectY = 5;
            float rectHeight = paintBlackText.getTextSize() + 10*GMapActivity.this.density;
            String str_Len;
            if (routeData.routeLength < 1000)
                str_Len = "Length: " + (int)routeData.routeLength + " m";
            else
            {
                double dist;
                if (routeData.routeLength < 100000)
                    dist = Utility.roundTwoDecimals(routeData.routeLength/1000.0);
                else
                    dist = Utility.roundOneDecimal(routeData.routeLength/1000.0);
                str_Len = "Length: " + dist + " km";
            }
            float rectWidth = paintBlackText.measureText(str_Len);
            rectWidth += 10*GMapActivity.this.density;
            float x = (displayWidth/2.0f  - 95*GMapActivity.this.density);

            // The gradient is set on the shared paintWhite only for the fill and cleared before
            // the border.
            paintWhite.setShader(new LinearGradient(x, rectY, x, rectY + rectHeight, 
        			Color.argb(255, 210, 210, 230), Color.argb(255, 255, 255, 255), Shader.TileMode.MIRROR));

            canvas.drawRect(x, rectY, x + rectWidth, rectY + rectHeight, paintWhite);
            paintWhite.setShader(null);
            canvas.drawRect(x, rectY, x + rectWidth, rectY + rectHeight, paintBlackStroke);

            canvas.drawText(str_Len, 5*GMapActivity.this.density + x,
                    rectY + paintBlackText.getTextSize() + 4*GMapActivity.this.density, paintBlackText);
        }
        
        
        /**
         * Perimeter and surface panel for area drawing. The perimeter includes the closing leg
         * once there are three or more points.
         */
        private void drawAreaData(Canvas canvas)
        {
            float rectY = 5;
            float rectWidth = 50 * GMapActivity.this.density;

            String str_surface;
            if (areaData.surface < 100000)
            	str_surface = "Surface: " + (int)areaData.surface + " m2";
            else
            {
            	double _surf;
            	if (areaData.surface < 100000000.0f)
            		_surf = Utility.roundThreeDecimals(areaData.surface/1000000.0f);
            	else
            		_surf = Utility.roundTwoDecimals(areaData.surface/1000000.0f);
            	str_surface = "Surface: " + _surf + " km2";
            }

            double additionalDistance = 0.0;
            // Calculate the additional distance from the first point to the last point
            if (areaData.areaLocations.size() > 2)
            {
                additionalDistance = Utility.GetDistanceBetweenPoints(areaData.areaLocations.get(0).latitude, areaData.areaLocations.get(0).longitude, 0,
                        areaData.areaLocations.get(areaData.areaLocations.size() - 1).latitude, areaData.areaLocations.get(areaData.areaLocations.size() - 1).longitude, 0);
            }

            double currentPerimeter = (areaData.perimeter + additionalDistance);
            String str_perimeter;
            if (currentPerimeter < 1000)
                str_perimeter = "Perimeter: " + (int)currentPerimeter + " m";
            else
            {
                double _per = Utility.roundTwoDecimals(currentPerimeter/1000);
                str_perimeter = "Perimeter: " + _per + " km";
            }

            rectWidth = Math.max(rectWidth, paintBlackText.measureText(str_surface));
            rectWidth = Math.max(rectWidth, paintBlackText.measureText(str_perimeter));
            rectWidth += 10 * GMapActivity.this.density;
            float rectHeight = 2*paintBlackText.getTextSize() + 12 * GMapActivity.this.density;
            float x = (displayWidth/2.0f  - 90 * GMapActivity.this.density);

            paintWhite.setShader(new LinearGradient(x, rectY, x, rectY + rectHeight,
        			Color.argb(255, 210, 210, 230), Color.argb(255, 255, 255, 255), Shader.TileMode.MIRROR));

            canvas.drawRect(x, rectY, x + rectWidth, rectY + rectHeight, paintWhite);
            paintWhite.setShader(null);
            canvas.drawRect(x, rectY, x + rectWidth, rectY + rectHeight, paintBlackStroke);

            float currentY = rectY + paintBlackText.getTextSize() + 3*GMapActivity.this.density;

            canvas.drawText(str_perimeter, 5 * GMapActivity.this.density + x, currentY, paintBlackText);
            currentY = currentY + paintBlackText.getTextSize() + 3 * GMapActivity.this.density;
            canvas.drawText(str_surface, 5 * GMapActivity.this.density + x, currentY, paintBlackText);

           }


        /**
         * Draws the area polygon with simplification. Vertices are skipped until the summed
         * microdegree distance since the last drawn one reaches 1/60 of the screen's latitude
         * span, but the second and last vertices are always drawn. A screen spanning 0.06 degrees
         * gives a threshold of 1000 microdegrees. With fewer than three points it draws flags,
         * plus a line for two. Returns 0.
         */
        private int drawPolygon(Canvas canvas, Projection projection, MapView mapView, AreaData area)
        {
        	int returnCode = 0;
        	synchronized (arrayLocker)
        	{
	            int lpSize = area.areaLocations.size();
	            if (lpSize > 2)
	            {
	            	Path path = new Path();
	            	LocationData previousLocation = area.areaLocations.get(0);
	            	Point firstPoint = new Point();
	            	Point previousScreenPoint = new Point();
	            	Point currentScreenPoint = new Point();
	            	
	            	
		            GeoPoint geoPoint = new GeoPoint((int)(previousLocation.latitude*1E6),(int)(previousLocation.longitude*1E6));
		            
		            projection.toPixels(geoPoint, previousScreenPoint);
		            firstPoint.x = previousScreenPoint.x;
		            firstPoint.y = previousScreenPoint.y;
		             
		            path.moveTo(firstPoint.x, firstPoint.y);
		            path.lineTo(firstPoint.x, firstPoint.y);
		            
		            GeoPoint gpTopLeft = projection.fromPixels(0, 0);
		            GeoPoint gpBottomRight = projection.fromPixels(displayWidth, displayHeight);
		            
		            double latTopLeft = (double)gpTopLeft.getLatitudeE6();
		            double lonTopLeft = (double)gpTopLeft.getLongitudeE6();
		            double latBottomRight = (double)gpBottomRight.getLatitudeE6();
		            double lonBottomRight = (double)gpBottomRight.getLongitudeE6();
		            
		            double latDiffScreen = Math.abs(latTopLeft - latBottomRight);
		            double lonDiffScreen = Math.abs(lonTopLeft - lonBottomRight);
		            
		            float currentLength = 0;
		            for (int i=1; i < lpSize; i++)
		            {
		            	LocationData currentLocation = area.areaLocations.get(i);
		            	
		            	double latDiffPoint = Math.abs(previousLocation.latitude*1E6 - currentLocation.latitude*1E6);
		            	double lonDiffPoint = Math.abs(previousLocation.longitude*1E6 - currentLocation.longitude*1E6);
		            	
		            	// Leg length is the straight-line distance in microdegrees, unlike the
		            	// summed axes that drawRoute uses.
		            	double diagonal = Math.sqrt(latDiffPoint*latDiffPoint + lonDiffPoint*lonDiffPoint);
		            	currentLength = (float)(currentLength + diagonal);
		            	
		            	if ((currentLength < latDiffScreen/60) && (i!=1) && (i!=lpSize-1))
		            	{
		            		previousLocation = area.areaLocations.get(i);
		            		continue;
		            	}

		            	
		            	currentLength = 0;
			            GeoPoint geoPoint1 = new GeoPoint((int)(currentLocation.latitude*1E6),(int)(currentLocation.longitude*1E6));
			            projection.toPixels(geoPoint1, currentScreenPoint);
		            	
			            path.lineTo(currentScreenPoint.x, currentScreenPoint.y);
			            
			            previousLocation = currentLocation;

			            previousScreenPoint.x = currentScreenPoint.x; 
			            previousScreenPoint.y = currentScreenPoint.y;
		            }
		            
		            // While drawing, the open outline is stroked with the route paint before the
		            // fill closes it; otherwise the closed shape gets a border and a fill.
		            if (isRecordMode && recordingMode == DRAW_AREA_MODE)
		            {
		            	canvas.drawPath(path, paintDrawRoute);
		            	path.lineTo(firstPoint.x, firstPoint.y);
		            	canvas.drawPath(path, paintPolygon);
		            }
		            else
		            {
			            path.lineTo(firstPoint.x, firstPoint.y);
			            canvas.drawPath(path, paintPolygonBorder);
			            canvas.drawPath(path, paintPolygon);
		            }
		            
		            
		            // While drawing, Start and End flags mark the first and last points.
		            if (isRecordMode && recordingMode == DRAW_AREA_MODE)
		        	{
		        		GeoPoint geoPoint1 = new GeoPoint((int)(area.areaLocations.get(0).latitude*1e6), (int)(area.areaLocations.get(0).longitude*1e6));
		    	        projection.toPixels(geoPoint1, firstPoint);
		    	        
			            canvas.drawCircle(firstPoint.x, firstPoint.y, 4, paintStrokeCircle);
			            canvas.drawBitmap(img_Flag, firstPoint.x - 5, firstPoint.y - img_Flag.getHeight(), null);
			
			            drawSingleLineText(canvas, "Start", firstPoint.x, firstPoint.y - img_Flag.getHeight() - 7, paintStartText, paintWhite, true, true);

			            Point screenPoint2 = new Point();
			            GeoPoint gp2 = new GeoPoint((int)(area.areaLocations.get(area.areaLocations.size()-1).latitude*1e6), (int)(area.areaLocations.get(area.areaLocations.size()-1).longitude*1e6));

			            projection.toPixels(gp2, screenPoint2);
			            canvas.drawCircle(screenPoint2.x, screenPoint2.y, 4, paintStrokeCircle);
			            canvas.drawBitmap(img_Flag2, screenPoint2.x - 5, screenPoint2.y - img_Flag2.getHeight(), null);
			
			            drawSingleLineText(canvas, "End", screenPoint2.x, screenPoint2.y - img_Flag2.getHeight() - 7, paintStopText, paintWhite, true, true);
		        	}
	            }
	            else if (lpSize == 1)
	            {
	            	Point screenPoint1 = new Point();

                    GeoPoint geoPoint = new GeoPoint((int)(area.areaLocations.get(0).latitude*1E6),(int)(area.areaLocations.get(0).longitude*1E6));

                    projection.toPixels(geoPoint, screenPoint1);
		            canvas.drawCircle(screenPoint1.x, screenPoint1.y, 4, paintStrokeCircle);
		            canvas.drawBitmap(img_Flag, screenPoint1.x - 5, screenPoint1.y - img_Flag.getHeight(), null);
		
		            drawSingleLineText(canvas, "Start", screenPoint1.x, screenPoint1.y - img_Flag.getHeight() - 5, paintStartText, dp_paint8, true, true);
	            }
	            else if (lpSize == 2)
	            {
	            	// draw both points and the line between them
	            	Point screenPoint1 = new Point();

                    GeoPoint geoPoint = new GeoPoint((int)(area.areaLocations.get(0).latitude*1E6),(int)(area.areaLocations.get(0).longitude*1E6));
	            	
                    projection.toPixels(geoPoint, screenPoint1);
		            canvas.drawCircle(screenPoint1.x, screenPoint1.y, 4, paintStrokeCircle);
		            canvas.drawBitmap(img_Flag, screenPoint1.x - 5, screenPoint1.y - img_Flag.getHeight(), null);

		            Point screenPoint2 = new Point();

                    GeoPoint geoPoint1 = new GeoPoint((int)(area.areaLocations.get(1).latitude*1E6),(int)(area.areaLocations.get(1).longitude*1E6));
		            
                    projection.toPixels(geoPoint1, screenPoint2);
		            canvas.drawLine(screenPoint1.x, screenPoint1.y, screenPoint2.x, screenPoint2.y, paintDrawRoute);

		            
		            canvas.drawCircle(screenPoint2.x, screenPoint2.y, 4, paintStrokeCircle);
		            canvas.drawBitmap(img_Flag2, screenPoint2.x - 5, screenPoint2.y - img_Flag2.getHeight(), null);
		
		            drawSingleLineText(canvas, "Start", screenPoint1.x, screenPoint1.y - img_Flag.getHeight() - 5, paintStartText, dp_paint8, true, true);
		            drawSingleLineText(canvas, "End", screenPoint2.x, screenPoint2.y - img_Flag2.getHeight() - 5, paintStopText, paintWhite, true, true);
	            	
	            }
	            return returnCode;
			}
        }

        /**
         * Name, perimeter and surface box above the area's first point. It returns early unless
         * the first pointer is within 18 dp of that point or recording is on.
         */
        private void drawAreaInfo(Canvas canvas, AreaData area, Projection projection, Point screenPointInfo)
        {
    		if ((area.areaName == null) || (area.areaName.length() == 0))
    			area.areaName = "Area";

        	// show the info only when the pointer is near the point or while recording
			PointF point = pointers[0];
			float pointerX = 0, pointerY = 0;

			if (point != null)
			{
				pointerX = point.x;
				pointerY = point.y;
			}
               		
			if (!((Math.abs( pointerX - (float)screenPointInfo.x) <= 18*density) && 
				    (Math.abs(pointerY - (float)screenPointInfo.y) <= 18*density)) && !isRecordMode)
				return;
			
			float rectY = screenPointInfo.y - img_Flag.getHeight() - 23 - paintElementInfo.getTextSize()*3;
			float rectWidth = paintElementInfo.measureText(area.areaName);
    		
			String str_surface;
			if (area.surface < 100000)
				str_surface = "Surface: " + (int)area.surface + " m2";
			else
			{
				double _surf;
	            if (area.surface < 100000000.0f)
	            	_surf = Utility.roundThreeDecimals(area.surface/1000000.0f);
	            else
	            	_surf = Utility.roundTwoDecimals(area.surface/1000000.0f);
				str_surface = "Surface: " + _surf + " km2";
			}
                
			// The perimeter is recomputed from the points, closing leg included, rather than read
			// from area.perimeter.
			double currentPerimeter = Utility.calculateAreaPerimeter(area.areaLocations);
			String str_perimeter;
            if (currentPerimeter < 1000)
               	str_perimeter = "Perimeter: " + (int)currentPerimeter + " m";
            else
            {
            	double _per = Utility.roundTwoDecimals(currentPerimeter/1000);
            	str_perimeter = "Perimeter: " + _per + " km";
            }

            rectWidth = Math.max(rectWidth, paintElementInfo.measureText(str_surface));
            rectWidth = Math.max(rectWidth, paintElementInfo.measureText(str_perimeter)) + 12;
            float rectHeight = paintElementInfo.getTextSize()*3 + 22;

            canvas.drawRect(screenPointInfo.x - 5, rectY, screenPointInfo.x - 3 + rectWidth, rectY + rectHeight, paintWhite);
            canvas.drawRect(screenPointInfo.x - 5, rectY, screenPointInfo.x - 3 + rectWidth, rectY + rectHeight, paintBlackStroke);

            float currentY = rectY + paintElementInfo.getTextSize() + 5;
            
            canvas.drawText(area.areaName, screenPointInfo.x, currentY, paintElementInfo);
            currentY = currentY + paintElementInfo.getTextSize() + 5;
            
            canvas.drawText(str_perimeter, screenPointInfo.x, currentY, paintElementInfo);
            currentY = currentY + paintElementInfo.getTextSize() + 5;            
            
            canvas.drawText(str_surface, screenPointInfo.x, currentY, paintElementInfo);
        }
		
		/**
		 * Draws the route as clipped lines, skipping segments far off screen and merging short
		 * legs. It then draws flags while drawing and, while directing, the line, arrow and
		 * distance to the nearest route point. Returns 0.
		 */
		private int drawRoute(Canvas canvas, Projection projection,
				MapView mv, RouteData route) {
			int returnCode = 0;

			synchronized (arrayLocker) {
				final int lpSize = route.routeLocations.size();

				if (lpSize > 1) {

					LocationData previousLocation = route.routeLocations.get(0);
					Point previousScreenPoint = new Point();
					Point currentScreenPoint = new Point();
					GeoPoint gp1 = new GeoPoint(
							(int) (route.routeLocations.get(0).latitude * 1E6),
							(int) (route.routeLocations.get(0).longitude * 1E6));

					projection.toPixels(gp1, previousScreenPoint);

					final GeoPoint gpTopLeft = projection.fromPixels(0, 0);
					final GeoPoint gpBottomRight = projection.fromPixels(
							displayWidth, displayHeight);
					final double latTopLeft = gpTopLeft.getLatitudeE6();
					final double lonTopLeft = gpTopLeft.getLongitudeE6();
					final double latBottomRight = gpBottomRight
							.getLatitudeE6();
					final double lonBottomRight = gpBottomRight
							.getLongitudeE6();

					final double latDiffScreen = Math.abs(latTopLeft
							- latBottomRight);
					final double lonDiffScreen = Math.abs(lonTopLeft
							- lonBottomRight);

					// A segment is culled only when both ends lie more than a full screen span
					// beyond the same edge. Latitude falls towards the bottom, so the top limit
					// lies above latTopLeft.
					final double latTolerance = latDiffScreen;
					final double lonTolerance = lonDiffScreen;
					float currentLength = 0f;
					boolean isLastLocationOutOfScreen = false;
					float topLatLimit = (float) (latTopLeft + latTolerance);
					float bottomLatLimit = (float) (latBottomRight - latTolerance);
					float leftLonLimit = (float) (lonTopLeft - lonTolerance);
					float rightLonLimit = (float) (lonBottomRight + lonTolerance);
			
					// Legs are merged until their summed length, measured as |dlat| plus |dlon| in
					// microdegrees, reaches 1/40 of the screen's latitude span. The last point is
					// always drawn.
					float lenStep = (float)(latDiffScreen / 40);
					for (int i = 1; i < lpSize; i++) {

						LocationData currentLocation = route.routeLocations
								.get(i);
						final double latDiffPoint = Math
								.abs((previousLocation.latitude * 1E6)
										- (currentLocation.latitude * 1E6));
						final double lonDiffPoint = Math
								.abs((previousLocation.longitude * 1E6)
										- (currentLocation.longitude * 1E6));
						final double diagonal = latDiffPoint + lonDiffPoint;

						currentLength += diagonal;

						if (currentLength >= lenStep || i == 0
								|| i == (lpSize - 1)) {
							currentLength = 0f;

							// check if !(all points are more then the top) and
							// ! (all are less then the bottom) and
							// ! (all the longetudes are more then the right
							// most) and !(all the longetudes are less then left
							// most)
							if (!((currentLocation.latitude * 1E6 > topLatLimit && previousLocation.latitude * 1E6 > topLatLimit)
									|| (currentLocation.latitude * 1E6 < bottomLatLimit && previousLocation.latitude * 1E6 < bottomLatLimit)
									|| (currentLocation.longitude * 1E6 < leftLonLimit && previousLocation.longitude * 1E6 < leftLonLimit) || (currentLocation.longitude * 1E6 > rightLonLimit && previousLocation.longitude * 1E6 > rightLonLimit))) {
								// After culled segments the previous screen point is out of date,
								// so it is recomputed from previousLocation.
								if (isLastLocationOutOfScreen) {
									gp1 = new GeoPoint(
											(int) (previousLocation.latitude * 1E6),
											(int) (previousLocation.longitude * 1E6));

									projection.toPixels(gp1,
											previousScreenPoint);
									isLastLocationOutOfScreen = false;
								}
								gp1 = new GeoPoint(
										(int) (currentLocation.latitude * 1E6),
										(int) (currentLocation.longitude * 1E6));

								projection.toPixels(gp1, currentScreenPoint);
								if (Utility.isLineInScreen(
										previousScreenPoint.x,
										previousScreenPoint.y,
										currentScreenPoint.x,
										currentScreenPoint.y, displayWidth,
										displayHeight)) {

									// Clipping uses a box 50 px larger than the screen on every
									// side, so line ends beyond the edge still join.
									ArrayList<LogicPoint> points = Utility
											.normaliseLine(previousScreenPoint.x,
													previousScreenPoint.y,
													currentScreenPoint.x,
													currentScreenPoint.y,
													displayWidth + 100,
													displayHeight + 100, -50,
													-50);

									if (points.size() == 2) {
										canvas.drawLine(
												(int) (points.get(0).getX()),
												(int) (points.get(0).getY()),
												(int) (points.get(1).getX()),
												(int) (points.get(1).getY()),
												paintDrawRoute);
									}

								}

								previousLocation = currentLocation;
								previousScreenPoint.x = currentScreenPoint.x;
								previousScreenPoint.y = currentScreenPoint.y;
							} else {
								previousLocation = currentLocation;
								isLastLocationOutOfScreen = true;
							}
						} else {
							// previousLocation moves on for length counting while
							// previousScreenPoint stays at the last drawn point, so the next drawn
							// line spans all the merged legs.
							previousLocation = route.routeLocations.get(i);
							isLastLocationOutOfScreen = false;
						}
					}

					// draw start
					Point p1 = new Point();
					GeoPoint gp1_draw = new GeoPoint(
							(int) (route.routeLocations.get(0).latitude * 1E6),
							(int) (route.routeLocations.get(0).longitude * 1E6));
					projection.toPixels(gp1_draw, p1);

					Point p2 = new Point();
					GeoPoint gp2_draw = new GeoPoint(
							(int) (route.routeLocations.get(route.routeLocations
									.size() - 1).latitude * 1E6),
							(int) (route.routeLocations.get(route.routeLocations
									.size() - 1).longitude * 1E6));
					projection.toPixels(gp2_draw, p2);

					// Flags are drawn only while drawing the route; otherwise drawLocations draws
					// its Start and End markers.
					if (isRecordMode && recordingMode == DRAW_ROUTE_MODE) {
						canvas.drawCircle((float) p1.x, p1.y, 4.0f,
								paintStrokeCircle);
						canvas.drawBitmap(img_Flag, p1.x - 5, p1.y
								- img_Flag.getHeight(), null);

						// draw end
						canvas.drawCircle((float) p2.x, p2.y, 4.0f,
								paintStrokeCircle);
						canvas.drawBitmap(img_Flag2, p2.x - 5, p2.y
								- img_Flag2.getHeight(), null);

						// draw start and end names
						drawSingleLineText(canvas, "Start", p1.x, p1.y
								- img_Flag.getHeight() - 5, paintStartText,
								dp_paint8, true, true);
						drawSingleLineText(canvas, "End", p2.x, p2.y
								- img_Flag2.getHeight() - 5, paintStopText,
								dp_paint8, true, true);
					}
				} else if (lpSize == 1) {
					// draw start
					Point p1 = new Point();
					GeoPoint gp1_draw = new GeoPoint(
							(int) (route.routeLocations.get(0).latitude * 1E6),
							(int) (route.routeLocations.get(0).longitude * 1E6));
					projection.toPixels(gp1_draw, p1);

					canvas.drawCircle((float) p1.x, p1.y, 4.0f,
							paintStrokeCircle);
					canvas.drawBitmap(img_Flag, p1.x - 5, p1.y
							- img_Flag.getHeight(), null);

					// draw start names
					drawSingleLineText(canvas, "Start", p1.x, p1.y
							- img_Flag.getHeight() - 5, paintStartText,
							dp_paint8, true, true);
				}
			}

			// While directing, the dashed line runs from the user to closestRoutePoint, clipped to
			// the screen.
			if (location != null && directUserTowardsRoute) {
				if (minDistance == -1 || closestRoutePoint == null) {
					findMinDistAgainstRoute(location);
				}
				double lat_User = location.getLatitude();
				double lng_User = location.getLongitude();

				Point p1 = new Point();
				GeoPoint gp1_draw = new GeoPoint((int) (lat_User * 1E6),
						(int) (lng_User * 1E6));
				projection.toPixels(gp1_draw, p1);

				double lineLen = -1;
				ArrayList<LogicPoint> points = null;

				// Navigate user
				if (closestRoutePoint != null) {
					double lat_ClosestLocation = closestRoutePoint.latitude;
					double lng_ClosestLocation = closestRoutePoint.longitude;

					Point p2 = new Point();
					GeoPoint gp2_draw = new GeoPoint((int) (lat_ClosestLocation * 1E6),
							(int) (lng_ClosestLocation * 1E6));
					projection.toPixels(gp2_draw, p2);

					//draw line for direction
					points = Utility.normaliseLine(p1.x, p1.y, p2.x, p2.y,
							displayWidth, displayHeight);

					if (points.size() == 2) {
						canvas.drawLine((int) (points.get(0).getX()),
								(int) (points.get(0).getY()),
								(int) (points.get(1).getX()),
								(int) (points.get(1).getY()), paintNavigate);
					
						lineLen = Math.sqrt((points.get(1).getX() - points
								.get(0).getX())
								* (points.get(1).getX() - points.get(0).getX())
								+ (points.get(1).getY() - points.get(0).getY())
								* (points.get(1).getY() - points.get(0).getY()));
					}

					// The red dot is drawn when the closest point lies within 10 px of the canvas.
					if (p2.x >= -10 && p2.x <= canvas.getWidth() + 10
							&& p2.y >= -10 && p2.y <= canvas.getHeight() + 10) {

						// Draw red circle on the closest location
						Paint p = new Paint();
						p.setColor(Color.RED);
						p.setStyle(Paint.Style.FILL);
						p.setAntiAlias(true);
						canvas.drawCircle((float) p2.x, p2.y, 5 * density, p);
					}

				}

				// if distance to route is less then 5 meters then remove
				// indicator
				if (minDistance >= 5) {
					if (points != null && points.size() == 2) {
						// The arrow angle is the line's slope angle plus 90 degrees, plus another
						// 180 when the line runs leftward, so the arrow points along the line away
						// from the user. A line over 50 px gets the arrow, and one under 30 dp
						// triggers the automatic zoom.
						double angle = (Math.atan((points.get(1).getY() - points
								.get(0).getY())
								/ (points.get(1).getX() - points.get(0).getX())  )) + Math.PI/2;

						if (points.get(0).getX() > points.get(1).getX())
							angle += Math.PI;

						// draw indicator arrow
						if (lineLen > 50) {
							canvas.save();
							canvas.rotate((float) (180 * angle / Math.PI),
									(float) p1.x, p1.y);

							canvas.drawBitmap(img_Arrow, (float) p1.x
									- img_Arrow.getWidth() - 10, p1.y
									- (img_Location_Indicator0.getHeight() / 2)
									- (img_Arrow.getHeight() / 2) - 10 + arrowCounter,
									paintNavigate);
							canvas.restore();
						}

						if (lineLen < (30 * density)) {
							// zoom
							if (navigationBegin && tryZoomCounter <= 5) {
								tryZoomCounter++;
								mapController.zoomIn();
							} else {
								navigationBegin = false;
							}
						} else {
							navigationBegin = false;
						}
					}
				}

				String strDistance;
				// Distance text: under 1 km in metres, under 10 km with two decimals, under 1000
				// km with one decimal, and whole kilometres beyond that. So 25340 m reads as about
				// 25.3 km.
				if (minDistance < 1000) {// m
					strDistance = (int) minDistance + " m";
				} else if (minDistance < 10000) {// 2 digits after the dot
					strDistance = Utility.roundTwoDecimals(minDistance / 1000)
							+ " km";
				} else if (minDistance < 1000000) {// 1 digits after the dot
					strDistance = Utility.roundOneDecimal(minDistance / 1000)
							+ " km";
				} else {
					strDistance = (int) (minDistance / 1000) + " km";
				}

				final float cornerRound = 5 * density;

				final float startingY = 3 * density;

				float rectY = startingY;
				// While recording, the box moves below the recording summary panel.
				if (isRecordMode) {
					rectY += paintBlackText.getTextSize() + 20;
				}
				final float textPaddingInRect = 4 * density;
				final float	paddingInRectX = 6 * density;
				float rectWidth = paintNavigateTextDist.measureText(strDistance)
						+ 2 * paddingInRectX;
				float rectHeight = paintNavigateTextDist.getTextSize()
						+ 7 * density;
				float rectX = 65 * density;

				RectF rect = new RectF(rectX, rectY, rectX + rectWidth, rectY
						+ rectHeight);
				paintWhite.setShader(new LinearGradient(rectX, rectY, rectX,
						rectY + rectHeight, Color.argb(255, 220, 220, 220),
						Color.argb(255, 255, 255, 250), Shader.TileMode.REPEAT));
				canvas
						.drawRoundRect(rect, cornerRound, cornerRound,
								paintWhite);
				paintWhite.setShader(null);
				canvas.drawRoundRect(rect, cornerRound, cornerRound,
						paintBlackStroke);

				// write the distance
				canvas.drawText(
						strDistance,
						rectX + textPaddingInRect + 1,
						rectY + paintNavigateTextDist.getTextSize() + 1
								* density, paintNavigateTextDist);
			}
			return returnCode;
		}

		
		/**
		 * Name and length box above the route's start; an empty name was already set to Route by
		 * the caller.
		 */
		private void drawRouteInfo(Canvas canvas, float x, float y,
				RouteData route) {
			float rectY = y - img_Flag2.getHeight() - 13 * density
					- paintElementInfo.getTextSize() * 2;
			float rectWidth = paintElementInfo.measureText(route.routeName);
			float rectHeight = paintElementInfo.getTextSize() * 2
					+ 13 * density;

			String str_Len;
			if (route.routeLength < 1000) {
				str_Len = "Length: " + (int) (route.routeLength) + " m";
			} else {
				double dist;
				if (route.routeLength < 100000) {
					dist = Utility.roundTwoDecimals(route.routeLength / 1000.0);
				} else {
					dist = Utility.roundOneDecimal(route.routeLength / 1000.0);
				}
				str_Len = "Length: " + dist + " km";
			}
			rectWidth = Math.max(rectWidth, paintElementInfo
					.measureText(str_Len));
			rectWidth += 10 * density;
			canvas.drawRect(x - 5 * density, rectY, x - 3 + rectWidth, rectY
					+ rectHeight, paintWhite);

			canvas.drawRect(x - 5 * density, rectY, x - 3 + rectWidth, rectY
					+ rectHeight, paintBlackStroke);

			canvas.drawText(route.routeName, x, rectY
					+ paintElementInfo.getTextSize() + 3 * density,
					paintElementInfo);
			canvas.drawText(str_Len, x, rectY + paintElementInfo.getTextSize()
					* 2 + 6 * density, paintElementInfo);
		}

        /**
         * Draws compact labels for a list of markers and, while the screen is pressed, selects the
         * marker under the first pointer. Returns true if a marker in this list was under the
         * finger.
         */
        private boolean drawLocations(Canvas canvas, Projection projection, MapView mapView, Paint backColorPainter, ArrayList<LocationPointData> locations) {
            boolean wasLocationMarkerPressed = false;

            if (locations == null) return wasLocationMarkerPressed;

            //Paint location names
            int ldpSize = locations.size();
            if (ldpSize <= 0) return wasLocationMarkerPressed;

            ldpSize = locations.size();
            Point lastLocationPoint = null;

            for (int i = 0; i < ldpSize; i++) {
                LocationPointData lpd = locations.get(i);
                Point screenPoint1 = new Point();
                GeoPoint gp1 = new GeoPoint((int) (lpd.latitude * 1E6), (int) (lpd.longitude * 1E6));
                projection.toPixels(gp1, screenPoint1);

                if (lastLocationPoint != null) {
                    int diffX = lastLocationPoint.x - screenPoint1.x;
                    int diffY = lastLocationPoint.y - screenPoint1.y;
                    // dist is the squared pixel distance to the last drawn marker. Markers whose
                    // squared distance is below 5 dp are skipped as overlapping, which is about 3
                    // px apart at density 2.
                    int dist = Math.abs(diffX * diffX + diffY * diffY);

                    if (dist < 5.0f * density) continue;
                }

                // Only markers that Utility.isPointInside accepts for the display size with the
                // -30 margins are drawn or hit-tested.
                if (Utility.isPointInside(screenPoint1.x, screenPoint1.y, displayWidth, displayHeight, -30.0, -30.0, -30.0, -30.0)) {
                    //------------------------- Process possible click on location -------------------------
                    boolean isLocationPressed = false;

                    if (isScreenPressed) {
                        //If user clicked on location
                        float pointerX = 0, pointerY = 0;
                        PointF point1 = pointers[0];

                        if (point1 != null) {
                            pointerX = point1.x;
                            pointerY = point1.y;
                        }

                        if (Math.abs(pointerX - screenPoint1.x) <= 18.0f * density &&
                                Math.abs(pointerY - screenPoint1.y) <= 18.0f * density && !wasLocationMarkerPressed) {
                            //Reset selections
                            resetLocations(locationDataPointsToShow);
                            resetLocations(temporaryLocations);

                            wasLocationMarkerPressed = true;
                            lpd.isSelected = true;

                            pressedLocationX = screenPoint1.x;
                            pressedLocationY = screenPoint1.y;
                            isLocationSelected = true;
                            selectedLocationPoint = lpd;
                            continue;
                        }
                    }

                    //----------------------------------------------------------------------------------
                    if (isLocationSelected && selectedLocationPoint != null && selectedLocationPoint == lpd) {
                        //If location is selected then don't draw here its name but later location info view
                        continue;
                    }

                    if (!isLocationPressed)
                        drawPointInfo(canvas, screenPoint1.x, screenPoint1.y, lpd, false, backColorPainter, paintLocationName);
                }

                lastLocationPoint = screenPoint1;
            }

            return wasLocationMarkerPressed;
        }

        /**
         * Draws a red dot and the full info for the selected marker. Outside recording, direction
         * and download modes, and with a fix, it also draws the dashed line, arrow and distance
         * from the user, as in drawRoute.
         */
        private void paintSelectedLocation(Canvas canvas, Projection projection, Paint backColorPainter) {
            //------------------------- Process location preview when navigation is disabled and paint selected location (if it is present)--------------------------

            if (isLocationSelected && selectedLocationPoint != null) {
                double lat_SelectedLocation = selectedLocationPoint.latitude;
                double lon_SelectedLocation = selectedLocationPoint.longitude;
                Point screenPoint_SL = new Point();
                GeoPoint gp_SL = new GeoPoint((int) (lat_SelectedLocation * 1E6), (int) (lon_SelectedLocation * 1E6));
                projection.toPixels(gp_SL, screenPoint_SL);

                //When record mode is active, then don't navigate
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.argb(235, 255, 55, 55));
                canvas.drawCircle(screenPoint_SL.x, screenPoint_SL.y, 6.0f * density, paint);
                boolean isRouteRecordingMode = false;
                boolean isAreaRecordingMode = false;

                if (isRecordMode) {
                    if (recordingMode == DRAW_ROUTE_MODE) {
                        isRouteRecordingMode = true;
                    } else if (recordingMode == DRAW_AREA_MODE) {
                        isAreaRecordingMode = true;
                    }
                }

                if (!isRouteRecordingMode && !isAreaRecordingMode && !directUserTowardsRoute && !isRouteDataDownloadingMode && location != null) {
                    //Line and distance from user position to the selected location ---------------------------
                    double lat_User = location.getLatitude();
                    double lng_User = location.getLongitude();

                    Point screenPoint_User = new Point();
                    GeoPoint gp_User = new GeoPoint((int) (lat_User * 1E6), (int) (lng_User * 1E6));
                    projection.toPixels(gp_User, screenPoint_User);

                    //Calculate distance and show information
                    double distance = Utility.GetDistanceBetweenPoints(location.getLatitude(), location.getLongitude(), 0, selectedLocationPoint.latitude, selectedLocationPoint.longitude, 0);

                    // The line from the user to the marker is clipped to the display before
                    // drawing and measuring.
                    ArrayList<LogicPoint> points = Utility.normaliseLine(screenPoint_User.x, screenPoint_User.y, screenPoint_SL.x, screenPoint_SL.y, displayWidth, displayHeight);

                    if (points.size() == 2) {
                        canvas.drawLine((int) points.get(0).getX(), (int) points.get(0).getY(), (int) points.get(1).getX(), (int) points.get(1).getY(), paintNavigate);
                        //-----------------

                        //Show one arrow pointed from user position to the destination
                        //Calculate arrow rotation angle
                        double xDiff = (points.get(1).getX() - points.get(0).getX());
                        double yDiff = (points.get(1).getY() - points.get(0).getY());
                        double lineLen = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
                        double angle = Math.atan((points.get(1).getY() - points.get(0).getY()) / (points.get(1).getX() - points.get(0).getX()));

                        //Correct angle
                        angle += Math.PI / 2.0;

                        if (points.get(0).getX() > points.get(1).getX()) {
                            angle += Math.PI;
                        }

                        //If line is long enough then draw an arrow
                        if (lineLen > 50) {
                            canvas.save();
                            canvas.rotate((float) (angle * 180.0 / Math.PI), screenPoint_User.x, screenPoint_User.y);
                            canvas.drawBitmap(img_Arrow, screenPoint_User.x - img_Arrow.getWidth() - 5, screenPoint_User.y - img_Location_Indicator0.getHeight() / 2 - img_Arrow.getHeight() / 2 - 10 + arrowCounter, paintNavigate);
                            canvas.restore();
                        }

                        //-----------------
                        if (lineLen < 30.0f * density) {
                            if (navigationBegin && tryZoomCounter <= 5) {
                                tryZoomCounter++;
                                mapController.zoomIn();
                            } else {
                                navigationBegin = false;
                            }
                        } else {
                            navigationBegin = false;
                        }
                    }

                    String strDistance;

                    if (distance < 1000) {
                        strDistance = (int) distance + " m";
                    } else if (distance < 10000) {
                        strDistance = Utility.roundTwoDecimals(distance / 1000.0) + " km";
                    } else if (distance < 1000000) {
                        strDistance = Utility.roundOneDecimal(distance / 1000.0) + " km";
                    } else {
                        strDistance = (int) (distance / 1000.0) + " km";
                    }

                    float rectY = 3.0f * density;
                    float rectWidth = paintNavigateTextDist.measureText(strDistance) + 12.0f * density;
                    float rectHeight = paintNavigateTextDist.getTextSize() + 7.0f * density;
                    float x = 65.0f * density;
                    RectF rect = new RectF(x, rectY, x + rectWidth, rectY + rectHeight);

                    Shader shader = new LinearGradient(x, rectY, x, rectY + rectHeight, Color.argb(255, 220, 220, 220), Color.argb(255, 255, 255, 250),
                            Shader.TileMode.REPEAT);
                    paintWhite.setShader(shader);

                    canvas.drawRoundRect(rect, 5.0f * density, 5.0f * density, paintWhite);
                    paintWhite.setShader(null);

                    //Paint rect stroke ---------------
                    canvas.drawRoundRect(rect, 5.0f * density, 5.0f * density, paintBlackStroke);

                    canvas.drawText(strDistance, 4.0f * density + x, paintNavigateTextDist.getTextSize() + 3.0f * density, paintNavigateTextDist);
                }

                //----------------------------------------------------------------------------------------
                drawPointInfo(canvas, screenPoint_SL.x, screenPoint_SL.y, selectedLocationPoint, true, backColorPainter, paintLocationName);
            }

            //----------------------------------------------------------------------------------------------------------------------------------------------
        }

        /**
         * Draws a marker's flag and either a compact name label or, for the selected marker, a box
         * with the name, description lines, distance and height, plus its photo.
         */
        private void drawPointInfo(Canvas canvas, float x, float y, LocationPointData locPoint, boolean fullInfo, Paint background, Paint paintText) {
            //Draw stroke circle
            canvas.drawCircle(x, y, 4.0f, paintStrokeCircle);

            //-------------------------------------------------------------------------
            //Draw flag next to location circle
            canvas.drawBitmap(img_Flag, x - 5, y - img_Flag.getHeight(), null);

            if (fullInfo) {
                String str_height = "Height: " + (int) locPoint.height + " m";

                String[] infoData = null;

                if (locPoint.locationDescription != null && locPoint.locationDescription.length() > 0) {
                    infoData = locPoint.locationDescription.split("\n");
                }

                //Text lines: name, distance, height plus one line per description line
                int textLines = 3;

                if (infoData != null)
                    for (int i = 0; i < infoData.length; i++) {
                        // Description lines longer than 34 characters are cut to 34 and followed
                        // by two dots.
                        if (infoData[i].length() > 34) {
                            infoData[i] = infoData[i].substring(0, 34) + "..";
                        }
                    }

                if (infoData != null) {
                    textLines += infoData.length;
                }

                // The box height fits three fixed lines plus one per description line, each the
                // text size plus 3 dp, plus 5 dp of padding.
                float rectHeight = (paintLocationInfo.getTextSize() * textLines) + 3.0f * density * textLines + 5.0f * density;
                float rectWidth = Math.max(paintText.measureText(locPoint.locationName), paintLocationInfo.measureText(str_height));

                if (infoData != null)
                    for (int i = 0; i < infoData.length; i++) {
                        rectWidth = Math.max(rectWidth, paintLocationInfo.measureText(infoData[i]));
                    }

                //-----------------
                //dist_from_start
                String strDistance;

                // Route and area markers show their distance from the start; other points show
                // their distance from the user, or a dash without a fix.
                if (locPoint.isMarker) {
                    double dist = locPoint.dist_from_start;

                    if (locPoint.dist_from_start < 1000) {
                        strDistance = "From start: " + (int) (dist) + " m";
                    } else {
                        dist = Utility.roundTwoDecimals(dist / 1000.0);
                        strDistance = "From start: " + dist + " km";
                    }
                } else if (location != null) {
                    float dist = (float) Utility.GetDistanceBetweenPoints(locPoint.latitude, locPoint.longitude, 0, location.getLatitude(), location.getLongitude(), 0);

                    if (dist < 1000) {
                        strDistance = "Distance: " + (int) (dist) + " m";
                    } else {
                        strDistance = "Distance: " + Utility.roundTwoDecimals(dist / 1000.0f) + " km";
                    }
                } else {
                    strDistance = "Distance: -";
                }

                //-------------------------------------------------------
                rectWidth = Math.max(rectWidth, paintText.measureText(strDistance)) + 10.0f;
                float rectX = x - 5;
                float rectY = y - img_Flag.getHeight() - rectHeight + 1;
                // The gradient runs from the background paint's own colour to white and is removed
                // after the fill.
                Shader shader = new LinearGradient(rectX, rectY, rectX, rectY + rectHeight, background.getColor(), Color.argb(255, 255, 255, 255), Shader.TileMode.REPEAT);
                background.setShader(shader);

                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, background);
                background.setShader(null);
                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBlackStroke);
                //Paint rect's text -----------------------------------------------------------
                float textY = rectY + paintText.getTextSize() + 2.0f * density;
                canvas.drawText(locPoint.locationName, x, textY, paintText);

                if (infoData != null) {
                    for (int i = 0; i < infoData.length; i++) {
                        textY = textY + paintLocationInfo.getTextSize() + 3.0f * density;
                        canvas.drawText(infoData[i], x, textY, paintLocationInfo);
                    }
                }

                textY = textY + paintLocationInfo.getTextSize() + 3.0f * density;
                canvas.drawText(strDistance, x, textY, paintLocationInfo);
                textY = textY + paintLocationInfo.getTextSize() + 3.0f * density;
                canvas.drawText(str_height, x, textY, paintLocationInfo);

                //---------------
                if (locPoint.tmpImage != null) {
                    // Once the press lasts a second, an 80 dp copy is decoded from the file into
                    // tempBitmap and drawn from the next frame on; before that the stored
                    // thumbnail is shown.
                    if (System.currentTimeMillis() - screenPressedStartTime > 1000) {
                        if (tempBitmap == null) {
                            //Read image from file system
                            File file = new File(locPoint.imagePath);
                            Bitmap decodedBitmap = Utility.decodeBitmapFile(file, (int) (80.0f * density));

                            if (decodedBitmap != null) {
                                int w = decodedBitmap.getWidth();
                                int h = decodedBitmap.getHeight();
                                // create a matrix object
                                Matrix mtx = new Matrix();
                                mtx.postRotate(90);
                                // rotate the Bitmap
                                decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, w, h, mtx, true);
                                tempBitmap = decodedBitmap;
                            }
                        } else {
                            //Bitmap is already decoded, reuse it
                            canvas.drawBitmap(tempBitmap, x - 5, rectY - tempBitmap.getHeight() - 2, null);
                        }
                    } else {
                        canvas.drawBitmap(locPoint.tmpImage, x - 5, rectY - locPoint.tmpImage.getHeight() - 2, null);
                    }
                }
            } else {
                String locName = locPoint.locationName;

                // Names longer than 16 characters are cut to 15 and followed by two dots.
                if (locName.length() > 16) {
                    locName = locName.substring(0, 15) + "..";
                }

                float rectHeight = paintText.getTextSize() + 6.0f * density + 1;
                float rectWidth = paintText.measureText(locName) + 8.0f * density;
                float rectX = x - 3.0f * density;
                float rectY = y - img_Flag.getHeight() - 10.0f - paintText.getTextSize();
                //-------------------------------
                Shader shader1 = new LinearGradient(rectX, rectY, rectX, rectY + rectHeight, background.getColor(), Color.argb(255, 255, 255, 255), Shader.TileMode.REPEAT);
                background.setShader(shader1);
                background.setDither(true);

                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, background);

                background.setShader(null);
                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBlackStroke);
                //Paint rect's text -----------------------------------------
                canvas.drawText(locName, x, rectY + paintText.getTextSize() + 2.0f * density, paintText);

                // A point with a photo path gets a camera badge above its label.
                if (locPoint.imagePath != null && locPoint.imagePath.length() > 0) {
                    canvas.drawRect(rectX, rectY - img_Captured.getHeight() - 6.0f, rectX + img_Captured.getWidth() + 6.0f, rectY - 2.0f, paintYellow);
                    canvas.drawRect(rectX, rectY - img_Captured.getHeight() - 6.0f, rectX + img_Captured.getWidth() + 6.0f, rectY - 2.0f, paintBlackStroke);
                    canvas.drawBitmap(img_Captured, x, rectY - img_Captured.getHeight() - 3.0f, null);
                }
            }
        }

        /**
         * Draws text with its baseline at y inside a box padded 4 dp on the left. The optional
         * gradient is cleared after the fill, leaving the paint as it was.
         */
        private void drawSingleLineText(Canvas canvas, String text, float x, float y, Paint paintText, Paint paintBackground, boolean paintBorder, boolean useShader) {
            float rectHeight = paintText.getTextSize() + 6.0f * density;
            float rectWidth = paintText.measureText(text) + 8.0f * density;
            float rectX = x - 4.0f * density;
            float rectY = y - paintText.getTextSize() - 2.0f * density + 1;

            //-------------------------------
            if (useShader) {
                Shader shader1 = new LinearGradient(rectX, rectY, rectX, rectY + rectHeight, Color.argb(255, 240, 240, 200), Color.argb(255, 255, 255, 250),
                        Shader.TileMode.REPEAT);
                paintBackground.setShader(shader1);
            }

            canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBackground);

            if (useShader) {
                paintBackground.setShader(null);
            }

            if (paintBorder)
                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBlackStroke);

            canvas.drawText(text, x, y, paintText);
        }
	}
}

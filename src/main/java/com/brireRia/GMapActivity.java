package com.brireRia;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import java.util.ArrayList;

/**
 * Map screen that tracks the device through LocationListener and GpsStatus.Listener. Background
 * load and download threads pass their results back through the two Handlers below, so all view
 * and dialog work stays on the UI thread.
 */
public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener {
	
	/**
	 * Values for recordingMode. They are bytes, separate from the int display modes further down.
	 */
	private static final byte ADD_LOCATION_MODE = 1;
	private static final int AddMarkers = 100;
	private static final int CancelDrawing = 103;
	private static final int ClearScreen = 20;
	/**
	 * Dialog ids are the keys passed to showDialog, so no two DIALOG_ constants may share a value.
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
	private static final int ELEVATION_PATH_DOWNLOAD = 1;
	private static final int GoToMyLocation = 4;
	private static final int MapMode = 5;
	private static final int NavigateUser = 3;
	/**
	 * Values for routeModeToDownload, which starts as ROUTE_DATA_DOWNLOAD.
	 */
	private static final int ROUTE_DATA_DOWNLOAD = 0;
	private static final int RemoveSelectedLocation = 7;
	private static final int SAVE_AREA_CODE = 11;
	private static final int SAVE_ROUTE_CODE = 10;
	private static final int SEND_SMS_CODE = 12;
	/**
	 * Values for displayMode, which starts in route mode.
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
	
	private MapView gmapView = null;
	private MapController mapController = null;
	
	private Location location = null;
	private LocationManager locationManager = null;
	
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
	
	private DataBaseInterface databaseInterface = null;
	private SQLiteDatabase dataBase = null;
	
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
	
	private Intent receivedIntent = null;
	
	private RouteData routeData = new RouteData();
	private AreaData areaData = new AreaData();
	private ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();
	
	private ProgressDialog progressDialog = null;
	private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
	private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();
	
	private int displayMode = SHOW_ROUTE_MODE;
	
	/**
	 * Volatile fields are read and written across the UI thread and the worker threads.
	 */
	private volatile boolean directUserTowardsRoute = false;
	private volatile LocationData closestRoutePoint = null;
	private boolean isLocationSelected = false;
	private volatile LocationPointData selectedLocationPoint = null;
	private volatile double minDistance = -1;
	private Object arrayLocker = new Object();
	
	private int mapMode = 0;
	private int tryZoomCounter = 0;
	private boolean navigationBegin = false;
	
	/**
	 * Stays 1 until a real screen density is assigned.
	 */
	private float density = 1;
	
	private GMapThread gmapThread = null;
	
	private boolean isRecordMode = false;
	private byte recordingMode = ADD_LOCATION_MODE;
	private MapOverlay mapOverlay = null;
	private float pressedLocationX = 0;
	private float pressedLocationY = 0;
	private Toast recordToast = null;
	private Toast toastMessageLong = null;
	private Toast toastMessageLong2 = null;
	
	private boolean isRouteDataDownloadingMode = false;
	private int routeModeToDownload = ROUTE_DATA_DOWNLOAD;
	private int routeDataDownloadMode = 0;
	private boolean downloadElevationData = false;
	private LocationPointData locationPoint_DownloadRouteStart = null;
	private LocationPointData locationPoint_DownloadRouteEnd = null;
	private GeoPoint gp1 = null;
	private GeoPoint gp2 = null;
	private float elevationPathResolution = 30;
	
	private volatile boolean paintStartEnd = true;
	
	private boolean shouldSaveReceivedLocation = false;
	
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();
	private LocationPointData newLocationPointData = null;
	
	private boolean isImageCaptured = false;
	private String SD_CARD_CAPTURED_IMG_DIR = "";
	private Bitmap camera_decodedBitmap = null;
	
	private LoadRouteDataThread loadRouteThread = null;
	private volatile boolean isRouteLoading = false;
	private LoadAreaDataThread loadAreaThread = null;
	private volatile boolean isAreaLoading = false;
	
	/**
	 * Loads one route from the database off the UI thread. Result 1 posts the route as what=1, and
	 * -1 posts an error as what=-1. Any other result posts nothing, and only the progress dialog
	 * is closed.
	 */
	private class LoadRouteDataThread extends Thread {
		private RouteData routeData = null;
		public LoadRouteDataThread(RouteData routeData) {
			this.routeData = routeData;
		}
		public void run() {
			try {
				final int result = routeData.loadRouteDataFromDB(getInstance());
				if (result == 1) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = routeData;
					loadHandler.sendMessage(msg);
				} else if (result == -1) {
					loadHandler.sendEmptyMessage(-1);
				}
			} finally {
				isRouteLoading = false;
				loadHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Same contract as LoadRouteDataThread, but with codes 2 and -2. Distinct codes let
	 * loadHandler tell an area result from a route result.
	 */
	private class LoadAreaDataThread extends Thread {
		private AreaData areaData = null;
		public LoadAreaDataThread(AreaData areaData) {
			this.areaData = areaData;
		}
		public void run() {
			try {
				final int result = areaData.loadAreaDataFromDB(getInstance());
				if (result == 1) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = areaData;
					loadHandler.sendMessage(msg);
				} else if (result == -1) {
					loadHandler.sendEmptyMessage(-2);
				}
			} finally {
				isAreaLoading = false;
				loadHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * This is created in a field initializer, so it binds to the Looper of the thread that builds
	 * the activity. Its messages are handled there, never on the worker thread.
	 */
	private Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (progressDialog != null)
					progressDialog.dismiss();				
			} else if (msg.what == 1) {
				// The instanceof check also rejects null, so a message of the wrong type is
				// silently ignored.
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
	 * Shares codes 0, -1 and -2 with loadHandler, but they mean different things here. Codes are
	 * only meaningful per handler.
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
					// For what=2, arg1 carries the zoom level and obj carries the location to
					// center on.
					mapController.setZoom(msg.arg1);
					LocationPointData lpd = (LocationPointData)msg.obj;
					// GeoPoint takes integer microdegrees. For example, latitude 45.123456 becomes
					// 45123456. The int cast truncates toward zero, dropping anything below 1e-6
					// degrees.
					GeoPoint geoPoint = new GeoPoint((int)(lpd.latitude * 1e6), (int)(lpd.longitude * 1e6));
					mapController.animateTo(geoPoint);
				}
			} else if (msg.what == 3) {
				Toast.makeText(GMapActivity.this.getApplicationContext(), 
						   		   "Successfully downloaded!", 
						   		   Toast.LENGTH_SHORT).show();
			} else if (msg.what == 4) {
				Intent intent = new Intent(getInstance(), ViewRouteGraphsActivity.class);
				// Uses the activity's current routeData field, not anything carried in the
				// message.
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
	
	private volatile boolean isDownloading = false;
	private DownloadRouteDataThread downloadRouteDataThread = null;
	private DownloadElevationPathThread downloadElevationPathThread = null;
	private DownloadElevationDataThread downloadElevationDataThread = null;
	
	private volatile int notificatorCounter = 0;
	private volatile int arrowCounter = 0;
	
	private long screenPressedStartTime = 0;
	private volatile boolean isScreenPressed = false;
	
	private boolean wasMovingPointer = false;
	private boolean wasMovingPointer2 = false;
	
	private boolean _isAnyLocationPressed = false;
	private boolean _isUserLocationPressed = false;
	private volatile boolean paintTwoPointsExtra = false;
	
	private volatile int numberOfPointers = 0;
	/**
	 * Holds touch positions for up to 10 pointers, counted by numberOfPointers. The slots start
	 * out null.
	 */
	private PointF[] pointers = new PointF[10];
	
	/**
	 * -1 means no GPS status has been seen yet.
	 */
	private int lastGPSstatus = -1;
	private Location lastAnimatedLocation = null;
	
	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	public static boolean isActivityActive = false;
	
	/**
	 * Parameter type lists for reflective method lookup: one takes a single int argument, the
	 * other takes none.
	 */
	static final private Class[] pointerSignature = new Class[]{ int.class };
	static final private Class[] pointerSignature2 = new Class[]{};
	
}

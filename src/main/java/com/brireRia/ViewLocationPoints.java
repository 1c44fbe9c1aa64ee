package com.brireRia;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Main view to show points on the screen.
 */
public class ViewLocationPoints extends SurfaceView implements
		SurfaceHolder.Callback {

	private PanelThread panelThread; // thread for the rendering the screen

	private DisplayLocationsActivity activity = null; // parent activity

	// offset from (0,0) point in pixels
	private float xOffset = 0, yOffset = 0;

	// factor applied on every zoom in / zoom out step
	private float zoomFactor = 1.2f;

	/**
	 * Guards locationPoints, pointOffsets, the pan offsets and pixelsPerMeter. It is held by
	 * onDraw, setLocationPoints and the single-pointer touch paths.
	 */
	private Object locker = new Object(); // for synchronized block

	// conversion factor between pixels and meters
	private double pixelsPerMeter = 3;

	// physical locations
	public ArrayList<LocationPointData> locationPoints = new ArrayList<LocationPointData>();

	// offsets of the points in meters
	// every offset is measured relative to the last point, which is
	// assumed to be the starting point
	// point on index 0 is offset [point(0) - lastpoint],
	// point on index 1 is offset [point(1) - lastpoint] etc.
	public ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();

	/**
	 * Ration number to show which icon we have to draw when we want to show
	 * current location on the map
	 */
	private int notificationCounter = 0;

	/**
	 * true in situations when we want to start navigate from current location
	 * to nearest location point
	 */
	private volatile boolean navigateUser = false;

	/**
	 * indicator that user is moving to the nearest location point
	 */
	private boolean navigationBegin = false;

	// counter for navigation begin
	private int navigationBeginCounter = 0;

	/**
	 * Flag which indicates whether we should draw arrow from current location
	 * to every user point on the map
	 */
	private volatile boolean showAllDirections = false;

	/**
	 * flag to indicate whether the view should ignore the short description
	 * about Location Points or shows full information.
	 */
	public boolean showLocationFullInfo = false;

	/**
	 * variable which alters value of arrow icon only when it shows how to get
	 * to nearest point
	 */
	private int arrowAlter = 0;

	// whether the map should rotate.
	public boolean autoRotate = true;

	// buttons and icons locations variables
	private int zoomOutX = 70;
	private int zoomInX = 140;
	/**
	 * -1 means the size is not yet known; onDraw then reads it from the view.
	 */
	private int screenWidth = -1, screenHeight = -1;
	private float rightGPStextXPosition = -1; // x position of the right side
												// panel
	// height of upper panel
	private float upperMenuHeight = -1;
	private float density = 1.0f; // density for scaling sizes of all elements
	private int gpsDataSize = 14; // initial size of the text for GPS Data
									// (values in upper panel)

	/** declination to true north */
	private volatile boolean isDeclinationCalculated = false;
	/**
	 * Degrees, added to the magnetic azimuth. It stays 0 until the first location arrives.
	 */
	private volatile float declination = 0.0f;

	// current angle for autoRotation
	private double currentAngle = 0;

	// pointer position
	private volatile int pointerX, pointerY;
	private volatile boolean isScreenPressed = false;

	/**
	 * -1 means there is no previous move sample, so the next move does not pan.
	 */
	private volatile int lastX = -1; // last x position of the pointer
	private volatile int lastY = -1; // last y position of the pointer

	// all buttons states
	private volatile boolean isZoomInPressed = false;
	private volatile boolean isZoomOutPressed = false;
	private volatile boolean isRefreshPressed = false;

	// how many pointers for multitouch we detect
	private volatile int numberOfPointers = 0;
	// array of pointers
	private PointF pointers[] = new PointF[10];

	// Needed for multitouch
	private static final Class<?>[] pointerSignature = new Class[] { Integer.TYPE };
	/**
	 * Empty signature for the no-argument getPointerCount lookup.
	 */
	private static final Class<?>[] pointerSignature2 = new Class[] {};

	// multitouch methods to get touch x position, touch y position and number
	// of pointers present
	private Method methodGetX;
	private Method methodGetY;
	private Method methodGetPointerCount;

	private Object[] pointerArgs = new Object[1];
	private Object[] pointerArgs2 = new Object[0];

	// flag to indicate whether multi touch is set
	// checking for this variable will tell us if the ZOOM MODE is enable
	private boolean isMultyTouchEnambled = false;

	// last length between two pitches
	// we use this variable to determine whether we zoom out or zoom in
	private float lastZoomPitchDistance = 0;

	// the closest point to current user position
	public volatile LocationPointData closestPoint = null;

	// distance to the closest point to current user location
	private volatile double minDistance = -1; // (in meters)

	// counter to make zoom in and zoom out smooth
	private int repeatZoomStartCounter = 0;

	// images
	private Bitmap img_zoom_in;
	private Bitmap img_zoom_out;
	private Bitmap img_Refresh;
	private Bitmap img_Flag;
	private Bitmap img_Arrow;
	private Bitmap img_Satellite;
	private Bitmap img_Satellite_Ray;
	private Bitmap img_Captured;
	private Bitmap img_Location_Indicator0;
	private Bitmap img_Location_Indicator1;
	private Bitmap img_Location_Indicator2;
	private Bitmap img_Location_Indicator3;

	// paintings
	private Paint dp_paintUpperPanelBackground;
	private Paint dp_paintGpsData;
	private Paint dp_paintCompasRed;
	private Paint dp_paintCompasBlue;
	private Paint dp_paint5;
	private Paint dp_paint6;
	private Paint dp_paintZoomScale;
	private Paint dp_paint8;
	private Paint dp_paint_Zoom;
	private Paint dp_paint_Refresh;
	private Paint paintTextDistance;
	private Paint paintTextDistance2;
	private Paint paintAltDiff;
	private Paint paintRedPoint;
	private Paint paintNavigate;
	private Paint paintShowDirections;
	private Paint paintStrokeCircle;
	private Paint paintLocationName;
	private Paint paintLocationInfo;
	private Paint paintSateliteCountText;

	/**
	 * Density is clamped to at least 1, so density-scaled sizes never shrink below their base
	 * values. The refresh and satellite icons are enlarged by 1.2.
	 */
	@SuppressWarnings("deprecation")
	public ViewLocationPoints(DisplayLocationsActivity activity) {
		super(activity);

		getHolder().addCallback(this);

		this.activity = activity;

		density = getResources().getDisplayMetrics().density;
		if (density < 1) {
			density = 1.0f;
		}

		img_zoom_in = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_plus_default);
		img_zoom_out = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_minus_default);
		img_Refresh = BitmapFactory
				.decodeResource(getResources(), R.drawable.refresh);
		img_Flag = BitmapFactory.decodeResource(getResources(),
				R.drawable.red_flag);
		img_Arrow = BitmapFactory.decodeResource(getResources(),
				R.drawable.arrow_up);
		img_Satellite = BitmapFactory.decodeResource(getResources(),
				R.drawable.satellite_2);
		img_Satellite_Ray = BitmapFactory.decodeResource(getResources(),
				R.drawable.satellite_ray);
		img_Captured = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_menu_camera);
		img_Location_Indicator0 = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_maps_indicator_current_position);
		img_Location_Indicator1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_maps_indicator_current_position_anim1);
		img_Location_Indicator2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_maps_indicator_current_position_anim2);
		img_Location_Indicator3 = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_maps_indicator_current_position_anim3);

		img_Refresh = Utility.resizeImage(img_Refresh, 1.2f);
		img_Satellite = Utility.resizeImage(img_Satellite, 1.2f);
		img_Satellite_Ray = Utility.resizeImage(img_Satellite_Ray, 1.2f);

	}

	/**
	 * Sets location points on the screen
	 * 
	 * @param _locationPoints
	 *            -collection of location points, try find a bounded box
	 */
	public void setLocationPoints(ArrayList<LocationPointData> _locationPoints) {
		synchronized (locker) {
			pointOffsets.clear();
			// The last point is the origin of every offset, so the list must hold at least one
			// point. Offsets are in meters. East is positive x, and north is negative y because
			// screen y grows downward.
			double latLast = _locationPoints.get(_locationPoints.size() - 1).latitude;
			double lonLast = _locationPoints.get(_locationPoints.size() - 1).longitude;
			double height = _locationPoints.get(_locationPoints.size() - 1).height;
			for (int i = 0; i < _locationPoints.size() - 1; i++) {
				LogicPoint point = new LogicPoint();

				double latRef = _locationPoints.get(i).latitude;
				double lonRef = _locationPoints.get(i).longitude;
				double height1 = _locationPoints.get(i).height;
				// The east-west distance is measured along the last point's latitude, and the sign
				// comes from comparing longitudes. A point east of the last point gets a positive
				// x.
				double xDiff = Utility.GetDistanceBetweenPoints(latLast, lonLast,
						0, latLast, lonRef, 0);
				if (lonRef < lonLast)
					xDiff *= -1;
				// The north-south distance is measured along the last point's longitude. A point
				// north of the last point gets a negative y, since it is drawn higher on screen.
				double yDiff = Utility.GetDistanceBetweenPoints(latLast, lonLast,
						0, latRef, lonLast, 0);
				if (latRef > latLast)
					yDiff *= -1;

				point.setX(xDiff);
				point.setY(yDiff);

				pointOffsets.add(point);
			}
			// After this loop, pointOffsets has size-1 entries and index i matches locationPoints
			// index i. The last location point has no offset entry because it is the origin.
			locationPoints.clear();
			for (int i = 0; i < _locationPoints.size(); i++) {
				locationPoints.add(_locationPoints.get(i));
			}

			// This must run after locationPoints is refilled, because normaliseZoom reads the new
			// bounds from it.
			normaliseZoom();
			resetOffsets();
		}
	}

	/**
	 * Normalize zoom function
	 * 
	 */
	private void normaliseZoom() {
		// This does nothing for a single point, because pointOffsets is empty then. The previous
		// zoom is kept.
		if (pointOffsets.size() > 0) {
			ArrayList<LogicPoint> points = new ArrayList<LogicPoint>();
			points.add(new LogicPoint(0, 0, 0));
			for (int i = pointOffsets.size() - 1; i >= 0; i--) {
				double xS = pointOffsets.get(i).getX();
				double yS = pointOffsets.get(i).getY();
				points.add(new LogicPoint(xS, yS, 0));
			}

			double minLat = locationPoints.get(0).latitude;
			double maxLat = locationPoints.get(0).latitude;
			double minLon = locationPoints.get(0).longitude;
			double maxLon = locationPoints.get(0).longitude;

			for (int i = 1, size = locationPoints.size(); i < size; i++) {
				if (locationPoints.get(i).latitude < minLat) {
					minLat = locationPoints.get(i).latitude;
				}
				if (locationPoints.get(i).latitude > maxLat) {
					maxLat = locationPoints.get(i).latitude;
				}
				if (locationPoints.get(i).longitude < minLon) {
					minLon = locationPoints.get(i).longitude;
				}
				if (locationPoints.get(i).longitude > maxLon) {
					maxLon = locationPoints.get(i).longitude;
				}
			}

			// The diagonal of the lat/lon bounding box, in meters, is fitted into 130*density
			// pixels. Example: a 1300 m diagonal at density 2 gives 260 / 1300 = 0.2 pixels per
			// meter.
			double perimeter = Utility.GetDistanceBetweenPoints((float) minLat,
					(float) minLon, 0, (float) maxLat, (float) maxLon, 0);

			// Boxes wider than 50 km are treated as 50 km, so very spread-out sets still get a
			// usable zoom. At density 1 this gives 0.0026 pixels per meter.
			if (perimeter > 50000) {
				perimeter = 50000;
			}

			pixelsPerMeter = (130 * density) / perimeter;
			if (pixelsPerMeter < 0.00001) {
				pixelsPerMeter = 0.00001;
			}

		}
	}

	/**
	 * Sets whether to navigate user to nearest location place
	 * 
	 * @param value
	 *            -true to navigate from current location to nearest waypoint
	 */
	public void setNavigateUser(boolean value) {
		// The pan is reset so the user is centred. Enabling navigation arms the automatic zoom-in
		// run in drawPoints.
		navigateUser = value;
		resetOffsets();

		if (navigateUser) {
			navigationBegin = true;
			navigationBeginCounter = 0;
		}
	}

	/**
	 * Indicates whether we try to navigate user to nearest waypoint
	 * 
	 * @return true if we indicate user to nearest waypoint
	 */
	public boolean isNavigateUser() {
		return navigateUser;
	}

	/**
	 * Setups whether directions to all WayPoints are shown
	 * 
	 * @param value
	 *            -true if show all waypoints, false otherwise
	 */
	public void setShowAllDirections(boolean value) {
		// Same as setNavigateUser: recentres the pan and arms the automatic zoom-in run.
		showAllDirections = value;
		resetOffsets();

		if (showAllDirections) {
			navigationBegin = true;
			navigationBeginCounter = 0;
		}
	}

	/**
	 * Indicated whether the direction to all WayPoints are shown
	 * 
	 * @return true if all points are shown, false otherwise
	 */
	public boolean isShowingAllDirections() {
		return showAllDirections;
	}

	/**
	 * Density is re-read, and paints are built before the thread starts, because every frame uses
	 * them. Each surface creation starts a new render thread.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		density = getResources().getDisplayMetrics().density;
		if (density < 1) {
			density = 1.0f;
		}

		initPaintings(); // initialise all paintings, fonts and shaders

		panelThread = new PanelThread();
		panelThread.setThreadRunning(true);
		panelThread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		dispose();
	}

	/**
	 * Disposes all used in this object resources.
	 */
	public void dispose() {
		boolean retry = true;
		panelThread.setThreadRunning(false); // stop thread painting the screen
		while (retry) {
			try {
				panelThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Initialize screen parameters, such as size and locations of different
	 * elements in painting.
	 * 
	 * @param width
	 *            -width of the view on the screen
	 * @param height
	 *            -height of the view on the screen
	 */
	private void initScreenParameters(int width, int height) {
		// The right column starts where the widest expected value, "Accuracy: 125 m", still fits.
		// The panel is three text lines plus padding; at density 2 that is 3 * 28 + 28 = 112 px.
		screenWidth = width;
		screenHeight = height;

		Paint paint = new Paint();
		paint.setTextSize(density * gpsDataSize);
		rightGPStextXPosition = screenWidth
				- paint.measureText("Accuracy: 125 m") - 5 * density;
		upperMenuHeight = paint.getTextSize() * 3 + 14 * density;

		// buttons locations
		zoomOutX = (int) (70 * density);
		zoomInX = (int) (140 * density);
	}

	/**
	 * This method is called when some paramaters are changed within view such
	 * as: width, height etc. it is usually very often called method
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		initScreenParameters(width, height);
	}

	/**
	 * This is where all the drawings takes place
	 */
	public void onDraw(Canvas canvas) {
		// Falls back to the view size when no surfaceChanged call has set the screen size yet.
		if (screenWidth == -1) {
			initScreenParameters(getWidth(), getHeight());
		}

		canvas.drawColor(Color.rgb(255, 255, 255));

		// main drawings
		synchronized (locker) {
			try {
				drawPoints(canvas);
				drawNotifications(canvas);

				// Draw ui parameters last on the canvas.
				drawParameters(canvas);

			} catch (Exception e) {
				Log.w("GPS explorer", "Unable to draw map", e);
			}

		}
	}

	private void initPaintings() {
		dp_paintUpperPanelBackground = new Paint();
		dp_paintUpperPanelBackground.setColor(Color.argb(230, 1, 1, 1));
		dp_paintUpperPanelBackground.setStyle(Paint.Style.FILL);

		// GPS data painting
		dp_paintGpsData = new Paint();
		dp_paintGpsData.setColor(Color.argb(255, 220, 255, 255));
		dp_paintGpsData.setAntiAlias(true);
		dp_paintGpsData.setTextSize(gpsDataSize * density);

		// COMPAS drawing
		dp_paintCompasRed = new Paint();
		dp_paintCompasRed.setAntiAlias(true);
		dp_paintCompasRed.setColor(Color.argb(255, 250, 80, 50));

		dp_paintCompasBlue = new Paint();
		dp_paintCompasBlue.setAntiAlias(true);
		dp_paintCompasBlue.setColor(Color.argb(255, 50, 80, 250));

		// Location name painting
		dp_paint5 = new Paint();
		dp_paint5.setColor(Color.argb(255, 255, 255, 190));
		dp_paint5.setTextSize(12 * density);
		dp_paint5.setAntiAlias(true);

		// Location desc painting
		dp_paint6 = new Paint();
		dp_paint6.setColor(Color.argb(255, 255, 255, 210));
		dp_paint6.setTextSize(10 * density);
		dp_paint6.setAntiAlias(true);

		// Zoom scale painting
		dp_paintZoomScale = new Paint();
		dp_paintZoomScale.setColor(Color.argb(255, 0, 0, 0));
		dp_paintZoomScale.setTextSize(11 * density);
		dp_paintZoomScale.setAntiAlias(true);

		// Background painting
		dp_paint8 = new Paint();
		dp_paint8.setColor(Color.argb(220, 25, 25, 25));
		dp_paint8.setStyle(Paint.Style.FILL);

		// Zoom in, zoom out paintings
		dp_paint_Zoom = new Paint();
		dp_paint_Zoom.setColor(Color.argb(180, 255, 255, 255));

		// Refresh button painting
		dp_paint_Refresh = new Paint();
		dp_paint_Refresh.setColor(Color.argb(220, 255, 255, 255));

		paintTextDistance = new Paint();
		paintTextDistance.setColor(Color.argb(255, 255, 255, 210));
		paintTextDistance.setAntiAlias(true);
		paintTextDistance.setTextSize(16 * density);
		paintTextDistance.setTypeface(Typeface.DEFAULT_BOLD);

		paintTextDistance2 = new Paint();
		paintTextDistance2.setColor(Color.argb(255, 10, 110, 90));
		paintTextDistance2.setAntiAlias(true);
		paintTextDistance2.setTextSize(28 * density);
		paintTextDistance2.setTypeface(Typeface.DEFAULT_BOLD);

		paintAltDiff = new Paint();
		paintAltDiff.setColor(Color.argb(255, 200, 50, 50));
		paintAltDiff.setAntiAlias(true);
		paintAltDiff.setTextSize(15 * density);
		paintAltDiff.setTypeface(Typeface.DEFAULT_BOLD);

		paintRedPoint = new Paint();
		paintRedPoint.setAntiAlias(true);
		paintRedPoint.setColor(Color.argb(240, 255, 80, 50));

		paintNavigate = new Paint();
		paintNavigate.setColor(Color.argb(230, 0, 150, 20));
		paintNavigate.setStyle(Paint.Style.STROKE);
		paintNavigate.setAntiAlias(true);
		paintNavigate.setStrokeWidth(4 * density);
		DashPathEffect dashPath = new DashPathEffect(new float[] { 5 * density,
				5 * density }, 1);
		paintNavigate.setPathEffect(dashPath);

		paintShowDirections = new Paint();
		paintShowDirections.setColor(Color.argb(240, 55, 55, 10));
		paintShowDirections.setStyle(Paint.Style.STROKE);
		paintShowDirections.setAntiAlias(true);
		paintShowDirections.setStrokeWidth(2 * density);
		paintShowDirections.setPathEffect(dashPath);

		paintStrokeCircle = new Paint();
		paintStrokeCircle.setColor(Color.rgb(0, 0, 0));
		paintStrokeCircle.setStyle(Paint.Style.STROKE);
		paintStrokeCircle.setAntiAlias(true);

		paintLocationName = new Paint();
		paintLocationName.setColor(Color.rgb(255, 255, 255));
		paintLocationName.setAntiAlias(true);
		paintLocationName.setTextSize(13 * density);

		paintLocationInfo = new Paint();
		paintLocationInfo.setAntiAlias(true);
		paintLocationInfo.setColor(Color.argb(255, 250, 250, 130));
		paintLocationInfo.setTextSize(13 * density);

		paintSateliteCountText = new Paint();
		paintSateliteCountText.setColor(Color.rgb(0, 0, 0));
		paintSateliteCountText.setAntiAlias(true);
		paintSateliteCountText.setTextSize(16 * density);
		paintSateliteCountText.setTypeface(Typeface.DEFAULT_BOLD);
		paintSateliteCountText.setTextAlign(Paint.Align.RIGHT);
	}

	/**
	 * Draws all paramaters (GPS data, compas, zoom scale and buttons).
	 * 
	 * @param canvas
	 *            - surface to draw paramaters (points, leteres, buttons etc)
	 */
	private void drawParameters(Canvas canvas) {

		// draw upper panel background
		canvas.drawRect(0, 0, screenWidth, upperMenuHeight,
				dp_paintUpperPanelBackground);

		float[] sValues = activity.getSensorValues();

		// draw GPS data on the screen
		if (location == null || activity.lastGpsStatus != 2) {
			float currentY = dp_paintGpsData.getTextSize() + 2;
			canvas.drawText("Lat: -", 2, currentY, dp_paintGpsData);
			currentY += dp_paintGpsData.getTextSize() + 3;
			canvas.drawText("Lon: -", 2, currentY, dp_paintGpsData);
			currentY += dp_paintGpsData.getTextSize() + 3;
			canvas.drawText("Speed: -", 2, currentY, dp_paintGpsData);

			currentY = dp_paintGpsData.getTextSize() + 2;
			canvas.drawText("Height: -", rightGPStextXPosition, currentY,
					dp_paintGpsData);
			currentY += dp_paintGpsData.getTextSize() + 3;
			canvas.drawText("Accuracy: -", rightGPStextXPosition, currentY,
					dp_paintGpsData);
			currentY += dp_paintGpsData.getTextSize() + 3;
			if (sValues != null) {
				canvas.drawText("Azimuth: " + (int) sValues[0] + "°",
						rightGPStextXPosition, currentY, dp_paintGpsData);
			} else {
				canvas.drawText("Azimuth: -", rightGPStextXPosition, currentY,
						dp_paintGpsData);
			}

		} else {

			String lat = Location.convert(location.getLatitude(),
					Location.FORMAT_SECONDS);
			String lon = Location.convert(location.getLongitude(),
					Location.FORMAT_SECONDS);

			// Coordinates are cut to 13 characters so the left column keeps its width.
			if (lat.length() > 13) {
				lat = lat.substring(0, 13);
			}

			if (lon.length() > 13) {
				lon = lon.substring(0, 13);
			}

			float currentY = dp_paintGpsData.getTextSize() + 2;
			canvas.drawText("Lat: " + lat, 2, currentY, dp_paintGpsData);
			currentY += dp_paintGpsData.getTextSize() + 3;
			canvas.drawText("Lon: " + lon, 2, currentY, dp_paintGpsData);
			currentY += dp_paintGpsData.getTextSize() + 3;
			// Speed is in m/s; times 3.6 gives km/h, so 5 m/s shows as 18 km/h.
			canvas.drawText("Speed: "
					+ Utility.roundTwoDecimals(location.getSpeed() * 3.6)
					+ " km/h", 2, currentY, dp_paintGpsData);

			currentY = dp_paintGpsData.getTextSize() + 2;
			canvas.drawText("Height: " + (int) location.getAltitude() + " m",
					rightGPStextXPosition, currentY, dp_paintGpsData);
			currentY += dp_paintGpsData.getTextSize() + 3;
			canvas.drawText("Accuracy: " + (int) location.getAccuracy() + " m",
					rightGPStextXPosition, currentY, dp_paintGpsData);
			currentY += dp_paintGpsData.getTextSize() + 3;
			// GPS bearing is trusted only when it is nonzero and the speed reaches
			// ApplicationSettings.speedLimitBearing. Below that, the sensor azimuth is preferred.
			if (location.getBearing() != 0
					&& location.getSpeed() >= ApplicationSettings.speedLimitBearing) {
				canvas.drawText("Azimuth: " + (int) location.getBearing() + "°",
						rightGPStextXPosition, currentY, dp_paintGpsData);
			} else {
				if (sValues != null) {
					canvas.drawText("Azimuth: " + (int) sValues[0] + "°",
							rightGPStextXPosition, currentY, dp_paintGpsData);
				} else if (location.getBearing() != 0) {
					canvas.drawText("Azimuth: " + (int) location.getBearing()
							+ "°", rightGPStextXPosition, currentY,
							dp_paintGpsData);
				} else {
					canvas.drawText("Azimuth: -", rightGPStextXPosition,
							currentY, dp_paintGpsData);
				}
			}

		}

		// draw compas with north (red) - south (blue) on the screen
		double rad = 0;
		// The compass shows magnetic azimuth plus declination, plus 90° in landscape. The canvas
		// is turned by the negative angle so the red triangle points north.
		if (sValues != null) {
			rad = sValues[0] * Math.PI / 180;

			rad += declination * Math.PI / 180;

			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rad += Math.PI / 2;
			}
		}

		float cX = screenWidth / 2;
		float cY1 = 25 * density;
		float compasWidth = 5 * density;
		float compasHeight = 20 * density;
		float t1_x1 = cX, t1_y1 = cY1 - compasHeight;
		float t1_x2 = cX - compasWidth, t1_y2 = cY1;
		float t1_x3 = cX + compasWidth, t1_y3 = cY1;
		float t2_x1 = cX - compasWidth, t2_y1 = cY1;
		float t2_x2 = cX, t2_y2 = cY1 + compasHeight;
		float t2_x3 = cX + compasWidth, t2_y3 = cY1;

		canvas.save();
		canvas.rotate((float) (-rad * 180 / Math.PI), cX, cY1);

		Path path1 = new Path();
		path1.moveTo(t1_x1, t1_y1);
		path1.lineTo(t1_x2, t1_y2);
		path1.lineTo(t1_x3, t1_y3);
		path1.close();
		canvas.drawPath(path1, dp_paintCompasRed);

		Path path2 = new Path();
		path2.moveTo(t2_x1, t2_y1);
		path2.lineTo(t2_x2, t2_y2);
		path2.lineTo(t2_x3, t2_y3);
		path2.close();
		canvas.drawPath(path2, dp_paintCompasBlue);

		canvas.restore();

		// draw zoom scale
		float legendWidth = 45 * density;
		float x1 = 5;
		float y1 = screenHeight - 10 * density;
		float x2 = x1 + legendWidth;
		float y2 = y1;
		float diffY = 2 * density;
		canvas.drawLine(x1, y1, x2, y2, dp_paintZoomScale);
		canvas.drawLine(x1, y1, x1, y1 - diffY, dp_paintZoomScale);
		canvas.drawLine(x2, y2, x2, y2 - diffY, dp_paintZoomScale);

		// The scale bar's real length is 45*density pixels converted to meters. Example: 0.2
		// pixels per meter at density 2 gives 90 px, or 450 m.
		double meterPerPixel = 1.0 / pixelsPerMeter;
		double meters = meterPerPixel * legendWidth;

		if (meters < 1000) {
			canvas.drawText((int) meters + " m", x1 + 2,
					screenHeight - 14 * density, dp_paintZoomScale);
		} else {
			// From 1 km up, the length is cut to whole tens of meters, and above 4 km to whole
			// kilometers. So 2347.8 prints as 2.34 km and 5678 as 5.0 km.
			meters = (int) meters;
			meters = meters - (meters % 10);
			if (meters > 4000) {
				meters = ((int) (meters / 1000)) * 1000;
			}

			canvas.drawText(meters / 1000 + " km", x1 + 2, screenHeight - 14
					* density, dp_paintZoomScale);
		}

		// zoom in - zoom out buttons, draw them on the bottom
		if (isZoomOutPressed) {
			canvas.drawBitmap(img_zoom_out, zoomOutX, screenHeight
					- img_zoom_out.getHeight() - 10, null);
		} else {
			canvas.drawBitmap(img_zoom_out, zoomOutX, screenHeight
					- img_zoom_out.getHeight() - 10, dp_paint_Zoom);
		}

		if (isZoomInPressed) {
			canvas.drawBitmap(img_zoom_in, zoomInX, screenHeight
					- img_zoom_in.getHeight() - 10, null);
		} else {
			canvas.drawBitmap(img_zoom_in, zoomInX, screenHeight
					- img_zoom_in.getHeight() - 10, dp_paint_Zoom);
		}

		// refresh button draw
		int offset = (int) (10 * density);
		if (isRefreshPressed) {
			canvas.drawBitmap(img_Refresh,
					screenWidth - img_Refresh.getWidth() - offset, screenHeight
							- img_Refresh.getHeight() - offset, null);
		} else {
			canvas.drawBitmap(img_Refresh,
					screenWidth - img_Refresh.getWidth() - offset, screenHeight
							- img_Refresh.getHeight() - offset, dp_paint_Refresh);
		}

	}

	/**
	 * Simply draw text on the canvas surface
	 * 
	 * @param canvas
	 *            -surface
	 * @param text
	 *            -text to be drawn
	 * @param locX
	 *            -x position
	 * @param locY
	 *            -y position
	 * @param paintText
	 *            -painting mode
	 * @param paintBackground
	 */
	private void drawSingleLineText(Canvas canvas, String text, float locX,
			float locY, Paint paintText, Paint paintBackground) {

		// The background box sits around the text baseline, padded by density-scaled margins. The
		// shader is cleared afterwards so the shared background paint carries no gradient into
		// later fills.
		float rectHeight = paintText.getTextSize() + 6 * density;
		float rectWidth = paintText.measureText(text) + 8 * density;
		float rectX = locX - 4 * density;
		float rectY = (locY) - paintText.getTextSize() - 2 * density + 1;

		Shader shader = new LinearGradient(locX - 4, rectY, locX - 4, rectY
				+ rectHeight, Color.argb(255, 0, 0, 0), Color.argb(255, 70, 70,
				70), Shader.TileMode.MIRROR);
		paintBackground.setShader(shader);

		canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight,
				paintBackground);
		canvas.drawText(text, locX, locY, paintText);

		paintBackground.setShader(null);

	}

	/**
	 * Draw point information on location (locX , locY) on canvas surface.
	 * Two types of information are displayed: short information (location
	 * name and camera icon if the point has an image) or large information
	 * (when showFullInfo==true) which shows: location name, distance to user
	 * location, height information and thumbnail on the top.
	 * 
	 * @param canvas
	 *            surface to be drawn
	 * @param locX
	 *            x coordinate on the surface
	 * @param locY
	 *            y coordinate on the surface
	 * @param locPoint
	 *            location point
	 * @param showFullInfo
	 *            whether the only short or large information must be displayed
	 */
	private void drawPointInfo(Canvas canvas, float locX, float locY,
			LocationPointData locPoint, boolean showFullInfo) {
		canvas.drawCircle(locX, locY, 4, paintStrokeCircle);
		canvas.drawBitmap(img_Flag, locX - 5, locY - img_Flag.getHeight(), null);

		if (!showFullInfo) {
			String locName = locPoint.locationName; // location name;
			// Names over 16 characters are shown as their first 15 characters plus "..".
			if (locName.length() > 16) {
				locName = locName.substring(0, 15) + "..";
			}

			float rectHeight = paintLocationName.getTextSize() + 6 * density;
			float rectWidth = paintLocationName.measureText(locName) + 8
					* density;
			float rectY = locY - img_Flag.getHeight() - rectHeight;
			float rectX = locX - 3 * density;

			Shader shader = new LinearGradient(rectX, rectY, rectX, rectY
					+ rectHeight, Color.argb(255, 10, 10, 10), Color.argb(255,
					80, 80, 80), Shader.TileMode.MIRROR);
			// dp_paint8 is shared by several draw paths, so its gradient is removed after each
			// use.
			dp_paint8.setShader(shader);
			canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight,
					dp_paint8);

			canvas.drawText(locName, rectX + 4 * density, rectY + 2 * density
					+ paintLocationName.getTextSize(), paintLocationName);

			if (locPoint.imagePath != null && locPoint.imagePath.length() > 0) {
				canvas.drawBitmap(img_Captured, locX - 15, rectY
						- img_Captured.getHeight() + 15, null);
			}
			dp_paint8.setShader(null);

		} else {
			String str = "Height: " + (int) locPoint.height + " m";
			float rectHeight = paintLocationInfo.getTextSize() * 2
					+ paintLocationName.getTextSize() + 12 * density;
			float rectWidth = paintLocationName
					.measureText(locPoint.locationName);
			rectWidth = Math.max(rectWidth, paintLocationInfo.measureText(str));

			String strDistance;
			if (location != null) {
				float dist = (float) Utility.GetDistanceBetweenPoints(
						locPoint.latitude, locPoint.longitude, 0,
						location.getLatitude(), location.getLongitude(), 0);
				if (dist < 1000) {
					strDistance = "Distance: " + (int) (dist) + " m";
				} else {
					strDistance = "Distance: "
							+ Utility.roundTwoDecimals(dist / 1000) + " km";
				}
			} else {
				strDistance = "Distance: -";
			}

			rectWidth = Math.max(rectWidth,
					paintLocationName.measureText(strDistance));
			rectWidth += 8 * density;

			float rectX = locX - 4 * density;
			float rectY = locY - img_Flag.getHeight() - rectHeight;
			Shader shader = new LinearGradient(rectX, rectY, rectX, rectY
					+ rectHeight, Color.argb(255, 0, 0, 0), Color.argb(255, 70,
					70, 70), Shader.TileMode.MIRROR);
			dp_paint8.setShader(shader);
			canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight,
					dp_paint8);
			dp_paint8.setShader(null);

			float textY = rectY + paintLocationName.getTextSize() + 1 * density;
			canvas.drawText(locPoint.locationName, locX, textY,
					paintLocationName);

			textY += paintLocationInfo.getTextSize() + 3 * density;
			canvas.drawText(strDistance, locX, textY, paintLocationInfo);

			textY += paintLocationInfo.getTextSize() + 3 * density;
			canvas.drawText(str, locX, textY, paintLocationInfo);

			if (locPoint.tmpImage != null) {
				canvas.drawBitmap(locPoint.tmpImage, rectX + 2,
						rectY - locPoint.tmpImage.getHeight() - 2, null);
			}
		}

		// In show-all-directions mode, the distance from the user is drawn left of the flag.
		if (showAllDirections && location != null) {
			float dist = (float) Utility.GetDistanceBetweenPoints(
					locPoint.latitude, locPoint.longitude, 0,
					location.getLatitude(), location.getLongitude(), 0);
			String strDist;
			if (dist < 1000) {
				strDist = (int) dist + " m";
			} else {
				strDist = Utility.roundTwoDecimals(dist / 1000.0) + " km";
			}

			float textLen = dp_paint6.measureText(strDist);
			drawSingleLineText(canvas, strDist, locX - textLen - 9 * density,
					(locY) - img_Flag.getHeight() - 7 * density, dp_paint6,
					dp_paint8);
		}
	}

	/**
	 * Re-set offsets to default values
	 */
	public void resetOffsets() {
		xOffset = 0;
		yOffset = 0;
	}

	private void drawNotifications(Canvas canvas) {
		if (activity.lastGpsStatus == 2) {
			canvas.drawBitmap(img_Satellite_Ray, screenWidth
					- img_Satellite_Ray.getWidth(), upperMenuHeight + 5, null);
		} else {
			// Without the ray icon, the satellite icon is skipped on ticks 2 and 3 of every 10,
			// which makes it blink.
			if (notificationCounter != 2 && notificationCounter != 3)
				canvas.drawBitmap(img_Satellite, screenWidth
						- img_Satellite.getWidth(), upperMenuHeight + 5, null);
		}

		if (activity.totalSatCount > 0) {
			String strSats = activity.totalSatCount + "";
			canvas.drawText(strSats, (int)(screenWidth - 7*density), (int)(upperMenuHeight + img_Satellite_Ray.getHeight() + 5+ 15*density), paintSateliteCountText);
		}
	}

	/**
	 * Screen centre plus the pan offset is where the user is drawn in navigation modes.
	 * currentX/currentY then becomes the screen position of the last location point, which is the
	 * origin of pointOffsets. Without a location, or outside those modes, the last point sits at
	 * the centre.
	 */
	private void drawPoints(Canvas canvas) {
		double xC = xOffset + (screenWidth / 2);
		double yC = yOffset + (screenHeight / 2);
		// Map points are rotated by -currentAngle about (xC, yC) with the standard 2D rotation, so
		// the heading direction points up.
		double cosinusResult = Math.cos(-currentAngle);
		double sinusResult = Math.sin(-currentAngle);

		double currentX = xC;
		double currentY = yC;

		if (locationPoints.size() > 0 && location != null) {
			double lat_UserLocation = location.getLatitude();
			double lon_UserLocation = location.getLongitude();
			@SuppressWarnings("unused")
			double alt_UserLocation = location.getAltitude();

			double x1, x2, y1, y2, x11, x21, y11, y21;
			ArrayList<LogicPoint> points;
			if (showAllDirections) {
				// draw line to last point
				double latLast = locationPoints.get(locationPoints.size() - 1).latitude;
				double lonLast = locationPoints.get(locationPoints.size() - 1).longitude;
				double height = locationPoints.get(locationPoints.size() - 1).height;
				double xDiffLast = Utility.GetDistanceBetweenPoints(
						lat_UserLocation, lon_UserLocation, 0,
						lat_UserLocation, lonLast, 0);
				if (lonLast < lon_UserLocation)
					xDiffLast *= -1;
				double yDiffLast = Utility.GetDistanceBetweenPoints(
						lat_UserLocation, lon_UserLocation, 0, latLast,
						lon_UserLocation, 0);
				if (latLast > lat_UserLocation)
					yDiffLast *= -1;

				x1 = currentX;
				y1 = currentY;
				x2 = x1 + pixelsPerMeter * xDiffLast;
				y2 = y1 + pixelsPerMeter * yDiffLast;

				if (autoRotate) {
					double tempX = x2;
					x2 = (float) ((x2 - xC) * cosinusResult + xC
							- (y2 - yC) * sinusResult);
					y2 = (float) ((tempX - xC) * sinusResult + yC + (y2 - yC)
							* cosinusResult);
				}

				// The line is clipped to the screen. The clipped ends are used only when
				// normaliseLine returns exactly two points; otherwise the unclipped ends are
				// drawn.
				points = Utility.normaliseLine(x1, y1, x2, y2, screenWidth,
						screenHeight);

				if (points.size() == 2) {
					x1 = points.get(0).getX();
					y1 = points.get(0).getY();
					x2 = points.get(1).getX();
					y2 = points.get(1).getY();
				}
				canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2,
						paintShowDirections);

				for (int i = 0; i < pointOffsets.size(); i++) {
					// The offset from the user to point i is the user-to-last offset plus the
					// last-to-point offset.
					double _xDiff = pointOffsets.get(i).getX() + xDiffLast;
					double _yDiff = pointOffsets.get(i).getY() + yDiffLast;

					x11 = currentX;
					y11 = currentY;
					x21 = x11 + pixelsPerMeter * _xDiff;
					y21 = y11 + pixelsPerMeter * _yDiff;

					if (autoRotate && (navigateUser || showAllDirections)) {
						double tempX = x21;
						x21 = (float) ((x21 - xC) * cosinusResult + xC
								- (y21 - yC) * sinusResult);
						y21 = (float) ((tempX - xC) * sinusResult + yC
								+ (y21 - yC) * cosinusResult);
					}

					points = Utility.normaliseLine(x11, y11, x21, y21,
							screenWidth, screenHeight);

					if (points.size() == 2) {
						x11 = points.get(0).getX();
						y11 = points.get(0).getY();
						x21 = points.get(1).getX();
						y21 = points.get(1).getY();
					}

					canvas.drawLine((float) x11, (float) y11, (float) x21,
							(float) y21, paintShowDirections);
				}
			}

			if (navigateUser) {
				// A minDistance of -1 means no closest point has been computed yet. findMinDist
				// sets closestPoint here, before it is dereferenced below.
				if (minDistance == -1) {
					findMinDist(location);
				}

				double latLast = locationPoints.get(locationPoints.size() - 1).latitude;
				double lonLast = locationPoints.get(locationPoints.size() - 1).longitude;
				double height = locationPoints.get(locationPoints.size() - 1).height;
				double xDiffLast = Utility.GetDistanceBetweenPoints(
						lat_UserLocation, lon_UserLocation, 0,
						lat_UserLocation, lonLast, 0);
				if (lonLast < lon_UserLocation)
					xDiffLast *= -1;
				double yDiffLast = Utility.GetDistanceBetweenPoints(
						lat_UserLocation, lon_UserLocation, 0, latLast,
						lon_UserLocation, 0);
				if (latLast > lat_UserLocation)
					yDiffLast *= -1;

				// The closest point is first placed relative to the last point, then shifted by
				// the user-to-last offset, matching how every other point is placed.
				double _lat_Ref = closestPoint.latitude;
				double _lon_Ref = closestPoint.longitude;
				double height1 = closestPoint.height;
				double _xDiff = Utility.GetDistanceBetweenPoints(latLast,
						lonLast, 0, latLast, _lon_Ref, 0);
				if (_lon_Ref < lonLast)
					_xDiff *= -1;
				double _yDiff = Utility.GetDistanceBetweenPoints(latLast,
						lonLast, 0, _lat_Ref, lonLast, 0);
				if (_lat_Ref > latLast)
					_yDiff *= -1;

				x1 = currentX;
				y1 = currentY;
				x2 = x1 + (xDiffLast + _xDiff) * pixelsPerMeter;
				y2 = y1 + (yDiffLast + _yDiff) * pixelsPerMeter;

				if (autoRotate) {
					double tempX = x2;
					x2 = (float) ((x2 - xC) * cosinusResult + xC
							- (y2 - yC) * sinusResult);
					y2 = (float) ((tempX - xC) * sinusResult + yC + (y2 - yC)
							* cosinusResult);
				}

				points = Utility.normaliseLine(x1, y1, x2, y2, screenWidth,
						screenHeight);

				if (points.size() == 2) {
					x1 = points.get(0).getX();
					y1 = points.get(0).getY();
					x2 = points.get(1).getX();
					y2 = points.get(1).getY();
				}
				canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2,
						paintNavigate);

				if (minDistance >= 0) {
					String strDist;
					if (minDistance < 1000) {
						strDist = (int) minDistance + " m";
					} else {
						strDist = Utility.roundTwoDecimals(minDistance / 1000)
								+ " km";
					}
					// Within 3 m the distance label, the arrow and the automatic zoom are all
					// skipped. The altitude line is still drawn.
					if (minDistance >= 3) {
						drawSingleLineText(canvas, strDist, (float) xC,
								(float) yC - 16 * density, paintTextDistance,
								dp_paint8);

						// draw small arrow on this line
						int distPix = (int) Math.sqrt(((x2 - x1) * (x2 - x1))
								+ ((y2 - y1) * (y2 - y1)));
						// The arrow is drawn only on lines longer than 40*density pixels. The
						// bitmap points up, hence the +π/2.
						if (distPix > 40 * density) {
							canvas.save();
							// A vertical line divides by zero and gives ±Infinity, and atan turns
							// that into ±π/2. atan covers only half a turn, so the +π below
							// restores direction when the line runs leftward.
							double atan = (double) (y2 - y1) / (double) (x2 - x1);
							double angle = Math.atan(atan) + Math.PI / 2;

							if (x1 > x2) {
								angle += Math.PI;
							}

							canvas.rotate(
									(float) (180 * (angle) / Math.PI),
									(float) (currentX),
									(float) (currentY)
									);

							// arrowAlter (0 to 9) shifts the arrow along the rotated axis to
							// animate it.
							canvas.drawBitmap(img_Arrow, (float) (currentX) + 2,
									(float) (arrowAlter) + (float) (currentY)
											- img_Location_Indicator0.getHeight() / 2
											- img_Arrow.getHeight()
											- 10 * density,
									paintShowDirections);

							canvas.restore();

						}

						// After navigation starts, zoomIn runs once per frame while the line is
						// shorter than 90*density pixels, at most 51 times (counter 0 to 50). Once
						// the line is long enough, or the budget is spent, auto zoom stops until
						// it is re-armed.
						if (distPix < 90 * density) {
							if (navigationBegin && navigationBeginCounter <= 50) {
								navigationBeginCounter++;
								zoomIn();
							} else {
								navigationBegin = false;
							}

						} else {
							navigationBegin = false;
						}

					}

					if (location != null && closestPoint != null) {
						// The altitude difference is user minus point, and the + sign is written
						// out when the user is higher.
						int diff = (int) (location.getAltitude() - closestPoint.height);
						String strAD;
						if (diff > 0) {
							strAD = "Altitude diff: +" + diff + " m";
						} else {
							strAD = "Altitude diff: " + diff + " m";
						}

						canvas.drawText(strAD, 5, upperMenuHeight
								+ paintAltDiff.getTextSize() + 5, paintAltDiff);

						canvas.drawText(strDist, 5, upperMenuHeight
								+ paintAltDiff.getTextSize()
								+ paintTextDistance2.getTextSize() + 10,
								paintTextDistance2);

					}
				}
			}

			// draw current position
			if (showAllDirections || navigateUser) {
				// notificationCounter 0–1, 2–3 and 4–5 select the first three indicator frames.
				// Values 6–9 show the last frame, so it is held longest.
				if (notificationCounter == 0 || notificationCounter == 1) {
					canvas.drawBitmap(img_Location_Indicator0,
							(float) xC - img_Location_Indicator0.getWidth() / 2,
							(float) yC - img_Location_Indicator0.getHeight()
									/ 2, null);
				} else if (notificationCounter == 2 || notificationCounter == 3) {
					canvas.drawBitmap(img_Location_Indicator1,
							(float) xC - img_Location_Indicator1.getWidth() / 2,
							(float) yC - img_Location_Indicator1.getHeight()
									/ 2, null);
				} else if (notificationCounter == 4 || notificationCounter == 5) {
					canvas.drawBitmap(img_Location_Indicator2,
							(float) xC - img_Location_Indicator2.getWidth() / 2,
							(float) yC - img_Location_Indicator2.getHeight()
									/ 2, null);
				} else {
					canvas.drawBitmap(img_Location_Indicator3,
							(float) xC - img_Location_Indicator3.getWidth() / 2,
							(float) yC - img_Location_Indicator3.getHeight()
									/ 2, null);
				}

				// shift the drawing origin from the user location to the
				// location at index size-1
				double lat_Ref = locationPoints.get(locationPoints.size() - 1).latitude;
				double lng_Ref = locationPoints.get(locationPoints.size() - 1).longitude;
				double height = locationPoints.get(locationPoints.size() - 1).height;
				double xDiff = Utility.GetDistanceBetweenPoints(
						lat_UserLocation, lon_UserLocation, 0,
						lat_UserLocation, lng_Ref, 0);
				if (lng_Ref < lon_UserLocation)
					xDiff *= -1;
				double yDiff = Utility.GetDistanceBetweenPoints(
						lat_UserLocation, lon_UserLocation, 0, lat_Ref,
						lon_UserLocation, 0);
				if (lat_Ref > lat_UserLocation)
					yDiff *= -1;
				currentX = currentX + pixelsPerMeter * xDiff;
				currentY = currentY + pixelsPerMeter * yDiff;

			}
		}

		// draw the last location point
		int numOfPointOffsets = pointOffsets.size();
		double x = (currentX);
		double y = (currentY);
		// The same rotation is applied only in navigation modes. Outside them, the thread keeps
		// currentAngle at 0.
		if (autoRotate && (navigateUser || showAllDirections)) {
			double tempX = x;
			x = (float) ((x - xC) * cosinusResult + xC - (y - yC)
					* sinusResult);
			y = (float) ((tempX - xC) * sinusResult + yC + (y - yC)
					* cosinusResult);
		}

		boolean wasMarkerPressed = false;
		double pressedMarkerX = 0;
		double pressedMarkerY = 0;
		LocationPointData lpdPressedMarker = null;

		if (Utility.isPointInside(x, y, screenWidth, screenHeight, -25, -25,
				-25, -25)) {
			// check if the marker is pressed
			if (isScreenPressed) {
				// Hit test: a marker counts as pressed if the pointer lies within 18*density
				// pixels of it on both axes. Only the first marker hit in this pass is taken.
				if (Math.abs(pointerX - x) <= 18 * density
						&& Math.abs(pointerY - y) <= 18 * density) {
					wasMarkerPressed = true;
					// Index numOfPointOffsets equals size-1, which is the last location point, the
					// one with no offset entry.
					lpdPressedMarker = locationPoints.get(numOfPointOffsets);
					pressedMarkerX = x;
					pressedMarkerY = y;
				}
			}

			if (!wasMarkerPressed) {
				drawPointInfo(canvas, (float) x, (float) y,
						locationPoints.get(numOfPointOffsets),
						showLocationFullInfo);
			}
		}

		// draw all locations around current point
		for (int i = 0; i < numOfPointOffsets; i++) {
			x = currentX + pointOffsets.get(i).getX() * pixelsPerMeter;
			y = currentY + pointOffsets.get(i).getY() * pixelsPerMeter;
			if (autoRotate && (navigateUser || showAllDirections)) {
				double tempX = x;
				x = (float) ((x - xC) * cosinusResult + xC - (y - yC)
						* sinusResult);
				y = (float) ((tempX - xC) * sinusResult + yC + (y - yC)
						* cosinusResult);
			}

			if (Utility.isPointInside(x, y, screenWidth, screenHeight, -25,
					-25, -25, -25)) {

				boolean isMarkerPressed = false;
				if (!wasMarkerPressed && isScreenPressed) {
					// check if the marker is pressed
					if (Math.abs(pointerX - x) <= 18 * density
							&& Math.abs(pointerY - y) <= 18 * density) {
						wasMarkerPressed = true;
						isMarkerPressed = true;
						lpdPressedMarker = locationPoints.get(i);
						pressedMarkerX = x;
						pressedMarkerY = y;
					}

				}

				if (!isMarkerPressed) {
					drawPointInfo(canvas, (float) x, (float) y,
							locationPoints.get(i), showLocationFullInfo);
				}
			}
		}

		// The pressed marker is drawn last, with full info, so it appears above every other
		// marker.
		if (wasMarkerPressed) {
			drawPointInfo(canvas, (float) pressedMarkerX,
					(float) pressedMarkerY, lpdPressedMarker, true);
		}

	}

	/**
	 * This is essential function for multi-touch and for getting pointers
	 * button mask
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// first check if multitouch was already initialised
		if (methodGetX == null || methodGetY == null
				|| methodGetPointerCount == null) {
			// map all motion event methods (using reflection) we use
			// in this code
			isMultyTouchEnambled = true;
			// getX(int), getY(int) and getPointerCount() are looked up by reflection. If the
			// lookup fails, all three stay null, and it is tried again on the next event.
			try {
				methodGetX = event.getClass().getMethod("getX",
						pointerSignature);
				methodGetY = event.getClass().getMethod("getY",
						pointerSignature);
				methodGetPointerCount = event.getClass().getMethod(
						"getPointerCount", pointerSignature2);

			} catch (NoSuchMethodException exception) {
				methodGetX = null;
				methodGetY = null;
				methodGetPointerCount = null;

			}

		}

		// Fallback path: only the primary pointer is tracked.
		if (methodGetX == null || methodGetY == null
				|| methodGetPointerCount == null) {
			// in case methodGetX and methodGetY are not initialised
			numberOfPointers = 1;
			PointF point = new PointF(event.getX(), event.getY());
			pointers[0] = point;
			pointerX = (int) event.getX();
			pointerY = (int) event.getY();

		} else {

			try {
				Object objPointerCount = methodGetPointerCount.invoke(event,
						pointerArgs2);
				int pointerCount = ((Integer) objPointerCount).intValue();
				numberOfPointers = pointerCount;

				for (int i = 0; i < pointerCount; i++) {
					pointerArgs[0] = i;
					Float objPointerX = (Float) methodGetX.invoke(event,
							pointerArgs);
					Float objPointerY = (Float) methodGetY.invoke(event,
							pointerArgs);

					PointF point = new PointF(objPointerX.floatValue(),
							objPointerY.floatValue());
					pointers[i] = point;
				}

				if (numberOfPointers > 0) {
					pointerX = (int) pointers[0].x;
					pointerY = (int) pointers[0].y;
				}

			} catch (InvocationTargetException exception) {
				Log.w("GPS explorer",
						"Unable to invoke motion event methods",
						exception);
			} catch (IllegalAccessException exception) {
				Log.w("GPS explorer",
						"Unable to invoke motion event methods",
						exception);
			} catch (Exception ex) {
				Log.w("GPS explorer",
						"Unable to invoke motion event methods", ex);
			}

		}

		// A pinch is a move with two or more pointers. A zoom step fires only when the spread has
		// changed by more than 9*density pixels since the last step (18 px at density 2). The
		// reference distance moves only when a step fires, so slow pinches add up.
		if (event.getAction() == MotionEvent.ACTION_MOVE
				&& isMultyTouchEnambled && numberOfPointers >= 2) {

			// check if we have pitch zoom
			float diffX = pointers[1].x - pointers[0].x;
			float diffY = pointers[1].y - pointers[0].y;
			float newDistance = (float) Math
					.sqrt(diffX * diffX + diffY * diffY);

			if (lastZoomPitchDistance != 0) {
				// check which gesture was done
				if (newDistance > lastZoomPitchDistance + 9 * density) {
					// we zoom in
					synchronized (locker) {
						zoomIn();
					}
					lastZoomPitchDistance = newDistance;
				} else if (newDistance < lastZoomPitchDistance - 9 * density) {
					// we zoom out
					synchronized (locker) {
						zoomOut();
					}
					lastZoomPitchDistance = newDistance;
				}
			} else {
				lastZoomPitchDistance = newDistance;
			}

			// Clearing lastX/lastY makes the first one-finger move after a pinch only record its
			// position, so the map does not jump.
			lastX = -1;
			lastY = -1;

		} else {
			lastZoomPitchDistance = 0;

			// Single-pointer handling runs under locker, because it changes the offsets and zoom
			// read by the render thread.
			synchronized (locker) {
				pointerX = (int) event.getX();
				pointerY = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// screen is pressed
					isScreenPressed = true;

					// check if zoom out pressed
					if (isZoomOutArea(pointerX, pointerY)) {
						// we need to enable zoom out pressed button mode
						repeatZoomStartCounter = 0;
						// A press on a zoom button zooms once right away. The render thread
						// repeats it while the button stays pressed.
						isZoomOutPressed = true;
						zoomOut();
					}

					// check if zoom in pressed
					if (isZoomInArea(pointerX, pointerY)) {
						// we need to enable zoom in pressed button mode
						repeatZoomStartCounter = 0;
						isZoomInPressed = true;
						zoomIn();
					}

					// check if refresh icon is pressed
					if (isRefreshIconPressed(pointerX, pointerY)) {
						isRefreshPressed = true;
						resetOffsets();

						// Refresh always recentres the pan. The zoom is re-fitted to the points
						// only outside navigation modes.
						if (!navigateUser && !showAllDirections) {
							// if not navigation mode, then we want to normalize
							// zoom otherwise we don't need this
							normaliseZoom();
						}
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// screen is actually not pressed
					isScreenPressed = false;

					repeatZoomStartCounter = 0;
					isZoomInPressed = false;
					isZoomOutPressed = false;
					isRefreshPressed = false;

					lastX = -1;
					lastY = -1;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// Sliding off a zoom button releases it, which stops the repeat.
					if (!isZoomOutArea(pointerX, pointerY)) {
						isZoomOutPressed = false;
					}

					if (!isZoomInArea(pointerX, pointerY)) {
						isZoomInPressed = false;
					}

					// The first move after a press only records the position. A drag that starts
					// on a button does not pan the map.
					if (lastX != -1) {
						if (!isZoomInPressed && !isZoomOutPressed
								&& !isRefreshPressed) {
							int diffX = pointerX - lastX;
							int diffY = pointerY - lastY;

							xOffset += diffX;
							yOffset += diffY;
						}

					}

					lastX = pointerX;
					lastY = pointerY;

				}

			}
		}

		return true;

	}

	/**
	 * The hit box runs from the icon's padded corner to 5 px from the screen edges.
	 */
	private boolean isRefreshIconPressed(int pointerX, int pointerY) {
		int offset = (int) (10 * density);
		if (pointerX >= (screenWidth - img_Refresh.getWidth() - offset)
				&& pointerX <= (screenWidth - 5)
				&& pointerY >= (screenHeight - img_Refresh.getHeight() - offset)
				&& pointerY <= (screenHeight - 5)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the pointer down action was performed over Zoom In icon
	 * 
	 * @param pointerX
	 *            -x position of pointer
	 * @param pointerY
	 *            -y position of pointer
	 * @return true if zoom in icon was pressed, false otherwise
	 */
	private boolean isZoomInArea(int pointerX, int pointerY) {
		// The hit box is padded 5 px on each side and 15 px above the icon, and reaches the bottom
		// edge.
		if (pointerX >= zoomInX - 5
				&& pointerX <= zoomInX + 5 + img_zoom_in.getWidth()
				&& pointerY >= screenHeight - img_zoom_in.getHeight() - 15
				&& pointerY <= screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the pointer down action was performed over Zoom Out icon
	 * 
	 * @param pointerX
	 *            -x position of pointer
	 * @param pointerY
	 *            -y position of pointer
	 * @return true if zoom out icon was pressed, false otherwise
	 */
	private boolean isZoomOutArea(int pointerX, int pointerY) {
		if (pointerX >= zoomOutX - 5
				&& pointerX <= zoomOutX + 5 + img_zoom_out.getWidth()
				&& pointerY >= screenHeight - img_zoom_out.getHeight() - 15
				&& pointerY <= screenHeight) {
			return true;
		}
		return false;

	}

	/**
	 * Zoom in is capped at 50 pixels per meter. The pan offset is scaled by a factor that rises
	 * from 1 (at zero offset) toward zoomFactor as the offset grows. Example: screen width 480 and
	 * xOffset 48 give e^-1.1 ≈ 0.333, so the factor is 1.2 - 0.2 * 0.333 ≈ 1.133.
	 */
	private void zoomIn() {
		if (pixelsPerMeter < 50) {
			pixelsPerMeter = pixelsPerMeter * zoomFactor;
			double factor = 1 + (zoomFactor - 1) - (zoomFactor - 1)
					* Math.pow(Math.E, (-Math.abs(11 * xOffset / screenWidth)));
			// A factor within 0.01 of zoomFactor snaps to it, so far-off pans scale exactly with
			// the map.
			if (Math.abs(zoomFactor - factor) < 0.01) {
				factor = zoomFactor;
			}
			// In navigation mode an offset inside half the screen is left unscaled, which keeps
			// the user marker near the centre. yOffset uses the factor derived from xOffset.
			if (!navigateUser || !(Math.abs(xOffset) < screenWidth / 2))
				xOffset = (float) (xOffset * factor);
			if (!navigateUser || !(Math.abs(yOffset) < screenHeight / 2))
				yOffset = (float) (yOffset * factor);
		}

	}

	/**
	 * Zoom out stops at 0.00001 pixels per meter, the same floor normaliseZoom applies. At zero
	 * xOffset the factor is exactly 1, so the offsets stay unchanged.
	 */
	private void zoomOut() {
		if (pixelsPerMeter > 0.00001) {
			pixelsPerMeter = pixelsPerMeter / zoomFactor;

			double factor = 1 + (zoomFactor - 1) - (zoomFactor - 1)
					* Math.pow(Math.E, (-Math.abs(12 * xOffset / screenWidth)));
			xOffset = (float) (xOffset / factor);
			yOffset = (float) (yOffset / factor);
		}
	}

	/**
	 * The canvas is always unlocked in finally, even if drawing throws, so the surface is released
	 * after every frame.
	 */
	private void repaint() {
		Canvas c = null;
		SurfaceHolder _surfaceHolder = null;
		try {
			_surfaceHolder = getHolder();
			c = _surfaceHolder.lockCanvas(null);
			if (c == null)
				return;
			synchronized (_surfaceHolder) {
				onDraw(c);
			}
		} finally {
			// do this in a finally so that if an exception is thrown
			// during the above, we don't leave the Surface in an
			// inconsistent state
			if (c != null) {
				_surfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}

	public volatile Location location;

	/**
	 * The closest point is recomputed on each fix only while navigating. Otherwise it is computed
	 * lazily in drawPoints.
	 */
	public void processLocation(Location location) {
		this.location = location;
		if (navigateUser) {
			findMinDist(location);
		}
	}

	/**
	 * Requires at least one location point. On equal distances the earlier index wins. Distances
	 * are in meters.
	 */
	private double findMinDist(Location location) {
		LocationPointData _closestPoint = locationPoints.get(0);
		double _minDistance = Utility.GetDistanceBetweenPoints(_closestPoint.latitude,
				_closestPoint.longitude, 0, location.getLatitude(),
				location.getLongitude(), 0);
		for (int i = 1; i < locationPoints.size(); i++) {
			double dist = Utility.GetDistanceBetweenPoints(
					locationPoints.get(i).latitude,
					locationPoints.get(i).longitude, 0,
					location.getLatitude(), location.getLongitude(), 0);

			if (dist < _minDistance) {
				_minDistance = dist;
				_closestPoint = locationPoints.get(i);
			}
		}

		minDistance = _minDistance;
		closestPoint = _closestPoint;
		return minDistance;
	}

	/**
	 * Picks the map heading in radians, or returns -1 when neither the sensor nor the GPS gives
	 * one. GPS bearing wins when lastGpsStatus is 2, the bearing is nonzero and the speed is at
	 * least ApplicationSettings.speedLimitBearing. Otherwise the compass azimuth is used, plus
	 * declination, plus 90° in landscape. The GPS bearing is used alone only when there are no
	 * sensor values.
	 */
	private double calculateCurrentAngle() {
		double rad = -1;

		float[] sValues = activity.getSensorValues();

		if (sValues != null
				|| (location != null && location.getBearing() != 0)) {

			if (sValues == null) {
				rad = (location.getBearing() * Math.PI / 180);
			} else {
				if (activity.lastGpsStatus == 2
						&& location != null
						&& location.getBearing() != 0
						&& location.getSpeed() >= ApplicationSettings.speedLimitBearing) {

					rad = (location.getBearing() * Math.PI / 180);

				} else {
					rad = sValues[0] * Math.PI / 180;

					rad += declination * Math.PI / 180;

					if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						rad += Math.PI / 2;
					}
				}
			}

		}

		return rad;

	}

	/**
	 * Used to refresh the screen in different periods of time. Period of time
	 * is expressed in milliseconds.
	 */
	class PanelThread extends Thread {

		/** Indicate whether the surface has been created & is ready to draw */
		private volatile boolean _run = false;

		/**
		 * Flag indicating if the Panel Thread is allowed to run
		 * 
		 * @param run
		 *            true to run, false to shutdown
		 */
		public void setThreadRunning(boolean run) {
			_run = run;
		}

		/**
		 * The thread in which we make map refreshes, sleeping 30 milliseconds
		 * after every repaint
		 */
		@Override
		public void run() {

			int counter = 0;
			int counter2 = 0;

			while (_run) {

				// 1)calculate map angle if auto rotate is set to true
				if (autoRotate && (navigateUser || showAllDirections)) {
					double angle = calculateCurrentAngle();
					if (angle != -1) {
						double diffAbs = Math.abs(currentAngle - angle);

						if (diffAbs > 0.2) {

							// A gap above π is unwrapped by shifting currentAngle a full turn
							// toward the target, so the map turns the short way round. Example:
							// current 0.1 and target 6.1 give a gap of 6.0. Current becomes 6.383,
							// the gap becomes 0.283, and the next step is -0.02.
							if (diffAbs > Math.PI) {
								if (angle > currentAngle) {
									currentAngle += 2 * Math.PI;
								} else {
									currentAngle -= 2 * Math.PI;
								}

								diffAbs = Math.abs(currentAngle - angle);
							}

							if (diffAbs < Math.PI / 10) { // 18 degrees
								if (currentAngle > angle) {
									currentAngle -= 0.02;
								} else {
									currentAngle += 0.02;
								}

							} else if (diffAbs >= Math.PI / 10
									&& diffAbs < Math.PI / 4) {

								if (currentAngle > angle) {
									currentAngle -= 0.04;
								} else {
									currentAngle += 0.04;
								}

							} else if (diffAbs >= Math.PI / 4
									&& diffAbs < Math.PI / 2) {

								if (currentAngle > angle) {
									currentAngle -= 0.1;
								} else {
									currentAngle += 0.1;
								}

							} else if (diffAbs >= Math.PI / 2
									&& diffAbs < Math.PI) {

								if (currentAngle > angle) {
									currentAngle -= 0.2;
								} else {
									currentAngle += 0.2;
								}

							} else if (diffAbs >= Math.PI) {
								if (currentAngle > angle) {
									currentAngle -= 0.3;
								} else {
									currentAngle += 0.3;
								}

							}
						}
					} else {
						// With no heading source, the map is drawn unrotated.
						currentAngle = 0;
					}
				} else {
					currentAngle = 0;
				}

				// 2)get last known location. This is essential if the user
				// updated
				// user position using Update myposition function
				if (++counter > 10 || location == null) {
					try {
						location = activity.getLastKnownLocation();
					} catch (Exception ex) {
					}
					counter = 0;
				}

				// 3) calculate declination angle.
				// We only calculate declination angle when we have the GPS
				// location.
				if (!isDeclinationCalculated && location != null) {
					// Declination is computed once, from the first location seen, and reused for
					// every later compass reading. GeomagneticField takes the time in milliseconds
					// and returns degrees east of true north.
					GeomagneticField gf = new GeomagneticField(
							(float) location.getLatitude(),
							(float) location.getLongitude(),
							(float) location.getAltitude(),
							location.getTime());
					declination = gf.getDeclination();
					isDeclinationCalculated = true;
				}

				// 4)repaint a map on the screen
				repaint();

				// 5)have the delay and process zoom in, zoom out buttons
				try {
					// The 30 ms sleep, plus the drawing time, sets the frame period. Every counter
					// below is measured in these ticks.
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// A held zoom button repeats only from the fifth tick after the press. Before
				// that, only the single step taken on ACTION_DOWN applies.
				if (isZoomInPressed) {
					repeatZoomStartCounter++;
					if (repeatZoomStartCounter >= 5) {
						synchronized (locker) {
							zoomIn();
						}
					}

				} else if (isZoomOutPressed) {
					repeatZoomStartCounter++;
					if (repeatZoomStartCounter >= 5) {
						synchronized (locker) {
							zoomOut();
						}
					}

				}

				// notificationCounter cycles from 0 to 9. It drives the position-indicator frames
				// and the satellite icon blinking.
				notificationCounter++;
				if (notificationCounter == 10) {
					notificationCounter = 0;
				}

				// arrowAlter advances on every second tick and wraps from 9 to 0. It gives the
				// navigation arrow a 20-tick bobbing cycle.
				if (counter2 % 2 == 0) {
					arrowAlter++;
					if (arrowAlter >= 10) {
						arrowAlter = 0;
					}
				}
				counter2++;
			}
		}
	}
}

/*
 * Draws a recorded route on a SurfaceView and can guide the user toward it. setRouteData turns
 * each route and marker coordinate into metre offsets from the route's last point. drawRoute
 * scales those offsets by pixelsPerMeter, shifts them by the drag offsets, optionally rotates them
 * around the view centre by the heading, and joins them with lines, flags and labels. A
 * PanelThread started in surfaceCreated loops every 40 ms: it eases currentAngle toward the
 * heading from calculateCurrentAngle, refreshes the location, repaints through onDraw and repeats
 * held zoom buttons. Touch handling, zooming and drawing share the offsets, the zoom and the route
 * lists under the locker monitor, and dispose stops and joins the thread.
 */
package com.brireRia;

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
 * Built with its DisplayRouteActivity, which supplies the sensor values, the GPS status, the
 * satellite count and the last known location that this view reads on every frame.
 */
public class ViewRoute extends SurfaceView implements SurfaceHolder.Callback {

	private DisplayRouteActivity activity = null;
	// ------------------- offsets from center after screen is moved ---------------------
	private float xOffset = 0f;
	/**
	 * Together with xOffset, this is the pan in pixels added to the view centre. Dragging adds
	 * pointer deltas to it, zooming scales it, and resetOffsets sets both back to zero.
	 */
	private float yOffset = 0f;
	/**
	 * Ratio applied per zoom step. zoomIn multiplies pixelsPerMeter by 1.2 and zoomOut divides by
	 * it, so one step in followed by one step out restores the scale.
	 */
	private float zoomFactor = 1.2f;
	/**
	 * Monitor held while the route lists, offsets and zoom change or are drawn, so the drawing
	 * thread never walks a half-rebuilt offset list or sees the scale change mid-frame.
	 */
	private Object locker = new Object();
	/**
	 * Current scale; every metre offset is multiplied by it to get pixels. setRouteData recomputes
	 * it, zoomIn works only while it is under 50, and zoomOut works only while it is above
	 * 0.00001.
	 */
	private double pixelsPerMeter = 3;

	/**
	 * Route being shown. setRouteData assigns it last, after the offset lists are ready;
	 * drawRoute, drawParameters and the distance helpers read it.
	 */
	public RouteData routeData = null;
	/**
	 * Metre offsets of every route location except the last, relative to the last location, with x
	 * positive to the east and y positive to the south. Index i matches routeLocations index i.
	 */
	public ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();
	/**
	 * Metre offsets of routeData.markerPoints, with the same origin and signs as pointOffsets.
	 * Index i matches markerPoints index i, and drawRoute relies on this to find the data of a
	 * pressed marker.
	 */
	public ArrayList<LogicPoint> markerOffsets = new ArrayList<LogicPoint>();
	/**
	 * Animation tick cycling 0..6 on the drawing thread. It selects the location indicator frame
	 * (0–1, 2–3, 4–5, then 6) and makes the satellite icon blink.
	 */
	private int notificationCounter = 0;
	/**
	 * When true, drawRoute puts the user's location at the panned centre and draws guide lines to
	 * the closest, first and last route points.
	 */
	private volatile boolean navigateUser = false;
	/**
	 * Set by setNavigateUser(true). While it is set, drawRoute zooms in once per frame until the
	 * guide line to the closest point is at least 90 dp long or navigationBeginCounter passes 50.
	 */
	private boolean navigationBegin = false;
	private int navigationBeginCounter = 0;
	/**
	 * Tick cycling 0..9 that is added to the arrow's y position, so the navigation arrow bobs by
	 * up to 9 pixels.
	 */
	private int arrowAlter = 0;
	/**
	 * When true, the route is rotated by currentAngle around the view centre. When false, the
	 * thread holds currentAngle at 0, so north stays up.
	 */
	public boolean autoRotate = true;

	private Paint dp_paintUpperPanelBackground;
	private Paint dp_paintGpsData;
	private Paint dp_paintRouteData;
	private Paint dp_paintCompasRed;
	private Paint dp_paintCompasBlue;
	private Paint dp_paintYellow;
	private Paint dp_paintZoomScale;
	private Paint dp_paintLocationBack;
	private Paint dp_paint_Zoom;
	private Paint dp_paint_Refresh;
	private Paint dp_paint10;
	private Paint paintTextDistance;
	private Paint paintTextDistance2;
	private Paint paintTextAltDiff;
	private Paint paintLine;
	private Paint paintRedPoint;
	private Paint paintStrokeCircle;
	private Paint paintNavigate;
	private Paint paintStartEndLine;
	private Paint paintStartEnd;
	private Paint paintLocationName;
	private Paint paintLocationInfo;
	private Paint paintNearPointCircle;
	private Paint paintSateliteCountText;

	// ----------------- image variables --------------------
	private Bitmap img_zoom_in;
	private Bitmap img_zoom_out;
	private Bitmap img_Refresh;
	private Bitmap img_Flag;
	private Bitmap img_Flag2;
	private Bitmap img_Arrow;
	private Bitmap img_Satellite;
	private Bitmap img_Satellite_Ray;
	private Bitmap img_Captured;

	private Bitmap img_Location_Indicator0;
	private Bitmap img_Location_Indicator1;
	private Bitmap img_Location_Indicator2;
	private Bitmap img_Location_Indicator3;

	/**
	 * Left x of the zoom-out and zoom-in buttons. initScreenParameters rescales them to 70 and 140
	 * dp, and the hit tests use the same values.
	 */
	private int zoomOutX = 70;
	private int zoomInX = 140;
	/**
	 * Stays -1 until initScreenParameters runs. onDraw checks for it and fills the sizes in from
	 * getWidth and getHeight if surfaceChanged has not fired yet.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;
	private float rightGPStextXPosition = -1;
	/**
	 * Height of the dark top panel: one route-name line, three data lines and 17 dp of padding.
	 * The compass, satellite icon and altitude text are placed below it.
	 */
	private float upperMenuHeight = -1;
	public volatile Location location = null;

	/**
	 * Heading in radians used to rotate the route. Only the drawing thread writes it, moving it
	 * step by step toward calculateCurrentAngle.
	 */
	private volatile double currentAngle = 0;

	/**
	 * Magnetic declination in degrees, computed once from the first known location and then added
	 * to every compass reading.
	 */
	private volatile boolean isDeclinationCalculated = false;
	private volatile float declination = 0;

	/**
	 * Path length in metres along the route from the first location to closestPoint, summed
	 * segment by segment in findMinDist. It is shown in the closest-point popup.
	 */
	private double closestPointFromStartDistance = -1;

	/**
	 * Display density, never below 1. It multiplies the dp sizes for text, lines and hit areas.
	 */
	private float density = 1;
	private int gpsDataSize = 12;
	private int routeDataSize = 14;
	private int routeNameSize = 19;

	/**
	 * True between ACTION_DOWN and ACTION_UP. drawRoute uses it with pointerX and pointerY to
	 * decide whether the closest point or a marker is being touched.
	 */
	private volatile boolean isScreenPressed = false;
	/**
	 * Previous pointer position for dragging. A value of -1 means there is none, so the first move
	 * after a press or a pinch only records the position and does not pan.
	 */
	private volatile int lastX = -1;
	private volatile int lastY = -1;
	private volatile boolean isZoomInPressed = false;
	private volatile boolean isZoomOutPressed = false;
	private volatile boolean isRefreshPressed = false;

	/**
	 * Position of the first pointer of the latest touch event. The UI thread writes it and the
	 * drawing thread reads it, hence volatile.
	 */
	private volatile int pointerX;
	private volatile int pointerY;
	private volatile int numberOfPointers = 0;
	/**
	 * Positions of up to ten pointers from the latest event; the pinch code reads entries 0 and 1.
	 */
	private PointF[] pointers = new PointF[10];

	/**
	 * MotionEvent methods getX(int), getY(int) and getPointerCount(), looked up by reflection on a
	 * touch. When all three are null, the single-pointer fallback is used instead.
	 */
	private Method methodGetX;
	private Method methodGetY;
	private Method methodGetPointerCount;
	/**
	 * Argument arrays reused for the reflective calls: one slot for the pointer index, and an
	 * empty array for getPointerCount.
	 */
	private Object[] pointerArgs = new Object[1];
	private Object[] pointerArgs2 = new Object[] {};
	private boolean isMultyTouchEnabled = false;
	/**
	 * Finger spacing at the last pinch zoom step. A value of 0 means no pinch is in progress, and
	 * ACTION_UP resets it to 0.
	 */
	private float lastZoomPitchDistance = 0f;

	/**
	 * Route location nearest the user by straight-line distance, with minDistance holding that
	 * distance in metres. Both are set by findMinDist, and minDistance stays -1 until the first
	 * computation.
	 */
	public volatile LocationData closestPoint = null;
	private volatile double minDistance = -1;
	private volatile double distanceToFirstPoint = -1;
	private volatile double distanceToLastPoint = -1;

	/**
	 * Parameter type lists for the reflective lookups: a single int pointer index, and no
	 * parameters.
	 */
	private static final Class[] pointerSignature = new Class[] { Integer.TYPE };
	private static final Class[] pointerSignature2 = new Class[] {};

	/*
	 * Drawing thread
	 */
	private PanelThread panelThread;

	/**
	 * Drawing-thread passes since a zoom button was pressed. A held button repeats zooming only
	 * from the fifth pass on, which gives a delay before auto-repeat starts.
	 */
	private int repeatZoomStartCounter = 0;

	// --------------------- constructor ----------------------
	public ViewRoute(DisplayRouteActivity activity) {
		// Loads and scales the bitmaps once. The paints are created later, in surfaceCreated,
		// because their sizes depend on density.
		super(activity);

		// Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed, which
		// start, size and stop the drawing thread.
		getHolder().addCallback(this);
		this.activity = activity;

		density = getResources().getDisplayMetrics().density;
		// Densities below 1 are raised to 1, so dp-based sizes and hit areas never shrink below
		// their pixel values.
		if (density < 1)
			density = 1;

		img_zoom_in = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_plus_default);
		img_zoom_out = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_minus_default);
		img_Refresh = BitmapFactory.decodeResource(getResources(),
				R.drawable.refresh);
		img_Flag = BitmapFactory.decodeResource(getResources(),
				R.drawable.red_flag);
		img_Flag2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.flag_green);
		img_Arrow = BitmapFactory.decodeResource(getResources(),
				R.drawable.arrow_up);
		img_Satellite = BitmapFactory.decodeResource(getResources(),
				R.drawable.satellite_2);
		img_Satellite_Ray = BitmapFactory.decodeResource(getResources(),
				R.drawable.satellite_ray);
		img_Captured = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_menu_camera);

		img_Location_Indicator0 = BitmapFactory
				.decodeResource(getResources(),
						R.drawable.ic_maps_indicator_current_position);
		img_Location_Indicator1 = BitmapFactory
				.decodeResource(getResources(),
						R.drawable.ic_maps_indicator_current_position_anim1);
		img_Location_Indicator2 = BitmapFactory
				.decodeResource(getResources(),
						R.drawable.ic_maps_indicator_current_position_anim2);
		img_Location_Indicator3 = BitmapFactory
				.decodeResource(getResources(),
						R.drawable.ic_maps_indicator_current_position_anim3);

		// The refresh bitmap and both satellite bitmaps are enlarged by a factor of 1.2. The
		// refresh hit test reads the resized width and height.
		img_Refresh = Utility.resizeImage(img_Refresh, 1.2f);
		img_Satellite = Utility.resizeImage(img_Satellite, 1.2f);
		img_Satellite_Ray = Utility.resizeImage(img_Satellite_Ray, 1.2f);
	}

	/*
	 * Set route data for showing on the screen
	 */
	public void setRouteData(RouteData routeData) {
		// Runs under locker, so the drawing thread never iterates pointOffsets while it is being
		// cleared and refilled.
		synchronized (locker) {
			this.pointOffsets.clear();

			// With null, pointOffsets is left empty and routeData is not replaced, so drawRoute
			// returns before drawing any route line.
			if (routeData != null) {
				int lpSize = routeData.routeLocations.size();
				// An empty route is stored as it is, without touching markerOffsets or
				// pixelsPerMeter. With no point offsets, drawRoute draws nothing for it.
				if (lpSize == 0) {
					this.routeData = routeData;
					return;
				}

				// The last location is the origin of every offset. It therefore lands exactly on
				// the drawing start point: the panned centre, or the user-relative point when
				// navigating.
				double latLast = routeData.routeLocations.get(lpSize - 1).latitude;
				double lonLast = routeData.routeLocations.get(lpSize - 1).longitude;
				// Stops before the last index because the last location's own offset is always (0,
				// 0). A one-point route therefore yields an empty list.
				for (int i = 0; i < lpSize - 1; i++) {
					LogicPoint point = new LogicPoint();
					double latRef = routeData.routeLocations.get(i).latitude;
					double lonRef = routeData.routeLocations.get(i).longitude;
					// x is the east-west distance measured along the origin's latitude, made
					// negative for points west of the origin. Example: a point 300 m west gives x
					// = -300.
					double xDiff = Utility.GetDistanceBetweenPoints(latLast,
							lonLast, 0.0D, latLast, lonRef, 0.0D);
					if (lonRef < lonLast) {
						xDiff *= -1;
					}
					// y is the north-south distance, made negative for points north of the origin
					// because screen y grows downward. Example: a point 200 m north and 300 m west
					// becomes (-300, -200), up and to the left on screen.
					double yDiff = Utility.GetDistanceBetweenPoints(latLast,
							lonLast, 0.0D, latRef, lonLast, 0.0D);
					if (latRef > latLast) {
						yDiff *= -1;
					}
					point.setX(xDiff);
					point.setY(yDiff);
					pointOffsets.add(point);
				}

				// fill marker points
				this.markerOffsets.clear();
				// Markers use the same origin as the route, so they stay aligned with it at any
				// zoom and pan.
				int mSize = routeData.markerPoints.size();
				for (int i = 0; i < mSize; i++) {
					LogicPoint point = new LogicPoint();
					double latRef = routeData.markerPoints.get(i).latitude;
					double lonRef = routeData.markerPoints.get(i).longitude;
					double xDiff = Utility.GetDistanceBetweenPoints(latLast,
							lonLast, 0.0D, latLast, lonRef, 0.0D);
					if (lonRef < lonLast) {
						xDiff *= -1;
					}
					double yDiff = Utility.GetDistanceBetweenPoints(latLast,
							lonLast, 0.0D, latRef, lonLast, 0.0D);
					if (latRef > latLast) {
						yDiff *= -1;
					}
					point.setX(xDiff);
					point.setY(yDiff);
					markerOffsets.add(point);
				}

				// ----------------------- pixels per meter ----------------------------
				if (routeData.routeLength == 0)
					pixelsPerMeter = density * 200 / 5000f;
				else
					pixelsPerMeter = density * 200 / routeData.routeLength;
				// ---------------------------------------------------------------------
				if (pixelsPerMeter < 0.0001)
					pixelsPerMeter = 0.0001;
				// Recentres on the new route. The scale just set makes the whole route length span
				// 200 dp: 4000 m at density 2 gives 400 / 4000 = 0.1 px per metre, and a zero
				// length falls back to 5000 m.
				this.resetOffsets();
				this.routeData = routeData;
			}

		}
	}

	/**
	 * Switching navigation either way recentres the view. Turning it on also restarts the
	 * automatic zoom-in that drawRoute performs.
	 */
	public void setNavigateUser(boolean value) {
		navigateUser = value;
		resetOffsets();
		if (navigateUser) {
			navigationBegin = true;
			navigationBeginCounter = 0;
		}

	}

	public boolean isNavigateUser() {
		return navigateUser;
	}

	/*
	 * Surface creation
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// Re-reads density before building the paints, whose text sizes and stroke widths scale
		// with it, then starts a new drawing thread. Each created surface gets its own thread.
		density = getResources().getDisplayMetrics().density;
		if (density < 1)
			density = 1;
		initPaintings();

		panelThread = new PanelThread();
		panelThread.setThreadRunning(true);
		panelThread.start();
	}

	/**
	 * Surface destroyed.
	 * 
	 * @param holder
	 *            the holder
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Blocks until the drawing thread has ended, so no further frame is started for this
		// surface.
		dispose();
	}

	/**
	 * Clears the running flag, which the thread checks once per loop, then joins the thread.
	 * Interrupts are ignored and the join is retried, so the call returns only after the current
	 * pass, including its 40 ms sleep, has finished.
	 */
	public void dispose() {
		boolean retry = true;
		panelThread.setThreadRunning(false);
		while (retry) {
			try {
				panelThread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}

	// --------------------------------------------------------------
	// Init panel borders
	private void initScreenParameters(int width, int height) {
		// Called from surfaceChanged and, as a fallback, from the first onDraw.
		screenWidth = width;
		screenHeight = height;

		Paint paint = new Paint();
		paint.setTextSize(density * routeDataSize);

		Paint paint2 = new Paint();
		paint2.setTextSize(density * routeNameSize);

		// The GPS column starts far enough from the right edge to fit a sample latitude line at
		// route-data text size, plus a 20 dp margin.
		rightGPStextXPosition = screenWidth - paint.measureText("Lat: 15.54565455") - 20F * density;
		// Example: with 19 dp name text and 14 dp data text at density 2, the panel is 38 + 3 × 28
		// + 34 = 156 px tall.
		upperMenuHeight = paint2.getTextSize() + paint.getTextSize() * 3 + 17 * density;
		zoomOutX = (int) (70 * density);
		zoomInX = (int) (140 * density);
	}

	/**
	 * Surface changed.
	 * 
	 * @param holder
	 *            the holder
	 * @param format
	 *            the format
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Recomputes the layout for the new size; the offsets and zoom are kept.
		initScreenParameters(width, height);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// ----------------------- init screen size parameters -------------------------
		if (screenWidth == -1)
			initScreenParameters(this.getWidth(), this.getHeight());

		// -------------------------------- main draw methods -----------------------
		canvas.drawColor(Color.rgb(255, 255, 255));

		// repaint calls this on the drawing thread. The draw order puts the top panel and buttons
		// over the route. Holding locker stops touch handling from changing offsets or zoom
		// mid-frame. An exception ends only the current frame's drawing, leaving a partly drawn
		// frame rather than stopping the thread.
		synchronized (locker) {
			try {
				this.drawRoute(canvas);
				this.drawNotifications(canvas);
				// ----------------------- drawing buttons -------------------------
				this.drawParameters(canvas);
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Text sizes and stroke widths are multiplied by density, so this must run after density is
	 * set. paintNavigate and paintStartEndLine share one dash effect of 5 dp on and 5 dp off.
	 */
	private void initPaintings() {
		// ----------------- paintings and colors ----------------------
		dp_paintUpperPanelBackground = new Paint();
		dp_paintUpperPanelBackground.setColor(Color.argb(230, 1, 1, 1));
		dp_paintUpperPanelBackground.setStyle(Paint.Style.FILL);

		dp_paintGpsData = new Paint();
		dp_paintGpsData.setColor(Color.argb(255, 220, 255, 255));
		dp_paintGpsData.setTextSize(density * gpsDataSize);
		dp_paintGpsData.setAntiAlias(true);

		dp_paintCompasRed = new Paint();
		dp_paintCompasRed.setAntiAlias(true);
		dp_paintCompasRed.setColor(Color.argb(255, 250, 80, 50));

		dp_paintCompasBlue = new Paint();
		dp_paintCompasBlue.setAntiAlias(true);
		dp_paintCompasBlue.setColor(Color.argb(255, 50, 80, 250));

		dp_paintRouteData = new Paint();
		dp_paintRouteData.setColor(Color.argb(255, 255, 255, 255));
		dp_paintRouteData.setTextSize(density * routeDataSize);
		dp_paintRouteData.setAntiAlias(true);

		dp_paintYellow = new Paint();
		dp_paintYellow.setColor(Color.argb(255, 255, 255, 115));
		dp_paintYellow.setTextSize(density * routeNameSize);
		dp_paintYellow.setAntiAlias(true);

		dp_paintZoomScale = new Paint();
		dp_paintZoomScale.setColor(Color.argb(255, 0, 0, 0));
		dp_paintZoomScale.setTextSize(11 * density);
		dp_paintZoomScale.setAntiAlias(true);

		dp_paintLocationBack = new Paint();
		dp_paintLocationBack.setColor(Color.argb(220, 0, 10, 10));
		dp_paintLocationBack.setStyle(Paint.Style.FILL);
		dp_paintLocationBack.setAntiAlias(true);

		dp_paint_Zoom = new Paint();
		dp_paint_Zoom.setColor(Color.argb(180, 255, 255, 255));

		dp_paint_Refresh = new Paint();
		dp_paint_Refresh.setColor(Color.argb(220, 255, 255, 255));

		dp_paint10 = new Paint();
		dp_paint10.setColor(Color.argb(250, 255, 255, 220));
		dp_paint10.setTextSize(13 * density);
		dp_paint10.setAntiAlias(true);

		paintTextDistance = new Paint();
		paintTextDistance.setColor(Color.argb(255, 255, 255, 220));
		paintTextDistance.setAntiAlias(true);
		paintTextDistance.setTextSize(16 * density);
		paintTextDistance.setTypeface(Typeface.DEFAULT_BOLD);

		paintTextDistance2 = new Paint();
		paintTextDistance2.setColor(Color.argb(255, 10, 100, 70));
		paintTextDistance2.setAntiAlias(true);
		paintTextDistance2.setTextSize(26 * density);
		paintTextDistance2.setTypeface(Typeface.DEFAULT_BOLD);
		paintTextDistance2.setTextAlign(Paint.Align.CENTER);

		paintTextAltDiff = new Paint();
		paintTextAltDiff.setColor(Color.argb(250, 200, 50, 50));
		paintTextAltDiff.setTextSize(14 * density);
		paintTextAltDiff.setAntiAlias(true);
		paintTextAltDiff.setTextAlign(Paint.Align.CENTER);
		paintTextAltDiff.setTypeface(Typeface.DEFAULT_BOLD);

		paintLine = new Paint();
		paintLine.setColor(Color.rgb(255, 55, 55));
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setAntiAlias(true);
		paintLine.setStrokeWidth(3f * density);

		paintRedPoint = new Paint();
		paintRedPoint.setAntiAlias(true);
		paintRedPoint.setColor(Color.argb(240, 255, 80, 50));

		paintStrokeCircle = new Paint();
		paintStrokeCircle.setColor(Color.rgb(55, 55, 55));
		paintStrokeCircle.setStyle(Paint.Style.STROKE);
		paintStrokeCircle.setAntiAlias(true);

		paintNavigate = new Paint();
		paintNavigate.setColor(Color.argb(220, 0, 150, 30));
		paintNavigate.setStyle(Paint.Style.STROKE);
		paintNavigate.setAntiAlias(true);
		paintNavigate.setStrokeWidth(4 * density);
		DashPathEffect dashPath = new DashPathEffect(new float[] { 5 * density,
				5 * density }, 1);
		paintNavigate.setPathEffect(dashPath);

		paintStartEndLine = new Paint();
		paintStartEndLine.setColor(Color.argb(240, 0, 0, 0));
		paintStartEndLine.setStyle(Paint.Style.STROKE);
		paintStartEndLine.setAntiAlias(true);
		paintStartEndLine.setStrokeWidth(1 * density);
		paintStartEndLine.setPathEffect(dashPath);

		paintStartEnd = new Paint();
		paintStartEnd.setColor(Color.rgb(255, 255, 255));
		paintStartEnd.setStyle(Paint.Style.STROKE);
		paintStartEnd.setTextSize(12f * density);
		paintStartEnd.setAntiAlias(true);

		paintLocationName = new Paint();
		paintLocationName.setColor(Color.rgb(255, 255, 255));
		paintLocationName.setAntiAlias(true);
		paintLocationName.setTextSize(11 * density);

		paintLocationInfo = new Paint();
		paintLocationInfo.setColor(Color.rgb(255, 255, 255));
		paintLocationInfo.setAntiAlias(true);
		paintLocationInfo.setTextSize(14 * density);

		paintNearPointCircle = new Paint();
		paintNearPointCircle.setAntiAlias(true);
		paintNearPointCircle.setColor(Color.argb(230, 255, 180, 20));
		paintNearPointCircle.setStyle(Paint.Style.FILL);

		paintSateliteCountText = new Paint();
		paintSateliteCountText.setColor(Color.rgb(0, 0, 0));
		paintSateliteCountText.setAntiAlias(true);
		paintSateliteCountText.setTextSize(16f * density);
		paintSateliteCountText.setTypeface(Typeface.DEFAULT_BOLD);
		paintSateliteCountText.setTextAlign(Paint.Align.RIGHT);
	}

	// -----------------------------------------------------------------------------
	private void drawParameters(Canvas canvas) {
		// Draws, in this order: the top panel (route name, length, time and average speed on the
		// left, position on the right), the compass, the scale bar, and the zoom and refresh
		// buttons.
		int h = screenHeight;
		// ----------------------- draw top - left panel -------------------------------------
		canvas.drawRect(0, 0, screenWidth, upperMenuHeight, dp_paintUpperPanelBackground);

		// Text baselines are truncated to whole pixels. Each following line adds its text size
		// plus a few dp of spacing.
		float currentY = (float) (int) (dp_paintYellow.getTextSize() + 1 * density);

		// --------------------- route name -----------------------------
		if (routeData != null) {
			canvas.drawText("Route name: " + routeData.routeName, 3, currentY, dp_paintYellow);

			// Lengths under 1000 m are shown as whole metres. Longer ones are shown in kilometres
			// via Utility.roundTwoDecimals, so 1534 m appears as 1.53 km.
			currentY = currentY + (float) (int) (dp_paintRouteData.getTextSize() + 4 * density);
			// --------------------- route lenght -----------------------------
			if (routeData.routeLength < 1000) { // less than 1 km -> meters will be shown
				canvas.drawText("Route length: " + (int) routeData.routeLength + " m", 3, currentY, dp_paintRouteData);
			} else { // more than 1 km -> kilometers will be shown
				double dist = Utility.roundTwoDecimals(routeData.routeLength / 1000.0);
				canvas.drawText("Route length: " + dist + " km", 3, currentY, dp_paintRouteData);
			}

			// ------------------------------- route time elapsed
			if (routeData.time_elapsed != -1) {
				// A time_elapsed of -1 hides both time lines. A value of 0 shows dashes. A
				// positive value shows the time and routeLength / time_elapsed * 3.6; for example
				// 3600 m over 1200 gives 10.8.
				currentY = currentY + (float) (int) (dp_paintRouteData.getTextSize() + 3 * density);
				if (routeData.time_elapsed > 0)
					canvas.drawText("Route time: " + Utility.getTimeStringFromIntValue((int) routeData.time_elapsed), 3, currentY, dp_paintRouteData);
				else
					canvas.drawText("Route time: --", 3, currentY, dp_paintRouteData);
				currentY = currentY + (float) (int) (dp_paintRouteData.getTextSize() + 3 * density);
				if (routeData.time_elapsed > 0) {
					double avSpeed = Utility.roundTwoDecimals((double) routeData.routeLength / routeData.time_elapsed * 3.6);
					canvas.drawText("Average speed: " + avSpeed + " km/h", 3, currentY, dp_paintRouteData);
				} else {
					canvas.drawText("Average speed: --", 3, currentY, dp_paintRouteData);
				}
			}
		}
		// Compass values are fetched once per frame. If they are null, rad stays 0 and the compass
		// points straight up.
		float[] sValues = activity.getSensorValues();

		// ----------- draw lat - lon - height -----------------------
		currentY = (int) (dp_paintYellow.getTextSize() + dp_paintRouteData.getTextSize() + 5 * density);
		// Coordinates are shown only when a location exists and activity.lastGpsStatus equals 2;
		// otherwise dashes keep the column layout. Location.convert with FORMAT_SECONDS renders
		// them as degrees:minutes:seconds.
		if (this.location != null && activity.lastGpsStatus == 2) {
			canvas.drawText("Lat: " + Location.convert(this.location.getLatitude(), Location.FORMAT_SECONDS), rightGPStextXPosition, currentY, dp_paintGpsData);
			currentY = currentY + (float) (int) (dp_paintGpsData.getTextSize() + 3 * density);
			canvas.drawText("Lon: " + Location.convert(this.location.getLongitude(), Location.FORMAT_SECONDS), rightGPStextXPosition, currentY, dp_paintGpsData);
			currentY = currentY + (float) (int) (dp_paintGpsData.getTextSize() + 3 * density);
			canvas.drawText("Height: " + (int) this.location.getAltitude() + " m", rightGPStextXPosition, currentY, dp_paintGpsData);
		} else {
			canvas.drawText("Lat: -", rightGPStextXPosition, currentY, dp_paintGpsData);
			currentY = currentY + (float) (int) (dp_paintGpsData.getTextSize() + 3 * density);
			canvas.drawText("Lon: -", rightGPStextXPosition, currentY, dp_paintGpsData);
			currentY = currentY + (float) (int) (dp_paintGpsData.getTextSize() + 3 * density);
			canvas.drawText("Height: -", rightGPStextXPosition, currentY, dp_paintGpsData);
		}

		double rad = 0;

		// Uses the same formula as the compass branch of calculateCurrentAngle: the sensor azimuth
		// plus the declination, in radians, plus a quarter, half or three-quarter turn for
		// rotation codes 1, 2 and 3.
		if (sValues != null) {
			rad = (sValues[0] * Math.PI / 180f);
			// ------------------- declination -----------------------
			rad = rad + ((double) declination * Math.PI / 180f);
			// --------------- compensate display rotation --------------
			Utility util = new Utility();
			int rotation = util.getRotation(activity);
			if (rotation == 1)
				rad = rad + Math.PI / 2.0;
			else if (rotation == 2)
				rad = rad + Math.PI;
			else if (rotation == 3)
				rad = rad + Math.PI * 1.5;
		}
		// The compass is a red upper triangle and a blue lower triangle, each 5 dp half-width and
		// 20 dp tall. They are centred 22 dp from the left and 30 dp below the panel.
		float cX = 22 * density, cY = upperMenuHeight + 30 * density;
		float compasWidth = 5 * density, compasHeight = 20 * density;
		// -------------------------------------------------------------------------
		float t1_x1 = cX, t1_y1 = cY - compasHeight;
		float t1_x2 = cX - compasWidth, t1_y2 = cY;
		float t1_x3 = cX + compasWidth, t1_y3 = cY;

		float t2_x1 = cX - compasWidth, t2_y1 = cY;
		float t2_x2 = cX, t2_y2 = cY + compasHeight;
		float t2_x3 = cX + compasWidth, t2_y3 = cY;
		// --------------------------------------------------------------------------
		canvas.save();
		// Rotating the canvas by minus the heading turns the red tip opposite the heading. save
		// and restore confine the rotation to the compass.
		canvas.rotate((float) (-rad * 180.0d / Math.PI), cX, cY);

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
		// ------------------------ draw zoom scale ----------------------------------------
		float legendWidth = 45 * density; float x1 = 5; float y1 = h - 10 * density;
		float x2 = x1 + legendWidth; float y2 = y1;
		float diffYTemp = 2 * density;
		canvas.drawLine(x1, y1, x2, y2, dp_paintZoomScale);
		canvas.drawLine(x1, y1, x1, y1 - diffYTemp, dp_paintZoomScale);
		canvas.drawLine(x2, y2, x2, y2 - diffYTemp, dp_paintZoomScale);
		// The label gives the metres covered by the 45 dp bar. Example: 0.1 px/m at density 2
		// makes the bar 90 px, which is 900 m. From 1000 m up the value is cut to whole tens, and
		// above 4000 m to whole kilometres. So 1234.7 m shows "1.23 km" and 4567 m shows "4.0 km".
		double meterPerPixel = 1.0 / this.pixelsPerMeter;
		double meters = meterPerPixel * legendWidth;
		if (meters < 1000)
			canvas.drawText((int) meters + " m", 7, h - 14 * density, dp_paintZoomScale);
		else {
			meters = ((int) meters);
			meters = meters - (meters % 10.0);
			if (meters > 4000)
				meters = ((int) (meters / 1000)) * 1000;
			canvas.drawText((meters / 1000.0) + " km", 7, h - 14 * density, dp_paintZoomScale);
		}

		// ---------------------- zoom icons -----------------------------------
		if (isZoomOutPressed) {
			// Pressed buttons are drawn with no paint, fully opaque. Released ones use the
			// translucent paint, so a pressed button looks brighter.
			canvas.drawBitmap(img_zoom_out, zoomOutX, h - img_zoom_out.getHeight() - 10, null);
		} else {
			canvas.drawBitmap(img_zoom_out, zoomOutX, h - img_zoom_out.getHeight() - 10, dp_paint_Zoom);
		}

		if (isZoomInPressed) {
			canvas.drawBitmap(img_zoom_in, zoomInX, h - img_zoom_in.getHeight() - 10, null);
		} else {

			canvas.drawBitmap(img_zoom_in, zoomInX, h - img_zoom_in.getHeight() - 10, dp_paint_Zoom);
		}
		// ---------------------------------- draw refresh icon -------------------------
		
		int offset = (int)(10 * density);
		// The refresh icon sits 10 dp from the bottom-right corner, and isRefreshIconPressed tests
		// the matching rectangle.
		if (isRefreshPressed) {
			canvas.drawBitmap(img_Refresh, screenWidth - img_Refresh.getWidth() - offset, h - img_Refresh.getHeight() - offset, null);
		} else {
			canvas.drawBitmap(img_Refresh, screenWidth - img_Refresh.getWidth() - offset, h - img_Refresh.getHeight() - offset, dp_paint_Refresh);
		}

		
	}

	// -----------------------------------------------------------------------------
	private void drawRoute(Canvas canvas) {
		// Nothing is drawn without route data or with fewer than two route locations, since
		// pointOffsets is then empty.
		if (routeData == null)
			return;
		int numOfPointOffsets = pointOffsets.size();

		if (numOfPointOffsets == 0)
			return;

		// -------------------------- rotating points second part -----------------------
		double cosinusResult = Math.cos(-currentAngle);
		// Rotating by -currentAngle turns the map against the heading. The same cosine and sine
		// are reused for every rotated point of the frame.
		double sinusResult = Math.sin(-currentAngle);

		// ----------------- set start point -------------------
		double currentX = screenWidth / 2 + this.xOffset;
		// currentX/currentY is the pen position. It starts at the panned centre, which is where
		// the last route location is drawn unless navigation moves it.
		double currentY = screenHeight / 2 + this.yOffset;

		// xC/yC is the fixed pivot for rotation and, in navigation mode, the user's position on
		// screen.
		double xC = screenWidth / 2 + xOffset;
		double yC = screenHeight / 2 + yOffset;
		
		// Screen position of the closest point; it stays (0, 0) when not navigating.
		double x2_CP = 0;
		double y2_CP = 0;

		// Navigation branch: the user sits at the panned centre, and the route is shifted so that
		// its last location lies at the user-to-last metre offset.
		if (navigateUser && this.location != null) {
			// ---------- distance from user location to last point of the route -------------
			double lat_UserLocation = this.location.getLatitude();
			double lon_UserLocation = this.location.getLongitude();

			// ------------- calculate distances if not done yet -------------
			if (minDistance == -1) {
				// The distances are computed here only when minDistance is still -1, for example
				// when navigation starts before processLocation has run for it.
				findMinDist(this.location);
				getDistanceToFirstPoint(this.location);
				getDistanceToLastPoint(this.location);
			}

			// -------------- user location point on the screen ------------------------
			double x1 = currentX;
			double y1 = currentY;

			int lpSize = routeData.routeLocations.size();

			double latLast = routeData.routeLocations.get(lpSize - 1).latitude;
			double lonLast = routeData.routeLocations.get(lpSize - 1).longitude;
			// Metre offset from the user to the last route location, with the same sign rules as
			// setRouteData: east and south are positive. Example: a last point 50 m east and 20 m
			// north of the user gives (50, -20).
			double xDiff = Utility.GetDistanceBetweenPoints(lat_UserLocation,
					lon_UserLocation, 0.0D, lat_UserLocation, lonLast, 0.0D);
			if (lonLast < lon_UserLocation) {
				xDiff *= -1;
			}
			double yDiff = Utility.GetDistanceBetweenPoints(lat_UserLocation,
					lon_UserLocation, 0.0D, latLast, lon_UserLocation, 0.0D);
			if (latLast > lat_UserLocation) {
				yDiff *= -1;
			}
			// ---------------------- closest point offset ----------------------------------
			double _lat_Ref_CP = closestPoint.latitude;
			double _lon_Ref_CP = closestPoint.longitude;
			double _xDiff_CP = Utility.GetDistanceBetweenPoints(latLast,
					lonLast, 0.0D, latLast, _lon_Ref_CP, 0.0D);
			if (_lon_Ref_CP < lonLast) {
				_xDiff_CP *= -1;
			}
			double _yDiff_CP = Utility.GetDistanceBetweenPoints(latLast,
					lonLast, 0.0D, _lat_Ref_CP, lonLast, 0.0D);
			if (_lat_Ref_CP > latLast) {
				_yDiff_CP *= -1;
			}
			// -------------------------- start point offsets ------------------------------------------------------
			double _xDiff_SP = Utility.GetDistanceBetweenPoints(latLast,
					lonLast, 0.0D, latLast,
					routeData.routeLocations.get(0).longitude, 0.0D);
			if (routeData.routeLocations.get(0).longitude < lonLast) {
				_xDiff_SP *= -1;
			}
			double _yDiff_SP = Utility.GetDistanceBetweenPoints(latLast,
					lonLast, 0.0D, routeData.routeLocations.get(0).latitude,
					lonLast, 0.0D);
			if (routeData.routeLocations.get(0).latitude > latLast) {
				_yDiff_SP *= -1;
			}
			// -------------- closest point coords ----------------------------------------
			x2_CP = x1 + (xDiff + _xDiff_CP) * this.pixelsPerMeter;
			y2_CP = y1 + (yDiff + _yDiff_CP) * this.pixelsPerMeter;
			// -------------- start point coords -------------------------------------------
			double x2_SP = x1 + (xDiff + _xDiff_SP) * this.pixelsPerMeter;
			double y2_SP = y1 + (yDiff + _yDiff_SP) * this.pixelsPerMeter;
			double x1_SP = x1;
			double y1_SP = y1;
			// ------------------ end point coords -------------------------------------------
			double x2_EP = x1 + xDiff * this.pixelsPerMeter;
			double y2_EP = y1 + yDiff * this.pixelsPerMeter;
			double x1_EP = x1;
			double y1_EP = y1;
			// --------------------- rotating route---------------------------------------------------------------
			if (autoRotate) {
				double tempX = x2_CP;
				x2_CP = (float) ((x2_CP - xC) * cosinusResult + xC
						- (y2_CP - yC) * sinusResult);
				y2_CP = (float) ((tempX - xC) * sinusResult + yC
						+ (y2_CP - yC) * cosinusResult);
				tempX = x2_SP;
				x2_SP = (float) ((x2_SP - xC) * cosinusResult + xC
						- (y2_SP - yC) * sinusResult);
				y2_SP = (float) ((tempX - xC) * sinusResult + yC
						+ (y2_SP - yC) * cosinusResult);
				tempX = x2_EP;
				x2_EP = (float) ((x2_EP - xC) * cosinusResult + xC
						- (y2_EP - yC) * sinusResult);
				y2_EP = (float) ((tempX - xC) * sinusResult + yC
						+ (y2_EP - yC) * cosinusResult);
			}

			// ------------------- normalize line parts -----------------------
			ArrayList<LogicPoint> points = Utility.normaliseLine(x1, y1, x2_CP,
					y2_CP, screenWidth, screenHeight);
			if (points.size() == 2) {
				x1 = points.get(0).getX();
				y1 = points.get(0).getY();
				x2_CP = points.get(1).getX();
				y2_CP = points.get(1).getY();
			}
			points = Utility.normaliseLine(x1_SP, y1_SP, x2_SP, y2_SP,
					screenWidth, screenHeight);
			if (points.size() == 2) {
				x1_SP = points.get(0).getX();
				y1_SP = points.get(0).getY();
				x2_SP = points.get(1).getX();
				y2_SP = points.get(1).getY();
			}
			points = Utility.normaliseLine(x1_EP, y1_EP, x2_EP, y2_EP,
					screenWidth, screenHeight);
			if (points.size() == 2) {
				x1_EP = points.get(0).getX();
				y1_EP = points.get(0).getY();
				x2_EP = points.get(1).getX();
				y2_EP = points.get(1).getY();
			}
			// ---------------------- draw lines -------------------------------------
			if (Utility.isLineInScreen(x1, y1, x2_CP, y2_CP, screenWidth,
					screenHeight)) {
				canvas.drawLine((float) x1, (float) y1, (float) x2_CP,
						(float) y2_CP, paintNavigate);
			}

			if (Utility.isLineInScreen(x1_SP, y1_SP, x2_SP, y2_SP, screenWidth,
					screenHeight)) {
				canvas.drawLine((float) x1_SP, (float) y1_SP, (float) x2_SP,
						(float) y2_SP, paintStartEndLine);
			}

			if (Utility.isLineInScreen(x1_EP, y1_EP, x2_EP, y2_EP, screenWidth,
					screenHeight)) {
				canvas.drawLine((float) x1_EP, (float) y1_EP, (float) x2_EP,
						(float) y2_EP, paintStartEndLine);
			}

			// ---------------------- animated location indicator --------------------------------
			if (notificationCounter == 0 || notificationCounter == 1)
				canvas.drawBitmap(img_Location_Indicator0, (float) xC
						- img_Location_Indicator0.getWidth() / 2, (float) yC
						- img_Location_Indicator0.getHeight() / 2, null);
			else if (notificationCounter == 2 || notificationCounter == 3)
				canvas.drawBitmap(img_Location_Indicator1, (float) xC
						- img_Location_Indicator1.getWidth() / 2, (float) yC
						- img_Location_Indicator1.getHeight() / 2, null);
			else if (notificationCounter == 4 || notificationCounter == 5)
				canvas.drawBitmap(img_Location_Indicator2, (float) xC
						- img_Location_Indicator2.getWidth() / 2, (float) yC
						- img_Location_Indicator2.getHeight() / 2, null);
			else
				canvas.drawBitmap(img_Location_Indicator3, (float) xC
						- img_Location_Indicator3.getWidth() / 2, (float) yC
						- img_Location_Indicator3.getHeight() / 2, null);

			// -------------------- draw distance to start point----------------------------
			float textY_start = -1;
			// The start label is shown only beyond 5 m and when its guide line is longer than 40
			// px. It is placed at the line's midpoint, and its baseline is kept in textY_start so
			// the end label can avoid it; -1 means there is no start label.
			if (distanceToFirstPoint > 5) {
				int distPix = (int) Math.sqrt((x2_SP - x1_SP) * (x2_SP - x1_SP)
						+ (y2_SP - y1_SP) * (y2_SP - y1_SP));
				if (distPix > 40) {
					String text = "";
					if (distanceToFirstPoint < 1000)
						text = "Start: " + (int) distanceToFirstPoint + " m";
					else
						text = "Start: "
								+ Utility
										.roundTwoDecimals(distanceToFirstPoint / 1000f)
								+ " km";
					float rectWidth = dp_paint10.measureText(text) + 8;
					float x = (float) (x1_SP + x2_SP) / 2f - rectWidth / 2f + 5;
					float y = (float) (y1_SP + y2_SP) / 2f;
					textY_start = y + dp_paint10.getTextSize();

					// The label is drawn only when Utility.isPointInside accepts its left corner
					// with a margin of -20 on each side.
					if (Utility.isPointInside(x, y, screenWidth, screenHeight,
							-20, -20, -20, -20)) {
						drawSingleLineText(canvas, text, x, textY_start,
								dp_paint10, dp_paintUpperPanelBackground);
					}
				}
			}

			// -------------------- draw distance to end point----------------------------
			if (distanceToLastPoint > 5) {
				int distPix = (int) Math.sqrt((x2_EP - x1_EP) * (x2_EP - x1_EP)
						+ (y2_EP - y1_EP) * (y2_EP - y1_EP));
				if (distPix > 40) {
					String text = "";
					if (distanceToLastPoint < 1000)
						text = "End: " + (int) distanceToLastPoint + " m";
					else
						text = "End: "
								+ Utility
										.roundTwoDecimals(distanceToLastPoint / 1000f)
								+ " km";
					float rectWidth = dp_paint10.measureText(text) + 8;
					float x = (float) (x1_EP + x2_EP) / 2f - rectWidth / 2f + 5;
					float y = (float) (y1_EP + y2_EP) / 2f - 3;
					float textY_end = y + dp_paint10.getTextSize();

					// keep the end label from overlapping the start label
					if (textY_start != -1) {
						// bound is (text size + 2) × density; with 13 dp text at density 2 that is
						// 56. An end baseline 10 px above the start (diff -10) moves up 46 to sit
						// 56 above it. One 20 px below (diff 20) moves down 36 to sit 56 below.
						// Labels farther apart are not moved.
						int diff = (int) (textY_end - textY_start);
						int bound = (int) ((dp_paint10.getTextSize() + 2) * density);
						if (diff > -bound && diff <= 0) {
							textY_end = textY_end + (-diff - bound);
							y = y + (-diff - bound);
						} else if (diff > 0 && diff < bound) {
							textY_end = textY_end + (-diff + bound);
							y = y + (-diff + bound);
						}
					}

					if (Utility.isPointInside(x, y, screenWidth, screenHeight,
							-20, -20, -20, -20)) {
						drawSingleLineText(canvas, text, x, textY_end,
								dp_paint10, dp_paintUpperPanelBackground);
					}
				}
			}
			// ---------------------- display distance to route ------------------------
			if (minDistance >= 0) {
				// strDist is whole metres below 1000 and two-decimal kilometres otherwise. It is
				// reused for the large text at the top centre.
				String strDist = "";
				if (minDistance < 1000)
					strDist = (int) minDistance + " m";
				else
					strDist = Utility.roundTwoDecimals(minDistance / 1000D)
							+ " km";

				// Within 3 m of the closest point, the distance box and the arrow are hidden and
				// the automatic zoom-in does not advance.
				if (minDistance >= 3) {
					drawSingleLineText(canvas, "" + strDist, (float) xC,
							(float) yC - img_Location_Indicator0.getHeight() / 2
									+ 3, paintTextDistance,
							dp_paintLocationBack);
					// ---------------- draw navigation arrow --------------------------------------------
					// calculate angle ---------------
					canvas.save();
					// The arrow angle is the guide line's slope angle plus a quarter turn, so an
					// upward bitmap lines up with the line. atan covers only -90..90°, so a half
					// turn is added when the target is to the left. A target straight to the right
					// gives 0 + 90° clockwise. A vertical line gives an infinite slope, which atan
					// maps to ±90°, so the arrow points straight down or up.
					double atan = (y2_CP - y1) / (x2_CP - x1);
					double angle = Math.atan(atan) + Math.PI / 2D;
					if (x1 > x2_CP)
						angle += Math.PI;
					// The pivot currentX/currentY still equals xC/yC here, because the pen is
					// shifted only at the end of this branch.
					canvas.rotate(
							(float) (angle * 180.0d / Math.PI),
							(float) currentX, (float) currentY);
					int distPix = (int) Math.sqrt((x2_CP - x1) * (x2_CP - x1)
							+ (y2_CP - y1) * (y2_CP - y1));
					// The arrow is hidden when the guide line is 40 px or shorter; arrowAlter adds
					// the bob to its y position.
					if (distPix > 40) {
						canvas.drawBitmap(img_Arrow, (float) currentX,
								(float) arrowAlter + (float) currentY
										- img_Location_Indicator0.getHeight()
										/ 2 - img_Arrow.getHeight() - 18,
								paintNavigate);
					}
					// Automatic zoom at navigation start: each frame with a guide line under 90 dp
					// zooms in once, up to 51 times. navigationBegin clears as soon as the line is
					// longer or the count is used up, and stays clear until setNavigateUser(true)
					// is called again.
					if (distPix < 90 * density) {
						if (navigationBegin && navigationBeginCounter <= 50) {
							navigationBeginCounter++;
							this.zoomIn();
						} else
							navigationBegin = false;
					} else {
						navigationBegin = false;
					}
					canvas.restore();
				}
				// The altitude difference is the GPS altitude minus closestPoint.height, truncated
				// to whole metres, with an explicit plus sign when positive. For example, 312.8 −
				// 300 shows "+12 m".
				if (this.location != null && this.closestPoint != null) {
					// -------------------- altitude difference -----------------------------------------------
					int diff = (int) (this.location.getAltitude() - closestPoint.height);
					String strAD = "Altitude diff: ";
					if (diff > 0)
						strAD = strAD + "+" + diff + " m";
					else
						strAD = strAD + diff + " m";
					canvas.drawText(strAD, screenWidth / 2, upperMenuHeight + paintTextAltDiff.getTextSize()+5, paintTextAltDiff);
					canvas.drawText(strDist, screenWidth / 2, upperMenuHeight + paintTextAltDiff.getTextSize() + paintTextDistance2.getTextSize()
							+ 10, paintTextDistance2);
				}
			}

			// ------------------------ location differences on the whole route
			// -------------------------------------
			double lat_Ref = routeData.routeLocations
					.get(routeData.routeLocations.size() - 1).latitude;
			// Recomputes the user→last offset and moves the pen by it, so the route loop below
			// starts at the last location's screen position.
			double lng_Ref = routeData.routeLocations
					.get(routeData.routeLocations.size() - 1).longitude;
			xDiff = Utility.GetDistanceBetweenPoints(lat_UserLocation,
					lon_UserLocation, 0.0D, lat_UserLocation, lng_Ref, 0.0D);
			if (lng_Ref < lon_UserLocation) {
				xDiff *= -1;
			}
			yDiff = Utility.GetDistanceBetweenPoints(lat_UserLocation,
					lon_UserLocation, 0.0D, lat_Ref, lon_UserLocation, 0.0D);
			if (lat_Ref > lat_UserLocation) {
				yDiff *= -1;
			}
			// --------------------------------
			currentX += pixelsPerMeter * xDiff;
			currentY += pixelsPerMeter * yDiff;
		}

		// ------------- draw lines between points --------------------------------------
		double startX = currentX;
		// startX/startY is the screen position of the route origin; every route point and marker
		// is placed relative to it. currentX/currentY then follows the last drawn point.
		double startY = currentY;
		float currentLength = 0;
		// currentLength adds, for each skipped point, its distance from the last drawn point, and
		// a point is drawn once that sum reaches lenStep. Example: a 1080 px wide screen gives 36
		// px; candidates 10, 15 and 20 px from the anchor sum to 45, so the third one is drawn.
		float lenStep = screenWidth / 30;
		// ------------------ draw all other points ----------------------------
		for (int i = numOfPointOffsets - 1; i >= 0; i--) {
			double x1 = currentX;
			double y1 = currentY;
			LogicPoint logicPoint = pointOffsets.get(i);
			double resX = logicPoint.getX() * this.pixelsPerMeter;
			double resY = logicPoint.getY() * this.pixelsPerMeter;
			double x2 = startX + resX;
			double y2 = startY + resY;
			// ---------------- get length between points-----------------------
			double xDiff = x2 - x1;
			double yDiff = y2 - y1;
			double diagonal = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
			currentLength = (float) (currentLength + diagonal);

			if (currentLength < lenStep && i != 0
					&& i != (numOfPointOffsets - 1))
				continue;
			else {
				// Only a drawn point becomes the start of the next segment; skipped points never
				// move the pen.
				currentLength = 0;
				currentX = x2;
				currentY = y2;
			}
			// ---------------- rotating for autoRotate ------------------------------------------------
			if (autoRotate) {
				// Standard 2D rotation of both ends around (xC, yC) by -currentAngle. tempX keeps
				// the pre-rotation x that the y formula needs.
				double tempX = x1;
				x1 = (float) ((x1 - xC) * cosinusResult + xC
						- (y1 - yC) * sinusResult);
				y1 = (float) ((tempX - xC) * sinusResult + yC
						+ (y1 - yC) * cosinusResult);
				tempX = x2;
				x2 = (float) ((x2 - xC) * cosinusResult + xC
						- (y2 - yC) * sinusResult);
				y2 = (float) ((tempX - xC) * sinusResult + yC
						+ (y2 - yC) * cosinusResult);
			}
			// ---------------------------------------------------------------------

			if (Utility.isLineInScreen(x1, y1, x2, y2, screenWidth,
					screenHeight)) {
				canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2,
						paintLine);
			}
			// -------------------- draw start and end flags -------------------------------
			if (i == 0) {
				// At i == 0, x2 is the first route location. It gets a circle, the red flag and a
				// "Start" box; this index is never skipped.
				canvas.drawCircle((float) x2, (float) y2, 4, paintStrokeCircle);
				canvas.drawBitmap(img_Flag, (float) x2 - 5,
						(float) y2 - (float) img_Flag.getHeight(), null);
				drawSingleLineText(canvas, "Start", (float) x2, (float) y2
						- img_Flag.getHeight() - 7, paintStartEnd,
						dp_paintLocationBack);
			}
			if (i == numOfPointOffsets - 1) {
				// On the first iteration, x1 is still the origin, which is the last route
				// location. It gets the green flag and an "End" box.
				canvas.drawCircle((float) x1, (float) y1, 4, paintStrokeCircle);
				canvas.drawBitmap(img_Flag2, (float) x1 - 5,
						(float) y1 - (float) img_Flag2.getHeight(), null);
				drawSingleLineText(canvas, "End", (float) x1, (float) y1
						- img_Flag2.getHeight() - 7, paintStartEnd,
						dp_paintLocationBack);
			}
		}

		// ---------------------------------------------------------------------------------------------
		// ------------------- closest point indicator --------------
		if (navigateUser && Utility.isPointInside(x2_CP, y2_CP, screenWidth, screenHeight, 2, 2, 2, 2)) {
			// The orange dot marks closestPoint. A touch within 18 dp of it while the finger is
			// down opens a box with the path distance from the start, the distance to the end and
			// the point's height.
			canvas.drawCircle((float) x2_CP, (float) y2_CP, 4 * density, paintNearPointCircle);
			// ---------------------- check pressing on the near point
			// ---------------------------------
			boolean isPointPressed = false;
			if (isScreenPressed && Math.abs(this.pointerX - x2_CP) <= 18 * density && Math.abs(this.pointerY - y2_CP) <= 18 * density) {
				isPointPressed = true;
			}
			if (isPointPressed) {
				String strDistFromStart = "";
				if (closestPointFromStartDistance < 1000)
					strDistFromStart = "From start: " + (int) closestPointFromStartDistance + " m";
				else
					strDistFromStart = "From start: " + Utility.roundTwoDecimals(closestPointFromStartDistance / 1000D) + " km";

				// Example: with routeLength 5000 and 1200 m from the start, the box reads "To end:
				// 3.8 km".
				double toEnd = routeData.routeLength - closestPointFromStartDistance;

				String strDistToEnd = "";
				if (toEnd < 1000)
					strDistToEnd = "To end: " + (int) toEnd + " m";
				else
					strDistToEnd = "To end: " + Utility.roundTwoDecimals(toEnd / 1000D) + " km";

				String strAltitude = "Height: " + (int) closestPoint.height + " m";

				String[] text = new String[] { strDistFromStart, strDistToEnd, strAltitude };
				// A new Paint for the box text is built each time the box is shown.
				Paint paint = new Paint();
				paint.setColor(Color.rgb(255, 255, 255));
				paint.setAntiAlias(true);
				paint.setTextSize(14 * density);
				// BOTTOM alignment puts the box above the given y, which is 15 dp above the dot.
				drawMultyLineText(canvas, text, (float) x2_CP, (float) y2_CP - 15 * density, paint, dp_paintLocationBack, VERTICAL_ALIGN.BOTTOM);
			}
		}
		// ------------------- draw location depending markers
		int numOfMarkerOffsets = this.markerOffsets.size();
		boolean wasPressedMarker = false;
		LocationPointData lpdPressedMarker = null;
		double pressedMarkerX = 0, pressedMarkerY = 0;

		for (int i = 0; i < numOfMarkerOffsets; i++) {
			LogicPoint logicPoint = this.markerOffsets.get(i);
			double resX = startX + logicPoint.getX() * this.pixelsPerMeter;
			double resY = startY + logicPoint.getY() * this.pixelsPerMeter;

			if (autoRotate) {
				double tempX = resX;
				resX = (float) ((resX - xC) * cosinusResult + xC - (resY - yC)
						* sinusResult);
				resY = (float) ((tempX - xC) * sinusResult + yC + (resY - yC)
						* cosinusResult);
			}
			// The visibility test uses getWidth and getHeight, with a margin of -25 on each side.
			if (Utility.isPointInside(resX, resY, this.getWidth(),
					this.getHeight(), -25, -25, -25, -25)) {
				canvas.drawBitmap(img_Flag, (float) resX - 5, (float) resY
						- (float) img_Flag.getHeight(), null);

				LocationPointData lpd = this.routeData.markerPoints.get(i);
				// --------------------- check if pressed
				// ------------------------------------------
				boolean isMarkerPressed = false;
				if (!wasPressedMarker
						&& isScreenPressed
						&& Math.abs(this.pointerX - resX) <= 18 * density
						&& Math.abs(this.pointerY - resY) <= 18 * density) {
					isMarkerPressed = true;
					wasPressedMarker = true;
					lpdPressedMarker = lpd;
					pressedMarkerX = resX;
					pressedMarkerY = resY;
				}

				// Unpressed markers get a name tag. Names longer than 16 characters keep their
				// first 15 characters followed by "..", so a 20-character name becomes 17
				// characters.
				if (!isMarkerPressed) {
					String locName = lpd.locationName;
					if (locName.length() > 16)
						locName = locName.substring(0, 15) + "..";

					float rectHeight = paintLocationName.getTextSize() + 8;
					float rectWidth = paintLocationName.measureText(locName) + 8;
					float rectY = (float) resY - img_Flag.getHeight()
							- rectHeight;
					canvas.drawRect((float) resX - 3, rectY, (float) resX - 4
							+ rectWidth, rectY + rectHeight, dp_paintLocationBack);
					float textX = (float) resX;
					float textY = rectY + paintLocationName.getTextSize() + 2;
					canvas.drawText(locName, textX, textY, paintLocationName);

					// A camera icon is added when imagePath is a non-empty string.
					if (lpd.imagePath != null && lpd.imagePath.length() > 0) {
						canvas.drawBitmap(img_Captured, (float) resX - 15,
								rectY - img_Captured.getHeight() + 15, null);
					}

				}

			}
		}
		if (wasPressedMarker && lpdPressedMarker != null) {
			// ----------------- draw popup window on the marker
			float rectHeight = this.paintLocationInfo.getTextSize() * 3 + 15;
			float rectWidth = this.paintLocationInfo
					.measureText("Name: " + lpdPressedMarker.locationName);

			String strHeight = "Height: " + (int) lpdPressedMarker.height
					+ " m";
			rectWidth = Math.max(rectWidth,
					paintLocationInfo.measureText(strHeight));
			double dist = lpdPressedMarker.dist_from_start;
			String strFromStart = "";
			if (lpdPressedMarker.dist_from_start < 1000)
				strFromStart = "From start: " + (int) dist + " m";
			else {
				// dist holds metres below 1000 and rounded kilometres otherwise. Later only its
				// sign matters: a zero from-start distance hides that line.
				dist = Utility.roundTwoDecimals(dist / 1000D);
				strFromStart = "From start: " + dist + " km";
			}
			rectWidth = Math.max(rectWidth,
					paintLocationInfo.measureText(strFromStart)) + 8;
			float rectY = (float) pressedMarkerY - img_Flag.getHeight() - 10
					* density - paintLocationInfo.getTextSize() * 3;

			// The gradient shader is set on the shared dp_paintLocationBack only for this
			// rectangle and removed right after, because the same paint fills flat boxes
			// elsewhere.
			dp_paintLocationBack
					.setShader(new LinearGradient((float) pressedMarkerX - 3,
							rectY, (float) pressedMarkerX - 3, rectY
									+ rectHeight, Color.argb(255, 0, 0, 0),
							Color.argb(255, 70, 70, 70),
							Shader.TileMode.CLAMP));

			canvas.drawRect((float) pressedMarkerX - 3, rectY, (float) pressedMarkerX - 3
					+ rectWidth, rectY + rectHeight, dp_paintLocationBack);

			dp_paintLocationBack.setShader(null);

			float textX = (float) pressedMarkerX;
			float textY = rectY + paintLocationInfo.getTextSize() + 2;
			canvas.drawText("Name: " + lpdPressedMarker.locationName, textX,
					textY, paintLocationInfo);

			if (dist > 0) {
				textY = rectY + paintLocationInfo.getTextSize() * 2 + 5;
				canvas.drawText(strFromStart, textX, textY, paintLocationInfo);
			}

			textY = rectY + paintLocationInfo.getTextSize() * 3 + 7;
			canvas.drawText(strHeight, textX, textY, paintLocationInfo);

			// tmpImage, when present, is drawn just above the popup.
			if (lpdPressedMarker.tmpImage != null) {
				canvas.drawBitmap(lpdPressedMarker.tmpImage,
						(float) pressedMarkerX - 5, rectY
								- lpdPressedMarker.tmpImage.getHeight() - 2,
						null);
			}
		}

	}

	// ----------------------------------------------------------
	// ------------------- draw single line text ------------------
	private void drawSingleLineText(Canvas canvas, String text, float x, float y, Paint paintText, Paint paintBackground) {
		// y is the text baseline. The box reaches one text size plus 2 dp above it and 4 dp to
		// each side horizontally; 16 dp text at density 2 gives a 44 px tall box. The background
		// paint's shader is replaced and then set to null, so the caller's paint is left with no
		// shader.
		float rectHeight = paintText.getTextSize() + 6 * this.density;
		float rectWidth = paintText.measureText(text) + 8 * this.density;
		float rectX = x - 4 * this.density;
		float rectY = y - paintText.getTextSize() - 2 * this.density + 1;
		paintBackground.setShader(new LinearGradient(x - 4, rectY, x - 4, rectY + rectHeight, Color.argb(255, 0, 0, 0), Color.argb(255, 70, 70, 70),
				Shader.TileMode.MIRROR));

		canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBackground);
		canvas.drawText(text, x, y, paintText);

		paintBackground.setShader(null);
	}

	// ----------------------------------------------------------
	// ------------------- draw multyline text ------------------
	private void drawMultyLineText(Canvas canvas, String[] text, float x, float y, Paint paintText, Paint paintBackground,
			VERTICAL_ALIGN verticalAlign) {
		// The height is each line's text size plus 3 px, plus 6 px in total. For example, three 28
		// px lines give 84 + 9 + 6 = 99 px.
		float rectHeight = paintText.getTextSize() * text.length + text.length * 3 + 6;
		float rectWidth = paintText.measureText(text[0]);
		for (int i = 1; i < text.length; i++) {
			if (paintText.measureText(text[i]) > rectWidth)
				rectWidth = paintText.measureText(text[i]);
		}
		rectWidth = rectWidth + 8;
		float rectY = y - 2;
		// TOP puts the box top at y, BOTTOM puts its bottom at y, and MIDDLE centres it on y, each
		// 2 px higher. y - 2 is also the result when verticalAlign is null.
		if (verticalAlign == VERTICAL_ALIGN.TOP)
			rectY = y - 2;
		else if (verticalAlign == VERTICAL_ALIGN.BOTTOM)
			rectY = y - rectHeight - 2;
		else if (verticalAlign == VERTICAL_ALIGN.MIDDLE)
			rectY = y - rectHeight / 2f - 2;

		canvas.drawRect(x - 4, rectY, x - 3 + rectWidth, rectY + rectHeight, paintBackground);

		// Baselines step down by the text size plus 3, starting from the top of the box.
		float currentY = rectY + 2;
		for (int i = 0; i < text.length; i++) {
			canvas.drawText(text[i], x, paintText.getTextSize() + currentY, paintText);
			currentY = currentY + paintText.getTextSize() + 3;
		}

	}

	/**
	 * Where drawMultyLineText places its box relative to the given y.
	 */
	public enum VERTICAL_ALIGN {
		BOTTOM, TOP, MIDDLE
	};

	// -------------------------------------------------------------------------
	public void resetOffsets() {
		// Puts the route origin, or the user when navigating, back at the view centre.
		// setRouteData, setNavigateUser and the refresh button all call it.
		xOffset = 0f;
		yOffset = 0f;
	}

	private void drawNotifications(Canvas canvas) {
		// When lastGpsStatus equals 2, the satellite-with-rays icon is drawn steadily. Otherwise
		// the plain icon is skipped on ticks 2 and 3 of notificationCounter, so it blinks. The
		// satellite count is drawn right-aligned 7 dp from the edge whenever it is above zero.
		if (activity.lastGpsStatus == 2)
			canvas.drawBitmap(img_Satellite_Ray, screenWidth - img_Satellite_Ray.getWidth(), upperMenuHeight+5, null);
		else if (!(notificationCounter == 2 || notificationCounter == 3))
			canvas.drawBitmap(img_Satellite, screenWidth - img_Satellite.getWidth(), upperMenuHeight+5, null);

		if (activity.totalSatCount > 0) {
			String strSats = "" + activity.totalSatCount;
			canvas.drawText(strSats, (int) (screenWidth - 7 * density), (int) (upperMenuHeight + img_Satellite_Ray.getHeight() + 5 + 15 * density),
					paintSateliteCountText);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Looks up the multi-pointer methods by reflection, so pinch input works where MotionEvent
		// provides them. On failure all three become null, and each later event tries the lookup
		// again.
		if (methodGetX == null || methodGetY == null || methodGetPointerCount == null) {
			this.isMultyTouchEnabled = true;
			try {
				methodGetX = event.getClass().getMethod("getX", pointerSignature);
				methodGetY = event.getClass().getMethod("getY", pointerSignature);
				methodGetPointerCount = event.getClass().getMethod("getPointerCount", pointerSignature2);
			} catch (NoSuchMethodException e) {
				methodGetX = null;
				methodGetY = null;
				methodGetPointerCount = null;
			}
		}

		if (methodGetX != null && methodGetY != null && methodGetPointerCount != null) {
			try {
				// Reads every pointer's coordinates into pointers and keeps the first one as
				// pointerX/pointerY. Any exception is logged, and the values from the previous
				// event stay in place.
				Object objPointerCount = methodGetPointerCount.invoke(event, pointerArgs2);
				int pointerCount = (Integer) objPointerCount;
				numberOfPointers = pointerCount;
				for (int i = 0; i < pointerCount; i++) {
					pointerArgs[0] = Integer.valueOf(i);
					Float objPointerX = (Float) methodGetX.invoke(event, pointerArgs);
					Float objPointerY = (Float) methodGetY.invoke(event, pointerArgs);
					PointF point = new PointF(objPointerX.floatValue(), objPointerY.floatValue());
					pointers[i] = point;
				}
				if (numberOfPointers > 0) {
					pointerX = (int) pointers[0].x;
					pointerY = (int) pointers[0].y;
				}
			} catch (InvocationTargetException e) {
				Log.w("GPS explorer", "Unable to invoke motion event methods", e);
			} catch (IllegalAccessException e) {
				Log.w("GPS explorer", "Unable to invoke motion event methods", e);
			} catch (Exception e) {
				Log.w("GPS explorer", "Unable to invoke motion event methods", e);
			}
		} else {
			// -------------- single touch fallback ----------------------
			numberOfPointers = 1;
			PointF point = new PointF(event.getX(), event.getY());
			pointers[0] = point;
			pointerX = (int) event.getX();
			pointerY = (int) event.getY();
		}
		// --------------------------------------------------
		if (event.getAction() == MotionEvent.ACTION_MOVE && this.isMultyTouchEnabled && numberOfPointers >= 2) {
			// pinch zoom
			float diffX = pointers[1].x - pointers[0].x;
			float diffY = pointers[1].y - pointers[0].y;
			// Pinch zoom steps once for every 9 dp change in finger spacing. At density 2, going
			// from 200 px to 219 px zooms in once and makes 219 the new reference, while falling
			// below 182, for example to 180, zooms out. The first pinch move only records the
			// spacing.
			float newDistance = (float) Math.sqrt(diffX * diffX + diffY * diffY);
			if (this.lastZoomPitchDistance != 0) {
				if (newDistance > this.lastZoomPitchDistance + 9 * density) {
					// Zooming runs under locker because the drawing thread reads pixelsPerMeter
					// and the offsets while it draws.
					synchronized (locker) {
						zoomIn();
					}
					lastZoomPitchDistance = newDistance;
				} else if (newDistance < this.lastZoomPitchDistance - 9 * density) {
					synchronized (locker) {
						zoomOut();
					}

					lastZoomPitchDistance = newDistance;
				}
			} else
				lastZoomPitchDistance = newDistance;

			// -----------------------------------------------------------
			lastX = -1;
			// Clearing the drag anchor stops the first single-finger move after a pinch from
			// making the map jump.
			lastY = -1;
		} else {
			synchronized (locker) {

				// A press on a zoom button zooms once right away, and the drawing thread repeats
				// it while the button is held. A press on the refresh button recentres the view.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					isScreenPressed = true;
					if (this.isZoomOutArea(pointerX, pointerY)) {
						this.repeatZoomStartCounter = 0;
						isZoomOutPressed = true;
						zoomOut();
					}
					if (this.isZoomInArea(pointerX, pointerY)) {
						this.repeatZoomStartCounter = 0;
						isZoomInPressed = true;
						zoomIn();
					}

					if (this.isRefreshIconPressed(pointerX, pointerY)) {
						isRefreshPressed = true;
						this.resetOffsets();						
					}
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Releasing ends the press, clears every button state and the pinch reference,
					// and drops the drag anchor.
					isScreenPressed = false;
					repeatZoomStartCounter = 0;
					isZoomInPressed = false;
					isZoomOutPressed = false;
					isRefreshPressed = false;
					lastZoomPitchDistance = 0f;
					lastX = -1;
					lastY = -1;
				}

				else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// Sliding off a zoom button cancels its pressed state and therefore its
					// auto-repeat.
					if (!this.isZoomOutArea(pointerX, pointerY))
						isZoomOutPressed = false;
					if (!this.isZoomInArea(pointerX, pointerY))
						isZoomInPressed = false;

					// A drag moves the map by the pointer delta since the previous move, but not
					// while a button is held. The first move only records the anchor.
					if (lastX != -1 && !isZoomInPressed && !isZoomOutPressed && !isRefreshPressed) {
						int diffX = pointerX - lastX;
						int diffY = pointerY - lastY;
						xOffset = xOffset + diffX;
						yOffset = yOffset + diffY;
					}

					lastX = pointerX;
					lastY = pointerY;
				}

			}
		}
		// The event is always consumed.
		return true;
	}

	private boolean isRefreshIconPressed(int pointerX, int pointerY) {
		// The refresh hit box spans from the icon's left and top edges, 10 dp from the corner, to
		// 5 px from the right and bottom of the screen.
		int offset = (int)(10 * density);
		return (pointerX >= screenWidth - img_Refresh.getWidth() - offset && pointerX <= screenWidth - 5 && pointerY >= screenHeight - img_Refresh.getHeight() - offset && pointerY <= screenHeight - 5);
	}

	private boolean isZoomInArea(int pointerX, int pointerY) {
		// The hit box is the icon widened by 5 px on each side, reaching from 5 px above the
		// icon's top down to the bottom of the screen.
		return (pointerX >= zoomInX - 5 && pointerX <= zoomInX + 5 + img_zoom_in.getWidth() && pointerY >= screenHeight - img_zoom_in.getHeight()
				- 15 && pointerY <= screenHeight);
	}

	private boolean isZoomOutArea(int pointerX, int pointerY) {
		// Same shape as isZoomInArea, around the zoom-out icon.
		return (pointerX >= zoomOutX - 5 && pointerX <= zoomOutX + 5 + img_zoom_out.getWidth() && pointerY >= screenHeight - img_zoom_out.getHeight()
				- 15 && pointerY <= screenHeight);
	}

	private void zoomIn() {
		// Scales up only while below 50 px per metre. The offsets grow by factor = 1 + 0.2 × (1 −
		// e^(−|11·xOffset/width|)), which lies between 1 and 1.2. An xOffset of 0 gives 1, xOffset
		// = width/11 gives about 1.126, and values within 0.01 of 1.2 snap to it. yOffset is
		// scaled by this same factor, which depends only on xOffset.
		if (pixelsPerMeter < 50) {
			pixelsPerMeter = pixelsPerMeter * zoomFactor;
			// ----------------- moving center ---------------------------
			float k = (zoomFactor - 1);
			double factor = (1 + k - k * Math.pow(Math.E, -Math.abs(11f * xOffset / screenWidth)));
			Log.d("Factor: ", "" + factor);

			// ------------------------ normalise factor ----------------------------
			if (Math.abs(zoomFactor - factor) < 0.01)
				factor = zoomFactor;

			// While navigating, an offset smaller than half the screen dimension is left
			// unchanged, so the user's position on screen stays put when it is near the centre.
			if (!navigateUser || !(Math.abs(xOffset) < screenWidth / 2))
				xOffset = (float) (xOffset * factor);
			if (!navigateUser || !(Math.abs(yOffset) < screenHeight / 2))
				yOffset = (float) (yOffset * factor);
		}
	}

	private void zoomOut() {
		// Scales down only while above 0.00001 px per metre. Both offsets are divided by the
		// matching factor with 12 in place of 11; there is no navigation exception and no
		// snapping.
		if (pixelsPerMeter > 0.00001) {
			pixelsPerMeter = pixelsPerMeter / zoomFactor;
			// ----------------- moving center ---------------------------
			float k = (zoomFactor - 1f);
			double factor = 1 + k - k * Math.pow(Math.E, -Math.abs(12f * xOffset / screenWidth));
			Log.d("Factor: ", "" + factor);

			xOffset = (float) (xOffset / factor);
			yOffset = (float) (yOffset / factor);
		}
	}

	private void repaint() {
		// Draws one frame straight onto the surface from the drawing thread. lockCanvas returns
		// null while no surface is available, and the finally block posts the canvas even if
		// drawing throws.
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

	/**
	 * Drawing loop. Each pass eases the heading, refreshes the location and declination, repaints,
	 * sleeps 40 ms, repeats held zooms and advances the animation counters.
	 */
	class PanelThread extends Thread {

		/**
		 * Loop flag that other threads write through setThreadRunning; it is volatile so the loop
		 * sees the change.
		 */
		private volatile boolean _run = false;
		/**
		 * Passes since the location was last pulled from the activity.
		 */
		int counter = 0;

		public PanelThread() {
		}

		public void setThreadRunning(boolean run) {
			_run = run;
		}

		@Override
		public void run() {
			while (_run) {
				// Differences up to 0.2 rad are ignored. Larger ones move currentAngle by a step
				// that grows with the gap: 0.02 below π/10, 0.04 below π/4, 0.1 below π/2, 0.2
				// below π, and 0.3 otherwise. Example: from 0 toward 1.0 rad the gap lies in [π/4,
				// π/2), so the first pass moves by 0.1.
				if (autoRotate) {
					double angle = calculateCurrentAngle();
					// A result of -1 from calculateCurrentAngle means no heading is known, and the
					// map snaps to north-up.
					if (angle != -1) {
						double diffAbs = Math.abs(currentAngle - angle);

						if (diffAbs > 0.2) {
							// When the gap exceeds half a turn, currentAngle is shifted by a full
							// turn toward the target, so the rotation takes the short way.
							// Example: 0.1 toward 6.2 becomes 6.383 toward 6.2, then steps down by
							// 0.02.
							if (diffAbs > Math.PI) {
								if (angle > currentAngle)
									currentAngle = currentAngle + 2 * Math.PI;
								else
									currentAngle = currentAngle - 2 * Math.PI;
								diffAbs = Math.abs(currentAngle - angle);
							}

							if (diffAbs < Math.PI / 10D) {
								if (currentAngle > angle)
									currentAngle -= 0.02;
								else
									currentAngle += 0.02;
							} else if (diffAbs >= Math.PI / 10D
									&& diffAbs < Math.PI / 4D) {
								if (currentAngle > angle)
									currentAngle -= 0.04;
								else
									currentAngle += 0.04;
							} else if (diffAbs >= Math.PI / 4D
									&& diffAbs < Math.PI / 2D) {
								if (currentAngle > angle)
									currentAngle -= 0.1;
								else
									currentAngle += 0.1;
							} else if (diffAbs >= Math.PI / 2D
									&& diffAbs < Math.PI) {
								if (currentAngle > angle)
									currentAngle -= 0.2;
								else
									currentAngle += 0.2;
							} else if (diffAbs >= Math.PI) {
								if (currentAngle > angle)
									currentAngle -= 0.3;
								else
									currentAngle += 0.3;
							}
						}
					} else
						currentAngle = 0;
				} else
					currentAngle = 0;

				counter++;
				// The location is pulled from the activity on every 11th pass, or on every pass
				// while none is known. A failure is ignored and leaves the previous location in
				// place.
				if (counter > 10 || location == null) {
					try {
						location = activity.getLastKnownLocation();

					} catch (Exception ex) {
					}

					counter = 0;
				}

				// Declination needs a position and a time, so it is computed once the first
				// location exists and is not refreshed afterwards.
				if (!isDeclinationCalculated && location != null) {
					GeomagneticField gf = new GeomagneticField(
							(float) location.getLatitude(),
							(float) location.getLongitude(),
							(float) location.getAltitude(),
							location.getTime());
					declination = gf.getDeclination();
					isDeclinationCalculated = true;
				}

				// repaint runs outside locker; onDraw takes locker itself.
				repaint();

				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// ------------------- repeat zooming ---------------------
				synchronized (locker) {
					// A held zoom button repeats once per pass from the fifth pass after the
					// press, that is after roughly 200 ms plus drawing time; ACTION_DOWN has
					// already zoomed once.
					if (isZoomInPressed) {
						repeatZoomStartCounter++;
						if (repeatZoomStartCounter >= 5) {
							zoomIn();
						}
					} else if (isZoomOutPressed) {
						repeatZoomStartCounter++;
						if (repeatZoomStartCounter >= 5) {
							zoomOut();
						}
					}
				}
				// -------------------------------------------------------
				notificationCounter++;
				// notificationCounter cycles through 0..6 and arrowAlter through 0..9.
				if (notificationCounter == 7)
					notificationCounter = 0;
				arrowAlter++;
				if (arrowAlter >= 10)
					arrowAlter = 0;
			}
		}

	}

	/**
	 * Stores the newest fix; the route distances are refreshed only while navigating.
	 */
	public void processLocation(Location location) {
		this.location = location;
		if (navigateUser) {
			findMinDist(location);
			getDistanceToFirstPoint(location);
			getDistanceToLastPoint(location);
		}
	}

	/**
	 * Straight-line metres from the user to the first route location, also stored in
	 * distanceToFirstPoint. It returns -1 without route data or points, and then leaves the field
	 * unchanged.
	 */
	private double getDistanceToFirstPoint(Location location) {
		if (routeData != null) {
			int lpSize = routeData.routeLocations.size();
			if (lpSize > 0) {
				LocationData locData = routeData.routeLocations.get(0);
				distanceToFirstPoint = Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, location.getLatitude(),
						location.getLongitude(), 0);
				return distanceToFirstPoint;
			}
		}
		return -1;
	}

	/**
	 * Straight-line metres from the user to the last route location, also stored in
	 * distanceToLastPoint. It returns -1 without route data or points, and then leaves the field
	 * unchanged.
	 */
	private double getDistanceToLastPoint(Location location) {
		if (routeData != null) {
			int lpSize = routeData.routeLocations.size();
			if (lpSize > 0) {
				LocationData locData = routeData.routeLocations.get(lpSize - 1);
				distanceToLastPoint = Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, location.getLatitude(), location.getLongitude(),
						0);
				return distanceToLastPoint;
			}
		}
		return -1;
	}

	/**
	 * Scans the route locations, not the points between them, for the one nearest the user. d
	 * accumulates segment lengths, so closestPointFromStartDistance is the path length to the
	 * winner. Only a strictly smaller distance replaces the current best, so on a tie the earlier
	 * location wins. Example: locations at 0, 100 and 250 m along the path, at 80, 30 and 60 m
	 * from the user, select the second, 100 m from the start.
	 */
	private double findMinDist(Location location) {
		if (routeData != null && routeData.routeLocations.size() > 0) {
			LocationData _closestPoint = routeData.routeLocations.get(0);
			double _minDistance = Utility.GetDistanceBetweenPoints(_closestPoint.latitude, _closestPoint.longitude, 0, location.getLatitude(),
					location.getLongitude(), 0);
			closestPointFromStartDistance = 0;
			int lpSize = routeData.routeLocations.size();
			double d = 0;
			for (int i = 1; i < lpSize; i++) {

				LocationData locData0 = routeData.routeLocations.get(i - 1);
				LocationData locData = routeData.routeLocations.get(i);
				double dist = Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, location.getLatitude(), location.getLongitude(), 0);
				double dist2 = Utility.GetDistanceBetweenPoints(locData0.latitude, locData0.longitude, 0, locData.latitude, locData.longitude, 0);
				d = d + dist2;
				if (dist < _minDistance) {
					_minDistance = dist;
					_closestPoint = routeData.routeLocations.get(i);
					closestPointFromStartDistance = d;
				}
			}
			// Results are published only after the scan, so the drawing thread never sees an
			// intermediate candidate.
			minDistance = _minDistance;
			closestPoint = _closestPoint;
			return minDistance;
		} else
			return -1;
	}

	/*
	 * Return a value in radians meaning current angle of user, or -1 if unknown
	 */
	private double calculateCurrentAngle() {
		// Returns -1 when there is neither a compass reading nor a non-zero GPS bearing; a bearing
		// of exactly 0 counts as missing.
		double rad = -1;

		float[] sValues = activity.getSensorValues();
		// ------------------------------- calculate current angle ----------------------------------------------
		if (sValues != null
				|| (this.location != null && this.location.getBearing() != 0f)) {
			// Without compass data, the GPS bearing is used. With lastGpsStatus equal to 2, a
			// non-zero bearing and a speed of at least ApplicationSettings.speedLimitBearing, the
			// GPS bearing is preferred. Otherwise the compass azimuth plus declination plus the
			// rotation quarter turns is used. Example: azimuth 80°, declination 5° and rotation
			// code 1 give 175°, about 3.05 rad.
			if (sValues == null)
				rad = this.location.getBearing() * Math.PI / 180f;
			else if (activity.lastGpsStatus == 2
					&& this.location != null
					&& this.location.getBearing() != 0f
					&& this.location.getSpeed() >= ApplicationSettings.speedLimitBearing) {
				rad = this.location.getBearing() * Math.PI / 180f;
			} else {
				rad = (sValues[0] * Math.PI / 180f);
				// ------------------- declination -----------------------
				rad = rad + ((double) declination * Math.PI / 180f);

				// --------------- compensate display rotation --------------
				Utility util = new Utility();
				int rotation = util.getRotation(activity);

				if (rotation == 1)
					rad = rad + Math.PI / 2.0;
				else if (rotation == 2)
					rad = rad + Math.PI;
				else if (rotation == 3)
					rad = rad + Math.PI * 1.5;
			}

		}

		return rad;
	}
}

/*
 * Draws a live GPS route map on a SurfaceView and lets the user pan, zoom and, in rendering mode
 * 1, add or undo location points by touch. A background PanelThread loops with a 40 ms pause: it
 * eases the map rotation toward a heading from sensors or GPS, animates the accuracy ring, locks
 * the surface and calls onDraw. onDraw paints route lines, status icons and the top data panel in
 * that order under a shared lock. Route data, distances and GPS status come from the attached
 * DrawRouteService, and sensor values come from RecordRouteActivity. Touch handling runs on the UI
 * thread and changes offsets, zoom and press flags that the render thread reads on its next frame;
 * surfaceCreated builds the paints and starts the thread, and dispose stops it.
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
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Two threads share this object: the UI thread delivers touches and surface callbacks, and the
 * PanelThread renders. Zoom, pan and reset changes made from touch handling and reset take locker,
 * the same lock each frame is drawn under, so they do not interleave with a frame in progress.
 * Most press flags are volatile so the render thread sees them on its next pass.
 */
public class DrawRoute extends SurfaceView implements SurfaceHolder.Callback {

	//Service for drawing route
	private DrawRouteService routeService=null;
	//Drawing Main Activity
	private RecordRouteActivity activity=null;

	/**
	 * Brushes are created in initPaintings, which surfaceCreated calls before starting the render
	 * thread, so they are null until the surface exists.
	 */
	private Paint dp_paintUpperPanelBackground;
	private Paint dp_paintGPSdata;
	private Paint paintRedText;
	private Paint dp_paintCompasRed;
	private Paint dp_paintCompasBlue;
	private Paint dp_paintRed;
	private Paint paintTextDistance;
	private Paint dp_paintDarkGreen;
	private Paint dp_paintZoomScale;
	private Paint dp_paintLocationBack;
	private Paint dp_paint_Zoom;
	private Paint dp_paint_Refresh;
	private Paint dp_paintUndo;
	private Paint dp_paintLocations;
	private Paint paintDrawLine;
	private Paint paintRedPoint;
	private Paint paintStrokeCircle;
	private Paint paintManualDrawingLine;
	private Paint paintManualDrawingText;
	private Paint paintLocationName;
	private Paint paintAccuracyCircle;
	private Paint paintAccuracyCircleStroke;
	private Paint paintSateliteCountText;

	/**
	 * Accuracy circle diameter in pixels, recomputed each frame by the render thread as the GPS
	 * accuracy radius times pixelsPerMeter times 2, raised to at least 20 dp.
	 */
	private volatile int TARGET_DIAMETER;

	// Panel start position
	private float xOffset = 0f;
	/**
	 * Pan offset in pixels; the current position is drawn at the screen center plus (xOffset,
	 * yOffset), and the whole map moves with it.
	 */
	private float yOffset = 0f;

	// Zoom factors
	private float zoomFactor = 1.2f;

	// Locker for synchronization
	private Object locker = new Object();

	// Rendering thread
	private PanelThread panelThread;

	//Pixels per meter on the map
	private double pixelsPerMeter=4;
	private double meterPerPixel=1/pixelsPerMeter;
	//PANEL LAYER: Constants---------------------------------------------------------------

	//Menu top margin in pixels
	private float upperMenuHeight=-1;

	/**
	 * Frame counter cycling 0..6, advanced once per render pass; blinking items hide on values 2
	 * and 3, and the location indicator picks its animation frame from it.
	 */
	private int notificationCounter=0;

	//Zoom in/out image pointer position.
	private int zoomOutX = 70;
	/**
	 * Default positions only; initScreenParameters replaces them with density-scaled values once
	 * the surface size is known.
	 */
	private int zoomInX = 140;

	//Screen width in pixels
	private int screenWidth = -1;
	//Screen height in pixels
	private int screenHeight = -1;

	//Screen center coordinates
	private int centerXDisplay = -1;
	private int centerYDisplay = -1;

	//Right GPS text X position in pixels
	private float rightGPStextXPosition = -1;

	//Location marker
	private int pointMarkerWidth=70;
	/**
	 * Size of the round add-location button, replaced by 71 dp in initScreenParameters; drawing
	 * and the touch hit tests both compute its box from these fields.
	 */
	private int pointMarkerHeight=70;

	/**
	 * Extra gap that lifts the add-location button above the refresh icon.
	 */
	private int markerBottomAdditionalOffset=50;

	//Is location marker pressed
	private volatile boolean isLocationMarkerPressed = false;

	//Hide window button sizes
	private int hideWindowXPosition = 0;
	/**
	 * The slide-out panel is closed when hideWindowXPosition is 0 and fully open when it reaches
	 * this width.
	 */
	private int MAX_HIDE_WINDOW_WIDTH = 100;
	private int HIDE_WINDOW_HEIGHT = 100;
	private int yPositionHW;
	private int hideWindowButtonWidth = 24;
	/**
	 * 1 means the panel's next automatic movement opens it (rightward), -1 closes it; the arrow
	 * drawn on the tab follows this value.
	 */
	private int hideWindowDirection = 1;

	//Button undo
	private int buttonUndoWidth = 60;
	private int buttonUndoHeight = 60;
	private int buttonUndoTopOffset=20;
	private int buttonUndoRightOffset=20;;
	/**
	 * Set when a press lands on the undo button; the last location point is removed only on
	 * release, and a move of 7 px or more clears the flag.
	 */
	private boolean isUndoButtonPressed=false;

	//Density of the display
	private float density = 1.0f;

	//Current visible accuracy diameter
	private volatile int currentAccuracyDiameter = 0;
	//Delayed visible accuracy diameter
	private volatile int currentAccuracyDiameter2 = 0;

	//GPS text size
	private int gpsDataSize=14;

	//Current angle
	private double currentAngle=0;

	//Touch
	private volatile int pointerX;
	private volatile int pointerY;
	private volatile int pointerXPressed;
	private volatile int pointerYPressed;
	private volatile int lastX=-1;
	/**
	 * -1 means no previous move sample, so the next ACTION_MOVE does not pan and a panel drag
	 * measures from the press point instead.
	 */
	private volatile int lastY=-1;

	//Zoom button clicking
	private volatile boolean isZoomInPressed = false;
	private volatile boolean isZoomOutPressed = false;

	//Refresh button clicking
	private volatile boolean isRefreshPressed = false;

	//HW button pressing
	private volatile boolean isHWpressed = false;

	//Drawing user icon
	private boolean isUserIconPressed=false;

	//Multytouch
	private volatile int numberOfPointers = 0;
	/**
	 * Latest pointer positions from the current touch event, indexed by the event's pointer index;
	 * pinch zoom reads entries 0 and 1.
	 */
	private PointF pointers[] = new PointF[10];	
	/**
	 * Reusable argument arrays for the reflective calls: one int index for getX/getY and none for
	 * getPointerCount.
	 */
	private Object[] pointerArgs = new Object[1];
	private Object[] pointerArgs2 = new Object[0];
	private Method methodGetX;
	private Method methodGetY;
	private Method methodGetPointerCount;
	/**
	 * Set to true as soon as the reflective lookup is attempted, whatever its outcome; pinch zoom
	 * also needs two pointers, which the single-pointer fallback never reports.
	 */
	private boolean isMultyTouchEnambled=false;
	private static final Class[] pointerSignature = new Class[] {int.class};
    private static final Class[] pointerSignature2 = new Class[] {};
    /**
     * Finger distance at the last pinch zoom step; 0 means no pinch baseline yet, and any
     * non-pinch event resets it to 0.
     */
    private float lastZoomPitchDistance=0;
    
    //Is screen pressed at the moment
    private volatile boolean isScreenPressed=false;
	
	//Counting repeating zoom successive clicks for faster repeating
	private int repeatZoomStartCounter=0;
	
	//Icons--------------------------------------------------------
	private Bitmap img_zoom_in;
	private Bitmap img_zoom_out;
	private Bitmap img_Refresh;
	private Bitmap img_Flag;
	private Bitmap img_Satellite;
	private Bitmap img_Satellite_Ray;
	private Bitmap img_Pencil;
	private Bitmap img_ArrowRight;
	private Bitmap img_ArrowLeft;
	private Bitmap img_Undo;
	private Bitmap img_Captured;
	
	/**
	 * Animation frames of the location indicator: frame 0 while the blink counter is 0 or 1, then
	 * frames 1, 2 and 3 for the later values.
	 */
	private Bitmap img_Location_Indicator0;
	private Bitmap img_Location_Indicator1;
	private Bitmap img_Location_Indicator2;
	private Bitmap img_Location_Indicator3;
	//----------------------------------------------------------------
	
	/*** Constructor to initialize the panel
	 * 
	 * @param context 
	 */
	public DrawRoute(RecordRouteActivity context) {
		super(context);
		this.activity=context;
		// Registering for surface callbacks is what starts and stops the render thread.
		getHolder().addCallback(this);
		//Get bitmap images		
		img_zoom_in = BitmapFactory.decodeResource(getResources(),R.drawable.btn_plus_default);
		img_zoom_out = BitmapFactory.decodeResource(getResources(),R.drawable.btn_minus_default);
		img_Refresh = BitmapFactory.decodeResource(getResources(),R.drawable.refresh);
		img_Flag = BitmapFactory.decodeResource(getResources(),R.drawable.red_flag);
		img_Satellite = BitmapFactory.decodeResource(getResources(),R.drawable.satellite_2);
		img_Satellite_Ray = BitmapFactory.decodeResource(getResources(),R.drawable.satellite_ray);
		img_Pencil =  BitmapFactory.decodeResource(getResources(),R.drawable.pencil);
		img_ArrowRight = BitmapFactory.decodeResource(getResources(),R.drawable.right_arrow);
		img_ArrowLeft = BitmapFactory.decodeResource(getResources(),R.drawable.left_arrow);
		img_Undo = BitmapFactory.decodeResource(getResources(),R.drawable.undo);
		img_Captured = BitmapFactory.decodeResource(getResources(),R.drawable.ic_menu_camera);
		img_Location_Indicator0 = BitmapFactory.decodeResource(getResources(),R.drawable.ic_maps_indicator_current_position);
		img_Location_Indicator1 = BitmapFactory.decodeResource(getResources(),R.drawable.ic_maps_indicator_current_position_anim1);
		img_Location_Indicator2 = BitmapFactory.decodeResource(getResources(),R.drawable.ic_maps_indicator_current_position_anim2);
		img_Location_Indicator3 = BitmapFactory.decodeResource(getResources(),R.drawable.ic_maps_indicator_current_position_anim3);
		
		// Density below 1 is raised to 1 so density-scaled sizes never shrink below their base
		// values on low-density screens.
		density = this.getResources().getDisplayMetrics().density;
		if(density<1) density=1.0f;

		// Refresh and satellite icons get a fixed 1.2 scale while the panel arrows scale with
		// density; each resized bitmap returned by Utility.resizeImage replaces the field.
		img_Refresh = Utility.resizeImage(img_Refresh, 1.2f);
		img_Satellite = Utility.resizeImage(img_Satellite, 1.2f);
		img_Satellite_Ray = Utility.resizeImage(img_Satellite_Ray, 1.2f);
		img_ArrowRight = Utility.resizeImage(img_ArrowRight, density);
		img_ArrowLeft = Utility.resizeImage(img_ArrowLeft, density);
	}
	/**
	 * Sets service for drawing
	 * @param service Route drawing service
	 */
	public void setRouteDrawerService(DrawRouteService service){
		// Drawing and touch code test for a null service, so until one is set the panel shows
		// dashes and no route.
		routeService=service;
	}
	/*
	 * Set drawing mode : automatic or manual mode
	 */
	public void setRouteDrawingMode(int drawingMode){
		// The mode lives in the service, so without one the request is dropped.
		if(routeService!=null){
			routeService.renderingMode=drawingMode;
		}
	}
	public int getRouteDrawingMode(){
		// -1 signals that no service is attached.
		if(routeService==null) return -1;
		return routeService.renderingMode;
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Density is read again here; the paints must exist before the thread starts because its
		// first frame draws with them.
		density = this.getResources().getDisplayMetrics().density;
		if(density<1) density=1.0f;
		

		// Init resources
		initPaintings();
		// Start the thread
		panelThread = new PanelThread();
		// The running flag is set before start so the loop does not exit on its first check.
		panelThread.setThreadRunning(true);
		panelThread.start();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Blocks until the render thread finishes its current frame and sleep, so no canvas is
		// locked on a destroyed surface.
		dispose();
	}
	public void dispose(){
		boolean retry = true;
		// Clearing the flag ends the loop after at most one more frame plus the 40 ms sleep; join
		// is retried when interrupted so the method does not return while the thread is still
		// drawing.
		panelThread.setThreadRunning(false);
		while (retry) {
			try {
				panelThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
	/**
	 * Derives all screen-dependent layout from the surface size and density. Example at density 2
	 * with gpsDataSize 14: the text size is 28 px and upperMenuHeight is 3*28+2*14 = 112 px, room
	 * for the three rows drawParameters stacks there (baselines 30, 61 and 92 px).
	 */
	private void initScreenParameters(int width, int height){
		this.screenWidth=width;
		this.screenHeight=height;
		centerXDisplay=screenWidth/2;
		centerYDisplay=screenHeight/2;
		Paint dpPaintGps = new Paint();
		dpPaintGps.setTextSize(density*gpsDataSize);
		// The right data column starts where the widest expected string, "Accuracy: 125 m", would
		// end 5 dp from the right edge.
		rightGPStextXPosition=screenWidth-dpPaintGps.measureText("Accuracy: 125 m")-5f*density;
		upperMenuHeight=3*dpPaintGps.getTextSize()+density*14;
		zoomOutX = (int) (70f*density);
		zoomInX = (int) (140f*density);
		MAX_HIDE_WINDOW_WIDTH=(int) (100f*density);
		HIDE_WINDOW_HEIGHT=(int) (100f*density);
		hideWindowButtonWidth=(int) (24f*density);
		buttonUndoWidth=(int) (60f*density);
		buttonUndoHeight=(int) (60f*density);
		buttonUndoTopOffset=(int)(20f*density);
		buttonUndoRightOffset=(int)(20f*density);
		
		// The slide-out panel sits above the zoom buttons: the screen height minus the zoom icon
		// height, the panel height and 25 dp.
		yPositionHW=(int) (screenHeight-img_zoom_in.getHeight()-HIDE_WINDOW_HEIGHT-25*density);
		
		pointMarkerWidth = (int) (71f*density);
		pointMarkerHeight = (int) (71f*density);
		
		markerBottomAdditionalOffset = (int) (45f*density);
		 
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Runs after surface creation and on every size change, so the layout follows rotation.
		initScreenParameters(width,height);
	}

	/**
	 * Render the elements on the panel
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Any exception in a frame is swallowed so it does not end the render thread, including a
		// null canvas from lockCanvas when the surface is unavailable.
		try {
			// Fallback for a frame drawn before surfaceChanged has supplied a size.
			if(screenWidth==-1) initScreenParameters(this.getWidth(),this.getHeight());
			canvas.drawColor(Color.rgb(255, 255, 255));														

			// Holding the lock keeps UI-thread zoom, pan and reset changes out of the middle of a
			// frame; the top panel is drawn last so its background covers route lines passing
			// under it.
			synchronized (locker) {
				drawLines(canvas);
				drawNotifications(canvas);

				//Draw all parameters
				drawParameters(canvas);
			}
		} catch (Exception ex) {

		}
	}
	//Initialize all paint brushes---------------------------------------------
	private void initPaintings(){
		dp_paintUpperPanelBackground = new Paint();
		dp_paintUpperPanelBackground.setColor(Color.argb(230, 1, 1,  1));
		dp_paintUpperPanelBackground.setStyle(Paint.Style.FILL);

		dp_paintGPSdata= new Paint();
		dp_paintGPSdata.setColor(Color.argb(255, 240, 255, 255));
		dp_paintGPSdata.setAntiAlias(true);
		dp_paintGPSdata.setTextSize(density*gpsDataSize);

		paintRedText= new Paint();
		paintRedText.setColor(Color.argb(255, 255, 120, 100));
		paintRedText.setAntiAlias(true);
		paintRedText.setDither(true);
		paintRedText.setTextSize(density*14f);
		paintRedText.setTypeface(Typeface.DEFAULT_BOLD);

		dp_paintCompasRed= new Paint();
		dp_paintCompasRed.setAntiAlias(true);
		dp_paintCompasRed.setColor(Color.argb(255, 250, 80, 50));
		dp_paintCompasBlue= new Paint();
		dp_paintCompasBlue.setAntiAlias(true);
		dp_paintCompasBlue.setColor(Color.argb(255, 50, 80, 250));
		dp_paintRed= new Paint();
		dp_paintRed.setColor(Color.argb(255, 200, 0, 0));
		dp_paintRed.setAntiAlias(true);
		dp_paintRed.setTextSize(density*14f);

		paintTextDistance = new Paint();
		paintTextDistance .setColor(Color.argb(255, 255, 255, 210));
		paintTextDistance .setAntiAlias(true);
		paintTextDistance .setTextSize(density*12f);
		paintTextDistance .setTypeface(Typeface.DEFAULT_BOLD);

		dp_paintDarkGreen= new Paint();
		dp_paintDarkGreen.setColor(Color.argb(255, 0, 70, 50));
		dp_paintDarkGreen.setAntiAlias(true);
		dp_paintDarkGreen.setTextSize(density*16);
		dp_paintDarkGreen.setTypeface(Typeface.DEFAULT_BOLD);

		dp_paintZoomScale = new Paint();
		dp_paintZoomScale.setColor(Color.argb(255, 0,0,0));
		dp_paintZoomScale.setTextSize(11f*density);
		dp_paintZoomScale.setAntiAlias(true);
		
		dp_paintLocationBack = new Paint();
		dp_paintLocationBack.setColor(Color.argb(210, 10, 10, 10));
		dp_paintLocationBack.setStyle(Paint.Style.FILL);
		
		dp_paint_Zoom = new Paint();
        dp_paint_Zoom.setColor(Color.argb(180,255,255,255));
         
        dp_paint_Refresh = new Paint();
        dp_paint_Refresh.setColor(Color.argb(220,255,255,255));
        
        dp_paintUndo = new Paint();
        dp_paintUndo.setColor(Color.argb(245, 255 , 255 ,80));
        dp_paintUndo.setTextSize(density*15f);
        dp_paintUndo.setTypeface(Typeface.DEFAULT_BOLD);
        dp_paintUndo.setAntiAlias(true);
        
        dp_paintLocations = new Paint();
        dp_paintLocations.setColor(Color.argb(255, 55 , 55 ,80));
        dp_paintLocations.setTextSize(density*15f);
        dp_paintLocations.setTypeface(Typeface.DEFAULT_BOLD);
        dp_paintLocations.setAntiAlias(true);
        
        paintDrawLine=new Paint();
        paintDrawLine.setColor(Color.rgb(255, 55,55));
 	    paintDrawLine.setStyle(Paint.Style.STROKE);         
 	    paintDrawLine.setAntiAlias(true);
 	    paintDrawLine.setStrokeWidth(3*density); 
 	    
 	    paintRedPoint=new Paint();
 	    paintRedPoint.setAntiAlias(true);
 	    paintRedPoint.setColor(Color.argb(240, 255, 80, 50));
 	    
 	    paintStrokeCircle=new Paint();
 	    paintStrokeCircle.setColor(Color.rgb(55, 55 , 55));
		paintStrokeCircle.setStyle(Paint.Style.STROKE);         
		paintStrokeCircle.setAntiAlias(true);
		
		paintManualDrawingLine = new Paint();
        // Dash pattern of 5 dp on and 5 dp off with phase 1, used for the line from the GPS
        // position to the last added point.
        DashPathEffect drawPath = new DashPathEffect(new float[] {density*5, density*5},1); 
		paintManualDrawingLine.setPathEffect(drawPath); 
		paintManualDrawingLine.setColor(Color.rgb(245, 55 , 100));
		paintManualDrawingLine.setStyle(Paint.Style.STROKE);         
		paintManualDrawingLine.setAntiAlias(true);
		paintManualDrawingLine.setStrokeWidth(3*density);
         
        paintManualDrawingText=new Paint();
        paintManualDrawingText.setColor(Color.rgb(0, 35, 75));
        paintManualDrawingText.setTextSize(density*18f);
        paintManualDrawingText.setTypeface(Typeface.DEFAULT_BOLD);
        paintManualDrawingText.setAntiAlias(true);
        
        paintLocationName= new Paint();
        paintLocationName.setColor(Color.rgb(255, 255 , 255));        
        paintLocationName.setAntiAlias(true);
		paintLocationName.setTextSize(density*11f);
		
		paintAccuracyCircle = new Paint();
		paintAccuracyCircle.setColor(Color.argb(110,150,250,185));
        paintAccuracyCircle.setStyle(Paint.Style.FILL);
        paintAccuracyCircle.setAntiAlias(true);
        paintAccuracyCircle.setStrokeWidth(density*1);
        
        paintAccuracyCircleStroke = new Paint();
        paintAccuracyCircleStroke.setColor(Color.argb(170,130,250,155));
        paintAccuracyCircleStroke.setStyle(Paint.Style.STROKE);
        paintAccuracyCircleStroke.setAntiAlias(true);
        paintAccuracyCircleStroke.setStrokeWidth(density*2);
        
        paintSateliteCountText = new Paint();
        paintSateliteCountText.setColor(Color.rgb(0,0,0));
        paintSateliteCountText.setAntiAlias(true);
        paintSateliteCountText.setTextSize(density*16f);
        paintSateliteCountText.setTypeface(Typeface.DEFAULT_BOLD);        
        // Right alignment lets the satellite count be anchored by its right end, 5 dp from the
        // screen edge.
        paintSateliteCountText.setTextAlign(Paint.Align.RIGHT);
	}
	
	//Drawing all data parameters at top of canvas------------------------------
	private void drawParameters(Canvas canvas){
		//Draw background
			canvas.drawRect(0f,0,(int)(screenWidth), upperMenuHeight,dp_paintUpperPanelBackground);

			//Get sensor values if any
			float[] sValues = activity.getSensorValues();

			//Left position for GPS data
			float currentY=0;
			// GPS values are shown only with a known location while the service reports GPS was
			// active; otherwise every field shows a dash.
			if (routeService != null && routeService.getLastChangedLocation()!=null && routeService.wasGPSactive) {				
				Location location=routeService.getLastChangedLocation();
				// Coordinates in degrees:minutes:seconds form are cut to 13 characters to keep the
				// left column width fixed.
				String lat = Location.convert(location.getLatitude(),Location.FORMAT_SECONDS);
				String lon = Location.convert(location.getLongitude(),Location.FORMAT_SECONDS);
				if(lat.length()>13) lat=lat.substring(0, 13);
				if(lon.length()>13) lon=lon.substring(0, 13);


				// Rows stack from a baseline 2 px below the top, each next row one text height
				// plus 3 px lower; the right column restarts at the first baseline.
				currentY=2+dp_paintGPSdata.getTextSize();
				canvas.drawText("Lat: "+lat,2,currentY,dp_paintGPSdata);

				currentY+=3+dp_paintGPSdata.getTextSize();
				canvas.drawText("Lon: "+lon, 2, currentY,dp_paintGPSdata);	

				currentY+=3+dp_paintGPSdata.getTextSize();
				// getSpeed is in meters per second; multiplying by 3.6 gives km/h, e.g. 2.5 m/s
				// becomes 9.0 before rounding.
				canvas.drawText("Speed: "+Utility.roundTwoDecimals((3.6*location.getSpeed()))+" km/h",2,currentY,dp_paintGPSdata);

				currentY=2+dp_paintGPSdata.getTextSize();
				canvas.drawText("Height: "+(int)location.getAltitude()+" m",rightGPStextXPosition,currentY,dp_paintGPSdata);

				currentY+=3+dp_paintGPSdata.getTextSize();
				// Accuracy worse than the configured limit is drawn red and blinks: it is skipped
				// when the counter is 2 or 3, two of every seven frames.
				if(location!=null && location.getAccuracy()<=ApplicationSettings.accuracy){
					canvas.drawText("Accuracy: "+(int)location.getAccuracy()+" m",rightGPStextXPosition,currentY,dp_paintGPSdata);
				}
				else{
					if(notificationCounter==2 || notificationCounter==3){

					}
					else{
						canvas.drawText("Accuracy: "+(int)location.getAccuracy()+" m",rightGPStextXPosition,currentY,paintRedText);
					}
				}

				currentY+=3+dp_paintGPSdata.getTextSize();
				// Azimuth source order: the GPS bearing when non-zero and the speed reaches
				// speedLimitBearing, then the first sensor value, then any non-zero GPS bearing,
				// else a dash; a bearing of exactly 0 counts as no bearing.
				if(location.getBearing()!=0 && location.getSpeed()>=ApplicationSettings.speedLimitBearing)
					canvas.drawText("Azimuth: "+(int)location.getBearing()+"°",rightGPStextXPosition,currentY,dp_paintGPSdata);

				else {
					if(sValues!=null){
						canvas.drawText("Azimuth: "+(int)sValues[0]+"°",rightGPStextXPosition,currentY,dp_paintGPSdata);
					}
					else if(location.getBearing()!=0){
						canvas.drawText("Azimuth: "+(int)location.getBearing()+"°",rightGPStextXPosition,currentY,dp_paintGPSdata);
					}
					else {
						canvas.drawText("Azimuth: -",rightGPStextXPosition,currentY,dp_paintGPSdata);
					}
				}
			} else {        	

				currentY=2+dp_paintGPSdata.getTextSize();
				canvas.drawText("Lat: -",2,currentY,dp_paintGPSdata);

				currentY+=3+dp_paintGPSdata.getTextSize();
				canvas.drawText("Lon: -", 2, currentY,dp_paintGPSdata);	

				currentY+=3+dp_paintGPSdata.getTextSize();
				canvas.drawText("Speed: -",2,currentY,dp_paintGPSdata);

				currentY=2+dp_paintGPSdata.getTextSize();
				canvas.drawText("Height: -",rightGPStextXPosition,currentY,dp_paintGPSdata);

				currentY+=3+dp_paintGPSdata.getTextSize();
				canvas.drawText("Accuracy: -",rightGPStextXPosition,currentY,dp_paintGPSdata);

				currentY+=3+dp_paintGPSdata.getTextSize();
				// Without a GPS fix the sensor azimuth is still shown when available.
				if(sValues!=null){
					canvas.drawText("Azimuth: "+(int)sValues[0]+"°",rightGPStextXPosition,currentY,dp_paintGPSdata);
				}
				else{
					canvas.drawText("Azimuth: -",rightGPStextXPosition,currentY,dp_paintGPSdata);
				}
			}

			//Get bearing
			double bearing=0;
			// bearing stays 0 without a service, so the compass then points straight up.
			if(routeService!=null){

				currentY=upperMenuHeight+dp_paintDarkGreen.getTextSize();
				// Route length appears once GPS status is 2 or any distance is recorded: below
				// 1000 m in whole meters, otherwise in kilometers, e.g. 1534 m is passed as 1.534
				// to roundTwoDecimals.
				if(routeService.lastGpsStatus==2 || routeService.totalDistance>0){
					if(routeService.totalDistance<1000){
						canvas.drawText("Route length: "+(int)routeService.totalDistance+" m",3,currentY,dp_paintDarkGreen);	
					}
					else{
						canvas.drawText("Route length: "+Utility.roundTwoDecimals(routeService.totalDistance/1000.0f)+" km",3,currentY,dp_paintDarkGreen);
					}
				}
				else{
					canvas.drawText("Waiting GPS..",3,currentY,dp_paintDarkGreen);
				}

				// startTime -1 means timing has not started; elapsedTime is in milliseconds and is
				// cut to whole seconds for formatting.
				if (routeService.startTime != -1) {
					currentY+=4 + dp_paintRed.getTextSize();
					int _elapsedTime = (int) routeService.elapsedTime / 1000;
					canvas.drawText("Elapsed time: "+ Utility.getTimeStringFromIntValue(_elapsedTime), 3, currentY, dp_paintRed);
				}


				//Draw number of marks
				int locPointCount = routeService.getNumberOfLocationPoints();
				// The location count goes one row below the last row drawn, elapsed time or route
				// length.
				if(locPointCount>0)
				{
					String str = "Locations: "+locPointCount;
					float _xOffset = 3;
					float y=currentY+4+dp_paintLocations.getTextSize();
					canvas.drawText(str, _xOffset, y, dp_paintLocations);

					// In rendering mode 1 a negative distanceToLastPoint means it is not known
					// yet, so it is computed here from the last changed location before the OFFSET
					// row is drawn.
					if (routeService.renderingMode == 1) {
						if (routeService.distanceToLastPoint < 0)
						{
							routeService.calculateDistanceToLastPoint(routeService
									.getLastChangedLocation());
						}

						y+=3+paintManualDrawingText.getTextSize();
						if(routeService.distanceToLastPoint>=0){
							canvas.drawText("OFFSET: "+(int)routeService.distanceToLastPoint+" m", 3, y, paintManualDrawingText);
						}
					}


				}

				// Compass heading in radians: sensor azimuth plus magnetic declination, plus a
				// quarter turn per step of display rotation. Example: azimuth 30°, declination 5°
				// and rotation 1 give 35° + 90° = 125°, about 2.18 rad.
				if(sValues!=null){
					bearing=sValues[0]*3.141592653589793/180;
					bearing+=routeService.declination*3.141592653589793/180;

					//Check screen rotation of Android device-----------------------------------------------------	    					
					Utility utils=new Utility();
					switch(utils.getRotation(activity)){
					case 0:
						break;
					case 1:
						bearing+=3.141592653589793/2;
						break;
					case 2:
						bearing+=3.141592653589793;
						break;
					case 3:
						bearing+=3*3.141592653589793/2;
						break;
					}
				}
			}

			//---------------------------------------------------------------------------------------------------	

			//Draw compas------------------------------------------
			float centerX=screenWidth/2;
			float centerY=25*density;
			float triangleWidth=5*density;
			float triangleHeight=20*density;

			float t1_x1=centerX;
			float t1_y1=centerY-triangleHeight;

			float t1_x2=centerX-triangleWidth;
			float t1_y2=centerY;

			float t1_x3=centerX+triangleWidth;
			float t1_y3=centerY;

			float t2_x1=centerX-triangleWidth;
			float t2_y1=centerY;

			float t2_x2=centerX;
			float t2_y2=centerY+triangleHeight;

			float t2_x3=centerX+triangleWidth;
			float t2_y3=centerY;


			// The rotation by minus the heading is confined to the compass by save/restore, so
			// later drawing is unrotated.
			canvas.save();
			canvas.rotate((float)-(bearing*180/Math.PI),centerX,centerY);

			Path a1=new Path();
			a1.moveTo(t1_x1,t1_y1);
			a1.lineTo(t1_x2,t1_y2);
			a1.lineTo(t1_x3,t1_y3);
			a1.close();
			canvas.drawPath(a1,dp_paintCompasRed); 

			Path a2=new Path();
			a2.moveTo(t2_x1,t2_y1);
			a2.lineTo(t2_x2,t2_y2);
			a2.lineTo(t2_x3,t2_y3);
			a2.close();
			canvas.drawPath(a2,dp_paintCompasBlue);

			canvas.restore();
			//--------------------------------------
			//Draw zoom legend
			float lineLen=45*density;
			float x1 = 5;
			float y1 = screenHeight-10*density;
			float x2 = 5+lineLen;
			float y2 = screenHeight-10*density;
			float diffY = 2*density;
			canvas.drawLine(x1,y1, x2,y2,dp_paintZoomScale);
			canvas.drawLine(x1,y1, x1,y1-diffY,dp_paintZoomScale);
			canvas.drawLine(x2,y2, x2,y2-diffY,dp_paintZoomScale);
			double meterPerPixel = 1/pixelsPerMeter;
			double realMeters = meterPerPixel * lineLen;
			if(realMeters<1000){
				canvas.drawText((int)realMeters+" m", 7, screenHeight-14*density,dp_paintZoomScale);
			}
			else{
				// Kilometer labels: truncate to whole meters, drop to a multiple of 10, and above
				// 4000 m drop to whole kilometers; 1234.7 m shows "1.23 km" and 5678 m shows "5.0
				// km".
				realMeters = (int) (realMeters);
				realMeters = realMeters - (realMeters%10);
				if(realMeters>4000){
					realMeters = (int)(realMeters/1000)*1000;
				}
				canvas.drawText(realMeters/1000+" km", 7, screenHeight-14*density,dp_paintZoomScale);
			}


			//Draw zoom in/out buttons		
			if(isZoomOutPressed){
				canvas.drawBitmap(img_zoom_out, zoomOutX,screenHeight-img_zoom_out.getHeight()-10, null);
			}
			else{
				canvas.drawBitmap(img_zoom_out, zoomOutX,screenHeight-img_zoom_out.getHeight()-10, dp_paint_Zoom);
			}

			if(isZoomInPressed){
				canvas.drawBitmap(img_zoom_in, zoomInX,screenHeight-img_zoom_in.getHeight()-10, null);
			}
			else{
				canvas.drawBitmap(img_zoom_in, zoomInX,screenHeight-img_zoom_in.getHeight()-10, dp_paint_Zoom);
			}

			//Draw Refresh icon
			int offset = (int) (10*density);
			if(isRefreshPressed){
				canvas.drawBitmap(img_Refresh, screenWidth-img_Refresh.getWidth()-offset, screenHeight-img_Refresh.getHeight()-offset, null);
			} else {
				canvas.drawBitmap(img_Refresh, screenWidth-img_Refresh.getWidth()-offset,screenHeight-img_Refresh.getHeight()-offset, dp_paint_Refresh);
			}
			
			// Rendering mode 1 adds the slide-out panel with its undo button, and the add-location
			// button.
			if(routeService!=null && routeService.renderingMode == 1){
				//Draw hidewindow button
				RectF rectHW=new RectF(this.hideWindowXPosition-2, yPositionHW, this.hideWindowXPosition+hideWindowButtonWidth,yPositionHW+HIDE_WINDOW_HEIGHT);
				RectF rectHW2=new RectF(-2, yPositionHW-1, this.hideWindowXPosition+hideWindowButtonWidth,yPositionHW+HIDE_WINDOW_HEIGHT);

				Paint paint=new Paint();
				if(this.hideWindowXPosition>0){
					paint.setStyle(android.graphics.Paint.Style.FILL);
					paint.setColor(Color.argb(210, 30, 30, 30));
					canvas.drawRoundRect (rectHW2, 4, 4, paint);
			
					paint.setStyle(android.graphics.Paint.Style.STROKE);
					paint.setColor(Color.argb(210, 140, 160, 140));
					canvas.drawRoundRect (rectHW2, 2, 2, paint);
				}
				
				paint.setStyle(android.graphics.Paint.Style.FILL);
				paint.setColor(Color.argb(240, 40, 40, 40));
				canvas.drawRoundRect (rectHW, 4, 4, paint);

				paint.setColor(Color.argb(255, 140, 160, 140));		
				paint.setStrokeWidth(2);
				paint.setStyle(android.graphics.Paint.Style.STROKE);
				paint.setAntiAlias(true);
				canvas.drawRoundRect (rectHW, 4, 4, paint);

				// The arrow shows which way the panel will move next.
				if(this.hideWindowDirection==1){
					canvas.drawBitmap(img_ArrowRight, hideWindowXPosition +1, this.yPositionHW+HIDE_WINDOW_HEIGHT/2 - img_ArrowRight.getHeight()/2, null);	
				}
				else{
					canvas.drawBitmap(img_ArrowLeft, hideWindowXPosition +1, this.yPositionHW+HIDE_WINDOW_HEIGHT/2 - img_ArrowLeft.getHeight()/2, null);
				}
			
				//Draw undo button
				if(this.hideWindowXPosition>0){
					int x = hideWindowXPosition - buttonUndoRightOffset-buttonUndoWidth-3;
					int y = yPositionHW+ buttonUndoTopOffset;
					RectF rectUndo = new RectF(x,y,x+ buttonUndoWidth, y + buttonUndoHeight);
					
					paint.setStyle(android.graphics.Paint.Style.FILL);
					if(isUndoButtonPressed) paint.setColor(Color.argb(240, 70, 70, 70));
					else paint.setColor(Color.argb(180, 20, 20, 20));
					canvas.drawRoundRect (rectUndo, 4, 4, paint);
					
					paint.setColor(Color.argb(255, 130, 180, 150));		
					paint.setStrokeWidth(2);
					paint.setStyle(android.graphics.Paint.Style.STROKE);
					paint.setAntiAlias(true);
					canvas.drawRoundRect (rectUndo, 4, 4, paint);					
					
					canvas.drawBitmap(img_Undo, x + buttonUndoWidth/2 - img_Undo.getWidth()/2,
							y + buttonUndoHeight/ 2 - img_Undo.getHeight()/2, null);
					
					// The shared undo paint is switched to 12 dp for the label and restored at
					// once.
					float oldSize = dp_paintUndo.getTextSize();
					dp_paintUndo.setTextSize(12*density);
					canvas.drawText("Undo", x + buttonUndoWidth/2 - dp_paintUndo.measureText("Undo")/2, y-7 , dp_paintUndo);
					dp_paintUndo.setTextSize(oldSize);
				}
				
				//Draw location marker image in the right corner
				int l_x = screenWidth - pointMarkerWidth-7;
				int l_y = screenHeight - pointMarkerHeight - img_Refresh.getHeight()-markerBottomAdditionalOffset;
				
				paint.setStyle(android.graphics.Paint.Style.FILL);
				if(isLocationMarkerPressed) paint.setColor(Color.argb(250, 30, 200, 60));
				else paint.setColor(Color.argb(170, 40, 70, 100));
				canvas.drawCircle(pointMarkerWidth/2+l_x, 
						pointMarkerHeight/2+l_y, 
						pointMarkerWidth/2, paint);
				canvas.drawBitmap(img_Flag, pointMarkerWidth/2+l_x-img_Flag.getWidth()/2, 
						pointMarkerHeight/2+l_y-img_Flag.getHeight()/2, null);
				
				paint.setColor(Color.argb(255, 10, 50, 20));		
				paint.setStrokeWidth(2*density);
				paint.setStyle(android.graphics.Paint.Style.STROKE);
				paint.setAntiAlias(true);
				canvas.drawCircle(pointMarkerWidth/2+l_x, 
						pointMarkerHeight/2+l_y, 
						pointMarkerWidth/2, paint);
			}
	}
	
	/**
	 * Draws routes lines at the moving canvas
	 * @param canvas
	 */
	private void drawLines(Canvas canvas){
		// Without a service nothing in this method is drawn, not even the location indicator.
		if(routeService==null) return;
		// (xc, yc) is the current position on screen; route, markers and accuracy circle are laid
		// out around it, and rotation pivots on it.
		double xc = xOffset+centerXDisplay;
		double yc = yOffset+centerYDisplay; 

		//Draw tracking circle
		Location location = routeService.getLastChangedLocation();
		// Accuracy circle in mode 1 only: green when accuracy is within the limit, red otherwise;
		// the fill uses the target diameter and the outline uses the growing ring diameter
		// animated by the render thread.
		if(routeService.renderingMode==1 && location!=null && routeService.wasGPSactive){
			if(location.getAccuracy() <=ApplicationSettings.accuracy){
				paintAccuracyCircle.setColor(Color.argb(140,70,230,85));
		        paintAccuracyCircleStroke.setColor(Color.argb(220,30,200,55));
			}
			else{
				paintAccuracyCircle.setColor(Color.argb(150,255,80,80));
		        paintAccuracyCircleStroke.setColor(Color.argb(220,240,80,80));
			}
		    canvas.drawCircle((float)xc,(float)yc, currentAccuracyDiameter/2, paintAccuracyCircle);
		    canvas.drawCircle((float)xc,(float)yc, currentAccuracyDiameter2/2, paintAccuracyCircleStroke);
		}
		
		// Points are rotated by −currentAngle around (xc, yc): x' = xc + dx·cos − dy·sin and y' =
		// yc + dx·sin + dy·cos, where dx and dy are offsets from the pivot.
		double cosinusResult = Math.cos(-currentAngle);
		double sinusResult = Math.sin(-currentAngle);
		double currentX = xc;
		double currentY = yc;
		// In mode 1 the route is anchored at the last added location point, not at the GPS
		// position; a dashed line joins the two.
		if(routeService.renderingMode==1){
			//Draw online line in manual mode
			int locPointCount = routeService.getNumberOfLocationPoints();
			if(locPointCount>0)
			{      	
				LocationData ld_Last = routeService.getLocationPoint(locPointCount-1); //Last added location point
				double lat_NewPoint = location.getLatitude();
				double lng_NewPoint = location.getLongitude();
				double lat_Ref = ld_Last.latitude;
				double lng_Ref = ld_Last.longitude; 
				// Separate distances along the parallel and the meridian give the last point's
				// offset; after the sign flips and the subtraction below, a point east of the GPS
				// position lands to the right and one south lands lower. Example: 10 m east and 20
				// m north at 4 px/m puts it 40 px right and 80 px up.
				double xDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_NewPoint, lng_Ref, 0);
				if(lng_NewPoint <lng_Ref) xDiff = -xDiff;
				double yDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_Ref, lng_NewPoint, 0);
				if(lat_NewPoint > lat_Ref) yDiff = -yDiff;
				
				double _xDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_NewPoint, ld_Last.longitude, 0);
				if(lng_NewPoint <ld_Last.longitude) _xDiff = -_xDiff;
				double _yDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, ld_Last.latitude, lng_NewPoint, 0);
				if(lat_NewPoint > ld_Last.latitude) _yDiff = -_yDiff;
				
				//Convert yDiff and xDiff into pixels
				double x1 = currentX; double y1 = currentY;
				double x2 = currentX - _xDiff*pixelsPerMeter;
				double y2 = currentY - _yDiff*pixelsPerMeter;
				
				//Rotate line
				double tempX=x2;
				x2=(float) ((x2-xc)*cosinusResult+xc-(y2-yc)*sinusResult);
				y2=(float)((tempX-xc)*sinusResult+yc+(y2-yc)*cosinusResult);
				
				// With a single added point that point is also the start, so the start flag is
				// drawn at it.
				if(locPointCount==1){
					//Draw start point
			    	canvas.drawCircle((float)x2,(float)y2,4,paintStrokeCircle);
					canvas.drawBitmap(img_Flag, (float)x2-5 ,(float)y2-img_Flag.getHeight(), null);
					float tx = (float)x2; float ty = (float)y2 - img_Flag.getHeight() -7;
					drawSingleLineText(canvas, "Start", tx, ty, paintLocationName, dp_paintLocationBack);
				}
				
				// Utility.normaliseLine clips the segment to the screen; when it returns two
				// points they replace the ends, otherwise the unclipped ends are drawn.
				ArrayList<LogicPoint> points = Utility.normaliseLine(x1, y1, x2, y2, screenWidth, screenHeight);
				if(points.size()==2){
					x1 = points.get(0).getX();
					y1 = points.get(0).getY();
					x2 = points.get(1).getX();
					y2 = points.get(1).getY();
				}
				//Draw last online line
				canvas.drawLine((float)x1, (float)y1,(float) x2, (float)y2, paintManualDrawingLine);
				// The distance label appears only for 5 m or more.
				if(routeService.distanceToLastPoint>=5){ //Draw distance to last point label
					drawSingleLineText(canvas, ((int)routeService.distanceToLastPoint)+" m", (float)x1+10,(float)y1-15*density, paintTextDistance, dp_paintLocationBack);
				}				
				
				//Now update currentX and currentY coordinates
				currentX = currentX - xDiff*pixelsPerMeter; 
				currentY = currentY - yDiff*pixelsPerMeter;
			}			
		}

		//Draw automatic route
		double startX = -1;
		// startX/startY stay -1 unless the walk reaches segment 0, whose end is the start point.
		double startY = -1;
		// Point offsets are distances from the start. The loop walks from newest to oldest, adding
		// p[i] − p[i−1] each step and finally p[0], so vertex k lands at start −
		// p[k]·pixelsPerMeter, and afterwards currentX/currentY hold the start point, which the
		// markers use.
		int numOfPointOffsets = routeService.getNumberOfPointOffsets();
		if (numOfPointOffsets > 0) {
			//Optimize map if allowed
	    	   double prevX=0; double prevY=0;
	    	   // Thinning when zoomed out: modulo is 2 normally, 4 below 0.1 px/m, 8 below 0.05,
	    	   // and below 0.02 it is 16 or, past 1000 offsets, count/50 so about 50 segments
	    	   // remain (5000 offsets give 100).
	    	   int modulo=2;
	    	   if(pixelsPerMeter<0.02){
	    		   if(numOfPointOffsets>1000){
		    		  modulo = numOfPointOffsets/50; 
		    	   }
	    		   else{
	    			   modulo=16;
	    		   }
	    	   }
	    	   else if(pixelsPerMeter<0.05){
	    		   modulo=8;
	    	   }
	    	   else if(pixelsPerMeter<0.1){
	    		   modulo=4;
	    	   }
	    	   
	    	   boolean doOptimization = false;
	    	   // Thinning applies only with more than 50 offsets and under 0.2 px/m, so between
	    	   // 0.1 and 0.2 the default 2 roughly halves the segments.
	    	   if(numOfPointOffsets>50 && pixelsPerMeter < 0.2){
	    		   doOptimization=true;
	    	   }
	    	   
			for (int i = numOfPointOffsets - 1; i >= 0 ; i--) {
				
				double diffX, diffY;
				double x1 = currentX; double y1 = currentY;
				if (i > 0) {
					final LogicPoint logicPoint1 = routeService.getPointOffset(i);
					final LogicPoint logicPoint2 = routeService.getPointOffset(i - 1);
					diffX = (logicPoint1.getX() - logicPoint2.getX())*pixelsPerMeter;
					diffY = (logicPoint1.getY() - logicPoint2.getY())*pixelsPerMeter;
				} else {
					final LogicPoint logicPoint = routeService.getPointOffset(i);
					diffX = logicPoint.getX()*pixelsPerMeter;
					diffY = logicPoint.getY()*pixelsPerMeter;
				}
				
				double x2 = currentX + diffX;
				double y2 = currentY + diffY;
				currentX += (diffX);
				currentY += (diffY);
				
				// A skipped segment stores its start in prevX/prevY, and the next kept segment
				// (index divisible by modulo, or the first or last) begins there, so each run
				// collapses into one line. Example with modulo 4 from i = 99: 99 is drawn, 98
				// stores its start, 97 is skipped, and 96 draws from 98's start to its own end.
				if(doOptimization){
					if( (i%modulo==0) || i==0 || i==numOfPointOffsets-1){
		    		   if(prevX!=0){
		    			   x1=prevX;
		    			   y1=prevY; 
		    			   prevX=0; prevY=0;
		    		   }
		    	   }
		    	   else{
		    		   if(prevX==0){
		    			   prevX=x1; prevY=y1; 
		    		   }
		    		   continue;
		    	   }
				}
				//Now Rotate start and end points by angle of cos and sin
				double tempX;
				// With auto rotate on, both ends of each drawn segment are rotated, while
				// currentX/currentY keep accumulating unrotated positions.
				if(ApplicationSettings.route_auto_rotate){
					tempX=x1;
					x1=(float) ((x1-xc)*cosinusResult+xc-(y1-yc)*sinusResult);
					y1=(float)((tempX-xc)*sinusResult+yc+(y1-yc)*cosinusResult);
					tempX=x2;
					x2=(float) ((x2-xc)*cosinusResult+xc-(y2-yc)*sinusResult);
					y2=(float)((tempX-xc)*sinusResult+yc+(y2-yc)*cosinusResult);
				}
				
				if(i==0){
					startX=x2;
					startY=y2;
				}
				

				// Off-screen segments are not drawn, but the walk still advances past them.
				if(Utility.isLineInScreen(x1, y1, x2, y2, screenWidth, screenHeight)){
					canvas.drawLine((float)x1,(float)y1,(float)x2,(float)y2,paintDrawLine);
				}			
			}
			
			//Draw start point
			if(startX>=0){
				canvas.drawCircle((float)startX,(float)startY,4,paintStrokeCircle);
				canvas.drawBitmap(img_Flag, (float)startX-5 ,(float)startY-img_Flag.getHeight(), null);
				float x = (float)startX;
				float y = (float)startY - img_Flag.getHeight() - 8;
				drawSingleLineText(canvas, "Start", x, y, paintLocationName, dp_paintLocationBack);
			}
		}
		else if(routeService.getNumberOfLocationPoints()>0){ //Draw only start point
			//Draw start point
	    	canvas.drawCircle((float)currentX,(float)currentY,4,paintStrokeCircle);
			canvas.drawBitmap(img_Flag, (float)currentX-5 ,(float)currentY-img_Flag.getHeight(), null);
			float x = (float)currentX;
			float y = (float)currentY - img_Flag.getHeight() - 8;
			drawSingleLineText(canvas, "Start", x, y, paintLocationName, dp_paintLocationBack);
		}
		
		//Draw all flags(markers)
		int numOfMarkerOffsets = routeService.getNumberOfMarkerOffsets();
		boolean wasMarkerPressed=false;
		LocationPointData lpdPressedMarker = null;
		double pressedMarkerX=0;
		double pressedMarkerY=0;
		for (int i = 0; i <numOfMarkerOffsets; i++) {			
			final LogicPoint logicPoint = routeService.getMarkerOffset(i); //Offset from start point
			double x1 = currentX-logicPoint.getX()*pixelsPerMeter;
			double y1 = currentY-logicPoint.getY()*pixelsPerMeter;
			
			//Draw marker 
			if(ApplicationSettings.route_auto_rotate){
				//Now Rotate start and end points by angle of cos and sin
				double tempX;
				tempX=x1;
				x1=(float) ((x1-xc)*cosinusResult+xc-(y1-yc)*sinusResult);
				y1=(float)((tempX-xc)*sinusResult+yc+(y1-yc)*cosinusResult);
			}
			
			// Flags are drawn only where Utility.isPointInside accepts the point against the view
			// size with margins of −25.
			if(Utility.isPointInside(x1, y1, this.getWidth(), this.getHeight(), -25, -25, -25, -25)){
		    	canvas.drawBitmap(img_Flag, (float)x1-5 ,(float)y1-img_Flag.getHeight(), null);
		    			    			    	
		    	//Draw name popup text if it is not too big
		    	LocationPointData lpd = routeService.getMarkerPoint(i);
		    	String locName = lpd.locationName; 
		    	// Names over 16 characters are cut to 15 plus "..", so a 20-character name shows
		    	// 17 characters.
		    	if(locName.length()>16) locName = locName.substring(0,15)+"..";
		    	// The name box is the text height plus 7 px tall and the text width plus 8 px
		    	// wide, set just above the flag.
		    	float rectHeight = paintLocationName.getTextSize()+7;
		    	float rectWidth = paintLocationName.measureText(locName)+8;
		    	float rectY = (float)y1-img_Flag.getHeight() -5- paintLocationName.getTextSize();
		    	//Draw semi transparent background
		    	canvas.drawRect((float)x1-3, rectY, (float)x1-3+rectWidth, rectY+rectHeight, dp_paintLocationBack);
		    	//Draw text
		    	canvas.drawText(locName, (float)x1,(float)y1-img_Flag.getHeight()-3, paintLocationName);
		    	
		    	boolean isMarkerPressed = false;
		    	// While the screen is pressed, the first marker within 18 dp of the finger on both
		    	// axes counts as pressed; its stored image is drawn after the loop so it lies
		    	// above every flag.
		    	if(isScreenPressed && !wasMarkerPressed){
		    		if((Math.abs(pointerX-x1)<=18*density && Math.abs(pointerY-y1)<=18*density)){
		    			wasMarkerPressed = true;
		    			lpdPressedMarker = lpd;	
		    			isMarkerPressed=true;
		    			pressedMarkerX=x1; pressedMarkerY=y1;
		    		}
		    	}
		    	// A camera icon marks markers that have an image path, except the pressed one,
		    	// whose image is shown instead.
		    	if(!isMarkerPressed){
		    		if(lpd.imagePath!=null && lpd.imagePath.length()>0){
		    			canvas.drawBitmap(img_Captured, (float)x1-15 ,rectY-img_Captured.getHeight()+15, null);
		    		}
		    	}
		    	
			}
		}
		if(wasMarkerPressed && lpdPressedMarker!=null && lpdPressedMarker.tmpImage!=null){
			canvas.drawBitmap(lpdPressedMarker.tmpImage, (float)pressedMarkerX-5, (float)pressedMarkerY-lpdPressedMarker.tmpImage.getHeight()-30*density, null);
		}
		
		
	    
	    //Draw gps location at the centre of map---------------------------------------------------------
	    if(!(notificationCounter==0 || notificationCounter==1)){
	       if (notificationCounter==2 || notificationCounter==3){			
	      	  canvas.drawBitmap(img_Location_Indicator1, (float)xc - img_Location_Indicator1.getWidth()/2, (float)yc - img_Location_Indicator1.getHeight()/2, null);
	       }
	       else if(notificationCounter==4 || notificationCounter==5){
	    	   canvas.drawBitmap(img_Location_Indicator2, (float)xc - img_Location_Indicator2.getWidth()/2, (float)yc - img_Location_Indicator2.getHeight()/2, null);
	       }
	       else{
	    	   canvas.drawBitmap(img_Location_Indicator3, (float)xc - img_Location_Indicator3.getWidth()/2, (float)yc - img_Location_Indicator3.getHeight()/2, null);
	       }
	    }
	    else{
	    	canvas.drawBitmap(img_Location_Indicator0, (float)xc - img_Location_Indicator0.getWidth()/2, (float)yc - img_Location_Indicator0.getHeight()/2, null);
	    }
	}
	
	/**
	 * Draws text over a padded box with a vertical black-to-grey gradient: 4 dp left padding, 8 dp
	 * wider than the text and 6 dp taller than the text size. The shader is cleared afterwards
	 * because the same box paint fills marker name backgrounds without a gradient.
	 */
	private void drawSingleLineText(Canvas canvas, String strText, float x, float y, Paint paintText, Paint paintRect){
		float rectHeight = paintText.getTextSize() + 6*density;
		float rectWidth =  paintText.measureText(strText) + 8*density;
		float rectX = x - 4*density;		
		float rectY = y-paintText.getTextSize()-2*density +1;
		paintRect.setShader(new LinearGradient(x-4, rectY, x-4, rectY+rectHeight, Color.argb(255,0,0,0), Color.argb(255,80,80,80), Shader.TileMode.MIRROR));		
    	canvas.drawRect(rectX, rectY, rectX+rectWidth, rectY+rectHeight, paintRect);
    	
    	canvas.drawText(strText, x, y, paintText);
    	paintRect.setShader(null);
	}

	/*
	 * Reset offsets for panel restoring
	 */
	public void resetOffsets(){
		// Zero offsets put the current position back at the screen center.
		xOffset = 0f;
		yOffset = 0f;
	}

	
	/*
	 * Draw notifications----------------------------------------------------------------------------------------
	 */
	private void drawNotifications(Canvas canvas) {
		if(routeService==null) return;
		//Draw Satellite red icon if GPS OK
		if (routeService.lastGpsStatus==2) {
			// GPS status 2 shows the satellite with rays; any other status shows the plain
			// satellite, hidden on blink frames 2 and 3.
			canvas.drawBitmap(img_Satellite_Ray, screenWidth -img_Satellite_Ray.getWidth(), upperMenuHeight+5,null);
		} else if (this.notificationCounter == 2 || notificationCounter==3) {		
			//Blinking: icon hidden in these frames
		} else {
			canvas.drawBitmap(img_Satellite, screenWidth - img_Satellite.getWidth(), upperMenuHeight+5, null);
		}
		
		//Draw satellite count text if any----------------------------------------------
		if (routeService.totalSatCount > 0) {
			// The count is right-aligned 5 dp from the edge, just below the satellite icon.
			String strSats = "" + routeService.totalSatCount;
			canvas.drawText(strSats, (int)(screenWidth - density*5 ), (int)(upperMenuHeight + img_Satellite_Ray.getHeight()+5+14*density), paintSateliteCountText);
		}
		//----------------------------------------------
		
		//Draw pencil icon if manual mode
		if(routeService.renderingMode == 1){
			// In mode 1 the pencil icon sits below the satellite icon.
			canvas.drawBitmap(img_Pencil, screenWidth -img_Pencil.getWidth()-4*density, upperMenuHeight+img_Satellite.getHeight()+12*density,null);			
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		  //Multytouch
		  if(methodGetX == null || methodGetY == null || methodGetPointerCount == null) {
              // The multi-pointer getters are looked up by reflection on the event's class; if the
              // lookup fails the fields stay null and it is tried again on the next event.
              isMultyTouchEnambled = true;
              //Reflection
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
          // Reflection path: every pointer's coordinates go into pointers, and pointer 0 becomes
          // the main position; a failure is logged and handling continues with the values already
          // stored.
          if( methodGetX  != null && methodGetY != null && methodGetPointerCount != null ){
              try {    
                 Object objPointerCount =   methodGetPointerCount.invoke(event,pointerArgs2);
                 int _pointerCount = ((Integer)objPointerCount).intValue();
                 numberOfPointers = _pointerCount;
                 for(int i=0;i<_pointerCount;i++){
                    pointerArgs[0]=Integer.valueOf(i);
                    Object objX = methodGetX.invoke(event, pointerArgs);
                    Object objY = methodGetY.invoke(event, pointerArgs);
                    PointF point = new PointF(((Float)objX).floatValue(),((Float)objY).floatValue());
                    pointers[i]=point;
                 }
                 if(numberOfPointers>0) {
                	 pointerX=(int)pointers[0].x;
                	 pointerY=(int)pointers[0].y;
                 }
              } catch (InvocationTargetException e) {
                 Log.w("GPS explorer", "Unable to invoke motion event methods",e);
              } catch (IllegalAccessException e) {
                 Log.w("GPS explorer", "Unable to invoke motion event methods",e);
              }catch (Exception e) {
            	  Log.w("GPS explorer", "Unable to invoke motion event methods",e);
              }          
           }
           else{            
        	   // Without the getters a single pointer is recorded from the event's primary
        	   // coordinates.
        	   numberOfPointers=1;
        	   PointF point = new PointF(event.getX(),event.getY());
               pointers[0]=point;
        	   
        	   pointerX = (int) event.getX();
        	   pointerY = (int) event.getY();
           }
		  
           // Pinch zoom on moves with two or more pointers takes one zoom step each time the
           // finger distance changes by more than 9 dp from the last step's distance. Example at
           // density 2 starting from 200 px: beyond 218 px zooms in, below 182 px zooms out, and
           // the new distance becomes the baseline.
           if(event.getAction()==MotionEvent.ACTION_MOVE && isMultyTouchEnambled && numberOfPointers>=2){
        	   //Zoom in/out by pinch
        	   float diffX = pointers[1].x-pointers[0].x;
        	   float diffY = pointers[1].y-pointers[0].y;
        	   float newDistance = (float) Math.sqrt(diffX*diffX+diffY*diffY);
        	   
        	   if(lastZoomPitchDistance!=0){
        		   if(newDistance> lastZoomPitchDistance + (9*density)){
        			   synchronized (locker) {
						zoomIn();
        			   }
        			   lastZoomPitchDistance = newDistance;
        		   }
        		   else if(newDistance< lastZoomPitchDistance - (9*density)){
        			   synchronized (locker) {
        				   zoomOut();        				
        			   }
        			   lastZoomPitchDistance = newDistance;
        		   }
        	   }
        	   else lastZoomPitchDistance = newDistance;
        	   
        	   // Clearing lastX/lastY keeps the first one-finger move after a pinch from panning
        	   // by the jump between finger positions.
        	   lastX = -1;
 			   lastY = -1;
           }
           else{
        	   // Leaving the pinch branch drops the baseline so the next pinch starts fresh.
        	   lastZoomPitchDistance = 0;
        	   //Scroll panel by finger
        	   synchronized (locker) {

        		   // The primary pointer's position is read again inside the lock for all
        		   // single-finger handling.
        		   pointerX = (int) event.getX();
        		   pointerY = (int) event.getY();        		   
        		   
        		   // Each hit test below is checked on its own, so a press can arm more than one
        		   // control when their areas overlap.
        		   if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			   isScreenPressed=true;
       				pointerXPressed=pointerX;
       				pointerYPressed=pointerY;
        			   
        			   //Zoom-out button pressing
        			   if(isZoomOutArea(pointerX,pointerY)){        		   
        				   // A press on a zoom button zooms once now; the render thread repeats it
        				   // each frame once the button has been held for 5 frames.
        				   repeatZoomStartCounter=0;
        				   isZoomOutPressed = true;
        				   zoomOut();        		   
        			   }

        			   //Zoom-in button pressing
        			   if(isZoomInArea(pointerX,pointerY)){
        				   repeatZoomStartCounter=0;
        				   isZoomInPressed = true;
        				   zoomIn();        		   
        			   }
        			   
        			   //Refreshh button pressing
        			   if(isRefreshIconPressed(pointerX,pointerY)){
        				   // Refresh recenters the map on the current position.
        				   isRefreshPressed=true;
        				   resetOffsets();
        			   }

        		   if(routeService!=null && routeService.renderingMode == 1){
	        			   //Undo locations
	        			   int x = this.hideWindowXPosition - buttonUndoRightOffset-buttonUndoWidth-3;
	        			   int y = yPositionHW+ buttonUndoTopOffset;
	        			   // Undo responds only when the panel is fully open.
	        			   if(hideWindowXPosition==MAX_HIDE_WINDOW_WIDTH && pointerX>=x && pointerX<=x+buttonUndoWidth && pointerY>=y && pointerY <= y + buttonUndoHeight){        	        		   
	        				   isUndoButtonPressed=true;        				   
	        			   }
        			   
		        		   //Hide window button pressing
		        		   RectF rectHW=new RectF(this.hideWindowXPosition-2, yPositionHW, this.hideWindowXPosition+hideWindowButtonWidth,yPositionHW+HIDE_WINDOW_HEIGHT);
		        		   // The tab's hit box runs from the left screen edge to 10 px past the
		        		   // tab, so the whole open panel counts. Pressing a closed panel sets
		        		   // position 1 with direction 1, and the render thread opens it by 20 px
		        		   // a frame once the finger lifts.
		        		   if(pointerX>=0 && pointerX <=rectHW.right+10 && pointerY>=rectHW.top && pointerY<=rectHW.bottom){        	        		   
		        			   isHWpressed=true;
		        			   if(this.hideWindowXPosition==0) {
		        				   this.hideWindowXPosition=1;
		        				   hideWindowDirection=1;
		        			   }
		        		   }
		        		   
		        		   //Location marker pressing
		        		   int l_x = screenWidth - pointMarkerWidth-7;
		       				int l_y = screenHeight - pointMarkerHeight - img_Refresh.getHeight()-markerBottomAdditionalOffset;
		       				// Pressing the add-location button only arms it; the point is added on
		       				// release.
		       				if(pointerX>=l_x && pointerX<=l_x+pointMarkerWidth && pointerY>=l_y && pointerY<=l_y+pointMarkerHeight){
		        				   isLocationMarkerPressed = true;
		        			   }
	        		   } 

        			   //Center user icon pressing
        			   if ( (!this.isUndoButtonPressed) &&  (pointerX >=screenWidth/ 2 + xOffset -30
	        				   && pointerX <= screenWidth/ 2 + xOffset +30 && pointerY >=screenHeight/ 2 + yOffset-30
	        				   && pointerY <=screenHeight / 2 + yOffset +30)) {        		   
	        			   isUserIconPressed=true;
	        		   }
        		   } else if (event.getAction() == MotionEvent.ACTION_UP) {
        			   // Release clears the press flags so the render thread stops repeat zoom and
        			   // resumes the panel animation.
        			   isScreenPressed=false;
        			   repeatZoomStartCounter=0;
        				isZoomInPressed = false;
 			   		isZoomOutPressed = false;
 			   		isHWpressed=false;
 			   		
 				   if(routeService!=null && routeService.renderingMode == 1){
 					  // Undo removes the newest location point, and does nothing when there is
 					  // none.
 					  if(isUndoButtonPressed && routeService.getNumberOfLocationPoints() > 0){
 						 routeService.removeLastLocationPoint();
 						 Toast.makeText(activity.getApplicationContext(), "Location undo", Toast.LENGTH_SHORT).show();
 					  } 				
 					  int l_x = screenWidth - pointMarkerWidth-7;
		       		  int l_y = screenHeight - pointMarkerHeight - img_Refresh.getHeight()-markerBottomAdditionalOffset;
		       		  // A point is added only if the finger lifts inside the same button it
		       		  // pressed, GPS status is 2, and the service has a last known location.
		       		  if(isLocationMarkerPressed && pointerX>=l_x && pointerX<=l_x+pointMarkerWidth && pointerY>=l_y && pointerY<=l_y+pointMarkerHeight){
		       			if(routeService.lastGpsStatus==2){
		       				Location loc = this.routeService.getLastKnownLocation();
		       				if(loc!=null){
		       					routeService.addPoint(loc);
		       					Toast.makeText(activity.getApplicationContext(), "Location added", Toast.LENGTH_SHORT).show();
		       				}
		       			}
		       			else{
		       				Toast.makeText(activity.getApplicationContext(), "No GPS at the moment..", Toast.LENGTH_SHORT).show();
		       			}
		       		  }
 					  
 				   }
				   isLocationMarkerPressed = false;
		       	  
 				  isUserIconPressed = false;
 				  isUndoButtonPressed = false;
 			   	isRefreshPressed=false;
 			   		lastX=-1;
 			   		lastY=-1;
        		   } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        			   // Sliding off a zoom button cancels its press, which stops the repeat zoom.
        			   if(!isZoomOutArea(pointerX,pointerY)) isZoomOutPressed = false;
        			   if(!isZoomInArea(pointerX,pointerY)) isZoomInPressed = false;
 				   if(isHWpressed)
 				   {
 					   // Dragging follows the finger, the first step counted from the press,
 					   // clamped to 0..MAX_HIDE_WINDOW_WIDTH. Reaching either end flips the
 					   // direction, so on release the window finishes opening or closing.
 					   if(!this.isUndoButtonPressed && this.hideWindowXPosition<=MAX_HIDE_WINDOW_WIDTH){
	 					   this.hideWindowXPosition+=pointerX-(lastX!=-1 ? lastX : pointerXPressed);
	 					   if(hideWindowXPosition>MAX_HIDE_WINDOW_WIDTH){
	 						   this.hideWindowXPosition=MAX_HIDE_WINDOW_WIDTH;
	 						   this.hideWindowDirection=-1;
	 					   }
	 					   if(this.hideWindowXPosition<0){
	 						   this.hideWindowXPosition=0;
	 						   hideWindowDirection=1;
	 					   }
 					   }
 				   }
 				   else if (lastX!=-1 && !isLocationMarkerPressed && !isZoomInPressed && !isZoomOutPressed && !isRefreshPressed) {
 					  int diffX = pointerX-lastX;
 					  int diffY = pointerY-lastY;
 					  xOffset += diffX;
 					  yOffset += diffY;
 				   }
 				   
 				   // A move of 7 px or more from the press point turns the press into a drag, so
 				   // releasing no longer triggers undo.
 				   if(Math.abs(pointerXPressed-pointerX)>=7 || Math.abs(pointerYPressed-pointerY)>=7){
 					   isUserIconPressed = false;
 					   isUndoButtonPressed = false;
 				   }
 				   lastX = pointerX;
 				   lastY = pointerY;        				
        		 }        		 
        	   }        	  
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
	}
	
	/**
	 * The box starts at the icon's left and top edges and reaches to 5 px from the screen's right
	 * and bottom edges, a little past the icon.
	 */
	private boolean isRefreshIconPressed(int pointerX, int pointerY) {
		int offset = (int) (10*density);
		if (pointerX >= screenWidth - img_Refresh.getWidth() - offset
				&& pointerX <=screenWidth- 5 && pointerY >= screenHeight - img_Refresh.getHeight() - offset
				&& pointerY <= screenHeight- 5) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The box is the icon width plus 5 px on each side and runs from 5 px above the drawn icon to
	 * the bottom of the screen.
	 */
	private boolean isZoomInArea(int pointerX, int pointerY){
		if (pointerX >= zoomInX -5
				&& pointerX <= zoomInX +5 + img_zoom_in.getWidth() && pointerY >= screenHeight - img_zoom_in.getHeight() - 15
				&& pointerY <= screenHeight) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Same shape as the zoom-in box, around the zoom-out icon.
	 */
	private boolean isZoomOutArea(int pointerX, int pointerY){
		if (pointerX >= zoomOutX -5
				&& pointerX <= zoomOutX +5 + img_zoom_out.getWidth() && pointerY >= screenHeight - img_zoom_out.getHeight() - 15
				&& pointerY <= screenHeight) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Multiplies pixelsPerMeter by 1.2 while it is below 15, so the top value can reach just under
	 * 18. The map scales around the current position, so the pan offsets scale too, by a factor
	 * that rises from 1 at zero offset toward 1.2 as |xOffset| grows against the screen width.
	 * Example: width 720, xOffset 100 gives 1.2 − 0.2·e^(−1.53) ≈ 1.157.
	 */
	private void zoomIn(){
		   //Zoom in
			if(pixelsPerMeter<15){
				pixelsPerMeter*=zoomFactor;		     
		    	 double maxZoom=1+(zoomFactor-1)-(zoomFactor-1)*Math.pow(Math.E, -Math.abs(11*xOffset/screenWidth));
		    	 // Factors within 0.01 of 1.2 snap to exactly 1.2.
		    	 if(Math.abs(zoomFactor-maxZoom)<0.01) maxZoom=zoomFactor;
		    	 xOffset=(float) (xOffset*maxZoom);
		    	 yOffset=(float) (yOffset*maxZoom);
			}
	}
	
	/**
	 * Divides pixelsPerMeter by 1.2 while it is above 0.00001, and divides the offsets by a factor
	 * built the same way but with 10 in the exponent and no snapping. Example: width 720, xOffset
	 * 100 gives 1.2 − 0.2·e^(−1.39) ≈ 1.150.
	 */
	private void zoomOut(){
		   //Zoom out
			if(pixelsPerMeter>0.00001){
				pixelsPerMeter/=zoomFactor;		     
	        	 double maxZoom=1+(zoomFactor-1)-(zoomFactor-1)*Math.pow(Math.E, -Math.abs(10*xOffset/screenWidth));
	        	 xOffset=(float) (xOffset/maxZoom);
	        	 yOffset=(float) (yOffset/maxZoom);              		   
			}
	}
	/**
	 * Pauses drawing automatic route
	 */
	public void pauseAutomaticDrawing(){
		if(routeService!=null){
			// The flag is read by the service; this view only sets it.
			routeService.pauseLocationProcessing=true;
		}
	}
	/**
	 * Resumes drawing automatic route
	 */
	public void resumeAutomaticDrawing(){
		if(routeService!=null){
			routeService.pauseLocationProcessing=false;
		}
	}
	/**
	 * Resets all data and graphics
	 */
	public void reset(){
		// The reset runs under the drawing lock so a frame does not see route data half cleared.
		synchronized (locker) {
			if(routeService!=null){
				routeService.resetAll();
			}      
			resetOffsets();
		}
	}
	/**
	 * Redraws the surface
	 */
	private void repaint(){
		// Locks the whole surface, draws on it while holding the holder's monitor, and posts the
		// canvas only if a lock was actually obtained.
		Canvas c = null;
		SurfaceHolder _surfaceHolder = null;
		try {                	
			_surfaceHolder = getHolder();
			c = _surfaceHolder.lockCanvas(null);
			synchronized (_surfaceHolder) {
				onDraw(c);
			}
		} finally {
			if (c != null) {
				_surfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	
	/**
	 * Returns the heading in radians used to rotate the map, or -1 when there are neither sensor
	 * values nor a non-zero GPS bearing. When sensor values exist, the GPS bearing wins only if
	 * non-zero and the speed reaches speedLimitBearing; otherwise the result is sensor azimuth
	 * plus declination plus display rotation, as for the compass. Any exception returns what was
	 * computed so far.
	 */
	private double calculateCurrentAngle(){
		double currentCalculatedAngle = -1;
		if(routeService==null) return currentCalculatedAngle;
		try{		
			float[] sValues = activity.getSensorValues();
			Location location=routeService.getLastChangedLocation();
			if(sValues!=null || (location!=null && location.getBearing()!=0)){
				if(sValues==null){
					if(location!=null) currentCalculatedAngle=location.getBearing()*3.141592653589793/180.0;
				}
				else{
					if(location!=null && location.getBearing()!=0 && location.getSpeed()>=ApplicationSettings.speedLimitBearing){
						currentCalculatedAngle=location.getBearing()*3.141592653589793/180.0;
					}
					else{
						currentCalculatedAngle=sValues[0]*3.141592653589793/180.0;
						currentCalculatedAngle+=routeService.declination*3.141592653589793/180;

						//Check screen rotation of Android device	    				
						Utility utils=new Utility();
						switch(utils.getRotation(activity)){
						case 0:
							break;
						case 1:
							currentCalculatedAngle+=3.141592653589793/2;
							break;
						case 2:
							currentCalculatedAngle+=3.141592653589793;
							break;
						case 3:
							currentCalculatedAngle+=3*3.141592653589793/2;
							break;
						}
					}                	                    
				}
			}
		}		
		catch(Exception e){}
		return currentCalculatedAngle; 
	}
	
	//---------------Thread for redrawing-----------------------------------------------
	class PanelThread extends Thread {

		/**
		 * Volatile so that a stop requested from the UI thread is seen by the loop.
		 */
		private volatile boolean _run = false;
		int counter=0;
		
		public PanelThread() {

		}

		public void setThreadRunning(boolean run) {
			_run = run;
		}

		@Override
		public void run() {
			// Each pass eases the rotation, updates the accuracy ring, draws, sleeps 40 ms,
			// repeats held zooms, advances the blink counter and animates the panel, so a frame
			// takes at least 40 ms plus drawing time.
			while (_run) {
				//Calcuate angle according to sensors and specified bearing empirical formulas
				
				if(ApplicationSettings.route_auto_rotate){
					double currentCalculatedAngle=calculateCurrentAngle();        

					//Moving rotation smoothly
					if(currentCalculatedAngle!=-1){
						double diffAbs=Math.abs(currentAngle-currentCalculatedAngle);
						if(diffAbs>0.2){
							if(diffAbs>3.141592653589793){
								//Rotate on other side between 0 and PI degrees
								if(currentCalculatedAngle>currentAngle){
									// Example: current 0.1 and target 6.2 give a gap of 6.1;
									// current becomes about 6.38, the gap becomes 0.18, and one
									// 0.02 step is taken downward.
									currentAngle+=2*3.141592653589793;
								}
								else{
									currentAngle-=2*3.141592653589793;
								}  
								diffAbs=Math.abs(currentAngle-currentCalculatedAngle);
							}

							if(diffAbs<0.1*3.141592653589793){
								if(currentAngle>currentCalculatedAngle){
									currentAngle-=0.02;
								}
								else{
									currentAngle+=0.02;
								}   
							}
							else if(diffAbs>=0.1*3.141592653589793 && diffAbs<0.25*3.141592653589793){
								if(currentAngle>currentCalculatedAngle){
									currentAngle-=0.04;
								}
								else{
									currentAngle+=0.04;
								}
							}
							else if(diffAbs>=0.25*3.141592653589793 && diffAbs<0.5*3.141592653589793){
								if(currentAngle>currentCalculatedAngle){
									currentAngle-=0.1;
								}
								else{
									currentAngle+=0.1;
								}
							}
							else if(diffAbs>=0.5*3.141592653589793 && diffAbs<1*3.141592653589793){
								if(currentAngle>currentCalculatedAngle){
									currentAngle-=0.2;
								}
								else{
									currentAngle+=0.2;
								}
							}
							else if(diffAbs>=1*3.141592653589793){
								if(currentAngle>currentCalculatedAngle){
									currentAngle-=0.3;
								}
								else{
									currentAngle+=0.3;
								}
							}
						}                		
					}
					else{
						// -1 means no heading source, so the map is shown unrotated.
						currentAngle=0;
					}
				}
				else{
					currentAngle=0;
				}
								
				if(routeService!=null)
				{
						Location location=routeService.getLastChangedLocation();
						if(location!=null && routeService.renderingMode == 1){
							//Draw AccuracyCircle							
							TARGET_DIAMETER = (int)(location.getAccuracy() *pixelsPerMeter * 2);
							if(TARGET_DIAMETER<20*density){
								TARGET_DIAMETER=(int) (20*density);
							}
							currentAccuracyDiameter = TARGET_DIAMETER;
							int LIMIT = (int) (180*density);
						    // The outline ring grows from 0 toward the target by 7, 5 or 2 dp per
						    // frame for targets over 100 px, over 50 px, or up to 50 px, capped at
						    // 180 dp, and falls back to 0 on the pass after it stops growing,
						    // giving a repeating pulse. At density 1 an 80 px target is reached on
						    // frame 16 and reset on frame 17.
						    if (currentAccuracyDiameter2 < TARGET_DIAMETER && currentAccuracyDiameter2 < LIMIT) {
						    	if(TARGET_DIAMETER>100){
						    		currentAccuracyDiameter2 += 7*density;
						    	}
						    	else if(TARGET_DIAMETER>50){
						    		currentAccuracyDiameter2 += 5*density;
						    	}
						    	else{
						    		currentAccuracyDiameter2 += 2*density;
						    	}
						    	if(currentAccuracyDiameter2 > TARGET_DIAMETER) currentAccuracyDiameter2 = TARGET_DIAMETER;
						    	if(currentAccuracyDiameter2 > LIMIT) currentAccuracyDiameter2 = LIMIT;
							} 
						    else {
						    	currentAccuracyDiameter2 = 0;
						    }							
						}											
				}


				//repaint
				repaint();
				
				//short pause between frames
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				//add delayed zooming+++++++++++++++++++++++++++++++++++++++++++
				if(isZoomInPressed){
					repeatZoomStartCounter++;
					if(repeatZoomStartCounter >=5){
						synchronized (locker) {
							zoomIn();
						}
					}
				}
				else if(isZoomOutPressed){
					repeatZoomStartCounter++;
					if(repeatZoomStartCounter >=5){
						synchronized (locker) {
							zoomOut();
						}
					}
				}
				
				//Delay loop++++++++++++++++++++++++++++++++++++++++++++++++++++
				notificationCounter++;		
				// Wrapping at 7 keeps the counter in 0..6 for the blink and indicator checks.
				if(notificationCounter==7) notificationCounter=0;	
				
				
				//animate hide window as well
				if(!isHWpressed){
					if(hideWindowXPosition>0 && hideWindowDirection==1){
						hideWindowXPosition+=20;
						if(hideWindowXPosition>MAX_HIDE_WINDOW_WIDTH){
							hideWindowXPosition=MAX_HIDE_WINDOW_WIDTH;
							hideWindowDirection=-1;
						}
					}
					else if(hideWindowXPosition<MAX_HIDE_WINDOW_WIDTH && hideWindowDirection==-1){
						hideWindowXPosition-=20;
						if(hideWindowXPosition<0){
							hideWindowXPosition=0;
							hideWindowDirection=1;
						}
					}
				}
			}
		}
	}
}

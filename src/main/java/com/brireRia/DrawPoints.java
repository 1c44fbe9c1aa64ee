/*
 * Draws a live map of saved GPS points around the current position on a SurfaceView. It also draws
 * a status panel, a compass, a scale bar, zoom and refresh buttons and a button that adds a
 * location. Once surfaceCreated starts a PanelThread, that thread loops with a 30 ms sleep each
 * pass: it turns the map toward the heading from calculateCurrentAngle, reads the location from
 * the activity, animates the accuracy circle, repaints through onDraw and repeats held zoom
 * buttons. surfaceDestroyed stops that thread and waits for it. addPoint stores each new point
 * together with a metre offset back to the point before it, and drawPoints walks those offsets
 * backwards from the current position. Touch events on the UI thread pan, zoom and add locations,
 * and locker guards the point lists and each zoom step shared with the drawing thread.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The view registers itself as its own SurfaceHolder callback, so the surface lifecycle methods
 * below start and stop the drawing thread.
 */
public class DrawPoints extends SurfaceView implements SurfaceHolder.Callback {

	public static int ACCURACY_LIMIT = 50;
	
	private MarkLocationsActivity activity = null;
	
	/**
	 * Pan in pixels from the screen centre to the current-position marker. Dragging adds to it,
	 * zooming scales it and resetOffsets sets it back to zero.
	 */
	private float xOffset = 0, yOffset = 0;
	/**
	 * Each zoom step multiplies or divides pixelsPerMeter by this factor, so two steps in give 4 *
	 * 1.2 * 1.2 = 5.76.
	 */
	private float zoomFactor = 1.2f;
	
	/**
	 * Guards locationPoints, pointOffsets and the zoom steps, because the UI thread and
	 * PanelThread both read and change them.
	 */
	private Object locker = new Object();
	
	/**
	 * Map scale used for every metre-to-pixel conversion. zoomIn only multiplies it while it is
	 * below 15, and zoomOut only divides it while it is above 0.00001.
	 */
	public double pixelsPerMeter = 4; 
	
	private PanelThread panelThread;
	
	public int lastSavedPointIndex = 0;
	/**
	 * Kept in step with pointOffsets by addPoint: after the first point, pointOffsets has exactly
	 * one entry fewer. Entry i of pointOffsets leads from point i+1 back to point i.
	 */
	public ArrayList<LocationPointData> locationPoints = new ArrayList<LocationPointData>();
	public ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();
	
	/**
	 * Animation tick from 0 to 9, advanced once per PanelThread loop. It picks the
	 * position-indicator frame and makes the satellite icon and the red accuracy text blink.
	 */
	private int notificationCounter = 0;
	
	private int categoryID = 0;
	
	public float totalDistance = 0;

	private boolean showLocationCoordinates = true;
	
	/**
	 * Pixel sizes of the add-location button and its gap above the refresh icon.
	 * initScreenParameters rescales them by density.
	 */
	private int pointMarkerWidth = 73, pointMarkerHeight = 73, markerBottomAdditionalOffset = 40;
	/**
	 * Set on ACTION_DOWN inside the add-location button. A point is added on ACTION_UP only if
	 * this is still set, so a press must start and end on the button.
	 */
	private volatile boolean isLocationMarkerPressed = false;
	/**
	 * Left x positions of the zoom-out and zoom-in bitmaps, shared by the drawing code and the hit
	 * tests.
	 */
	private int zoomOutX = 70, zoomInX = 140;
	
	private Bitmap img_zoom_in;
	private	Bitmap img_zoom_out;
	private	Bitmap img_Refresh;
	private Bitmap img_Flag;
	private Bitmap img_Satellite;
	private Bitmap img_Satellite_Ray;
	private Bitmap img_Captured;
	private Bitmap img_Location_Indicator0;
	private Bitmap img_Location_Indicator1;
	private Bitmap img_Location_Indicator2;
	private Bitmap img_Location_Indicator3;
	
    /**
     * The value -1 marks "not measured yet". onDraw calls initScreenParameters itself when
     * surfaceChanged has not run.
     */
    private int screenWidth = -1, screenHeight = -1;
    private float rightGPStextXPosition = -1;
    private float upperMenuHeight = -1;
    /**
     * Display density, kept at 1 or more so every density-scaled size is at least its base pixel
     * value.
     */
    private float density = 1;
	
	/**
	 * Written by PanelThread and read by drawPoints on the same thread. currentAccuracyDiameter is
	 * the full accuracy circle, and currentAccuracyDiameter2 is the ring that grows and restarts.
	 */
	private volatile int TARGET_DIAMETER;
	private volatile Location currentLocation = null;
	private volatile int currentAccuracyDiameter = 0;
	private volatile int currentAccuracyDiameter2 = 0;
	private int gpsDataSize = 14;
	/**
	 * Magnetic declination in degrees. drawParameters refreshes it from the current location, and
	 * calculateCurrentAngle adds it to the compass azimuth.
	 */
	private float declination = 0;
	/**
	 * Map rotation in radians, eased toward the target heading by PanelThread. drawPoints rotates
	 * every point around the current position by minus this value.
	 */
	private double currentAngle = 0; 

	/********************************************************************************************************
	 *********************** Objects for drawing *************************************************************
	 ********************************************************************************************************/
    private Paint dp_paintUpperPanelBackground;
    private Paint dp_paintGPSdata;
    private Paint dp_paintCompasRed;
    private Paint dp_paintCompasBlue;
    private Paint dp_paintZoomScale;
    private Paint dp_paintLocationBack;
    private Paint dp_paint_Zoom;
    private Paint dp_paint_Refresh;
    private Paint paintTextAltDiff;
    private Paint paintTextDistance;
    private Paint paintAccuracyCircle;
    private Paint paintAccuracyCircleStroke;
    private Paint paintStrokeCircle;
    private Paint paintManualDrawingLine;
    private Paint paintManualDrawingText;
    private Paint paintLocationName;
    private Paint paintLocationInfo;
    private Paint paintBlackText;
    private Paint paintRedText;
    private Paint paintSateliteCountText;

    /**
     * Touch state written on the UI thread and read while drawing. pointerX and pointerY hold the
     * first finger, and lastX and lastY hold the previous drag position, or -1 when no drag is
     * under way.
     */
    private volatile boolean isScreenPressed = false;
    private volatile int lastX = -1, lastY =- 1;
    private volatile boolean isZoomInPressed = false, isZoomOutPressed = false, isRefreshPressed = false;
    private volatile int pointerX, pointerY;
    private volatile int numberOfPointers = 0;
    /**
     * Holds up to ten finger positions. onTouchEvent fills index 0 up to the pointer count.
     */
    private PointF pointers[] = new PointF[10];

    
    /**
     * MotionEvent accessors looked up by reflection on the first touch. If any of them is missing,
     * all three stay null and the single-touch path is used.
     */
    private Method methodGetX, methodGetY, methodGetPointerCount;
    private static final Class[] pointerSignature = new Class[] {int.class};
    private static final Class[] pointerSignature2 = new Class[] {};
    private Object[] pointerArgs = new Object[1];
    private Object[] pointerArgs2 = new Object[] {};
    
    private boolean isMultyTouchEnambled = false;
	
    /**
     * Finger spacing at the last pinch zoom step. Zero means no pinch has started, and the next
     * two-finger move only records a starting distance.
     */
    private float lastZoomPitchDistance = 0;
	
    /**
     * Counts PanelThread ticks while a zoom button is held. From the fifth tick on, each tick adds
     * one more zoom step.
     */
    private int repeatZoomStartCounter = 0;
    
    /**
     * Loads every bitmap once, here, because the drawing and hit-test code read their widths and
     * heights on every frame and every touch.
     */
    public DrawPoints(MarkLocationsActivity activity) {
            super(activity);
            
            getHolder().addCallback(this);

            this.activity = activity;
            
            this.density = this.getResources().getDisplayMetrics().density;
            
	        // A density below 1 is raised to 1, so scaled sizes never come out smaller than their
	        // base pixel values.
	        if(density < 1) density = 1f;

            img_zoom_in = BitmapFactory.decodeResource(getResources(), R.drawable.btn_plus_default);
            img_zoom_out = BitmapFactory.decodeResource(getResources(), R.drawable.btn_minus_default);
	        img_Refresh = BitmapFactory.decodeResource(getResources(), R.drawable.refresh);
	        img_Flag = BitmapFactory.decodeResource(getResources(), R.drawable.red_flag);
	        img_Satellite = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_2);
	        img_Satellite_Ray = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_ray);
	        img_Captured = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_camera);
	        img_Location_Indicator0 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position);
	        img_Location_Indicator1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim1);
	        img_Location_Indicator2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim2);
	        img_Location_Indicator3 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim3);
	        

	        // The refresh icon and both satellite bitmaps are passed through Utility.resizeImage
	        // with factors 1.1 and 1.2. The refresh icon's new size then sets both its drawn
	        // position and its touch area.
	        img_Refresh = Utility.resizeImage(img_Refresh, 1.1f);
	        img_Satellite = Utility.resizeImage(img_Satellite, 1.2f);
	        img_Satellite_Ray = Utility.resizeImage(img_Satellite_Ray, 1.2f);
	}

    public int getLastSavedPointIndex(){
    	return lastSavedPointIndex;
    }

    /**
     * Values above the number of stored points are silently ignored, so the index never points
     * past the end of locationPoints.
     */
    public void setLastSavedPointIndex(int lastSavedPoint){
    	if(lastSavedPoint <= locationPoints.size())
    		lastSavedPointIndex = lastSavedPoint;
    }
    
    public int getCategoryID(){
    	return this.categoryID;
    }
    
    public void setCategoryID(int categoryID){
    	this.categoryID = categoryID;
    }
    
    /**
     * Runs when the drawing surface exists. The paints are created before the thread starts
     * because the thread's first repaint uses them.
     */
    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {

        this.density = this.getResources().getDisplayMetrics().density;
        
        if(density < 1) density = 1f;
        
    	initPaintings();
    	
        // A new thread is created each time the surface is created, because dispose has already
        // waited for the previous one to end.
        panelThread = new PanelThread();
        panelThread.setThreadRunning(true);
        panelThread.start();
        
        Log.d("DrawArea", "surface created");
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
    	Log.d("DrawArea", "surface destroyed");
         dispose();
    }

    /**
     * Clears the thread's run flag and then waits for it to finish. The loop ends only after the
     * current pass, which may include its 30 ms sleep.
     */
    public void dispose(){
        boolean retry = true;
        panelThread.setThreadRunning(false);
        // An interrupt during join does not stop the wait. The loop retries until the thread has
        // really ended, so the surface is not drawn to after destruction.
        while (retry) {
               try {
                       panelThread.join();
                       retry = false;
               } catch (InterruptedException e) { }
        }
    }
    
    /**
     * Works out the layout that depends on screen size and density. Both drawing and touch hit
     * tests use the results.
     */
    private void initScreenParameters(int width, int height){

        screenWidth = width;
        screenHeight = height;
        
        Paint paint = new Paint();
        paint.setTextSize(density * gpsDataSize);
        final String TEST_TEXT = "Accuracy: 125 m";
        // The right-hand GPS column starts one sample "Accuracy: 125 m" text width plus 5*density
        // from the right edge, so text of that length fits.
        rightGPStextXPosition = screenWidth - paint.measureText( TEST_TEXT) - 5*density;
        // The top panel holds three text lines plus 13*density of padding. At density 2 the text
        // size is 28, giving 3 * 28 + 26 = 110 px.
        upperMenuHeight = paint.getTextSize() * 3 + 13*density;
        
        zoomOutX = (int) (70f * density);
        zoomInX = (int) (140f * density);
        
        pointMarkerWidth = (int) (73f * density);
        pointMarkerHeight = (int) (73f * density);
        markerBottomAdditionalOffset = (int) (50f * density);
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    	// Called on the main thread when the surface size changes. It recomputes every
    	// size-dependent position used by drawing and by touch tests.
    	initScreenParameters(width, height);
    }
    
	/********************************************************************************************************
	 ********************************** OnDraw ***************************************************************
	 ********************************************************************************************************/
    @Override
    public void onDraw(Canvas canvas) {
        // Any exception thrown while drawing is caught below and ignored, so the frame is dropped
        // and the drawing thread keeps running.
        try{
	    	// If surfaceChanged has not set the screen size yet, the view's own width and height
	    	// are used.
	    	if(screenWidth == -1)
	            initScreenParameters(this.getWidth(), this.getHeight());
	        canvas.drawColor(Color.rgb(255, 255, 255));
	    
	        // Points, notifications and the panel are drawn inside locker, so addPoint, reset and
	        // zoom steps cannot change the lists or the scale partway through a frame.
	        synchronized (locker) {
	            //Draw new GPS points:
	    		drawPoints(canvas);
	
	    		//Draw notifications:
	    		drawNotifications(canvas);
	    		
	            //Draw GPS parameter data:   
	    		drawParameters(canvas);
	        }
        }catch(Exception ex){
        	
        }
    }
     
    /**
     * Reads the size under locker because addPoint and reset change the list from other threads.
     */
    public int getNumberOfLocationPoints(){
    	synchronized(locker) {
            return locationPoints.size();
    	}
    }
    
	/**
	 * Builds every reusable Paint. Text sizes and stroke widths are multiplied by density so they
	 * keep the same physical size on every screen.
	 */
	private void initPaintings(){

        //Painting objects are initialized:
        
        dp_paintUpperPanelBackground = new Paint();
        dp_paintUpperPanelBackground.setColor(Color.argb(230, 1, 1, 1));
        dp_paintUpperPanelBackground.setStyle(Paint.Style.FILL);
        
        dp_paintGPSdata = new Paint();
        dp_paintGPSdata.setAntiAlias(true);
        dp_paintGPSdata.setColor(Color.argb(255, 240, 255, 255));
        dp_paintGPSdata.setTextSize(gpsDataSize * density);
        
        paintRedText = new Paint();
        paintRedText.setColor(Color.argb(255, 255, 120, 100));
        paintRedText.setAntiAlias(true);
        paintRedText.setTextSize(14 * density);
        paintRedText.setTypeface(Typeface.DEFAULT_BOLD);

        paintBlackText = new Paint();
        paintBlackText.setColor(Color.argb(255, 20, 20, 20));
        paintBlackText.setAntiAlias(true);
        paintBlackText.setTextSize(15 * density);
        paintBlackText.setTypeface(Typeface.DEFAULT_BOLD);
        
        dp_paintCompasRed = new Paint();
        dp_paintCompasRed.setAntiAlias(true);
        dp_paintCompasRed.setColor(Color.argb(255, 250, 80, 50));
        
        dp_paintCompasBlue = new Paint();
        dp_paintCompasBlue.setAntiAlias(true);
        dp_paintCompasBlue.setColor(Color.argb(255, 50, 80, 250));

        dp_paintZoomScale = new Paint();
        dp_paintZoomScale.setColor(Color.argb(255, 0, 0, 0));
        dp_paintZoomScale.setTextSize(11 * density);
        dp_paintZoomScale.setAntiAlias(true);
        
        
        dp_paintLocationBack = new Paint();
        dp_paintLocationBack.setColor(Color.argb(220, 10, 10, 10));
        dp_paintLocationBack.setStyle(Paint.Style.FILL);
        
        dp_paint_Zoom = new Paint();
        dp_paint_Zoom.setColor(Color.argb(180, 255, 255, 255));
        
        dp_paint_Refresh = new Paint();
        dp_paint_Refresh.setColor(Color.argb(220, 255, 255, 255));
        
        paintTextAltDiff = new Paint();
        paintTextAltDiff.setColor(Color.argb(250, 200, 50, 50));
        paintTextAltDiff.setTextSize(14 * density);
        paintTextAltDiff.setTypeface(Typeface.DEFAULT_BOLD);
        paintTextAltDiff.setAntiAlias(true);

        paintTextDistance = new Paint();
        paintTextDistance.setColor(Color.argb(255, 255, 255, 210));
        paintTextDistance.setAntiAlias(true);
        paintTextDistance.setTextSize(12 * density);
        paintTextDistance.setTypeface(Typeface.DEFAULT_BOLD);
        
    	paintAccuracyCircle = new Paint();
    	paintAccuracyCircle.setColor(Color.argb(110, 150, 250, 185));
    	paintAccuracyCircle.setStyle(Paint.Style.FILL);
    	paintAccuracyCircle.setAntiAlias(true);
    	paintAccuracyCircle.setStrokeWidth(1*density);
        
    	paintAccuracyCircleStroke = new Paint();
    	paintAccuracyCircleStroke.setColor(Color.argb(170, 130, 250, 155));
    	paintAccuracyCircleStroke.setStyle(Paint.Style.STROKE);
    	paintAccuracyCircleStroke.setAntiAlias(true);
    	paintAccuracyCircleStroke.setStrokeWidth(2*density);

    	paintStrokeCircle = new Paint();
    	paintStrokeCircle.setColor(Color.rgb(0, 0, 0));
    	paintStrokeCircle.setStyle(Paint.Style.STROKE);
    	paintStrokeCircle.setAntiAlias(true);

    	paintManualDrawingLine = new Paint();
        // The dash pattern is 5*density on and 5*density off, drawn with the 3*density stroke set
        // below.
        DashPathEffect dashPath = new DashPathEffect(new float[]{5*density,5*density}, 1);
        paintManualDrawingLine.setPathEffect(dashPath);
    	paintManualDrawingLine.setColor(Color.rgb(245, 55, 100));
    	paintManualDrawingLine.setStyle(Paint.Style.STROKE);
    	paintManualDrawingLine.setAntiAlias(true);
    	paintManualDrawingLine.setStrokeWidth(3*density);
    	
    	paintManualDrawingText = new Paint();
    	paintManualDrawingText.setColor(Color.rgb(15, 75, 135));
    	paintManualDrawingText.setTextSize(18*density);
    	paintManualDrawingText.setAntiAlias(true);
    	paintManualDrawingText.setTypeface(Typeface.DEFAULT_BOLD);
    	
    	paintLocationName = new Paint();
    	paintLocationName.setColor(Color.rgb(255, 255, 255));
    	paintLocationName.setAntiAlias(true);
    	paintLocationName.setTextSize(12*density);
    	
    	paintLocationInfo = new Paint();
    	paintLocationInfo.setAntiAlias(true);
    	paintLocationInfo.setColor(Color.argb(255, 220, 255, 255));
    	paintLocationInfo.setTextSize(12*density);
    	
    	paintSateliteCountText = new Paint();
    	paintSateliteCountText.setColor(Color.rgb(0, 0, 0));
    	paintSateliteCountText.setAntiAlias(true);
    	paintSateliteCountText.setTextSize(16 * density);
    	paintSateliteCountText.setTypeface(Typeface.DEFAULT_BOLD);
        // Right alignment lets the satellite count be drawn with its right edge at a fixed x.
        paintSateliteCountText.setTextAlign(Paint.Align.RIGHT);
	}
	
	/**
	 * Draws the top panel text, the compass, the scale bar, the zoom and refresh buttons, and the
	 * add-location button.
	 */
	private void drawParameters(Canvas c){
    	
    	//Draws upper transparent background:
		c.drawRect(0, 0, screenWidth, upperMenuHeight, dp_paintUpperPanelBackground);
		 
		// The text panel shows live values only when a location exists and activity.lastGpsStatus
		// equals 2. Otherwise every field shows "-", except the azimuth, which can still come from
		// the sensor values.
		float[] sValues = activity.getSensorValues();
    	
		// DRAWING UPPER MENU TEXT
    	if(currentLocation != null && activity.lastGpsStatus == 2){
    		//Prepares coordinate data:
    		String lat = Location.convert(currentLocation.getLatitude(),Location.FORMAT_SECONDS);
			String lng = Location.convert(currentLocation.getLongitude(),Location.FORMAT_SECONDS);

			// Cuts each degrees:minutes:seconds string to 13 characters so the left column keeps a
			// fixed width.
			if(lat.length() > 13) lat = lat.substring(0,13);
			if(lng.length() > 13) lng = lng.substring(0,13);
			
			// Each line sits one text height plus 3 px below the previous one. The first line
			// starts 2 px below the text height.
			float currentY = dp_paintGPSdata.getTextSize() + 2;
			
			//Left column:
			c.drawText("Lat: " + lat, 2, currentY, dp_paintGPSdata);
			currentY += dp_paintGPSdata.getTextSize() + 3;
			c.drawText("Lon: " + lng, 2, currentY, dp_paintGPSdata);
			currentY += dp_paintGPSdata.getTextSize() + 3;
			// Converts speed from metres per second to km/h. For example, 5 m/s becomes 5 * 3.6 =
			// 18 km/h.
			c.drawText("Speed: " + Utility.roundTwoDecimals(currentLocation.getSpeed() * 3.6) + " km/h",2, currentY, dp_paintGPSdata);
			
			//Right column
    		currentY = dp_paintGPSdata.getTextSize() + 2;
			c.drawText("Height: " + (int)currentLocation.getAltitude() + " m",rightGPStextXPosition, currentY, dp_paintGPSdata);
			
			currentY += dp_paintGPSdata.getTextSize() + 3;
			// Accuracy at or below ApplicationSettings.accuracy is drawn in the normal colour.
			// Anything worse is drawn in red and hidden when notificationCounter is 2, which makes
			// it blink once per 10-tick cycle.
			if(currentLocation != null && currentLocation.getAccuracy() <= ApplicationSettings.accuracy){
				c.drawText("Accuracy: " + (int)(currentLocation.getAccuracy()) + " m",rightGPStextXPosition, currentY, dp_paintGPSdata);
			}else{
				if(notificationCounter != 2){
					c.drawText("Accuracy: " + (int)(currentLocation.getAccuracy()) + " m",rightGPStextXPosition, currentY, paintRedText);
				}
			}
			
			currentY += dp_paintGPSdata.getTextSize() + 3;
			// Azimuth source, in order of preference: the GPS bearing when it is non-zero and the
			// speed is at least ApplicationSettings.speedLimitBearing, then the first sensor
			// value, then any non-zero bearing, else "-".
			if(currentLocation.getBearing() != 0.0f && currentLocation.getSpeed() >= ApplicationSettings.speedLimitBearing){
				c.drawText("Azimuth: " + (int)(currentLocation.getBearing()) + "°",rightGPStextXPosition, currentY, dp_paintGPSdata);
			}else if(sValues != null){
				c.drawText("Azimuth: " + (int)sValues[0] + "°",rightGPStextXPosition, currentY, dp_paintGPSdata);
			}else if(currentLocation.getBearing() != 0.0f){
				c.drawText("Azimuth: " + (int)(currentLocation.getBearing()) + "°",rightGPStextXPosition, currentY, dp_paintGPSdata);
			}else{
				c.drawText("Azimuth: -",rightGPStextXPosition, currentY, dp_paintGPSdata);
			}
			
    	}else{
    		// Same layout as the live branch, with placeholders in place of values.
    		float currentY = dp_paintGPSdata.getTextSize() + 2;
    		c.drawText("Lat: -", 2, currentY, dp_paintGPSdata);
    		currentY += dp_paintGPSdata.getTextSize() + 3;
    		c.drawText("Lon: -", 2, currentY, dp_paintGPSdata);
    		currentY += dp_paintGPSdata.getTextSize() + 3;
    		c.drawText("Speed: -", 2, currentY, dp_paintGPSdata);
    		currentY = dp_paintGPSdata.getTextSize() + 2;
    		c.drawText("Height: -", rightGPStextXPosition, currentY, dp_paintGPSdata);
    		currentY += dp_paintGPSdata.getTextSize() + 3;
    		c.drawText("Accuracy: -", rightGPStextXPosition, currentY, dp_paintGPSdata);
    		currentY += dp_paintGPSdata.getTextSize() + 3;
			if(sValues != null)
				c.drawText("Azimuth: " + (int)sValues[0] + "°",rightGPStextXPosition, currentY, dp_paintGPSdata);
			else
				c.drawText("Azimuth: -",rightGPStextXPosition, currentY, dp_paintGPSdata);
    	}        	

		// Sensor
		double rad = 0;
		// The compass angle starts from the first sensor value, converted from degrees to radians.
		// It stays 0 when there are no sensor values, so the needle then points straight up.
		if(sValues != null){
	        rad = (sValues[0] * Math.PI) / 180;
	        
	        if(currentLocation != null){
	        	// The declination is recomputed from the current position, altitude and fix time.
	        	// It is stored in the field, so calculateCurrentAngle also uses it.
	        	GeomagneticField gf = new GeomagneticField((float)currentLocation.getLatitude(), (float)currentLocation.getLongitude(), (float)currentLocation.getAltitude(), currentLocation.getTime());
	        	declination = gf.getDeclination();
	        }
	
	        rad += (declination * Math.PI) / 180;
	        
	        Utility u = new Utility();
	        int rot = u.getRotation(activity);
	        // A rotation value of 1, 2 or 3 from Utility.getRotation adds a quarter, half or
	        // three-quarter turn to the angle.
	        if (rot == 1){
	            rad += Math.PI / 2.0f;
	        }else if (rot == 2) {
	            rad += Math.PI;
	        } else if (rot == 3) {
	            rad += 0.75f * Math.PI * 2.0f;
	        }
		}        

		// The compass pivots at the horizontal centre, 25*density from the top. It is made of two
		// triangles 20*density long: the red one points up and the blue one points down.
		float cX = (screenWidth / 2);
		float cY = 25 * density;
        float compasWidth = 5 * density;
        float compasHeight = 20 * density;
        
        float t1_x1 = cX; float t1_y1 = cY - compasHeight;
        float t1_x2 = cX - compasWidth; float t1_y2 = cY;
        float t1_x3 = cX + compasWidth; float t1_y3 = cY;
        
        float t2_x1 = cX - compasWidth; float t2_y1 = cY;
        float t2_x2 = cX; float t2_y2 = cY + compasHeight;
        float t2_x3 = cX + compasWidth; float t2_y3 = cY;
        
        c.save();
        // The canvas is rotated by minus the angle in degrees around the pivot, and restored after
        // both triangles are drawn so later drawing is not rotated.
        c.rotate((float) (-rad * 180 / Math.PI), cX, cY);
        
        Path benchesPath = new Path();
        benchesPath.moveTo(t1_x1, t1_y1);
        benchesPath.lineTo(t1_x2, t1_y2);
        benchesPath.lineTo(t1_x3, t1_y3);
        benchesPath.close();
        
        c.drawPath(benchesPath, dp_paintCompasRed);
        
        Path benchesPath2 = new Path();
        benchesPath2.moveTo(t2_x1, t2_y1);
        benchesPath2.lineTo(t2_x2, t2_y2);
        benchesPath2.lineTo(t2_x3, t2_y3);
        benchesPath2.close();
        
        c.drawPath(benchesPath2, dp_paintCompasBlue);
        
        c.restore();
        
        //Zoom lines
        float offset = 5f;
        // The scale bar is a fixed 45*density pixels wide, and its label gives the distance those
        // pixels represent at the current pixelsPerMeter.
        float width = 45f * density;
        float x1 = offset;
        float y1 = screenHeight - 10f * density; 
        float x2 = offset + width;
        float y2 = y1;
        float diffY = 2f * density;
        c.drawLine(x1, y1, x2, y2, dp_paintZoomScale);
        c.drawLine(x1, y1, x1, y1 - diffY, dp_paintZoomScale);
        c.drawLine(x2, y2, x2, y2 - diffY, dp_paintZoomScale);
        
        //Length of the scale legend in meters:
        double droneMaxWidth = (1 / pixelsPerMeter) * width;
        
        // Widths under 1000 m are shown as whole metres. For example, density 2 and 4 pixels per
        // metre give 90 / 4 = 22.5, shown as "22 m".
        if(droneMaxWidth < 1000) {
            c.drawText((int) droneMaxWidth + " m", 7, screenHeight - 14f * density, dp_paintZoomScale);
        } else {
        	// Kilometre labels are rounded down to 10 m, and above 4000 m down to whole
        	// kilometres. For example, 4567 m becomes 4560 and then 4000, shown as "4.0 km".
        	droneMaxWidth = (int) droneMaxWidth;
        	droneMaxWidth = droneMaxWidth - (droneMaxWidth % 10);
        	if(droneMaxWidth > 4000)
        		droneMaxWidth = ((int)(droneMaxWidth / 1000)) * 1000;

            c.drawText(droneMaxWidth / 1000.0 + " km", 7, screenHeight - 14f * density, dp_paintZoomScale);
        }
        
        //Zoom buttons: 
        if(isZoomOutPressed){
        	// A pressed button is drawn with no paint at full opacity. An idle button uses
        	// dp_paint_Zoom, whose alpha of 180 dims it.
        	c.drawBitmap(img_zoom_out, zoomOutX, screenHeight - img_zoom_out.getHeight() - 10, null);
        }else{
        	c.drawBitmap(img_zoom_out, zoomOutX, screenHeight - img_zoom_out.getHeight() - 10, dp_paint_Zoom);
        }
        
        if(isZoomInPressed){
    		c.drawBitmap(img_zoom_in, zoomInX, screenHeight - img_zoom_in.getHeight() - 10, null);
        }else{
    		c.drawBitmap(img_zoom_in, zoomInX, screenHeight - img_zoom_in.getHeight() - 10, dp_paint_Zoom);
        }
        
        // The refresh icon sits 10*density from the bottom-right corner. isRefreshIconPressed
        // tests the same position.
        offset = (int)(10f * density);
        if(isRefreshPressed)
        	c.drawBitmap(img_Refresh, screenWidth - img_Refresh.getWidth() - offset, screenHeight - img_Refresh.getHeight() - offset, null);
        else
        	c.drawBitmap(img_Refresh, screenWidth - img_Refresh.getWidth() - offset, screenHeight - img_Refresh.getHeight() - offset, dp_paint_Refresh);

        
        //Location marker:
        int locationX = screenWidth - pointMarkerWidth - 7;
        // The add-location button sits above the refresh icon. onTouchEvent repeats this exact
        // calculation for its hit test, so the two must change together.
        int locationY = screenHeight - pointMarkerHeight - img_Refresh.getHeight() - markerBottomAdditionalOffset;

        Paint paintCircle = new Paint();
        paintCircle.setStyle(Paint.Style.FILL);
        
        // The button fill turns bright green while a press on it is in progress.
        if(isLocationMarkerPressed){
        	paintCircle.setColor(Color.argb(250, 30, 200, 60));
        }else{
        	paintCircle.setColor(Color.argb(170, 40, 70, 100));
        }

        // The circle is filled first, the flag is centred on it, and the same Paint is then
        // switched to a stroke to draw the outline.
        c.drawCircle(locationX + pointMarkerWidth/2, locationY + pointMarkerHeight/2, pointMarkerWidth/2, paintCircle);
        c.drawBitmap(img_Flag, locationX + pointMarkerWidth/2 - img_Flag.getWidth()/2, locationY + pointMarkerHeight/2 - img_Flag.getHeight()/2, null);
        
        paintCircle.setColor(Color.argb(255, 10, 50, 20));
        paintCircle.setStrokeWidth(2 * density);
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setAntiAlias(true);
        c.drawCircle(locationX + pointMarkerWidth/2, locationY + pointMarkerHeight/2, pointMarkerWidth/2, paintCircle);
	}
	
	/**
	 * Lays out the saved points around the current position. The current position is drawn at the
	 * screen centre plus the pan, the newest saved point is placed from the live distance to it,
	 * and each older point is placed by walking pointOffsets backwards.
	 */
	private void drawPoints(Canvas c){

		//First drawing old points:
		
		int centerXDisplay = screenWidth / 2;
		// This local lastX and lastY are doubles and hide the touch fields of the same name for
		// the rest of this method.
		int centerYDisplay = screenHeight / 2;
		
		// Screen position of the current location, before any rotation is applied.
		double xC = xOffset + centerXDisplay; 
		double yC = yOffset + centerYDisplay;
		
		//Draw Accuracy circle
		if(currentLocation != null && activity.lastGpsStatus == 2){
			// The accuracy circle is green when accuracy is within ApplicationSettings.accuracy
			// and red otherwise. The filled disc and the growing ring use the diameters set by
			// PanelThread.
			if(currentLocation != null && currentLocation.getAccuracy() <= ApplicationSettings.accuracy){
		        paintAccuracyCircle.setColor(Color.argb(140, 70, 230, 85));
		        paintAccuracyCircleStroke.setColor(Color.argb(220, 30, 200, 55));
			}else{
		        paintAccuracyCircle.setColor(Color.argb(150, 255, 80, 80));
		        paintAccuracyCircleStroke.setColor(Color.argb(220, 240, 80, 80));
			}
			
			c.drawCircle((float)xC, (float)yC, currentAccuracyDiameter / 2, paintAccuracyCircle);
			c.drawCircle((float)xC, (float)yC, currentAccuracyDiameter2 / 2, paintAccuracyCircleStroke);
		}
		
		// Equals locationPoints.size() - 1 whenever there are points, so it is also the index of
		// the newest point.
		int pointsSize = pointOffsets.size();

		// Running position of the point being placed, starting at the current location.
		double lastX = xC; 
		double lastY = yC;
		
		// Where the distance label goes. It is moved next to the dashed line when a newest point
		// exists.
		float xTrianglePrev = (float) (xC);
		float yTrianglePrev = (float) (yC); 
		
		// The waiting hint appears only when there is no live status 2 and nothing has been
		// recorded yet.
		if(activity.lastGpsStatus != 2 && locationPoints.size() == 0)
			c.drawText("Waiting GPS..", 4, upperMenuHeight + paintBlackText.getTextSize() + 2, paintBlackText);
		
		double distance = -1;
		// Needs both a saved point and a live location. It draws the dashed line to the newest
		// point, the altitude difference and the straight-line distance.
		if(locationPoints.size() > 0 && currentLocation != null) {
			
			// The newest saved point is the reference both for the distance and for placing the
			// chain of older points.
			LocationPointData ld_Current = locationPoints.get(locationPoints.size()-1);
			distance = Utility.GetDistanceBetweenPoints(
					ld_Current.latitude, 
					ld_Current.longitude, 
					ld_Current.height, 
					currentLocation.getLatitude(), 
					currentLocation.getLongitude(), 
					currentLocation.getAltitude());
		
			double lat_NewPoint = currentLocation.getLatitude();
			double lng_NewPoint = currentLocation.getLongitude();
			double lat_Ref = ld_Current.latitude;
			double lng_Ref = ld_Current.longitude;
			// East-west distance is measured along the current latitude, and north-south distance
			// along the current longitude. The sign is made positive when the current position is
			// east of, or south of, the reference.
			double xDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0.0, lat_NewPoint, lng_Ref, 0.0);
			if(lng_NewPoint < lng_Ref){
				xDiff *= -1;
			}
			
			double yDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0.0, lat_Ref, lng_NewPoint, 0.0);
			if(lat_NewPoint > lat_Ref){
				yDiff *= -1;
			}

			double _xDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0.0, lat_NewPoint, ld_Current.longitude, 0.0);
			if(lng_NewPoint < ld_Current.longitude){
				_xDiff *= -1;
			}
			double _yDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0.0, ld_Current.latitude, lng_NewPoint, 0.0);
			if(lat_NewPoint > ld_Current.latitude){
				_yDiff *= -1;
			}
				
			double x1 = lastX;
			double y1 = lastY;
			// The newest point is ppm times the metre difference away from the centre, in the
			// opposite direction. A current position 10 m east at 4 pixels per metre puts the
			// point 40 px to the left.
			double x2 = x1 - pixelsPerMeter * _xDiff;
			double y2 = y1 - pixelsPerMeter * _yDiff;
			
			double tempX = x2;
			// Rotates the point around (xC, yC) by minus currentAngle. tempX keeps the unrotated x
			// because x2 is overwritten before y2 is computed from it.
			x2 = (float)((x2 - xC) * Math.cos(-currentAngle) + xC - (y2 - yC) * Math.sin(-currentAngle));
			y2 = (float)((tempX - xC) * Math.sin(-currentAngle) + yC + (y2 - yC) * Math.cos(-currentAngle));
			
			// When Utility.normaliseLine returns exactly two points, the line is drawn between
			// those instead of the raw end points.
			ArrayList<LogicPoint> points = Utility.normaliseLine(x1, y1, x2, y2, screenWidth, screenHeight);
			if(points.size() == 2){
				x1 = points.get(0).getX(); y1 = points.get(0).getY();
				x2 = points.get(1).getX(); y2 = points.get(1).getY();
			}			

			c.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paintManualDrawingLine);
		
            // The distance label is placed just right of, and 16*density above, the line's start.
            xTrianglePrev = (float) x1 + 10f;
            yTrianglePrev = (float) (y1 - 16 * density); 
			
			// Moves the running position onto the newest point, still unrotated, so the loop below
			// can walk on from there.
			lastX -= pixelsPerMeter * xDiff;
			lastY -= pixelsPerMeter * yDiff;

			String strAD;
			// The altitude difference is the current altitude minus the newest point's height.
			// Positive values get an explicit "+".
			int diff = 0;
			if(currentLocation != null)
				diff = (int) (currentLocation.getAltitude() - ld_Current.height);
			
			if(diff > 0)
				strAD = "Altitude diff: +" + diff + " m";
			else
				strAD = "Altitude diff: " + diff + " m";
	        	
			c.drawText(strAD, 4, upperMenuHeight + paintTextAltDiff.getTextSize() + 3, paintTextAltDiff);
		
			// "OFFSET" is the full distance from Utility.GetDistanceBetweenPoints, which is also
			// given altitudes, while the line above uses only horizontal distances.
			c.drawText("OFFSET: "+(int)(distance) + " m", 3, upperMenuHeight + paintTextAltDiff.getTextSize() + paintManualDrawingText.getTextSize() + 5, paintManualDrawingText);
		}
		
		// Rotates the newest point's position so its marker matches the rotated map.
		double markerX = lastX;
		double markerY = lastY;
		double tempX = markerX;
		markerX = (float)((markerX - xC) * Math.cos(-currentAngle) + xC - (markerY - yC) * Math.sin(-currentAngle));
		markerY = (float)((tempX - xC) * Math.sin(-currentAngle) + yC + (markerY - yC) * Math.cos(-currentAngle));
		

		// A marker is drawn only if isPointInside accepts it with margins of -25. The index
		// pointsSize addresses the newest point in locationPoints.
		if(locationPoints.size() > 0 && Utility.isPointInside(markerX, markerY, screenWidth, screenHeight, -25, -25, -25, -25)){
        	drawPointInfo(c, (float) markerX, (float) markerY, locationPoints.get(pointsSize));
		}
		
		// Walks from the newest offset to the oldest one. Offset i is added to the position of
		// point i+1 to give point i, and that position is then carried on to the next pass.
		for(int i=pointsSize-1; i >= 0; i--){
			
			double x = lastX + pointOffsets.get(i).getX() * pixelsPerMeter;
			double y = lastY + pointOffsets.get(i).getY() * pixelsPerMeter;
			
			tempX = x;
			x = (float)((x - xC) * Math.cos(-currentAngle) + xC - (y - yC) * Math.sin(-currentAngle));
			y = (float)((tempX - xC) * Math.sin(-currentAngle) + yC + (y - yC) * Math.cos(-currentAngle));
			
			if(Utility.isPointInside(x, y, screenWidth, screenHeight, -25, -25, -25, -25)){
            	drawPointInfo(c, (float) x, (float) y, locationPoints.get(i));
			}
			
			// The running position advances by the unrotated offset. Rotation is applied only to
			// the copy that is drawn.
			lastX += (pointOffsets.get(i).getX() * pixelsPerMeter);
			lastY += (pointOffsets.get(i).getY() * pixelsPerMeter);
		}
		
		// Shows frames 0, 1 and 2 for two ticks each and frame 3 for ticks 6 to 9, centred on the
		// current position.
		if(notificationCounter == 0 || notificationCounter == 1){
			c.drawBitmap(img_Location_Indicator0, (float)xC - img_Location_Indicator0.getWidth() / 2, (float)yC - img_Location_Indicator0.getHeight() / 2, null);
		}else if(notificationCounter == 2 || notificationCounter == 3){
			c.drawBitmap(img_Location_Indicator1, (float)xC - img_Location_Indicator1.getWidth() / 2, (float)yC - img_Location_Indicator1.getHeight() / 2, null);
		}else if(notificationCounter == 4 || notificationCounter == 5){
			c.drawBitmap(img_Location_Indicator2, (float)xC - img_Location_Indicator2.getWidth() / 2, (float)yC - img_Location_Indicator2.getHeight() / 2, null);
		}else{
			c.drawBitmap(img_Location_Indicator3, (float)xC - img_Location_Indicator3.getWidth() / 2, (float)yC - img_Location_Indicator3.getHeight() / 2, null);
		}
		
        // Distance labels under 5 m are left out, as is the case with no distance (-1).
        if(distance >= 5){
        	drawSingleLineText(c, (int)(distance) + " m", xTrianglePrev, yTrianglePrev, paintTextDistance, dp_paintLocationBack);
        }
	}
	
	/**
	 * Draws text on a gradient box that is 4*density wider on each side and a little taller than
	 * the text, with the baseline at (x, y).
	 */
	private void drawSingleLineText(Canvas c, String strText, float x, float y, Paint paintText, Paint paintBackground){
		float rectHeight = paintText.getTextSize() + 6 * density;
		float rectWidth = paintText.measureText(strText) + 8 * density;
		
		float rectX = x - 4*density;
		float rectY = y - paintText.getTextSize() - 2*density + 1;
		
		// The vertical black-to-grey gradient spans the box height, and MIRROR tiling handles
		// anything drawn past it.
		Shader s = new LinearGradient(x - 4, rectY, x - 4, rectY + rectHeight, Color.argb(255, 0, 0, 0), Color.argb(255, 80, 80, 80), Shader.TileMode.MIRROR);
		paintBackground.setShader(s);
		c.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBackground);
        
		c.drawText(strText, x, y, paintText);
        
        // The shader is cleared because the background Paint is shared, and a gradient left on it
        // would reach the next user of that Paint.
        paintBackground.setShader(null);
	}
	
	/**
	 * Draws a saved point as a small circle with a flag. A finger within 18*density pixels of the
	 * point expands its label into height, latitude, longitude, name and its tmpImage.
	 */
	private void drawPointInfo(Canvas c, float x, float y, LocationPointData locPoint){
		String s = locPoint.locationName;
		
		boolean isMarkerPressed = false;
		if(isScreenPressed){
			// The press test uses the first finger's position. isScreenPressed is true between
			// ACTION_DOWN and ACTION_UP.
			if(Math.abs(this.pointerX - x) <= 18f * density && Math.abs(this.pointerY - y) <= 18f * density){
				isMarkerPressed = true;
			}
		}
		
		c.drawCircle(x, y, 4, paintStrokeCircle);
        c.drawBitmap(img_Flag, x - 5, y - img_Flag.getHeight(), null);

        if(isMarkerPressed){
        	String strLat = Location.convert(locPoint.latitude, Location.FORMAT_SECONDS);
        	String strLon = Location.convert(locPoint.longitude, Location.FORMAT_SECONDS);
        	String strHeight = "Height: "+(int)locPoint.height + " m";

			// Coordinates are cut to 13 characters, the same as in the top panel.
			strLat = "Lat: "+strLat.substring(0, Math.min(13, strLat.length()));
			strLon = "Lon: "+strLon.substring(0, Math.min(13, strLon.length()));
        	
            // The box holds three info lines and a name line, plus 12*density of spacing.
            float rectHeight = paintLocationInfo.getTextSize() * 3 + paintLocationName.getTextSize() + 12*density;
            float rectWidth = Math.max(paintLocationInfo.measureText(strLat), paintLocationInfo.measureText(strLon));
            rectWidth = Math.max(rectWidth, paintLocationInfo.measureText(strHeight));
            // The box width is the widest of the four lines plus 10 px.
            rectWidth = Math.max(rectWidth, paintLocationName.measureText(locPoint.locationName)) + 10;
            
            // The box sits directly above the flag bitmap.
            float rectY = y - img_Flag.getHeight() - rectHeight;
            
            Shader s2 = new LinearGradient(x - 3f, rectY, x - 3f, rectY + rectHeight, Color.argb(255, 0, 0, 0), Color.argb(255, 70, 70, 70), Shader.TileMode.MIRROR);
            dp_paintLocationBack.setShader(s2);
            c.drawRect(x - 3f, rectY, x - 3f + rectWidth, rectY + rectHeight, dp_paintLocationBack);
            dp_paintLocationBack.setShader(null);
            
            float textY = paintLocationInfo.getTextSize() + rectY + 2*density;
            c.drawText(strHeight, x, textY, paintLocationInfo);
        	textY += paintLocationInfo.getTextSize() + 2*density;
            c.drawText(strLat, x, textY, paintLocationInfo);
    	    textY += paintLocationInfo.getTextSize() + 2*density;
            c.drawText(strLon, x, textY, paintLocationInfo);
    	    textY += paintLocationName.getTextSize() + 2*density;
            c.drawText(locPoint.locationName, x, textY, paintLocationName);
            
            // The point's image, if it has one, is drawn above the expanded box.
            if(locPoint.tmpImage != null){
        	    c.drawBitmap(locPoint.tmpImage, x - 3f, rectY - locPoint.tmpImage.getHeight() - 2, null);
            }
        }else{
            // Names longer than 16 characters keep their first 15 and gain "..". For example, a
            // 20-character name is shown as 15 characters followed by "..".
            if(s.length() > 16){
                s = s.substring(0, 15) + "..";
            }
    	    float rectHeight = paintLocationName.getTextSize() + 6 * density;
            float rectWidth = paintLocationName.measureText(s) + 8 * density;
            float rectY = y - img_Flag.getHeight() - rectHeight;
            
            Shader s3 = new LinearGradient(x - 3f, rectY, x - 3f, rectY + rectHeight, Color.argb(255, 0, 0, 0), Color.argb(255, 70, 70, 70), Shader.TileMode.MIRROR);
            dp_paintLocationBack.setShader(s3);
            c.drawRect(x - 3f, rectY, x - 3f + rectWidth, rectY + rectHeight, dp_paintLocationBack);
            
            dp_paintLocationBack.setShader(null);
            c.drawText(s, x, paintLocationName.getTextSize() + rectY + 2*density, paintLocationName);
            
            // A camera icon marks points that have a non-empty imagePath.
            if(locPoint.imagePath != null && locPoint.imagePath.length() > 0){
                c.drawBitmap(img_Captured, x - 15f, rectY - img_Captured.getHeight() + 15f, null);
            }
        }
	}
	    
	/**
	 * Centres the current position again. This is called by the refresh button and by reset.
	 */
	public void resetOffsets(){
		xOffset = 0;
		yOffset = 0;
	}
	
	/**
	 * With status 2 the satellite-with-rays icon is shown steadily. Otherwise the plain satellite
	 * icon is hidden on ticks 2 and 3, so it blinks.
	 */
	private void drawNotifications(Canvas c){
	    if(activity.lastGpsStatus == 2) {
	    	c.drawBitmap(img_Satellite_Ray, screenWidth - img_Satellite_Ray.getWidth(), upperMenuHeight + 5, null);
	    } else {
	    	if(notificationCounter != 2 && notificationCounter != 3){
	    		c.drawBitmap(img_Satellite, getWidth() - img_Satellite.getWidth(), upperMenuHeight + 5, null);
	    	}
	    }
	    // The satellite count is drawn right-aligned below the icon, and only when it is above
	    // zero.
	    if(activity.totalSatCount > 0){
	    	String strSats = ""+activity.totalSatCount;
	    	c.drawText(strSats, (int)(screenWidth - 7*density), (int)(upperMenuHeight + img_Satellite_Ray.getHeight() + 5 + 15*density), paintSateliteCountText);
	    }
	}
	
	/**
	 * Always returns true so the view keeps receiving the rest of each gesture. A two-finger move
	 * zooms, while other actions press buttons, add locations or pan.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e){
		
		// The lookup runs only while a method reference is null, which means on every touch when
		// lookup fails.
		if(methodGetX == null || methodGetY == null || methodGetPointerCount == null){
			//First invocation - getting methods support:
			isMultyTouchEnambled = true;
			
			try {
				methodGetX = e.getClass().getMethod("getX", pointerSignature);
				methodGetY = e.getClass().getMethod("getY", pointerSignature);
				
				methodGetPointerCount = e.getClass().getMethod("getPointerCount", pointerSignature2);
				
	        } catch (NoSuchMethodException ex) {
	        	//Not supported any of methods - single touch is only one supported
	        	methodGetX = null;
	        	methodGetY = null;
	        	methodGetPointerCount = null;
	        }
		}
		
        // Reads every pointer by reflection. A failed call is logged and the previous pointer
        // values stay in place.
        if (methodGetX != null && methodGetY != null && methodGetPointerCount != null) {
            try {
                Object objPointerCount = methodGetPointerCount.invoke(e, pointerArgs2);
                this.numberOfPointers = (Integer) objPointerCount;
                // Each finger's position goes into pointers by its index.
                for (int i = 0; i < this.numberOfPointers; i++){
                	pointerArgs[0] = Integer.valueOf(i);
                    Float objPointerX = (Float) methodGetX.invoke(e, pointerArgs);
                    Float objPointerY = (Float) methodGetY.invoke(e, pointerArgs);
                    
                    PointF point = new PointF(objPointerX, objPointerY);
                    pointers[i] = point;
                }
                // Finger 0 also becomes pointerX and pointerY, which are used for marker hit tests
                // while drawing.
                if(this.numberOfPointers > 0){
                	this.pointerX = (int)pointers[0].x;
                	this.pointerY = (int)pointers[0].y;
                }
            } catch (InvocationTargetException | IllegalAccessException ex) {
                Log.w("GPS explorer", "Unable to invoke motion event methods", ex);
            } catch (Exception ex) {
            	Log.w("GPS explorer", "Unable to invoke motion event methods", ex);
            }
        } else {
        	// Fallback path: only the event's primary coordinates are known.
        	this.numberOfPointers = 1;
            PointF point = new PointF(e.getX(), e.getY());
            pointers[0] = point;
            this.pointerX = (int)e.getX();
    	    this.pointerY = (int)e.getY();
        }
        
        // A pinch needs a move with at least two fingers. The distance between fingers 0 and 1
        // drives zoom in discrete steps.
        if(e.getAction() == MotionEvent.ACTION_MOVE && isMultyTouchEnambled && this.numberOfPointers >= 2){
            float diffX = pointers[1].x - pointers[0].x;
            float diffY = pointers[1].y - pointers[0].y;
            float newDistance = (float) Math.sqrt(diffX * diffX + diffY * diffY);
            
            // The first pinch move only records the distance. After that, each change of more than
            // 9*density from it (18 px at density 2) gives one zoom step and a new baseline.
            if(lastZoomPitchDistance != 0){

                if(newDistance > lastZoomPitchDistance + 9 * density){
                	//Zoom in
                	synchronized (locker) {
                		this.zoomIn();
					}
            		lastZoomPitchDistance = newDistance;
                }else if(newDistance < lastZoomPitchDistance - 9 * density){
                	//Zoom out
                	synchronized (locker) {
                		this.zoomOut();
					}
                	lastZoomPitchDistance = newDistance;
                }
            }else{
        		lastZoomPitchDistance = newDistance;
            }
            
            // Clearing the drag position stops the jump in pan that would otherwise follow when
            // one finger lifts.
            this.lastX = -1; this.lastY = -1;
        }else{
            // Any non-pinch event ends the pinch, so the next pinch starts with a fresh baseline.
            lastZoomPitchDistance = 0;
            synchronized (locker) {
                this.pointerX = (int)e.getX();
                this.pointerY = (int)e.getY();
				
				// A press on a zoom button gives one zoom step at once and restarts the hold
				// counter that PanelThread uses to repeat it.
				if(e.getAction() == MotionEvent.ACTION_DOWN){
					isScreenPressed = true;
					
					if(isZoomOutArea(this.pointerX, this.pointerY)){
						this.repeatZoomStartCounter = 0;
						isZoomOutPressed = true;
						//Zoom out:
						zoomOut();
					}
					if(isZoomInArea(this.pointerX, this.pointerY)){
						this.repeatZoomStartCounter = 0;
						isZoomInPressed = true;
						zoomIn();
					}
					// The refresh button re-centres the map without touching the points.
					if(isRefreshIconPressed(this.pointerX, this.pointerY)){
						isRefreshPressed = true;
						resetOffsets();
					}
					
			    	// Must match the add-location button position in drawParameters.
			    	int locationMarkerX = screenWidth - pointMarkerWidth - 7;
			        int locationMarkerY = screenHeight - pointMarkerHeight - img_Refresh.getHeight() - markerBottomAdditionalOffset;
			        
			        if(this.pointerX >= locationMarkerX && this.pointerX <= locationMarkerX + pointMarkerWidth){
			        	if(this.pointerY >= locationMarkerY && this.pointerY <= locationMarkerY + pointMarkerHeight){
			        		isLocationMarkerPressed = true;
						}
					}
				}else if(e.getAction() == MotionEvent.ACTION_UP){
					
					// Release clears every pressed state, which also stops zoom auto-repeat.
					isScreenPressed = false;
					this.repeatZoomStartCounter = 0;
	            	isZoomInPressed = false;
	            	isZoomOutPressed = false;

			    	int locationMarkerX = screenWidth - pointMarkerWidth - 7;
			        int locationMarkerY = screenHeight - pointMarkerHeight - img_Refresh.getHeight() - markerBottomAdditionalOffset;
			        
					
			        if(this.pointerX >= locationMarkerX && this.pointerX <= locationMarkerX + pointMarkerWidth){
			        	if(this.pointerY >= locationMarkerY && this.pointerY <= locationMarkerY + pointMarkerHeight){
			        		// A point is added only when the release is inside the button, the
			        		// press started on it, and the status is 2. Otherwise a "No GPS" toast
			        		// is shown for a release inside the button.
			        		if(activity.lastGpsStatus == 2){
				        		if(isLocationMarkerPressed){
					        		//Add point:
					        		String locationName = "Location "+(this.locationPoints.size() + 1);
									activity.addNewLocation(locationName);
				        		}
			        		}else{
								Toast.makeText(activity.getApplicationContext(), "No GPS at the moment..", Toast.LENGTH_SHORT).show();
			        		}
						}
					}
			        
					isRefreshPressed = false;
			        isLocationMarkerPressed = false;
	                lastX = -1;
	                lastY = -1;
				}else if(e.getAction() == MotionEvent.ACTION_MOVE){

					// Sliding off a zoom button clears its pressed state, which stops auto-repeat
					// and re-enables panning.
					if(!isZoomOutArea(this.pointerX, this.pointerY)){
		            	isZoomOutPressed = false;
					}
					if(!isZoomInArea(this.pointerX, this.pointerY)){
		            	isZoomInPressed = false;
					}
					
	                // Panning needs a previous drag position and no pressed button. The finger
	                // movement since the last event is added to the pan offset.
	                if(lastX != -1 && !isLocationMarkerPressed) {
	                	if(!isZoomInPressed && !isZoomOutPressed && !isRefreshPressed){
	                		                		
			                int diffX = this.pointerX - this.lastX;
			                int diffY = this.pointerY - this.lastY;
	
			                xOffset += diffX;
			                yOffset += diffY;
	                	}
	                }
		            lastX = this.pointerX;
		            lastY = this.pointerY;
				}
			}
		}
		
		
		return true;
	}
	
	/**
	 * The hit area runs from the refresh icon's left edge to 5 px inside the right and bottom
	 * screen edges.
	 */
	private boolean isRefreshIconPressed(int x, int y){
        int offset = (int)(10f * density);
		if(x >= screenWidth - img_Refresh.getWidth() - offset && x <= screenWidth - 5){
			if(y >= screenHeight - img_Refresh.getHeight() - offset && y <= screenHeight - 5){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The hit box is the bitmap widened by 5 px on each side. Vertically it runs from 15 px above
	 * the bitmap to the bottom of the screen.
	 */
	private boolean isZoomInArea(int x, int y){
		if(x >= zoomInX - 5 && x <= zoomInX + 5 + img_zoom_in.getWidth()){
			if(y >= screenHeight - img_zoom_in.getHeight() - 15 && y <= screenHeight){
				return true;
			}
		}
		return false;
	}


	private boolean isZoomOutArea(int x, int y){
		if(x >= zoomOutX - 5 && x <= zoomOutX + 5 + img_zoom_out.getWidth()){
			if(y >= screenHeight - img_zoom_out.getHeight() - 15 && y <= screenHeight){
				return true;
			}
		}
		return false;
	}

    /**
     * Multiplies the scale by zoomFactor while it is below 15, so one last step can go past 15.
     * The pan offset is also scaled, so the map grows around a point between the screen centre and
     * the current position.
     */
    private void zoomIn(){
    	if(pixelsPerMeter < 15){
        	pixelsPerMeter *= zoomFactor;
        	float x = zoomFactor - 1;
        	// The pan factor runs from 1 at zero horizontal pan toward zoomFactor for large pans.
        	// For example, xOffset 100 on a 1000 px screen gives 1.2 - 0.2 * e^-1.1, about 1.13.
        	double factor = 1 + x - x * Math.pow(Math.E, -Math.abs((xOffset * 11)/screenWidth));
        	Log.d("Factor: ", ""+factor);
        	
        	// A factor within 0.01 of zoomFactor is snapped to it, so a far-off position scales
        	// exactly with the map.
        	if(Math.abs(zoomFactor - factor)  < 0.01)
        		factor = zoomFactor;
    		
    		xOffset *= factor; yOffset *= factor;
    	}
    }
    
    /**
     * Mirror of zoomIn. It divides the scale and the pan offset, using 12 in place of 11 in the
     * exponent, and stops once the scale reaches 0.00001.
     */
    private void zoomOut(){
    	if(pixelsPerMeter > 0.00001){
        	pixelsPerMeter /= zoomFactor;
    	
        	float x = zoomFactor - 1;
        	double factor = 1 + x - x * Math.pow(Math.E, -Math.abs((xOffset * 12)/screenWidth));

        	xOffset /= factor;
        	yOffset /= factor;
    	}
    }
    
	/**
	 * Empties both point lists under locker, then zeroes the totals and the pan.
	 */
	public void reset(){
		synchronized (locker) {
		    locationPoints.clear();
		    pointOffsets.clear();
		}
		// These fields are written outside locker.
		totalDistance = 0;
		lastSavedPointIndex = 0;
		
		resetOffsets();
	}
	
	/**
	 * Adds a point. After the first point, it also stores the metre offset leading from the new
	 * point back to the previous one in screen directions, with x positive toward the east and y
	 * positive toward the south.
	 */
	public void addPoint(LocationPointData newLocationData){
        synchronized (locker) {

            if(locationPoints.size() > 0) {
            	
            	LocationPointData ld_Reference = locationPoints.get(locationPoints.size()-1);
            	
			    LogicPoint point = new LogicPoint();

                double lat_NewPoint = newLocationData.latitude;
                double lng_NewPoint = newLocationData.longitude;
                double lat_Ref = ld_Reference.latitude;
                double lng_Ref = ld_Reference.longitude;
                
                //Get X difference
                double xDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0.0, lat_NewPoint, lng_Ref, 0.0);
                // If the new point is east of the previous one, the way back points west, so x is
                // made negative.
                if(lng_NewPoint > lng_Ref){
                	xDiff *= -1;
                }
                
                double yDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0.0, lat_Ref, lng_NewPoint, 0.0);
                // If the new point is south of the previous one, the way back points north, which
                // is up on screen, so y is made negative.
                if(lat_NewPoint < lat_Ref){
                	yDiff *= -1;
                }
			    
			    point.setX(xDiff);
			    point.setY(yDiff);
		    	
                locationPoints.add(newLocationData);
                pointOffsets.add(point);
            } else {
            	// The first point has no predecessor and gets no offset, which gives pointOffsets
            	// one entry fewer than locationPoints.
            	locationPoints.add(newLocationData);
            }
        }
    }
	
	/**
	 * Draws one frame directly onto the surface from the drawing thread.
	 */
	private void repaint(){
		 Canvas c = null;
		 SurfaceHolder _surfaceHolder = null;
	
		 try {
			 _surfaceHolder = getHolder();
			 // Locking with a null dirty rectangle asks for the whole surface.
			 c = _surfaceHolder.lockCanvas(null);
			 synchronized (_surfaceHolder) {
				 onDraw(c);
			 }
		 }finally {
			 // The canvas is posted only if one was obtained. The finally block still posts it
			 // when onDraw throws.
			 if (c != null) {
		         _surfaceHolder.unlockCanvasAndPost(c);
			 }
		 }
	}

	/**
	 * Returns the target map heading in radians, or -1 when there is neither a sensor reading nor
	 * a non-zero GPS bearing.
	 */
	private double calculateCurrentAngle(){
		double angle = -1;
		
		try {
			float[] sValues = activity.getSensorValues();
	        
			// With no sensor values, only a non-zero GPS bearing can supply a heading.
			if(sValues == null && (currentLocation == null || currentLocation.getBearing() == 0)){
				return -1;
			}
			
			if(sValues == null){
				if(currentLocation != null)
					angle = (currentLocation.getBearing() * Math.PI) / 180;
			} else {
				// A non-zero bearing at or above ApplicationSettings.speedLimitBearing wins over
				// the compass. Otherwise the sensor azimuth is used, corrected by declination and
				// display rotation, as for the compass needle.
				if(currentLocation != null && currentLocation.getBearing() != 0 && currentLocation.getSpeed() >= ApplicationSettings.speedLimitBearing){
					angle = (currentLocation.getBearing() * Math.PI) / 180;
				}else{
			        // The declination used here is whatever drawParameters last stored.
			        angle = (sValues[0] * Math.PI) / 180;
			        angle += (declination * Math.PI) / 180;
	
			        Utility u = new Utility();
			        int rot = u.getRotation(activity);
			        if (rot == 1){
			            angle += Math.PI / 2.0f;
			        }else if (rot == 2) {
			            angle += Math.PI;
			        } else if (rot == 3) {
			            angle += 0.75f * Math.PI * 2.0f;
			        }
				}
			}
		} catch(Exception ex){

		}
		
		return angle;
	}
	
	/**
	 * Drawing and state-update loop that runs until setThreadRunning(false). It is started in
	 * surfaceCreated and waited for in dispose.
	 */
	class PanelThread extends Thread {
		private volatile boolean _run = false;
		
		public PanelThread() {

		}
		
		public void setThreadRunning(boolean run) {
			_run = run;
		}
		
		public boolean isThreadRunning(){
			return this._run;
		}
		
		@Override
		public void run() {
			// _run is volatile, so a change made by dispose on the UI thread is seen at the next
			// check.
			while (_run) {
				
				/********* Updating angle ************************************************/
				double newAngle = calculateCurrentAngle();
				// With no heading, the map snaps back to north-up (angle 0).
				if(newAngle != -1){
					//Smooth rotation:
					double diffAbs = Math.abs(currentAngle - newAngle);
					
					// Differences up to 0.2 rad are left alone, so small heading jitter does not
					// shake the map.
					if(diffAbs > 0.2){
						// If the gap is more than half a turn, currentAngle is shifted by a full
						// turn toward the target so the map turns the short way. For example,
						// going from 0.1 to 6.2 rad, the angle becomes 6.383, the gap becomes
						// 0.183, and the next step is -0.02.
						if(diffAbs > Math.PI){
						    if(newAngle > currentAngle){
						        currentAngle += (2 * Math.PI);
							} else {
							    currentAngle -= (2 * Math.PI);
							}
						    diffAbs = Math.abs(currentAngle - newAngle);
						}
					
						// The step grows with the gap: 0.02, 0.04, 0.1, 0.2 or 0.3 rad per tick
						// for gaps under π/10, under π/4, under π/2, under π, and beyond.
						if(diffAbs < (Math.PI / 10)){
							if(currentAngle > newAngle){
								currentAngle -= 0.02;
							}else{
								currentAngle += 0.02;
							}
						}else if(diffAbs >= (Math.PI / 10) && diffAbs < (Math.PI / 4)){
							if(currentAngle > newAngle){
								currentAngle -= 0.04;
							}else{
								currentAngle += 0.04;
							}
						}else if(diffAbs >= (Math.PI / 4) && diffAbs < (Math.PI / 2)){
							if(currentAngle > newAngle){
								currentAngle -= 0.1;
							}else{
								currentAngle += 0.1;
							}
						}else if(diffAbs >= (Math.PI / 2) && diffAbs < (Math.PI)){
							if(currentAngle > newAngle){
								currentAngle -= 0.2;
							}else{
								currentAngle += 0.2;
							}
						}else if(diffAbs >= (Math.PI)){
							if(currentAngle > newAngle){
								currentAngle -= 0.3;
							}else{
								currentAngle += 0.3;
							}
						}
					}
				} else {
					// Snaps straight to north-up.
					currentAngle = 0;
				}

				/********* Updating GPS signal ********************************************/
				try {
					// If reading the location throws, the previous location is kept.
					currentLocation = activity.getLastKnownLocation();
				}catch(Exception ex){
					//do nothing..
				}
				
				if(currentLocation != null){
					// The circle diameter is twice the accuracy radius in pixels. For example, 10
					// m at 4 pixels per metre gives 80 px, with a floor of 20*density.
					double d = currentLocation.getAccuracy() * pixelsPerMeter * 2;
					TARGET_DIAMETER = (int)d;
				    
				    // The floor keeps a very accurate fix visible as a circle at least 20*density
				    // wide.
				    if(TARGET_DIAMETER < 20 * density){
				    	TARGET_DIAMETER = (int)(20 * density);
				    }
				    
				    currentAccuracyDiameter = TARGET_DIAMETER;

				    // The pulsing ring grows each tick by 6, 4 or 1 times density for targets
				    // above 100 px, above 50 px, and smaller. It is capped at the target and at
				    // 180*density.
				    final int LIMIT = (int)(180 * density);
				    // Once the ring reaches the target or the cap, it resets to 0 on the next
				    // tick. With an 80 px target at density 1, it takes 20 steps of 4 px and then
				    // restarts.
				    if(currentAccuracyDiameter2 < TARGET_DIAMETER && currentAccuracyDiameter2 < LIMIT){
						if(TARGET_DIAMETER > 100){
							currentAccuracyDiameter2 += 6 * density;
						}else if(TARGET_DIAMETER > 50){
							currentAccuracyDiameter2 += 4 * density;
						}else{
							currentAccuracyDiameter2 += 1 * density;
						}
				    	
				    	if(currentAccuracyDiameter2 > TARGET_DIAMETER){
				    		currentAccuracyDiameter2 = TARGET_DIAMETER;
				    	}
				    	if(currentAccuracyDiameter2 > LIMIT){
				    		currentAccuracyDiameter2 = LIMIT;
				    	}
				    }else{
				    	currentAccuracyDiameter2 = 0;
				    }
				}
				
				// Repaints once per loop, then sleeps 30 ms, which paces the animation.
				repaint();
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// A held zoom button starts repeating from the fifth tick after the press, and
				// adds one zoom step per tick after that.
				if(isZoomInPressed){
					repeatZoomStartCounter++;
					if(repeatZoomStartCounter >= 5){
						synchronized (locker) {
							zoomIn();
						}
					}
				}else if(isZoomOutPressed){
					repeatZoomStartCounter++;
					if(repeatZoomStartCounter >= 5){
						synchronized (locker) {
							zoomOut();
						}
					}
				}
				
				// Wraps after 10 ticks, giving the animation cycle that drawPoints,
				// drawNotifications and drawParameters read.
				notificationCounter++;
				if(notificationCounter == 10) notificationCounter = 0;
			}
		}
	}
}

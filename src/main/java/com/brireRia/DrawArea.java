/*
 * Renders a live map of a walked area on an Android SurfaceView and turns touches into zoom, pan,
 * undo and point-adding actions. A PanelThread started in surfaceCreated loops with a 40 ms sleep:
 * it eases the map rotation toward the current heading, animates the accuracy ring, locks the
 * surface canvas and calls onDraw, then repeats held zoom buttons, advances the blink counter and
 * slides the side panel. onDraw reads the path, markers and totals from the DrawAreaService given
 * through setAreaDrawerService. It draws a filled polygon once the area is rounded and an open
 * line otherwise, then the status panel, compass, scale bar and buttons. Touch handling and
 * drawing share pixelsPerMeter, the pan offsets and many pressed flags, with zoom and pan changes
 * made under the locker monitor that onDraw also holds.
 */
package com.brireRia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Registers itself as its own SurfaceHolder callback in the constructor, so surface creation, size
 * changes and destruction arrive here and drive the drawing thread's lifetime.
 */
public class DrawArea extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Null until setAreaDrawerService is called; while it is null the path, totals and
	 * notifications are skipped and only the panel, compass, scale bar and buttons are drawn.
	 */
	private DrawAreaService areaService = null;
	private PanelThread panelThread;
	/**
	 * Accuracy circle diameter in pixels, worked out by PanelThread each frame from the fix
	 * accuracy and the scale, never below 20 dp.
	 */
	private volatile int TARGER_DIAMETER;
	private DrawAreaActivity activity = null;
	/**
	 * The service's isStartEndNear at the last frame, so the round-area question shows on a change.
	 */
	private boolean wasStartEndNear = false;
	/**
	 * Pan offset in pixels added to the screen centre to get the screen point of the current
	 * location; dragging adds finger steps, zooming scales it and resetOffsets sets it back to 0.
	 */
	private float xOffset = 0;
	private float yOffset = 0;
	/**
	 * Each zoom step multiplies or divides pixelsPerMeter by this, so one zoom in turns 4 px/m
	 * into 4.8 px/m.
	 */
	private float zoomFactor = 1.2f;
	/**
	 * Monitor held by onDraw, reset and every zoom or pan change, so those changes land between
	 * frames instead of halfway through one.
	 */
	private Object locker = new Object();
	/**
	 * Map scale: metre offsets from the service are multiplied by this to get pixels. zoomIn
	 * multiplies only while it is below 15 and zoomOut divides only while it is above 0.00001.
	 */
	public double pixelsPerMeter = 4.0; 
    /**
     * Frame counter cycling through 0 to 6, bumped once per PanelThread loop. Values 2 and 3 leave
     * out the red accuracy text and the plain satellite icon so they blink, and pairs of values
     * pick the frame of the location indicator animation.
     */
    private int notificationCounter = 0;
	
    /**
     * Left edges of the zoom-out and zoom-in buttons; initScreenParameters rescales them to 70 dp
     * and 140 dp.
     */
    private int zoomOutX = 70; 
    private int zoomInX = 140;
    
    /**
     * Stays -1 until initScreenParameters runs; onDraw uses that value to set up the layout itself
     * if surfaceChanged has not yet done so.
     */
    private int screenWidth = -1; 
    private int screenHeight = -1;
    
    private int pointMarkerWidth = 71;
    private int pointMarkerHeight = 71;
    private int markerBottomAdditionalOffset = 50;
    
	/**
	 * Set when a press starts on the add-point button in manual mode; a point is added only if the
	 * finger is still on that button when it lifts.
	 */
	private volatile boolean isLocationMarkerPressed = false;
	
	/**
	 * Right edge of the slide-out panel in pixels: 0 when closed, MAX_HIDE_WINDOW_WIDTH when fully
	 * open. The tab is drawn at this x, and the undo button only reacts at the full width.
	 */
	private int hideWindowXPosition = 0;
    private int MAX_HIDE_WINDOW_WIDTH = 100; 
    private int HIDE_WINDOW_HEIGHT = 100;
    private int hideWindowButtonWidth = 24;
    /**
     * 1 means PanelThread slides the panel open by 20 px a frame; -1 means it slides it shut once
     * it sits below the full width.
     */
    private int hideWindowDirection = 1;	
	/**
	 * Top of the panel, placed by initScreenParameters above the zoom buttons.
	 */
	private int yPositionHW;
	
	private int buttonUndoWidth = 60;
	private int buttonUndoHeight = 60;
	
	private int buttonUndoTopOffset = 20;
	private int buttonUndoRightOffset = 20;	
	
	private boolean isUndoButtonPressed = false;
	/**
	 * x of the right-hand GPS text column; stays -1 until the layout is worked out.
	 */
	private float rightGPStextXPosition = -1;
	private float upperMenuHeight = -1;
	
	private float density = 1;
	
    private Paint dp_paintUpperPanelBackground;
    private Paint dp_paintGPSdata;
    private Paint paintRedText;
    private Paint dp_paintCompasRed;
    private Paint dp_paintCompasBlue;
    private Paint paintTextDistance;
    private Paint dp_paintDarkGreen;
    private Paint dp_paintZoomScale;
    private Paint dp_paintLocationBack;
    private Paint dp_paint_Zoom;
    private Paint dp_paint_Refresh;
    private Paint dp_paintUndo;
    private Paint paintManualDrawingLine;
    private Paint paintManualDrawingText;
    
    /**
     * The filled circle takes TARGER_DIAMETER at once; the second value is the outline ring, which
     * PanelThread grows toward that target and then restarts from 0, giving a pulse.
     */
    private volatile int currentAccuracyDiameter = 0;
    private volatile int currentAccuracyDiameter2 = 0;
    private Paint paintAccuracyCircle;
    private Paint paintAccuracyCircleStroke;    
    
    private Paint paintSateliteCountText;
    
    private Paint paintLocationName;
    private Paint paintPolygon;
    private Paint paintPolygon2;
    private Paint paintDrawLine;
    private Paint paintRedPoint;
    private Paint paintStrokeCircle;
    private Paint dp_paintLocations;
    
    /**
     * Text size in dp for the GPS lines; it also sets the height of the upper panel, which is
     * three of these lines plus 14 dp.
     */
    private int gpsDataSize = 14;
    
    /**
     * Map rotation in radians that PanelThread eases toward the heading. Drawing turns every point
     * by its negative about the current-location point; it stays 0 when auto rotation is off or
     * there is no heading.
     */
    private double currentAngle = 0;
    
    /**
     * Pointer position at the previous move event, -1 when there is none. Panning and tab dragging
     * use the step from it; a lift or a pinch resets it so the next drag starts fresh.
     */
    private volatile int lastX = -1;
    private volatile int lastY = -1;
    /**
     * Held while a finger stays on a zoom button; PanelThread repeats the zoom while it is set,
     * and a move off the button clears it.
     */
    private volatile boolean isZoomInPressed = false;
    private volatile boolean isZoomOutPressed = false;
    private volatile boolean isRefreshPressed = false;
    
    /**
     * True while a press that began on the panel tab is held; it stops PanelThread from sliding
     * the panel and turns moves into tab drags instead of map pans.
     */
    private volatile boolean isHWpressed = false;
    
    /**
     * Set by a press within 30 px of the current-location point, and cleared on lift or once the
     * finger moves 7 px.
     */
    private boolean isUserIconPressed = false;

    /**
     * Latest position of the first pointer; drawMarkers tests markers against it to find a pressed
     * one.
     */
    private volatile int pointerX;
    private volatile int pointerY;
    /**
     * Where the current press began. Moving 7 px or more from it cancels the undo and user-icon
     * presses, and the first tab-drag step is measured from it.
     */
    private volatile int pointerXPressed;
    private volatile int pointerYPressed;
    private boolean isScreenPressed = false;
    /**
     * Counts thread loops while a zoom button is held; repeated zooming starts at the fifth loop,
     * after the first zoom made on press.
     */
    private int repeatZoomStartCounter = 0;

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
	
	
	private Bitmap img_Location_Indicator0;
	private Bitmap img_Location_Indicator1;
	private Bitmap img_Location_Indicator2;
	private Bitmap img_Location_Indicator3;
	
	// MotionEvent multi-touch methods looked up by reflection, used for pinch zoom
	private static final Class[] pointerSignature = new Class[] {int.class};
	private static final Class[] pointerSignature2 = new Class[] {};
	private Method methodGetX;
	private Method methodGetY;
	private Method methodGetPointerCount;

	private volatile int numberOfPointers = 0;
	/**
	 * Touch points copied from the latest event, at most ten; pinch zoom reads entries 0 and 1.
	 */
	private PointF[] pointers = new PointF[10];
	private Object[] pointerArgs = new Object[1];
	private Object[] pointerArgs2 = new Object[0];
	/**
	 * Set to true on the first touch, before the reflection lookup is tried.
	 */
	private boolean isMultyTouchEnambled = false;

	/**
	 * Finger spread in pixels at the last pinch zoom step, or 0 when no pinch is in progress.
	 */
	private float lastZoomPitchDistance = 0;

	/**
	 * Must be called before the view can show a path, totals or markers; the service object is
	 * read directly on every frame.
	 */
	public void setAreaDrawerService(DrawAreaService adService)
	{
		this.areaService = adService;
	}
	
    /**
     * Decodes every bitmap once. The refresh and satellite images go through Utility.resizeImage
     * with factor 1.2, and the panel arrows with the screen density.
     */
    public DrawArea(DrawAreaActivity context) {
        super(context);
        getHolder().addCallback(this);
        this.activity = context;

        img_zoom_in = BitmapFactory.decodeResource(getResources(), R.drawable.btn_plus_default);
        img_zoom_out = BitmapFactory.decodeResource(getResources(), R.drawable.btn_minus_default);
        img_Refresh = BitmapFactory.decodeResource(getResources(), R.drawable.refresh);
        img_Flag = BitmapFactory.decodeResource(getResources(), R.drawable.red_flag);
        img_Satellite = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_2);
        img_Satellite_Ray = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_ray);
        img_Pencil = BitmapFactory.decodeResource(getResources(), R.drawable.pencil);
        img_ArrowRight = BitmapFactory.decodeResource(getResources(), R.drawable.right_arrow);
        img_ArrowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.left_arrow);
        img_Undo = BitmapFactory.decodeResource(getResources(), R.drawable.undo);
        img_Captured = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_camera);
        
        
        img_Location_Indicator0 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position);
        img_Location_Indicator1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim1);
        img_Location_Indicator2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim2);
        img_Location_Indicator3 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position_anim3);
        
        // Density is floored at 1, so on low-density screens every dp-based size and the arrow
        // resize factor stay at their 1x values.
        density = getResources().getDisplayMetrics().density;
        if (density < 1)
        	density = 1;
        
        img_Refresh = Utility.resizeImage(img_Refresh, 1.2f);
        img_Satellite = Utility.resizeImage(img_Satellite, 1.2f);
        img_Satellite_Ray = Utility.resizeImage(img_Satellite_Ray, 1.2f);
        img_ArrowRight = Utility.resizeImage(img_ArrowRight, density);
		img_ArrowLeft = Utility.resizeImage(img_ArrowLeft, density);
    }
    
	/**
	 * Rereads the density and builds all paints before the thread starts, because the thread's
	 * first repaint draws with them. Each surface creation starts a new PanelThread;
	 * surfaceDestroyed joins the running one.
	 */
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		density = getResources().getDisplayMetrics().density;
		 if (density < 1)
			 density = 1;
		 
        initPaintings();
        panelThread = new PanelThread();
        panelThread.setThreadRunning(true);
        panelThread.start();
        Log.d("DrawArea", "surface created");
	}
			
	/**
	 * Stops the drawing thread before the surface goes away, so the thread no longer locks a
	 * canvas on a destroyed surface.
	 */
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("DrawArea", "surface destroyed");
		dispose();
	}
	
	/**
	 * Clears the run flag, then waits for the thread to finish. The thread checks the flag only at
	 * the top of its loop, so this can wait through one full draw, sleep and update. An interrupt
	 * during join is ignored and the join tried again. panelThread is only set by surfaceCreated,
	 * which must have run first.
	 */
	public void dispose()
	{
    	boolean retry = true;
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
	 * Works out every size that depends on the surface or the density. rightGPStextXPosition
	 * leaves room for a sample accuracy line plus a 5 dp margin. upperMenuHeight holds three GPS
	 * text lines plus 14 dp, so at density 2 a 28 px text size gives 3 × 28 + 28 = 112 px.
	 */
	private void initScreenParameters(int width, int height)
	{
        screenWidth = width;
        screenHeight = height;
        
		Paint text_PaintIndent = new Paint();
		text_PaintIndent.setTextSize(density * gpsDataSize);
		
		rightGPStextXPosition = screenWidth - text_PaintIndent.measureText("Accuracy: 125 m") - 5 * density;
        
        upperMenuHeight = text_PaintIndent.getTextSize() * 3 + 14 * density;
              
		zoomOutX = (int) (70 * density);
        zoomInX = (int) (140 * density);
        
        MAX_HIDE_WINDOW_WIDTH = (int) (100 * density);
        HIDE_WINDOW_HEIGHT = (int) (100 * density);
		hideWindowButtonWidth = (int) (24 * density);
		
		buttonUndoWidth = (int) (60 * density);
		buttonUndoHeight = (int) (60 * density);
		
		buttonUndoTopOffset = (int) (20 * density);
		buttonUndoRightOffset = (int) (20 *  density);
     
        // Places the panel 25 dp above the zoom buttons, counting the zoom bitmap height and the
        // panel's own height.
        yPositionHW = (int) (screenHeight - img_zoom_in.getHeight() - HIDE_WINDOW_HEIGHT - 25 * density);
        
    	pointMarkerWidth = (int) (71 * density);
    	pointMarkerHeight = (int) (71 * density);
    	markerBottomAdditionalOffset = (int) (45 * density);
	}
	
	/**
	 * Called on the first layout and on every size change; the layout is worked out again for the
	 * new width and height.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		initScreenParameters(width, height);

	}

	/**
	 * Draws one frame; repaint calls it from PanelThread with the locked surface canvas. The whole
	 * frame is built while holding locker, so zoom and pan changes from touches fall between
	 * frames. Any exception is caught and the frame is left as drawn so far while the thread goes
	 * on.
	 */
	public void onDraw(Canvas canvas) {
		try {
			// Sets up the layout here if the first frame arrives before surfaceChanged has run.
			if (screenWidth == -1)
				initScreenParameters(getWidth(), getHeight());
			
			canvas.drawColor(Color.WHITE);
			synchronized (locker) {
				
				if (areaService != null) {
						// An automatic walk not yet rounded that comes back to its start pauses
						// drawing and asks to round the area, once each time it comes back.
						boolean isStartEndNear = areaService.isStartEndNear;
						if (isStartEndNear && !wasStartEndNear && areaService.renderingMode == 0 && !areaService.isAreaRounded) {
							pauseAutomaticDrawing();
							activity.runOnUiThread(new Runnable() {
								public void run() {
									activity.showDialog(DrawAreaActivity.DIALOG_DRAW_AREA_CONNECT_START_AND_END);
								}
							});
						}
						wasStartEndNear = isStartEndNear;
						// A rounded area is drawn as a closed, filled polygon; otherwise the open
						// path is drawn, plus the live segment and the accuracy circle in manual
						// mode.
						if (areaService.isAreaRounded)
							drawPoligon(canvas);
						else
							drawLines(canvas);
				}
				// Notifications and the status panel come after the map, so they are painted over
				// it.
				drawNotifications(canvas);
				drawParameters(canvas);
			}
		} catch (Exception exe) {
		}
	}

	/**
	 * Creates every shared paint, with sizes in dp times density. drawLines replaces the accuracy
	 * circle colours on each frame, and drawSingleLineText sets and then clears a shader on
	 * whatever background paint it is given.
	 */
	private void initPaintings()
	{
        dp_paintUpperPanelBackground = new Paint();
        dp_paintUpperPanelBackground.setColor( Color.argb(230, 1,1,1) );
        dp_paintUpperPanelBackground.setStyle(Style.FILL);
        
        
        dp_paintGPSdata = new Paint();  
        dp_paintGPSdata.setAntiAlias(true); 
        dp_paintGPSdata.setColor( Color.argb(255, 240,255,255) );
	    dp_paintGPSdata.setTextSize(gpsDataSize * density);
	    
	    paintRedText = new Paint();
	    paintRedText.setColor(Color.argb(255, 255,120,100));        
	    paintRedText.setAntiAlias(true);
	    paintRedText.setTextSize(14 * density);
	    paintRedText.setTypeface(Typeface.DEFAULT_BOLD);

	    dp_paintCompasRed = new Paint();
	    dp_paintCompasRed.setAntiAlias(true);
	    dp_paintCompasRed.setColor(Color.argb(255, 250,80,50));
	          
	    dp_paintCompasBlue = new Paint();
	    dp_paintCompasBlue.setAntiAlias(true);
	    dp_paintCompasBlue.setColor(Color.argb(255, 50,80,250));  
	    
	    paintTextDistance = new Paint();
	    paintTextDistance.setColor(Color.argb(255,255,255,210));       
	    paintTextDistance.setAntiAlias(true);
	    paintTextDistance.setTextSize(12 * density);
	    paintTextDistance.setTypeface(Typeface.DEFAULT_BOLD);
	                
	    dp_paintDarkGreen = new Paint();
	    dp_paintDarkGreen.setColor(Color.argb(255,0,70,50));     
	    dp_paintDarkGreen.setAntiAlias(true);
	    dp_paintDarkGreen.setTextSize(16 * density);
	    dp_paintDarkGreen.setTypeface(Typeface.DEFAULT_BOLD);
	    
	    dp_paintZoomScale = new Paint();
	    dp_paintZoomScale.setColor(Color.argb(255, 0,0,0));
	    dp_paintZoomScale.setTextSize(11 * density);
	    dp_paintZoomScale.setAntiAlias(true);
	    
	    dp_paintLocationBack = new Paint();
	    dp_paintLocationBack.setColor( Color.argb(210, 10, 10, 10) );
	    dp_paintLocationBack.setStyle(Style.FILL);
	    
	    dp_paint_Zoom = new Paint();
	    dp_paint_Zoom.setColor( Color.argb(180, 255, 255, 255) );
	    dp_paint_Refresh = new Paint();
	    dp_paint_Refresh.setColor( Color.argb(220, 255, 255, 255) );
	    
	    dp_paintUndo = new Paint();
	    dp_paintUndo.setColor( Color.argb(245, 255, 255, 80) );
	    dp_paintUndo.setTextSize(15 * density);
	    dp_paintUndo.setTypeface(Typeface.DEFAULT_BOLD);
	    dp_paintUndo.setAntiAlias(true);
	    
	    dp_paintLocations = new Paint();
	    dp_paintLocations.setColor( Color.argb(255, 55, 55, 80) );
	    dp_paintLocations.setTextSize(15 * density);
	    dp_paintLocations.setTypeface(Typeface.DEFAULT_BOLD);
	    dp_paintLocations.setAntiAlias(true);
	    
	    paintDrawLine = new Paint();
	    paintDrawLine.setColor(Color.rgb(225, 35, 35));   
        paintDrawLine.setStyle(Style.STROKE);
        paintDrawLine.setAntiAlias(true);
	    paintDrawLine.setStrokeWidth(3 * density);
        
	    paintPolygon = new Paint();
	    paintPolygon.setColor(Color.argb(170, 20, 180, 20));   
	    paintPolygon.setStyle(Style.FILL);
	    paintPolygon.setAntiAlias(true);
	    paintPolygon.setStrokeWidth(2 * density);
        
	    paintPolygon2 = new Paint();
	    paintPolygon2.setColor(Color.argb(170, 0, 0, 0));
	    paintPolygon2.setStyle(Style.STROKE);
	    paintPolygon2.setAntiAlias(true);
	    paintPolygon2.setStrokeWidth(2 * density);
        
	    paintRedPoint = new Paint();
	    paintRedPoint.setAntiAlias(true);
	    paintRedPoint.setColor(Color.argb(240, 255,80,50));
	
	    paintStrokeCircle = new Paint();
	    paintStrokeCircle.setColor(Color.rgb(55, 55, 55));
	    paintStrokeCircle.setStyle(Style.STROKE);
	    paintStrokeCircle.setAntiAlias(true);
	    
	    paintManualDrawingLine  = new Paint();
	    // Dashes and gaps of 5 dp each mark the live segment from the last stored point to the
	    // current location in manual mode.
	    DashPathEffect dashPath = new DashPathEffect(new float[]{5 * density,5 * density}, 1);
	    paintManualDrawingLine.setPathEffect(dashPath);
	    paintManualDrawingLine.setColor(Color.rgb(245, 55, 100));
	    paintManualDrawingLine.setStyle(Style.STROKE);
	    paintManualDrawingLine.setAntiAlias(true);
	    paintManualDrawingLine.setStrokeWidth(3 * density);
	    
	    paintManualDrawingText = new Paint();
	    paintManualDrawingText.setColor(Color.rgb(0, 35, 75));
	    paintManualDrawingText.setTextSize(18 * density);
	    paintManualDrawingText.setTypeface(Typeface.DEFAULT_BOLD);
	    paintManualDrawingText.setAntiAlias(true);
	    
	    paintLocationName = new Paint();
		paintLocationName.setColor(Color.rgb(255, 255, 255));
		paintLocationName.setAntiAlias(true);
		paintLocationName.setTextSize(11 * density);
		
		
		paintAccuracyCircle = new Paint();
		paintAccuracyCircle.setColor(Color.argb(110, 150, 250, 185));
		paintAccuracyCircle.setStyle(Style.FILL);
		paintAccuracyCircle.setAntiAlias(true);
		paintAccuracyCircle.setStrokeWidth(1 * density);
		
		paintAccuracyCircleStroke = new Paint();
		paintAccuracyCircleStroke.setColor(Color.argb(170, 130, 250, 155));
		paintAccuracyCircleStroke.setStyle(Style.STROKE);
		paintAccuracyCircleStroke.setAntiAlias(true);
		paintAccuracyCircleStroke.setStrokeWidth(2 * density);
		
		paintSateliteCountText = new Paint();
		paintSateliteCountText.setColor(Color.rgb(0, 0, 0));
		paintSateliteCountText.setAntiAlias(true);
		paintSateliteCountText.setTextSize(16 * density);
		paintSateliteCountText.setTypeface(Typeface.DEFAULT_BOLD);
		paintSateliteCountText.setTextAlign(Align.RIGHT);
		
	}
    /**
     * Draws the dark top band with GPS readouts; below it, the perimeter, surface and point count;
     * then the compass needle, scale bar, zoom and refresh buttons, the slide-out panel with its
     * undo button and, in manual mode, the add-point button. Button positions here must match the
     * hit tests in onTouchEvent, isZoomInArea, isZoomOutArea and isRefreshIconPressed.
     */
    private void drawParameters(Canvas canvas)
    {
        // upper panel rectangular
        canvas.drawRect(0, 0, screenWidth,  upperMenuHeight, dp_paintUpperPanelBackground);
        
        float[] sValues = activity.getSensorValues();
        
        // Readings are shown only once the service has a location and has seen GPS active;
        // otherwise every field shows a dash, and the azimuth falls back to the sensor.
        if (areaService != null && areaService.getLastChangedLocation() != null && areaService.wasGPSactive) {
                Location location = areaService.getLastChangedLocation();
                     
                String lat = Location.convert(location.getLatitude(), Location.FORMAT_SECONDS);
                String lon = Location.convert(location.getLongitude(), Location.FORMAT_SECONDS);
               
                // Degree-minute-second strings are cut to 13 characters so long fractional seconds
                // stay clear of the right-hand column.
                if (lat.length() > 13)
                	lat = lat.substring(0, 13);
                if (lon.length() > 13)
                	lon = lon.substring(0, 13);
            
                float currentY = dp_paintGPSdata.getTextSize() + 2;
	            
	            canvas.drawText("Lat: " + lat, 2, currentY, dp_paintGPSdata);              
	           
	            currentY = currentY + dp_paintGPSdata.getTextSize() + 3;
	            canvas.drawText("Lon: " + lon, 2, currentY, dp_paintGPSdata);
	                      
	            currentY = currentY + dp_paintGPSdata.getTextSize() + 3;
	            canvas.drawText("Speed: " + Utility.roundTwoDecimals(location.getSpeed() * 3.6 /* meters per second * 3.6 = km/h */)
	            		+ " km/h", 2, currentY, dp_paintGPSdata);
	
	            // right data
	            currentY = dp_paintGPSdata.getTextSize() + 2;
	            canvas.drawText("Height: " + (int)location.getAltitude() + " m", rightGPStextXPosition, currentY , dp_paintGPSdata);
	          
	            currentY = currentY + dp_paintGPSdata.getTextSize() + 3;
	            // A fix within ApplicationSettings.accuracy is shown in normal text; a worse one
	            // is shown in red and left out on counter values 2 and 3, so it blinks.
	            if (location != null && location.getAccuracy() <= ApplicationSettings.accuracy)
	            	canvas.drawText("Accuracy: " + (int)location.getAccuracy() + " m", rightGPStextXPosition, currentY, dp_paintGPSdata);
	            else if (notificationCounter != 2 && notificationCounter != 3)
	            	canvas.drawText("Accuracy: " + (int)location.getAccuracy() + " m", rightGPStextXPosition, currentY, paintRedText);
	
	            currentY = currentY + dp_paintGPSdata.getTextSize() + 3;
	            // Azimuth source in order: the GPS bearing when it is non-zero and the speed
	            // reaches ApplicationSettings.speedLimitBearing, then the sensor reading, then any
	            // non-zero bearing, else a dash.
	            if (location.getBearing() != 0.0f && location.getSpeed() >= ApplicationSettings.speedLimitBearing)
	            	canvas.drawText("Azimuth: " + (int)location.getBearing() + "°", rightGPStextXPosition, currentY, dp_paintGPSdata);
	            else if (sValues != null)
	            	canvas.drawText("Azimuth: " + (int)sValues[0] + "°", rightGPStextXPosition, currentY, dp_paintGPSdata);
	            else if (location.getBearing() != 0.0f)
	            	canvas.drawText("Azimuth: " + (int)location.getBearing() + "°", rightGPStextXPosition, currentY, dp_paintGPSdata);
	            else
	            	canvas.drawText("Azimuth: -", rightGPStextXPosition, currentY, dp_paintGPSdata);
	            	
            }
            else
            {            
                float currentY = dp_paintGPSdata.getTextSize() + 2;
	            
	            canvas.drawText("Lat: -", 2, currentY, dp_paintGPSdata);
	           
	            currentY = currentY + dp_paintGPSdata.getTextSize() + 3;
	            canvas.drawText("Lon: -", 2, currentY, dp_paintGPSdata);
	            
	            currentY = currentY + dp_paintGPSdata.getTextSize() + 3;
	            canvas.drawText("Speed: -", 2, currentY, dp_paintGPSdata);
	
	            // right data
	            currentY = dp_paintGPSdata.getTextSize() + 2;
	            canvas.drawText("Height: -", rightGPStextXPosition, currentY, dp_paintGPSdata);
	          
	            currentY = currentY + dp_paintGPSdata.getTextSize() + 3;
	            canvas.drawText("Accuracy: -", rightGPStextXPosition, currentY, dp_paintGPSdata);
	
	            currentY = currentY + dp_paintGPSdata.getTextSize() + 3;
	            if (sValues != null)
	            	canvas.drawText("Azimuth: " + (int)sValues[0] + "°", rightGPStextXPosition, currentY, dp_paintGPSdata);
	            else
	            	canvas.drawText("Azimuth: -", rightGPStextXPosition, currentY, dp_paintGPSdata);
            }  
                

        
        // Compass angle in radians; it stays 0, so the needle points straight up, when there is no
        // service or no sensor reading.
        double rad = 0;
        
        
        
        if (areaService != null)
        {            
            float currentY = upperMenuHeight + dp_paintDarkGreen.getTextSize() + 3;
            
            // The perimeter appears once GPS has been available or any distance has built up;
            // before that the line reads "Waiting GPS..".
            if (areaService.lastGpsStatus == LocationProvider.AVAILABLE || areaService.totalDistance > 0)
            {           	
	            // Below 1000 m the perimeter is shown in whole metres, otherwise in kilometres
	            // passed through Utility.roundTwoDecimals; 1534 m goes in as 1.534.
	            if (areaService.totalDistance < 1000)
	            	canvas.drawText("Area perimeter: " + ((int)areaService.totalDistance) + " m", 3, currentY, dp_paintDarkGreen);
	            else
	            	canvas.drawText("Area perimeter: " + Utility.roundTwoDecimals(areaService.totalDistance / 1000.0f) + " km", 3, currentY, dp_paintDarkGreen);
            }
            else
            {
            	canvas.drawText("Waiting GPS..", 3, currentY, dp_paintDarkGreen);
            }
           
            if (areaService.isAreaRounded)
            {
            	currentY = currentY + dp_paintDarkGreen.getTextSize() + 4;

            	// Below 100000 m2 the surface is shown in whole square metres; from there on in
            	// km2 passed through Utility.roundThreeDecimals, so 250000 m2 goes in as 0.25.
            	if (areaService.totalSurface < 100000)
            		canvas.drawText("Surface: " + ((int)areaService.totalSurface) + " m2", 3, currentY, dp_paintDarkGreen);
            	else {
            		double surface = Utility.roundThreeDecimals(areaService.totalSurface / 1_000_000.0f);
            		canvas.drawText("Surface: " + surface + " km2", 3, currentY, dp_paintDarkGreen);
            	}
            }
            
            int locPointCount = areaService.getNumberOfLocationPoints();
            // The point count, and in manual mode the offset to the last point, are shown only
            // while the area is still open.
            if (!areaService.isAreaRounded && locPointCount > 0) {
            	String str = "Locations: " + locPointCount;
            	float _xOffset = 3;
            	currentY = currentY + dp_paintLocations.getTextSize() + 4;
            	canvas.drawText(str, _xOffset, currentY, dp_paintLocations);
            	
            	// manual drawing mode
    	        if (areaService.renderingMode == 1)
    	        {
    	        	// A negative distanceToLastPoint means it has not been worked out yet, so the
    	        	// service is asked to compute it from the latest location before it is shown.
    	        	if (areaService.distanceToLastPoint < 0)
    	        		areaService.calculateDistanceToLastPoint(areaService.getLastChangedLocation());
    	        		
    	        	currentY = currentY + paintManualDrawingText.getTextSize() + 3;
    	        	
    	            if (areaService.distanceToLastPoint >= 0)
    	            	canvas.drawText("OFFSET: " + ((int)areaService.distanceToLastPoint) + " m", 3, currentY, paintManualDrawingText);
    	        }
            }

            if (sValues != null && areaService != null)
            {
            	// The sensor azimuth plus the service's declination, then a quarter, half or
            	// three-quarter turn for rotation codes 1, 2 and 3 from Utility.getRotation, so
            	// the needle follows the screen orientation.
            	rad = sValues[0] * Math.PI / 180.0;
            	rad += areaService.declination * Math.PI / 180.0;
            	Utility util = new Utility();
	            int rotation = util.getRotation(activity);
	            if (rotation == 1)
	            {
	            	rad += Math.PI / 2;
	            }
	            else if (rotation == 2)
	            {
	            	rad += Math.PI;
	            }
	            else if (rotation == 3)
	            {
	            	rad += 3 * Math.PI/2;
	            }	            
            }
        }
        
        // The needle is two triangles sharing a 10 dp base centred at 25 dp from the top: the red
        // one reaches 20 dp up and the blue one 20 dp down.
        float cX = screenWidth/2;
        float cY = 25 * density;
        float t1_x1,t1_y1,t1_x2,t1_y2,t1_x3,t1_y3,t2_x1,t2_y1,t2_x2,t2_y2,t2_x3,t2_y3;
        float compasHeight = 20 * density;
        float compasWidth = 5 * density;
         
         t1_x1 = cX;
         t1_y1 = cY - compasHeight;
         
         t1_x2 = cX - compasWidth;
         t1_y2 = cY;
         
         t1_x3 = cX + compasWidth;
         t1_y3 = cY;
         
         t2_x1 = cX - compasWidth;
         t2_y1 = cY;
         
         t2_x2 = cX;
         t2_y2 = cY + compasHeight;
         
         t2_x3 = cX + compasWidth;
         t2_y3 = cY; 
         
         // save and restore limit the rotation by -rad to the needle, so everything drawn after it
         // stays upright.
         canvas.save();
         
         canvas.rotate((float)(-rad * 180 / Math.PI), cX, cY);       
         Path p = new Path();
         p.moveTo(t1_x1,t1_y1);
         p.lineTo(t1_x2,t1_y2);
         p.lineTo(t1_x3,t1_y3);
         p.close();
         
         canvas.drawPath(p, dp_paintCompasRed);

         
         p = new Path();
         p.moveTo(t2_x1,t2_y1);
         p.lineTo(t2_x2,t2_y2);
         p.lineTo(t2_x3,t2_y3);
         p.close();
         
         canvas.drawPath(p, dp_paintCompasBlue);

         
         canvas.restore();
         
         // The scale bar is always 45 dp long; its label gives the metres that length covers at
         // the current pixelsPerMeter.
         float legendWidth = 45 * density;
         float x1 = 5;
         float y1 = screenHeight - 10 * density;
         float x2 = 5 + legendWidth;
         float y2 = y1;
         
         float diffY = 2 * density;
           
         canvas.drawLine(x1, y1, x2, y2, dp_paintZoomScale);
         canvas.drawLine(x1, y1, x1, y1 - diffY, dp_paintZoomScale);
         canvas.drawLine(x2, y2, x2, y2 - diffY, dp_paintZoomScale);

         // At density 1.5 and 4 px/m the bar is 67.5 px, which is 16.875 m, so it reads "16 m".
         double meterPerPixel = 1 / pixelsPerMeter;
         
         double meters = meterPerPixel * legendWidth;          
         
         
         if (meters < 1000)
         {
        	 canvas.drawText(((int)meters) + " m", 7, screenHeight - 14 * density, dp_paintZoomScale);
         }
         else
         {
        	 // From 1000 m up the value is cut to whole tens, and above 4000 m to whole thousands:
        	 // 1234.5 m shows as "1.23 km", and 4500 m as "4.0 km".
        	 meters = (int)meters;
        	 meters = meters - (meters % 10);
        	 
        	 if (meters > 4000)
        		 meters = ((int)(meters / 1000)) * 1000;
                             
        	 canvas.drawText((meters / 1000) + " km", 7, screenHeight - 14 * density, dp_paintZoomScale);
         }
     
         // A pressed zoom button is drawn with no paint, at full opacity; otherwise
         // dp_paint_Zoom's alpha of 180 dims it.
         if (isZoomOutPressed)
        	 canvas.drawBitmap(img_zoom_out, zoomOutX, screenHeight - img_zoom_out.getHeight() - 10, null);
         else
        	 canvas.drawBitmap(img_zoom_out, zoomOutX, screenHeight - img_zoom_out.getHeight() - 10, dp_paint_Zoom);
         if (isZoomInPressed)
         	 canvas.drawBitmap(img_zoom_in, zoomInX, screenHeight - img_zoom_in.getHeight() - 10, null);
         else
        	 canvas.drawBitmap(img_zoom_in, zoomInX, screenHeight - img_zoom_in.getHeight() - 10, dp_paint_Zoom);
         
         int offset = (int) (10 * density );
         if (isRefreshPressed)
        	 canvas.drawBitmap(img_Refresh, screenWidth - img_Refresh.getWidth() - offset, screenHeight - img_Refresh.getHeight() - offset, null);
         else
        	 canvas.drawBitmap(img_Refresh, screenWidth - img_Refresh.getWidth() - offset, screenHeight - img_Refresh.getHeight() - offset, dp_paint_Refresh);
        
         // draw hiding window
         RectF rectHW = new RectF(hideWindowXPosition - 2, yPositionHW, hideWindowXPosition +
       		  hideWindowButtonWidth, yPositionHW + HIDE_WINDOW_HEIGHT);

        // rectHW is the tab hanging off the panel's right edge. rectHW2 spans from the left screen
        // edge to the tab's right edge and forms the panel body, drawn only while the panel is at
        // least partly open.
        RectF rectHW2 = new RectF(-2, yPositionHW - 1, hideWindowXPosition +
         		  hideWindowButtonWidth, yPositionHW + HIDE_WINDOW_HEIGHT);
     	  
         Paint paint = new Paint();
         if (this.hideWindowXPosition > 0)
         {
	        	 // fill background
	        	 paint.setStyle(Style.FILL);
	        	 paint.setColor(Color.argb(210, 30, 30, 30)); // fill color
	        	 canvas.drawRoundRect(rectHW2, 4, 4, paint);
	        	 
	        	 paint.setStyle(Style.STROKE);
	        	 paint.setColor(Color.argb(210, 140, 160, 140)); // border color
	        	 canvas.drawRoundRect(rectHW2, 2, 2, paint);

         }
          
 		  paint.setStyle(Style.FILL);
 		  paint.setColor(Color.argb(240, 40, 40, 40)); // fill color
 		  canvas.drawRoundRect(rectHW, 4, 4, paint);
 		  paint.setColor(Color.argb(255, 140, 160, 140)); // border color
 		  paint.setStrokeWidth(2);
 		  paint.setStyle(Style.STROKE);
 		  paint.setAntiAlias(true);
 		  canvas.drawRoundRect(rectHW, 4, 4, paint);
 		  
 		  // The arrow shows which way the thread will slide the panel next: right while opening,
 		  // left once it has reached full width.
 		  if (hideWindowDirection == 1)
 			 canvas.drawBitmap(img_ArrowRight, hideWindowXPosition + 1, yPositionHW + HIDE_WINDOW_HEIGHT / 2 - img_ArrowRight.getHeight() / 2, null);
 		  else
 			  canvas.drawBitmap(img_ArrowLeft, hideWindowXPosition + 1, yPositionHW + HIDE_WINDOW_HEIGHT / 2 - img_ArrowLeft.getHeight() / 2, null);
         
 		 // The undo button sits inside the panel, 20 dp in from its right edge; at density 1 with
 		 // the panel fully open at 100 px it spans x 17 to 77, matching the test in onTouchEvent.
 		 if (hideWindowXPosition > 0)
 		 {
 			// draw undo button
 			 int x = hideWindowXPosition - buttonUndoRightOffset - buttonUndoWidth - 3 ;
 			 int y = yPositionHW + buttonUndoTopOffset;
 			 
 			 RectF rectUndo = new RectF(x, y, x + buttonUndoWidth, y + buttonUndoHeight);
 			 
 			 paint.setStyle(Style.FILL);
 			 if (isUndoButtonPressed)
 				 paint.setColor(Color.argb(240, 70, 70, 70)); // fill color
 			 else
 				 paint.setColor(Color.argb(180, 20, 20, 20)); // fill color
 		     canvas.drawRoundRect(rectUndo, 4, 4, paint);
 		     paint.setColor(Color.argb(255, 130, 180, 150)); // border color
 		     paint.setStrokeWidth(2);
 		     paint.setStyle(Style.STROKE);
 		     paint.setAntiAlias(true);
 		     canvas.drawRoundRect(rectUndo, 4, 4, paint);
 		     
 		     
 		    
 		     canvas.drawBitmap(img_Undo, (buttonUndoWidth /2 + x) - img_Undo.getWidth()/2, (buttonUndoHeight /2 + y) - img_Undo.getHeight()/2, null);
 		    
 		    // The label is drawn 7 px above the button at 12 dp, and the paint's own 15 dp size is
 		    // put back afterwards.
 		    float oldTextSize = dp_paintUndo.getTextSize(); 
 		    dp_paintUndo.setTextSize(12 * density);
 		    canvas.drawText("Undo", (buttonUndoWidth /2 + x) - dp_paintUndo.measureText("Undo") / 2, y - 7, dp_paintUndo);
 		    dp_paintUndo.setTextSize(oldTextSize);
 		 }
 		 
 		 
 		 
 		 // In manual mode an add-point button sits at the right edge above the refresh icon;
 		 // onTouchEvent works out the same rectangle for the press and release tests.
 		 if (areaService != null && areaService.renderingMode == 1)
 		 {
 			 // Draw place marker button
 			 int locationMarkerX = screenWidth - pointMarkerWidth - 7;
 			 int locationMarkerY = screenHeight - pointMarkerHeight - img_Refresh.getHeight() - markerBottomAdditionalOffset;
 			 
 			 paint.setStyle(Style.FILL);
 			 if (isLocationMarkerPressed)
 				 paint.setColor(Color.argb(250, 30, 200, 60)); // fill color
 			 else
 				 paint.setColor(Color.argb(170, 40, 70, 100)); // fill color
 			 canvas.drawCircle(locationMarkerX + pointMarkerWidth/2, locationMarkerY + pointMarkerHeight/2, pointMarkerWidth/2, paint);
 			 
 			 canvas.drawBitmap(img_Flag, pointMarkerWidth/2 + locationMarkerX - img_Flag.getWidth()/2, pointMarkerHeight/2 + locationMarkerY - img_Flag.getHeight()/2, null);
 			 
 			 paint.setColor(Color.argb(255, 10, 50, 20));
 			 paint.setStrokeWidth(2 * density);
 			 paint.setStyle(Style.STROKE);
 			 paint.setAntiAlias(true);
 			 canvas.drawCircle(pointMarkerWidth/2 + locationMarkerX, pointMarkerHeight/2 + locationMarkerY, pointMarkerWidth/2, paint);
 		 }

    }
    
	/**
	 * Walks the stored offsets from the newest index down to 0, starting at the current location's
	 * screen point. Each step is offset i minus offset i-1 times pixelsPerMeter, and the last step
	 * is offset 0 itself, so the walk ends at the centre plus offset n-1 scaled. Offsets (1,0) and
	 * (3,0) at 4 px/m give steps of 8 px then 4 px, ending 12 px right. That end gets the Start
	 * flag and is the base from which drawMarkers places markers.
	 */
	private void drawPoligon(Canvas canvas) {
		
		if (areaService == null) {
			return;
		}
		
		// The current location is drawn at the screen centre moved by the pan offsets; every point
		// of the map is placed relative to it.
		int centerXDisplay = screenWidth / 2;
		int centerYDisplay = screenHeight / 2;
	
		double xC = xOffset + centerXDisplay;
		double yC = yOffset + centerYDisplay;
		double x1, y1, x2, y2, tempX;

		int numberOfPointOffsets = areaService.pointOffsets.size();
		
		double currentX = xC;
		double currentY = yC;
		
		Path p = new Path();
		
		p.moveTo((float)currentX, (float)currentY);
		p.lineTo((float)currentX, (float)currentY);
    
		double firstX = currentX;
		double firstY = currentY;
		
        // cos and sin of -currentAngle are computed once per frame and reused for every point;
        // turning each point about (xC, yC) leaves the current-location point in place.
        double cosinusResult = Math.cos(-currentAngle);
        double sinusResult = Math.sin(-currentAngle);
        
		for (int i = numberOfPointOffsets - 1; i >= 0; i--) {
			x1 = currentX;
			y1 = currentY;
			
			double resX;
			double resY;
		
			if (i > 0)
			{
				LogicPoint logicPoint1 = areaService.getPointOffset(i);
				LogicPoint logicPoint2 = areaService.getPointOffset(i - 1);
				resX = (logicPoint1.getX() - logicPoint2.getX()) * pixelsPerMeter; 
				resY = (logicPoint1.getY() - logicPoint2.getY()) * pixelsPerMeter;
			}
			else
			{
				LogicPoint logicPoint = areaService.getPointOffset(i);
				resX = logicPoint.getX() * pixelsPerMeter; 
				resY = logicPoint.getY() * pixelsPerMeter;	
			}
			
			x2 = x1 + resX;
			y2 = y1 + resY;
			
			currentX = currentX + resX;
			currentY = currentY + resY;
						
			// Only the drawn copies are rotated; currentX and currentY stay unrotated, so each
			// next step still adds onto the unrotated walk.
			if (ApplicationSettings.area_auto_rotate)
			{
				tempX = x1; // store x1 temporary for x2 calculation
				x1 = (float) ((x1 - xC) * cosinusResult + xC - (y1 - yC) * sinusResult); 
				y1 = (float) ((tempX - xC) * sinusResult + yC + (y1 - yC) * cosinusResult); 
				tempX = x2; // store x2 temporary for y2 calculation
				x2 = (float) ((x2 - xC) * cosinusResult + xC - (y2 - yC) * sinusResult); 
				y2 = (float) ((tempX - xC) * sinusResult + yC + (y2 - yC) * cosinusResult); 
			}	
			
			p.lineTo((float)x2, (float)y2);
				
			if (i == 0)
			{			
				canvas.drawCircle((float)x2, (float)y2, 4, paintStrokeCircle);
				canvas.drawBitmap(img_Flag, (float)x2 - 5, (float)y2 - img_Flag.getHeight(), null);
				drawSingleLineText(canvas, "Start", (float)x2, (float)y2 - img_Flag.getHeight() - 5,  paintLocationName, dp_paintLocationBack);
			}
		}
		
		// The fill closes the shape on its own, but the stroke needs the explicit line back to the
		// first point to close the outline at the current location.
		canvas.drawPath(p, paintPolygon);
		
		p.lineTo((float)firstX, (float)firstY);

		
		canvas.drawPath(p, paintPolygon2);
		
		drawMarkers(canvas, currentX, currentY, cosinusResult, sinusResult);
		
	}
	
	/**
	 * Draws the open path. In manual mode it first draws the accuracy circle and a dashed live
	 * segment from the current location back to the last stored point, and moves the walk's start
	 * there. The stored offsets are then walked from the newest index down to 0, as in
	 * drawPoligon, with segments thinned out when zoomed far out. Markers and the animated
	 * current-location indicator come last.
	 */
	private void drawLines(Canvas canvas) {
		if (areaService == null) {
			return;
		}		
		
		int centerXDisplay = screenWidth / 2;
		int centerYDisplay = screenHeight / 2;
	
		double xC = xOffset + centerXDisplay;
		double yC = yOffset + centerYDisplay;
		
		Location location = areaService.getLastChangedLocation();
		
		// manual drawing mode: show the accuracy circle
		if (areaService.renderingMode == 1 && location != null && areaService.wasGPSactive)
		{
			if (location.getAccuracy() <= ApplicationSettings.accuracy)
			{
				paintAccuracyCircle.setColor(Color.argb(140, 70, 230, 85));
				paintAccuracyCircleStroke.setColor(Color.argb(220, 30, 200, 55));
			}
			else
			{
				paintAccuracyCircle.setColor(Color.argb(150, 255, 80, 80));
				paintAccuracyCircleStroke.setColor(Color.argb(220, 240, 80, 80));
				
			}
			
			// The filled circle uses the target diameter directly, while the ring uses the growing
			// second diameter that PanelThread animates.
			canvas.drawCircle((float) xC, (float) yC, currentAccuracyDiameter / 2 , paintAccuracyCircle); 
	   	    canvas.drawCircle((float) xC, (float) yC, currentAccuracyDiameter2 / 2 , paintAccuracyCircleStroke); 
		}

		
		double x1, y1, x2, y2, tempX, _xDiff, _yDiff;
		
		double currentX = xC;
		double currentY = yC;
        
        double cosinusResult = Math.cos(-currentAngle);
        double sinusResult = Math.sin(-currentAngle);
        
        // Manual mode with stored points: the gap from the current location to the last stored
        // point is measured in metres along each axis.
        if (areaService.renderingMode == 1 && areaService.locationPoints.size() > 0)
		{
        	LocationData ld_Last;
	        
	        // With no location yet, the method stops here, so the path, markers and indicator are
	        // all left out of this frame.
	        if (location == null)
	        	return;
	        
	        ld_Last = areaService.locationPoints.get(areaService.locationPoints.size() - 1);
	    	
	    	LogicPoint point = new LogicPoint();
	    	double xDiff;
	    	double yDiff;
	    	
	    	double lat_NewPoint = location.getLatitude();
	    	double lng_NewPoint = location.getLongitude();
	    	double lat_Ref = ld_Last.latitude;
	    	double lng_Ref = ld_Last.longitude;

	    	// East-west distance at the current latitude, made negative when the current location
	    	// lies west of the last point; the north-south part is made negative when the current
	    	// location lies north of it.
	    	xDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_NewPoint, lng_Ref, 0);
	    	if (lng_NewPoint < lng_Ref)
	    		xDiff *= -1;
	    	
	    	yDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_Ref, lng_NewPoint, 0);
	    	if (lat_NewPoint > lat_Ref)
	    		yDiff *= -1;
	    	
	    	_xDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_NewPoint, ld_Last.longitude, 0);
	    	if (lng_NewPoint < ld_Last.longitude)
	    		_xDiff *= -1;
	    	
	    	_yDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, ld_Last.latitude, lng_NewPoint, 0);
	    	if (lat_NewPoint > ld_Last.latitude)
	    		_yDiff *= -1;      	           	
	    	
	    	point.setX(xDiff);
	    	point.setY(yDiff);
	    	
	    	x1 = currentX;
			y1 = currentY;
			
			// The last stored point is drawn opposite the measured gap: standing 10 m east of it
			// at 4 px/m puts it 40 px to the left of the current location.
			double resX = - pixelsPerMeter * _xDiff;
			double resY = - pixelsPerMeter * _yDiff;
			
			x2 = x1 + resX;
			y2 = y1 + resY;
						
			// Only the far end is rotated, since the near end is the rotation centre itself and
			// does not move.
			if (ApplicationSettings.area_auto_rotate)
			{
				tempX = x2; // store x2 temporary for y2 calculation
				x2 = (float) ((x2 - xC) * cosinusResult + xC - (y2 - yC) * sinusResult); 
				y2 = (float) ((tempX - xC) * sinusResult + yC + (y2 - yC) * cosinusResult);
			}	
			
			// With a single stored point, that point is the start, so it gets the Start flag here.
			if (areaService.locationPoints.size() == 1)
			{
				canvas.drawCircle((float)x2, (float)y2, 4, paintStrokeCircle);
				canvas.drawBitmap(img_Flag, (float)x2 - 5, (float)y2 - img_Flag.getHeight(), null);
				drawSingleLineText(canvas, "Start", (float)x2, (float)y2 - img_Flag.getHeight() - 5,  paintLocationName, dp_paintLocationBack);
			}
			
			// When Utility.normaliseLine returns two points they replace the line's ends before
			// drawing; with any other count the raw ends are used.
			ArrayList<LogicPoint> points = 	Utility.normaliseLine(x1, y1, x2, y2, screenWidth, screenHeight);
			
			if (points.size() == 2)
			{
				x1 = points.get(0).getX();
				y1 = points.get(0).getY();
				x2 = points.get(1).getX();
				y2 = points.get(1).getY();				
			}
	
			
			canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paintManualDrawingLine);
			
			// The distance label is shown only once the current location is at least 5 m from the
			// last point.
			if (areaService.distanceToLastPoint >= 5)
				drawSingleLineText(canvas, ((int)areaService.distanceToLastPoint) + " m", ((float)x1) + 10, ((float)y1) - 15 * density, paintTextDistance, dp_paintLocationBack);		
			
			
			
			// The offset walk below starts at the last stored point instead of the current
			// location, so the stored path joins the far end of the dashed line.
			currentX = currentX - pixelsPerMeter * xDiff;
			currentY = currentY - pixelsPerMeter * yDiff;
		}

        
		
		int numOfPointOffsets = areaService.pointOffsets.size();
	
		
		if (numOfPointOffsets > 0)
		{
		
			// Start of the first skipped segment in a run, 0 meaning none is remembered; this
			// local hides the touch field of the same name.
			double lastX = 0;
			double lastY = 0;
			
			// when zoomed out only every modulo-th segment is drawn
			int modulo = 2;
			
			
			// Thinning step by scale: below 0.02 px/m it is 16, or offsets / 50 when there are
			// more than 1000 (2000 offsets give 40); below 0.05 it is 8, below 0.1 it is 4, and
			// otherwise 2.
			if (pixelsPerMeter < 0.02)
			{
				if (numOfPointOffsets > 1000)
				{
					modulo = numOfPointOffsets / 50;
				}
				else
				{
					modulo = 16;
				}
			}
			else if (pixelsPerMeter < 0.05)
			{	
				modulo = 8;
			
			}
			else if (pixelsPerMeter < 0.1)
			{
				
				modulo = 4;
			}

			boolean doOptimization;
			
			// Thinning applies only to paths longer than 50 offsets shown at under 0.2 px/m.
			if (numOfPointOffsets > 50 && pixelsPerMeter < 0.2)
				doOptimization = true;
			else
				doOptimization = false;
			
			for (int i = numOfPointOffsets - 1; i >= 0; i--) {
				x1 = currentX;
				y1 = currentY;
				
				double resX;
				double resY;
			
				if (i > 0)
				{
					LogicPoint logicPoint1 = areaService.getPointOffset(i);
					LogicPoint logicPoint2 = areaService.getPointOffset(i - 1);
					resX = (logicPoint1.getX() - logicPoint2.getX()) * pixelsPerMeter; 
					resY = (logicPoint1.getY() - logicPoint2.getY()) * pixelsPerMeter;
				}
				else
				{
					LogicPoint logicPoint = areaService.getPointOffset(i);
					resX = logicPoint.getX() * pixelsPerMeter; 
					resY = logicPoint.getY() * pixelsPerMeter;	
				}
				
				x2 = x1 + resX;
				y2 = y1 + resY;
				
				currentX = currentX + resX;
				currentY = currentY + resY;
	
				if (doOptimization)
				{
					// Segments whose index is not a multiple of modulo are skipped, except the
					// first and last. The next drawn segment starts where the skipped run began,
					// so one straight line spans the run. With 60 offsets and modulo 4, index 59
					// is drawn, 58 and 57 are skipped, and 56 is drawn from the start of 58 to the
					// end of 56.
					if (i % modulo != 0 && i != 0 && i != numOfPointOffsets - 1)
					{
						if (lastX == 0)
						{
							lastX = x1;
							lastY = y1;
						}
						
						continue;
					}
					else
					{
						if (lastX != 0)
						{
							x1 = lastX;
							y1 = lastY;
						}
						lastX = 0;
						lastY = 0;
					}
				}
							
				if (ApplicationSettings.area_auto_rotate)
				{
					tempX = x1; // store x1 temporary for y1 calculation
					x1 = (float) ((x1 - xC) * cosinusResult + xC - (y1 - yC) * sinusResult); 
					y1 = (float) ((tempX - xC) * sinusResult + yC + (y1 - yC) * cosinusResult); 
					tempX = x2; // store x2 temporary for y2 calculation
					x2 = (float) ((x2 - xC) * cosinusResult + xC - (y2 - yC) * sinusResult); 
					y2 = (float) ((tempX - xC) * sinusResult + yC + (y2 - yC) * cosinusResult); 
				}	
				
				// Segments that Utility.isLineInScreen rejects are not drawn, but they still move
				// the walk forward.
				if (Utility.isLineInScreen(x1, y1, x2, y2, screenWidth, screenHeight))
				{
					canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paintDrawLine);

				}
				
				if (i == 0)
				{			
					canvas.drawCircle((float)x2, (float)y2, 4, paintStrokeCircle);
					canvas.drawBitmap(img_Flag, (float)x2 - 5, (float)y2 - img_Flag.getHeight(), null);
					drawSingleLineText(canvas, "Start", (float)x2, (float)y2 - img_Flag.getHeight() - 7,  paintLocationName, dp_paintLocationBack);
				}
			}
		}
		else if (areaService.getNumberOfLocationPoints() > 0)
		{
			// With stored points but no offsets, the only point is the start, flagged at the
			// walk's base.
			canvas.drawCircle((float)currentX, (float)currentY, 4, paintStrokeCircle);
			canvas.drawBitmap(img_Flag, (float)currentX - 5, (float)currentY - img_Flag.getHeight(), null);
			drawSingleLineText(canvas, "Start", (float)currentX, (float)currentY - img_Flag.getHeight() - 8,  paintLocationName, dp_paintLocationBack);				
		}
		
		// show pointers
	    drawMarkers(canvas, currentX, currentY, cosinusResult, sinusResult);

	    
	    
	    // The indicator cycles through four bitmaps as notificationCounter goes 0 to 6: two frames
	    // each for the first three and one for the last.
	    if (this.notificationCounter == 0 || this.notificationCounter == 1)
	    {
	    	canvas.drawBitmap(img_Location_Indicator0, (float)xC - img_Location_Indicator0.getWidth() / 2 , (float)yC - img_Location_Indicator0.getHeight() / 2, null);
	    }
	    else if (this.notificationCounter == 2 || this.notificationCounter == 3)
	    	canvas.drawBitmap(img_Location_Indicator1, (float)xC - img_Location_Indicator1.getWidth() / 2 , (float)yC - img_Location_Indicator1.getHeight() / 2, null);
	    else if (this.notificationCounter == 4 || this.notificationCounter == 5)
	    	canvas.drawBitmap(img_Location_Indicator2, (float)xC - img_Location_Indicator2.getWidth() / 2 , (float)yC - img_Location_Indicator2.getHeight() / 2, null);
	    else
	    	canvas.drawBitmap(img_Location_Indicator3, (float)xC - img_Location_Indicator3.getWidth() / 2 , (float)yC - img_Location_Indicator3.getHeight() / 2, null);
    }
	
    /**
     * Draws text over a box with a black-to-grey gradient. At density 1 with an 11 px text size
     * the box is 17 px tall, starts 4 px left of x and 12 px above the baseline, and is 8 px wider
     * than the text. The shader is removed afterwards, so the same paint draws flat elsewhere, as
     * in drawMarkers.
     */
    private void drawSingleLineText(Canvas canvas, String text, float x, float y, Paint paintText, Paint paintBackground)
    {
    	float rectHeight = paintText.getTextSize() + 4 * density + 2 * density;
    	float rectWidth = paintText.measureText(text) + 8 * density;
    	
    	float rectX = x - 4 * density;
    	float rectY = y - paintText.getTextSize() - 2 * density + 1 ;
    	
    	paintBackground.setShader(new LinearGradient(x - 4, rectY, x - 4, rectY + rectHeight, Color.argb(255, 0,0,0), Color.argb(255, 80,80,80), Shader.TileMode.MIRROR));
    	
    	canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBackground);
    	canvas.drawText(text, x, y, paintText);
    	
    	paintBackground.setShader(null);
    	
    }
    
    /**
     * Places each marker at the base point minus its offset times pixelsPerMeter (base x 200 and
     * offset 10 m at 4 px/m gives x 160), rotates it like the path, and draws a flag and name for
     * those Utility.isPointInside accepts. While the screen is pressed, the first marker within 18
     * dp of the pointer counts as pressed: its camera badge is left out, and its tmpImage, if any,
     * is drawn after the loop so it sits above every flag.
     */
    private void drawMarkers(Canvas canvas, double currentX, double currentY, double cosinusResult, double sinusResult)
    {
		int centerXDisplay = screenWidth / 2;
		int centerYDisplay = screenHeight / 2;
	
		double xC = xOffset + centerXDisplay;
		double yC = yOffset + centerYDisplay;
		
		int numOfMarkerOffsets = areaService.getNumberOfMarkerOffsets();
		boolean wasMarkerPressed = false;
		
		LocationPointData lpdPressedMarker = null;
		double pressedMarkerX = 0.0;
		double pressedMarkerY = 0.0;
 		
		for (int i = 0; i < numOfMarkerOffsets; i++)
		{
		    LogicPoint logicPoint = areaService.getMarkerOffset(i);
		    double resX =  (currentX - logicPoint.getX() * pixelsPerMeter);
		    double resY = (currentY - logicPoint.getY() * pixelsPerMeter);
		    
			if (ApplicationSettings.area_auto_rotate)
			{
				double tempX = resX; // store resX temporary for resY calculation
				resX = (float) ((resX - xC) * cosinusResult + xC - (resY - yC) * sinusResult); 
				resY = (float) ((tempX - xC) * sinusResult + yC + (resY - yC) * cosinusResult); 
			}
		    
		    if (Utility.isPointInside(resX, resY, getWidth(), getHeight(), -25, -25, -25, -25))
		    {
		    	canvas.drawBitmap(img_Flag, (float)resX - 5, (float)resY - img_Flag.getHeight(), null);
		    	
		    	LocationPointData lpd = areaService.getMarkerPoint(i);
		    	
		    	// draw background Location name
		    	float rectHeight = paintLocationName.getTextSize() + 7;
		    	float rectWidth = paintLocationName.measureText(lpd.locationName) + 8;
		    	
		    	float rectY = (float)resY - img_Flag.getHeight() - 5 - paintLocationName.getTextSize();
		    	
		    	canvas.drawRect((float)resX - 3, rectY, (float)resX - 3 + rectWidth, rectY + rectHeight, dp_paintLocationBack);
		    	
		    	canvas.drawText("" + lpd.locationName, (float)resX, (float)resY - img_Flag.getHeight() - 3, paintLocationName);
		    	
		    	boolean isMarkerPressed = false;
		    	// check if touch is near to the marker and if it is take this marker data
		    	if (isScreenPressed && !wasMarkerPressed && (Math.abs(pointerX - resX) <= 18 * density) && (Math.abs(pointerY - resY) <= 18 * density))
		    	{
		    		wasMarkerPressed = true;
		    		lpdPressedMarker = lpd;
		    		isMarkerPressed = true;
		    		pressedMarkerX = resX;
		    		pressedMarkerY = resY;
		    	}
		    	
		    	// A camera badge marks markers that have an image path, except the pressed one,
		    	// which shows its picture instead.
		    	if (!isMarkerPressed && lpd.imagePath != null && lpd.imagePath.length() > 0)
		    	{
	    			canvas.drawBitmap(img_Captured,  (float)resX - 15, rectY - img_Captured.getHeight() + 15, null);
		    	}
		    	
		    }
		}
		if (wasMarkerPressed && lpdPressedMarker != null && lpdPressedMarker.tmpImage != null)
		{
			canvas.drawBitmap(lpdPressedMarker.tmpImage, (float)pressedMarkerX - 5, (float)pressedMarkerY - lpdPressedMarker.tmpImage.getHeight() - 30 * density, null);
		}

    }

	/**
	 * Puts the current location back at the screen centre; the zoom level is kept.
	 */
	public void resetOffsets() {
		xOffset = 0;
		yOffset = 0;
	}
	
	/**
	 * Draws the satellite icon with rays while the last GPS status is available, otherwise the
	 * plain icon blinking on the counter; the satellite count is right-aligned below it, and a
	 * pencil marks manual mode.
	 */
	private void drawNotifications(Canvas canvas)
	{	
        if (areaService != null)
        {
        	if (areaService.lastGpsStatus == LocationProvider.AVAILABLE)
        		canvas.drawBitmap(img_Satellite_Ray, screenWidth - img_Satellite_Ray.getWidth(), upperMenuHeight + 5, null);
        	else if (this.notificationCounter != 2 && this.notificationCounter != 3)
        		canvas.drawBitmap(img_Satellite, screenWidth - img_Satellite.getWidth(), upperMenuHeight + 5, null);
        	
        	if (areaService.totalSatCount > 0)
        	{
        		String strSats = "" + areaService.totalSatCount;
        		canvas.drawText(strSats, (int)(screenWidth - 5 * density),  (int)(upperMenuHeight + img_Satellite_Ray.getHeight() + 5 + 14 * density), paintSateliteCountText);
        	}	
        	
        	// manual drawing mode indicator
        	if (areaService.renderingMode == 1)
        		canvas.drawBitmap(img_Pencil, screenWidth - img_Pencil.getWidth() - 4 * density, upperMenuHeight + img_Satellite.getHeight() + 12 * density, null);
        }
	}
	
	
	
	
	/**
	 * Reads all pointers through reflection where MotionEvent offers multi-touch, otherwise one
	 * pointer. Two or more fingers moving drive pinch zoom. Any other event works out button
	 * presses on down, applies undo and add-point on up, and drags the panel tab or pans the map
	 * on move. Every event is consumed, so move and up events keep coming after a down.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The getX(int), getY(int) and getPointerCount() methods are looked up once; if any is
		// missing all three are cleared, the lookup is tried again on the next event, and the
		// single-pointer path runs.
		if ( methodGetX == null || methodGetY == null ||
				methodGetPointerCount == null) {
			this.isMultyTouchEnambled = true;
			try {
				methodGetX = event.getClass().getMethod("getX", pointerSignature);
				methodGetY = event.getClass().getMethod("getY", pointerSignature);
				methodGetPointerCount = event.getClass().getMethod("getPointerCount", pointerSignature2);
			}
			catch ( NoSuchMethodException e) {
				methodGetX = null; // we need them all
				methodGetY = null; // we need them all
				methodGetPointerCount = null; // we need them all
			}
		}

		// Copies every pointer into pointers and takes the first as pointerX and pointerY; any
		// failure while invoking is only logged.
		if ( methodGetX != null && methodGetY != null && methodGetPointerCount != null) {
			try {
				Object objPointerCount = methodGetPointerCount.invoke(event, pointerArgs2);
				int pointerCount = (Integer) objPointerCount;
				numberOfPointers = pointerCount;
				for ( int i = 0; i < pointerCount; i++) {
					pointerArgs[0] = i;
					Float objPointerX = (Float) methodGetX.invoke(event, pointerArgs);
					Float objPointerY = (Float) methodGetY.invoke(event, pointerArgs);
					PointF point = new PointF(objPointerX.floatValue(), objPointerY.floatValue());
					pointers[i] = point;
				}
				
				if (numberOfPointers > 0)
				{
					pointerX = (int)pointers[0].x;
					pointerY = (int)pointers[0].y;
				}
			}
			catch (InvocationTargetException e) {
				Log.w("GPS explorer", "Unable to invoke motion event methods", e);
			}
			catch (IllegalAccessException e) {
				Log.w("GPS explorer", "Unable to invoke motion event methods", e);
			}
			catch (Exception e) {
				Log.w("GPS explorer", "Unable to invoke motion event methods", e);
			}
		}
		else {
			// Single-pointer fallback: numberOfPointers is 1, so the pinch branch below cannot
			// run.
			numberOfPointers = 1;
			PointF point = new PointF(event.getX(), event.getY());
			pointers[0] = point;
			pointerX = (int)event.getX();
			pointerY = (int)event.getY();
		}

		// A pinch needs a move event with two or more pointers; the spread between the first two
		// decides the zoom direction.
		if (event.getAction() == MotionEvent.ACTION_MOVE && this.isMultyTouchEnambled && numberOfPointers >= 2) {
			// **** PITCH ZOOM **** //
			// ** 2 fingers pressed ** //
			
			float diffX = pointers[1].x - pointers[0].x;
			float diffY = pointers[1].y - pointers[0].y;

			float newDistance = (float) Math.sqrt(diffX * diffX +
					diffY * diffY );

			// The first move of a pinch only records the spread. After that a zoom step happens
			// when the spread changes by more than 9 dp from the recorded value (18 px at density
			// 2), and the new spread becomes the baseline.
			if (lastZoomPitchDistance != 0) {
				if (newDistance > lastZoomPitchDistance  + 9 * density)
				{
					synchronized (locker) {
						zoomIn();
					}
					lastZoomPitchDistance = newDistance;
				}
				else if (newDistance < lastZoomPitchDistance  - 9 * density)
				{
					synchronized (locker) {
						zoomOut();
					}
					lastZoomPitchDistance = newDistance;
				}
			}
			else  {
				lastZoomPitchDistance = newDistance;
			}
			// Clearing lastX and lastY keeps the pan from jumping by the pinch distance when one
			// finger lifts.
			lastX = -1;
			lastY = -1;
		}
		else {
			// Any non-pinch event ends a pinch, so the next one starts from a fresh baseline.
			lastZoomPitchDistance = 0;
			synchronized (locker) {
			pointerX = (int) event.getX();
			pointerY = (int) event.getY();

			// A press sets the pressed state of whatever it lands on; several tests can be true
			// for the same press.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isScreenPressed = true;
				pointerXPressed = pointerX;
				pointerYPressed = pointerY;
				// A zoom button zooms once at once and resets the repeat counter, so PanelThread
				// only repeats after the button has been held for five loops.
				if (isZoomOutArea(pointerX, pointerY)) {
					
					repeatZoomStartCounter = 0;
					isZoomOutPressed = true;
					zoomOut();
				}
				if (isZoomInArea(pointerX, pointerY)) {
					
					repeatZoomStartCounter = 0;
					isZoomInPressed = true;
					zoomIn();
				}
				// The refresh button brings the current location back to the centre right away.
				if (isRefreshIconPressed(pointerX, pointerY))
				{
					isRefreshPressed  = true;
					resetOffsets();
				}
			 
			    // The undo rectangle is the one drawParameters uses, and it counts only while the
			    // panel is fully open.
			    int x = hideWindowXPosition - buttonUndoRightOffset - buttonUndoWidth - 3 ;
				int y = yPositionHW + buttonUndoTopOffset;
				if (this.hideWindowXPosition == MAX_HIDE_WINDOW_WIDTH)
					 if (pointerX >= x && pointerX <= x + buttonUndoWidth && pointerY >= y && pointerY <= y + buttonUndoHeight)
	 					{
	 			 			isUndoButtonPressed = true;
	 					}
				
				// The tab hit area runs from the left screen edge to 10 px past the tab's right
				// edge, over the tab's height, so a press on the open panel body also counts.
				RectF rectHW = new RectF(hideWindowXPosition - 2, yPositionHW, hideWindowXPosition +
			              hideWindowButtonWidth, yPositionHW + HIDE_WINDOW_HEIGHT);
            	
				if (pointerX >= 0 && pointerX <= rectHW.right + 10 &&  pointerY >= rectHW.top  && pointerY <= rectHW.bottom)
				{
					isHWpressed = true;
					
					// Pressing the closed tab opens it by 1 px with direction 1, and PanelThread
					// then slides it open unless the finger drags it.
					if (this.hideWindowXPosition == 0)
					{
						this.hideWindowXPosition = 1;
						this.hideWindowDirection = 1;
					}
				}
			
				// In manual mode the add-point button rectangle is worked out the same way as in
				// drawParameters.
				if (areaService != null && areaService.renderingMode == 1)
				{
					int locationMarkerX = screenWidth - pointMarkerWidth - 7;
					int locationMarkerY = screenHeight - pointMarkerHeight - img_Refresh.getHeight() - markerBottomAdditionalOffset;
					
					if (pointerX >= locationMarkerX && pointerX <= locationMarkerX + pointMarkerWidth &&  pointerY >= locationMarkerY  && pointerY <= locationMarkerY + pointMarkerHeight)
					{
						isLocationMarkerPressed = true;
					}
				}
				
				// The user icon counts within 30 px of the panned screen centre, unless the press
				// already hit undo.
				if (!isUndoButtonPressed)
					if (pointerX >= screenWidth / 2 + xOffset - 30 && pointerX <= screenWidth / 2 + xOffset + 30 &&  pointerY >= screenHeight / 2 + yOffset - 30  && pointerY <= screenHeight / 2 + yOffset + 30)
					{
						isUserIconPressed = true;
		 			}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
						// On lift all press states are cleared after their actions run, and lastX
						// and lastY are reset so the next drag starts fresh.
						isScreenPressed = false;
						repeatZoomStartCounter = 0;
						isZoomInPressed = false;
						isZoomOutPressed = false;
						isHWpressed = false;
						
						// Undo removes the last stored point only while the area is still open and
						// has points; the press is cancelled by a 7 px move.
						if (isUndoButtonPressed && !areaService.isAreaRounded && areaService.getNumberOfLocationPoints() > 0)
						{
							areaService.removeLastLocationPoint();
							
							Toast.makeText(activity.getApplicationContext(), "Location undo", Toast.LENGTH_SHORT).show();
						}
						
						if (areaService != null && areaService.renderingMode == 1)
						{
							// Add new point to the List
							int locationMarkerX = screenWidth - pointMarkerWidth - 7;
							int locationMarkerY = screenHeight - pointMarkerHeight - img_Refresh.getHeight() - markerBottomAdditionalOffset;
							
							boolean addPoint = false;
							
							// A point is added only if the press began on the button, the finger
							// lifts inside it, the area is still open and the last GPS status is
							// available.
							if (isLocationMarkerPressed && !areaService.isAreaRounded && pointerX >= locationMarkerX && pointerX <= locationMarkerX + pointMarkerWidth &&  pointerY >= locationMarkerY && pointerY <= locationMarkerY + pointMarkerHeight)
							{
								if (areaService.lastGpsStatus == LocationProvider.AVAILABLE)
									addPoint = true;
								else
									Toast.makeText(activity.getApplicationContext(), "No GPS at the moment..", Toast.LENGTH_SHORT).show();
							}
							
							if (addPoint)
							{
								// The new point takes the service's last known fix, stamped with
								// the device clock; without a fix nothing is added and no message
								// is shown.
								Location location = areaService.getLastKnownLocation();
								
								if (location != null)
								{							
									LocationData newLocationData = new LocationData();
									newLocationData.latitude = location.getLatitude();
									newLocationData.longitude = location.getLongitude();
									newLocationData.height = location.getAltitude();
									newLocationData.speed = location.getSpeed(); 
			  	  			    	newLocationData.time = System.currentTimeMillis();
			  	  			    	newLocationData.accuracy = (float)location.getAccuracy();
			  	  			    
			  	  			    	areaService.addPoint(newLocationData);
			  	  			    	Toast.makeText(activity.getApplicationContext(), "Location added", Toast.LENGTH_SHORT).show();
								}	
							}
							
						}
						
						isLocationMarkerPressed = false;
						isUndoButtonPressed = false;
						isUserIconPressed = false;
						isRefreshPressed = false;
	
						lastX = -1;
						lastY = -1;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						
						// Sliding off a zoom button clears its flag, which stops the thread's
						// repeats.
						if (!isZoomOutArea(pointerX, pointerY))
							{
								isZoomOutPressed = false;
							}
						if (!isZoomInArea(pointerX, pointerY))
							{
								isZoomInPressed = false;
							}
						if (isHWpressed)
						{
							// Dragging the tab moves the panel by the finger's horizontal step,
							// the first step counted from the press, clamped to 0..MAX. Reaching
							// an end sets the direction the thread will slide it next.
							if (!isUndoButtonPressed && this.hideWindowXPosition <= this.MAX_HIDE_WINDOW_WIDTH)
							{
								this.hideWindowXPosition += pointerX - (lastX != -1 ? lastX : pointerXPressed);
								if (hideWindowXPosition > MAX_HIDE_WINDOW_WIDTH)
								{
									hideWindowXPosition = MAX_HIDE_WINDOW_WIDTH;
									this.hideWindowDirection = -1;
								}
								if (hideWindowXPosition < 0)
								{
									hideWindowXPosition = 0;
									this.hideWindowDirection = 1;
								}
							}
						}
						else if (lastX != -1 && !this.isLocationMarkerPressed  && !this.isZoomInPressed && !this.isZoomOutPressed && !this.isRefreshPressed)
						{
							// Panning adds the finger step since the last move to the offsets. It
							// needs a previous move and no pressed button, so the first move after
							// a press only records the position.
							int diffX = pointerX - lastX;
							int diffY = pointerY - lastY;
						
							xOffset += diffX;
							yOffset += diffY;
						}
						
						// Moving 7 px or more from where the press began turns the press into a
						// drag and cancels undo and the user icon.
						if (Math.abs(pointerXPressed - pointerX) >= 7 || Math.abs(pointerYPressed - pointerY) >= 7)
						{
							isUserIconPressed = false;
							isUndoButtonPressed = false;
						}
						
						
						// Stored after every move so the next move's step, both for panning and
						// tab dragging, is measured from here.
						lastX = pointerX;
						lastY = pointerY;
					}
			}
		}
		
		return true;
	}
	
	/**
	 * Hit area from the icon's left edge minus 10 dp to 5 px inside the right and bottom screen
	 * edges.
	 */
	private boolean isRefreshIconPressed(int pointerX, int pointerY) {
		int offset = (int) (10 *  density );
		if (pointerX >= screenWidth - img_Refresh.getWidth() - offset && pointerX <= screenWidth - 5
				&& pointerY >= screenHeight - img_Refresh.getHeight() - offset
				&& pointerY <= screenHeight - 5) {
			return true;
		}
		return false;
	}
	
	/**
	 * Hit area 5 px wider than the bitmap on each side, running from 15 px above the bitmap's top
	 * down to the bottom screen edge, so it covers the button drawn 10 px above that edge with
	 * some slack.
	 */
	private boolean isZoomInArea(int pointerX, int pointerY) {
		if (pointerX >= zoomInX - 5 && pointerX <= zoomInX + 5 + img_zoom_in.getWidth()
				&& pointerY >= screenHeight - img_zoom_in.getHeight() - 15
				&& pointerY <= screenHeight) {
			return true;
		}
		return false;
	}
	
    private boolean isZoomOutArea(int pointerX, int pointerY) {
		if (pointerX >= zoomOutX - 5 && pointerX <= zoomOutX + 5 + img_zoom_out.getWidth()
				&& pointerY >= screenHeight - img_zoom_out.getHeight() - 15
				&& pointerY <= screenHeight) {
			return true;
		}
		return false;
	}
	/**
	 * Multiplies the scale and scales the pan offsets by a factor that rises from 1 when xOffset
	 * is 0 toward 1.2 as |xOffset| grows, snapped to exactly the zoom factor once within 0.01
	 * (from about 27% of the width). Example at width 480 and xOffset 120: 11 × 120 / 480 = 2.75,
	 * the factor is 1.2 − 0.2 × e^−2.75 ≈ 1.187, and xOffset becomes about 142.5. yOffset uses the
	 * same factor.
	 */
	private void zoomIn() {
		if (pixelsPerMeter < 15)
		{
			pixelsPerMeter = pixelsPerMeter * zoomFactor;
				
			float k = zoomFactor - 1;
		  	double factor = (1 + k) - k * Math.pow(2.718281828459045, -Math.abs(11 * xOffset / screenWidth));
			Log.d("Factor: ", ""+ factor);
		  	
		    if (Math.abs(zoomFactor - factor) < 0.01)
		  	{
		  		factor = zoomFactor;
		  	}
		  	
		  	xOffset = (float) ((double)xOffset * factor);
		  	yOffset = (float) ((double)yOffset * factor);
		}
	}
	
	/**
	 * Divides the scale and divides both pan offsets by the same kind of factor, here built with
	 * 12 instead of 11 and never snapped.
	 */
	private void zoomOut() {
		if (pixelsPerMeter > 0.00001)
		{
			pixelsPerMeter = pixelsPerMeter / zoomFactor;
			
			float k = zoomFactor - 1;
			double factor = (1 + k) - k * Math.pow(2.718281828459045, -Math.abs(12 * xOffset / screenWidth));
		    		  	
		  	xOffset = (float) ((double)xOffset / factor);
		  	yOffset = (float) ((double)yOffset / factor);
		}
	}
	
	/**
	 * Sets the service's pause flag; onDraw calls it before asking whether to round the area.
	 */
	public void pauseAutomaticDrawing() {
    	if (areaService != null)
    		areaService.pauseLocationProcessing = true;
	}

	/**
	 * Clears the service's pause flag so location processing goes on.
	 */
	public void resumeAutomaticDrawing() {
		if (areaService != null)
			areaService.pauseLocationProcessing = false;
	}
	
	/**
	 * Clears the service's data and recentres the map while holding locker, so no frame draws a
	 * half-cleared state.
	 */
	public void reset() {
		synchronized (locker) {
			if (areaService != null)
				areaService.resetAll();
			resetOffsets();
		}
	}
	
    /**
     * Locks the whole surface, draws one frame into it, and posts it. The canvas is unlocked only
     * when one was obtained, even if drawing throws.
     */
    private void repaint()
    {
		Canvas c = null; 
		SurfaceHolder _surfaceHolder = null;
        try
        {
            _surfaceHolder = getHolder();
            c = _surfaceHolder.lockCanvas(null);
            synchronized (_surfaceHolder)
            {
                onDraw(c);
            }
        }
        finally
        {
            if (c != null)
            {
            	_surfaceHolder.unlockCanvasAndPost(c);
            }
        }
    }
    
    /**
     * Drawing loop for the surface; the run flag is volatile so setThreadRunning from the UI
     * thread is seen at the top of the next loop.
     */
    class PanelThread extends Thread {
    	private volatile boolean _run = false;
    	int counter = 0;
    	
    	public PanelThread() {
    	}

    	public void setThreadRunning(boolean run) {
    		_run = run;
    	}
    	
    	public boolean isThreadRunning() {
    		return _run;
    	}
    	
    	/**
    	 * Each loop eases the rotation, updates the accuracy animation, repaints, sleeps 40 ms,
    	 * then repeats held zooms, advances the blink counter and slides the panel. All of this
    	 * state is read by onDraw in the following repaint.
    	 */
    	@Override
    	public void run() {
    		while (_run) {
    			if (ApplicationSettings.area_auto_rotate)
    			{
    				double angle = calculateCurrentAngle();
    				
    				if (angle != -1)
    				{
        				double diffAbs = Math.abs(currentAngle - angle);
        				
        				// Differences up to 0.2 rad are left alone, so the map stops turning once
        				// close enough and does not jitter.
        				if (diffAbs > 0.2)
        				{
        					// Across north the current angle is moved by a full turn first: at 0.1
        					// with a target of 6.2 the gap is 6.1, so it becomes 6.383, the gap
        					// shrinks to 0.183 and the map turns the short way.
        					if (diffAbs > Math.PI)
        					{
        						if (angle > currentAngle)
        							currentAngle += 2 * Math.PI;
        						else
        							currentAngle -= 2 * Math.PI;
        						// 6.28 rad = 360 deg
        						
        						diffAbs = Math.abs(currentAngle - angle);
        					}
        						
        					// The step grows with the gap: 0.02 rad under 18°, 0.04 under 45°, 0.1
        					// under 90°, 0.2 under 180° and 0.3 beyond that.
        					if (diffAbs < Math.PI / 10)   // 18 degrees
        					{
        						if (currentAngle > angle)
        							currentAngle -= 0.02;
        						else
        							currentAngle += 0.02;
        					}
        					else if (diffAbs >= Math.PI / 10 && diffAbs < Math.PI / 4)   // 45 degrees
        					{
        						if (currentAngle > angle)
        							currentAngle -= 0.04;
        						else
        							currentAngle += 0.04;
        					}
        					
        					else if (diffAbs >= Math.PI / 4 && diffAbs < Math.PI / 2)   // 90 degrees
        					{
        						if (currentAngle > angle)
        							currentAngle -= 0.1;
        						else
        							currentAngle += 0.1;
        					}
        					else if (diffAbs >= Math.PI / 2 && diffAbs < Math.PI)   // 180 degrees
        					{
        						if (currentAngle > angle)
        							currentAngle -= 0.2;
        						else
        							currentAngle += 0.2;
        					}
        					else if (diffAbs >= Math.PI)   // 180 degrees or more
        					{
        						if (currentAngle > angle)
        							currentAngle -= 0.3;
        						else
        							currentAngle += 0.3;
        					}
        				}
					}
    				else
    				{
    					currentAngle = 0;
    				}
    			}
    			else
    			{
    				currentAngle = 0;
    			}
	    	
	    	// accuracy circle animation in manual drawing mode
	    	if (areaService != null && areaService.getLastChangedLocation() != null && areaService.renderingMode == 1)
			{
	    		// At accuracy 10 m and 4 px/m the target is 80 px, above the 20 dp floor at
	    		// density 1.
	    		TARGER_DIAMETER = (int) (areaService.getLastChangedLocation().getAccuracy() * pixelsPerMeter * 2);
        		if (TARGER_DIAMETER < 20 * density)
            		TARGER_DIAMETER = (int) (20 * density);

		    	currentAccuracyDiameter = TARGER_DIAMETER;

		    	int LIMIT = (int) (180 * density);
 
		    	// The ring grows by 7, 5 or 2 dp a loop for targets over 100 px, over 50 px, or
		    	// smaller, capped at the target and 180 dp, and restarts from 0 once it gets
		    	// there. For an 80 px target at density 1 it grows 5 px a loop, reaches 80 on the
		    	// sixteenth loop and resets on the next.
		    	if (currentAccuracyDiameter2 < TARGER_DIAMETER && currentAccuracyDiameter2 < LIMIT)
		    	{
		    		if (TARGER_DIAMETER > 100)
		    			currentAccuracyDiameter2 += 7 * density;
		    		else if (TARGER_DIAMETER > 50)
		    			currentAccuracyDiameter2 += 5 * density;
		    		else
		    			currentAccuracyDiameter2 += 2 * density;
		    		
		    		if (currentAccuracyDiameter2 > TARGER_DIAMETER)
		    			currentAccuracyDiameter2 = TARGER_DIAMETER;
		    		
		    		if (currentAccuracyDiameter2 > LIMIT)
		    			currentAccuracyDiameter2 = LIMIT;
		    	}
		    	else
		    	{
		    		currentAccuracyDiameter2 = 0;
		    	}
			}
	     	
    		// One frame per loop; with the 40 ms sleep the rate is at most 25 frames a second.
    		repaint();
    			
    			try {
    				Thread.sleep(40);
    			}
    			catch (InterruptedException e) {
    				e.printStackTrace();
    			}
	
	    	// A held zoom button zooms again on every loop from the fifth one on; pressing it
	    	// reset the counter to 0.
	    	if (isZoomInPressed)
	    	{
	    		repeatZoomStartCounter++;
	    		if (repeatZoomStartCounter >= 5)
	    			synchronized (locker) {
	    				zoomIn();
	    			}
	    	}
	    	else if (isZoomOutPressed)
	    	{
	    		repeatZoomStartCounter++;
	    		if (repeatZoomStartCounter >= 5)
	    			synchronized (locker) {
	    				zoomOut();
	    			}
	    	}
	    	
	    	
    	    	// Wraps after 6, giving the seven-loop blink and indicator cycle used by the
    	    	// drawing code.
    	    	notificationCounter++;
    	    	if (notificationCounter == 7)
    	    		notificationCounter = 0;
    	    	
    	    	// While the tab is not held, the panel keeps sliding 20 px a loop in its direction
    	    	// until it reaches full width or 0, where the direction flips. A fully open panel
    	    	// with direction -1 stays open until a drag pulls it below full width.
    	    	if (!isHWpressed)
    	    	{
    	    		if (hideWindowXPosition > 0 && hideWindowDirection == 1)
    	    		{
    	    			hideWindowXPosition += 20;
    	    			if (hideWindowXPosition > MAX_HIDE_WINDOW_WIDTH)
    	    			{
    	    				hideWindowXPosition = MAX_HIDE_WINDOW_WIDTH;
    	    				hideWindowDirection = -1;
    	    			}
    	    		}
    	    		else if (hideWindowXPosition < MAX_HIDE_WINDOW_WIDTH && hideWindowDirection == -1)
    	    		{
    	    			hideWindowXPosition -= 20;
    	    			if (hideWindowXPosition < 0)
    	    			{
    	    				hideWindowXPosition = 0;
    	    				hideWindowDirection = 1;
    	    			}
    	    		}
    	    	}
    		}
    	}
    	
 
    }
    
    /**
     * Returns the heading in radians, or -1 when there is none. The GPS bearing wins when it is
     * non-zero and the speed reaches ApplicationSettings.speedLimitBearing, or when there is no
     * sensor reading. Otherwise the sensor azimuth plus declination and the screen rotation turn
     * is used. Any exception also gives -1, which makes the thread set the rotation to 0.
     */
    private double calculateCurrentAngle()
    {
    	if (areaService == null) {
			return -1;
		}
        
    	try
    	{
	        float[] sValues = activity.getSensorValues();
	        
	        Location location = areaService.getLastChangedLocation();
	        if (sValues == null && (location == null || location.getBearing() == 0.0))
	        {
	        	return -1;
	        }
	        
	        if (sValues == null)
	        {
	        	if (location != null)
	        		return location.getBearing() * Math.PI / 180;
	        }
	        else
	        {
	            if (location != null && location.getBearing() != 0.0 && location.getSpeed() >= ApplicationSettings.speedLimitBearing)
	            {
	            	return location.getBearing() * Math.PI / 180;
	            }
	            else
	            {
	            	double rad = sValues[0] * Math.PI / 180;
	            	rad += areaService.declination * Math.PI / 180;
	            	
		            Utility util = new Utility();
		            int rotation = util.getRotation(activity);
		            if (rotation == 1)
		            {
		            	rad += Math.PI / 2;
		            }
		            else if (rotation == 2)
		            {
		            	rad += Math.PI;
		            }
		            else if (rotation == 3)
		            {
		            	rad += 3 * Math.PI/2;
		            }
		            
		            return rad;
	            }
	        }
    	}
    	catch (Exception ee)
    	{
    		return -1;
    	}
    	return -1;
    }

}

/*
 * Draws the height profile of a closed area's outline on a SurfaceView and lets the user pan it
 * sideways, fling it, and zoom it with two on-screen buttons or a two-finger pinch. setAreaData
 * works out the altitude range, the grid step and the length of each edge, and
 * initScreenParameters turns these into pixel scales. surfaceCreated builds the paints and starts
 * a PanelThread. That thread repaints about every 20 ms and then slows any fling and repeats a
 * held zoom button. onTouchEvent, onDraw and the thread's update all change xOffset,
 * pixelsPerMeterX and the press flags while holding locker, and setAreaData must run before the
 * first frame because the scale setup reads areaData.
 */
package com.brireRia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ViewAreaGraphs extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * One sample from a touch move: the pointer position and the wall-clock time in milliseconds,
	 * used on release to estimate fling speed.
	 */
	public class MoveEvent {
		float x, y;
		long time;
	}
	
    /**
     * Assigned in setAreaData; initScreenParameters and onDraw read it without a null check, so it
     * must be set before the surface draws.
     */
    public AreaData areaData;
    /**
     * Monitor for the view state that the UI thread (touch and surface callbacks) shares with the
     * drawing thread.
     */
    protected Object locker = new Object();
    private PanelThread panelThread;
    private Paint dp_paint1;
    private Paint dp_paint2;
    private Paint dp_paint3;
    private Paint dp_paint4;
    private Paint dp_paint5;
	private Paint dp_paint6;
	protected Paint dp_paint7;
	
	private Paint dp_paint9;
	private Paint paint_LineAltitude;
	protected Paint paint_LineSpeed;

    /**
     * Horizontal pan in pixels, kept at or below 0; a negative value shifts the profile left so
     * that later distances come into view.
     */
    protected float xOffset = 0;        
    
    /**
     * Each zoom step multiplies or divides pixelsPerMeterX by this value, e.g. 3 px/m zoomed in
     * once becomes 3.6 px/m.
     */
    private float zoomFactor = 1.2f;

    /**
     * -1 means the size is not yet known, and onDraw then runs initScreenParameters with the
     * view's own width and height.
     */
    protected int screenWidth = -1;
    protected int screenHeight = -1;
    
    /**
     * Vertical scale; initScreenParameters sets it so that maxAltitude reaches 80% of the graph
     * height.
     */
    private double pixelsPerMeterY = 3;
    /**
     * Horizontal scale; at first it fits the whole perimeter into graphWidth, and zoom steps
     * change it after that.
     */
    protected double pixelsPerMeterX = 3;

    private double minAltitude = 0; 
    private double maxAltitude = 0;
    
    private double graphWidth = 100;
    protected double graphHeight = 100;
    /**
     * Metres between horizontal grid lines, chosen from maxAltitude in setAreaData.
     */
    private int heightStep = 5;
    /**
     * Plot margins in pixels; initScreenParameters replaces these defaults with values scaled by
     * density.
     */
    protected int topOffset = 25;
    protected int bottomOffset = 65;
    protected int leftOffset = 40;
    protected int rightOffset = 12;
    /**
     * Left x of the zoom-out and zoom-in button bitmaps, scaled by density in
     * initScreenParameters.
     */
    private int zoomOutX = 70;
    private int zoomInX = 140;
    /**
     * Written by onDraw when the profile runs past the right edge. A left pan or fling is applied
     * only while this is true, or while xOffset is negative and the move goes right.
     */
    private volatile boolean isGraphOutside = false;
    
    // Distance in meters from each area point to the next one (the last point wraps to the first)
    public ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();
    protected float density = 1.0f;
    private volatile boolean isScreenPressed = false;
    /**
     * Fling speed set on ACTION_UP as 20 times pixels per millisecond; the drawing thread
     * multiplies it by pixelsPerMeterX and divides it by 1.1 on each tick.
     */
    private double scrollSpeed = -1;
    private volatile float mouseDownX = -1;
    private volatile float mouseDownY = -1;
    /**
     * Position of the previous move; -1 means there is none, so the first move after a pinch or a
     * release does not pan.
     */
    private volatile float lastX = -1;
    private volatile float lastY = -1;
    /**
     * True while a finger holds the button: it is drawn at full opacity and the drawing thread
     * repeats its zoom step.
     */
    private volatile boolean isZoomInPressed = false;
    private volatile boolean isZoomOutPressed = false;
    
    private volatile int numberOfPointers = 0;
    /**
     * Up to ten pointer positions from the latest event; index 0 drives panning and the buttons,
     * and indexes 0 and 1 drive the pinch.
     */
    private PointF[] pointers = new PointF[10];
    
    private Bitmap img_zoom_in;
	private Bitmap img_zoom_out;
	
	/**
	 * Reused argument arrays for the reflective calls: one pointer index for getX and getY, and
	 * none for getPointerCount.
	 */
	private Object[] pointerArgs = new Object[1];
	private Object[] pointerArgs2 = new Object[0];
	private boolean isMultyTouchEnabled = false;
	/**
	 * Horizontal pinch distance at the last zoom step; 0 means no baseline yet, and ACTION_UP
	 * resets it to 0.
	 */
	private float lastZoomPitchDistance = 0;
	private volatile float pointerX, pointerY;
	private long mouseDownTime;
	
	/**
	 * Recent move samples used to estimate a fling; the oldest sample is dropped once the list
	 * grows past 1000.
	 */
	private ArrayList<MoveEvent> moves = new ArrayList<MoveEvent>();
	/**
	 * Counts drawing-thread ticks while a zoom button is held; repeating starts at the fifth tick.
	 */
	private int repeatZoomStartCounter = 0;
    
	
    /**
     * Parameter types used to look up MotionEvent.getX(int), getY(int) and getPointerCount() by
     * reflection.
     */
    private static final Class[] pointerSignature = new Class[]{ int.class };
	private Method methodGetX;
	private Method methodGetY;
	private Method methodGetPointerCount;
	private static final Class[] pointerSignature2 = new Class[]{};
	
	
    /**
     * Only registers for surface callbacks and loads the button bitmaps; paints and the drawing
     * thread wait for surfaceCreated.
     */
    public ViewAreaGraphs(Activity context) {       
        super(context);
        getHolder().addCallback(this);
        
        this.density = getResources().getDisplayMetrics().density;
        
        this.img_zoom_in = BitmapFactory.decodeResource(getResources(), R.drawable.btn_plus_default);
        this.img_zoom_out = BitmapFactory.decodeResource(getResources(), R.drawable.btn_minus_default);
    }
    
    /**
     * Reads element 0 before it loops, so an empty areaLocations list throws here. The data's own
     * perimeter is kept when it is positive.
     */
    public void setAreaData(AreaData data) {
    	this.areaData = data;
    	
    	this.minAltitude = this.areaData.areaLocations.get(0).height;
        this.maxAltitude = this.areaData.areaLocations.get(0).height;                
        for (int i = 1; i < this.areaData.areaLocations.size(); i++) {
        	LocationData locData = this.areaData.areaLocations.get(i);
            if (locData.height < this.minAltitude)
                this.minAltitude = locData.height;
            if (locData.height > this.maxAltitude)
                this.maxAltitude = locData.height;
        }            
        
        // Floors the minimum to a multiple of 10 and puts the maximum one step of 10 above its
        // floor. Heights 37 to 143 give 30 and 150; the int cast truncates toward zero, so -37
        // gives -30.
        this.minAltitude = (((int)this.minAltitude)/10)*10;
        this.maxAltitude = (((int)this.maxAltitude)/10)*10 + 10;
        
        // One distance per point, counting the closing edge, so n points give n entries; a single
        // point gives one edge from itself to itself.
        this.pointOffsets.clear();
        int lpSize = this.areaData.areaLocations.size();
    	for (int i = 0; i < lpSize; i++) {                
            LogicPoint point = new LogicPoint();            
            LocationData lp1 = null;
            LocationData lp2 = null;
            if (i < lpSize - 1) {
            	lp1 = this.areaData.areaLocations.get(i);
            	lp2 = this.areaData.areaLocations.get(i+1);
            }
            else {
            	lp1 = this.areaData.areaLocations.get(lpSize - 1);
            	lp2 = this.areaData.areaLocations.get(0);
            }
            double dist = Utility.GetDistanceBetweenPoints(lp1.latitude, lp1.longitude, 0, lp2.latitude, lp2.longitude, 0);           
            point.setX(dist);
            this.pointOffsets.add(point);
        }
        
        // The perimeter sets the initial horizontal scale, so it is computed from the points when
        // the data does not carry a positive one.
        if (this.areaData.perimeter <= 0) {
        	this.areaData.perimeter = (float)Utility.calculateAreaPerimeter(data.areaLocations);
        }
        
        // The step grows with maxAltitude to keep the number of grid lines readable; maxAltitude
        // 150 gives 25 m steps, with labels from 0 to 150.
        if (this.maxAltitude < 10)
			this.heightStep = 1;
		else if (this.maxAltitude < 50)
			this.heightStep = 5;
		else if (this.maxAltitude < 100)
			this.heightStep = 10;
		else if (this.maxAltitude < 200)
			this.heightStep = 25;
		else if (this.maxAltitude < 500)
			this.heightStep = 50;
		else if (this.maxAltitude < 1000)
			this.heightStep = 100;
		else
			this.heightStep = 200;
    }

    /**
     * Recomputes the layout for the new size while holding the lock; this also resets the pan to
     * 0.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
    	synchronized (locker) {
    		initScreenParameters(width, height);
    	}
    }
            
    /**
     * Paints are created before the thread starts because onDraw uses them; each creation of the
     * surface starts a new thread.
     */
    public void surfaceCreated(SurfaceHolder holder) {          
    	this.density = getResources().getDisplayMetrics().density;
    	initPaintings();
        
        //Thread creation and start.       
        this.panelThread = new PanelThread();
        this.panelThread.setThreadRunning(true);
        this.panelThread.start();                
    }

    public void surfaceDestroyed(SurfaceHolder holder) {                
    	dispose();
    }
    
    /**
     * Ends the loop and waits for the thread to finish, retrying the join if interrupted, so no
     * frame is drawn after the surface is gone. The caller blocks until the current frame and
     * sleep have ended.
     */
    public void dispose()
    {
    	this.panelThread.setThreadRunning(false);
    	boolean retry = true;
        while (retry) {
            try {   
            	this.panelThread.join();
                retry = false;
            } catch (InterruptedException e) {           	
            }
        } 
    }
    
    private void initScreenParameters(int width, int height) {
    	this.xOffset = 0;
    	this.screenWidth = width;
    	this.screenHeight = height;
    	
    	
    	this.topOffset = (int)(25f * this.density);
    	this.bottomOffset = (int)(65f * this.density);
    	this.leftOffset = (int)(40f * this.density);
    	this.rightOffset = (int)(12f * this.density);
    	
    	this.zoomOutX = (int)(70f * this.density);
    	this.zoomInX = (int)(140f * this.density);
    	
    	// The vertical scale measures from 0 at the baseline up to maxAltitude, not from
    	// minAltitude. A value of 0 is replaced by 1 to avoid dividing by zero; graphHeight 400
    	// with maxAltitude 150 gives 400*0.8/150 ≈ 2.13 px/m.
    	double deltaAltitude = this.maxAltitude;
    	if (deltaAltitude == 0)
    		deltaAltitude = 1d;
    	
    	
    	this.graphWidth = this.screenWidth - this.rightOffset - this.leftOffset;
    	this.graphHeight = this.screenHeight - this.bottomOffset - this.topOffset;
        this.pixelsPerMeterY = ((this.graphHeight * 0.80)/deltaAltitude);
        // The perimeter is the total horizontal extent, e.g. a 600 px graph and a 1200 m perimeter
        // give 0.5 px/m.
        this.pixelsPerMeterX = this.graphWidth /(double)this.areaData.perimeter;                    

    }
    
    /**
     * Text sizes and stroke widths are scaled by density, so density must be set before this runs.
     */
    private void initPaintings() {
    	this.dp_paint1 = new Paint();
    	this.dp_paint1.setColor(Color.argb(255, 190, 190, 210));
    	this.dp_paint1.setStrokeWidth(this.density);
    	
    	this.dp_paint2 = new Paint();
    	this.dp_paint2.setColor(Color.argb(150, 255, 155, 155));
    	this.dp_paint2.setAntiAlias(true);
        this.dp_paint2.setDither(true);              
    	
    	this.dp_paint3 = new Paint();
    	this.dp_paint3.setColor(Color.argb(255, 110, 255, 110));
    	this.dp_paint3.setAntiAlias(true);    	
    	this.dp_paint3.setTextSize(10f * this.density);    	
    	    	
    	this.dp_paint4 = new Paint();
    	this.dp_paint4.setColor(Color.argb(255, 110, 255, 110));
    	this.dp_paint4.setAntiAlias(true); 
    	this.dp_paint4.setTextAlign(Align.RIGHT);
    	this.dp_paint4.setTextSize(8f * this.density);    	

    	this.dp_paint5 = new Paint();
    	this.dp_paint5.setColor(Color.argb(255, 130, 255, 130));
    	this.dp_paint5.setAntiAlias(true);
    	this.dp_paint5.setTextAlign(Align.LEFT);
    	this.dp_paint5.setTextSize(10f * this.density);
    	
    	this.dp_paint6 = new Paint();
    	this.dp_paint6.setColor(Color.argb(255, 255, 255, 255));
    	this.dp_paint6.setAntiAlias(true);
    	this.dp_paint6.setTextAlign(Align.LEFT);
    	this.dp_paint6.setTextSize(10f * this.density);
       	
    	this.dp_paint7 = new Paint();
    	this.dp_paint7.setColor(Color.argb(255, 120, 170, 255));
    	this.dp_paint7.setAntiAlias(true);    	
    	this.dp_paint7.setTextAlign(Align.RIGHT);    	
    	this.dp_paint7.setTextSize(10f * this.density);
    	
    	this.dp_paint9 = new Paint();
    	this.dp_paint9.setColor(Color.argb(210, 0, 75, 235));
    	this.dp_paint9.setStyle(Style.STROKE);
    	this.dp_paint9.setStrokeWidth(1f * this.density);
    	
    	// Dashes and gaps of 3 dp each, used for the grid lines and the end marker.
    	DashPathEffect dashPath = new DashPathEffect(new float[]{3f * this.density, 3f * this.density}, 1);
    	this.dp_paint9.setPathEffect(dashPath);
    	    	
    	this.paint_LineAltitude = new Paint();
    	this.paint_LineAltitude.setColor(Color.argb(150, 80, 255, 80));
    	this.paint_LineAltitude.setStyle(Style.FILL_AND_STROKE);
    	this.paint_LineAltitude.setStrokeWidth(2f * this.density);    	  
    	this.paint_LineAltitude.setAntiAlias(true);
    	this.paint_LineAltitude.setStrokeCap(Paint.Cap.ROUND);
    	this.paint_LineAltitude.setStrokeJoin(Paint.Join.ROUND);
    	
    	this.paint_LineSpeed = new Paint();
    	this.paint_LineSpeed.setColor(Color.argb(255, 100, 140, 250));
    	this.paint_LineSpeed.setStyle(Style.STROKE);
    	this.paint_LineSpeed.setStrokeWidth(3f * this.density);    	  
    	this.paint_LineSpeed.setAntiAlias(true);
    	this.paint_LineSpeed.setStrokeCap(Paint.Cap.ROUND);
    	this.paint_LineSpeed.setStrokeJoin(Paint.Join.ROUND);
    }
                        
    /**
     * Called from the drawing thread through repaint. It holds locker for the whole frame, so
     * touch changes take effect only between frames.
     */
    public void onDraw(Canvas canvas) {   	    	
    	synchronized (locker) { 
    		if (this.screenWidth == -1)
    			initScreenParameters(this.getWidth(), this.getHeight());   	    		    		
    		
    		canvas.drawColor(Color.rgb(0, 0, 0));

    		//draw graph borders
    		canvas.drawLine(this.leftOffset, this.topOffset, this.leftOffset, this.screenHeight - this.bottomOffset, this.dp_paint1);
    		canvas.drawLine(this.leftOffset, this.screenHeight - this.bottomOffset, this.screenWidth, this.screenHeight - this.bottomOffset, this.dp_paint1);
    		    	    		

            //draw altitude scale
    		canvas.drawText("m", this.leftOffset - 5, this.topOffset - 12, this.dp_paint3);
    		canvas.drawText("Elevation", 130f * density, 15, this.dp_paint5);
    			

            // Distance range shown, from pan and scale: xOffset -300 px at 0.5 px/m with
            // graphWidth 600 shows 600 m to 1800 m. That range takes the km branch and prints 0.6
            // and 1.8.
            double fromMeters = -(this.xOffset/this.pixelsPerMeterX);
            double toMeters = -(this.xOffset/this.pixelsPerMeterX) + this.graphWidth / this.pixelsPerMeterX;

            //draw meters or Kilometers scale in case the area is long (> 1000 meters)
            if (toMeters < 1000) {
            	this.dp_paint6.setTextAlign(Align.LEFT);   	
            	canvas.drawText("" + (int)fromMeters, this.leftOffset, this.screenHeight - this.bottomOffset + this.dp_paint6.getTextSize() + 2, this.dp_paint6);
            	
            	this.dp_paint6.setTextAlign(Align.RIGHT);
            	canvas.drawText("" + (int)toMeters, this.screenWidth - this.rightOffset - 15 * this.density, this.screenHeight - this.bottomOffset + this.dp_paint6.getTextSize() + 2, this.dp_paint6);
            	canvas.drawText("m", this.screenWidth - this.rightOffset, this.screenHeight - this.bottomOffset + this.dp_paint6.getTextSize() + 3, this.dp_paint6);
            }
            else {
            	double fromKM = Utility.roundTwoDecimals(fromMeters / 1000);
            	this.dp_paint6.setTextAlign(Align.LEFT);   	
            	canvas.drawText("" + fromKM, this.leftOffset, this.screenHeight - this.bottomOffset + this.dp_paint6.getTextSize() + 2, this.dp_paint6);
            	
            	double toKM = Utility.roundTwoDecimals(toMeters / 1000);
            	this.dp_paint6.setTextAlign(Align.RIGHT);
            	canvas.drawText("" + toKM, this.screenWidth - this.rightOffset - 20 * this.density, this.screenHeight - this.bottomOffset + this.dp_paint6.getTextSize() + 2, this.dp_paint6);
            	canvas.drawText("km", this.screenWidth - this.rightOffset, this.screenHeight - this.bottomOffset + this.dp_paint6.getTextSize() + 3, this.dp_paint6);
            }
            
            
            // Edges are laid end to end, starting at the left margin shifted by the pan.
            double currentX = (this.leftOffset + this.xOffset);
            int numOfLocationPoints = this.areaData.areaLocations.size();
                                    
            //draw the elevation of this area
            this.isGraphOutside = false;
            double totalWidth = 0;
            
            boolean isFirstPointElevation = true;
            
            Path pathElevation = new Path();
            float firstY = 0, x1 = 0, y1 = 0, x2 = 0, y2 = 0;            
                                    
            for (int i = 0; i < this.pointOffsets.size(); i++) {
            	
                // Entry i is the distance from point i to point i+1, and the last entry wraps to
                // point 0. This closes the area's outline and matches the lp1/lp2 choice below.
                // ViewRouteGraphs drops that last entry, so a route stays open.
                double dist = this.pointOffsets.get(i).getX();
                
                LocationData lp1 = null;
                LocationData lp2 = null;
                if (i < numOfLocationPoints - 1) {
                	lp1 = this.areaData.areaLocations.get(i);
                	lp2 = this.areaData.areaLocations.get(i+1);
                }
                else {
                	lp1 = this.areaData.areaLocations.get(numOfLocationPoints - 1);
                	lp2 = this.areaData.areaLocations.get(0);
                }                
                              
                // Height in metres times the vertical scale, measured up from the baseline;
                // negative heights fall below it.
                double position1 = (lp1.height) * this.pixelsPerMeterY;
                double position2 = (lp2.height) * this.pixelsPerMeterY;
                
                dist *= this.pixelsPerMeterX;
                
                
                y1 = (float)(this.screenHeight - this.bottomOffset - position1);
                y2 = (float)(this.screenHeight - this.bottomOffset - position2);
                
                x1 = (float)currentX;
                x2 = (float)(currentX + dist);
                currentX += dist;
                totalWidth += dist;
                
                // do not draw lines smaller than the displayed left offset  
                if (x1 < this.leftOffset && x2 < this.leftOffset) {
                	continue;
                }

                // An edge that crosses the left axis is clipped to it, so the filled shape starts
                // exactly at the axis.
                if (Utility.isLineInScreen(x1, y1, x2, y2, this.screenWidth, this.screenHeight)) {
                	if (x1 <= this.leftOffset && x2 > this.leftOffset) {
                		ArrayList<LogicPoint> points = Utility.normaliseLine(x1, y1, x2, y2, this.screenWidth, this.screenHeight, this.leftOffset, 0);
                		if (points != null && points.size() == 2) {
                			x1 = (float)points.get(0).getX();
                			y1 = (float)points.get(0).getY();
                			x2 = (float)points.get(1).getX();
                			y2 = (float)points.get(1).getY();
                		}
                	}
                	// Only the start point of each visible edge is added here; the end point of
                	// the last edge is appended after the loop.
                	if (isFirstPointElevation) {
	                	pathElevation.moveTo(x1, y1);                	
	                	pathElevation.lineTo(x1, y1);
	                	firstY = y1;
	                	isFirstPointElevation = false;
                	}
	                else {	                	
	                	pathElevation.lineTo(x1, y1);
	                }
                } 
                    
                // Stops at the first edge that ends past the right edge of the screen; the flag
                // then allows further panning to the left.
                if (currentX > this.screenWidth) {
                    this.isGraphOutside = true;
                    break;
                }
            }            
            
        	// Closes the polygon down to the baseline and back along it to the left axis at the
        	// first height, so FILL_AND_STROKE shades the area under the profile. If no edge was
        	// visible, firstY stays 0.
        	pathElevation.lineTo(x2, y2);
        	pathElevation.lineTo(x2, this.screenHeight - this.bottomOffset);
        	pathElevation.lineTo(this.leftOffset, this.screenHeight - this.bottomOffset);
        	pathElevation.lineTo(this.leftOffset, firstY);
        	canvas.drawPath(pathElevation, this.paint_LineAltitude);            

        	
            // When the whole profile fits inside the graph, the pan is cleared.
            if (totalWidth < this.graphWidth)
                this.xOffset = 0;

            // If panning has pulled the profile's end left of the right margin, the pan is shifted
            // back by that gap. A loop that ends with currentX 500 on a 620 px screen with a 12 px
            // margin adds 108.
            if (this.xOffset < 0 && this.screenWidth - currentX - this.rightOffset > 0)
                this.xOffset += this.screenWidth - currentX - this.rightOffset;

            //draw the end of the area (border line)
            int x = (int)(this.leftOffset + this.graphWidth);
            // The stroke is widened to 2 dp for the tick only, then set back to 1 dp for the axis
            // lines drawn in later frames.
            this.dp_paint1.setStrokeWidth(2f * this.density);
            canvas.drawLine(x, this.screenHeight - this.bottomOffset - 3f * this.density, x, this.screenHeight - this.bottomOffset + 3f * this.density, this.dp_paint1);
            this.dp_paint1.setStrokeWidth(1f * this.density);
            canvas.drawLine(x, this.topOffset, x, this.screenHeight - this.bottomOffset - 3f * this.density, this.dp_paint9);
            
            //draw the meters line marks
            int index = 0;
            float sY = 0;
            // Steps up from the baseline one heightStep at a time until it reaches the top margin.
            // Labels are index*heightStep, so they count from 0, not from minAltitude.
            for (sY = this.screenHeight - this.bottomOffset; sY > this.topOffset; sY -= this.heightStep * this.pixelsPerMeterY, index++) {
            	int val = index*this.heightStep;
            	canvas.drawText(""+val, this.leftOffset - 5, (int)sY, this.dp_paint4);
            	canvas.drawLine(this.leftOffset - 2, (int)sY, this.leftOffset + 2, (int)sY, this.dp_paint1);
            	if (index > 0)
            		canvas.drawLine(this.leftOffset + 2, (int)sY, this.screenWidth, (int)sY, this.dp_paint9);
            }
            
            
            // A pressed button is drawn with no paint, at full opacity; otherwise it is drawn with
            // dp_paint2, whose alpha of 150 fades it.
            if (this.isZoomOutPressed) {
            	canvas.drawBitmap(img_zoom_out, this.zoomOutX, this.screenHeight - this.img_zoom_out.getHeight() + 7, null);
            } else {
            	canvas.drawBitmap(this.img_zoom_out, this.zoomOutX, this.screenHeight - this.img_zoom_out.getHeight() + 7, this.dp_paint2);	
            }
            if (this.isZoomInPressed) {
            	canvas.drawBitmap(this.img_zoom_in, this.zoomInX, this.screenHeight - this.img_zoom_in.getHeight() + 7, null);
            } else {
            	canvas.drawBitmap(this.img_zoom_in, this.zoomInX, this.screenHeight - this.img_zoom_in.getHeight() + 7, this.dp_paint2);
            }
    	}
        
    }   
    
    /**
     * Reads the pointers, then handles a pinch, press, release or drag, and always returns true so
     * the event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	synchronized (locker) {
    	    	
    		// Looks the pointer methods up by reflection. If any lookup fails, the single-pointer
    		// getX and getY are used instead, and the lookup is tried again on the next event.
    		if (this.methodGetX == null || this.methodGetY == null || this.methodGetPointerCount == null) {
	    		this.isMultyTouchEnabled = true;
	    		try {
					this.methodGetX= event.getClass().getMethod("getX", ViewAreaGraphs.pointerSignature);
					this.methodGetY= event.getClass().getMethod("getY", ViewAreaGraphs.pointerSignature);
					this.methodGetPointerCount= event.getClass().getMethod("getPointerCount", ViewAreaGraphs.pointerSignature2);
				} catch (NoSuchMethodException e) {
					this.methodGetX= null;
					this.methodGetY= null;
					this.methodGetPointerCount= null;
				}
    		}
    		
		    if (this.methodGetX != null && this.methodGetY != null && this.methodGetPointerCount != null) {
		    	try {
		    		this.numberOfPointers = (Integer)this.methodGetPointerCount.invoke(event, this.pointerArgs2);
		    		for (int i = 0; i < this.numberOfPointers; i++) {
					    this.pointerArgs[0] = Integer.valueOf(i);
					    Float x = (Float)methodGetX.invoke(event, this.pointerArgs);
					    Float y = (Float)methodGetY.invoke(event, this.pointerArgs);
					    this.pointers[i] = new PointF(x.floatValue(), y.floatValue());
		    		}
		    		// pointerX and pointerY hold the first pointer's position truncated to whole
		    		// pixels.
		    		if (this.numberOfPointers > 0) {
		    			this.pointerX = (int)this.pointers[0].x;
		    			this.pointerY = (int)this.pointers[0].y;
		    		}
		    	} catch (InvocationTargetException e) {
					android.util.Log.w("GPS explorer", "Unable to invoke motion event methods", e);
				} catch (IllegalAccessException e) {
					android.util.Log.w("GPS explorer", "Unable to invoke motion event methods", e);
				} catch (Exception e) {
					android.util.Log.w("GPS explorer", "Unable to invoke motion event methods", e);
				}
		    }
		    else {
		    	this.numberOfPointers = 1;
		    	this.pointers[0] = new PointF(event.getX(), event.getY());
		    	this.pointerX = (int)event.getX();
		    	this.pointerY = (int)event.getY();
		    }
    		
    		// With two or more pointers moving, only the horizontal gap counts. Each change of
    		// more than 9 dp from the baseline gives one zoom step and a new baseline; at density
    		// 2 with a baseline of 200, 219 zooms in and 190 does nothing yet.
    		if (event.getAction() == MotionEvent.ACTION_MOVE && this.isMultyTouchEnabled && this.numberOfPointers >= 2) {
    			float distX = this.pointers[1].x - this.pointers[0].x;
				float pitchDistance = (float)Math.sqrt(distX*distX);
    			
    			if (this.lastZoomPitchDistance != 0) {
	    			if (pitchDistance > this.lastZoomPitchDistance + (9 * this.density)) {
	    				synchronized (this.locker) {
	    					zoomIn();
	    				}
	    				this.lastZoomPitchDistance = pitchDistance;
	    			}
	    			else if (pitchDistance < this.lastZoomPitchDistance - (9 * this.density)) {
	    				synchronized (this.locker) {
	    					zoomOut();
	    				}
	    				this.lastZoomPitchDistance = pitchDistance;
	    			}
    			} else
    				this.lastZoomPitchDistance = pitchDistance;

    			// Clearing the last position stops the pan branch from jumping when one finger is
    			// left on the screen.
    			this.lastX = -1;
    			this.lastY = -1;
	    	}
        	
    		else if (event.getAction() == MotionEvent.ACTION_DOWN) {        		
        		// A new gesture drops the old samples and stops any fling.
        		this.moves.clear();
            	this.scrollSpeed = 0;
            	this.mouseDownTime = System.currentTimeMillis();
            	this.mouseDownX = this.pointerX;
            	this.mouseDownY = this.pointerY;
            	this.isScreenPressed = true;
            	
            	// A press on a button gives one zoom step at once; while it is held, the drawing
            	// thread repeats the step.
            	if (isZoomOutArea((int)this.pointerX, (int)this.pointerY)) {
            		this.repeatZoomStartCounter = 0;
            		this.isZoomOutPressed = true;
            		zoomOut();
            	} 
            	if (isZoomInArea((int)this.pointerX, (int)this.pointerY)) {
            		this.repeatZoomStartCounter = 0;
            		this.isZoomInPressed = true;
            		zoomIn();
            	} 
            	
        	} else if (event.getAction() == MotionEvent.ACTION_UP) {
        		this.isScreenPressed = false;
        		this.repeatZoomStartCounter = 0;
            	this.isZoomInPressed = false;
            	this.isZoomOutPressed = false;
            	
            	// Measures the fling against the sample five moves back, or the first one if there
            	// are fewer. If that is under 250 ms old, the speed is 20*dx/dt; 120 px in 60 ms
            	// gives 40.
            	int movesCount = this.moves.size();
            	if (movesCount >= 1) {
	            	MoveEvent me = null;
	            	if (movesCount < 5)
	            		me = this.moves.get(0);
	            	else
	            		me = this.moves.get(movesCount - 5);
	            	float diffX = this.pointerX - me.x;
	            	long time = System.currentTimeMillis() - me.time;
	            	if (time > 0 && time < 250) {
	            		double v = Math.abs(diffX);
	            		if (v < 30) {
	            			v = 30 / (double)time;
	            		} else if (v >= 30 && v < 60) {
	            			v = 45 / (double)time;
	            		} else if (v >= 60 && v < 80) {
	            			v = 70 / (double)time;
	            		} else if (v >= 80 && v < 120) {
	            			v = 100 / (double)time;
	            		} else if (v >= 120 && v < 150) {
	            			v = 140 / (double)time;
	            		} else {
	            			v = 200 / (double)time;
	            		}
	            		this.scrollSpeed = 20 * diffX / time;
	            	}
            	}
            	this.lastX = -1;
            	this.lastY = -1;
            	this.lastZoomPitchDistance = 0;
            	
        	} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        		// Samples are kept only above the axis baseline, which is the same band where
        		// dragging pans the graph.
        		if (this.pointerY < this.screenHeight - this.bottomOffset) {
	        		MoveEvent me = new MoveEvent();
	        		me.x = this.pointerX;
	        		me.y = this.pointerY;
	        		me.time = System.currentTimeMillis();
	        		this.moves.add(me);
	           		if (this.moves.size() > 1000)
	        			this.moves.remove(0);
        		}
        		
        		// Sliding off a button releases it, and this lets the same drag go on to pan.
        		if (!isZoomOutArea((int)this.pointerX, (int)this.pointerY))
        			this.isZoomOutPressed = false;
        		if (!isZoomInArea((int)this.pointerX, (int)this.pointerY))
        			this.isZoomInPressed = false;
        		
	    		if (this.lastX != -1 && !isZoomInPressed && !isZoomOutPressed) {
	    			float distX = this.pointerX - this.lastX;
		    		// Pans only when more profile lies right of the screen, or when moving right
		    		// while already panned; the clamp to 0 keeps the start of the profile from
		    		// leaving the axis.
		    		if (this.isGraphOutside || (this.xOffset < 0 && distX > 0) ) {
		    			if (this.pointerY < this.screenHeight - this.bottomOffset)  {	    	        		
			    			this.xOffset += (distX);	    			
			            }
		    		}
	    	        if (this.xOffset > 0)
	                    this.xOffset = 0;
	    		}		    		
	    		this.lastX = this.pointerX;
	    		this.lastY = this.pointerY;	    			    	    		
    		}
    	}
        return true;
    }
    
    /**
     * Hit box: the image width plus 5 px of slack on each side, from 4 px above the drawn image
     * top down to the bottom edge of the screen.
     */
    private boolean isZoomInArea(int x, int y) {
    	return (x >= this.zoomInX - 5 && x <= this.zoomInX + 5 + this.img_zoom_in.getWidth() &&
    			y >= this.screenHeight - this.img_zoom_in.getHeight() + 3 && y <= screenHeight);
    }
    
    private boolean isZoomOutArea(int x, int y) {
    	return (x >= this.zoomOutX - 5 && x <= this.zoomOutX + 5 + this.img_zoom_out.getWidth() &&
    			y >= this.screenHeight - this.img_zoom_out.getHeight() + 3 && y <= screenHeight);    	
    }
    
    /**
     * Zooms in only while below 10 px/m. Scaling xOffset by the same factor keeps the distance
     * shown at the left axis unchanged, since it equals -xOffset/pixelsPerMeterX.
     */
    private void zoomIn() {
    	if (this.pixelsPerMeterX < 10) {
	    	this.pixelsPerMeterX *= this.zoomFactor;
	    	this.xOffset *= this.zoomFactor;
    	}
    }
    
    /**
     * Zooms out only while above 0.001 px/m, scaling xOffset the same way so the left-edge
     * distance stays put.
     */
    private void zoomOut() {
    	if (this.pixelsPerMeterX > 0.001) {
			this.pixelsPerMeterX /= this.zoomFactor;
			this.xOffset /= this.zoomFactor;
		}
    }
    
    /**
     * Locks the whole surface; lockCanvas gives null when the surface is not ready, and that frame
     * is skipped. The canvas is posted only when it was locked.
     */
    private void repaint() {
    	Canvas c = null;
        SurfaceHolder surfaceHolder = null;
        try {        	
        	surfaceHolder = getHolder();
            c = surfaceHolder.lockCanvas(null);
            if (c == null)
                return;
            synchronized (surfaceHolder) {            	
                onDraw(c);
            }
        }
        finally {
            if (c != null)
            	surfaceHolder.unlockCanvasAndPost(c);
        }
    }
    
    /**
     * Drawing loop that runs from surfaceCreated until dispose clears its flag.
     */
    class PanelThread extends Thread {
        private volatile boolean _run = false;
        int counter = 0;
        
        public PanelThread() {
        }

        public void setThreadRunning(boolean run) {
            this._run = run;            
        }
        
        @Override
        public void run() {                            	
            // On each tick it draws a frame, sleeps 20 ms, then updates the fling and any held
            // zoom while holding locker.
            while(this._run) {                
            	repaint();
      		
            	try {
	                Thread.sleep(20);           	               	                
            	} 
            	catch (InterruptedException e) {
	            	e.printStackTrace();
	            } 
	            
            	synchronized (locker) {
            	if (scrollSpeed != 0) {
            		// The speed is multiplied by the current scale, so a fling covers fewer pixels
            		// when zoomed out. Dividing by 1.1 each tick leaves about 39% of the speed
            		// after 10 ticks.
            		double offsetX = ViewAreaGraphs.this.scrollSpeed * ViewAreaGraphs.this.pixelsPerMeterX;
            		if (ViewAreaGraphs.this.isGraphOutside || (ViewAreaGraphs.this.xOffset < 0 && offsetX > 0)) {
		    			ViewAreaGraphs.this.xOffset += (offsetX);
		            }
	            	if (ViewAreaGraphs.this.xOffset > 0) {
	            		ViewAreaGraphs.this.xOffset = 0;
	            	}
	            	ViewAreaGraphs.this.scrollSpeed /= 1.1;
            	}
            	
            	// A held button zooms on every tick from the fifth tick on, after the first step
            	// made on press.
            	if (ViewAreaGraphs.this.isZoomInPressed) {
            		ViewAreaGraphs.this.repeatZoomStartCounter++;
            		if (ViewAreaGraphs.this.repeatZoomStartCounter >= 5)
            			zoomIn();
            	} else if (ViewAreaGraphs.this.isZoomOutPressed) {
            		ViewAreaGraphs.this.repeatZoomStartCounter++;
            		if (ViewAreaGraphs.this.repeatZoomStartCounter >= 5)
            			zoomOut();
            	}
            	}
            }
        }
    }
}

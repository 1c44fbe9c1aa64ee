/*
 * Draws a recorded area as a filled polygon on a SurfaceView, with marker flags, an info panel, a
 * compass needle, a scale bar and zoom and refresh buttons. setAreaData turns the area's
 * latitude/longitude points into meter offsets from the last recorded location. onDraw scales
 * these by pixelsPerMeter, shifts them by the pan offsets and rotates them around the area's
 * center of mass. A PanelThread started in surfaceCreated repaints about every 35 ms. On each tick
 * it eases currentAngle toward the device heading, computes magnetic declination once, and repeats
 * zooming while a zoom button is held. Touch handling runs on the UI thread and shares the
 * offsets, the scale and the pressed flags with that thread, guarding the geometry with locker.
 */
package com.brireRia;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * The surface callbacks control the render thread's life: it starts when the surface is created
 * and is stopped and joined when the surface is destroyed.
 */
public class ViewArea extends SurfaceView implements SurfaceHolder.Callback{
	
	/**
	 * Source of sensor values, the last known location and resources; it is read from both the UI
	 * thread and the render thread.
	 */
	private DisplayAreaActivity activity = null;
	/**
	 * Pan offsets in pixels, added to the screen center to place the last recorded location;
	 * resetOffsets sets them so the center of mass sits at the screen center.
	 */
	private float xOffset = 0.0f;
	private float yOffset = 0.0f;
	/**
	 * Each zoomIn multiplies pixelsPerMeter by this value and each zoomOut divides by it.
	 */
	private float zoomFactor = 1.2f;
	private PanelThread panelThread;
	/**
	 * Held by setAreaData, onDraw, the pinch and tap handlers and the render thread's auto-repeat
	 * zoom, so a frame never sees half-updated offsets or scale.
	 */
	private Object locker = new Object();
	/**
	 * Current scale; setAreaData derives it from the perimeter and the zoom methods keep it
	 * between 0.00001 and about 50.
	 */
	private double pixelsPerMeter = 3.0d;
	
	public AreaData areaData = null;
	/**
	 * One meter offset for each area location except the last, measured from the last location: x
	 * grows eastward and y grows southward, matching screen coordinates.
	 */
	public ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();
	/**
	 * Same frame as pointOffsets; index i matches areaData.markerPoints index i, which drawPoligon
	 * relies on when it looks up marker data.
	 */
	public ArrayList<LogicPoint> markerOffsets = new ArrayList<LogicPoint>();
	
	private int drawPointCounter = 0;
	/**
	 * Meter coordinates, in the pointOffsets frame, used as the rotation pivot and for centering
	 * the view.
	 */
	private LogicPoint centerOfMass = new LogicPoint();
	
	public boolean autoRotate = true;
	/**
	 * X positions of the zoom buttons; initScreenParameters recomputes them scaled by density.
	 */
	private int zoomOutX = 70;
	private int zoomInX = 140;
	
	/**
	 * -1 means the surface size is not known yet; onDraw then falls back to the view's own size.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;
	private volatile Location location = null;
	/**
	 * Declination is computed once, by the render thread, from the first known location; until
	 * then it stays 0.
	 */
	private volatile boolean isDeclinationCalculated = false;
	private volatile float declination = 0.0f;
	
	/**
	 * Height of the dark top panel, sized in initScreenParameters to fit four lines of text.
	 */
	private float upperMenuHeight = -1;
	private float density = 1.0f;
	
	/**
	 * Text sizes in density-independent units: the first for the three info lines, the second for
	 * the area name.
	 */
	private int areaDataSize1 = 15;
	private int areaDataSize2 = 18;
	
	private Paint paintLocationName;
	private Paint paintLocationInfo;
	private Paint paintStrokeCircle;
	private Paint paintPolygon;
	private Paint paintPolygon2;
	private Paint dp_paint2;
	private Paint dp_paint3;
	private Paint dp_paint4;
	private Paint dp_paint5;
	private Paint dp_paint6;
	private Paint dp_paintZoomScale;
	private Paint dp_paint8;
	private Paint dp_paint_Zoom;
	private Paint dp_paint_Refresh;
	private Paint dp_paintUpperPanelBackground;
	
	private Bitmap img_zoom_in;
	private Bitmap img_zoom_out;
	private Bitmap img_Refresh;
	private Bitmap img_Flag;
	private Bitmap img_Captured;
	
	/**
	 * Map rotation in radians, which the render thread moves in small steps toward the heading; it
	 * is not normalized and may drift past ±2π.
	 */
	private double currentAngle = 0.0d;
	
	/**
	 * Touch state is written on the UI thread and read by the render thread while drawing, hence
	 * volatile.
	 */
	private volatile boolean isScreenPressed = false;
	private volatile int pointerX;
	private volatile int pointerY;
	private volatile int lastX = -1;
	private volatile int lastY = -1;
	private volatile boolean isZoomInPressed = false;
	private volatile boolean isZoomOutPressed = false;
	private volatile boolean isRefreshPressed = false;
	
	private volatile int numberOfPointers = 0;
	/**
	 * Holds the coordinates of up to ten touch pointers from the latest event; only the first two
	 * are used, for pinch zoom.
	 */
	private PointF[] pointers = new PointF[10];
	/**
	 * MotionEvent multi-pointer accessors, resolved by reflection on the first touch event.
	 */
	private Method methodGetX;
	private Method methodGetY;
	private Method methodGetPointerCount;
	private final static Class[] pointerSignature = new Class[] { int.class };
	private final static Class[] pointerSignature2 = new Class[0];
	private Object[] pointerArgs = new Object[1];
	private Object[] pointerArgs2 = new Object[0];
	private boolean isMultyTouchEnambled = false;
	/**
	 * Finger distance at the last pinch step; 0 means no pinch baseline yet.
	 */
	private float lastZoomPitchDistance = 0.0f;
	
	/**
	 * Counts render ticks while a zoom button is held; auto-repeat zooming starts once it reaches
	 * 5.
	 */
	private int repeatZoomStartCounter = 0;
	
	public ViewArea(DisplayAreaActivity activity) {
		super(activity);
		getHolder().addCallback(this);
				
		this.activity = activity;
		
		density = getResources().getDisplayMetrics().density;
		// Density is clamped to at least 1, so low-density screens keep the full pixel sizes of
		// text and shapes.
		if (density < 1) {
			density = 1.0f;
		}
		
		img_zoom_in = BitmapFactory.decodeResource(getResources(), R.drawable.btn_plus_default);
		img_zoom_out = BitmapFactory.decodeResource(getResources(), R.drawable.btn_minus_default);
		img_Refresh = BitmapFactory.decodeResource(getResources(), R.drawable.refresh);
		img_Flag = BitmapFactory.decodeResource(getResources(), R.drawable.red_flag);
		img_Captured = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_camera);
		// The refresh icon is enlarged by a factor of 1.2; its size also defines the refresh hit
		// area.
		img_Refresh = Utility.resizeImage(img_Refresh, 1.2f);
	}
	
	/**
	 * A null argument is ignored. With no locations, only pointOffsets is cleared and the data
	 * stored, and the method returns before markers, center of mass and scale are recomputed.
	 */
	public void setAreaData(AreaData areaData) {
		synchronized(locker) {
		if (areaData != null) {
			pointOffsets.clear();
			
			int lpSize = areaData.areaLocations.size();
			if (lpSize == 0) { 
				this.areaData = areaData;
				return;
			}
			
			// The last recorded location is the origin (0,0) of the meter frame, so the loop below
			// skips it.
			double latLast = areaData.areaLocations.get(lpSize-1).latitude;
			double lonLast = areaData.areaLocations.get(lpSize-1).longitude;
			
			double latRef;
			double lonRef;
			
			for (int i=0; i<lpSize-1; i++) {
				LogicPoint lp = new LogicPoint();  //points of offset from last point.
				latRef = areaData.areaLocations.get(i).latitude;
				lonRef = areaData.areaLocations.get(i).longitude;
				// The east-west distance is measured along the origin's latitude, changing only
				// the longitude. For example, a point 10 m east and 5 m north of the origin
				// becomes (10, -5).
				double xDiff = Utility.GetDistanceBetweenPoints(latLast, lonLast, 0, latLast, lonRef, 0);
				if (lonRef < lonLast) {
					xDiff = xDiff * (-1);
				}
				
				// The north-south distance is measured along the origin's longitude. It is negated
				// for points further north, so north points up on screen.
				double yDiff = Utility.GetDistanceBetweenPoints(latLast, lonLast, 0, latRef, lonLast, 0);
				if (latRef > latLast) {
					yDiff = yDiff * (-1);
				}
				
				lp.setX(xDiff);
				lp.setY(yDiff);
				
				pointOffsets.add(lp);
			}
			
			markerOffsets.clear();
			int mSize = areaData.markerPoints.size();
			for (int i=0; i<mSize; i++) {
				LogicPoint lp = new LogicPoint();  //points of offset from last point.
				latRef = areaData.markerPoints.get(i).latitude;
				lonRef = areaData.markerPoints.get(i).longitude;
				double xDiff = Utility.GetDistanceBetweenPoints(latLast, lonLast, 0, latLast, lonRef, 0);
				if (lonRef < lonLast) {
					xDiff = xDiff * (-1);
				}
				
				double yDiff = Utility.GetDistanceBetweenPoints(latLast, lonLast, 0, latRef, lonLast, 0);
				if (latRef > latLast) {
					yDiff = yDiff * (-1);
				}
				
				lp.setX(xDiff);
				lp.setY(yDiff);
				
				markerOffsets.add(lp);
			}
			
			// center of mass is used to place the area in the center of the view
			int numOfPointOffsets = pointOffsets.size();  //last point offset is not taken for offsets. It is the same with the first.
			// With fewer than two offsets, the center of mass keeps its previous value. The list
			// is closed by adding the origin at both ends, since the origin is itself a polygon
			// vertex.
			if (numOfPointOffsets > 1) {
				ArrayList<LogicPoint> points = new ArrayList<>();
				points.add(new LogicPoint(0d, 0d, 0d));  //starting point
				for (int i=0; i<numOfPointOffsets; i++) {
	            	  double xS = pointOffsets.get(i).getX(); 
	            	  double yS = pointOffsets.get(i).getY(); 
	            	  LogicPoint p = new LogicPoint(xS, yS, 0d);
	            	  points.add(p);
	              }
				points.add(new LogicPoint(0d, 0d, 0d));  //ending point
				
				centerOfMass = Utility.calculateCenterOfMass(points);				
			}
			
			if (areaData.perimeter == 0) {    //failsafe in case perimeter has not been calculated
				areaData.perimeter = (float)Utility.calculateAreaPerimeter(areaData.areaLocations);
			}
			// Sets the scale so the perimeter would span about 500 density pixels. For example, a
			// 2000 m perimeter at density 2 gives 0.5 px/m; very long perimeters are clamped at
			// 0.0001.
			this.pixelsPerMeter = (500.0f * density) / areaData.perimeter;
			
			if (this.pixelsPerMeter < 0.0001d) {
				this.pixelsPerMeter = 0.0001d;
			}
			
			// Must run after centerOfMass and pixelsPerMeter are updated, because it derives the
			// offsets from both.
			resetOffsets();
			
			this.areaData = areaData;
		}
		
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		initScreenParameters(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		density = getResources().getDisplayMetrics().density;
		if (density < 1) {
			density = 1.0f;
		}
		// Paints are created before the thread starts, because the thread's first repaint uses
		// them.
		initPaintings();
		panelThread = new PanelThread();
		panelThread.setThreadRunning(true);
		panelThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		dispose();
	}
	
	/**
	 * Clears the run flag and then joins the thread, retrying after any interruption, so no frame
	 * is drawn onto the surface after this returns.
	 */
	public void dispose() {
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
	
	private void initScreenParameters(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		
		Paint p1 = new Paint();
		p1.setTextSize(density * areaDataSize1);
		
		Paint p2 = new Paint();
		p2.setTextSize(density * areaDataSize2);
		
		// Three lines of small text plus one large line plus 12 dp of padding. At density 2 this
		// gives 30*3 + 36 + 24 = 150 px.
		upperMenuHeight = p1.getTextSize() * 3.0f + p2.getTextSize() + 12 * density;
		
		zoomOutX = (int)(70 * density);
		zoomInX = (int)(140 * density);		
	}
	
	private void initPaintings() {
		dp_paintUpperPanelBackground = new Paint();
		dp_paintUpperPanelBackground.setColor(Color.argb(230, 1, 1, 1));
		dp_paintUpperPanelBackground.setStyle(Paint.Style.FILL);
		
		dp_paint2 = new Paint();
		dp_paint2.setColor(Color.argb(255, 220, 255, 240));
		dp_paint2.setAntiAlias(true);
		
		dp_paint3 = new Paint();
		dp_paint3.setAntiAlias(true);
		dp_paint3.setColor(Color.argb(255, 250, 80, 50));   //reddish color
		
		dp_paint4 = new Paint();
		dp_paint4.setAntiAlias(true);
		dp_paint4.setColor(Color.argb(255, 50, 80, 250));   //bluish color
		
		dp_paint5 = new Paint();
		dp_paint5.setColor(Color.argb(255, 255, 255, 255));
		dp_paint5.setTextSize(areaDataSize1 * density);
		dp_paint5.setAntiAlias(true);
		
		dp_paint6 = new Paint();
		dp_paint6.setColor(Color.argb(255, 255, 255, 115));
		dp_paint6.setTextSize(areaDataSize2 * density);
		dp_paint6.setAntiAlias(true);
		
		dp_paintZoomScale = new Paint();
		dp_paintZoomScale.setColor(Color.argb(255, 0, 0, 0));   //black
		dp_paintZoomScale.setTextSize(11 * density);
		dp_paintZoomScale.setAntiAlias(true);
		
		dp_paint8 = new Paint();
		dp_paint8.setColor(Color.argb(210, 20, 20, 20));
		dp_paint8.setStyle(Paint.Style.FILL);		
		
		dp_paint_Zoom = new Paint();
		dp_paint_Zoom.setColor(Color.argb(180, 255, 255, 255));
		
		dp_paint_Refresh = new Paint();
		dp_paint_Refresh.setColor(Color.argb(220, 255, 255, 255));		
		
		paintPolygon = new Paint();
		paintPolygon.setColor(Color.argb(170, 20, 180, 20));
		paintPolygon.setStyle(Paint.Style.FILL);
		paintPolygon.setAntiAlias(true);   
		
		paintPolygon2 = new Paint();
		paintPolygon2.setColor(Color.argb(170, 0, 0, 0));
		paintPolygon2.setStyle(Paint.Style.STROKE);
		paintPolygon2.setAntiAlias(true);
		paintPolygon2.setStrokeWidth(2f * density);
		
		paintStrokeCircle = new Paint();
		paintStrokeCircle.setColor(Color.rgb(55, 55, 55));
		paintStrokeCircle.setStyle(Paint.Style.STROKE);
		paintStrokeCircle.setAntiAlias(true);
		
		paintLocationName = new Paint();
		paintLocationName.setColor(Color.rgb(255, 255, 255));
		paintLocationName.setAntiAlias(true);
		paintLocationName.setTextSize(11 * density);
		
		paintLocationInfo = new Paint();
		paintLocationInfo.setColor(Color.rgb(255, 255, 255));
		paintLocationInfo.setAntiAlias(true);
		paintLocationInfo.setTextSize(14 * density);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// Covers a frame drawn before surfaceChanged has given the size.
		if (screenWidth == -1) {  //safe measure
			initScreenParameters(getWidth(), getHeight());
		}
		
		canvas.drawColor(Color.WHITE);
		
		// The polygon is drawn before the panel so the panel covers it. Any exception is swallowed
		// so the canvas is still posted by repaint.
		synchronized(locker) {
			try {
			drawPoligon(canvas);			
			drawParameters(canvas);
			} catch (Exception err) {}
		}
	}
	
	private void drawParameters(Canvas canvas) {
		canvas.drawRect(0, 0, screenWidth, upperMenuHeight, dp_paintUpperPanelBackground);
		
		float currentY;
		//upper panel - texts
		if (areaData != null) {
			currentY = (int)(dp_paint6.getTextSize() + 1 * density);
			canvas.drawText("Area name: " + areaData.areaName, 3, currentY, dp_paint6);
			currentY += (int)(dp_paint5.getTextSize() + 2 * density);
			// Surfaces below 100000 m2 are shown in whole square meters; larger ones in km2 with
			// three decimals, so 2500000 m2 shows as 2.5 km2.
			if (areaData.surface < 100000) {
				canvas.drawText("Surface: " +  (int)areaData.surface + " m2", 3, currentY, dp_paint5);
			} else {
				double surface = Utility.roundThreeDecimals(areaData.surface/1000000.0d);
				
				canvas.drawText("Surface: " +  surface + " km2", 3, currentY, dp_paint5);
			}
			
			currentY += (int)(dp_paint5.getTextSize() + 2 * density);
			// Below 1000 m the perimeter is shown in whole meters; otherwise in km with two
			// decimals, so 1534 m shows as 1.53 km.
			if (areaData.perimeter < 1000) {
				canvas.drawText("Perimeter: " +  (int)areaData.perimeter + " m", 3, currentY, dp_paint5);
			} else {
				double dist = Utility.roundTwoDecimals(areaData.perimeter/1000.0d);
				canvas.drawText("Perimeter: " +  dist + " km", 3, currentY, dp_paint5);
			}
			
			currentY += (int)(dp_paint5.getTextSize() + 2 * density);
			// The time is taken as epoch milliseconds; zero or negative shows a dash.
			if (areaData.date_timeRecorded > 0) {
				Date date = new Date(areaData.date_timeRecorded);
				canvas.drawText("Recorded: " +  date.toGMTString(), 3, currentY, dp_paint5);
			} else {
				canvas.drawText("Recorded: -", 3, currentY, dp_paint5);
			}			
		}
		
		
		//upper panel  - compas
		double rad = 0;
		// The heading is the first sensor value in degrees plus the declination, plus 90° in
		// landscape. Without sensor values the needle stays unrotated.
		float[] sValues = activity.getSensorValues();
		if (sValues != null) {
			rad = sValues[0] * Math.PI / 180.0d;
			rad += declination*Math.PI/180.0d;	
			
			int orientation = activity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rad += Math.PI/2.0d;
			}    	
		}
		
		// The compass sits 30 dp below the top panel, so it moves down when the panel height
		// changes.
		float cX = 22 * density;
		float cY1 = upperMenuHeight + 30 * density;
		
		//rotating triangle
		float compasWidth = 5 * density;
		float compasHeight = 20 * density;
		float t1_x1 = cX;
		float t1_y1 = cY1 - compasHeight;
		float t1_x2 = cX - compasWidth;
		float t1_y2 = cY1;
		float t1_x3 = cX + compasWidth;
		float t1_y3 = cY1;		
		float t2_x1 = cX - compasWidth;
		float t2_y1 = cY1;
		float t2_x2 = cX;
		float t2_y2 = cY1 + compasHeight;
		float t2_x3 = cX + compasWidth;
		float t2_y3 = cY1;	

		canvas.save();		
		// The canvas is rotated by the negative heading around the compass center, turning the red
		// upper triangle and the blue lower one together. The save/restore pair keeps the rotation
		// from affecting later drawing.
		canvas.rotate(-(float)(rad * 180.0d/Math.PI), cX, cY1);
		
		Path path = new Path();
		path.moveTo(t1_x1, t1_y1); 
		path.lineTo(t1_x2, t1_y2);
		path.lineTo(t1_x3, t1_y3); 
		path.close();
		canvas.drawPath(path, dp_paint3);
		
		path = new Path();
		path.moveTo(t2_x1, t2_y1); 
		path.lineTo(t2_x2, t2_y2);
		path.lineTo(t2_x3, t2_y3); 
		path.close();
		canvas.drawPath(path, dp_paint4);
		
		canvas.restore();
		
		// The scale bar is 45 dp long at the bottom left, with short end ticks.
		float legendWidth = 45 * density;
		float x1 = 5;
		float y1 = screenHeight - 10 * density;
		float x2 = x1 + legendWidth;
		float y2 = y1;
		float diffYTemp = 2 * density;
		canvas.drawLine(x1, y1, x2, y2, dp_paintZoomScale);
		canvas.drawLine(x1, y1, x1, y1-diffYTemp, dp_paintZoomScale);
		canvas.drawLine(x2, y2, x2, y2-diffYTemp, dp_paintZoomScale);
		
		//scale text
		double meterPerPixel = 1d/pixelsPerMeter;
		// The label is the distance the bar covers. At density 2 and 0.5 px/m, the 90 px bar shows
		// 180 m; from 1000 m upward it is shown in km with two decimals.
		double meters = meterPerPixel * legendWidth;
		
		if (meters < 1000) {
			canvas.drawText(((int)meters) + " m", 7, screenHeight - 14 * density, dp_paintZoomScale);
		} else {
			double dist = Utility.roundTwoDecimals(meters/1000.0d);
			canvas.drawText(dist + " km", 7, screenHeight - 14 * density, dp_paintZoomScale);
		}
		
		
		//zoom buttons
	    if (isZoomOutPressed) {
	    	// A pressed button is drawn with no paint, at full opacity; otherwise the
	    	// half-transparent white paint makes it look idle.
	    	canvas.drawBitmap(img_zoom_out, zoomOutX, screenHeight - img_zoom_out.getHeight() - 10, null);     
	    } else {
	    	canvas.drawBitmap(img_zoom_out, zoomOutX, screenHeight - img_zoom_out.getHeight() - 10, dp_paint_Zoom);
	    }
	    
	    if (isZoomInPressed) {
	    	canvas.drawBitmap(img_zoom_in, zoomInX, screenHeight - img_zoom_in.getHeight() - 10, null);      
	    } else {
	    	canvas.drawBitmap(img_zoom_in, zoomInX, screenHeight - img_zoom_in.getHeight() - 10, dp_paint_Zoom);
	    }
	    
	    int offset = (int)(10 * density);
	    if (isRefreshPressed) {
	    	canvas.drawBitmap(img_Refresh, 
			    		screenWidth - img_Refresh.getWidth() - offset,
			    		screenHeight - img_Refresh.getHeight() - offset, 
					    null);
	    } else {
	    	canvas.drawBitmap(img_Refresh, 
	    		screenWidth - img_Refresh.getWidth() - offset,
	    		screenHeight - img_Refresh.getHeight() - offset, 
			    dp_paint_Refresh);
	    }
	}
	
	private void drawPoligon(Canvas canvas) {
		if (areaData != null) {
			// The origin (last recorded location) sits at the screen center plus the pan offsets;
			// every vertex and marker is placed relative to it.
			int centerXDisplay = screenWidth/2;
			int centerYDisplay = screenHeight/2;
		    double xC = xOffset + centerXDisplay;  
		    double yC = yOffset + centerYDisplay;
	    	double x1;
			double x2;
			double y1;
			double y2;
			float currentLength = 0.0f;
			int pointsCounter = 0;
	    
	    
		    int numOfPointOffsets = pointOffsets.size();  //last point offset is not taken for offsets. It is the same with the first.
	    
			double cosinusResult;
	    	double sinusResult;
			double tempX;
			x1 = xC;
			y1 = yC;
	    
		    double xCArea = xC;
		    double yCArea = yC;
		    //this is to apply rotation on center
		    double centerX_Area = centerXDisplay + (xOffset + centerOfMass.getX() * pixelsPerMeter);
		    double centerY_Area = centerYDisplay + (yOffset + centerOfMass.getY() * pixelsPerMeter); 
		    Path path = new Path();
		    
		    // Rotation by -currentAngle applies the standard 2D formula to each point. tempX keeps
		    // the unrotated x because x is overwritten before y is computed.
		    cosinusResult = Math.cos(-currentAngle);
			sinusResult = Math.sin(-currentAngle);
			
			float firstRotatedX = 0;
			float firstRotatedY = 0;
			// position of the start flag
			double startX = xC;
			double startY = yC;
		    
			if (autoRotate) {
				tempX = x1;   // rotate around the center of the area
				x1 = (float) ((x1 - centerX_Area) * cosinusResult + centerX_Area - (y1 - centerY_Area) * sinusResult);
	    		y1 = (float) ((tempX - centerX_Area) * sinusResult + centerY_Area + (y1 - centerY_Area) * cosinusResult);
			}
					
			// The path starts at the origin, which is the last recorded location.
			path.moveTo((float) x1, (float) y1);
			path.lineTo((float) x1, (float) y1);
	
			firstRotatedX = (float)x1;
			firstRotatedY = (float)y1;
			
			LogicPoint lp;
			double xRes;
			double yRes;
			double xDiff;
			double yDiff;
			double diagonal;
			for (int i=numOfPointOffsets-1; i>=0; i--) { //reverse order, so that start position is the first point.
				lp = pointOffsets.get(i);
				xRes = lp.getX()*this.pixelsPerMeter;
				yRes = lp.getY()*this.pixelsPerMeter;
				// Distance is measured from the last kept vertex (xC, yC), which only advances
				// when a point is kept.
				x1 = xC;
				y1 = yC;
				x2 = xCArea + xRes;
				y2 = yCArea + yRes;
				
				xDiff = x2-x1;
				yDiff = y2-y1;
				diagonal = Math.sqrt(xDiff*xDiff + yDiff*yDiff);
				currentLength += diagonal;
				
				// Thins the outline: a point is skipped while the distance accumulated since the
				// last kept vertex stays under screenWidth/30 (36 px on a 1080 px screen). The
				// newest and oldest offsets are never skipped.
				if (currentLength < screenWidth/30) {
					if (i != 0 && i != numOfPointOffsets-1) { // it is important the last point to exist!
						continue;
					}
				}
				currentLength = 0.0f;
				
				pointsCounter++;
				xC = x2;
				yC = y2;
			    
		    	if (autoRotate) {
		    		tempX = x2;  // rotate around the center of the area
	    			x2 = (float) ((x2 - centerX_Area) * cosinusResult + centerX_Area - (y2 - centerY_Area) * sinusResult);
	    			y2 = (float) ((tempX - centerX_Area) * sinusResult + centerY_Area + (y2 - centerY_Area) * cosinusResult);
			    }
	
		    	// Index 0 is the first recorded location, so its rotated position gets the start
		    	// flag. With no offsets, the flag stays at the origin.
		    	if (i == 0) {
		    		startX = x2;
		    		startY = y2;
		    	}
				
		    	path.lineTo((float) x2, (float) y2);
			}
			// The fill closes the shape implicitly. The outline needs the explicit line back to
			// the first vertex before it is stroked.
			canvas.drawPath(path, paintPolygon);
						
			path.lineTo((float) firstRotatedX, (float) firstRotatedY);
			canvas.drawPath(path, paintPolygon2);
			
			//draw start position
			canvas.drawBitmap(img_Flag, (float) startX-5, (float) startY-img_Flag.getHeight(), null);
			drawSingleLineText(canvas, "Start", (float) startX , 
					(float) startY-img_Flag.getHeight()-7, paintLocationName, dp_paint8);		
	
			//draw icons only if visible
			int numOfMarkerOffsets = markerOffsets.size();
			boolean wasPressedMarker = false;
			LocationPointData lpdPressedMarker = null;
			double pressedMarkerX = 0;
			double pressedMarkerY = 0;
			for (int i=0; i<numOfMarkerOffsets; i++) {
				lp = markerOffsets.get(i);
				xRes = lp.getX()*this.pixelsPerMeter;
				yRes = lp.getY()*this.pixelsPerMeter;
	
				xC = xCArea + xRes;
				yC = yCArea + yRes;
			
				if (autoRotate) {
					tempX = xC;  // rotate around the center of the area
	    			xC = (float) ((xC - centerX_Area) * cosinusResult + centerX_Area - (yC - centerY_Area) * sinusResult);
	    			yC = (float) ((tempX - centerX_Area) * sinusResult + centerY_Area + (yC - centerY_Area) * cosinusResult);
			    }
				
				// Markers are placed in the same rotated frame as the polygon. They are skipped
				// when the check against the view size with the -25 margins fails.
				boolean isPointExistingInView = Utility.isPointInside(xC, yC, this.getWidth(), this.getHeight(), -25, -25, -25, -25);
			
				if (isPointExistingInView) {
					canvas.drawBitmap(img_Flag, (float) xC-5, (float) yC-img_Flag.getHeight(), null);
					LocationPointData lpd = areaData.markerPoints.get(i);
					
					boolean isMarkerPressed = false;
					// Only the first visible marker within 18 dp of the touch point counts as
					// pressed in a frame. Its details are drawn after the loop, so the box lies
					// above all other flags.
					if (!wasPressedMarker && this.isScreenPressed) {
						if (Math.abs(pointerX - xC) <= 18f * density && 
							Math.abs(pointerY - yC) <= 18f * density) {
							isMarkerPressed = true;
							wasPressedMarker = true;
							lpdPressedMarker = lpd;
							pressedMarkerX = xC;
							pressedMarkerY = yC;
						}
					} 
					
					if (!isMarkerPressed) {
						String locName = lpd.locationName;
						// Names longer than 16 characters are cut to 15 characters plus two dots,
						// keeping the label boxes short.
						if (locName.length() > 16) {
							locName = locName.substring(0, 15) + "..";
						}
						
						float rectHeight = paintLocationName.getTextSize()+7f;
						float rectWidth = paintLocationName.measureText(locName)+8;
						float rectY = (float)yC-img_Flag.getHeight()-5-paintLocationName.getTextSize();
						canvas.drawRect((float) xC-3, rectY, (float) ((float) xC-4+rectWidth), rectY+rectHeight, dp_paint8);
						canvas.drawText(locName, (float) xC, (float) (rectY+ paintLocationName.getTextSize())+2, paintLocationName);
						
						// A camera icon above the label shows that the marker has an image path.
						if (lpd.imagePath != null && lpd.imagePath.length() > 0) {
							canvas.drawBitmap(img_Captured, (float) xC-15, (float) rectY-img_Captured.getHeight() + 15, null);
						}
					}
				}
			}
	
			if (wasPressedMarker && lpdPressedMarker != null) {
				// The box height fits three lines plus 5 px of spacing each. Its width is the
				// widest of the three lines plus 8 px.
				float rectHeight = paintLocationInfo.getTextSize() * 3f + 3f*5;
				float rectWidth = 0;
				rectWidth = paintLocationInfo.measureText("Name: " + lpdPressedMarker.locationName);
				String strHeight = "Altitude: " + (int)lpdPressedMarker.height + " m";
				rectWidth = Math.max(rectWidth, paintLocationInfo.measureText(strHeight));
				double dist = lpdPressedMarker.dist_from_start; 
				String strFromStart;
				// Distances below 1000 m are shown in whole meters; otherwise in km with two
				// decimals.
				if (lpdPressedMarker.dist_from_start < 1000) {
					strFromStart = "From start: " + (int)dist + " m";
				}else {
					dist = Utility.roundTwoDecimals(dist/1000.0d);
					strFromStart = "From start: " + dist + " km";
				}
				rectWidth = Math.max(rectWidth, paintLocationInfo.measureText(strFromStart)) + 8;
				float rectY = (float)pressedMarkerY-img_Flag.getHeight() - 10 * density - paintLocationInfo.getTextSize() * 3f;
				
				canvas.drawRect((float) pressedMarkerX-3, rectY, (float) ((float) pressedMarkerX-3+rectWidth), rectY+rectHeight, dp_paint8);
				canvas.drawText("Name: " + lpdPressedMarker.locationName, (float) pressedMarkerX, (float) (rectY+ paintLocationInfo.getTextSize())+3, paintLocationInfo);
				canvas.drawText(strHeight, (float) pressedMarkerX, (float) (rectY+ 2 * paintLocationInfo.getTextSize())+6, paintLocationInfo);
				// The distance line is left out when the distance is zero or less.
				if (dist > 0) {
					canvas.drawText(strFromStart, (float) pressedMarkerX, (float) (rectY+ 3 * paintLocationInfo.getTextSize())+9, paintLocationInfo);
				}
				
				if (lpdPressedMarker.tmpImage != null) {
					canvas.drawBitmap(lpdPressedMarker.tmpImage, (float) pressedMarkerX-5, (float) rectY-lpdPressedMarker.tmpImage.getHeight()-2, null);
				}
			}
		}
	}
	
	private void drawSingleLineText(Canvas canvas, String text, float x, float y,
			Paint paintText, Paint paintBackground) {
		// The background rectangle extends 4 dp left of the text, and its top is one text height
		// plus 2 dp above the baseline, moved down 1 px.
		float rectHeight = paintText.getTextSize()+6*density;
		float rectWidth = paintText.measureText(text)+8*density;
		float rectX = x-4*density;
		float rectY = y - paintText.getTextSize() - 2 * density;
		rectY+=1;
		paintBackground.setShader(new LinearGradient(x-4, rectY, x-4, rectY+rectHeight, 
				Color.argb(255, 0, 0, 0), Color.argb(255, 80, 80, 80), Shader.TileMode.MIRROR));
		canvas.drawRect(rectX, rectY, rectX+rectWidth, rectY+rectHeight, paintBackground);
		canvas.drawText(text, x, y, paintText);
		// The shader is cleared because the background paint is shared with the flat marker label
		// boxes.
		paintBackground.setShader(null);
	}
	
	/**
	 * Puts the center of mass at the screen center. For a center of mass at (100, -40) m and 0.5
	 * px/m, the offsets become (-50, 20).
	 */
	public void resetOffsets() {
		xOffset = 0.0f;
		yOffset = 0.0f;
		xOffset -= centerOfMass.getX() * pixelsPerMeter;
		yOffset -= centerOfMass.getY() * pixelsPerMeter;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// MotionEvent multi-touch methods are looked up by reflection to support older API levels
		if (methodGetX == null || methodGetY == null || methodGetPointerCount == null) {
			// Lookup is retried on each event while any method is still missing.
			isMultyTouchEnambled = true;
			try {
			    methodGetX = event.getClass().getMethod("getX", pointerSignature);
			    methodGetY = event.getClass().getMethod("getY", pointerSignature);
			    methodGetPointerCount = event.getClass().getMethod("getPointerCount", pointerSignature2);
			} catch (NoSuchMethodException nsme) {
			    methodGetX = null;
			    methodGetY = null;
			    methodGetPointerCount = null;
			}
		}
		
		if (methodGetX != null && methodGetY != null && methodGetPointerCount != null) {
			try {
				int pointerCount = (Integer) methodGetPointerCount.invoke(event, pointerArgs2);
			    numberOfPointers = pointerCount;
	
			    for (int i = 0; i < pointerCount; ++i) {
			        pointerArgs[0] = i;
			        float pointerX = (Float) methodGetX.invoke(event, pointerArgs);
			        float pointerY = (Float) methodGetY.invoke(event, pointerArgs);
			
			        PointF point = new PointF(pointerX, pointerY);
			        pointers[i] = point;
			    }
			
			    // The first pointer also becomes the tap/pan position.
			    if (numberOfPointers > 0) {
			    	pointerX = (int) (pointers[0].x);
		        	pointerY = (int) (pointers[0].y);
			    }
			} catch (InvocationTargetException ite) {
			    Log.w("GPS explorer", "Unable to invoke motion event methods", ite);
			} catch (IllegalAccessException iae) {
			    Log.w("GPS explorer", "Unable to invoke motion event methods", iae);
			} catch (Exception e) {
				Log.w("GPS explorer", "Unable to invoke motion event methods", e);
			}
		} else {
			// Without the reflected methods, the event is treated as a single pointer.
			numberOfPointers = 1;
			PointF point = new PointF(event.getX(), event.getY());
	        pointers[0] = point;
	        pointerX = (int)event.getX();
	        pointerY = (int)event.getY();
		}
		
		// Pinch zoom: one zoom step is taken only after the finger distance has changed by more
		// than 9 dp from the baseline. The baseline then moves to the new distance; at density 2,
		// fingers going from 200 px to 219 px apart zoom in once. The first two-finger move only
		// records the baseline.
		if (event.getAction() == MotionEvent.ACTION_MOVE && isMultyTouchEnambled && numberOfPointers >= 2) {
			  float diffx = pointers[1].x - pointers[0].x;
		      float diffy = pointers[1].y - pointers[0].y;
		      float newDistance = (float) Math.sqrt(diffx * diffx + diffy * diffy);
		      
		      if (lastZoomPitchDistance != 0.0f) {
		    	  if (newDistance > lastZoomPitchDistance + 9.0f*density) {  //pitch bigger = zoom in
		    		  synchronized(locker) {
		    			  zoomIn();
		    		  }
		    		  lastZoomPitchDistance = newDistance;
		    	  } else if (newDistance < lastZoomPitchDistance - 9.0f*density) {
		    		  synchronized(locker) {
		    			  zoomOut();
		    		  }
		    		  lastZoomPitchDistance = newDistance;
		    	  }
		      } else {
		    	  lastZoomPitchDistance = newDistance;
		      }
		      
		      // Clearing the last position keeps panning from jumping when a finger is lifted
		      // after a pinch.
		      this.lastX = -1;
			  this.lastY = -1;
		} else {
			// Any non-pinch event drops the pinch baseline, so the next pinch starts fresh.
			lastZoomPitchDistance = 0.0f;
			synchronized(locker) {
			
			pointerX = (int)event.getX();
			pointerY = (int)event.getY();
			
			// A press on a zoom button zooms once right away and restarts the repeat counter; the
			// render thread repeats the zoom while the button is held. A press on refresh
			// recenters the area.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.isScreenPressed = true;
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
				
				if (isRefreshIconPressed(pointerX, pointerY)) {
					isRefreshPressed = true;
					resetOffsets();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				this.isScreenPressed = false;
				repeatZoomStartCounter = 0;
				isZoomInPressed = false;
				isZoomOutPressed = false;
				isRefreshPressed = false;
				
				lastX = -1;
				lastY = -1;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Sliding off a button releases it, which stops auto-repeat and lets the drag pan
				// the map.
				if (!isZoomOutArea(pointerX, pointerY)) {
					isZoomOutPressed = false;
		    	}
		    	if (!isZoomInArea(pointerX, pointerY)){
		    		isZoomInPressed = false;
		    	}
		    	// Panning moves the offsets by the pointer's change since the previous move event.
		    	// The first move after a press only records the position.
		    	if (lastX != -1 && !isZoomInPressed && !isZoomOutPressed && !isRefreshPressed) {
					int diffX = pointerX - lastX;
					int diffY = pointerY - lastY;
					
		    		this.xOffset += diffX;
					this.yOffset += diffY;
				}
				lastX = pointerX;
				lastY = pointerY;
			}
			
			}
		}
		
		// Returning true keeps the following move and up events of the gesture coming to this
		// view.
		return true; 
	}
	
	private boolean isRefreshIconPressed(int pointerX, int pointerY) {
		int offset = (int)(10 * density);
		// The hit area runs from the icon's top-left corner to 5 px short of the right and bottom
		// screen edges.
		return (pointerX >= screenWidth - img_Refresh.getWidth() - offset 
				&& pointerX <= screenWidth - 5 &&
				pointerY >= screenHeight - img_Refresh.getHeight() - offset 
				&& pointerY <= screenHeight - 5);
	}
	
	private boolean isZoomInArea(int pointerX, int pointerY) {
		// The hit area adds 5 px on each side of the bitmap. Vertically it reaches from 5 px above
		// the drawn bitmap, which sits 10 px above the bottom, to the bottom edge.
		return (pointerX >= zoomInX-5 && pointerX <= zoomInX+5+img_zoom_in.getWidth()
				&& pointerY >= screenHeight-img_zoom_in.getHeight()-15 && pointerY <= screenHeight);
	}
	
	private boolean isZoomOutArea(int pointerX, int pointerY) {
		return (pointerX >= zoomOutX-5 && pointerX <= zoomOutX+5+img_zoom_out.getWidth()
				&& pointerY >= screenHeight-img_zoom_out.getHeight()-15 && pointerY <= screenHeight);
	}
	
	/**
	 * Beyond scaling, the offsets grow by a factor between 1 and 1.2 that rises with |xOffset|:
	 * factor = 1 + 0.2(1 - e^(-11|xOffset|/width)). At xOffset 0 the factor is 1; at width/11 it
	 * is about 1.126. Both offsets use this factor, which depends on xOffset alone.
	 */
	private void zoomIn() {
		if (pixelsPerMeter < 50000d/1000d) {  //max 50 pixels per meter
			pixelsPerMeter *= (double)zoomFactor;
			float k = zoomFactor - 1;
			double factor = 1.0f + k - k * Math.pow(Math.E, -Math.abs((float)(11.0f*xOffset)/(float)screenWidth));
			xOffset *= factor;
			yOffset *= factor;
		}
	}
	
	/**
	 * Mirror of zoomIn with the constant 12; the offsets are divided by the factor so they shrink
	 * toward the center.
	 */
	private void zoomOut() {
		if (pixelsPerMeter > 1d/100000d) {  //min 0.00001 pixels per meter
			pixelsPerMeter /= (double)zoomFactor;
			float k = zoomFactor - 1;
			double factor = 1.0f + k - k * Math.pow(Math.E, -Math.abs((float)(12.0f*xOffset)/(float)screenWidth));
			xOffset /= factor;
			yOffset /= factor;
		}
	}
	
	private void repaint() {
		Canvas c = null;
		SurfaceHolder surfaceHolder = null; 
	    try {
	    	surfaceHolder = getHolder();
	    	// lockCanvas returns null while the surface is not ready, and that frame is skipped.
	    	// The finally block posts the canvas even if drawing throws.
	    	c = surfaceHolder.lockCanvas(null);
	    	if (c == null)
	    		return;
	    	synchronized (surfaceHolder) {
	    		onDraw(c);
	    	}
	    } finally {
			if (c != null) {
				surfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	
	class PanelThread extends Thread {
		/**
		 * Volatile so a stop requested from the UI thread is seen by the loop.
		 */
		private volatile boolean _run = false;

		public PanelThread() {
		}

		public void setThreadRunning(boolean run) {
			    _run = run;
		}

		@Override
		public void run() {
		try {
			// The location is read once when the thread starts. On failure it stays null, and
			// declination then stays 0.
			location = activity.getLastKnownLocation();
		} catch (Exception e) {
		}
		while (_run) {
			    
			    // Eases the rotation toward the heading: differences of 0.2 rad or less are
			    // ignored, giving a dead band. A difference above π is first unwrapped by 2π so
			    // the turn takes the short way. The step then grows with the distance: 0.02, 0.04,
			    // 0.1, 0.2 or 0.3 rad. For example, from 0.1 to a target of 6.2, currentAngle
			    // becomes 6.383, leaving 0.183, and steps 0.02 to 6.363.
			    if (autoRotate) {
			    	double angle = calculateCurrentAngle();
					if (angle != -1) {
							double diffAbs = Math.abs(currentAngle-angle);
							if (diffAbs > 0.2d) {   // absolute difference 
								if (diffAbs > Math.PI){
									if (angle > currentAngle) {
										currentAngle+=2*Math.PI;
									} else {
										currentAngle-=2*Math.PI; 
									}
									
									diffAbs = Math.abs(currentAngle-angle);									
								}
								
								if (diffAbs < Math.PI/10.0d) {
									if (currentAngle > angle) {								//this is point movement to target
										currentAngle-=0.02d;
									} else {
										currentAngle+=0.02d;
									}
								} else if (diffAbs >= Math.PI/10.0d && diffAbs < Math.PI/4.0d) {
									if (currentAngle > angle) {								//this is point movement to target
										currentAngle-=0.04d;
									} else {
										currentAngle+=0.04d;
									}
								} else if (diffAbs >= Math.PI/4.0d && diffAbs < Math.PI/2.0d) {
									if (currentAngle > angle) {								//this is point movement to target
										currentAngle-=0.1d;
									} else {
										currentAngle+=0.1d;
									}
								} else if (diffAbs >= Math.PI/2.0d && diffAbs < Math.PI) {
									if (currentAngle > angle) {								//this is point movement to target
										currentAngle-=0.2d;
									} else {
										currentAngle+=0.2d;
									}
								} else if (diffAbs >= Math.PI) {
									if (currentAngle > angle) {								//this is point movement to target
										currentAngle-=0.3d;
									} else {
										currentAngle+=0.3d;
									}
								}
								
							}
					} else {
						// -1 means no heading source, so the map is shown unrotated.
						currentAngle = 0;
					}
			    } else {
			    	currentAngle = 0;
			    }
			    
			    if (!isDeclinationCalculated && location != null) {
					//lat, lon, alt, time
					GeomagneticField gf = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), 
							(float)location.getAltitude(), location.getTime());
					declination = gf.getDeclination();
					isDeclinationCalculated = true;
			    }
			    
			    repaint();
			    
			    try {
					// The sleep paces the loop at no more than about 28 frames per second.
					Thread.sleep(35);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			    
				synchronized(locker) {
				// While a zoom button is held, the counter grows each tick; from the fifth tick
				// on, each tick zooms once more.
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
			    
			    drawPointCounter++;
			    if (drawPointCounter == 5) {
			    	drawPointCounter = 0;
			    }
			    
		}
		}
	}
	
	/**
	 * Returns the heading in radians. The sensor azimuth, corrected by declination and turned 90°
	 * in landscape, is used first. The GPS bearing is the fallback when there are no sensor values
	 * and the bearing is nonzero; otherwise the result is -1.
	 */
	private double calculateCurrentAngle() {
		float[] sValues = activity.getSensorValues();
		double tempAngle = -1;
		if (autoRotate && (sValues != null || (location != null && location.getBearing() != 0))) {
			if (sValues == null) {
				tempAngle = location.getBearing() * Math.PI / 180.0d;
			} else {
				tempAngle = sValues[0] * Math.PI / 180.0d;
				tempAngle +=(double)declination*Math.PI/180.0d;	
				
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					tempAngle += Math.PI/2.0d;
				}    	
			}
		}
		return tempAngle;
	}
	
}

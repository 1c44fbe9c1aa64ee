package com.brireRia;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import java.util.ArrayList;

public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener {

	private boolean isRecordMode = false;
	private byte recordingMode = (byte) 1; // 1-> Location 2 -> Route 3 -> Area
	private boolean isRouteDataDownloadingMode = false;
	private LocationPointData locationPoint_DownloadRouteStart = null;
	private LocationPointData locationPoint_DownloadRouteEnd = null;
	private GeoPoint gp1;
	private GeoPoint gp2 = null;
	private boolean _isUserLocationPressed = false;
	private Location location;
	private Paint dp_paint1;
	private Paint paintDistText;
	private Paint paintDistanceOnMap;
	private Paint dp_paint2;
	private Paint dp_paint9;
	private Paint paintLocationBack;
	private Paint paintYellow2;
	private Paint paintStrokeCircle;
	private Paint paintStartText;
	private Paint paintAccuracyCircle;
	private Paint paintAccuracyCircleStroke;
	private Paint paintWhite;
	private Paint paintWhite2;
	private Paint paintBlackStroke;
	private Bitmap img_Location_Indicator0;
	private Bitmap img_Location_Indicator1;
	private Bitmap img_Location_Indicator2;
	private Bitmap img_Location_Indicator3;
	private Bitmap img_Flag;
	private Paint paintCircle;
	private RouteData routeData = new RouteData();
	private AreaData areaData = new AreaData();
	private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
	private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();
	private int displayMode = 1; // 1-> route display mode, 2-> area display mode !!!
	private volatile boolean directUserTowardsRoute = false;
	private boolean isLocationSelected = false;
	private volatile LocationPointData selectedLocationPoint = null;
	private Object arrayLocker = new Object(); //used to make sure that modifications to the arrays will be done safe with no relatime interogation from another thread
	private float density = 1;
	private volatile int notificatorCounter = 0;
	private volatile boolean isScreenPressed = false;
	private long screenPressedStartTime = 0;
	private boolean wasMovingPointer2 = false;
	private volatile boolean paintTwoPointsExtra = false;
	private volatile int numberOfPointers = 0;
	private PointF[] pointers = new PointF[10];
	
	
	/**
	 * Overlay that paints every app layer on top of the map and then lets MyLocationOverlay draw
	 * last. The order of the steps in draw sets what covers what: route or area, then markers,
	 * then info bubbles, the user position, download flags, touch measurements and recording data.
	 */
	class MapOverlay extends MyLocationOverlay {
		private int displayWidth = -1;
		private int displayHeight = -1;
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			Projection projection = mapView.getProjection();
			// Cached on every frame because Utility.normaliseLine needs the current view size to
			// clip the measurement lines.
			displayWidth =  mapView.getWidth();
			displayHeight = mapView.getHeight();

			if (displayMode==1)
			{
			    // A failure in one layer is swallowed so the rest of the frame still gets drawn.
			    try {
			        drawRoute(canvas, projection, mapView, routeData);
			    } catch (Exception err) {

			    }
			}
			else if (displayMode==2)
			{
				try {
			        drawPolygon(canvas, projection, mapView, areaData);
			    } catch (Exception err) {

			    }
			}
			boolean wasLocationMarkerPressed = false;
			try {
				// Markers are read under arrayLocker because the point lists can be changed from
				// another thread while a frame is being drawn.
				synchronized (arrayLocker) {
					boolean wasPressed1 = drawLocations(canvas, projection, mapView,paintLocationBack,locationDataPointsToShow);
					boolean wasPressed2 = drawLocations(canvas, projection, mapView,paintYellow2,temporaryLocations);

					boolean wasPressed3 = false;
					if (displayMode==2)
					{
						wasPressed3 = drawLocations(canvas, projection, mapView,paintLocationBack,areaData.markerPoints);
					}
					
					boolean wasPressed4 = false;
					if (displayMode==1)
					{
						wasPressed4 = drawLocations(canvas, projection, mapView,paintLocationBack,routeData.markerPoints);
					}
					
					// If any marker was hit, the one-finger distance readout further down is
					// suppressed, so tapping a marker does not also start a measurement.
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
			
			Paint selectedLocationBackColor = paintLocationBack;
			// A selected point that belongs to temporaryLocations keeps the yellow backdrop, so it
			// matches how the temporary markers are drawn.
			if (isLocationSelected && selectedLocationPoint!=null && temporaryLocations.contains(selectedLocationPoint))
			{
				selectedLocationBackColor = paintYellow2;
			}
			paintSelectedLocation(canvas, projection, selectedLocationBackColor);

			if (displayMode==1)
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
						// Degrees are scaled to microdegrees for GeoPoint, and the cast truncates
						// toward zero, e.g. 46.5123456 becomes 46512345.
						GeoPoint gp = new GeoPoint((int)(routeData.routeLocations.get(0).latitude*1E6),(int)(routeData.routeLocations.get(0).longitude*1E6));
						projection.toPixels(gp, pt);

						Point pt2 = new Point();
						gp = new GeoPoint((int)(routeData.routeLocations.get(routeData.routeLocations.size()-1).latitude*1E6),(int)(routeData.routeLocations.get(routeData.routeLocations.size()-1).longitude*1E6));
						projection.toPixels(gp, pt2);
						
						// This writes a default name into routeData itself, not just into the
						// label, so the name stays set after this frame.
						if (routeData.routeName==null || routeData.routeName.length()==0)
						{
							routeData.routeName = "Route";
						}
						
						// The route info shows only when the first finger is within 19 dp of the
						// route start on both axes, e.g. 38 px each way at density 2.
						if (Math.abs(x1-pt.x)<=19*density && Math.abs(y1-pt.y)<=19*density)
						{
							drawRouteInfo(canvas, pt.x, pt.y-3, routeData);
						}
						
					}
				}	
			}
			else if (displayMode==2)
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
						// The area info is anchored at the first vertex. GeoPoint takes latitude
						// first, so y holds the latitude here.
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

			// Width is sized from a sample of the longest coordinate text plus 15 px. The
			// measurement boxes below use it as their minimum width, so all info boxes share a
			// left-aligned width.
			int menuRectWidth = (int) dp_paint2.measureText("Lat: 46:22:44.654987") + 15;
			// Room for five text lines plus 24 dp of padding, matching the five rows drawn in the
			// user location bubble.
			int menuRectHeight = (int) (dp_paint2.getTextSize() * 5 + 24 * density);

			if (location != null) {
				GeoPoint geoPointUser = new GeoPoint(
						(int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				Point screenPts = new Point();
				projection.toPixels(geoPointUser, screenPts);
				// metersToEquatorPixels uses the scale at the equator, so the accuracy circle is
				// only approximate at other latitudes.
				float accuracy = projection
						.metersToEquatorPixels((float) location.getAccuracy());
				canvas.drawCircle(screenPts.x, screenPts.y, accuracy,paintAccuracyCircle);
				canvas.drawCircle(screenPts.x, screenPts.y, accuracy,paintAccuracyCircleStroke);
				// The counter cycles 0..4 but there are four images, so both 3 and 4 show
				// img_Location_Indicator3.
				int val = notificatorCounter % 5;
				if (val == 0) {
					// Each indicator bitmap is centred on the fix by shifting it left and up by
					// half its size.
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
					// The bubble sits above the fix, leaving a 30 dp gap so the indicator stays
					// visible.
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
					// getSpeed is in m/s, and multiplying by 3.6 gives km/h, e.g. 10 m/s shows as
					// 36 km/h.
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
			
			if (isRouteDataDownloadingMode) {
					
				// One Point is reused for both flags. toPixels overwrites it before each use.
				Point screenPts = new Point();
				if (locationPoint_DownloadRouteStart!=null)
				{
					if (gp1!=null)
					{
						projection.toPixels(gp1, screenPts);
					
					canvas.drawCircle(screenPts.x, screenPts.y, 4 , paintStrokeCircle);
					// The flag bitmap stands with its bottom edge on the point, shifted 5 px left
					// so its pole lands on the marked spot.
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

				// While downloading, the route preview is hidden once the user is being directed
				// toward the route.
				if (routeData.routeLocations.size()>0 && !directUserTowardsRoute)
				{	
					drawRouteData(canvas);
				}
				
				
			}
			if (isScreenPressed) 
			{
				// Every active finger gets a translucent 35 dp disc so the user sees which points
				// are being measured.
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
							// Below 1000 m the distance shows as whole metres, otherwise as km
							// through Utility.roundTwoDecimals, e.g. 999.7 m shows as "999 m"
							// because the cast truncates.
							if (distance < 1000) {
								strDistance = (int) distance + " m";
							} else {
								strDistance = Utility.roundTwoDecimals(distance / 1000) + " km";
							}
							float bWidth = paintDistanceOnMap.measureText(strDistance) + 10*density;
							float bHeight = paintDistanceOnMap.getTextSize() + 11;
							// The readout box is pinned to the left edge 90 dp from the top. The
							// other measurement modes use the same spot.
							float y0 = 90*density;
							RectF rect2 = new RectF(0, y0, bWidth, y0+ bHeight);
							canvas.drawRect(rect2, paintWhite2);
							RectF rect3 = new RectF(0, y0, bWidth, y0 + bHeight);
							canvas.drawRect(rect3, paintBlackStroke);
							canvas.drawText(strDistance, 5, y0 + paintDistanceOnMap.getTextSize() + density, paintDistanceOnMap);

							Point screenPts = new Point();
							GeoPoint geoPointUser = new GeoPoint( (int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
							projection.toPixels(geoPointUser, screenPts);	
							
							// The line from the touch to the user is clipped to the view. It is
							// drawn only when the clip yields exactly two end points.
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
						
						// With two fingers, their distance is taken as a circle diameter d, giving
						// perimeter π·d and surface π·(d/2)². For example d = 100 m gives
						// "Perimeter: 314 m" and "Surface: 7853 m2".
						float circlePerimeter = (float)(Math.PI*distance);
						String strCircleParameter = "";
						if (circlePerimeter < 1000) {
							strCircleParameter = "Perimeter: "+(int)circlePerimeter + " m";
						} else {
							strCircleParameter = "Perimeter: " + Utility.roundTwoDecimals(circlePerimeter / 1000) + " km";
						}
						
						float circleSurface = (float)(distance/2 * (distance/2) * Math.PI);
						String strCircleSurface = "";
						// Below 100000 m2 the surface shows in m2. Below 1e8 m2 it shows as km2
						// with three decimals, and above that with two. For example 250000 m2 goes
						// to roundThreeDecimals(0.25).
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
							// The extra mode adds two rows (perimeter, surface) under the
							// distance, so the box grows by two text heights.
							bHeight = paintDistanceOnMap.getTextSize() + 22 + 2*paintDistText.getTextSize();
							bWidth = Math.max(paintDistanceOnMap.measureText(strDistance), paintDistText.measureText(strCircleParameter));
							bWidth = Math.max(bWidth, paintDistText.measureText(strCircleSurface));
							// The width never drops below menuRectWidth, so this box lines up with
							// the other info boxes.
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
							// Small dark dot used as a bullet in front of each extra row.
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
						// Closed triangle through the three touches, filled first and then
						// outlined with the dashed stroke on top.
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

						// Each side length is labelled at the midpoint of that side.
						drawSingleLineText(canvas, strDistance1, (float)(x1+x2)/2,(float)(y1+y2)/2, paintDistText, paintWhite2, true,true);
						drawSingleLineText(canvas, strDistance2, (float)(x2+x3)/2,(float)(y2+y3)/2, paintDistText, paintWhite2, true,true);
						drawSingleLineText(canvas, strDistance3, (float)(x1+x3)/2,(float)(y1+y3)/2, paintDistText, paintWhite2, true,true);

						
						

						
						// Surface comes from the three ground distances, and the perimeter is
						// their sum. Both are in metres, with the same unit thresholds as the
						// two-finger case.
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
						
						// 10 dp is added as padding and the width is held to at least
						// menuRectWidth.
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
					// With four or more fingers, only the first four pointers are used. Any
					// further touches are ignored here.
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

						
						
						// The quadrilateral is built in touch order 1-2-3-4 and passed to
						// Utility.getSurfaceAndPerimeterFromData. LocationData here takes
						// longitude before latitude.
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
						// Only the surface is taken from the helper. The perimeter is summed from
						// the four side distances just computed.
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
			
			// Recording data is drawn after the touch layers, so it stays above them. Route and
			// area recording modes each draw their own data.
			if (isRecordMode)
			{
				if (recordingMode==2)
				{
					drawRouteData(canvas);
				}
				else 
				if (recordingMode==3)
				{
					drawAreaData(canvas);
				}
			}
			
			// Called last so MyLocationOverlay paints above the app layers, and its result is
			// returned unchanged.
			return super.draw(canvas, mapView, shadow, when);
		}
	}
}

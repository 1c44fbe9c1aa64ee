package com.brireRia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Shader;
import android.location.GpsStatus;
import android.location.LocationListener;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

public class GMapActivity extends MapActivity  implements LocationListener, GpsStatus.Listener
{
    private Paint dp_paint8;
    private Bitmap img_Flag, img_Flag2;

    private Paint paintBlackText;
    private Paint paintElementInfo;
    private Paint paintStartText;
    private Paint paintStopText;
    private Paint paintPolygon;
    private Paint paintPolygonBorder;

	private Paint paintStrokeCircle;
    private Paint paintWhite;
    private Paint paintBlackStroke;
    private Paint paintDrawRoute;

    private RouteData routeData = new RouteData();
    private AreaData areaData = new AreaData();
    private Object arrayLocker = new Object();
    private float density = 1;


    private boolean isRecordMode = false;
    private byte recordingMode = 1;


    private GeoPoint gp2 = null;

    private PointF pointers[] = new PointF[10];




    class MapOverlay extends MyLocationOverlay
    {
        private int displayWidth = -1;
        private int displayHeight = -1;
        
        
        private void drawRouteData(Canvas canvas)
        {
            float rectY = 5;
            float rectHeight = paintBlackText.getTextSize() + 10*GMapActivity.this.density;
            String str_Len;
            // Under 1000 m the length shows as whole metres. Under 100 km it shows in km with two
            // decimals, and beyond that with one.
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
            // The box is anchored at a fixed density-scaled offset left of the screen centre, not
            // centred on its measured width. rectY is not scaled by density.
            float x = (displayWidth/2.0f  - 95*GMapActivity.this.density);

            // paintWhite is shared, so the gradient is set only for this fill and cleared right
            // after. Otherwise later uses such as drawAreaInfo's flat background would inherit it.
            paintWhite.setShader(new LinearGradient(x, rectY, x, rectY + rectHeight, 
        			Color.argb(255, 210, 210, 230), Color.argb(255, 255, 255, 255), Shader.TileMode.MIRROR));

            canvas.drawRect(x, rectY, x + rectWidth, rectY + rectHeight, paintWhite);
            paintWhite.setShader(null);
            canvas.drawRect(x, rectY, x + rectWidth, rectY + rectHeight, paintBlackStroke);

            canvas.drawText(str_Len, 5*GMapActivity.this.density + x,
                    rectY + paintBlackText.getTextSize() + 4*GMapActivity.this.density, paintBlackText);
        }
        
        
        private void drawAreaData(Canvas canvas)
        {
            float rectY = 5;
            float rectWidth = 50 * GMapActivity.this.density;

            String str_surface;
            // Under 100000 m2 the surface shows as whole m2. Otherwise it shows in km2, with three
            // decimals below 100 km2 and two above. For example, 250000 m2 shows as 0.25 km2.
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

            // Adds the closing edge from the last point back to the first, because perimeter holds
            // only the walked segments. It is only added with more than two points, and both
            // altitudes are passed as 0.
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
         * Draws the area as a path under arrayLocker, so areaLocations is only read while holding
         * the lock. With no points nothing is drawn, and the returned code is always 0.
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
	            	
	            	
		            // Coordinates are converted to integer microdegrees for GeoPoint, and the cast
		            // truncates toward zero.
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
		            	
		            	// Differences are in microdegrees, the same unit as the screen span from
		            	// getLatitudeE6, so the threshold compares like with like.
		            	double latDiffPoint = Math.abs(previousLocation.latitude*1E6 - currentLocation.latitude*1E6);
		            	double lonDiffPoint = Math.abs(previousLocation.longitude*1E6 - currentLocation.longitude*1E6);
		            	
		            	double diagonal = Math.sqrt(latDiffPoint*latDiffPoint + lonDiffPoint*lonDiffPoint);
		            	currentLength = (float)(currentLength + diagonal);
		            	
		            	// Thins the outline: points are skipped until the accumulated step length
		            	// reaches 1/60 of the visible latitude span. For example, a visible span
		            	// of 60000 microdegrees gives a threshold of 1000. The first and last
		            	// vertices are always kept.
		            	if ((currentLength < latDiffScreen/60) && (i!=1) && (i!=lpSize-1))
		            	{
		            		previousLocation = area.areaLocations.get(i);
		            		continue;
		            	}

		            	
		            	// Resets the accumulator only when a vertex is kept, so short steps add up
		            	// across the skipped points.
		            	currentLength = 0;
			            GeoPoint geoPoint1 = new GeoPoint((int)(currentLocation.latitude*1E6),(int)(currentLocation.longitude*1E6));
			            projection.toPixels(geoPoint1, currentScreenPoint);
		            	
			            path.lineTo(currentScreenPoint.x, currentScreenPoint.y);
			            
			            previousLocation = currentLocation;

			            previousScreenPoint.x = currentScreenPoint.x; 
			            previousScreenPoint.y = currentScreenPoint.y;
		            }
		            
		            if (isRecordMode && recordingMode == 3)
		            {
		            	// While recording an area, the open route is stroked before the closing
		            	// edge is added, so the route paint never draws the last-to-first segment.
		            	// Only the fill uses the closed path.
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
		            
		            
		            if (isRecordMode && recordingMode == 3)
		        	{
		        		// Reprojects the first location into firstPoint for the start marker,
		        		// overwriting the copy used to close the path.
		        		GeoPoint geoPoint1 = new GeoPoint((int)(area.areaLocations.get(0).latitude*1e6), (int)(area.areaLocations.get(0).longitude*1e6));
		    	        projection.toPixels(geoPoint1, firstPoint);
		    	        
			            canvas.drawCircle(firstPoint.x, firstPoint.y, 4, paintStrokeCircle);
			            canvas.drawBitmap(img_Flag, firstPoint.x - 5, firstPoint.y - img_Flag.getHeight(), null);
			
			            drawSingleLineText(canvas, "Start", firstPoint.x, firstPoint.y - img_Flag.getHeight() - 7, paintStartText, paintWhite, true, true);

			            Point screenPoint2 = new Point();
			            // This local shadows the field gp2. The field is not changed here.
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
		
		            // The one-point and two-point cases label "Start" with dp_paint8 as the
		            // background paint, where the polygon case uses paintWhite.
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

        private void drawAreaInfo(Canvas canvas, AreaData area, Projection projection, Point screenPointInfo)
        {
    		// Writes the default name back into the shared AreaData, so the change persists beyond
    		// this draw.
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
               		
			// Shows the info only when the first pointer is within 18 dp of the point on both
			// axes, or whenever recording. A null pointer counts as (0,0), so a point near the
			// top-left corner also shows it.
			if (!((Math.abs( pointerX - (float)screenPointInfo.x) <= 18*density) && 
				    (Math.abs(pointerY - (float)screenPointInfo.y) <= 18*density)) && !isRecordMode)
				return;
			
			// Places the box above the flag bitmap, leaving room for three text lines.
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
                
			// Unlike drawAreaData, no closing edge is added here, so the perimeter shown is the
			// stored value as is.
			double currentPerimeter = area.perimeter;
			String str_perimeter;
            if (currentPerimeter < 1000)
               	str_perimeter = "Perimeter: " + (int)currentPerimeter + " m";
            else
            {
            	double _per = Utility.roundTwoDecimals(currentPerimeter/1000);
            	str_perimeter = "Perimeter: " + _per + " km";
            }

            rectWidth = Math.max(rectWidth, paintElementInfo.measureText(str_surface));
            // The 12 px padding is not density-scaled, unlike the padding in drawAreaData.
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



    }
}

/*
 * Turns the locations passed in the intent into the parent's point list, then draws them with its
 * own overlay. Each frame it turns every location offset by heading, pitch and roll, projects it
 * onto the screen, and draws a flag and label for the ones in view. It also tracks the nearest
 * offset, which gets a dashed guide line from a red viewer dot and a "Nearest" label. Without a
 * camera or sensor values, the parent's overlay draws instead.
 */
package com.brireRia;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * The 3D camera view of locations (extra "LocationsData"): AreaCamera3DActivity's camera, sensor
 * and GPS code, with each location drawn as a flag with its name and distance, and a guide to the
 * nearest one.
 */
public class LocationsCamera3DActivity extends AreaCamera3DActivity
{
	private ArrayList<LocationPointData> locations;
	
	@Override
	protected void setReceivedIntent(Intent intent, boolean save)
	{
		// A missing extra gives null, and then areaData is not replaced.
		locations = intent.getParcelableArrayListExtra("LocationsData");
		// The parent's nearest-point scan needs at least one point.
		if (locations != null && locations.size() > 0)
		{
			areaData = new AreaData();
			for (int i = 0; i < locations.size(); i++)
			{
				LocationPointData lpd = locations.get(i);
				// LocationData's three-argument constructor takes longitude first, so
				// lpd.longitude comes before lpd.latitude.
				areaData.areaLocations.add(new LocationData(lpd.longitude, lpd.latitude, lpd.height));
			}
			areaLocationsCount = locations.size();
		}
	}
	
	@Override
	DrawOnTop newOverlay()
	{
		return new PointsOnTop();
	}
	
	private static String distanceText(double distance)
	{
		// Below 1000 the distance is cut to whole metres, otherwise it is shown in km with two
		// decimals: 850.7 gives "850 m" and 1250 gives "1.25 km".
		return distance < 1000 ? (int)distance + " m" : Utility.roundTwoDecimals(distance / 1000) + " km";
	}
	
	class PointsOnTop extends DrawOnTop
	{
		PointsOnTop()
		{
			super(LocationsCamera3DActivity.this);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			float[] sensorValues = getSensorValues();
			if (!hasCamera || sensorValues == null)
			{
				super.onDraw(canvas);
				return;
			}
			
			float screenWidth = getWidth();
			float screenHeight = getHeight();
			
			// The area overlay's view: heading (with declination), pitch and roll turn the scene
			// around the eye, which sits zC in front of a logic screen 1 unit wide.
			float angle_Z_Axis = -(float)((currentAngles[0] + declination) * Math.PI) / 180f;
			float angle_X_Axis = (float)(currentAngles[1] * Math.PI) / 180f;
			float angle_Y_Axis = (float)(currentAngles[2] * Math.PI) / 180f;
			float sin_z = (float) Math.sin(angle_Z_Axis), cos_z = (float) Math.cos(angle_Z_Axis);
			float sin_x = (float) Math.sin(angle_X_Axis), cos_x = (float) Math.cos(angle_X_Axis);
			float sin_y = (float) Math.sin(angle_Y_Axis), cos_y = (float) Math.cos(angle_Y_Axis);
			float xC = 0.5f;
			float yC = xC * (screenHeight / screenWidth);
			float zC = (float) (xC / Math.tan(horizonalViewAngle / 2 * Math.PI / 180f));
			
			float centerX = screenWidth / 2;
			// At zero pitch (cosine 1) the dot sits at mid-height, and at ±90 degrees it sits
			// 20·density above the bottom edge. For example, with a height of 800, a density of 1
			// and a pitch of 60 degrees, 800 - 20 - 0.5·380 gives 590.
			float centerY = screenHeight - 20 * density - (float)Math.abs(Math.cos(angle_X_Axis))*((screenHeight / 2) - 20 * density);
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			canvas.drawCircle(centerX, centerY, 8 * density, paint);
			
			// A minDistance of -1 means nothing has been seen yet, so the first offset always
			// becomes the closest.
			double minDistance = -1;
			float closestX = 0, closestY = 0;
			boolean closestInFront = false;
			synchronized(locationDataLocker)
			{
				for (int i = 0; i < currentLocationOffsets.size(); i++)
				{
					LogicPoint lp = currentLocationOffsets.get(i);
					float x = (float) lp.getX();
					float y = (float) lp.getY();
					float z = (float) lp.getZ();
					// Horizontal length of the offset, ignoring z: x 300 and y 400 give 500,
					// labelled in metres.
					double distance = Math.sqrt(x * x + y * y);
					
					// Rotations around Z, then X, then Y, as the area overlay does
					float xR = (x - xC) * cos_z + xC - (y - yC) * sin_z;
					float yR = (x - xC) * sin_z + yC + (y - yC) * cos_z;
					float zR = (z - zC) * cos_x + zC - (yR - yC) * sin_x;
					yR = (z - zC) * sin_x + yC + (yR - yC) * cos_x;
					float zTmp = zR;
					zR = (zR - zC) * cos_y + zC - (xR - xC) * sin_y;
					xR = (zTmp - zC) * sin_y + xC + (xR - xC) * cos_y;
					
					// A point level with or behind the eye is not on the screen.
					boolean inFront = zR < zC;
					// Both coordinates scale by screenWidth because the logic screen is 1 unit
					// wide and yC already carries the aspect ratio. Points that are not in front
					// are still projected so that the nearest-point tracking sees them.
					float xS = (- ((xR - xC) * zC) / (zR - zC) + xC) * screenWidth;
					float yS = (- ((yR - yC) * zC) / (zR - zC) + yC) * screenWidth;
					
					// The strict comparison keeps the first of equally near points.
					if (minDistance < 0 || distance < minDistance)
					{
						minDistance = distance;
						closestX = xS;
						closestY = yS;
						closestInFront = inFront;
					}
					
					// A flag is drawn only in front, fully on screen and with its bitmap loaded.
					// The flag's bottom sits on the projected point, shifted 2·density left, and
					// the label goes 5·density above the flag.
					if (inFront && xS >= 0 && xS <= screenWidth && yS >= 0 && yS <= screenHeight && img_RedFlag != null)
					{
						canvas.drawBitmap(img_RedFlag, xS - 2 * density, yS - img_RedFlag.getHeight(), paint);
						drawSingleLineText(canvas, locations.get(i).locationName + "  " + distanceText(distance), xS, yS - img_RedFlag.getHeight() - 5 * density, paint_LocationText, paint_LocationBackground);
					}
				}
			}
			
			if (minDistance >= 0)
			{
				// The guide line is drawn only when the nearest point is in front. normaliseLine
				// clips the segment from the centre to the point against the screen, and a result
				// with fewer than two points means it lies wholly off screen. The distance labels
				// show either way.
				if (closestInFront)
				{
					ArrayList<LogicPoint> lps = Utility.normaliseLine(centerX, centerY, closestX, closestY, screenWidth, screenHeight);
					if (lps.size() == 2)
					{
						paint.setColor(Color.argb(230, 255, 55, 55));
						paint.setStrokeWidth(5 * density);
						paint.setPathEffect(new DashPathEffect(new float[]{5 * density,5 * density}, 1));
						canvas.drawLine((float) lps.get(0).getX(), (float) lps.get(0).getY(), (float) lps.get(1).getX(), (float) lps.get(1).getY(), paint);
					}
				}
				drawSingleLineText(canvas, distanceText(minDistance), centerX + 15 * density, centerY, paint_LocationDistanceText, paint_LocationBackground);
				drawSingleLineText(canvas, "Nearest", centerX + 15 * density, centerY - paint_LocationDistanceText.getTextSize() - 7 * density, paint_LocationText, paint_LocationBackground);
			}
			
			// Drawn last, so the compass sits above the flags and labels.
			drawCompas(canvas);
		}
	}
}

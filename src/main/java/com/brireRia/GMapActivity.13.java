package com.brireRia;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import java.util.ArrayList;

public class GMapActivity extends MapActivity implements LocationListener,
		GpsStatus.Listener {
	private Bitmap img_Location_Indicator0;
	private Bitmap img_Arrow;

	private Bitmap img_Flag;
	private Bitmap img_Flag2;

	private Paint paintWhite;

	private Paint dp_paint8;
	private Paint paintElementInfo;

	private Paint paintStrokeCircle;

	private GeoPoint gp1;
	private Location location;
	private MapController mapController;

	/**
	 * Read by the overlay's draw code and written elsewhere, so kept volatile. A minDistance of -1
	 * means the distance to the route has not been computed yet.
	 */
	private volatile boolean directUserTowardsRoute = false;
	private volatile LocationData closestRoutePoint = null;
	private volatile double minDistance = -1;

	private Paint paintDrawRoute;

	private Paint paintNavigate;
	private Paint paintNavigateTextDist;
	private Paint paintBlackStroke;

	private Paint paintBlackText;

	private Paint paintStartText;
	private Paint paintStopText;


	/**
	 * Guards the route location lists. drawRoute holds it for the whole time it reads
	 * routeLocations.
	 */
	private Object arrayLocker = new Object();

	private int tryZoomCounter = 0;
	private boolean navigationBegin = false;

	private float density = 1f;
	private boolean isRecordMode = false;
	private byte recordingMode = 1;

	private GeoPoint gp2 = null;
	private volatile int arrowCounter = 0;


	/**
	 * Overlay that draws the route, its start and end flags, and the guidance toward the route on
	 * top of the user-location overlay.
	 */
	class MapOverlay extends MyLocationOverlay {
		private int displayWidth = -1;
		private int displayHeight = -1;

		
		/**
		 * Draws the route polyline, then the direction line, arrow and distance box when
		 * directUserTowardsRoute is set. Always returns 0.
		 */
		private int drawRoute(Canvas canvas, Projection projection,
				MapView mv, RouteData route) {
			int returnCode = 0;

			synchronized (arrayLocker) {
				final int lpSize = route.routeLocations.size();

				if (lpSize > 1) {

					LocationData previousLocation = route.routeLocations.get(0);
					Point previousScreenPoint = new Point();
					Point currentScreenPoint = new Point();
					GeoPoint gp1 = new GeoPoint(
							(int) (route.routeLocations.get(0).latitude * 1E6),
							(int) (route.routeLocations.get(0).longitude * 1E6));

					projection.toPixels(gp1, previousScreenPoint);

					final GeoPoint gpTopLeft = projection.fromPixels(0, 0);
					final GeoPoint gpBottomRight = projection.fromPixels(
							displayWidth, displayHeight);
					final double latTopLeft = gpTopLeft.getLatitudeE6();
					final double lonTopLeft = gpTopLeft.getLongitudeE6();
					final double latBottomRight = gpBottomRight
							.getLatitudeE6();
					final double lonBottomRight = gpBottomRight
							.getLongitudeE6();

					final double latDiffScreen = Math.abs(latTopLeft
							- latBottomRight);
					final double lonDiffScreen = Math.abs(lonTopLeft
							- lonBottomRight);

					// The tolerance is one full screen span, so segments up to a screen away in
					// any direction are still considered.
					final double latTolerance = latDiffScreen;
					final double lonTolerance = lonDiffScreen;
					float currentLength = 0f;
					boolean isLastLocationOutOfScreen = false;
					float topLatLimit = (float) (latTopLeft + latTolerance);
					float bottomLatLimit = (float) (latBottomRight - latTolerance);
					float leftLonLimit = (float) (lonTopLeft - lonTolerance);
					float rightLonLimit = (float) (lonBottomRight + lonTolerance);
			
					// Points are thinned: a segment is only taken once the summed lat+lon change,
					// in microdegrees, reaches 1/40 of the screen's latitude span. The last point
					// is always taken, so the route reaches its end.
					float lenStep = (float)(latDiffScreen / 40);
					for (int i = 1; i < lpSize; i++) {

						LocationData currentLocation = route.routeLocations
								.get(i);
						final double latDiffPoint = Math
								.abs((previousLocation.latitude * 1E6)
										- (currentLocation.latitude * 1E6));
						final double lonDiffPoint = Math
								.abs((previousLocation.longitude * 1E6)
										- (currentLocation.longitude * 1E6));
						final double diagonal = latDiffPoint + lonDiffPoint;

						currentLength += diagonal;

						if (currentLength >= lenStep || i == 0
								|| i == (lpSize - 1)) {
							currentLength = 0f;

							// check if !(all points are more then the top) and
							// ! (all are less then the bottom) and
							// ! (all the longetudes are more then the right
							// most) and !(all the longetudes are less then left
							// most)
							if (!((currentLocation.latitude * 1E6 > topLatLimit && previousLocation.latitude * 1E6 > topLatLimit)
									|| (currentLocation.latitude * 1E6 < bottomLatLimit && previousLocation.latitude * 1E6 < bottomLatLimit)
									|| (currentLocation.longitude * 1E6 < leftLonLimit && previousLocation.longitude * 1E6 < leftLonLimit) || (currentLocation.longitude * 1E6 > rightLonLimit && previousLocation.longitude * 1E6 > rightLonLimit))) {
								// The previous screen point is stale after a culled segment, so it
								// is projected again before the next segment is drawn.
								if (isLastLocationOutOfScreen) {
									gp1 = new GeoPoint(
											(int) (previousLocation.latitude * 1E6),
											(int) (previousLocation.longitude * 1E6));

									projection.toPixels(gp1,
											previousScreenPoint);
									isLastLocationOutOfScreen = false;
								}
								gp1 = new GeoPoint(
										(int) (currentLocation.latitude * 1E6),
										(int) (currentLocation.longitude * 1E6));

								projection.toPixels(gp1, currentScreenPoint);
								if (Utility.isLineInScreen(
										previousScreenPoint.x,
										previousScreenPoint.y,
										currentScreenPoint.x,
										currentScreenPoint.y, displayWidth,
										displayHeight)) {

									ArrayList<LogicPoint> points = Utility
											.normaliseLine(previousScreenPoint.x,
													previousScreenPoint.y,
													currentScreenPoint.x,
													currentScreenPoint.y,
													displayWidth + 100,
													displayHeight + 100, -50,
													-50);

									// A line is drawn only when clipping returns exactly two
									// endpoints.
									if (points.size() == 2) {
										canvas.drawLine(
												(int) (points.get(0).getX()),
												(int) (points.get(0).getY()),
												(int) (points.get(1).getX()),
												(int) (points.get(1).getY()),
												paintDrawRoute);
									}

								}

								previousLocation = currentLocation;
								previousScreenPoint.x = currentScreenPoint.x;
								previousScreenPoint.y = currentScreenPoint.y;
							} else {
								previousLocation = currentLocation;
								isLastLocationOutOfScreen = true;
							}
						} else {
							previousLocation = route.routeLocations.get(i);
							isLastLocationOutOfScreen = false;
						}
					}

					// draw start
					Point p1 = new Point();
					GeoPoint gp1_draw = new GeoPoint(
							(int) (route.routeLocations.get(0).latitude * 1E6),
							(int) (route.routeLocations.get(0).longitude * 1E6));
					projection.toPixels(gp1_draw, p1);

					Point p2 = new Point();
					GeoPoint gp2_draw = new GeoPoint(
							(int) (route.routeLocations.get(route.routeLocations
									.size() - 1).latitude * 1E6),
							(int) (route.routeLocations.get(route.routeLocations
									.size() - 1).longitude * 1E6));
					projection.toPixels(gp2_draw, p2);

					// Start and end flags are shown only in record mode with recordingMode 2. A
					// single-point route always gets its start flag.
					if (isRecordMode && recordingMode == 2) {
						canvas.drawCircle((float) p1.x, p1.y, 4.0f,
								paintStrokeCircle);
						// Offsets place the flag's bottom edge on the point and its pole 5 px left
						// of it.
						canvas.drawBitmap(img_Flag, p1.x - 5, p1.y
								- img_Flag.getHeight(), null);

						// draw end
						canvas.drawCircle((float) p2.x, p2.y, 4.0f,
								paintStrokeCircle);
						canvas.drawBitmap(img_Flag2, p2.x - 5, p2.y
								- img_Flag2.getHeight(), null);

						// draw start and end names
						drawSingleLineText(canvas, "Start", p1.x, p1.y
								- img_Flag.getHeight() - 5, paintStartText,
								dp_paint8, true, true);
						drawSingleLineText(canvas, "End", p2.x, p2.y
								- img_Flag2.getHeight() - 5, paintStopText,
								dp_paint8, true, true);
					}
				} else if (lpSize == 1) {
					// draw start
					Point p1 = new Point();
					GeoPoint gp1_draw = new GeoPoint(
							(int) (route.routeLocations.get(0).latitude * 1E6),
							(int) (route.routeLocations.get(0).longitude * 1E6));
					projection.toPixels(gp1_draw, p1);

					canvas.drawCircle((float) p1.x, p1.y, 4.0f,
							paintStrokeCircle);
					canvas.drawBitmap(img_Flag, p1.x - 5, p1.y
							- img_Flag.getHeight(), null);

					// draw start names
					drawSingleLineText(canvas, "Start", p1.x, p1.y
							- img_Flag.getHeight() - 5, paintStartText,
							dp_paint8, true, true);
				}
			}

			if (location != null && directUserTowardsRoute) {
				// findMinDistAgainstRoute may still leave closestRoutePoint null, so it is checked
				// again below.
				if (minDistance == -1 || closestRoutePoint == null) {
					findMinDistAgainstRoute(location);
				}
				double lat_User = location.getLatitude();
				double lng_User = location.getLongitude();

				Point p1 = new Point();
				GeoPoint gp1_draw = new GeoPoint((int) (lat_User * 1E6),
						(int) (lng_User * 1E6));
				projection.toPixels(gp1_draw, p1);

				double lineLen = -1;
				ArrayList<LogicPoint> points = null;

				// Navigate user
				if (closestRoutePoint != null) {
					double lat_ClosestLocation = closestRoutePoint.latitude;
					double lng_ClosestLocation = closestRoutePoint.longitude;

					Point p2 = new Point();
					GeoPoint gp2_draw = new GeoPoint((int) (lat_ClosestLocation * 1E6),
							(int) (lng_ClosestLocation * 1E6));
					projection.toPixels(gp2_draw, p2);

					//draw line for direction
					points = Utility.normaliseLine(p1.x, p1.y, p2.x, p2.y,
							displayWidth, displayHeight);

					if (points.size() == 2) {
						canvas.drawLine((int) (points.get(0).getX()),
								(int) (points.get(0).getY()),
								(int) (points.get(1).getX()),
								(int) (points.get(1).getY()), paintNavigate);
					
						lineLen = Math.sqrt((points.get(1).getX() - points
								.get(0).getX())
								* (points.get(1).getX() - points.get(0).getX())
								+ (points.get(1).getY() - points.get(0).getY())
								* (points.get(1).getY() - points.get(0).getY()));
					}

					// The red marker is drawn only while the closest route point is within 10 px
					// of the canvas.
					if (p2.x >= -10 && p2.x <= canvas.getWidth() + 10
							&& p2.y >= -10 && p2.y <= canvas.getHeight() + 10) {

						// Draw red circle on the closest location
						Paint p = new Paint();
						p.setColor(Color.RED);
						p.setStyle(Paint.Style.FILL);
						p.setAntiAlias(true);
						canvas.drawCircle((float) p2.x, p2.y, 5 * density, p);
					}

				}

				// if distance to route is less then 5 meters then remove
				// indicator
				if (minDistance >= 5) {
					if (points != null && points.size() == 2) {
						// atan only covers -PI/2..PI/2. Adding PI when the line runs leftward
						// gives the full direction. The extra PI/2 turns the arrow bitmap to
						// match.
						double angle = (Math.atan((points.get(1).getY() - points
								.get(0).getY())
								/ (points.get(1).getX() - points.get(0).getX())  )) + Math.PI/2;

						if (points.get(0).getX() > points.get(1).getX())
							angle += Math.PI;

						// draw indicator arrow
						if (lineLen > 50) {
							canvas.save();
							// Canvas.rotate takes degrees, about the user's screen position.
							canvas.rotate((float) (180 * angle / Math.PI),
									(float) p1.x, p1.y);

							canvas.drawBitmap(img_Arrow, (float) p1.x
									- img_Arrow.getWidth() - 10, p1.y
									- (img_Location_Indicator0.getHeight() / 2)
									- (img_Arrow.getHeight() / 2) - 10 + arrowCounter,
									paintNavigate);
							canvas.restore();
						}

						// When the visible guide line is shorter than 30 dp, the map zooms in
						// while navigation is starting. That is at most six zooms, since the
						// counter goes 0..5. Any other case clears navigationBegin and stops
						// further zooming.
						if (lineLen < (30 * density)) {
							// zoom
							if (navigationBegin && tryZoomCounter <= 5) {
								tryZoomCounter++;
								mapController.zoomIn();
							} else {
								navigationBegin = false;
							}
						} else {
							navigationBegin = false;
						}
					}
				}

				String strDistance;
				// Example: 750 m gives "750 m". 1234567 m reaches the last branch and gives "1234
				// km".
				if (minDistance < 1000) {// m
					strDistance = (int) minDistance + " m";
				} else if (minDistance < 10000) {// 2 digits after the dot
					strDistance = Utility.roundTwoDecimals(minDistance / 1000)
							+ " km";
				} else if (minDistance < 1000000) {// 1 digits after the dot
					strDistance = Utility.roundOneDecimal(minDistance / 1000)
							+ " km";
				} else {
					strDistance = (int) (minDistance / 1000) + " km";
				}

				final float cornerRound = 5 * density;

				final float startingY = 3 * density;

				float rectY = startingY;
				// In record mode the box moves down by one text line plus 20 px.
				if (isRecordMode) {
					rectY += paintBlackText.getTextSize() + 20;
				}
				final float textPaddingInRect = 4 * density;
				final float	paddingInRectX = 6 * density;
				float rectWidth = paintNavigateTextDist.measureText(strDistance)
						+ 2 * paddingInRectX;
				float rectHeight = paintNavigateTextDist.getTextSize()
						+ 7 * density;
				float rectX = 65 * density;

				RectF rect = new RectF(rectX, rectY, rectX + rectWidth, rectY
						+ rectHeight);
				// paintWhite is shared with drawRouteInfo. The gradient is cleared right after the
				// fill so later plain fills stay flat.
				paintWhite.setShader(new LinearGradient(rectX, rectY, rectX,
						rectY + rectHeight, Color.argb(255, 220, 220, 220),
						Color.argb(255, 255, 255, 250), Shader.TileMode.REPEAT));
				canvas
						.drawRoundRect(rect, cornerRound, cornerRound,
								paintWhite);
				paintWhite.setShader(null);
				canvas.drawRoundRect(rect, cornerRound, cornerRound,
						paintBlackStroke);

				// write the distance
				canvas.drawText(
						strDistance,
						rectX + textPaddingInRect + 1,
						rectY + paintNavigateTextDist.getTextSize() + 1
								* density, paintNavigateTextDist);
			}
			return returnCode;
		}

		
		/**
		 * Draws the name and length box above the end flag. The box is two text lines tall plus 13
		 * dp of spacing.
		 */
		private void drawRouteInfo(Canvas canvas, float x, float y,
				RouteData route) {
			float rectY = y - img_Flag2.getHeight() - 13 * density
					- paintElementInfo.getTextSize() * 2;
			float rectWidth = paintElementInfo.measureText(route.routeName);
			float rectHeight = paintElementInfo.getTextSize() * 2
					+ 13 * density;

			String str_Len;
			// Unlike the distance box, two decimals are kept up to 100 km here, and one decimal
			// beyond that.
			if (route.routeLength < 1000) {
				str_Len = "Length: " + (int) (route.routeLength) + " m";
			} else {
				double dist;
				if (route.routeLength < 100000) {
					dist = Utility.roundTwoDecimals(route.routeLength / 1000.0);
				} else {
					dist = Utility.roundOneDecimal(route.routeLength / 1000.0);
				}
				str_Len = "Length: " + dist + " km";
			}
			rectWidth = Math.max(rectWidth, paintElementInfo
					.measureText(str_Len));
			rectWidth += 10 * density;
			canvas.drawRect(x - 5 * density, rectY, x - 3 + rectWidth, rectY
					+ rectHeight, paintWhite);

			canvas.drawRect(x - 5 * density, rectY, x - 3 + rectWidth, rectY
					+ rectHeight, paintBlackStroke);

			canvas.drawText(route.routeName, x, rectY
					+ paintElementInfo.getTextSize() + 3 * density,
					paintElementInfo);
			canvas.drawText(str_Len, x, rectY + paintElementInfo.getTextSize()
					* 2 + 6 * density, paintElementInfo);
		}

	}

}

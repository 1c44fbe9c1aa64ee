package com.brireRia;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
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

import java.io.File;
import java.util.ArrayList;

public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener {
    private GeoPoint gp1;
    private Bitmap img_Arrow;
    private Bitmap img_Captured;
    private Bitmap img_Flag;
    private Bitmap img_Location_Indicator0;
    private Location location;
    private MapController mapController;
    private Paint paintBlackStroke;
    private Paint paintLocationInfo;
    private Paint paintLocationName;
    private Paint paintNavigate;
    private Paint paintNavigateTextDist;
    private Paint paintStrokeCircle;
    private Paint paintWhite;
    private Paint paintYellow;
    private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
    private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();
    /**
     * volatile keeps writes to these fields visible to the thread that draws the overlay.
     */
    private volatile boolean directUserTowardsRoute = false;
    private boolean isLocationSelected = false;
    private volatile LocationPointData selectedLocationPoint = null;
    private int tryZoomCounter = 0;
    private boolean navigationBegin = false;
    private float density = 1.0f;
    private boolean isRecordMode = false;
    private byte recordingMode = 1;
    private float pressedLocationX = 0.0f;
    private float pressedLocationY = 0.0f;
    private boolean isRouteDataDownloadingMode = false;
    private volatile int arrowCounter = 0;
    private long screenPressedStartTime = 0;
    private volatile boolean isScreenPressed = false;
    private PointF[] pointers = new PointF[10];

    class MapOverlay extends MyLocationOverlay {
        /**
         * These stay -1 until set, and drawLocations and normaliseLine are given them as the
         * screen size.
         */
        private int displayWidth = -1;      // true size of display
        private int displayHeight = -1;     // true size of display
        private Bitmap tempBitmap = null;

        /**
         * Draws a short label for each visible point in locations and handles a press on one of
         * them. Returns true only when a marker was pressed in this call.
         */
        private boolean drawLocations(Canvas canvas, Projection projection, MapView mapView, Paint backColorPainter, ArrayList<LocationPointData> locations) {
            boolean wasLocationMarkerPressed = false;

            // A null or empty list draws nothing and reports no press.
            if (locations == null) return wasLocationMarkerPressed;

            //Paint location names
            int ldpSize = locations.size();
            if (ldpSize <= 0) return wasLocationMarkerPressed;

            ldpSize = locations.size();
            Point lastLocationPoint = null;

            for (int i = 0; i < ldpSize; i++) {
                LocationPointData lpd = locations.get(i);
                Point screenPoint1 = new Point();
                // GeoPoint takes microdegrees. For example, 48.858844 becomes 48858844, with the
                // cast cutting toward zero.
                GeoPoint gp1 = new GeoPoint((int) (lpd.latitude * 1E6), (int) (lpd.longitude * 1E6));
                projection.toPixels(gp1, screenPoint1);

                if (lastLocationPoint != null) {
                    int diffX = lastLocationPoint.x - screenPoint1.x;
                    int diffY = lastLocationPoint.y - screenPoint1.y;
                    // dist is the squared pixel distance, but it is compared with 5 * density,
                    // which is not squared. At density 1.0, a point is skipped when it lies within
                    // about 2.2 px of the last point kept. At density 2.0 the cut-off is about 3.2
                    // px.
                    int dist = Math.abs(diffX * diffX + diffY * diffY);

                    if (dist < 5.0f * density) continue;
                }

                if (Utility.isPointInside(screenPoint1.x, screenPoint1.y, displayWidth, displayHeight, -30.0, -30.0, -30.0, -30.0)) {
                    //------------------------- Process possible click on location -------------------------
                    boolean isLocationPressed = false;

                    if (isScreenPressed) {
                        //If user clicked on location
                        float pointerX = 0, pointerY = 0;
                        // Only the first pointer is read. When it is null the press counts as
                        // (0,0), so a marker near the top-left corner can be hit.
                        PointF point1 = pointers[0];

                        if (point1 != null) {
                            pointerX = point1.x;
                            pointerY = point1.y;
                        }

                        // Hit box is a square of 18 * density px each way from the marker. The
                        // !wasLocationMarkerPressed check lets only the first hit per call select
                        // a marker.
                        if (Math.abs(pointerX - screenPoint1.x) <= 18.0f * density &&
                                Math.abs(pointerY - screenPoint1.y) <= 18.0f * density && !wasLocationMarkerPressed) {
                            //Reset selections
                            resetLocations(locationDataPointsToShow);
                            // Both lists are reset before one marker is marked, so the new
                            // selection replaces any earlier one in either list.
                            resetLocations(temporaryLocations);

                            wasLocationMarkerPressed = true;
                            lpd.isSelected = true;

                            pressedLocationX = screenPoint1.x;
                            pressedLocationY = screenPoint1.y;
                            isLocationSelected = true;
                            selectedLocationPoint = lpd;
                            // A pressed marker gets no label here, because paintSelectedLocation
                            // draws its full info. The continue also keeps it from becoming
                            // lastLocationPoint.
                            continue;
                        }
                    }

                    //----------------------------------------------------------------------------------
                    if (isLocationSelected && selectedLocationPoint != null && selectedLocationPoint == lpd) {
                        //If location is selected then don't draw here its name but later location info view
                        continue;
                    }

                    if (!isLocationPressed)
                        drawPointInfo(canvas, screenPoint1.x, screenPoint1.y, lpd, false, backColorPainter, paintLocationName);
                }

                // Points that fall off screen still become the reference point. Points skipped for
                // being too close do not.
                lastLocationPoint = screenPoint1;
            }

            return wasLocationMarkerPressed;
        }

        /**
         * Draws the selected point as a red dot with its full info. Unless a recording or other
         * mode blocks it, it also draws the line, arrow and distance from the user.
         */
        private void paintSelectedLocation(Canvas canvas, Projection projection, Paint backColorPainter) {
            //------------------------- Process location preview when navigation is disabled and paint selected location (if it is present)--------------------------

            if (isLocationSelected && selectedLocationPoint != null) {
                double lat_SelectedLocation = selectedLocationPoint.latitude;
                double lon_SelectedLocation = selectedLocationPoint.longitude;
                Point screenPoint_SL = new Point();
                GeoPoint gp_SL = new GeoPoint((int) (lat_SelectedLocation * 1E6), (int) (lon_SelectedLocation * 1E6));
                projection.toPixels(gp_SL, screenPoint_SL);

                //When record mode is active, then don't navigate
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.argb(235, 255, 55, 55));
                canvas.drawCircle(screenPoint_SL.x, screenPoint_SL.y, 6.0f * density, paint);
                boolean isRouteRecordingMode = false;
                boolean isAreaRecordingMode = false;

                // recordingMode 2 is route recording and 3 is area recording. Any other value,
                // such as the default 1, counts as neither.
                if (isRecordMode) {
                    if (recordingMode == 2) {
                        isRouteRecordingMode = true;
                    } else if (recordingMode == 3) {
                        isAreaRecordingMode = true;
                    }
                }

                // Line, arrow and distance box are shown only outside route and area recording,
                // directing and downloading, and only once a fix exists. The selected point and
                // its info are drawn in every case.
                if (!isRouteRecordingMode && !isAreaRecordingMode && !directUserTowardsRoute && !isRouteDataDownloadingMode && location != null) {
                    //Line and distance from user position to the selected location ---------------------------
                    double lat_User = location.getLatitude();
                    double lng_User = location.getLongitude();

                    Point screenPoint_User = new Point();
                    GeoPoint gp_User = new GeoPoint((int) (lat_User * 1E6), (int) (lng_User * 1E6));
                    projection.toPixels(gp_User, screenPoint_User);

                    //Calculate distance and show information
                    double distance = Utility.GetDistanceBetweenPoints(location.getLatitude(), location.getLongitude(), 0, selectedLocationPoint.latitude, selectedLocationPoint.longitude, 0);

                    ArrayList<LogicPoint> points = Utility.normaliseLine(screenPoint_User.x, screenPoint_User.y, screenPoint_SL.x, screenPoint_SL.y, displayWidth, displayHeight);

                    // A line is drawn only when normaliseLine returns exactly two points.
                    // Otherwise only the distance box and point info appear.
                    if (points.size() == 2) {
                        canvas.drawLine((int) points.get(0).getX(), (int) points.get(0).getY(), (int) points.get(1).getX(), (int) points.get(1).getY(), paintNavigate);
                        //-----------------

                        //Show one arrow pointed from user position to the destination
                        //Calculate arrow rotation angle
                        double xDiff = (points.get(1).getX() - points.get(0).getX());
                        double yDiff = (points.get(1).getY() - points.get(0).getY());
                        double lineLen = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
                        // atan only returns -PI/2..PI/2, so it loses the direction of the line.
                        // The left-going case is corrected below by adding PI.
                        double angle = Math.atan((points.get(1).getY() - points.get(0).getY()) / (points.get(1).getX() - points.get(0).getX()));

                        //Correct angle
                        angle += Math.PI / 2.0;

                        if (points.get(0).getX() > points.get(1).getX()) {
                            angle += Math.PI;
                        }

                        //If line is long enough then draw an arrow
                        if (lineLen > 50) {
                            canvas.save();
                            canvas.rotate((float) (angle * 180.0 / Math.PI), screenPoint_User.x, screenPoint_User.y);
                            // Canvas is rotated about the user point, so the offsets here,
                            // including arrowCounter, move the arrow along the rotated axis and
                            // not the screen axis.
                            canvas.drawBitmap(img_Arrow, screenPoint_User.x - img_Arrow.getWidth() - 5, screenPoint_User.y - img_Location_Indicator0.getHeight() / 2 - img_Arrow.getHeight() / 2 - 10 + arrowCounter, paintNavigate);
                            canvas.restore();
                        }

                        //-----------------
                        if (lineLen < 30.0f * density) {
                            // The counter allows zoomIn while it is 0..5, so one navigation start
                            // zooms in at most six times. Once navigationBegin is cleared, no more
                            // zooming happens here.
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

                    String strDistance;

                    // Examples: 999.9 gives "999 m", 1234 gives "1.23 km", 12345 gives "12.35 km"
                    // rounded to "12.3 km", and 1234567 gives "1234 km".
                    if (distance < 1000) {
                        strDistance = (int) distance + " m";
                    } else if (distance < 10000) {
                        strDistance = Utility.roundTwoDecimals(distance / 1000.0) + " km";
                    } else if (distance < 1000000) {
                        strDistance = Utility.roundOneDecimal(distance / 1000.0) + " km";
                    } else {
                        strDistance = (int) (distance / 1000.0) + " km";
                    }

                    float rectY = 3.0f * density;
                    float rectWidth = paintNavigateTextDist.measureText(strDistance) + 12.0f * density;
                    float rectHeight = paintNavigateTextDist.getTextSize() + 7.0f * density;
                    // The distance box is fixed 65 * density from the left and 3 * density from
                    // the top of the screen.
                    float x = 65.0f * density;
                    RectF rect = new RectF(x, rectY, x + rectWidth, rectY + rectHeight);

                    Shader shader = new LinearGradient(x, rectY, x, rectY + rectHeight, Color.argb(255, 220, 220, 220), Color.argb(255, 255, 255, 250),
                            Shader.TileMode.REPEAT);
                    // paintWhite is a shared field, so its shader is cleared right after the fill.
                    // Otherwise the gradient would carry into later draws.
                    paintWhite.setShader(shader);

                    canvas.drawRoundRect(rect, 5.0f * density, 5.0f * density, paintWhite);
                    paintWhite.setShader(null);

                    //Paint rect stroke ---------------
                    canvas.drawRoundRect(rect, 5.0f * density, 5.0f * density, paintBlackStroke);

                    canvas.drawText(strDistance, 4.0f * density + x, paintNavigateTextDist.getTextSize() + 3.0f * density, paintNavigateTextDist);
                }

                //----------------------------------------------------------------------------------------
                drawPointInfo(canvas, screenPoint_SL.x, screenPoint_SL.y, selectedLocationPoint, true, backColorPainter, paintLocationName);
            }

            //----------------------------------------------------------------------------------------------------------------------------------------------
        }

        /**
         * With fullInfo, draws a box with name, description lines, distance, height and an
         * optional photo above the flag. Without it, draws a single shortened name label.
         */
        private void drawPointInfo(Canvas canvas, float x, float y, LocationPointData locPoint, boolean fullInfo, Paint background, Paint paintText) {
            //Draw stroke circle
            canvas.drawCircle(x, y, 4.0f, paintStrokeCircle);

            //-------------------------------------------------------------------------
            //Draw flag next to location circle
            canvas.drawBitmap(img_Flag, x - 5, y - img_Flag.getHeight(), null);

            if (fullInfo) {
                String str_height = "Height: " + (int) locPoint.height + " m";

                String[] infoData = null;

                if (locPoint.locationDescription != null && locPoint.locationDescription.length() > 0) {
                    infoData = locPoint.locationDescription.split("\n");
                }

                //Text lines: name, distance, height plus one line per description line
                int textLines = 3;

                if (infoData != null)
                    for (int i = 0; i < infoData.length; i++) {
                        // Lines longer than 34 characters keep their first 34 characters and get
                        // ".." added.
                        if (infoData[i].length() > 34) {
                            infoData[i] = infoData[i].substring(0, 34) + "..";
                        }
                    }

                if (infoData != null) {
                    textLines += infoData.length;
                }

                // Each line takes its text size plus 3 * density, with 5 * density of padding. For
                // 3 lines at text size 12 and density 1, that is 36 + 9 + 5 = 50 px.
                float rectHeight = (paintLocationInfo.getTextSize() * textLines) + 3.0f * density * textLines + 5.0f * density;
                float rectWidth = Math.max(paintText.measureText(locPoint.locationName), paintLocationInfo.measureText(str_height));

                if (infoData != null)
                    for (int i = 0; i < infoData.length; i++) {
                        rectWidth = Math.max(rectWidth, paintLocationInfo.measureText(infoData[i]));
                    }

                //-----------------
                //dist_from_start
                String strDistance;

                // Markers show the stored distance from the start. Other points show the distance
                // to the current fix, or "-" while there is none.
                if (locPoint.isMarker) {
                    double dist = locPoint.dist_from_start;

                    if (locPoint.dist_from_start < 1000) {
                        strDistance = "From start: " + (int) (dist) + " m";
                    } else {
                        dist = Utility.roundTwoDecimals(dist / 1000.0);
                        strDistance = "From start: " + dist + " km";
                    }
                } else if (location != null) {
                    float dist = (float) Utility.GetDistanceBetweenPoints(locPoint.latitude, locPoint.longitude, 0, location.getLatitude(), location.getLongitude(), 0);

                    if (dist < 1000) {
                        strDistance = "Distance: " + (int) (dist) + " m";
                    } else {
                        strDistance = "Distance: " + Utility.roundTwoDecimals(dist / 1000.0f) + " km";
                    }
                } else {
                    strDistance = "Distance: -";
                }

                //-------------------------------------------------------
                rectWidth = Math.max(rectWidth, paintText.measureText(strDistance)) + 10.0f;
                float rectX = x - 5;
                // The bottom of the box sits 1 px below the top of the flag, so box and flag join.
                float rectY = y - img_Flag.getHeight() - rectHeight + 1;
                Shader shader = new LinearGradient(rectX, rectY, rectX, rectY + rectHeight, background.getColor(), Color.argb(255, 255, 255, 255), Shader.TileMode.REPEAT);
                // background belongs to the caller, so its shader is cleared after the fill and
                // the stroke is drawn without it.
                background.setShader(shader);

                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, background);
                background.setShader(null);
                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBlackStroke);
                //Paint rect's text -----------------------------------------------------------
                float textY = rectY + paintText.getTextSize() + 2.0f * density;
                canvas.drawText(locPoint.locationName, x, textY, paintText);

                if (infoData != null) {
                    for (int i = 0; i < infoData.length; i++) {
                        textY = textY + paintLocationInfo.getTextSize() + 3.0f * density;
                        canvas.drawText(infoData[i], x, textY, paintLocationInfo);
                    }
                }

                textY = textY + paintLocationInfo.getTextSize() + 3.0f * density;
                canvas.drawText(strDistance, x, textY, paintLocationInfo);
                textY = textY + paintLocationInfo.getTextSize() + 3.0f * density;
                canvas.drawText(str_height, x, textY, paintLocationInfo);

                //---------------
                if (locPoint.tmpImage != null) {
                    // For the first second after a press, the small tmpImage is drawn. After that,
                    // the file at imagePath is decoded once into tempBitmap and turned 90 degrees.
                    // Nothing is drawn on the frame that decodes it. If decoding returns null, it
                    // is tried again on the next frame.
                    if (System.currentTimeMillis() - screenPressedStartTime > 1000) {
                        if (tempBitmap == null) {
                            //Read image from file system
                            File file = new File(locPoint.imagePath);
                            Bitmap decodedBitmap = Utility.decodeBitmapFile(file, (int) (80.0f * density));

                            if (decodedBitmap != null) {
                                int w = decodedBitmap.getWidth();
                                int h = decodedBitmap.getHeight();
                                // create a matrix object
                                Matrix mtx = new Matrix();
                                mtx.postRotate(90);
                                // rotate the Bitmap
                                decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, w, h, mtx, true);
                                tempBitmap = decodedBitmap;
                            }
                        } else {
                            //Bitmap is already decoded, reuse it
                            canvas.drawBitmap(tempBitmap, x - 5, rectY - tempBitmap.getHeight() - 2, null);
                        }
                    } else {
                        canvas.drawBitmap(locPoint.tmpImage, x - 5, rectY - locPoint.tmpImage.getHeight() - 2, null);
                    }
                }
            } else {
                String locName = locPoint.locationName;

                // A name over 16 characters becomes its first 15 characters plus "..", so a
                // 20-character name is shown as 17.
                if (locName.length() > 16) {
                    locName = locName.substring(0, 15) + "..";
                }

                float rectHeight = paintText.getTextSize() + 6.0f * density + 1;
                float rectWidth = paintText.measureText(locName) + 8.0f * density;
                float rectX = x - 3.0f * density;
                float rectY = y - img_Flag.getHeight() - 10.0f - paintText.getTextSize();
                //-------------------------------
                Shader shader1 = new LinearGradient(rectX, rectY, rectX, rectY + rectHeight, background.getColor(), Color.argb(255, 255, 255, 255), Shader.TileMode.REPEAT);
                background.setShader(shader1);
                background.setDither(true);

                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, background);

                background.setShader(null);
                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBlackStroke);
                //Paint rect's text -----------------------------------------
                canvas.drawText(locName, x, rectY + paintText.getTextSize() + 2.0f * density, paintText);

                // A non-empty imagePath adds a yellow camera badge above the short label.
                if (locPoint.imagePath != null && locPoint.imagePath.length() > 0) {
                    canvas.drawRect(rectX, rectY - img_Captured.getHeight() - 6.0f, rectX + img_Captured.getWidth() + 6.0f, rectY - 2.0f, paintYellow);
                    canvas.drawRect(rectX, rectY - img_Captured.getHeight() - 6.0f, rectX + img_Captured.getWidth() + 6.0f, rectY - 2.0f, paintBlackStroke);
                    canvas.drawBitmap(img_Captured, x, rectY - img_Captured.getHeight() - 3.0f, null);
                }
            }
        }

        /**
         * y is the text baseline. The box reaches text size + 2 * density above it and is 6 *
         * density taller than the text.
         */
        private void drawSingleLineText(Canvas canvas, String text, float x, float y, Paint paintText, Paint paintBackground, boolean paintBorder, boolean useShader) {
            float rectHeight = paintText.getTextSize() + 6.0f * density;
            float rectWidth = paintText.measureText(text) + 8.0f * density;
            float rectX = x - 4.0f * density;
            float rectY = y - paintText.getTextSize() - 2.0f * density + 1;

            //-------------------------------
            if (useShader) {
                Shader shader1 = new LinearGradient(rectX, rectY, rectX, rectY + rectHeight, Color.argb(255, 240, 240, 200), Color.argb(255, 255, 255, 250),
                        Shader.TileMode.REPEAT);
                paintBackground.setShader(shader1);
            }

            canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBackground);

            // The shader is removed after the fill so the caller's paint keeps no gradient.
            if (useShader) {
                paintBackground.setShader(null);
            }

            if (paintBorder)
                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paintBlackStroke);

            canvas.drawText(text, x, y, paintText);
        }
    }
}

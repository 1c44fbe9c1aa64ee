package com.brireRia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers: distances and surfaces in metres from coordinates in degrees, screen clipping
 * in pixels, bitmaps, time strings, email/MMS intents and elevation look-ups. No member throws a
 * checked exception; failures show in the return value.
 */
public class Utility {

	private static final double EARTH_RADIUS = 6371000;
	// The elevation service takes at most 512 locations per request.
	private static final int ELEVATION_BATCH = 512;

	/**
	 * Haversine ground distance in metres, combined with the height difference. Identical points
	 * give exactly 0, and the result is never negative.
	 */
	public static double GetDistanceBetweenPoints(double lat1, double lon1, double h1, double lat2, double lon2, double h2) {
		double sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double a = sinLat * sinLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
		double ground = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.min(1, a)));
		return Math.sqrt(ground * ground + (h2 - h1) * (h2 - h1));
	}

	public static double roundOneDecimal(double v) {
		return round(v, 10);
	}

	public static double roundTwoDecimals(double v) {
		return round(v, 100);
	}

	public static double roundThreeDecimals(double v) {
		return round(v, 1000);
	}

	// Half up; NaN and infinities pass through.
	private static double round(double v, double factor) {
		return Double.isNaN(v) || Double.isInfinite(v) ? v : Math.round(v * factor) / factor;
	}

	/**
	 * Sum of the horizontal segment lengths in metres.
	 */
	public static double calculateRouteLength(ArrayList<LocationData> points) {
		double length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += distance(points.get(i - 1), points.get(i));
		}
		return length;
	}

	/**
	 * Like calculateRouteLength, plus the closing edge from the last point back to the first
	 * when there are more than two points.
	 */
	public static double calculateAreaPerimeter(ArrayList<LocationData> points) {
		double perimeter = calculateRouteLength(points);
		if (points.size() > 2) {
			perimeter += distance(points.get(points.size() - 1), points.get(0));
		}
		return perimeter;
	}

	private static double distance(LocationData a, LocationData b) {
		return GetDistanceBetweenPoints(a.latitude, a.longitude, 0, b.latitude, b.longitude, 0);
	}

	public static RouteData getRouteLengthFromData(RouteData routeData) {
		routeData.routeLength = (float) calculateRouteLength(routeData.routeLocations);
		return routeData;
	}

	public static AreaData getSurfaceAndPerimeterFromData(AreaData areaData) {
		areaData.surface = (float) polygonArea(areaData.areaLocations);
		areaData.perimeter = (float) calculateAreaPerimeter(areaData.areaLocations);
		return areaData;
	}

	/**
	 * Surface in m2 of the polygon given by metre offsets.
	 */
	public static double polygonArea(LogicPoint[] points) {
		Poligon poligon = new Poligon("area");
		for (LogicPoint p : points) {
			poligon.addPoint(p);
		}
		return poligon.getPoligonAreaSize();
	}

	/**
	 * Surface in m2. Each point becomes east and north metre offsets from the first point, measured
	 * one axis at a time as the screens do.
	 */
	public static double polygonArea(ArrayList<LocationData> points) {
		LogicPoint[] offsets = new LogicPoint[points.size()];
		for (int i = 0; i < offsets.length; i++) {
			LocationData ref = points.get(0);
			LocationData p = points.get(i);
			double x = GetDistanceBetweenPoints(p.latitude, p.longitude, 0, p.latitude, ref.longitude, 0);
			double y = GetDistanceBetweenPoints(p.latitude, p.longitude, 0, ref.latitude, p.longitude, 0);
			offsets[i] = new LogicPoint(p.longitude < ref.longitude ? -x : x, p.latitude < ref.latitude ? -y : y, 0);
		}
		return polygonArea(offsets);
	}

	/**
	 * Surface in m2 of the origin followed by the offsets. Offsets that already start at the
	 * origin give the same result.
	 */
	public static double polygonArea2(ArrayList<LogicPoint> offsets) {
		ArrayList<LogicPoint> points = new ArrayList<LogicPoint>(offsets);
		points.add(0, new LogicPoint(0, 0, 0));
		return polygonArea(points.toArray(new LogicPoint[0]));
	}

	/**
	 * Heron's formula; sides that form no triangle give 0.
	 */
	public static float calculateTriangleSurface(float a, float b, float c) {
		double s = (a + b + c) / 2.0;
		return (float) Math.sqrt(Math.max(0, s * (s - a) * (s - b) * (s - c)));
	}

	/**
	 * Area centroid of the polygon, or the mean of its points when it has no area.
	 */
	public static LogicPoint calculateCenterOfMass(ArrayList<LogicPoint> points) {
		double doubleArea = 0, cx = 0, cy = 0, sumX = 0, sumY = 0;
		int n = points.size();
		for (int i = 0; i < n; i++) {
			LogicPoint p = points.get(i);
			LogicPoint q = points.get((i + 1) % n);
			double cross = p.getX() * q.getY() - q.getX() * p.getY();
			doubleArea += cross;
			cx += (p.getX() + q.getX()) * cross;
			cy += (p.getY() + q.getY()) * cross;
			sumX += p.getX();
			sumY += p.getY();
		}
		if (Math.abs(doubleArea) < 1e-9) {
			return new LogicPoint(sumX / n, sumY / n, 0);
		}
		return new LogicPoint(cx / (3 * doubleArea), cy / (3 * doubleArea), 0);
	}

	public static ArrayList<LogicPoint> normaliseLine(double x1, double y1, double x2, double y2, double width, double height) {
		return normaliseLine(x1, y1, x2, y2, width, height, 0, 0);
	}

	/**
	 * Clips the segment to [xOffset, xOffset+width] x [yOffset, yOffset+height] (Liang-Barsky).
	 * Returns the two clipped end points in the segment's direction, or an empty list when no part
	 * of it lies in the rectangle.
	 */
	public static ArrayList<LogicPoint> normaliseLine(double x1, double y1, double x2, double y2, double width, double height, double xOffset, double yOffset) {
		ArrayList<LogicPoint> points = new ArrayList<LogicPoint>();
		double dx = x2 - x1;
		double dy = y2 - y1;
		double[] p = {-dx, dx, -dy, dy};
		double[] q = {x1 - xOffset, xOffset + width - x1, y1 - yOffset, yOffset + height - y1};
		double t0 = 0, t1 = 1;
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0)
					return points;
			} else if (p[i] < 0) {
				t0 = Math.max(t0, q[i] / p[i]);
			} else {
				t1 = Math.min(t1, q[i] / p[i]);
			}
		}
		if (t0 > t1)
			return points;
		points.add(new LogicPoint(x1 + t0 * dx, y1 + t0 * dy, 0));
		points.add(new LogicPoint(x1 + t1 * dx, y1 + t1 * dy, 0));
		return points;
	}

	public static boolean isLineInScreen(double x1, double y1, double x2, double y2, double width, double height) {
		return normaliseLine(x1, y1, x2, y2, width, height).size() == 2;
	}

	/**
	 * Margins narrow the box, negative ones widen it. Edges count as inside.
	 */
	public static boolean isPointInside(double x, double y, double width, double height, double marginLeft, double marginTop, double marginRight, double marginBottom) {
		return x >= marginLeft && x <= width - marginRight && y >= marginTop && y <= height - marginBottom;
	}

	/**
	 * True when the outline p0-p1-p2-p3 crosses itself: edge 0-1 crosses 2-3, or 1-2 crosses 3-0.
	 */
	public static boolean checkAreLinesCrossing(PointF[] pointers) {
		return segmentsCross(pointers[0], pointers[1], pointers[2], pointers[3])
				|| segmentsCross(pointers[1], pointers[2], pointers[3], pointers[0]);
	}

	private static boolean segmentsCross(PointF a, PointF b, PointF c, PointF d) {
		return side(a, b, c) * side(a, b, d) < 0 && side(c, d, a) * side(c, d, b) < 0;
	}

	private static double side(PointF a, PointF b, PointF p) {
		return Math.signum((double) (b.x - a.x) * (p.y - a.y) - (double) (b.y - a.y) * (p.x - a.x));
	}

	/**
	 * Display rotation 0..3, as Surface.ROTATION_0..ROTATION_270.
	 */
	public int getRotation(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	public static Bitmap resizeImage(Bitmap image, float scale) {
		if (image == null)
			return null;
		return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), true);
	}

	/**
	 * Decodes the file subsampled by the largest power of two that keeps both sides at least
	 * size pixels. Returns null on any failure.
	 */
	public static Bitmap decodeBitmapFile(File file, int size) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			int scale = 1;
			while (options.outWidth / (scale * 2) >= size && options.outHeight / (scale * 2) >= size)
				scale *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * New greyscale copy; the original is left as it is.
	 */
	public static Bitmap makeImageBlackWhite(Bitmap image) {
		Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(image, 0, 0, paint);
		return result;
	}

	/**
	 * Puts a thumbnail of each point's image, turned by 90 degrees, into tmpImage. Points whose
	 * image cannot be read keep their tmpImage. Touches no view, so it may run on any thread.
	 */
	public static void loadLocationPointsImages(ArrayList<LocationPointData> points, Context context, int size) {
		if (points == null)
			return;
		for (int i = 0; i < points.size(); i++) {
			try {
				LocationPointData lpd = points.get(i);
				if (lpd.imagePath == null || lpd.imagePath.trim().length() == 0)
					continue;
				Bitmap image = decodeBitmapFile(new File(lpd.imagePath), size);
				if (image != null) {
					Matrix mtx = new Matrix();
					mtx.postRotate(90);
					lpd.tmpImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mtx, true);
				}
			} catch (Exception | OutOfMemoryError e) {
			}
		}
	}

	/**
	 * Draws the view into a JPEG file, replacing any file there. False on failure.
	 */
	public static boolean setScreenCapture(View view, String jpgPath) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(jpgPath);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception | OutOfMemoryError e) {
			return false;
		}
	}

	/**
	 * Duration in seconds as H:MM:SS; a negative value (missing) gives "--".
	 */
	public static String getTimeStringFromIntValue(int seconds) {
		if (seconds < 0)
			return "--";
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Seconds from H:MM:SS, MM:SS or plain seconds; -1 for anything else, such as "--".
	 */
	public static long getTimeFromString(String text) {
		try {
			long seconds = 0;
			for (String part : text.trim().split(":", -1)) {
				seconds = seconds * 60 + Long.parseLong(part.trim());
			}
			return seconds;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Local date and time, safe in file names, e.g. 20240131_235959.
	 */
	public static String getCurrentDateTimeString() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * The phone number without separators such as spaces, dashes and brackets.
	 */
	public static String replaceChars_PN(String phoneNumber) {
		return PhoneNumberUtils.stripSeparators(phoneNumber);
	}

	/**
	 * Writes the point's position into the JPEG's GPS tags. Failures are ignored.
	 */
	public static void writeLocationEXIFData(LocationPointData lpd, String jpegPath) {
		try {
			ExifInterface exif = new ExifInterface(jpegPath);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(lpd.latitude));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lpd.latitude < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(lpd.longitude));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lpd.longitude < 0 ? "W" : "E");
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(lpd.height) * 100) + "/100");
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, lpd.height < 0 ? "1" : "0");
			exif.saveAttributes();
		} catch (Exception e) {
		}
	}

	// Degrees, minutes and seconds as EXIF rationals: 45.5 gives "45/1,30/1,0/1000".
	private static String toExifDegrees(double value) {
		value = Math.abs(value);
		int degrees = (int) value;
		value = (value - degrees) * 60;
		int minutes = (int) value;
		return degrees + "/1," + minutes + "/1," + Math.round((value - minutes) * 60000) + "/1000";
	}

	/**
	 * Email with one attachment given as a URI string, e.g. "file:///sdcard/a.kml".
	 */
	public static void sendEmail(Context context, String subject, String body, String attachmentUri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachmentUri));
		startEmail(context, intent, subject, body);
	}

	/**
	 * Email with the file at filePath and the images at imagePaths attached (plain paths).
	 */
	public static void sendEmail(Context context, String subject, String body, String filePath, ArrayList<String> imagePaths) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(new File(filePath)));
		for (String path : imagePaths) {
			uris.add(Uri.fromFile(new File(path)));
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		startEmail(context, intent, subject, body);
	}

	// Shows no Toast, since some callers are worker threads.
	private static void startEmail(Context context, Intent intent, String subject, String body) {
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setType("message/rfc822");
		context.startActivity(Intent.createChooser(intent, "Send email"));
	}

	public static void sendLocationImageViaEmail(Context context, LocationPointData lpd) {
		sendEmail(context, "Location: " + lpd.locationName, locationText(lpd), "file://" + lpd.imagePath);
	}

	private static String locationText(LocationPointData lpd) {
		return lpd.locationName + "\n" + lpd.locationDescription + "\nLat: " + lpd.latitude + ", Lon: " + lpd.longitude + ", Height: " + lpd.height + " m";
	}

	/**
	 * Sends a 320 px copy of the point's image as MMS, the same way UploadScreenshotActivity
	 * sends a screenshot. Does nothing without mounted external storage; a file that cannot be
	 * decoded throws.
	 */
	public static void sendLocationImageViaMMS(Context context, LocationPointData lpd) {
		if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState()))
			return;
		Bitmap image = decodeBitmapFile(new File(lpd.imagePath), 320);
		File dir = new File(Environment.getExternalStorageDirectory(), ApplicationSettings.exportImportFolder + File.separator + "Pictures2");
		dir.mkdirs();
		File imageFile = new File(dir, "tempImage.jpg");
		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			try {
				image.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				out.close();
			}
			String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), imageFile.getName());
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.putExtra("sms_body", locationText(lpd));
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			share.setType("image/jpeg");
			context.startActivity(share);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Elevation in metres of one place, or NaN when the look-up fails.
	 */
	public static double getLocationElevationFromGoogleMaps(double longitude, double latitude) {
		ArrayList<LocationData> points = new ArrayList<LocationData>();
		points.add(new LocationData(longitude, latitude, Double.NaN));
		getLocationListElevationFromGoogleMaps(points);
		return points.get(0).height;
	}

	/**
	 * Sets every point's height from the elevation service, in batches. Returns true when all
	 * heights were set; on any failure (or an empty list) no height changes and false is returned.
	 */
	public static boolean getLocationListElevationFromGoogleMaps(ArrayList<LocationData> points) {
		try {
			double[] heights = new double[points.size()];
			for (int start = 0; start < heights.length; start += ELEVATION_BATCH) {
				int end = Math.min(heights.length, start + ELEVATION_BATCH);
				StringBuilder query = new StringBuilder("locations=");
				for (int i = start; i < end; i++) {
					query.append(i > start ? "%7C" : "").append(coordinates(points.get(i)));
				}
				JSONArray results = getElevationResults(query.toString());
				if (results == null || results.length() != end - start)
					return false;
				for (int i = start; i < end; i++) {
					heights[i] = results.getJSONObject(i - start).getDouble("elevation");
				}
			}
			for (int i = 0; i < heights.length; i++) {
				points.get(i).height = heights[i];
			}
			return heights.length > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * samples evenly spaced points from start to end with their elevation, or null on failure.
	 */
	public static ArrayList<LocationData> getElevationPathFromGoogleMaps(LocationData start, LocationData end, int samples) {
		try {
			JSONArray results = getElevationResults("path=" + coordinates(start) + "%7C" + coordinates(end) + "&samples=" + samples);
			if (results == null)
				return null;
			ArrayList<LocationData> path = new ArrayList<LocationData>();
			for (int i = 0; i < results.length(); i++) {
				JSONObject location = results.getJSONObject(i).getJSONObject("location");
				path.add(new LocationData(location.getDouble("lng"), location.getDouble("lat"), results.getJSONObject(i).getDouble("elevation")));
			}
			return path;
		} catch (Exception e) {
			return null;
		}
	}

	private static String coordinates(LocationData ld) {
		return String.format(Locale.US, "%.6f,%.6f", ld.latitude, ld.longitude);
	}

	// The "results" array of the service's JSON reply, or null unless its status is OK.
	private static JSONArray getElevationResults(String query) throws Exception {
		URLConnection connection = new URL(ApplicationSettings.elevationServiceUrl + "?" + query).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(25000);
		InputStream in = connection.getInputStream();
		try {
			JSONObject reply = new JSONObject(MapService.inputStreamToString(in));
			return "OK".equals(reply.optString("status")) ? reply.getJSONArray("results") : null;
		} finally {
			in.close();
		}
	}
}

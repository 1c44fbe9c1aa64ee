/*
 * Stores and loads recorded routes, areas, location markers and marker categories in one SQLite
 * database, through static helpers that each take an open SQLiteDatabase. Routes and areas keep a
 * header row in one table and their ordered track points in a second table keyed by route_id or
 * area_id. Markers live in a single table whose route_id, area_id and class_id columns tie them to
 * a route, an area or a category. Markers are saved first with saveLocations, which writes each
 * new row id back into the marker objects, so that saveRoute or saveArea can then stamp those ids
 * with the new route or area id. Every write runs in its own transaction and reports failure as
 * false or -1, while list reads return an empty list when nothing matches and null when the query
 * throws.
 */
package com.brireRia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

/**
 * The static helpers never use the helper instance itself; they work on whichever SQLiteDatabase
 * the caller passes in, so opening that database and closing it remain the caller's job.
 */
public class DataBaseInterface extends SQLiteOpenHelper {

    /**
     * File name that SQLiteOpenHelper opens, or creates in the app's database directory; changing
     * it points the app at a different, initially empty, database.
     */
    public static final String DATABASE_NAME = "gpsExplorerDB9.db";

    public static final int DATABASE_VERSION_V1 = 1;
    /**
     * Version handed to SQLiteOpenHelper: a new file gets onCreate, and an existing file stored
     * with a lower version gets onUpgrade instead.
     */
    public static final int DATABASE_VERSION = DATABASE_VERSION_V1;

    /**
     * Every query, insert and delete below reaches its table only through these constants, so they
     * must match the names onCreate used when the file was first built.
     */
    public static final String TABLE_NAME_1 = "Area";
    public static final String TABLE_NAME_2 = "AreaPoints";
    public static final String TABLE_NAME_3 = "Route";
    public static final String TABLE_NAME_4 = "RoutePoints";
    public static final String TABLE_NAME_5 = "LocationCategory";
    public static final String TABLE_NAME_6 = "LoactionPoints";

    /**
     * Route header table; the perimeter column holds RouteData.routeLength, and AUTOINCREMENT
     * keeps SQLite from reusing the _id of a deleted route for a new one.
     */
    private static final String ROUTE_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_3 + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "route_name TEXT, " +
                    "description TEXT, " +
                    "perimeter REAL, " +
                    "date_time_added INTEGER, " +
                    "time_elapsed INTEGER, " +
                    "average_moving_speed REAL, " +
                    "average_moving_time INTEGER, " +
                    "max_speed REAL)";

    /**
     * Route track points have no key of their own; route_id is a plain integer with no foreign
     * key, so removing a route's points is done by an explicit delete, as deleteRoute does.
     */
    private static final String ROUTE_POINTS_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_4 + " (" +
                    "route_id INTEGER, " +
                    "geo_point_number INTEGER, " +
                    "lat REAL, " +
                    "lon REAL, " +
                    "height REAL, " +
                    "speed REAL, " +
                    "date_time INTEGER)";

    /**
     * Marker table shared by routes, areas and categories: class_id holds a LocationCategory _id,
     * or 0 for the built-in Main category, and route_id and area_id stay null until saveRoute or
     * saveArea link the marker.
     */
    private static final String LOCATION_POINTS_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_6 + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "location_name TEXT, " +
                    "location_description TEXT, " +
                    "date_time INTEGER, " +
                    "class_id INTEGER, " +
                    "lat REAL, " +
                    "lon REAL, " +
                    "height REAL, " +
                    "dist_from_start REAL, " +
                    "route_id INTEGER, " +
                    "area_id INTEGER, " +
                    "picture_id INTEGER, " +
                    "picture_url TEXT)";

    /**
     * Category ids come from AUTOINCREMENT and so start at 1, which leaves 0 free to stand for the
     * Main category that getLocationCategories adds in memory.
     */
    private static final String LOCATION_CATEGORY_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_5 + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "category_name TEXT, " +
                    "description TEXT, " +
                    "creationTime INTEGER)";

    /**
     * Area outline points, keyed only by area_id and a 1-based geo_point_number written by
     * saveArea.
     */
    private static final String AREA_POINTS_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_2 + " (" +
                    "area_id INTEGER, " +
                    "geo_point_number INTEGER, " +
                    "lat REAL, " +
                    "lon REAL, " +
                    "height REAL)";

    /**
     * Area header table; perimeter and surface are stored as REAL and read back as float by
     * getAreas.
     */
    private static final String AREA_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_1 + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "area_name TEXT, " +
                    "description TEXT, " +
                    "perimeter REAL, " +
                    "surface REAL, " +
                    "date_time_added INTEGER)";

    public DataBaseInterface(Context context) {

        // A null CursorFactory makes the helper use the platform's default cursor type for all
        // queries.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
    }

    /**
     * Runs only when the database file does not yet exist, and SQLiteOpenHelper wraps the call in
     * a transaction, so a failing statement leaves none of the six tables behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(AREA_TABLE_CREATE);
        db.execSQL(AREA_POINTS_TABLE_CREATE);
        db.execSQL(ROUTE_TABLE_CREATE);
        db.execSQL(ROUTE_POINTS_TABLE_CREATE);
        db.execSQL(LOCATION_CATEGORY_TABLE_CREATE);
        db.execSQL(LOCATION_POINTS_TABLE_CREATE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldDB_Version, int newDB_Version) {

    }

    /**
     * Inserts the route header, then one RoutePoints row per location, then links the given
     * markers to the route, all in one transaction; returns true only when that transaction is
     * marked successful, and on success routeData.routeID holds the new row id.
     */
    public static boolean saveRoute(SQLiteDatabase dataBase, RouteData routeData) {

        ContentValues cv;
        long id;

        // Keys must match the Route column names exactly, since insert maps each key to a column
        // of that name and fails on an unknown one.
        cv = new ContentValues();
        cv.put("route_name", routeData.routeName);
        cv.put("description", routeData.routeDescription);
        cv.put("perimeter", routeData.routeLength);
        cv.put("date_time_added", routeData.date_time_added);
        cv.put("time_elapsed", routeData.time_elapsed);
        cv.put("average_moving_speed", routeData.average_moving_speed);
        cv.put("average_moving_time", routeData.moving_time);
        cv.put("max_speed", routeData.max_speed);

        // A single transaction makes the header, its points and the marker links commit together
        // or not at all.
        dataBase.beginTransaction();

        try {

            id = dataBase.insert(TABLE_NAME_3, null, cv);

            // insert reports failure as -1; returning here skips setTransactionSuccessful, so the
            // finally block's endTransaction rolls back.
            if(id == -1)
                return false;

            // Written back as soon as the header insert succeeds, so callers can use the id
            // without querying for it.
            routeData.routeID = id;

            // routeLocations must not be null; an empty list still saves a header with no points
            // and returns true.
            for(int i = 0; i < routeData.routeLocations.size(); i++){

                cv = new ContentValues();
                cv.put("route_id", (int)id);
                // Points are numbered from 1: the location at index 0 becomes geo_point_number 1,
                // index 1 becomes 2, and so on.
                cv.put("geo_point_number", i+1);
                cv.put("lat", routeData.routeLocations.get(i).latitude);
                cv.put("lon", routeData.routeLocations.get(i).longitude);
                cv.put("height", routeData.routeLocations.get(i).height);
                cv.put("speed", routeData.routeLocations.get(i).speed);
                cv.put("date_time", routeData.routeLocations.get(i).time);

                // A failed point insert returns false before the commit mark, so the header row
                // inserted above is rolled back as well.
                long gotId = dataBase.insert(TABLE_NAME_4, null, cv);
                if(gotId == -1)
                    return false;
            }

            // Each marker must already carry its LoactionPoints row id, as saveLocations sets it;
            // the update only sets route_id on that row, and a marker whose id matches no row
            // updates nothing without failing the save.
            if(routeData.markerPoints != null && routeData.markerPoints.size() > 0){

                for(int i = 0; i < routeData.markerPoints.size(); i++) {
                    cv = new ContentValues();
                    cv.put("route_id", id);
                    dataBase.update(TABLE_NAME_6, cv, BaseColumns._ID + " = "
                            + routeData.markerPoints.get(i).id,
                            null);
                }

            }

            // Marking success before the return lets the finally block's endTransaction commit
            // rather than roll back.
            dataBase.setTransactionSuccessful();

            return true;

        } catch (Exception e) {
            // Any exception is logged, the transaction rolls back in finally, and control falls
            // through to the return false below.
            Log.d("DB error", "" + e.getMessage());
        } finally {
            dataBase.endTransaction();
        }

        return false;
    }

    /**
     * Renames one category row; returns true whenever the update runs without throwing, including
     * when no row has that id, because the update count is not checked.
     */
    public static boolean changeCategoryName(SQLiteDatabase dataBase, long categoryID, String newCategoryName) {

        String whereClause;
        ContentValues cv;

        dataBase.beginTransaction();

        // The transaction is already open here but the try/finally below is not, so it has to be
        // ended by hand before this early return.
        if(categoryID == -1){
            dataBase.endTransaction();
            return false;
        }

        try {
            cv = new ContentValues();
            cv.put("category_name", newCategoryName);
            // The where clause embeds the numeric id directly, for example categoryID 7 gives "_id
            // = 7".
            whereClause = BaseColumns._ID + " = " + categoryID;

            dataBase.update(TABLE_NAME_5, cv, whereClause, null);

            dataBase.setTransactionSuccessful();

            return true;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        } finally {
            dataBase.endTransaction();
        }

        return false;
    }

    /**
     * Same three-step pattern as saveRoute: insert the Area header, then 1-based outline points,
     * then set area_id on the listed markers, all committed together or rolled back together.
     */
    public static boolean saveArea(SQLiteDatabase dataBase, AreaData areaData) {

        ContentValues cv;
        long id;

        cv = new ContentValues();
        cv.put("area_name", areaData.areaName);
        cv.put("description", areaData.areaDescription);
        cv.put("perimeter", areaData.perimeter);
        cv.put("surface", areaData.surface);
        cv.put("date_time_added", areaData.date_timeRecorded);

        dataBase.beginTransaction();

        try {

            // -1 means the header insert failed; returning before setTransactionSuccessful makes
            // endTransaction roll back.
            id = dataBase.insert(TABLE_NAME_1, null, cv);

            if(id == -1)
                return false;

            // The new id is written into areaData right away so callers can use it after a
            // successful save.
            areaData.areaID = id;

            for(int i = 0; i < areaData.areaLocations.size(); i++){

                cv = new ContentValues();
                cv.put("area_id", (int)id);
                // Outline points are numbered from 1, so the location at index i is stored as i+1.
                cv.put("geo_point_number", i+1);
                cv.put("lat", areaData.areaLocations.get(i).latitude);
                cv.put("lon", areaData.areaLocations.get(i).longitude);
                cv.put("height", areaData.areaLocations.get(i).height);

                // Failing one point insert aborts the whole save, including the header row.
                long gotId = dataBase.insert(TABLE_NAME_2, null, cv);
                if(gotId == -1)
                    return false;
            }

            // Marker ids come from an earlier saveLocations call; each listed LoactionPoints row
            // gets this area's id in its area_id column.
            if(areaData.markerPoints != null && areaData.markerPoints.size() > 0){

                for(int i = 0; i < areaData.markerPoints.size(); i++) {
                    cv = new ContentValues();
                    cv.put("area_id", id);
                    dataBase.update(TABLE_NAME_6, cv, BaseColumns._ID + " = "
                    + areaData.markerPoints.get(i).id,
                            null);
                }

            }

            // Without this mark the finally block would roll back every insert and update above.
            dataBase.setTransactionSuccessful();

            return true;

        } catch (Exception e) {
            // Exceptions are logged and the method falls through to return false once the
            // transaction has ended.
            Log.d("DB error", "" + e.getMessage());
        } finally {
            dataBase.endTransaction();
        }

        return false;
    }

    /**
     * Inserts markerPoints from markerIndex to the end of the list in one transaction, leaving
     * entries before markerIndex untouched; a markerIndex equal to the list size inserts nothing
     * and returns true.
     */
    public static boolean saveLocations(SQLiteDatabase dataBase, ArrayList<LocationPointData> markerPoints,
                                        int markerIndex) {

        ContentValues cv;
        long id;

        dataBase.beginTransaction();

        try {

            // Each new row gets no route_id or area_id here; saveRoute or saveArea set those
            // later, using the ids written back below.
            for (int i = markerIndex; i < markerPoints.size(); i++) {

                cv = new ContentValues();
                cv.put("location_name", markerPoints.get(i).locationName);
                cv.put("location_description", markerPoints.get(i).locationDescription);
                cv.put("date_time", markerPoints.get(i).time);
                cv.put("class_id", markerPoints.get(i).classID);
                cv.put("lat", markerPoints.get(i).latitude);
                cv.put("lon", markerPoints.get(i).longitude);
                cv.put("height", markerPoints.get(i).height);
                cv.put("dist_from_start", markerPoints.get(i).dist_from_start);
                // The marker's imagePath is stored in the picture_url column, which the marker
                // reads map back into imagePath.
                cv.put("picture_url", markerPoints.get(i).imagePath);

                id = dataBase.insert(TABLE_NAME_6, null, cv);
                // The id is stored in the marker before the -1 check, so a failed insert leaves -1
                // in that marker's id.
                markerPoints.get(i).id = id;
                // Returning before setTransactionSuccessful rolls back every marker this call
                // inserted.
                if (id == -1)
                    return false;

            }

            // Marks the batch for commit; endTransaction in finally then writes all rows at once.
            dataBase.setTransactionSuccessful();

            return true;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        } finally {
            dataBase.endTransaction();
        }

        return false;
    }

    /**
     * Loads every Route header with no track points and no markers attached; points and markers
     * are fetched per route by the methods below.
     */
    public static ArrayList<RouteData> getRoutes(SQLiteDatabase dataBase) {

        Cursor cursor = null;

        ArrayList<RouteData> allRoutes;

        allRoutes = new ArrayList<>();

        String[] columns;

        // The cursor indices used below follow this array's order, so adding or reordering columns
        // means updating those indices too.
        columns = new String[]{BaseColumns._ID, "route_name",
                "description", "perimeter", "date_time_added", "time_elapsed",
                "average_moving_speed", "average_moving_time", "max_speed"};

        try {

            // No where clause and no ORDER BY, so every route is returned in the order SQLite
            // yields the rows.
            cursor = dataBase.query(TABLE_NAME_3, columns, null, null, null, null, null);

            // moveToFirst is false on an empty table, which leaves allRoutes empty and returns it
            // rather than null.
            if (cursor.moveToFirst()) {

                do {

                    RouteData rd = new RouteData();

                    int id = cursor.getInt(0);
                    String route_name = cursor.getString(1);
                    String route_description = cursor.getString(2);
                    // The REAL perimeter column is read as float, narrowing the stored double
                    // before it reaches routeLength.
                    float route_perimeter = cursor.getFloat(3);

                    rd.routeID = id;
                    rd.routeName = route_name;
                    rd.routeDescription = route_description;
                    rd.routeLength = route_perimeter;

                    rd.date_time_added = cursor.getLong(4);
                    rd.time_elapsed = cursor.getLong(5);
                    rd.average_moving_speed = cursor.getFloat(6);
                    rd.moving_time = cursor.getLong(7);
                    rd.max_speed = cursor.getFloat(8);

                    allRoutes.add(rd);

                } while (cursor.moveToNext());

            }

            // An empty or filled list means the query ran; null from the final return means it
            // threw.
            return allRoutes;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Returns the stored track points of one route as LocationData; a route id with no rows gives
     * an empty list, and null is returned only when the query throws.
     */
    public static ArrayList<LocationData> getRouteLocationPoints(SQLiteDatabase dataBase, long routeID) {

        String whereClause;
        Cursor cursor = null;

        ArrayList<LocationData> routeLocationPoints;

        // geo_point_number and route_id are not selected, so the returned points carry only
        // position, height, speed and time.
        String[] columns = new String[]{"lat", "lon", "height", "speed", "date_time"};

        try {

            String route_id = "" + routeID;

            // The long id is concatenated into the clause, for example routeID 12 gives "route_id
            // = 12".
            whereClause = "route_id = " + route_id;

            // The query has no ORDER BY, so point order comes from how SQLite returns the rows
            // rather than from geo_point_number.
            cursor = dataBase.query(TABLE_NAME_4, columns, whereClause, null, null, null, null);

            routeLocationPoints = new ArrayList<>();

            if (cursor.moveToFirst()) {

                do{

                    LocationData ld = new LocationData();

                    ld.latitude = cursor.getDouble(0);
                    ld.longitude = cursor.getDouble(1);
                    ld.height = cursor.getDouble(2);
                    ld.speed = cursor.getDouble(3);
                    // date_time is an INTEGER column read as long into the point's time field.
                    ld.time = cursor.getLong(4);

                    routeLocationPoints.add(ld);

                }while(cursor.moveToNext());

            }

            return routeLocationPoints;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Returns the markers that saveRoute linked to this route.
     */
    public static ArrayList<LocationPointData> getRouteMarkers(SQLiteDatabase dataBase, long routeID) {

        // Reads every LoactionPoints row whose route_id matches; rows with a null route_id never
        // match, so markers not yet linked by saveRoute are left out.
        String whereClause;
        Cursor cursor = null;

        ArrayList<LocationPointData> routeMarkerPoints;

        // Indices 0 to 9 below follow this array; location_description comes after picture_url
        // here, unlike the order of the table's columns.
        String[] columns = new String[]{BaseColumns._ID, "location_name", "date_time",
                "lat", "lon", "height", "dist_from_start", "picture_url", "location_description", "class_id"};

        try {

            String route_id = "" + routeID;

            whereClause = "route_id = " + route_id;

            cursor = dataBase.query(TABLE_NAME_6, columns, whereClause, null, null, null, null);

            // The list is created only once the query has succeeded; an exception jumps to the
            // catch and the method returns null.
            routeMarkerPoints = new ArrayList<>();

            if (cursor.moveToFirst()) {

                do{

                    LocationPointData lpd = new LocationPointData();

                    // The row id is read back into lpd.id, so the returned markers can be passed
                    // to deleteLocation or re-linked by their id.
                    lpd.id = cursor.getLong(0);
                    lpd.locationName = cursor.getString(1);
                    lpd.time = cursor.getLong(2);
                    lpd.latitude = cursor.getDouble(3);
                    lpd.longitude = cursor.getDouble(4);
                    lpd.height = cursor.getDouble(5);
                    lpd.dist_from_start = cursor.getDouble(6);
                    lpd.imagePath = cursor.getString(7);
                    lpd.locationDescription = cursor.getString(8);
                    // class_id identifies the marker's category, with 0 standing for the Main
                    // category.
                    lpd.classID = cursor.getLong(9);

                    routeMarkerPoints.add(lpd);

                }while(cursor.moveToNext());

            }

            return routeMarkerPoints;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Loads all Area headers without their outline points or markers; getAreaLocationPoints and
     * getAreaMarkers fetch those per area.
     */
    public static ArrayList<AreaData> getAreas(SQLiteDatabase dataBase) {

        Cursor cursor = null;

        ArrayList<AreaData> allAreas;

        allAreas = new ArrayList<>();

        String[] tableColumns = {BaseColumns._ID, "area_name", "description", "perimeter",
                "surface", "date_time_added"};

        try {

            // No where clause, so every area row is returned; an empty table yields an empty list.
            cursor = dataBase.query(TABLE_NAME_1, tableColumns, null, null,
                                    null, null, null);

            if (cursor.moveToFirst()) {

                do {

                    AreaData ad = new AreaData();

                    // The indices follow tableColumns, so the row id is read at 0 and
                    // date_time_added at 5.
                    int id = cursor.getInt(0);
                    String category_name = cursor.getString(1);
                    String category_description = cursor.getString(2);
                    float perimeter = cursor.getFloat(3);
                    float surface = cursor.getFloat(4);

                    ad.areaID = id;
                    ad.areaName = category_name;
                    ad.areaDescription = category_description;
                    ad.perimeter = perimeter;
                    ad.surface = surface;
                    ad.date_timeRecorded = cursor.getLong(5);

                    allAreas.add(ad);

                } while (cursor.moveToNext());

            }

            // A returned list, even an empty one, means the query succeeded; null below means it
            // threw.
            return allAreas;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Returns an area's outline points with position and height only, since AreaPoints stores no
     * speed or time.
     */
    public static ArrayList<LocationData> getAreaLocationPoints(SQLiteDatabase dataBase, long areaID) {

        String whereClause;
        Cursor cursor = null;

        ArrayList<LocationData> areaLocationPoints;

        String[] columns = new String[]{"lat", "lon", "height"};

        try {

            areaLocationPoints = new ArrayList<>();

            // The numeric area id goes straight into the clause, for example areaID 3 gives
            // "area_id = 3".
            whereClause = "area_id = " + areaID;

            // No ORDER BY is given, so the points come back in the order SQLite yields them, not
            // sorted by geo_point_number.
            cursor = dataBase.query(TABLE_NAME_2, columns, whereClause, null, null, null, null);

            if (cursor.moveToFirst()) {

                do{

                    LocationData ld = new LocationData();

                    ld.latitude = cursor.getDouble(0);
                    ld.longitude = cursor.getDouble(1);
                    ld.height = cursor.getDouble(2);

                    areaLocationPoints.add(ld);

                }while(cursor.moveToNext());

            }

            return areaLocationPoints;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Returns the markers that saveArea linked to this area.
     */
    public static ArrayList<LocationPointData> getAreaMarkers(SQLiteDatabase dataBase, long areaID) {

        // Reads markers whose area_id equals areaID; markers linked only to a route have a null
        // area_id and are not returned.
        String whereClause;
        Cursor cursor = null;

        ArrayList<LocationPointData> areaMarkerPoints;

        // Same column list and cursor indices as getRouteMarkers, so the two readers fill
        // LocationPointData identically.
        String[] columns = new String[]{BaseColumns._ID, "location_name", "date_time",
                "lat", "lon", "height", "dist_from_start", "picture_url", "location_description", "class_id"};

        try {

            String area_id = "" + areaID;

            whereClause = "area_id = " + area_id;

            cursor = dataBase.query(TABLE_NAME_6, columns, whereClause, null, null, null, null);

            areaMarkerPoints = new ArrayList<>();

            if (cursor.moveToFirst()) {

                do{

                    LocationPointData lpd = new LocationPointData();

                    lpd.id = cursor.getLong(0);
                    lpd.locationName = cursor.getString(1);
                    lpd.time = cursor.getLong(2);
                    lpd.latitude = cursor.getDouble(3);
                    lpd.longitude = cursor.getDouble(4);
                    lpd.height = cursor.getDouble(5);
                    lpd.dist_from_start = cursor.getDouble(6);
                    lpd.imagePath = cursor.getString(7);
                    lpd.locationDescription = cursor.getString(8);
                    lpd.classID = cursor.getLong(9);

                    areaMarkerPoints.add(lpd);

                }while(cursor.moveToNext());

            }

            // An empty list means the area has no linked markers; null is returned only after an
            // exception.
            return areaMarkerPoints;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Returns the markers of one category, mapping any categoryID of 0 or below to class_id 0, the
     * Main category.
     */
    public static ArrayList<LocationPointData> getLocationPoints(SQLiteDatabase dataBase, LocationCategory locCategory) {

        Cursor cursor = null;

        ArrayList<LocationPointData> _locationPoints = new ArrayList<>();

        // dist_from_start, route_id and area_id are not selected, so those fields are not filled
        // in on the returned markers.
        String[] tableColumns = {BaseColumns._ID, "location_name", "location_description",
                "date_time", "class_id", "lat", "lon", "height", "picture_url"};

        try {

            // For example categoryID 4 queries "class_id = 4", while categoryID 0 or -1 both take
            // the else branch and query "class_id = 0".
            if(locCategory.categoryID > 0)
                cursor = dataBase.query(TABLE_NAME_6, tableColumns, "class_id = " + locCategory.categoryID, null,
                        null, null, null);
            else
                cursor = dataBase.query(TABLE_NAME_6, tableColumns, "class_id = " + 0, null,
                        null, null, null);

            if (cursor.moveToFirst()) {

                do {

                    LocationPointData lpd = new LocationPointData();

                    // The id is read with getInt and widened to long when stored in lpd.id, unlike
                    // the marker readers above that use getLong.
                    int id = cursor.getInt(0);
                    String locationName = cursor.getString(1);
                    String locationDescription = cursor.getString(2);
                    long dateTime = cursor.getLong(3);
                    int classID = cursor.getInt(4);
                    double lat = cursor.getDouble(5);
                    double lon = cursor.getDouble(6);
                    double height = cursor.getDouble(7);

                    lpd.id = id;
                    lpd.locationName = locationName;
                    lpd.locationDescription = locationDescription;
                    lpd.time = dateTime;
                    lpd.classID = classID;
                    lpd.latitude = lat;
                    lpd.longitude = lon;
                    lpd.height = height;
                    // picture_url sits at index 8 in tableColumns and is copied back into
                    // imagePath.
                    lpd.imagePath = cursor.getString(8);

                    _locationPoints.add(lpd);

                } while (cursor.moveToNext());

            }

            // An empty list means no marker carries that class_id; null is returned only when the
            // query throws.
            return _locationPoints;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Same read as getLocationPoints but with no where clause, so it returns every marker
     * regardless of category, route or area.
     */
    public static ArrayList<LocationPointData> getAllLocationPoints(SQLiteDatabase dataBase) {

        Cursor cursor = null;

        ArrayList<LocationPointData> _locationPoints = new ArrayList<>();

        String[] tableColumns = {BaseColumns._ID, "location_name", "location_description",
                "date_time", "class_id", "lat", "lon", "height", "picture_url"};

        try {

            // No ORDER BY, so markers come back in the order SQLite yields them.
            cursor = dataBase.query(TABLE_NAME_6, tableColumns, null, null,
                    null, null, null);

            if (cursor.moveToFirst()) {

                do {

                    LocationPointData lpd = new LocationPointData();

                    int id = cursor.getInt(0);
                    String locationName = cursor.getString(1);
                    String locationDescription = cursor.getString(2);
                    long dateTime = cursor.getLong(3);
                    int classID = cursor.getInt(4);
                    double lat = cursor.getDouble(5);
                    double lon = cursor.getDouble(6);
                    double height = cursor.getDouble(7);

                    lpd.id = id;
                    lpd.locationName = locationName;
                    lpd.locationDescription = locationDescription;
                    lpd.time = dateTime;
                    lpd.classID = classID;
                    lpd.latitude = lat;
                    lpd.longitude = lon;
                    lpd.height = height;
                    lpd.imagePath = cursor.getString(8);

                    _locationPoints.add(lpd);

                } while (cursor.moveToNext());

            }

            // Returns an empty list when the table has no rows, and null only from the catch path
            // below.
            return _locationPoints;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Builds the category list with a synthetic Main entry first, followed by every
     * LocationCategory row from the database.
     */
    public static ArrayList<LocationCategory> getLocationCategories(SQLiteDatabase dataBase) {

        Cursor cursor = null;

        ArrayList<LocationCategory> locCategories;

        locCategories = new ArrayList<>();

        // creationTime is not selected, so returned categories carry only id, name and
        // description.
        String[] tableColumns0 = {BaseColumns._ID, "category_name", "description"};

        try {

            cursor = dataBase.query(TABLE_NAME_5, tableColumns0, null, null,
                    null, null, null);

            // Main is never stored in the table; it exists only in this list with id 0, matching
            // the class_id 0 that getLocationPoints and deleteLocationCategory treat as Main.
            LocationCategory locCategory = new LocationCategory();
            locCategory.categoryName = "  Main  ";
            locCategory.categoryID = 0;

            // Added before reading the cursor, so Main is always at index 0 of any non-null
            // result, even when the table is empty.
            locCategories.add(locCategory);

            if (cursor.moveToFirst()) {

                do {

                    LocationCategory locCategory1 = new LocationCategory();

                    int id = cursor.getInt(0);
                    String category_name = cursor.getString(1);
                    String category_description = cursor.getString(2);

                    Log.d("Category " + category_name + " id: ", "" + id);

                    locCategory1.categoryID = id;
                    locCategory1.categoryName = category_name;
                    locCategory1.categoryDescription = category_description;

                    locCategories.add(locCategory1);

                } while (cursor.moveToNext());

            }

            // On success the list holds at least the Main entry; null is returned only if the
            // query throws.
            return locCategories;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Inserts one category and returns its new row id, or -1 when the insert fails or throws;
     * creationTime is left unset.
     */
    public static long addLocationCategoryToDB(SQLiteDatabase dataBase, String locationCategoryName,
                                               String locationCategoryDescription) {

        ContentValues cv;
        long id;

        dataBase.beginTransaction();
        try {
            cv = new ContentValues();

            cv.put("category_name", locationCategoryName);
            cv.put("description", locationCategoryDescription);

            // Since AUTOINCREMENT starts at 1, a successful insert never returns 0, the id
            // reserved for Main.
            id = dataBase.insert(TABLE_NAME_5, null, cv);
            Log.d("Category id", "" + id);
            if (id == -1) {
                // Returning before setTransactionSuccessful makes the finally block roll back.
                return -1;
            }

            dataBase.setTransactionSuccessful();

        } catch (Exception e) {

            Log.d("DB error", "" + e.getMessage());

            return -1;

        } finally {
            dataBase.endTransaction();
        }

        // Reached only after the commit mark, so id holds the committed row's id.
        return id;
    }

    /**
     * For a positive id, deletes the category row and then every marker with that class_id,
     * together; for 0 or below, deletes only the class_id 0 markers and returns true.
     */
    public static boolean deleteLocationCategory(SQLiteDatabase dataBase, long locCategoryID) {

        Log.d("Category ID:", "" + locCategoryID);
        int retVal;

        dataBase.beginTransaction();

        try {
            if(locCategoryID > 0){

                retVal = dataBase.delete(TABLE_NAME_5, BaseColumns._ID + " = " + locCategoryID, null);

                // A zero count means no category has that id; returning here without the commit
                // mark rolls back and skips the marker delete.
                if (retVal <= 0) {
                    return false;
                }

                // Markers are removed by class_id after the category row, in the same transaction,
                // so both deletes commit together.
                dataBase.delete(TABLE_NAME_6, "class_id = " + locCategoryID, null);

                dataBase.setTransactionSuccessful();

            }else{

                // Main category: only its locations are deleted
                dataBase.delete(TABLE_NAME_6, "class_id = " + 0, null);

                dataBase.setTransactionSuccessful();

            }
        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
            // Returning false after logging ends the transaction in finally without the commit
            // mark, so nothing is deleted.
            return false;
        } finally {
            dataBase.endTransaction();
        }

        return true;
    }

    /**
     * Deletes one marker row by lpd.id; returns false when no row has that id or the delete
     * throws.
     */
    public static boolean deleteLocation(SQLiteDatabase dataBase, LocationPointData lpd) {

        // The long id is narrowed to int before it is put into the where clause.
        int locationID = (int)lpd.id;
        int retVal;

        dataBase.beginTransaction();

        try {

            retVal = dataBase.delete(TABLE_NAME_6, BaseColumns._ID + " = " + locationID, null);

            // A count of zero means the id matched nothing; the early return rolls the empty
            // transaction back.
            if(retVal <= 0){
                return false;
            }

            dataBase.setTransactionSuccessful();

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
            return false;
        } finally {
            dataBase.endTransaction();
        }

        return true;
    }

    /**
     * Deletes a route header and then its RoutePoints rows in one transaction; returns false when
     * no header has rd.routeID.
     */
    public static boolean deleteRoute(SQLiteDatabase dataBase, RouteData rd) {

        long routeID = rd.routeID;
        int retVal;

        dataBase.beginTransaction();

        try {

            // The header delete comes first so an unknown route id stops the method before any
            // points are touched.
            retVal = dataBase.delete(TABLE_NAME_3, BaseColumns._ID + " = " + routeID, null);

            if(retVal <= 0){
                return false;
            }

            // The point count is not checked, so a route saved with no points still deletes
            // successfully.
            dataBase.delete(TABLE_NAME_4, "route_id = " + routeID, null);

            dataBase.setTransactionSuccessful();

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
            return false;
        } finally {
            dataBase.endTransaction();
        }

        return true;
    }

    /**
     * Empties Route and RoutePoints together; returns false, deleting nothing, when the Route
     * table already holds no rows.
     */
    public static boolean deleteAllRoutes(SQLiteDatabase dataBase) {

        int retVal;

        dataBase.beginTransaction();

        try {

            // A where clause of "1" matches every row and makes delete return the number of rows
            // removed, which null would not give.
            retVal = dataBase.delete(TABLE_NAME_3, "" + 1, null);

            // An empty Route table gives a count of 0 and ends here, so RoutePoints is left as it
            // is.
            if(retVal <= 0){
                return false;
            }

            retVal = dataBase.delete(TABLE_NAME_4, "" + 1, null);

            // The point delete count only decides whether a log line is written; zero points still
            // lets the commit go ahead.
            if(retVal > 0)
                Log.d("Successfully deleted", "" + System.currentTimeMillis());

            dataBase.setTransactionSuccessful();

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
            return false;
        } finally {
            dataBase.endTransaction();
        }

        return true;
    }

    /**
     * Deletes one area header and then its AreaPoints rows in one transaction; returns false when
     * no header has ad.areaID or when a delete throws.
     */
    public static boolean deleteArea(SQLiteDatabase dataBase, AreaData ad) {

        long areaID = ad.areaID;
        int retVal;

        dataBase.beginTransaction();

        try {

            // Checking the header count first means an unknown area id rolls back before
            // AreaPoints is touched.
            retVal = dataBase.delete(TABLE_NAME_1, BaseColumns._ID + " = " + areaID, null);

            if(retVal <= 0){
                return false;
            }

            // Points go by area_id in the same transaction, so the header and its outline are
            // removed together.
            dataBase.delete(TABLE_NAME_2, "area_id = " + areaID, null);

            dataBase.setTransactionSuccessful();

            return true;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        } finally {
            dataBase.endTransaction();
        }

        return false;
    }

    /**
     * Empties Area and AreaPoints together; returns false without deleting anything when the Area
     * table is already empty.
     */
    public static boolean deleteAllAreas(SQLiteDatabase dataBase) {

        int retVal;

        dataBase.beginTransaction();

        try {

            // "1" as the where clause matches every row and makes delete report how many rows it
            // removed.
            retVal = dataBase.delete(TABLE_NAME_1, "" + 1, null);

            if(retVal <= 0){
                return false;
            }

            // The AreaPoints count only controls the log line below and never blocks the commit.
            retVal = dataBase.delete(TABLE_NAME_2, "" + 1, null);

            if(retVal > 0)
                Log.d("Successfully deleted", "" + System.currentTimeMillis());

            dataBase.setTransactionSuccessful();

            return true;

        } catch (Exception e) {
            Log.d("DB error", "" + e.getMessage());
        } finally {
            dataBase.endTransaction();
        }

        return false;
    }

    /**
     * Row counts come from DatabaseUtils.queryNumEntries, which counts every row of the named
     * table with no filter.
     */
    public static long getAreasCount(SQLiteDatabase dataBase){

        return DatabaseUtils.queryNumEntries(dataBase, TABLE_NAME_1);
    }

    public static long getRoutesCount(SQLiteDatabase dataBase){

        return DatabaseUtils.queryNumEntries(dataBase, TABLE_NAME_3);
    }

    /**
     * Counts every marker, whether it belongs to a category, a route, an area or none of them.
     */
    public static long getLocationsCount(SQLiteDatabase dataBase){

        return DatabaseUtils.queryNumEntries(dataBase, TABLE_NAME_6);
    }

}

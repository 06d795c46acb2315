/*
 * Stores routes with their ordered points, saved anchor spots and timestamped track fixes in one
 * local SQLite database, and builds or migrates the schema through SQLiteOpenHelper. The delete
 * methods for routes and spots never remove rows: they set a deleted flag and bump the version,
 * and the list readers skip flagged rows, with getRoutes and getSpots keeping them only when
 * includeDeleted is true. A route's points are tied to it by route id and version; each route
 * update wipes every stored point for that id and rewrites the new list stamped with the current
 * version, which getRoutes then matches on. The data methods open a database handle per call and
 * close it before returning, and rows are read back by column position, so the column order in the
 * CREATE statements matters.
 */
package com.torratix.pronavangler.obj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torratix.pronavangler.obj.map.layers.TracksLayer;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.point.TrackPoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;
import java.util.List;

public class SqliteDB extends SQLiteOpenHelper {

	// All static variables
	// Database Version - increment if modifying the structure of anything
	private static final int DATABASE_VERSION = 5;

	// Database Name
	private static final String DATABASE_NAME = "ProNavDB";

	// Table names
	private static final String TABLE_ROUTES = "routes";
	private static final String TABLE_POINTS = "points";
	private static final String TABLE_SPOTS = "spots";
	private static final String TABLE_TRACKS = "tracks";

	// Routes Table - column names
	private static final String KEY_NAME = "name";

	// Point Table - column names
	private static final String KEY_ID = "id";
	/**
	 * Holds the same column name as KEY_ID, so either constant addresses the points table's
	 * primary key.
	 */
	private static final String KEY_POINTID = "id";

	// Common - column names
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_VERSION = "version";
	private static final String KEY_DELETED = "deleted";
	private static final String KEY_UUID = "uuid";

	// Point Table - column names cont.
	private static final String KEY_ROUTE_ID = "routeid";
	private static final String KEY_ROUTE_NAME = "route";
	private static final String KEY_ORDER = "pointOrder";

	// Spot Table - column names
	private static final String KEY_SPOTID = "spotid";
	private static final String KEY_TYPE = "spottype";
	private static final String KEY_SPOT_NAME = "spotname";

	// Tracks Table - column names
	private static final String KEY_TIME = "timestamp";

	private Context context;

	public SqliteDB(Context context) {
		// Passing DATABASE_VERSION here makes the helper run onCreate for a new file or onUpgrade
		// for an older one when the database is first opened, not at construction.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	// Called when the database is created
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Create the table for tracks
		String CREATE_TABLE_TRACKS = "CREATE TABLE " + TABLE_TRACKS + "(" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_LATITUDE + " DOUBLE," + KEY_LONGITUDE
				+ " DOUBLE, " + KEY_TIME + " INTEGER)";
		// This order fixes the positions getTracks reads: id 0, latitude 1, longitude 2, timestamp
		// 3.
		db.execSQL(CREATE_TABLE_TRACKS);

		// Create the table for points belonging to routes
		String CREATE_TABLE_POINTS = "CREATE TABLE " + TABLE_POINTS + "(" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_ROUTE_ID + " INTEGER," + KEY_LATITUDE
				+ " DOUBLE," + KEY_ROUTE_NAME + " TEXT," + KEY_LONGITUDE + " DOUBLE," + KEY_ORDER
				+ " INTEGER," + KEY_VERSION + " INTEGER," + KEY_UUID + " TEXT, " + KEY_DELETED
				+ " INTEGER)";

		// getPoints reads by these positions: id 0, routeid 1, latitude 2, route 3, longitude 4,
		// pointOrder 5, version 6, uuid 7, deleted 8.
		db.execSQL(CREATE_TABLE_POINTS);

		// Create table for routes
		String CREATE_TABLE_ROUTES = "CREATE TABLE " + TABLE_ROUTES + "(" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME + " TEXT," + KEY_VERSION
				+ " INTEGER," + KEY_UUID + " TEXT, " + KEY_DELETED + " INTEGER)";
		// getRoutes reads by position: id 0, name 1, version 2, uuid 3, deleted 4.
		db.execSQL(CREATE_TABLE_ROUTES);

		// Create table for anchorPoints
		String CREATE_TABLE_SPOTS = "CREATE TABLE " + TABLE_SPOTS + "(" + KEY_SPOTID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_LATITUDE + " DOUBLE," + KEY_SPOT_NAME
				+ " TEXT," + KEY_LONGITUDE + " DOUBLE," + KEY_ORDER + " INTEGER," + KEY_TYPE
				+ " INTEGER," + KEY_VERSION + " INTEGER, " + KEY_UUID + " TEXT, " + KEY_DELETED
				+ " INTEGER)";
		// The spots table keys on spotid rather than id; getSpots reads latitude 1, spotname 2,
		// longitude 3, spottype 5, version 6, uuid 7 and deleted 8 and ignores pointOrder at 4. No
		// maps table is made here, matching the version 5 schema in which performV5Upgrades drops
		// it.
		db.execSQL(CREATE_TABLE_SPOTS);
	}

	// Called when upgrading the database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// These are separate ifs, not else-ifs, so an older file runs every later step in turn;
		// from version 2, for example, V3, V4 and V5 all run, and the maps table is created by V4
		// and then dropped by V5.
		if (oldVersion < 3) {
			performV3Upgrades(db);
		}
		if (oldVersion < 4) {
			performV4Upgrades(db);
		}
		if(oldVersion < 5) {
			performV5Upgrades(db);
		}
	}

	private void performV3Upgrades(SQLiteDatabase db) {
		// Add additional versioning/id columns to existing table(s)
		db.execSQL("ALTER TABLE " + TABLE_POINTS + " ADD COLUMN " + KEY_VERSION + " INTEGER ");
		// ALTER TABLE appends these columns after the existing ones, and rows already in the table
		// hold NULL in them.
		db.execSQL("ALTER TABLE " + TABLE_POINTS + " ADD COLUMN " + KEY_UUID + " TEXT ");
		db.execSQL("ALTER TABLE " + TABLE_POINTS + " ADD COLUMN " + KEY_DELETED + " INTEGER ");

		db.execSQL("ALTER TABLE " + TABLE_ROUTES + " ADD COLUMN " + KEY_VERSION + " INTEGER ");
		db.execSQL("ALTER TABLE " + TABLE_ROUTES + " ADD COLUMN " + KEY_UUID + " TEXT ");
		db.execSQL("ALTER TABLE " + TABLE_ROUTES + " ADD COLUMN " + KEY_DELETED + " INTEGER ");

		db.execSQL("ALTER TABLE " + TABLE_SPOTS + " ADD COLUMN " + KEY_VERSION + " INTEGER ");
		db.execSQL("ALTER TABLE " + TABLE_SPOTS + " ADD COLUMN " + KEY_UUID + " TEXT ");
		db.execSQL("ALTER TABLE " + TABLE_SPOTS + " ADD COLUMN " + KEY_DELETED + " INTEGER ");
	}

	/**
	 * These maps constants are used only by performV4Upgrades; performV5Upgrades drops the table
	 * by its literal name.
	 */
	private static final String TABLE_MAPS = "maps";
	private static final String KEY_MIN_ZOOM = "minZoom";
	private static final String KEY_MAX_ZOOM = "maxZoom";

	private void performV4Upgrades(SQLiteDatabase db) {
		// Create the table for maps
		String CREATE_TABLE_MAPS = "CREATE TABLE " + TABLE_MAPS + "(" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_LATITUDE + " DOUBLE," + KEY_NAME
				+ " TEXT," + KEY_LONGITUDE + " DOUBLE," + KEY_MIN_ZOOM + " INTEGER," + KEY_MAX_ZOOM
				+ " INTEGER," + KEY_DELETED + " INTEGER)";
		db.execSQL(CREATE_TABLE_MAPS);
	}

	private void performV5Upgrades(SQLiteDatabase db) {
		db.execSQL("drop table maps");

		// Create the table for tracks
		String CREATE_TABLE_TRACKS = "CREATE TABLE " + TABLE_TRACKS + "(" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_LATITUDE + " DOUBLE," + KEY_LONGITUDE
				+ " DOUBLE, " + KEY_TIME + " INTEGER)";
		// Upgraded files get the tracks table here, while new files get it from onCreate; the two
		// CREATE statements are the same, so both end with one tracks layout.
		db.execSQL(CREATE_TABLE_TRACKS);
	}

	/*
	 * ============================================================================================
	 * Methods used to manage routes
	 * ============================================================================================
	 */

	/*
	 * Adds a new route to the routeDB
	 */
	public long addRoute(Route route, List<RoutePoint> points) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, route.routeName);
		values.put(KEY_DELETED, boolToInt(route.deleted));
		values.put(KEY_VERSION, route.version);
		values.put(KEY_UUID, route.uuid);

		// insert returns the new row's autoincrement id, or -1 if the insert fails; that value is
		// stamped on every point below and returned to the caller.
		long routeID = db.insert(TABLE_ROUTES, null, values);

		// Each point is overwritten with the route's name, id, version, uuid and deleted flag
		// before insert, so the stored points carry the route's current version, the key getRoutes
		// uses to find them.
		for (RoutePoint point : points) {
			point.routeName = route.routeName;
			point.routeID = routeID;
			point.routeVersion = route.version;
			point.uuid = route.uuid;
			point.deleted = route.deleted;

			addPoint(point);
		}

		db.close();
		return routeID;
	}

	/*
	 * Returns all routes from the routeDB
	 */
	public List<Route> getRoutes(boolean includeDeleted) {
		List<Route> routeList = new ArrayList<Route>();

		SQLiteDatabase db = this.getWritableDatabase();
		// Every route row is loaded, including deleted ones, and each costs its own getPoints
		// query before the includeDeleted check decides whether to keep it.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ROUTES, null);

		// loop through each row (assuming you have some) and creating each
		// object
		if (cursor.moveToFirst()) {
			do {

				Route r = new Route();
				r.id = cursor.getLong(0);
				r.routeName = cursor.getString(1);
				r.version = cursor.getInt(2);
				r.uuid = cursor.getString(3);
				r.deleted = intToBool(cursor.getInt(4));

				r.routePoints = getPoints(r.id, r.version);

				if (r.deleted == false || includeDeleted)
					routeList.add(r);

			} while (cursor.moveToNext());
		}

		cursor.close();

		db.close();
		return routeList;
	}

	/*
	 * Returns the corresponding route's DB entry by ID if it exists
	 */
	public Route getRouteById(long id) {
		// Finds the route by scanning every non-deleted route with its points loaded; a deleted or
		// missing id returns null.
		for (Route r : getRoutes(false)) {
			if (r.id == id) {
				return r;
			}
		}

		return null;
	}

	/*
	 * Deletes all points corresponding to routeID
	 */
	public void deleteOldRoutePoints(long routeID) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes points of every version for this route, not just the current one.
		db.delete(TABLE_POINTS, KEY_ROUTE_ID + " == " + routeID, null);
		db.close();
	}

	/*
	 * Adds a route point to the DB corresponding to route
	 */
	public void addPoint(RoutePoint p) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ROUTE_ID, p.routeID);
		values.put(KEY_ROUTE_NAME, p.routeName);
		values.put(KEY_LATITUDE, p.lat);
		values.put(KEY_LONGITUDE, p.lng);
		values.put(KEY_ORDER, p.order);
		values.put(KEY_VERSION, p.routeVersion);
		values.put(KEY_UUID, p.uuid);
		values.put(KEY_DELETED, boolToInt(p.deleted));

		db.insert(TABLE_POINTS, null, values);
		db.close();
	}

	/*
	 * Returns all points to a route from routeDB
	 */
	public ArrayList<RoutePoint> getPoints(long routeID, int version) {
		ArrayList<RoutePoint> p_list = new ArrayList<RoutePoint>();
		// Only points saved under this exact route version match, so points left from other
		// versions are excluded.
		String selectQuery = "SELECT * FROM " + TABLE_POINTS + " WHERE " + KEY_ROUTE_ID + " = '"
				+ routeID + "' AND " + KEY_VERSION + " = '" + version + "'";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				RoutePoint p = new RoutePoint(cursor.getDouble(2), cursor.getDouble(4));

				p.id = cursor.getInt(0);
				p.routeID = cursor.getInt(1);
				p.routeName = cursor.getString(3);
				p.order = cursor.getInt(5);
				p.routeVersion = cursor.getInt(6);
				p.uuid = cursor.getString(7);
				p.deleted = intToBool(cursor.getInt(8));

				// Deleted points are dropped with no way to request them, so a route marked
				// deleted comes back with an empty point list when getRoutes includes it.
				if (p.deleted == false) {
					p_list.add(p);
				}

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return p_list;
	}

	/*
	 * Method for updating the route and points with the new version.
	 */
	public boolean updateRoute(Route route, ArrayList<RoutePoint> newPoints,
			boolean incrementVersion) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The version is raised on the caller's object before any write, so the Route keeps the
		// new number whatever the writes below do.
		if (incrementVersion)
			route.version++;

		PnaDebug.log_d("Saving Route", route.version + " " + route.uuid);

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, route.routeName);
		values.put(KEY_VERSION, route.version);
		values.put(KEY_UUID, route.uuid);
		values.put(KEY_DELETED, boolToInt(route.deleted));
		db.update(TABLE_ROUTES, values, KEY_ID + " = " + route.id, null);

		// Deletes the old points and adds the changed points
		deleteOldRoutePoints(route.id);

		// Points are renumbered to the new version; a route at version 3 updated with
		// incrementVersion true has all its old points deleted and the new list written with
		// version 4.
		for (RoutePoint point : newPoints) {
			point.routeName = route.routeName;
			point.routeID = route.id;
			point.routeVersion = route.version;
			point.uuid = route.uuid;
			point.deleted = route.deleted;

			addPoint(point);
		}

		db.close();
		return true;
	}

	/**
	 * A null route returns false; otherwise the route is flagged deleted and saved through
	 * updateRoute with a version bump, so its row and the points rewritten with it all carry the
	 * deleted flag.
	 */
	public boolean deleteRoute(Route route) {
		if (route == null)
			return false;

		route.deleted = true;

		PnaDebug.log_d("Deleting Route", "UUID " + route.uuid);

		// Delete points from previous version
		return updateRoute(route, getPoints(route.id, (route.version - 1)), true);
	}

	/*
	 * ============================================================================================
	 * Methods used to manage saved AnchorPoints
	 * ============================================================================================
	 */

	/*
	 * Adds a new AnchorPoint to the DB
	 */
	public long addAnchorPoint(AnchorPoint anchorPoint) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_SPOT_NAME, anchorPoint.pointName);
		values.put(KEY_LATITUDE, anchorPoint.lat);
		values.put(KEY_LONGITUDE, anchorPoint.lng);
		values.put(KEY_TYPE, anchorPoint.type);
		values.put(KEY_UUID, anchorPoint.uuid);
		values.put(KEY_VERSION, anchorPoint.version);
		values.put(KEY_DELETED, boolToInt(anchorPoint.deleted));
		// The new row id comes from insert, -1 on failure; the AnchorPoint's own id field is not
		// set here, so callers take it from the return value.
		long spotID = db.insert(TABLE_SPOTS, null, values);

		db.close();
		return spotID;
	}

	/*
	 * Gets the spot that matches given id
	 */
	public AnchorPoint getSpot(long id) {
		// Scans only non-deleted spots, so the id of a deleted spot yields null.
		for (AnchorPoint spot : getSpots(false)) {
			if (spot.id == id)
				return spot;
		}

		return null;
	}

	/*
	 * Returns all saved AnchorPoints from the DB
	 */
	public ArrayList<AnchorPoint> getSpots(boolean includeDeleted) {
		ArrayList<AnchorPoint> spotList = new ArrayList<AnchorPoint>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SPOTS, null);

		// Looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				AnchorPoint spot = new AnchorPoint(cursor.getDouble(1), cursor.getDouble(3));
				spot.id = cursor.getLong(0);
				spot.pointName = cursor.getString(2);
				spot.type = cursor.getInt(5);
				spot.version = cursor.getInt(6);
				spot.uuid = cursor.getString(7);
				spot.deleted = intToBool(cursor.getInt(8));

				// Marks saved without a name are shown as "Mark <id>"; the generated name
				// is not written back to the database.
				if (spot.pointName == null && spot.type == AnchorPoint.TYPE_MARK) {
					spot.pointName = "Mark " + spot.id;
				}

				if (spot.deleted == false || includeDeleted)
					spotList.add(spot);

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return spotList;
	}

	/*
	 * Method for updating the spot with the new version.
	 */
	public boolean updateAnchorPoint(AnchorPoint spot, boolean incrementVersion) {
		SQLiteDatabase db = this.getWritableDatabase();
		// As with routes, the in-memory version rises before the write and stays raised even when
		// the update matches no row.
		if (incrementVersion)
			spot.version++;

		ContentValues values = new ContentValues();
		values.put(KEY_SPOT_NAME, spot.pointName);
		values.put(KEY_LATITUDE, spot.lat);
		values.put(KEY_LONGITUDE, spot.lng);
		values.put(KEY_DELETED, boolToInt(spot.deleted));
		values.put(KEY_UUID, spot.uuid);
		values.put(KEY_VERSION, spot.version);
		values.put(KEY_TYPE, spot.type);

		// Matches on spotid; a count of 0 means no stored spot has this id and is reported as
		// false.
		int rowsAffected = db.update(TABLE_SPOTS, values, KEY_SPOTID + " = " + spot.id, null);
		db.close();

		if (rowsAffected <= 0)
			return false;

		return true;
	}

	public boolean deleteAnchorPoint(AnchorPoint anchorPoint) {
		// The row stays in the table, flagged and one version higher, and getSpots drops it unless
		// includeDeleted is true.
		anchorPoint.deleted = true;
		return updateAnchorPoint(anchorPoint, true);
	}

	/*
	 * ============================================================================================
	 * Methods used to manage tracks
	 * ============================================================================================
	 */
	public TrackPoint addTrack(Point point) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The same timestamp goes into the row and into the returned TrackPoint, so the caller's
		// copy matches what getTracks later reads.
		long timestamp = System.currentTimeMillis();

		ContentValues values = new ContentValues();
		values.put(KEY_LATITUDE, point.lat);
		values.put(KEY_LONGITUDE, point.lng);
		values.put(KEY_TIME, timestamp);

		db.insert(TABLE_TRACKS, null, values);
		db.close();

		return new TrackPoint(point.lat, point.lng, timestamp);
	}

	public ArrayList<TrackPoint> getTracks(long maxAgeMillis, int tracksSpacingStepped) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Keeps one row in every trackSpacing rows by id: with a spacing of 5, ids 5, 10 and 15
		// pass and the rest are skipped; a spacing of 1 keeps every row, and since x % 0 is NULL
		// in SQLite, a spacing of 0 matches none.
		int trackSpacing = TracksLayer.getActualTrackSpacing(tracksSpacingStepped);

		long timeMillis = System.currentTimeMillis();
		// With maxAgeMillis of 3,600,000, for example, only rows stamped within the last hour pass
		// the timestamp test.
		timeMillis -= maxAgeMillis;

		ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
		// Ordering by id gives insertion order, oldest first, because AUTOINCREMENT ids only grow
		// and are not reused, even after deleteTracks.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TRACKS + " WHERE " + KEY_TIME
				+ " >= " + timeMillis + " AND " + KEY_ID + " % " + trackSpacing + " = " + 0
				+ " ORDER BY " + KEY_ID + " ASC", null);

		// Looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TrackPoint point = new TrackPoint(cursor.getDouble(1), cursor.getDouble(2));
				point.setTimeMillis(cursor.getLong(3));

				trackPoints.add(point);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return trackPoints;
	}

	public long getTotalTrackCount() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts every stored track row, without the age and spacing filters that getTracks
		// applies.
		long count = DatabaseUtils.queryNumEntries(db, TABLE_TRACKS, null);
		db.close();

		return count;
	}

	public void deleteTracks() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Empties the table; AUTOINCREMENT keeps counting from the highest id ever used, so later
		// ids continue rather than restart at 1.
		db.delete(TABLE_TRACKS, null, null);
		db.close();
	}

	/*
	 * This code is used to change the booleans to integers so they can be
	 * stored in the database.
	 */
	private int boolToInt(boolean val) {
		return val ? 1 : 0;
	}

	private boolean intToBool(int val) {
		// Any nonzero value reads as true, so only 0 means false.
		return val != 0;
	}

}

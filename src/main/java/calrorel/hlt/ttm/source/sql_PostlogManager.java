/*
 * Wraps sql_PostlogHelper with calls that save a post row, read all rows or those with a given
 * status or id, change status for one row or in bulk, and delete rows. Callers open the database
 * first and close it when done. The bulk update methods move every row holding one ttpConfig
 * status (POST_FAIL or POST_PROCESSING) to another (POST_UPLOADING or POST_FAIL) in a single
 * statement.
 */
package calrorel.hlt.ttm.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import calrorel.hlt.ttm.ttpConfig;

/**
 * Each instance has its own helper and database handle, so closing one leaves the others open.
 */
public class sql_PostlogManager {

	public sql_PostlogHelper createDB;
	public SQLiteDatabase db;

	public sql_PostlogManager(Context cntx) {
		createDB = new sql_PostlogHelper(cntx);
	}

	/**
	 * Required before any other call, since each method dereferences db.
	 */
	public void openPostlog() throws SQLException {
		db = createDB.getWritableDatabase();
	}

	public void closePostlog() {
		// After this, db stays set but closed, so openPostlog must run again before further calls.
		db.close();
	}

	/**
	 * Arguments other than fid and ftoken fill not null columns; a null in any of them makes
	 * SQLiteDatabase.insert log the error and return -1 rather than throw, and that result is
	 * discarded here.
	 */
	public void savePostlog(String imgbyte, String clientid, String username, String phone, String event_main, String event_sub, String event_des, String lat,
			String lng, String direction, String locid, String loc, String poststatus, String postdate, String rating, boolean wallpost, String fid, String ftoken) {
		ContentValues value = new ContentValues();
		value.put(createDB.column_IMGBYTE, imgbyte);
		value.put(createDB.column_CLIENTID, clientid);
		value.put(createDB.column_USER, username);
		value.put(createDB.column_PHONE, phone);
		value.put(createDB.column_EVENTMAIN, event_main);
		value.put(createDB.column_EVENTSUB, event_sub);
		value.put(createDB.column_EVENTDES, event_des);
		value.put(createDB.column_LAT, lat);
		value.put(createDB.column_LNG, lng);
		value.put(createDB.column_DIRECTION, direction);
		value.put(createDB.column_LOCID, locid);
		value.put(createDB.column_LOC, loc);
		value.put(createDB.column_POSTSTATUS, poststatus);
		value.put(createDB.column_POSTDATE, postdate);
		value.put(createDB.column_RATING, rating);
		// The boolean is bound as 1 or 0, which the text column keeps as the text "1" or "0".
		value.put(createDB.column_FWALL, wallpost);
		value.put(createDB.column_FID, fid);
		value.put(createDB.column_FTOKEN, ftoken);
		db.insert(createDB.tableName, null, value);
	}

	public Cursor getAllPostlog() {
		// This order fixes each cursor column's index for callers reading by position: id is 0,
		// post_status 13, fwallpost 16, fid 17, ftoken 18.
		String[] select_columns = new String[] { createDB.column_ID, createDB.column_IMGBYTE, createDB.column_CLIENTID, createDB.column_USER, createDB.column_PHONE,
				createDB.column_EVENTMAIN, createDB.column_EVENTSUB, createDB.column_EVENTDES, createDB.column_LAT, createDB.column_LNG, createDB.column_DIRECTION,
				createDB.column_LOCID, createDB.column_LOC, createDB.column_POSTSTATUS, createDB.column_POSTDATE, createDB.column_RATING, createDB.column_FWALL, createDB.column_FID, createDB.column_FTOKEN };
		return db.query(createDB.tableName, select_columns, null, null, null, null, null);
	}

	public Cursor getAllPostlogStatus(String status) {
		String[] select_columns = new String[] { createDB.column_ID, createDB.column_IMGBYTE, createDB.column_CLIENTID, createDB.column_USER, createDB.column_PHONE,
				createDB.column_EVENTMAIN, createDB.column_EVENTSUB, createDB.column_EVENTDES, createDB.column_LAT, createDB.column_LNG, createDB.column_DIRECTION,
				createDB.column_LOCID, createDB.column_LOC, createDB.column_POSTSTATUS, createDB.column_POSTDATE, createDB.column_RATING, createDB.column_FWALL, createDB.column_FID, createDB.column_FTOKEN };
		// LIKE matches equal text ignoring ASCII case, and treats % and _ in status as wildcards.
		return db.query(createDB.tableName, select_columns, createDB.column_POSTSTATUS + " like ?", new String[] { String.valueOf(status) }, null,
				null, null);
	}

	public Cursor getAllPostlogId(String postid) {
		String[] select_columns = new String[] { createDB.column_ID, createDB.column_IMGBYTE, createDB.column_CLIENTID, createDB.column_USER, createDB.column_PHONE,
				createDB.column_EVENTMAIN, createDB.column_EVENTSUB, createDB.column_EVENTDES, createDB.column_LAT, createDB.column_LNG, createDB.column_DIRECTION,
				createDB.column_LOCID, createDB.column_LOC, createDB.column_POSTSTATUS, createDB.column_POSTDATE, createDB.column_RATING, createDB.column_FWALL, createDB.column_FID, createDB.column_FTOKEN };
		// The integer id is compared as text, so "7" returns row 7 only and the cursor holds at
		// most one row unless postid contains wildcards.
		return db.query(createDB.tableName, select_columns, createDB.column_ID + " like ?", new String[] { String.valueOf(postid) }, null, null,
				null);
	}

	// UPDATE
	public void updatePostStatus(String postid, String status) {
		ContentValues content = new ContentValues();
		content.put(createDB.column_POSTSTATUS, status);
		// A missing id updates no rows, with no error.
		db.update(createDB.tableName, content, createDB.column_ID + " like ?", new String[] { String.valueOf(postid) });
	}

	// POST_FAIL > POST_UPLOADING
	public void updateAllFailToUpload() {
		ContentValues content = new ContentValues();
		content.put(createDB.column_POSTSTATUS, String.valueOf(ttpConfig.POST_UPLOADING));
		// The POST_FAIL value is written into the SQL between quotes instead of bound, so
		// whereArgs is null; each failed row becomes POST_UPLOADING in one update.
		db.update(createDB.tableName, content, createDB.column_POSTSTATUS + " like '" + ttpConfig.POST_FAIL + "'", null);
	}

	public void updatePostProcessingToUpload() {
		ContentValues content = new ContentValues();
		content.put(createDB.column_POSTSTATUS, String.valueOf(ttpConfig.POST_UPLOADING));
		// Every row still in POST_PROCESSING is set to POST_UPLOADING.
		db.update(createDB.tableName, content, createDB.column_POSTSTATUS + " like '" + ttpConfig.POST_PROCESSING + "'", null);
	}

	public void updatePostProcessingToFail() {
		ContentValues content = new ContentValues();
		content.put(createDB.column_POSTSTATUS, String.valueOf(ttpConfig.POST_FAIL));
		// Same selection as the previous method, but those rows go to POST_FAIL instead.
		db.update(createDB.tableName, content, createDB.column_POSTSTATUS + " like '" + ttpConfig.POST_PROCESSING + "'", null);
	}

	// DELETE
	public void removePostlog(String postid) {
		// Deletes by id with the same LIKE text match as getAllPostlogId.
		db.delete(createDB.tableName, createDB.column_ID + " like ?", new String[] { String.valueOf(postid) });
	}

	public void dropTable() {
		// A null where clause deletes every row but keeps the table, and AUTOINCREMENT still keeps
		// new ids above the highest one ever used.
		db.delete(createDB.tableName, null, null);
	}
}

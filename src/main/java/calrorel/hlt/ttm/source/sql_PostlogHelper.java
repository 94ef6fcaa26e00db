/*
 * SQLite open helper for the postlog table, stored in its own database file named by dbName. Each
 * row holds one post: image data as text, client and user details, event fields, coordinates,
 * direction, location, status, date, rating and the fwallpost, fid and ftoken fields. onCreate
 * builds the table from CREATE_TABLE when that file is first opened.
 */
package calrorel.hlt.ttm.source;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class sql_PostlogHelper extends SQLiteOpenHelper {

	public static String dbName = "ttm.postlog";
	public static String tableName = "postlog";

	public static String column_ID = "id";
	public static String column_IMGBYTE = "imgbyte";
	public static String column_CLIENTID = "clientid";
	public static String column_USER = "username";
	public static String column_PHONE = "phone";
	public static String column_EVENTMAIN = "event_main";
	public static String column_EVENTSUB = "event_sub";
	public static String column_EVENTDES = "event_des";
	public static String column_LAT = "latitude";
	public static String column_LNG = "longtitude";
	public static String column_DIRECTION = "direction";
	public static String column_LOCID = "locid";
	public static String column_LOC = "loc";
	public static String column_POSTSTATUS = "post_status";
	public static String column_POSTDATE = "post_date";
	public static String column_RATING = "rating";
	public static String column_FID = "fid";
	public static String column_FTOKEN = "ftoken";
	public static String column_FWALL = "fwallpost";

	public static int DB_VERSION = 1;

	/**
	 * Every column is text not null except fid and ftoken, which may be null; fwallpost comes
	 * before fid and ftoken here, though its constant is declared after them. Because of not null,
	 * an insert that omits or nulls any other column fails.
	 */
	public static String CREATE_TABLE = "create table " + tableName + "(" + column_ID + "	integer PRIMARY KEY AUTOINCREMENT,"
			+ column_IMGBYTE + "	text not null," + column_CLIENTID + "	text not null," + column_USER + "	text not null,"
			+ column_PHONE + "	text not null," + column_EVENTMAIN + "	text not null," + column_EVENTSUB + "	text not null,"
			+ column_EVENTDES + "	text not null," + column_LAT + "	text not null," + column_LNG + "	text not null,"
			+ column_DIRECTION + "	text not null," + column_LOCID + "	text not null," + column_LOC + "	text not null,"
			+ column_POSTSTATUS + "	text not null," + column_POSTDATE + "	text not null," + column_RATING + "	text not null,"
			+ column_FWALL + "	text not null,"
			+ column_FID + "	text ," + column_FTOKEN + " text )";

	public sql_PostlogHelper(Context cntx) {
		// The database file is opened lazily, on the first getWritableDatabase call.
		super(cntx, dbName, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not yet exist, so the table is created once per
		// install.
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

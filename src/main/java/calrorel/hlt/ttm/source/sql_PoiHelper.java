/*
 * SQLite open helper for the poi table, kept in its own database file named by dbName; onCreate
 * builds the table from CREATE_TABLE the first time that file is opened.
 */
package calrorel.hlt.ttm.source;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class sql_PoiHelper extends SQLiteOpenHelper{

    public static String            dbName = "ttm.poi";
    public static String            tableName = "poi";

    public static String            column_ID = "id";
    public static String            column_POINAME = "poiname";
    public static String            column_LAT = "latitude";
    public static String            column_LNG = "longtitude";
    public static String            column_SYNCSTAT = "syncstat";

    public static int               DB_VERSION = 1;
    /**
     * Latitude, longitude and sync status are all stored as text, and id is the only integer
     * column, numbered by SQLite on each insert; AUTOINCREMENT keeps ids from being reused after
     * deletes.
     */
    public static String            CREATE_TABLE = "create table "+ tableName +"("
                                        + column_ID +"	integer PRIMARY KEY AUTOINCREMENT,"
                                        + column_POINAME +"	text not null,"
                                        + column_LAT +"	text not null,"
                                        + column_LNG +"	text not null,"
                                        + column_SYNCSTAT +"	text not null)";

	public sql_PoiHelper(Context cntx) {
        // A null cursor factory selects the default; the file is not opened here but on the first
        // getWritableDatabase call.
        super(cntx, dbName, null, DB_VERSION);
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

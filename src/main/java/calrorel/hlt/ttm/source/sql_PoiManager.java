/*
 * Wraps sql_PoiHelper with insert, query, update and delete calls on the poi table. Callers
 * construct it, call openPoi before any other method, since each dereferences db, and closePoi
 * when finished. Both the helper and the database handle are static, so all instances share them:
 * constructing a new manager replaces the helper for every instance, and closePoi on one closes
 * the handle the others use.
 */
package calrorel.hlt.ttm.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class sql_PoiManager {

	public static sql_PoiHelper	createDB;
    public static SQLiteDatabase db;

    public sql_PoiManager(Context cntx){
    	createDB = new sql_PoiHelper(cntx);
    }

    public void openPoi() throws SQLException {
		db = createDB.getWritableDatabase();
	}

	public void closePoi() {
		db.close();
	}

    // New points start with sync status "0"
    public void savePoi(String poiname, String lat, String lng){
        ContentValues value = new ContentValues();
        value.put(createDB.column_POINAME, poiname);
        value.put(createDB.column_LAT, lat);
        value.put(createDB.column_LNG, lng);
        value.put(createDB.column_SYNCSTAT, "0");
        // The row id returned by insert is not passed back, so callers find the new id only by
        // querying.
        db.insert(createDB.tableName, null, value);
    }
    public Cursor getAllPoi(){
    	 String[] select_columns = new String[] {
    			 createDB.column_ID, 
    			 createDB.column_POINAME, 
    			 createDB.column_LAT, 
    			 createDB.column_LNG,
    			 createDB.column_SYNCSTAT
       	};
    	 return db.query(createDB.tableName, select_columns, null, null, null, null, null);
    }

    /**
     * Returns id, name, latitude and longitude of matching rows, leaving out the syncstat column
     * itself.
     */
    public Cursor getPoiStatus(String status){
		String[] select_columns = new String[] {
				createDB.column_ID,
				createDB.column_POINAME, 
				createDB.column_LAT,
				createDB.column_LNG,
       	};
		// LIKE treats % and _ in status as wildcards; without them it matches equal text, ignoring
		// ASCII case, so "0" returns rows whose syncstat is exactly "0".
		return db.query(createDB.tableName, select_columns, createDB.column_SYNCSTAT + " like ?", new String[] { String.valueOf(status) }, null, null, null);
    }

    // UPDATE
    public void updatePoiStatus(String id, String status){
		ContentValues content = new ContentValues();
		content.put(createDB.column_SYNCSTAT, status);
		// The integer id is compared as text through LIKE, so "12" updates row 12 only, while "%"
		// would update every row.
		db.update(createDB.tableName, content, createDB.column_ID + " like ?", new String[] { String.valueOf(id) });
    }
        
    public void removePoiName(String poiname){
		// Every row whose name matches is deleted, not only the first, and the match ignores ASCII
		// case.
		db.delete(createDB.tableName, createDB.column_POINAME + " like ?", new String[] { String.valueOf(poiname) });
    }

    public void removePoi(String id){
		db.delete(createDB.tableName, createDB.column_ID + " like ?", new String[] { String.valueOf(id) });
    }

}

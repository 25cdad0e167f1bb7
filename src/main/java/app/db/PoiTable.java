/*
 * Static row operations on the POI table. Each takes a PeerDbHelper owned by the caller and never
 * closes it, so the caller decides how long the connection lives. Rows are addressed by the _id
 * column, with the id bound as a string argument. listAll and getPoi copy cursor columns into
 * ContentValues keyed by the resource column names.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.personalradar.free.R;

import java.util.ArrayList;

public class PoiTable {
    /**
     * Package-visible so ConfigDatabase can put explicit ids when it seeds the POI table.
     */
    static String idColumn = "_id";

    /**
     * Deletes the row with that _id. The affected-row count from delete is ignored, so the result
     * is true whether or not a row matched.
     */
    public static boolean deletePoi(long key_id, Context context, PeerDbHelper dbHelper) {
        String key_table_poi = context.getResources().getString(R.string.db_tbl_poi);

        String where_clause = PoiTable.idColumn + " = ?";
        String where_param[] = new String[] {key_id+""};

        dbHelper.getWritableDatabase().delete(key_table_poi, where_clause, where_param);

        return true;
    }

    /**
     * Returns every POI as a PeerRecord built from its id and a ContentValues holding id, name,
     * description, longitude and latitude. The type column is not copied. An empty table yields an
     * empty list. Errors from opening or querying the table are not caught.
     */
    public static ArrayList<PeerRecord> listAll(Context context, PeerDbHelper dbHelper) {
        ArrayList<PeerRecord> fetched_items = new ArrayList<PeerRecord>();

        String key_table_poi = context.getResources().getString(R.string.db_tbl_poi);

        String[] projection = new String[] {"*"};
        Cursor result = dbHelper.getWritableDatabase().query(key_table_poi,
                                                       projection,
                                                         null,
                                                         null,
                                                         null,
                                                         null, null, null);
        if (result.moveToFirst()) {
            do {
                ContentValues cv = new ContentValues();
                Long curr_id = new Long(result.getLong(result.getColumnIndex(idColumn)));
                cv.put(idColumn, new Long(curr_id.longValue()));

                cv.put(context.getResources().getString(R.string.tc_poi_name), result.getString(result.getColumnIndex(
                        context.getResources().getString(R.string.tc_poi_name)
                )));

                cv.put(context.getResources().getString(R.string.tc_poi_desc), result.getString(result.getColumnIndex(
                        context.getResources().getString(R.string.tc_poi_desc)
                )));
                cv.put(context.getResources().getString(R.string.tc_poi_gpsLon), new Double(result.getDouble(result.getColumnIndex(
                        context.getResources().getString(R.string.tc_poi_gpsLon)
                ))));
                cv.put(context.getResources().getString(R.string.tc_poi_gpsLat), new Double(result.getDouble(result.getColumnIndex(
                        context.getResources().getString(R.string.tc_poi_gpsLat)
                ))));

                PeerRecord prec = new PeerRecord(curr_id.longValue(), cv);
                fetched_items.add(prec);

            } while (result.moveToNext());
        }
        result.close();

        return fetched_items;
    }

    /**
     * Returns name, description, coordinates and type for one row, but not its _id. When no row
     * has that id it returns null, so callers must check for null before reading.
     */
    public static ContentValues getPoi(long key_id, Context context, PeerDbHelper dbHelper) {
        ContentValues cv = new ContentValues();

        String key_table_poi = context.getResources().getString(R.string.db_tbl_poi);
        String[] projection = new String[] {"*"};
        String where_clause = idColumn + " = ?";
        String where_param[] = new String[] {key_id+""};

        Cursor result = dbHelper.getWritableDatabase().query(key_table_poi,
                                                       projection,
                                                where_clause,
                                                where_param,
                                                null, null, null, null);
        if (result.moveToFirst()) {
            cv.put(context.getResources().getString(R.string.tc_poi_type), result.getInt(result.getColumnIndex(
                    context.getResources().getString(R.string.tc_poi_type)
            )));
            cv.put(context.getResources().getString(R.string.tc_poi_name), result.getString(result.getColumnIndex(
                    context.getResources().getString(R.string.tc_poi_name)
            )));

            cv.put(context.getResources().getString(R.string.tc_poi_desc), result.getString(result.getColumnIndex(
                    context.getResources().getString(R.string.tc_poi_desc)
            )));
            cv.put(context.getResources().getString(R.string.tc_poi_gpsLon), new Double(result.getDouble(result.getColumnIndex(
                    context.getResources().getString(R.string.tc_poi_gpsLon)
            ))));
            cv.put(context.getResources().getString(R.string.tc_poi_gpsLat), new Double(result.getDouble(result.getColumnIndex(
                    context.getResources().getString(R.string.tc_poi_gpsLat)
            ))));
        }
        else {
            cv = null;
        }

        result.close();

        return cv;
    }

    /**
     * Returns the new row id. insertOrThrow raises SQLException instead of returning -1, for
     * example when cv carries an _id that already exists.
     */
    public static long insertPoi(ContentValues cv, Context context, PeerDbHelper dbHelper) {

        String key_table_poi = context.getResources().getString(R.string.db_tbl_poi);

        return dbHelper.getWritableDatabase().insertOrThrow(key_table_poi, null, cv);
    }

    /**
     * Writes only the columns present in cv and leaves the rest unchanged. The result is true even
     * when no row has that id.
     */
    public static boolean updatePoi(long key_id, ContentValues cv, Context context, PeerDbHelper dbHelper) {
        String where_clause = idColumn + " = ?";
        String where_param[] = new String[] {key_id+""};

        String key_table_poi = context.getResources().getString(R.string.db_tbl_poi);

        dbHelper.getWritableDatabase().update(key_table_poi, cv, where_clause, where_param);

        return true;

    }

}

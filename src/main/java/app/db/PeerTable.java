/*
 * Reads and writes rows of the peer table through a PeerDbHelper, taking the table and column
 * names from string resources. Lookups copy cursor columns into ContentValues keyed by those same
 * resource names, so callers read values with the resource strings. getPeer, getAllPeers and
 * getSelectedPeers close their cursor but leave the helper's database open for the caller.
 * authenticatePeer instead builds and closes its own helper. Updates and deletes match on the _id
 * column, and the found-flag accessors are built on getPeer and updatePeer.
 */
package app.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import gmin.app.personalradar.free.R;

import p2p.CipherUtil;

import java.util.ArrayList;

public class PeerTable
{
    /**
     * Primary-key column name used by getPeer's filter and by the list and authenticate queries.
     * updatePeer and deletePeer write the same name literally, so renaming it means changing all
     * of them.
     */
    static String idColumn = "_id";

    /**
     * insertOrThrow throws SQLException when the insert fails, for example on a constraint
     * violation, instead of returning -1. On success it returns the new row id.
     */
    public static long insertPeer(ContentValues peerValues, Activity activity, PeerDbHelper dbHelper)
    {
        String  tableName;
        tableName = activity.getResources().getString(R.string.db_tbl_peer);
        return dbHelper.getWritableDatabase().insertOrThrow(tableName,
                            null,
                            peerValues);
    }
    /**
     * Writes only the columns present in peerValues to the row whose _id equals peerId. The count
     * of changed rows is discarded, so true comes back even when no row matches.
     */
    public static boolean updatePeer(long peerId, ContentValues peerValues, Context context, PeerDbHelper dbHelper)
    {

        String  tableName;
        Resources resource = context.getResources();
        tableName = resource.getString(R.string.db_tbl_peer);
        // peerId is bound as a ? argument instead of being joined into the SQL text; deletePeer
        // and getPeer use the same pattern.
        String where = "_id = ?";
        String whereArgs[] = {String.valueOf(peerId)};

        dbHelper.getWritableDatabase().update(tableName,
                peerValues,
                where,
                whereArgs);
        return true;
    }

    /**
     * Returns 0 when no row has this id. Otherwise it unboxes the Integer that getPeer stored, via
     * getInt, for the found-flag column.
     */
    public static int getFoundFlag(Context context, long peerId, PeerDbHelper dbHelper)
    {
        ContentValues peer;
        peer = getPeer(peerId, context, dbHelper);
        if (peer == null)
        {
            return 0;
        }
        return peer.getAsInteger(context.getResources().getString(R.string.tc_peer_found_flag));
    }
    /**
     * Updates only the found-flag column through updatePeer and leaves the other columns as they
     * are; nothing reports whether the row existed.
     */
    public static void setFoundFlag(Context context, long peerId, PeerDbHelper dbHelper, int foundFlag)
    {
        ContentValues row;
        row = new ContentValues();
        row.put(context.getResources().getString(R.string.tc_peer_found_flag), foundFlag);
        updatePeer(peerId, row, context, dbHelper);
    }
    /**
     * Deletes by _id and returns true whether or not a row was removed, because the delete count
     * is ignored.
     */
    public static boolean deletePeer(long peerId, Activity activity, PeerDbHelper dbHelper)
    {
        String  tableName;
        tableName = activity.getResources().getString(R.string.db_tbl_peer);
        String where = "_id = ?";
        String whereArgs[] = {String.valueOf(peerId)};
        dbHelper.getWritableDatabase().delete(tableName,
                                    where,
                                    whereArgs);
        return true;
    }
    /**
     * Returns null when no row has this id. Otherwise it returns a new ContentValues holding
     * thirteen columns keyed by their resource names. _id itself is not included, which is why
     * authenticatePeer adds it back.
     */
    public static ContentValues getPeer(long peerId, Context context, PeerDbHelper dbHelper)
    {
        ContentValues peerValues;
        Cursor curRef;
        peerValues = new ContentValues();
        String  tableName;
        // {"*"} fetches every column, but the map below picks its thirteen by name, so any other
        // table columns are dropped.
        String  columns[] = {"*"};
        String  idIs = idColumn+" = ?";
        String  args[] = {String.valueOf(peerId)};
        tableName = context.getResources().getString(R.string.db_tbl_peer);

        curRef = dbHelper.getReadableDatabase().query(
                tableName,
                columns,
                idIs,
                args,
                null,
                null,
                null,
                null
        );
        // Only the first matching row is read. Each resource column name must exist in the table,
        // since getColumnIndex gives -1 for an unknown name.
        if (curRef.moveToFirst())
        {
            peerValues.put(context.getResources().getString(R.string.tc_peer_devid),
                    curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_devid))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_pass),
                    curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_pass))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_grp_id),
                    curRef.getLong(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_grp_id))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_name),
                    curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_name))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_tel_no),
                    curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_tel_no))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_email),
                    curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_email))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_desc),
                    curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_desc))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_selected_flag),
                    curRef.getInt(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_selected_flag))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_found_flag),
                    curRef.getInt(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_found_flag))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_notfound_cnt),
                    curRef.getInt(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_notfound_cnt))));
            // Longitude and latitude are read with getFloat, so they come back at float precision
            // even if they were stored with more digits.
            peerValues.put(context.getResources().getString(R.string.tc_peer_gpsLon),
                    curRef.getFloat(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_gpsLon))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_gpsLat),
                    curRef.getFloat(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_gpsLat))));
            peerValues.put(context.getResources().getString(R.string.tc_peer_gpsUpdtTs),
                    curRef.getLong(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_gpsUpdtTs))));
        }
        else
        {
            peerValues = null;
        }
        // The cursor is closed on both paths, but the database from getReadableDatabase stays open
        // and belongs to dbHelper.
        curRef.close();
        return peerValues;

    }

    /**
     * Returns every peer as a PeerRecord, sorted by name without regard to case. When the table
     * has no rows it returns null, not an empty list, so callers must check for null, unlike with
     * getSelectedPeers.
     */
    public static ArrayList<PeerRecord> getAllPeers(Context context, PeerDbHelper dbHelper)
    {
        ArrayList<PeerRecord> resultList;
        Cursor curRef;
        resultList  = new ArrayList<>();
        String  tableName;
        String  columns[] = {"*"};
        String  where = null;
        String  groupBy = null;
        String  having = null;
        StringBuilder sbOrderBy;
        sbOrderBy = new StringBuilder();
        // Backticks quote the resource name as an identifier, and COLLATE NOCASE makes the sort
        // ignore ASCII case. For example, "bob" sorts before "Carl", while a binary sort would put
        // "Carl" first.
        sbOrderBy.append("`")
                .append(context.getResources().getString(R.string.tc_peer_name))
                .append("` COLLATE NOCASE");

        tableName = context.getResources().getString(R.string.db_tbl_peer);

        curRef = dbHelper.getReadableDatabase().query(
                    tableName,
                    columns,
                    where,
                    null,
                    groupBy,
                    having,
                    sbOrderBy.toString(),
                    null
        );
        if (curRef.moveToFirst())
        {
            int             i;
            Long            peerId;
            ContentValues   peerValues;
            i = 0;
            do
            {
                // The id comes from the _id column; the values copied below are the same thirteen
                // columns as in getPeer, so both maps use the same keys.
                peerId = new Long(curRef.getLong(curRef.getColumnIndex(idColumn)));
                peerValues = new ContentValues();
                peerValues.put(context.getResources().getString(R.string.tc_peer_devid),
                                    curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_devid))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_pass),
                        curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_pass))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_grp_id),
                        curRef.getLong(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_grp_id))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_name),
                        curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_name))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_tel_no),
                        curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_tel_no))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_email),
                        curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_email))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_desc),
                        curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_desc))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_selected_flag),
                        curRef.getInt(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_selected_flag))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_found_flag),
                        curRef.getInt(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_found_flag))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_notfound_cnt),
                        curRef.getInt(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_notfound_cnt))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_gpsLon),
                        curRef.getFloat(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_gpsLon))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_gpsLat),
                        curRef.getFloat(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_gpsLat))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_gpsUpdtTs),
                        curRef.getLong(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_gpsUpdtTs))));
                // add(i++, ...) appends in cursor order, since i always equals the current list
                // size.
                resultList.add(i++, new PeerRecord(peerId, peerValues));


            }while (curRef.moveToNext());

        }
        else
        {
            // Replacing the empty list made above with null is what makes an empty table return
            // null.
            resultList = null;
        }
        curRef.close();
        return resultList;
    }

    /**
     * Returns peers whose selected flag is 1 and whose longitude is not 0, in no declared order.
     * When none match it returns an empty list, never null.
     */
    public static ArrayList<PeerRecord> getSelectedPeers(Context context, PeerDbHelper dbHelper)
    {
        ArrayList<PeerRecord> resultList;
        Cursor curRef;
        resultList  = new ArrayList<>();
        String  tableName;
        String  columns[] = {"*"};
        StringBuilder sbWhere;
        String  where;
        String  whereArgs[];
        sbWhere = new StringBuilder();
        // The clause reads "<selected> = ? AND <gpsLon> <> ? " with the arguments "1" and "0", so
        // a selected peer with longitude 0 is left out.
        sbWhere.append(context.getResources().getString(R.string.tc_peer_selected_flag))
                .append(" = ? AND ")
                .append(context.getResources().getString(R.string.tc_peer_gpsLon))
                .append(" <> ? ");
        where = sbWhere.toString();
        whereArgs = new String[] {"1", "0"};

        String  groupBy = null;
        String  having = null;
        String  orderBy = null;

        tableName = context.getResources().getString(R.string.db_tbl_peer);

        curRef = dbHelper.getReadableDatabase().query(
                tableName,
                columns,
                where,
                whereArgs,
                groupBy,
                having,
                orderBy,
                null
        );
        if (curRef.moveToFirst())
        {
            int             i;
            Long            peerId;
            ContentValues   peerValues;
            i = 0;
            do
            {
                peerId = new Long(curRef.getLong(curRef.getColumnIndex(idColumn)));
                peerValues = new ContentValues();
                // Only seven columns are copied here: name, the two flags, the not-found count and
                // the three GPS values. Device id, password, group, phone, email and description
                // are absent from these records.
                peerValues.put(context.getResources().getString(R.string.tc_peer_name),
                        curRef.getString(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_name))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_selected_flag),
                        curRef.getInt(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_selected_flag))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_found_flag),
                        curRef.getInt(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_found_flag))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_notfound_cnt),
                        curRef.getInt(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_notfound_cnt))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_gpsLon),
                        curRef.getFloat(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_gpsLon))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_gpsLat),
                        curRef.getFloat(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_gpsLat))));
                peerValues.put(context.getResources().getString(R.string.tc_peer_gpsUpdtTs),
                        curRef.getLong(curRef.getColumnIndex(context.getResources().getString(R.string.tc_peer_gpsUpdtTs))));
                resultList.add(i++, new PeerRecord(peerId, peerValues));
            }while (curRef.moveToNext());

        }
        // Closed whether or not rows were found; when nothing matches, the list created at the
        // start is returned empty.
        curRef.close();
        return resultList;
    }

    /**
     * Returns the peer's values plus its _id for the first selected peer with this device id whose
     * stored password matches, or null when none does. It opens its own PeerDbHelper and closes it
     * before returning, so the caller supplies no helper.
     */
    public static ContentValues authenticatePeer(Context context, String deviceId, String encryptedPassword)
    {
        // only sets ConfigDatabase's static context; no database is opened here
        new ConfigDatabase(context);

        PeerDbHelper dbHelper = new PeerDbHelper(context);
        ContentValues   result;
        result = null;
        String  tableName;
        String  columns[] = {
                idColumn,
                context.getString(R.string.tc_peer_selected_flag),
                context.getString(R.string.tc_peer_devid),
                context.getString(R.string.tc_peer_name),
                context.getString(R.string.tc_peer_pass)
            };

        StringBuilder   sbWhere;
        sbWhere = new StringBuilder();
        // Only peers with selected flag 1 are candidates. Several rows may share the device id,
        // and each one is tried in cursor order until one matches.
        sbWhere.append(context.getString(R.string.tc_peer_selected_flag))
                .append(" = ? AND ")
                .append(context.getString(R.string.tc_peer_devid))
                .append(" = ?");
        String  where = sbWhere.toString();
        String  args[] = {
                "1",
                deviceId
        };

        String  groupBy = null;
        String  having = null;
        String  orderBy = null;

        String  storedPassword;
        boolean compareRslt;
        tableName = context.getResources().getString(R.string.db_tbl_peer);

        Cursor  curRef = dbHelper.getReadableDatabase().query(
                                                    tableName,
                                                    columns,
                                                    where,
                                                    args,
                                                    groupBy,
                                                    having,
                                                    orderBy,
                                                    null
        );
        // With no matching row, result stays null, and the cursor and helper are still closed
        // below.
        if (curRef.moveToFirst())
        {
            Long    peerId;
            do {
                peerId = new Long(curRef.getLong(curRef.getColumnIndex(idColumn)));
                storedPassword =
                        curRef.getString(curRef.getColumnIndex(
                                                        context.getString(R.string.tc_peer_pass)
                                        ));
                // A row matches only when the supplied value, decrypted with the stored password,
                // equals that stored password. Any exception from decrypt, including a null
                // stored value, counts as no match.
                compareRslt = false;
                try {
                    compareRslt = storedPassword.equals(CipherUtil.decrypt(storedPassword, encryptedPassword));
                } catch (Exception ignored)
                {
                    //Do nothing
                }
                if (compareRslt)
                {
                    // getPeer runs before dbHelper.close(), so it reuses the database that is
                    // still open. It leaves out _id, hence the put that follows. break stops at
                    // the first match.
                    result = getPeer(peerId, context, dbHelper);
                    result.put(idColumn, peerId);
                    break;
                }
            }while (curRef.moveToNext());
        }
        curRef.close();
        // Closes the helper created above. result is a separate ContentValues filled by copying,
        // so it stays usable after the close.
        dbHelper.close();
        return result;
    }
}

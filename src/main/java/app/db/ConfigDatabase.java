/*
 * Creates the app's SQLite tables, seeds them, and reads and writes a key-value settings table
 * stored in the same database. initialize() runs on an instance built with a Context. It probes
 * the config, group, peer, waitlist and POI tables with a query, creates any table whose probe
 * throws, and seeds some of the new tables with starting rows. It then fills in missing settings
 * and adds missing peer columns. The static readers and writers each open a fresh PeerDbHelper,
 * run one query or update against the config table, and close it. Every table and column name
 * comes from string resources, so all SQL text is assembled from those names at run time.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.personalradar.free.R;

import java.util.Locale;

public class ConfigDatabase
{
    /**
     * Static, so all instances share it: each constructor call replaces it, and initialize() reads
     * it. initialize() therefore works on the Context passed to the most recent constructor, and
     * calling it before any constructor has run would dereference null.
     */
    static private Context appContext;

    public ConfigDatabase(Context context) {
        appContext = context;
    }

    /**
     * Inserts a name/value row only when readConfig() has no entry for that name, so a value
     * already stored, including one the user changed, is never overwritten. Each call rereads the
     * whole config table. If readConfig() came back empty because its query failed, the insert is
     * attempted anyway. Errors from insertOrThrow are not caught here. The return value is always
     * true.
     */
    private static boolean putDefault(Context context, String param_name, String param_value) {
        ContentValues cv = readConfig(context);
        if (!cv.containsKey(param_name)) {
            String key_config;
            key_config = context.getResources().getString(R.string.db_tbl_config);
            // The ContentValues still holds every config row read above, so it must be cleared
            // before it is reused as the insert payload.
            cv.clear();
            cv.put(context.getResources().getString(R.string.tc_cfg_param_name), param_name);
            cv.put(context.getResources().getString(R.string.tc_cfg_param_value), param_value);
            SQLiteOpenHelper dba = new PeerDbHelper(context);
            dba.getWritableDatabase().insertOrThrow(key_config, null, cv);
            dba.close();
        }
        return true;
    }

    private static boolean addColumnIfMissing(
            Context context,
            String key_tbl,
            String param_name,
            String param_type,
            String default_value) {
        SQLiteOpenHelper dba = new PeerDbHelper(context);
        String query = "PRAGMA table_info("+key_tbl+")";

        final Cursor cursor_x = dba.getWritableDatabase().rawQuery(query, null);

        // an empty table_info result means the table does not exist, so nothing is altered
        boolean tableExists = cursor_x.moveToFirst();
        boolean foundColumn = false;
        if (tableExists) {
            do {
                // Index 1 of each table_info row is the column name; the other indexes hold the
                // column's position, type, not-null flag, default and key flag.
                String curr_column = cursor_x.getString(1);

                if (curr_column.equals(param_name)) {
                    foundColumn=true;
                    break;
                }
            } while(cursor_x.moveToNext());
        }

        // Example: a peer table from before the longitude column existed gets ALTER TABLE <peer>
        // ADD COLUMN <gpsLon> REAL DEFAULT -1.0, and every existing row then reads -1.0 in that
        // column.
        if (tableExists && foundColumn==false) {
            String my_alter =   "ALTER TABLE "+key_tbl +
                                " ADD COLUMN " +
                                param_name +
                                " " + param_type + " DEFAULT " + default_value;
            dba.getWritableDatabase().execSQL(my_alter);
        }
        cursor_x.close();
        dba.close();

        return true;
    }

    /**
     * Loads the whole config table into one ContentValues keyed by setting name, with each value
     * as its stored string. If opening the database or running the query throws, the exception is
     * swallowed and an empty ContentValues is returned. An empty result therefore means either an
     * empty table or a failed read. In the table created by initialize() the name column is the
     * primary key, so each name appears at most once.
     */
    public static ContentValues readConfig(Context context) {
        ContentValues cv = new ContentValues();

        String key_config;
        key_config = context.getResources().getString(R.string.db_tbl_config);

        Cursor result = null;
        boolean after_query = false;

        SQLiteOpenHelper dba = new PeerDbHelper(context);

        //BEGIN common query block---------------------------------------------
        try {
            SQLiteDatabase db = dba.getWritableDatabase();
            result = db.query(key_config,
                    new String[] {context.getString(R.string.tc_cfg_param_name), context.getString(R.string.tc_cfg_param_value)},
                    null,
                    null,
                    null, null, null, null);
            after_query = true;
        }
        catch(Exception e) {
            after_query = false;
        }
        // result is only touched after a successful query, which means it is non-null at that
        // point. moveToFirst() returns false on an empty table, leaving cv empty.
        if ((after_query==true) && (result.moveToFirst())) {
            do {
                cv.put(
                        result.getString(result.getColumnIndex(
                                context.getResources().getString(R.string.tc_cfg_param_name)
                        )),
                        result.getString(result.getColumnIndex(
                                context.getResources().getString(R.string.tc_cfg_param_value)
                        ))
                );

            } while (result.moveToNext());
        }
        // result is still null here when the query threw, hence the check.
        if (result!=null) {
            result.close();
        }
        //END common query block-----------------------------------------------

        dba.close();
        return cv;
    }

    /*
     * param_str - e.g. getString(R.string.appCfg_heartAudioEnabled),
     */
    public static String getConfigValue (Context context, String param_str) {
        // Stays null unless a row whose name equals param_str is found. A null return therefore
        // covers both an unknown setting and a failed query. A found value may itself be an empty
        // string, as several defaults are.
        String result_value = null;

        SQLiteOpenHelper dba = new PeerDbHelper(context);

        ContentValues cv = new ContentValues();

        String[] projection = {context.getString(R.string.tc_cfg_param_name),
                context.getString(R.string.tc_cfg_param_value)
        };
        String where_param[] = new String[] {
                param_str
        };
        // The setting name is bound through the ? placeholder rather than concatenated, so it is
        // matched literally whatever characters it contains.
        String where_clause = context.getString(R.string.tc_cfg_param_name) + " = ?";
        Cursor result = null;

        String key_config;
        key_config = context.getResources().getString(R.string.db_tbl_config);

        try {
            SQLiteDatabase db = dba.getWritableDatabase();
            result = db.query(key_config,
                                       projection,
                                   where_clause,
                                   where_param,
                                   null, null, null, null);
            // Only the first matching row is read. With the name as the primary key, at most one
            // row can match.
            if (result.moveToFirst()) {
                result_value = result.getString(result.getColumnIndex(
                                context.getResources().getString(R.string.tc_cfg_param_value)));
            }
        }
        catch(Exception e) {
        }

        if (result!=null) {
            result.close();
        }

        dba.close();

        return result_value;
    }

    /**
     * Overwrites the value of an existing setting. It issues only an UPDATE, so a name that has no
     * row is not created, and the zero-row outcome is not reported. Rows exist for every name
     * seeded by initialize() and insertDefaultConfig().
     */
    public static void setConfigValue (Context context, String param_str, String param_val) {
        SQLiteOpenHelper dba = new PeerDbHelper(context);

        ContentValues cv = new ContentValues();

        String where_param[] = new String[] {
                param_str
        };
        String where_clause = context.getString(R.string.tc_cfg_param_name) + " = ?";

        String key_config;
        key_config = context.getResources().getString(R.string.db_tbl_config);


        cv.clear();
        // The string concatenation turns a null param_val into the text "null" instead of a SQL
        // NULL.
        cv.put(context.getString(R.string.tc_cfg_param_value), "" + param_val);
        // Unlike readConfig() and getConfigValue(), this method catches nothing, so a failure to
        // open the database or update it reaches the caller.
        dba.getWritableDatabase().update(key_config, cv, where_clause, where_param);

        dba.close();
    }

    /**
     * Runs at the end of every initialize(). Each listed setting is added only if its name is
     * absent, which fills gaps in a config table created before those keys existed without
     * touching stored values. Each putDefault call rereads the full table. The three column
     * additions then bring an older peer table up to the current column set. On a peer table that
     * initialize() has just created, those columns already exist and nothing changes.
     */
    private static void insertDefaultConfig(Context context) {
        putDefault(context, context.getString(R.string.appCfg_thisDevName), "");
        putDefault(context, context.getString(R.string.appCfg_useGPS), "0");
        putDefault(context, context.getString(R.string.appCfg_GpsTrueNortFix), "0.0");
        // The string concatenation renders 1.0f as "1.0", the same text the fresh-table seed
        // stores, so both paths give identical defaults.
        putDefault(context, context.getString(R.string.appCfg_distanceUnitMult), "" + 1.0f);
        // This yields "150", again matching the seed value written when the config table is
        // created.
        putDefault(context, context.getString(R.string.appCfg_currRdrRange), "" + 150);
        putDefault(context, context.getString(R.string.appCfg_drawPeerNames), "1");
        putDefault(context, context.getString(R.string.appCfg_lastKnownLocation), "52.235136,13.782740");
        putDefault(context, context.getString(R.string.appCfg_distanceUnit), "0");
        putDefault(context, context.getString(R.string.appCfg_thisDevPass), "");

        //Add columns if missing
        addColumnIfMissing(context,
                context.getString(R.string.db_tbl_peer),
                context.getString(R.string.tc_peer_gpsLon),
                "REAL",
                "-1.0");
        addColumnIfMissing(context,
                context.getString(R.string.db_tbl_peer),
                context.getString(R.string.tc_peer_gpsLat),
                "REAL",
                "-1.0");
        addColumnIfMissing(context,
                context.getString(R.string.db_tbl_peer),
                context.getString(R.string.tc_peer_gpsUpdtTs),
                "INTEGER",
                "-1");


    }

    /**
     * Requires appContext to have been set by the constructor. Each table is probed with a query;
     * SQLite throws when the table is missing, and that exception is taken as the signal to create
     * it. Creation and seeding happen only in that branch, so running this on every start leaves
     * existing rows alone. After all five tables, insertDefaultConfig() always runs. The return
     * value is always true.
     */
    public boolean initialize() {
        final Context applicationContext = appContext.getApplicationContext();

        Cursor res = null;
        boolean progress_flag = true;
        boolean execution_result;
        String sql_query;
        String new_table_name;

        Resources res_r = applicationContext.getResources();
        PeerDbHelper dbHelper = new PeerDbHelper(appContext);

        String[] where_params;
        String[] projection;

        // The group, peer, waitlist and POI probes select only _id with no arguments. The config
        // probe selects the name column instead.
        where_params = new String[] {};
        projection = new String[] {"_id"};
        res = null;
        boolean after_query = false;

        //BEGIN Create/check config table (if exists)---------------------------------------------
        new_table_name = appContext.getResources().getString(R.string.db_tbl_config);
        // SQLiteDatabase.query treats empty strings for selection, groupBy, having, orderBy and
        // limit as absent, so this probe is a plain select of one column.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            res = db.query(new_table_name,
                    new String[] {appContext.getString(R.string.tc_cfg_param_name)},
                    "",
                    where_params,
                    "", "", "", "");
            after_query = true;
            // Only success or failure of the probe matters, so the cursor is closed immediately.
            res.close();
        }
        catch(Exception e) {
            after_query = false;
        }
        if (after_query==false) {
            new_table_name = appContext.getResources().getString(R.string.db_tbl_config);
            // The name is the primary key, so each setting can be stored once. Values are TEXT
            // defaulting to an empty string, which is why every setting, numeric or not, is read
            // back as a string.
            sql_query = "CREATE TABLE "+new_table_name+
                    "("+res_r.getString(R.string.tc_cfg_param_name)+" TEXT PRIMARY KEY,"+
                    res_r.getString(R.string.tc_cfg_param_value)+" TEXT DEFAULT '')";
            execution_result = false;
            try {
                dbHelper.getWritableDatabase().execSQL(sql_query);
                execution_result = true;
            }
            catch(Exception e) {
                execution_result = false;
            }
            // progress_flag gates all the seeding below. A failed CREATE therefore skips every
            // seed insert rather than letting each insertOrThrow fail.
            if (execution_result!=true) { progress_flag = false;}

            if (progress_flag) {
                // Sets the SQLite user_version to 1 and the database locale to the device default.
                // The peer branch sets both again when it creates its table.
                dbHelper.getWritableDatabase().setVersion(1);
                dbHelper.getWritableDatabase().setLocale(Locale.getDefault());

                // Every setting below follows the same steps: clear, put name and value, then
                // insertOrThrow. These inserts sit outside any try, so an error in one propagates
                // out of initialize().
                ContentValues values = new ContentValues();
                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_heartAudioEnabled)); //false
                values.put(res_r.getString(R.string.tc_cfg_param_value), "0");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);


                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_heartAudioName));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_heartAudioUriStr));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_heartAudioVolume));

                // Values are stored as text. Both volume settings start at "8", and both
                // audio-enabled flags start at "0".
                values.put(res_r.getString(R.string.tc_cfg_param_value), "8");
                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                //Alert audio_------------------------------------------------------------------------
                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_alertAudioEnabled));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "0");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);


                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_alertAudioName));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_alertAudioUriStr));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_alertAudioVolume));

                values.put(res_r.getString(R.string.tc_cfg_param_value), "8");
                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_alertInRange));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "1");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_alertOutOfRange));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "1");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                // Several keys seeded from here on also appear in insertDefaultConfig() with the
                // same defaults, including the device name, password, GPS flag, unit settings,
                // range, peer-name flag and location. putDefault finds them already present and
                // skips them.
                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_thisDevName));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_thisDevPass));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_useGPS));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "0");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_GpsTrueNortFix));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "0.0");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_distanceUnitMult));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "1.0");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_currRdrRange));

                values.put(res_r.getString(R.string.tc_cfg_param_value), "" + 150);

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_drawPeerNames));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "1");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_lastKnownLocation));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "52.235136,13.782740");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                values.clear();
                values.put(res_r.getString(R.string.tc_cfg_param_name),
                        res_r.getString(R.string.appCfg_distanceUnit));
                values.put(res_r.getString(R.string.tc_cfg_param_value), "0");

                new_table_name = applicationContext.getResources().getString(R.string.db_tbl_config);

                dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);

                // The "japf" preferences get "scs" set to 0 only in this branch, that is, only
                // when the config table has just been created. commit() writes synchronously
                // before continuing.
                SharedPreferences prefs = appContext.getSharedPreferences("japf", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("scs", 0);
                editor.commit();
            }
        }
        //END Create/check config table (if exists)-----------------------------------------------


        //BEGIN Create/check group table (if exists)----------------------------------------------
        new_table_name = res_r.getString(R.string.db_tbl_peer_group);
        // This probe passes limit "1", so at most one row is read when the table exists.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            res = db.query(new_table_name,
                    projection,
                    "",
                    where_params,
                    "",
                    "", "", "1");
            after_query = true;
            res.close();
        }
        catch(Exception e) {
            after_query = false;
        }
        // A failed CREATE in this branch is swallowed, and no rows are seeded into the group
        // table.
        if (after_query==false) {
            new_table_name = res_r.getString(R.string.db_tbl_peer_group);
            // The tc_rdb_id column, defaulting to -1, appears in the group, peer and waitlist
            // tables alike.
            sql_query = "CREATE TABLE "+new_table_name+
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        res_r.getString(R.string.tc_grp_name)+" TEXT DEFAULT '',"+
                        res_r.getString(R.string.tc_grp_desc)+" TEXT DEFAULT '',"+
                        res_r.getString(R.string.tc_is_default)+" TEXT DEFAULT '',"+
                        res_r.getString(R.string.tc_grp_const_id)+" INTEGER DEFAULT -1,"+
                        res_r.getString(R.string.tc_rdb_id)+" INTEGER DEFAULT -1 )";
            try {
                dbHelper.getWritableDatabase().execSQL(sql_query);
            }
            catch(Exception e) {
            }
        }
        //END Create/check group table (if exists)------------------------------------------------


        //BEGIN Create/check peer table (if exists)----------------------------------------------
        new_table_name = res_r.getString(R.string.db_tbl_peer);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            res = db.query(new_table_name,
                    projection,
                    "",
                    where_params,
                    "",
                    "", "", "1");
            after_query = true;
            res.close();
        }
        catch(Exception e) {
            after_query = false;
        }
        if (after_query==false) {
            new_table_name = res_r.getString(R.string.db_tbl_peer);
            // The timestamp column is declared DATE here, while addColumnIfMissing adds it as
            // INTEGER. SQLite gives DATE numeric affinity, so in both cases the -1 default is
            // stored as a number.
            sql_query = "CREATE TABLE "+new_table_name+
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        res_r.getString(R.string.tc_peer_devid)+" TEXT DEFAULT '',"+
                        res_r.getString(R.string.tc_peer_pass)+" TEXT DEFAULT '',"+
                        res_r.getString(R.string.tc_peer_grp_id)+" INTEGER,"+
                        res_r.getString(R.string.tc_peer_name)+" TEXT DEFAULT '',"+
                        res_r.getString(R.string.tc_peer_tel_no)+" TEXT DEFAULT '', "+
                        res_r.getString(R.string.tc_peer_email)+" TEXT DEFAULT '', "+
                        res_r.getString(R.string.tc_peer_desc)+" TEXT DEFAULT '',"+
                        res_r.getString(R.string.tc_peer_selected_flag)+" INTEGER DEFAULT 1,"+
                        res_r.getString(R.string.tc_peer_found_flag)+" INTEGER DEFAULT 0,"+
                        res_r.getString(R.string.tc_peer_notfound_cnt)+" INTEGER DEFAULT 0,"+
                        res_r.getString(R.string.tc_rdb_id)+" INTEGER DEFAULT -1,"+
                        res_r.getString(R.string.tc_peer_gpsLon)+" REAL DEFAULT -1.0,"+
                        res_r.getString(R.string.tc_peer_gpsLat)+" REAL DEFAULT -1.0,"+
                        res_r.getString(R.string.tc_peer_gpsUpdtTs)+" DATE DEFAULT -1 )";
            try {
                dbHelper.getWritableDatabase().execSQL(sql_query);
            }
            catch(Exception e) {
            }

            // The version and locale are set here as well, which covers a database whose config
            // table already existed when only the peer table was missing.
            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());

            // Two peer rows are seeded from string resources plus literal phone and email values.
            // The group id -1 never equals an AUTOINCREMENT row id in the group table. The
            // selected, found and not-found-count columns take their CREATE defaults of 1, 0 and
            // 0.
            ContentValues values = new ContentValues();
            values.clear();
            values.put(res_r.getString(R.string.tc_peer_devid), res_r.getString(R.string.test_peer1_mac));
            values.put(res_r.getString(R.string.tc_peer_pass), res_r.getString(R.string.test_peer1_pass));
            values.put(res_r.getString(R.string.tc_peer_grp_id), -1);
            values.put(res_r.getString(R.string.tc_peer_name), res_r.getString(R.string.test_peer1_name));
            values.put(res_r.getString(R.string.tc_peer_tel_no), "+41601601601");
            values.put(res_r.getString(R.string.tc_peer_email), "ema@ema1.com");
            values.put(res_r.getString(R.string.tc_peer_desc), res_r.getString(R.string.test_peer1_desc));

            new_table_name = res_r.getString(R.string.db_tbl_peer);

            dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);


            //peer #2
            values.clear();
            // The same ContentValues was cleared, and every column of the first peer is refilled
            // for the second.
            values.put(res_r.getString(R.string.tc_peer_devid), res_r.getString(R.string.test_peer2_mac));
            values.put(res_r.getString(R.string.tc_peer_pass), res_r.getString(R.string.test_peer2_pass));
            values.put(res_r.getString(R.string.tc_peer_grp_id), -1);
            values.put(res_r.getString(R.string.tc_peer_name), res_r.getString(R.string.test_peer2_name));
            values.put(res_r.getString(R.string.tc_peer_tel_no), "+41602602602");
            values.put(res_r.getString(R.string.tc_peer_email), "ema@ema2.com");
            values.put(res_r.getString(R.string.tc_peer_desc), res_r.getString(R.string.test_peer2_desc));

            new_table_name = res_r.getString(R.string.db_tbl_peer);

            dbHelper.getWritableDatabase().insertOrThrow(new_table_name, null, values);
        }
        //END Create/check peer table (if exists)-------------------------------------------------


        //BEGIN Create/check waitlist table (if exists)----------------------------------------------
        new_table_name = res_r.getString(R.string.db_tbl_waitlist);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            res = db.query(new_table_name,
                           projection,
                           "",
                           where_params,
                           "",
                           "", "", "1");
            // The cursor is closed at once because only whether the query succeeded matters.
            after_query = true;
            res.close();
        }
        catch(Exception e) {
            after_query = false;
        }
        if (after_query==false) {
            new_table_name = res_r.getString(R.string.db_tbl_waitlist);
            sql_query = "CREATE TABLE "+new_table_name+
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    res_r.getString(R.string.tc_wlist_peer_id)+" INTEGER DEFAULT -1,"+
                    res_r.getString(R.string.tc_wlist_found_flag)+" INTEGER DEFAULT 0,"+
                    res_r.getString(R.string.tc_rdb_id)+" INTEGER DEFAULT -1 )";
            try {
                dbHelper.getWritableDatabase().execSQL(sql_query);
            }
            catch(Exception e) {
            }
        }
        //END Create/check waitlist table (if exists)------------------------------------------------


        //BEGIN Create/check POI table (if exists)----------------------------------------------
        boolean tbl_exists_flag = false;
        // tbl_exists_flag plays the role of after_query for this table. The probe's cursor stays
        // open in res after this block.
        new_table_name = res_r.getString(R.string.db_tbl_poi);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            res = db.query(new_table_name,
                            projection,
                            "",
                            where_params,
                            "",
                                        "", "", "1");
            tbl_exists_flag = true;
        }
        catch(Exception e) {
            tbl_exists_flag = false;
        }
        if (tbl_exists_flag==false) {
            new_table_name = res_r.getString(R.string.db_tbl_poi);
            // SQLite gives the declared type STRING numeric affinity, so a name or description
            // that looks like a number is stored as a number.
            sql_query = "CREATE TABLE "+new_table_name+
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        res_r.getString(R.string.tc_poi_type)+" INTEGER DEFAULT -1,"+
                        res_r.getString(R.string.tc_poi_name)+" STRING DEFAULT '',"+
                        res_r.getString(R.string.tc_poi_desc)+" STRING DEFAULT '',"+
                        res_r.getString(R.string.tc_poi_gpsLon)+" REAL DEFAULT -1.0,"+
                        res_r.getString(R.string.tc_poi_gpsLat)+" REAL DEFAULT -1.0 )";
            try {
                dbHelper.getWritableDatabase().execSQL(sql_query);
            }
            catch(Exception e) {
            }

            // Two POIs are seeded with explicit _id values 1 and 2, so AUTOINCREMENT continues
            // after 2. The type column is never put, so both rows get its default of -1.
            ContentValues values = new ContentValues();
            values.clear();
            values.put(PoiTable.idColumn, 1);
            values.put(res_r.getString(R.string.tc_poi_name), appContext.getString(R.string.text_MeetingPlace));
            values.put(res_r.getString(R.string.tc_poi_desc), "15:30 !");
            values.put(res_r.getString(R.string.tc_poi_gpsLat), 52.237688);
            values.put(res_r.getString(R.string.tc_poi_gpsLon), 13.783475);
            // insertPoi runs on this method's dbHelper, so it uses the same connection as the
            // CREATE above.
            PoiTable.insertPoi(values, appContext, dbHelper);

            // values is not cleared: all five keys are overwritten, so nothing from the first POI
            // carries over into the second.
            values.put(PoiTable.idColumn, 2);
            values.put(res_r.getString(R.string.tc_poi_name), appContext.getString(R.string.text_TheCar));
            values.put(res_r.getString(R.string.tc_poi_desc), "7:45 pm !");
            values.put(res_r.getString(R.string.tc_poi_gpsLat), 52.372031);
            values.put(res_r.getString(R.string.tc_poi_gpsLon), 13.520069);
            PoiTable.insertPoi(values, appContext, dbHelper);

        }
        //END Create/check POI table (if exists)------------------------------------------------

        insertDefaultConfig(appContext);


        // The earlier probes closed their cursors; res holds the POI probe's, closed here.
        if (res!=null) {
            res.close();
        }

        // The helpers called above, except PoiTable.insertPoi (which uses dbHelper), open their own
        // PeerDbHelper, so closing this one affects only the connection made by initialize().

        dbHelper.close();
        return true;
    }

}

/*
 * Opens the app's SQLite database, whose file name comes from a string resource, at schema version
 * 3. onCreate and onUpgrade run no SQL, so no tables are created or migrated here.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.personalradar.free.R;

/**
 * Open helper for the app database
 */
public class PeerDbHelper extends SQLiteOpenHelper
{

    private static int dbVersion = 3;
    private static String dbName;
    public PeerDbHelper(Context ctx)
    {
        super(ctx, ctx.getResources().getString(R.string.db_name), null, dbVersion);
        dbName = ctx.getResources().getString(R.string.db_name);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {

    }


}

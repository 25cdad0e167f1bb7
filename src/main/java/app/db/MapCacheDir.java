package app.db;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;

public class MapCacheDir
{
    public static String getMapCachePath(Context ctx)
    {
        // Takes the first element of the array returned by ContextCompat.getExternalCacheDirs and
        // appends an "osmdroid" folder. An empty array would throw here.
        return ContextCompat.getExternalCacheDirs(ctx)[0] + File.separator + "osmdroid";
    }
}

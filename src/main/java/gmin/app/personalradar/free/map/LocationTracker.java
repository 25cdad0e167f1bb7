/*
 * Tracks the device position from GPS and publishes every fix through a shared static Location and
 * a local LOCUPDT broadcast. start must run first: it stores the context and the LocationManager
 * that startUpdates and the fix callback rely on, and sends the user to location settings if GPS
 * is off. startUpdates then registers the GPS listener, whose callback records magnetic
 * declination in config and copies the fix; stopUpdates removes it.
 */
package gmin.app.personalradar.free.map;

import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.personalradar.free.R;

import app.db.ConfigDatabase;

/**
 * Shared location state held in static fields. lastLocation starts at 0,0. This class copies each
 * fix into it in place; LocTrackerAct replaces the reference with its own fixes.
 */
public class LocationTracker {
    /**
     * Static and shared by all instances; obtained once from the application context by the first
     * start call.
     */
    static LocationManager locationManager;
    static GeomagneticField geomagneticField;
    private static float declination;
    static Location lastLocation = new Location(LocationManager.GPS_PROVIDER);

    static Context appContext = null;
    boolean gpsEnabled = false;
    Handler handler = null;

    public static Location getLastLocation() {
        return lastLocation;
    }

    public boolean start(Context ctx) {
        appContext = ctx;
        declination = 0f;

        if (locationManager == null) {
            locationManager = (LocationManager) ctx.
                    getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        // gpsEnabled keeps its previous value if the check throws; while it is false, the location
        // settings screen opens in a new task. The method returns true in every case.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex){}

        if (!gpsEnabled) {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
        return true;
    }

    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            float cLat = Double.valueOf(location.getLatitude()).floatValue();
            float cLong = Double.valueOf(location.getLongitude()).floatValue();
            float cAlt = Double.valueOf(location.getAltitude()).floatValue();

            // Declination is computed for this fix's position at the current time and stored as
            // text in config.
            geomagneticField = new GeomagneticField(cLat, cLong, cAlt, System.currentTimeMillis());
            ConfigDatabase.setConfigValue(appContext, appContext.getString(R.string.appCfg_GpsTrueNortFix), ""+geomagneticField.getDeclination());

            // Copies the delivered fix into the shared object rather than replacing it.
            lastLocation.set(location);
            // Altitude 0 matches the peer locations built in LocTrackerAct.
            lastLocation.setAltitude(0d);
            // The broadcast lets receivers such as LocTrackerAct's UpdateReceiver redraw with the
            // new position.
            Intent intent = new Intent("gmin.app.confquesttions.LOCUPDT");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {}
        @Override
        public void onProviderEnabled(String s) {}
        @Override
        public void onProviderDisabled(String s) {}
    };

    LocationListener noOpListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) { }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) { }
        @Override
        public void onProviderEnabled(String s) { }
        @Override
        public void onProviderDisabled(String s) { }
    };

    /**
     * Does nothing before start has set locationManager; asks for fixes at most every 5000 ms with
     * no minimum distance, and a missing permission is swallowed.
     */
    public void startUpdates() {
        if (locationManager != null) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000,0, gpsListener);
            } catch (SecurityException se) { }
        }
    }

    public void stopUpdates() {
        if (locationManager != null && gpsListener != null)
            locationManager.removeUpdates(gpsListener);
    }
}

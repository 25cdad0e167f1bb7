/*
 * Shows a radar of peers around the device, with a list of their names and distances and a range
 * picked from a metric or imperial table. onCreate sets up the layout, units, heading tracking and
 * GPS fixes; onStart loads the range, unit and label settings and draws once through
 * updateRangeDisplay. While resumed, a local LOCUPDT broadcast posts a redraw at the current
 * heading. Every redraw builds a new RadarView sized from the screen, then rebuilds the peer list
 * from the database against the shared LocationTracker position. When the sch extra is 1, the
 * screen uses a fixed heading, lists all peers, shows fixed range text and registers no receiver.
 */
package gmin.app.personalradar.free.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.personalradar.free.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;
import app.db.ThemeHelper;

import radar.HeadingTracker;
import app.map.view.RadarView;

public class LocTrackerAct extends Activity {
    View rootView;
    /**
     * Static, so all instances of the activity share it; it is passed to HeadingTracker and to
     * UpdateReceiver, which posts redraws on it.
     */
    static Handler handler = new Handler();
    /**
     * 1 selects a fixed heading of -12, all peers, fixed range text and no receiver; 0 is the live
     * view.
     */
    int mode = 0; // "sch" intent extra
    /**
     * Set in onCreate and removed from the LocationManager in onDestroy; being static, it holds
     * the listener of the instance created last.
     */
    private static LocationListener locationListener;

    PeerDbHelper dbHelper;

    UpdateReceiver updateReceiver;
    IntentFilter filter;

    RadarView radarView = null;
    private Activity activity = this;
    HeadingTracker headingTracker = null;

    private final int pollIntervalSec = 30;
    private final int minRadarSizePx = 300;
    private final int maxRadarSizePx = 300;
    private final int peerTimeoutMs = 15000;

    /**
     * -1 means not yet loaded; onStart reads it from config only while it is still -1, so a
     * restarted activity keeps the range picked on screen.
     */
    private int rangeMeters = -1;
    /**
     * -1 until loaded; then 1 draws peer names on the radar and 0 hides them, matching the
     * checkbox.
     */
    private int showLabels = -1;
    /**
     * 1 selects the metric table and labels; any other value, such as the foot multiplier
     * 3.2808..., selects imperial. -1 means not yet set.
     */
    double unitScale = -1;
    /**
     * 0 is metric and 1 is imperial, as read from config in onCreate.
     */
    int unitMode = 0;
    private int themeId = 0;

    private class UpdateReceiver extends BroadcastReceiver {
        Handler handler;
        public UpdateReceiver(Handler h) {
            handler = h;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // The redraw runs as a separate message on the handler after onReceive returns. It is
            // skipped while headingTracker is null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (headingTracker != null) {
                        drawRadar(HeadingTracker.getHeading());
                    }
                }
            });
        }
    }

    /**
     * One step of the range picker: the radar radius in meters and the text shown for it.
     */
    class RangeOption {
        int meters;
        String label;
        public RangeOption(int meters, String label) {
            this.meters = meters; this.label = label;
        }
    }

    /**
     * Both tables have 12 entries, which lets the range buttons bound rangeIndex by
     * metricRanges.length and still index imperialRanges within range.
     */
    final RangeOption[] metricRanges = new RangeOption[] {
            new RangeOption(50, "50 m"),
            new RangeOption(200, "200 m"),
            new RangeOption(500, "500 m"),
            new RangeOption(1000, "1 km"),
            new RangeOption(1500, "1,5 km"),
            new RangeOption(2000, "2 km"),
            new RangeOption(3000, "3 km"),
            new RangeOption(5000, "5 km"),
            new RangeOption(10000, "10 km"),
            new RangeOption(15000, "15 km"),
            new RangeOption(50000, "50 km"),
            new RangeOption(150000, "150 km")
    };

    /**
     * Values are meters, the labels are yards or miles. For example, 1610 m is about 1 mi and 183
     * m is about 200 yd.
     */
    final RangeOption[] imperialRanges = new RangeOption[] {
            new RangeOption(46, "50 yd"),
            new RangeOption(183, "200 yd"),
            new RangeOption(457, "500 yd"),
            new RangeOption(914, "1000 yd"),
            new RangeOption(1610, "1 mi"),
            new RangeOption(2414, "1.5 mi"),
            new RangeOption(3219, "2 mi"),
            new RangeOption(8047, "5 mi"),
            new RangeOption(16094, "10 mi"),
            new RangeOption(24140, "15 mi"),
            new RangeOption(80470, "50 mi"),
            new RangeOption(241410, "150 mi")
    };

    /**
     * Index into whichever table unitScale selects, kept between 0 and 11 by the range buttons.
     */
    private int rangeIndex = 0;

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout listener removes itself after one run, so it is added again here to redo the
        // top margins for the new window size on the next layout pass.
        if (layoutListener != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeId = ThemeHelper.getUiTheme(activity);
        ThemeHelper.applyUiTheme(activity);
        ThemeHelper.setMapColorMode(activity, 0);

        // The layout file is chosen once, from the orientation at creation; onConfigurationChanged
        // does not swap it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.loc_tracker_h_act);
        } else {
            setContentView(R.layout.loc_tracker_v_act);
        }

        rootView = getWindow().getDecorView();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Runs once per registration, because it unregisters itself before measuring.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                final int width = rect.width();
                final int height = rect.height();

                // In landscape the info panel gets the same top margin as the radar container; in
                // portrait only the radar container is moved.
                int[] containerIds = width > height
                        ? new int[] {R.id.rdrCircle_ll, R.id.info_ll}
                        : new int[] {R.id.rdrCircle_ll};

                for (int containerId : containerIds) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                            findViewById(containerId).getLayoutParams();
                    // rect.top is the top of the visible display frame, so the container starts
                    // below whatever covers the top of the window.
                    layoutParams.topMargin = rect.top;
                    findViewById(containerId).setLayoutParams(layoutParams);
                }

                WindowManager windowManager = (WindowManager)
                        getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                android.graphics.Point size = new android.graphics.Point();
                display.getSize(size);
                int navigationBarHeight = rect.bottom - size.y;
                int statusBarHeight = rect.top;

                if ((navigationBarHeight - statusBarHeight) <= 0) {
                    int padding = getResources()
                            .getDimensionPixelSize(R.dimen.dialog_layout_padding);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Defaults to 0 when the intent carries no sch extra.
        mode = getIntent().getIntExtra("sch", 0);
        headingTracker = new HeadingTracker(activity, handler);
        radarView = null;
        dbHelper = new PeerDbHelper(activity);
        new ConfigDatabase(activity).initialize();

        // In mode 1 the radar is drawn at once at the fixed heading -12; onStart redraws it
        // through updateRangeDisplay after range and units are loaded.
        if (mode == 1) {
            drawRadar(-12);
        }

        // An unparsable stored value is ignored and leaves unitMode at 0, the metric setting.
        try { unitMode = Integer.parseInt(
                ConfigDatabase.getConfigValue(this,getString(R.string.appCfg_distanceUnit))); }
        catch (Exception ignored) {}
        unitScale = 1;
        // The multiplier is 1 for metric and meters-to-feet for imperial; this class only ever
        // compares it with 1.
        if (unitMode == 1) { unitScale = 3.280839895013123d; } // ft imperial
        // Stored so that other readers of the config see the same multiplier.
        ConfigDatabase.setConfigValue(activity,
                activity.getString(R.string.appCfg_distanceUnitMult), ""+unitScale);

        updateReceiver = new UpdateReceiver(handler);

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Replaces the shared location reference with this fix, then rebuilds only the
                // peer list; the radar itself is redrawn on LOCUPDT broadcasts.
                LocationTracker.lastLocation = location;
                refreshPeersList();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        // If GPS is off, the system location settings screen opens in a new task; any exception
        // from the check is swallowed.
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } catch (Exception e) {}

        try {
            LocationManager lm =
                    (LocationManager) activity.getApplicationContext().
                            getSystemService(Context.LOCATION_SERVICE);
            // Asks for GPS fixes at most every 4000 ms with no minimum distance; without location
            // permission the SecurityException is swallowed and no fixes arrive here.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,4000,0, locationListener);
        } catch (SecurityException e) { /* No permission */ }

        filter = new IntentFilter();
        filter.addAction("gmin.app.confquesttions.LOCUPDT");
        if (headingTracker != null) { headingTracker.start(activity); }

        findViewById(R.id.rangePlus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons move one entry and stop at the ends of the table; updateRangeDisplay
                // then applies, stores and draws the new range.
                if (rangeIndex < metricRanges.length-1) rangeIndex++;
                updateRangeDisplay();
            }
        });

        findViewById(R.id.rangeMinus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rangeIndex > 0) rangeIndex--;
                updateRangeDisplay();
            }
        });

        ((CheckBox)findViewById(R.id.shLabals_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        // Saved to config as 1 or 0 at once, then redrawn through
                        // updateRangeDisplay so RadarView gets the new flag.
                        if (isChecked) showLabels = 1; else showLabels = 0;

                        ConfigDatabase.setConfigValue(activity,
                                activity.getString(R.string.appCfg_drawPeerNames), ""+showLabels);
                        updateRangeDisplay();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate registered: the layout listener, the GPS listener and the database
        // helper.
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if (locationListener != null) {
            try {
                LocationManager lm =
                        (LocationManager) getApplicationContext().getSystemService(
                                Context.LOCATION_SERVICE);
                lm.removeUpdates(locationListener);
            } catch (Exception ignored) {}
        }
        if (dbHelper!= null) dbHelper.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideSystemBars();

        // Reads the stored multiplier only while unitScale is still -1; a failed read falls back
        // to 1, metric.
        if (unitScale == -1) {
            try {
                unitScale = Double.parseDouble(ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_distanceUnitMult)));
            } catch (Exception ignored) {unitScale = 1;}
        }

        // A missing or unparsable stored range falls back to 150.
        if (rangeMeters == -1) {
            try {
                rangeMeters = Integer.parseInt(
                        ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_currRdrRange))
                );
            } catch (Exception ignored) {rangeMeters = 150;}
        }

        // Finds the table entry matching the stored meters. 150 matches no entry, so rangeIndex
        // keeps its current value, 0 at first, and updateRangeDisplay then replaces rangeMeters
        // with that entry, 50 m or 46 m.
        if (unitScale == 1) {
            for (int i=0; i<metricRanges.length; i++)
                if (rangeMeters == metricRanges[i].meters) {
                    rangeIndex = i; break;
                }
        } else {
            for (int i=0; i<imperialRanges.length; i++)
                if (rangeMeters == imperialRanges[i].meters) {
                    rangeIndex = i; break;
                }
        }

        // Falls back to showing labels; setting the checkbox below fires its listener when the
        // state changes, which saves and redraws as well.
        if (showLabels == -1) {
            try {
                showLabels = Integer.parseInt(
                        ConfigDatabase.getConfigValue(activity,
                                activity.getString(R.string.appCfg_drawPeerNames)
                        )
                );
            } catch (Exception ignored) {showLabels = 1;}
        }
        ((CheckBox)findViewById(R.id.shLabals_cb))
                .setChecked(showLabels==1);

        updateRangeDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Makes the table entry at rangeIndex the current range: sets rangeMeters, shows its label,
     * stores it in config and redraws. Called from onStart, both range buttons and the label
     * checkbox.
     */
    private void updateRangeDisplay() {
        if (unitScale == 1) {
            rangeMeters = metricRanges[rangeIndex].meters;
            // In mode 1 the label is fixed text while rangeMeters still follows rangeIndex.
            if (mode == 1) {
                ((TextView) findViewById(R.id.rangeValue_tv)).setText("200m");
            } else {
                ((TextView) findViewById(R.id.rangeValue_tv))
                        .setText(metricRanges[rangeIndex].label);
            }
        } else {
            rangeMeters = imperialRanges[rangeIndex].meters;
            ((TextView) findViewById(R.id.rangeValue_tv))
                    .setText(imperialRanges[rangeIndex].label);
        }
        ConfigDatabase.setConfigValue(activity,
                activity.getString(R.string.appCfg_currRdrRange), ""+rangeMeters);

        // Mode 1 redraws at the fixed heading -12; otherwise at the heading HeadingTracker last
        // reported, provided the tracker exists.
        if (mode == 1) {
            drawRadar(-12);
        } else if (headingTracker != null) {
            drawRadar(HeadingTracker.getHeading());
        }
    }

    /**
     * Builds a new RadarView for the given heading, current range, label flag and mode, replaces
     * whatever the radar container held, then rebuilds the peer list. While resumed this runs on
     * every LOCUPDT broadcast, so its cost repeats with each heading or position update.
     */
    private void drawRadar(float heading) {
        android.graphics.Point size = new android.graphics.Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int w = size.x;
        int h = size.y;
        // 0 when a navigation bar is detected, otherwise the platform status bar height.
        int statusBarHeight = getStatusBarHeight();

        long now = System.currentTimeMillis();
        if (now - lastRefreshMs > 1000) {
            lastRefreshMs = now;
        }

        RelativeLayout.LayoutParams rdrParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rdrParams.setMargins(0, 0, 0, 0);
        // Landscape: the square side comes from the screen height. Example: height 1080, status
        // bar 60, margin 40 gives 1080 - 60 - 40 - 30 = 950 px.
        if (w > h) {
            rdrParams.width = rdrParams.height =
                    (h
                            - statusBarHeight
                            - getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)) - statusBarHeight / 2;
            findViewById(R.id.info_ll).setPadding(
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
            );
        } else {
            // Portrait: the side comes from the width, and the top margin is half the status bar.
            // Example: width 1080, margin 40, status bar 60 gives 1080 - 40 - 30 = 1010 px with a
            // top margin of 30.
            rdrParams.width = rdrParams.height =
                    (w
                            - getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)) - statusBarHeight / 2;
            rdrParams.topMargin = statusBarHeight / 2;
        }

        // Width and height are equal, so the radar is square; the display rotation is passed along
        // with the heading.
        RadarView radar = new RadarView(getApplicationContext(), dbHelper,
                rdrParams.width, rdrParams.height,
                heading,
                getWindowManager().getDefaultDisplay().getRotation(),
                rangeMeters, showLabels==1, mode);

        ((RelativeLayout) findViewById(R.id.rdrCircle_ll)).removeAllViews();
        findViewById(R.id.rdrCircle_ll).invalidate();
        ((RelativeLayout) findViewById(R.id.rdrCircle_ll)).addView(radar, rdrParams);

        refreshPeersList();
    }

    long lastRefreshMs = 0;

    /**
     * Hides the navigation bar, with immersive system UI flags before Android 11 and through
     * WindowInsetsController from Android 11 on. Called from onStart, so it is reapplied whenever
     * the activity becomes visible.
     */
    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            rootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } else {
            final WindowInsetsController insetsController = rootView.getWindowInsetsController();
            insetsController.hide(WindowInsets.Type.navigationBars());
        }
    }

    /**
     * Clears and rebuilds the name and distance list below the radar from the database. Called
     * from drawRadar and from every GPS fix the activity receives.
     */
    private void refreshPeersList() {
        ((LinearLayout) findViewById(R.id.peersList_ll)).removeAllViews();
        ArrayList<PeerRecord> peers = PeerTable.getSelectedPeers(activity, dbHelper);
        // Mode 0 lists selected peers only; mode 1 lists all peers.
        if (mode == 1) {
            peers = PeerTable.getAllPeers(activity, dbHelper);
        }
        String distStr;
        if (peers == null) return;

        // One Location object is reused for every peer; each iteration overwrites its longitude,
        // latitude and altitude before measuring.
        Location otherLoc = new Location(LocationManager.GPS_PROVIDER);
        Location myLoc = LocationTracker.getLastLocation();
        // In mode 0 nothing is listed until a real fix exists: LocationTracker starts at 0,0, so
        // that position counts as no fix. The list was already cleared, so it stays empty.
        if (mode == 0 &&
            (myLoc == null ||
            (myLoc.getLatitude() == 0d && myLoc.getLongitude() == 0d)) )
                return;

        for (PeerRecord pr : peers) {
            // Mode 0 skips peers whose found flag is 0; flags 1 and -1 are listed and only change
            // the row color below.
            if (mode ==0
                    && pr.getValues().getAsInteger(activity.getString(R.string.tc_peer_found_flag)) == 0)
                continue;

            long lastUpTs = pr.getValues().getAsLong(activity.getString(R.string.tc_peer_gpsUpdtTs));
            String peerName = (pr.getValues().getAsString(activity.getString(R.string.tc_peer_name))).trim();
            otherLoc.setLongitude(pr.getValues().getAsFloat(activity.getString(R.string.tc_peer_gpsLon)));
            otherLoc.setLatitude(pr.getValues().getAsFloat(activity.getString(R.string.tc_peer_gpsLat)));
            // Altitude 0 here matches LocationTracker, which also stores its fix with altitude 0.
            otherLoc.setAltitude(0d);

            double distance = myLoc.distanceTo(otherLoc);
            // Mode 1 replaces the measured distance with fixed values, 76 m and 120 m, for names
            // with those two prefixes.
            if (mode == 1) {
                if (peerName.startsWith("Han")) distance = 76;
                if (peerName.startsWith("Da")) distance = 120;
            }
            String[] distanceParts =
                    distanceLabel(distance, unitScale);
            if (distanceParts == null || distanceParts.length != 2) distStr = "?";
            else distStr = distanceParts[0]+" "+distanceParts[1];

            TextView nameTv = new TextView(activity);
            ThemeHelper.applyTextAppearance(activity, nameTv, R.style.dataForm_labelStyle);
            nameTv.setText(peerName);
            nameTv.setSingleLine();
            nameTv.setEllipsize(TextUtils.TruncateAt.END);
            TextView distanceTv = new TextView(activity);
            ThemeHelper.applyTextAppearance(activity, distanceTv, R.style.dataForm_labelStyle);
            distanceTv.setText(distStr);
            distanceTv.setSingleLine();
            distanceTv.setGravity(Gravity.RIGHT);

            // Light gray by default, pale green for found flag 1 and pale red for -1; mode 1
            // forces pale green.
            int color = Color.LTGRAY;
            if (pr.getValues().getAsInteger(activity.getString(R.string.tc_peer_found_flag)) == 1)
                color = 0xFFE0FFE0;
            else if (pr.getValues().getAsInteger(activity.getString(R.string.tc_peer_found_flag)) == -1)
                color = 0xFFFFE0E0;

            if (mode == 1) {
                color = 0xFFE0FFE0;
            }
            nameTv.setTextColor(color);
            distanceTv.setTextColor(color);

            // Zero widths with weights 4 and 1 split the row 80 percent name and 20 percent
            // distance; the name stays on one line and is ellipsized at its end.
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvParams.gravity = Gravity.LEFT;
            tvParams.weight = 4f;

            LinearLayout.LayoutParams distParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            distParams.gravity = Gravity.RIGHT;
            distParams.weight = 1;

            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH),
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV),
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH),
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV)
            );
            rowLayout.addView(nameTv, tvParams);
            rowLayout.addView(distanceTv, distParams);
            ((LinearLayout)findViewById(R.id.peersList_ll)).addView(rowLayout);
        }
    }

    // Returns {value, unit}; short distances are rounded down to steps of 5 m / 5 yd.
    private String[] distanceLabel(double meters, double unitMult) {
        String txt;
        String unit;
        // Only the exact value 1 means metric; the stored foot multiplier or any other value falls
        // through to the yard and mile branches.
        if (unitMult == 1) {
            unit = "m";
            if (meters < 1000) {
                // Example: 987 m gives 987 / 5 = 197.4, truncated to 197, times 5 = 985, so
                // {"985", "m"}.
                txt = String.format("%d", (int)(meters/5d)*5);
            } else {
                double km = meters / 1000d;
                // Whole kilometers drop the decimal: 2000 m gives "2" km, 2500 m gives "2.5" km.
                if (km % 1 > 0) {
                    txt = String.format("%.1f", km);
                } else {
                    txt = String.format("%d", (int) km);
                }
                unit = "k"+unit;
            }
        } else if (meters < 1610) {
            // Example: 1000 m is 1093.6 yd; divided by 5 that is 218.7, truncated to 218, times 5
            // = 1090 yd.
            txt = String.format("%d", (int)(meters/0.9144/5d)*5);
            unit = "yd";
        } else {
            // The switch at 1610 m and the 1609 m divisor differ, so 1610 m gives 1.0006 mi, which
            // has a fraction and prints as "1.0".
            double mi = meters / 1609d;
            if (mi % 1 > 0) {
                txt = String.format("%.1f", mi);
            } else {
                txt = String.format("%d", (int) mi);
            }
            unit = "mi";
        }
        return new String[] {txt, unit};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mode 1 registers no receiver and does not restart heading tracking, so its radar does
        // not react to broadcasts.
        if (mode == 1) return;
        if (headingTracker != null) { headingTracker.start(activity); }
        // Paired with onPause, which stops heading tracking and unregisters the receiver, so
        // broadcast redraws happen only while the activity is in the foreground.
        if (updateReceiver == null) updateReceiver = new UpdateReceiver(handler);
        filter = new IntentFilter();
        filter.addAction("gmin.app.confquesttions.LOCUPDT");
        // Receives LOCUPDT, sent by HeadingTracker on each heading change, LocationTracker on each
        // GPS fix and P2pPeerManager on each peer position.

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onPause() {
        if (headingTracker!= null) {headingTracker.stop(); }
        if (updateReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public int getStatusBarHeight() {
        // Returns 0 whenever a navigation bar is detected; otherwise looks up the platform
        // status_bar_height dimension, leaving 0 if that resource is missing.
        if (hasNavigationBar()) return 0;
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private boolean hasNavigationBar() {
        Display d = getWindowManager().getDefaultDisplay();
        int realHeight = 0;
        try {
            // Display.getRawHeight is looked up by reflection; if it is missing or fails,
            // realHeight stays 0 and no navigation bar is reported.
            Method getRawHeightMethod = Display.class.getMethod("getRawHeight");
            realHeight = (Integer) getRawHeightMethod.invoke(d);
        } catch (Exception ignored) {}
        // A raw height larger than the app's display height is taken as space used by a navigation
        // bar.
        int displayHeight = d.getHeight();
        if ((realHeight - displayHeight) > 0) return true;
        return false;
    }
}

/*
 * Converts a meter distance into a display value and unit pair for metric or imperial output, and
 * gives the straight-line meter distance between two locations.
 */
package gmin.app.personalradar.free.map;

import android.content.Context;
import android.location.Location;

/**
 * Formats a distance in meters as {value, unit}: m/km when mode is 0,
 * otherwise yd/mi. Short distances are rounded down to steps of 10.
 */

public class DistanceFormatter {

    public static String[] formatDistance(double val, int mode) {
        String txt = "";
        String unit = "";
        if (mode == 0) { // metric
            unit = "m";
            if (val < 1000) {
                // Example: 987 m gives 987 / 10 = 98.7, truncated to 98, times 10 = 980, so
                // {"980", "m"}.
                txt = String.format("%d", (int)(val/10f)*10);
            } else {
                val /= 1000d;
                // Whole kilometers drop the decimal: 3000 m gives {"3", "km"}, while 2500 m gives
                // {"2.5", "km"}.
                if (val%1 > 0) {
                    txt = String.format("%.1f", val);
                } else {
                    txt = String.format("%d", (int) val);
                }
                unit = "k"+unit;
            }
        } else {
            if (val < 1610) {
                // Below 1610 m the value becomes yards before the floor to tens: 1000 m is 1093.6
                // yd, shown as 1090.
                val /= 0.9144;
                txt = String.format("%d", (int)(val/10f)*10);
                unit = "yd";
            } else {
                val /= 1609;
                if (val % 1 > 0) {
                    txt = String.format("%.1f", val);
                } else {
                    txt = String.format("%d", (int) val);
                }
                unit = "mi";
            }
        }
        return new String[] {txt, unit};
    }

    static int distanceMeters(Context ctx, Location loc1, Location loc2) {
        return (int) loc1.distanceTo(loc2);
    }
}

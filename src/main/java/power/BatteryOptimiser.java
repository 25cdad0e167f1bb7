/*
 * Thin helpers over PowerManager and the battery settings. One pair of methods takes and frees a
 * partial wake lock. The other pair checks whether the app is exempt from battery optimisation and
 * opens the system prompt to exempt it.
 */
package power;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Wake locks for the services, and the system's battery optimisation for this app.
 */
public class BatteryOptimiser
{
	/**
	 * Returns a newly acquired partial wake lock under tag, held until releaseWakeLock.
	 */
	public PowerManager.WakeLock acquireWakeLock(Context ctx, String tag)
	{
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		// acquire() without a timeout keeps the CPU running, with the screen on or off, until
		// release.
		wakeLock.acquire();
		return wakeLock;
	}

	public void releaseWakeLock(Context ctx, PowerManager.WakeLock wakeLock)
	{
		// Releasing a lock that is no longer held throws, so the check makes a repeated call
		// harmless.
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	/**
	 * True when the system ignores battery optimisation for this app. Before Android 6 there is
	 * no such optimisation, so it is true there too.
	 */
	public boolean isOptimiserDisabled(Activity act)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
		return pm.isIgnoringBatteryOptimizations(act.getPackageName());
	}

	/**
	 * Opens the system request to ignore battery optimisation for this app.
	 */
	public void requestDisable(Activity act)
	{
		// The action exists from Android 6, the same level isOptimiserDisabled tests. The package:
		// URI names this app.
		Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + act.getPackageName()));
		act.startActivity(intent);
	}
}

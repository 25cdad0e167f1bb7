/*
 * Two independent helpers: one shows the installed version name, the other opens a store listing
 * through a market: link.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

/**
 * The app's version label and its page in the app store.
 */
public class AppVersionInfo
{
	/**
	 * Writes the manifest's versionName into tv. Throws when the package cannot be read, so the
	 * caller can leave the version out.
	 */
	public void showVersion(Context ctx, TextView tv) throws PackageManager.NameNotFoundException
	{
		tv.setText(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
	}

	/**
	 * Opens the store page of pkg, or of this app when pkg is empty. The flag changes nothing:
	 * the only caller passes false.
	 */
	public void openStore(Activity act, String pkg, boolean flag)
	{
		// pkg must not be null; an empty string stands for this app.
		String id = pkg.isEmpty() ? act.getPackageName() : pkg;
		// If no app handles market: URIs, startActivity throws ActivityNotFoundException.
		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
	}
}

/*
 * Stand-in for the ad SDK's banner loading: puts one plain placeholder view into the ad
 * container in place of an ad.
 */
package app.db;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.personalradar.free.R;

public class AdBanner
{
	public void loadBanner(Activity activity, LinearLayout container)
	{
		TextView placeholder = new TextView(activity);
		placeholder.setText(R.string.text_adPlaceholder);
		container.removeAllViews();
		container.addView(placeholder);
	}

	public void loadFallbackBanner(Activity activity, LinearLayout container)
	{
		loadBanner(activity, container);
	}
}

/*
 * Places the home-screen widget through the shadow AppWidgetManager and checks its radar image,
 * the config store the placement prepares, and the main screen that a tap starts.
 */
package gmin.app.personalradar.free;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.ConfigDatabase;

import static gmin.app.personalradar.free.RadarDevice.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget shows the radar and a tap opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest
{
	@Test
	public void placedWidgetShowsTheRadarAndATapOpensTheMainScreen()
	{
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		// createWidget runs the provider's update for a new widget id with the given layout.
		int id = shadowOf(widgets).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);	// the home screen's update
		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals(R.id.rdr_rl, widget.getId());
		// The widget is expected to start on the first scan frame.
		assertEquals(R.drawable.rdr2_scan0, shadowOf(((ImageView)widget.findViewById(R.id.rdr_iv)).getDrawable()).getCreatedFromResId());
		assertEquals("", ConfigDatabase.getConfigValue(app(), app().getString(R.string.appCfg_thisDevName)));	// config ready

		// A click on the root view starts ScanListAct, which the application shadow records.
		widget.performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(ScanListAct.class.getName(), open.getComponent().getClassName());
	}
}

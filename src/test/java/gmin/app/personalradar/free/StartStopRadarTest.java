/*
 * Checks the main screen's start/stop button end to end. With every gate open, one press starts
 * the radar and a second stops it; with gates closed, each press is held at the next gate. A start
 * is judged by three traces: "scs" in the "japf" preferences set to 1, a scheduled wakeup alarm,
 * and a "P2PBgSrvc2:start" intent to P2PBgService2. The RadarDevice shadows in @Config let
 * full-screen alerts pass and make provider-wide widget updates reach the hosted widget.
 */
package gmin.app.personalradar.free;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static gmin.app.personalradar.free.RadarDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's start/stop button, and the gates that hold a start back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadarDevice.FullScreenAllowed.class, RadarDevice.WidgetHost.class})
public class StartStopRadarTest
{
	@Test
	public void startButtonStartsTheRadarAndASecondPressStopsIt()
	{
		allowRadarStart();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		// With views recreated on each update, getViewFor reflects the latest RemoteViews rather
		// than the first.
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		// The widget starts on rdr2_scan3, so rdr2_scan0 after the press can only come from the
		// app's update.
		int widget = shadowOf(widgets).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);
		RemoteViews frame = new RemoteViews(app().getPackageName(), R.layout.app_widget);
		frame.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan3);
		widgets.updateAppWidget(widget, frame);
		View button = mainScreen().findViewById(R.id.startstop_btn);

		// Taken before the click, so it gives a lower bound for the alarm's trigger time.
		long now = System.currentTimeMillis();
		button.performClick();
		assertEquals(1, japf().getInt("scs", 0));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger must be 5 s to just under 6 s after the click; for example, with now at
		// 1,000,000 ms, 1,005,000 to 1,005,999 pass.
		assertTrue(alarm.getTriggerAtMs() >= now + 5000 && alarm.getTriggerAtMs() < now + 6000);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// startedServices drains the queue, so the stop checks below see only what the second
		// press started.
		assertNotNull(started(startedServices(), P2PBgService2.class, "P2PBgSrvc2:start"));
		ImageView radar = shadowOf(widgets).getViewFor(widget).findViewById(R.id.rdr_iv);
		assertEquals(R.drawable.rdr2_scan0, shadowOf(radar.getDrawable()).getCreatedFromResId());

		button.performClick();
		// The default 1 makes a missing key fail here; only a stored 0 passes.
		assertEquals(0, japf().getInt("scs", 1));
		java.util.List<android.content.Intent> stop = startedServices();
		assertNotNull(started(stop, P2PBgService2.class, "P2PBgSrvc2:stop"));
		// The same stop also sends "BCL" to ServiceBeep, as the lock-screen OK does.
		assertNotNull(started(stop, ServiceBeep.class, "BCL"));
	}

	/** Each press stops at the next gate; the user then allows that one and presses again. */
	@Test
	public void eachGateHoldsTheStartBack()
	{
		// Notifications, write-settings, Wi-Fi and GPS are closed here; the battery optimiser and
		// exact alarms keep Robolectric's defaults, which the later steps expect to be closed.
		grantPermissions(false);
		AppOpsManager appOps = (AppOpsManager)app().getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED on the write-settings op makes the app treat that permission as refused.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
		((WifiManager)app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		ScanListAct act = mainScreen();
		shadowOf((LocationManager)act.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ShadowActivity screen = shadowOf(act);
		View button = act.findViewById(R.id.startstop_btn);

		button.performClick();	// in/out-of-range alerts are on: notifications must be allowed first
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, screen.getLastRequestedPermission().requestedPermissions);
		assertNotStarted();

		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		button.performClick();	// location off: from API 28 only a hint
		assertEquals(act.getString(R.string.text_LocationMustBeON), hint(R.id.hint_tv_blue));
		assertNotStarted();

		shadowOf((LocationManager)act.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on, the next gate is write-settings, answered with the system's write-settings
		// screen.
		button.performClick();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getNextStartedActivity().getAction());
		assertNotStarted();

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
		button.performClick();
		assertEquals(act.getString(R.string.text_batteryOptimiserOFFrequired4app), hint(R.id.hint_tv_white));
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.getNextStartedActivity().getAction());
		assertNotStarted();

		// Only the exemption for the app's own package counts.
		shadowOf((PowerManager)app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
		button.performClick();
		assertEquals(act.getString(R.string.text_turnOnWiFi), hint(R.id.hint_tv_white));
		assertNotStarted();

		((WifiManager)app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		button.performClick();	// exact alarms not allowed: their settings screen
		assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, screen.getNextStartedActivity().getAction());
		assertNotStarted();

		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		button.performClick();	// every gate passed: this press starts the radar
		assertEquals(1, japf().getInt("scs", 0));
		assertNotNull(started(startedServices(), P2PBgService2.class, "P2PBgSrvc2:start"));
	}

	private static String hint(int id)
	{
		// Uses the latest recorded dialog, so the press just before must have opened a hint.
		Dialog dialog = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();	// laid out as wide as the theme's minimum, not as its button
		// The dialog must be wider than half the display; for example, a display 480 pixels wide
		// needs more than 240.
		assertTrue(dialog.getWindow().getDecorView().getWidth() > app().getResources().getDisplayMetrics().widthPixels / 2);
		String text = ((TextView)dialog.findViewById(id)).getText().toString();
		// Dismissed and idled so that the next hint becomes the latest dialog and this one leaves
		// nothing pending.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return text;
	}

	private static void assertNotStarted()
	{
		// With default 1 the key must be present and 0, so the screen is expected to have written
		// 0 before any start.
		assertEquals(0, japf().getInt("scs", 1));
		// peek leaves the alarm queue as it is, unlike getNext.
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		// This drains the service queue, so each gate step sees only its own press.
		assertNull(started(startedServices(), P2PBgService2.class, "P2PBgSrvc2:start"));
	}
}

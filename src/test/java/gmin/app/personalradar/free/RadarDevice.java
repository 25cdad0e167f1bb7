/*
 * Static helpers the radar tests share. They set Robolectric's shadow state to the answers a user
 * and phone would give: permissions, GPS, Wi-Fi, battery optimiser and exact alarms. They drive
 * the app's own screens to name the device or open the main screen, and read back what the app
 * left in the peer database, the "japf" preferences, the alarm manager and the started-service
 * queue. Every helper works on the one application RuntimeEnvironment provides, so state set by
 * one call is seen by the next within a test. The two nested shadows take effect only in a class
 * that lists them in @Config(shadows).
 */
package gmin.app.personalradar.free;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: what the user and the phone answer when the radar asks, the records Robolectric
 * keeps of it, and two host answers Robolectric lacks (as shadows for @Config).
 */
final class RadarDevice
{
	static Application app()
	{
		// Robolectric creates one application per test, so every helper below shares its shadow
		// state, and that state resets with each test.
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences japf()
	{
		// StartStopRadarTest reads the "scs" int from these private preferences to judge whether a
		// start went through.
		return app().getSharedPreferences("japf", Context.MODE_PRIVATE);
	}

	/** The user pressed Allow on every permission request; location alone with notifications false. */
	static void grantPermissions(boolean notifications)
	{
		// Background location and nearby Wi-Fi come with the location pair, so a caller can only
		// leave out POST_NOTIFICATIONS.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
		if (notifications) shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	/** Every answer the start button waits for is yes: permissions, GPS and Wi-Fi on, no battery optimiser, exact alarms. */
	static void allowRadarStart()
	{
		grantPermissions(true);
		gps(true);
		((WifiManager)app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// The optimiser exemption is keyed by package, so it must name the app's own package to
		// count.
		shadowOf((PowerManager)app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
	}

	static void gps(boolean on)
	{
		// Only the GPS provider is switched; other providers keep whatever state Robolectric gave
		// them.
		shadowOf((LocationManager)app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** The user names this device and sets its password in the device dialog. */
	static void nameDevice(String name, String pass)
	{
		// setup() takes the dialog through create, start and resume so its views exist before the
		// fields are filled; MODE_SETUP under extra "md" picks the dialog's setup mode.
		DevIDdlgAct dlg = Robolectric.buildActivity(DevIDdlgAct.class,
				new Intent(app(), DevIDdlgAct.class).putExtra("md", DevIDdlgAct.MODE_SETUP)).setup().get();
		((EditText)dlg.findViewById(R.id.name_et)).setText(name);
		((EditText)dlg.findViewById(R.id.password_et)).setText(pass);
		// Nothing waits on the main looper after the click, so only work the OK handler does
		// synchronously is done when this returns.
		dlg.findViewById(R.id.ok_btn).performClick();
	}

	/** Opens the main screen as the launcher does; forgets what its start opened (the device dialog, the beep cancel). */
	static ScanListAct mainScreen(Intent launch)
	{
		ScanListAct act = Robolectric.buildActivity(ScanListAct.class, launch).setup().get();
		// Idling runs work the activity posted during its start, which may open further screens or
		// start services.
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(act).getNextStartedActivity() != null);
		// The returned list is dropped; the call only empties the service queue, for the same
		// reason as the loop above.
		startedServices();
		return act;
	}

	static ScanListAct mainScreen()
	{
		return mainScreen(new Intent(app(), ScanListAct.class));
	}

	static long peerId(String devId)
	{
		// Linear scan over every stored peer, comparing the device-id column; the first match
		// wins.
		for (PeerRecord rec : PeerTable.getAllPeers(app(), new PeerDbHelper(app())))
			if (devId.equals(rec.getValues().getAsString(app().getString(R.string.tc_peer_devid)))) return rec.getPeerId();
		// -1 means no peer has that id, and peer() passes it on to getPeer unchanged.
		return -1;
	}

	/** The stored record of a peer by its device id. */
	static ContentValues peer(String devId)
	{
		return PeerTable.getPeer(peerId(devId), app(), new PeerDbHelper(app()));
	}

	static int foundFlag(String devId)
	{
		// getAsInteger gives an Integer, and unboxing it to int throws if the column is absent or
		// null.
		return peer(devId).getAsInteger(app().getString(R.string.tc_peer_found_flag));
	}

	static AlarmManager alarms()
	{
		return (AlarmManager)app().getSystemService(Context.ALARM_SERVICE);
	}

	/** Takes every service start recorded so far. */
	static List<Intent> startedServices()
	{
		List<Intent> all = new ArrayList<>();
		// getNextStartedService removes each intent as it returns it, so a later call returns only
		// starts made after this one.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) all.add(i);
		return all;
	}

	static Intent started(List<Intent> services, Class<?> service, String action)
	{
		for (Intent i : services)
			if (i.getComponent().getClassName().equals(service.getName()) && action.equals(i.getAction())) return i;
		return null;
	}

	/** The phone lets the app show full-screen alerts (Robolectric's notification service answers no). */
	@Implements(NotificationManager.class)
	public static class FullScreenAllowed extends ShadowNotificationManager
	{
		@Implementation
		protected boolean canUseFullScreenIntent()
		{
			// Answers yes whatever the app's state.
			return true;
		}
	}

	/** The home screen applies provider-wide widget updates to the widgets it hosts. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager
	{
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views)
		{
			// Finds every widget id registered for the provider and applies the views to each
			// through the per-id overload, so getViewFor shows the update.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}
}

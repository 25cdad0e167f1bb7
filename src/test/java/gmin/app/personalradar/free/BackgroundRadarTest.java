/*
 * Runs the background radar end to end under Robolectric. AlarmReceiver is called by hand, the
 * P2PBgService2 start it asks for is fed into one long-lived service controller, and both loopers
 * are drained, so one scanCycle is one alarm and one scan. Peers are put in and out of range
 * through ShadowWifiDirectRadio with records encrypted by CipherUtil. Results are read from the
 * peer table, the started services, the notification manager and the record this device publishes.
 * service and startId carry over between cycles within a test, and stopRadar sends the stop, then
 * clears the range and LocationTracker's static state.
 */
package gmin.app.personalradar.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gmin.app.personalradar.free.map.LocationTracker;
import p2p.CipherUtil;
import radio.ShadowWifiDirectRadio;

import static gmin.app.personalradar.free.RadarDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The background radar, from the alarm to the peer found and lost; and the alarm chain's rules. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRadarTest
{
	private static final String PEER_ADDRESS = "02:11:22:33:44:55";
	/**
	 * Built by the first scanCycle and reused afterwards, as one running service is. It is null
	 * when no cycle ran or when the test destroyed the service itself.
	 */
	private ServiceController<P2PBgService2> service;
	/**
	 * Raised before every start command, so each delivery carries a new id.
	 */
	private int startId;

	@After
	public void stopRadar()
	{
		// "scs" goes to 0 first, so an alarm arriving later stops the chain instead of starting a
		// scan.
		japf().edit().putInt("scs", 0).commit();
		if (service != null)
		{
			// The stop goes to the same controller, then both loopers are drained before destroy,
			// so the stop is fully handled.
			service.withIntent(new Intent(app(), P2PBgService2.class).setAction("P2PBgSrvc2:stop")).startCommand(0, ++startId);
			idleRadar();
			service.destroy();
		}
		ShadowWifiDirectRadio.clearRange();
		ReflectionHelpers.setStaticField(LocationTracker.class, "locationManager", null);
		LocationTracker.getLastLocation().set(new Location(LocationManager.GPS_PROVIDER));	// no fix left for later tests
	}

	@Test
	public void radarPublishesThisDeviceFindsAPeerAndLosesItAfterThreeMissedScans() throws Exception
	{
		grantPermissions(true);
		Robolectric.buildActivity(ScanListAct.class).setup();	// first start: config and the sample peers
		nameDevice("Obi-Wan", "kenobi5");
		// This fix is what the published record must carry as 52.5 and 13.25.
		giveGpsFix(52.5, 13.25);
		japf().edit().putInt("scs", 1).commit();	// as the start button leaves it
		String mac = app().getString(R.string.test_peer1_mac), pass = app().getString(R.string.test_peer1_pass);
		Map<String, String> genuine = new HashMap<>();
		genuine.put(app().getString(R.string.p2pDnsRecordKey_devId), mac);
		// In the genuine record the password field is the peer's password encrypted with itself,
		// and the coordinates are encrypted with that same password. The forged copy changes only
		// the password field, to a guess.
		genuine.put(app().getString(R.string.p2pDnsRecordKey_devPass), CipherUtil.encrypt(pass, pass));
		genuine.put("lla", CipherUtil.encrypt(pass, "52.25"));
		genuine.put("llo", CipherUtil.encrypt(pass, "13.75"));
		Map<String, String> forged = new HashMap<>(genuine);
		forged.put(app().getString(R.string.p2pDnsRecordKey_devPass), CipherUtil.encrypt("guess1", "guess1"));

		// With the forged record in range, the status notification and this device's record still
		// appear, but the peer stays at flag 0, no beep is started and alert 2354 is absent.
		ShadowWifiDirectRadio.putInRange(PEER_ADDRESS, forged);
		List<Intent> services = scanCycle();
		Notification status = notifications().getNotification(15);
		assertEquals(app().getString(R.string.app_name), status.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app().getString(R.string.text_radarActive), status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Map<String, String> own = publishedRecord();
		assertEquals("Obi-Wan", own.get("pid"));
		// The own password field uses the same scheme as the peers' fields: it decrypts with the
		// password to the password itself.
		assertEquals("kenobi5", CipherUtil.decrypt("kenobi5", own.get("pps")));
		assertEquals("52.5", CipherUtil.decrypt("kenobi5", own.get("lla")));
		assertEquals("13.25", CipherUtil.decrypt("kenobi5", own.get("llo")));
		assertEquals(0, foundFlag(mac));	// wrong password: nothing
		assertNull(started(services, ServiceBeep.class, "BST"));
		assertNull(notifications().getNotification(2354));

		ShadowWifiDirectRadio.putInRange(PEER_ADDRESS, genuine);
		services = scanCycle();
		ContentValues peer = peer(mac);
		assertEquals(1, (int)peer.getAsInteger(app().getString(R.string.tc_peer_found_flag)));
		// Compared within 1e-4, since the coordinates come back as floats.
		assertEquals(52.25f, peer.getAsFloat(app().getString(R.string.tc_peer_gpsLat)), 1e-4f);
		assertEquals(13.75f, peer.getAsFloat(app().getString(R.string.tc_peer_gpsLon)), 1e-4f);
		// The find asks ServiceBeep for a "BST" start with "bst" 1.
		assertEquals(1, started(services, ServiceBeep.class, "BST").getIntExtra("bst", 0));
		String found = app().getString(R.string.text_PeerFound) + "  " + app().getString(R.string.test_peer1_name);
		assertEquals(found, alert().trim());

		ShadowWifiDirectRadio.takeOutOfRange(PEER_ADDRESS);
		// The first three scans that miss the peer keep flag 1 and the found alert. The fourth
		// sets flag -1 and retitles the alert with the lost text.
		for (int missed = 1; missed <= 3; missed++)
		{
			scanCycle();
			assertEquals(1, foundFlag(mac));
			assertEquals(found, alert().trim());
		}
		scanCycle();
		assertEquals(-1, foundFlag(mac));
		String lost = app().getString(R.string.text_PeerDisappeared) + "  " + app().getString(R.string.test_peer1_name);
		assertEquals(lost, alert().trim());

		// with out-of-range alerts off, a peer that leaves is still marked lost, silently
		((CheckBox)mainScreen().findViewById(R.id.alarm_out_cb)).performClick();	// the user unticks it
		ShadowWifiDirectRadio.putInRange(PEER_ADDRESS, genuine);
		scanCycle();
		ShadowWifiDirectRadio.takeOutOfRange(PEER_ADDRESS);
		// Four misses, one past the three that are tolerated, so the flag is -1, while the alert
		// still carries the earlier found title.
		for (int missed = 1; missed <= 4; missed++) scanCycle();
		assertEquals(-1, foundFlag(mac));
		assertEquals(found, alert().trim());

		// a stopped radar leaves no thread of its own behind
		Looper looper = ReflectionHelpers.getField(service.get(), "looper");
		service.destroy();
		// Nulled so that stopRadar does not stop the service a second time.
		service = null;
		looper.getThread().join(2000);
		assertFalse(looper.getThread().isAlive());
	}

	@Test
	public void alarmChainRunsOnlyWhileTheRadarIsOnAndCountsDownTheNoConnectionFlag()
	{
		alarmArrives();	// "scs" 0: the service is stopped and no next alarm is set
		assertEquals(P2PBgService2.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		assertNull(started(startedServices(), P2PBgService2.class, "P2PBgSrvc2:start"));

		japf().edit().putInt("scs", 1).commit();
		long now = System.currentTimeMillis();
		alarmArrives();
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms()).getNextScheduledAlarm();
		// The next alarm lies 11 to 12 seconds out: for now at 1,000,000 ms it falls in
		// [1,011,000, 1,012,000).
		assertTrue(next.getTriggerAtMs() >= now + 11000 && next.getTriggerAtMs() < now + 12000);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		assertNotNull(started(startedServices(), P2PBgService2.class, "P2PBgSrvc2:start"));

		// While "sfnc" is above 0, each alarm only lowers it by one; the alarm that brings it to 0
		// sends the stop.
		japf().edit().putInt("sfnc", 2).commit();
		alarmArrives();	// 2 -> 1: the chain goes on without a scan
		assertEquals(1, japf().getInt("sfnc", -1));
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertNull(started(startedServices(), P2PBgService2.class, "P2PBgSrvc2:start"));
		alarmArrives();	// 1 -> 0: the radar stops and the chain ends
		assertEquals(0, japf().getInt("sfnc", -1));
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		assertNotNull(started(startedServices(), P2PBgService2.class, "P2PBgSrvc2:stop"));
	}

	private static void alarmArrives()
	{
		new AlarmReceiver().onReceive(app(), new Intent(app(), AlarmReceiver.class));
	}

	/** One alarm: the receiver runs, the service gets the start it asks for, and its scan runs to the end. */
	private List<Intent> scanCycle()
	{
		alarmArrives();
		Intent start = started(startedServices(), P2PBgService2.class, "P2PBgSrvc2:start");
		// Only the first cycle builds and creates the service; later cycles reuse it, the way a
		// running service is reused.
		if (service == null) service = Robolectric.buildService(P2PBgService2.class, start).create();
		// withIntent swaps in this cycle's start intent before it is delivered.
		service.withIntent(start).startCommand(0, ++startId);
		idleRadar();
		// Callers look in this list for the beep start that the scan may have asked for.
		return startedServices();
	}

	private void idleRadar()
	{
		// The service's own looper runs first, then the main looper, so work handed over to the
		// main thread during the scan is handled too.
		shadowOf((Looper)ReflectionHelpers.getField(service.get(), "looper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void giveGpsFix(double lat, double lon)
	{
		// a new process: no LocationManager kept from an earlier test's application
		ReflectionHelpers.setStaticField(LocationTracker.class, "locationManager", null);
		gps(true);
		LocationTracker tracker = new LocationTracker();
		tracker.start(app());
		// Updates are started before the fix is simulated, so the tracker is listening when it
		// arrives; idling the main looper then delivers it.
		tracker.startUpdates();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager)app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static org.robolectric.shadows.ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String alert()
	{
		// Reads the title of notification 2354. This throws if that notification was never posted,
		// so callers use it only after a find.
		return notifications().getNotification(2354).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** The TXT record this device publishes, read back from the DNS-SD query the radio holds. */
	private static Map<String, String> publishedRecord()
	{
		ShadowWifiDirectRadio radio = Shadow.extract(app().getSystemService(Context.WIFI_P2P_SERVICE));
		Map<String, String> record = new HashMap<>();
		for (WifiP2pServiceInfo info : radio.getLocalServices())
			for (String query : info.getSupplicantQueryList())
			{
				// The hex payload is the query's last space-separated token.
				String hex = query.substring(query.lastIndexOf(' ') + 1);
				byte[] b = new byte[hex.length() / 2];
				// Two hex digits make one byte; the halving drops an odd trailing digit.
				for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				// Entries are length-prefixed: the bytes 05 61 3D 62 63 64 hold "a=bcd" at i = 0,
				// and the next entry starts at i = 6. The loop stops before any length that would
				// run past the end.
				for (int i = 0; i < b.length && i + 1 + (b[i] & 0xff) <= b.length; i += 1 + (b[i] & 0xff))
				{
					String entry = new String(b, i + 1, b[i] & 0xff);
					// Entries with no '=', or with '=' first, are skipped; a later duplicate key
					// overwrites the earlier one.
					if (entry.indexOf('=') > 0) record.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
				}
			}
		return record;
	}
}

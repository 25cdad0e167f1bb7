/*
 * Drives the alert and heartbeat services under Robolectric and checks what the user would notice:
 * a 350 ms vibration on a phone set to vibrate, the exact alarm that repeats an alert, and the
 * status notification. Each test first ticks main-screen check boxes through tick, sets "scs" in
 * the preferences from japf, and starts services with run. It then reads the results back from the
 * shadowed vibrator, alarm manager and notification manager. goesOff stands in for an alarm
 * firing: it calls RTCAlarmRcv4Beep by hand and returns the service start the receiver asks for.
 */
package gmin.app.personalradar.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import app.db.ConfigDatabase;
import app.db.ScanService;

import java.time.Duration;

import static gmin.app.personalradar.free.RadarDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alert sound chain (ServiceBeep, RTCAlarmRcv4Beep) and the heartbeat (ScanService, ServiceScanBeep); ServiceBeep's rules. */
@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest
{
	@Test
	public void peerAlertPlaysAndItsAlarmRepeatsItOnTheNextTenSecondMark() throws Exception
	{
		tick(R.id.alarm_cb);	// the user turns the alert sound on
		// With the ringer on vibrate, the sound is measured as vibration time, which vibration()
		// can wait for.
		phoneOnVibrate();
		// A "scs" of 1 keeps the beep chain rescheduling; a tick with "scs" at 0 sets no further
		// alarm.
		japf().edit().putInt("scs", 1).commit();

		// Taken before the start, so the trigger can be bounded on both sides.
		long before = System.currentTimeMillis();
		run(ServiceBeep.class, new Intent(app(), ServiceBeep.class).setAction("BST").putExtra("bst", 1));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		// The trigger lands on a whole ten-second mark. For a start at 1,234,567 ms the mark is
		// 1,240,000, which is after before and at most ten seconds past now.
		assertEquals(0, alarm.getTriggerAtMs() % 10000);
		assertTrue(alarm.getTriggerAtMs() > before && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 10000);
		assertEquals(350, vibration());

		// Cleared so that the next 350 proves the repeat played, and is not a reading left over
		// from the first alert.
		ShadowVibrator.reset();
		// The fired alarm's intent keeps "bst" at 1 and comes back as a "BTK" start of
		// ServiceBeep.
		Intent tick = goesOff(alarm);
		assertEquals(1, tick.getIntExtra("bst", 0));
		run(ServiceBeep.class, tick);
		assertEquals(350, vibration());
		// After the repeat, a new alarm aimed at RTCAlarmRcv4Beep with "BTK" is already set, so
		// the chain goes on.
		Intent next = shadowOf(shadowOf(alarms()).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(RTCAlarmRcv4Beep.class.getName(), next.getComponent().getClassName());
		assertEquals("BTK", next.getAction());
	}

	@Test
	public void beepCancelEndsTheChainAndAlertsOffOnlyKeepTheSchedule() throws Exception
	{
		tick(R.id.alarm_cb);
		phoneOnVibrate();
		japf().edit().putInt("scs", 1).commit();
		run(ServiceBeep.class, new Intent(app(), ServiceBeep.class).setAction("BST").putExtra("bst", 1));
		// peek leaves the alarm in the shadow's list, whereas getNextScheduledAlarm takes it out.
		// It is held here so it can still be fired after the cancel.
		ShadowAlarmManager.ScheduledAlarm pending = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(350, vibration());	// the alert has played
		ShadowVibrator.reset();

		// "BCL" removes the set alarm, and the alarm fired below must not set a new one.
		run(ServiceBeep.class, new Intent(app(), ServiceBeep.class).setAction("BCL").putExtra("bst", 0));
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		run(ServiceBeep.class, goesOff(pending));	// one already on its way
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

		tick(R.id.alarm_cb);	// alert sound off
		// With the alert box unticked, a start still schedules the next tick, but the vibrator
		// stays at 0.
		run(ServiceBeep.class, new Intent(app(), ServiceBeep.class).setAction("BST").putExtra("bst", 1));
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertEquals(0, shadowOf((Vibrator)app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		japf().edit().putInt("scs", 0).commit();	// radar stopped: the schedule ends
		// A "BTK" tick arriving while "scs" is 0 leaves no alarm behind.
		run(ServiceBeep.class, new Intent(app(), ServiceBeep.class).setAction("BTK").putExtra("bst", 1));
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
	}

	@Test
	public void heartbeatBeatsOnEachScanOnlyWhileSwitchedOn() throws Exception
	{
		tick(R.id.heartbit_cb);	// the user turns the heartbeat on
		phoneOnVibrate();
		japf().edit().putInt("scs", 1).commit();
		NotificationManager nm = (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);

		// A "RUN" start shows notification 15 with the radar-active text and asks for
		// ServiceScanBeep with "BPT".
		run(ScanService.class, new Intent(app(), ScanService.class).setAction("RUN"));
		assertEquals(app().getString(R.string.text_radarActive),
				shadowOf(nm).getNotification(15).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent beat = started(startedServices(), ServiceScanBeep.class, "BPT");
		assertNotNull(beat);
		run(ServiceScanBeep.class, beat);
		assertEquals(350, vibration());

		japf().edit().putInt("scs", 0).commit();	// as the device dialog does before its STOP
		run(ScanService.class, new Intent(app(), ScanService.class).setAction("STOP"));
		assertNull(shadowOf(nm).getNotification(15));

		tick(R.id.heartbit_cb);	// heartbeat off: a beat plays nothing
		ShadowVibrator.reset();
		// The same "BPT" intent is replayed after the box is unticked, so only the check box
		// differs from the beat above.
		run(ServiceScanBeep.class, beat);
		assertEquals(0, shadowOf((Vibrator)app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void withoutExactAlarmsTheAlertAsksForThemAndSetsNone() throws Exception
	{
		tick(R.id.alarm_cb);
		phoneOnVibrate();
		japf().edit().putInt("scs", 1).commit();
		// Set after the last tick, because tick allows exact alarms again each time it runs.
		ShadowAlarmManager.setCanScheduleExactAlarms(false);	// the user took the permission back

		run(ServiceBeep.class, new Intent(app(), ServiceBeep.class).setAction("BST").putExtra("bst", 1));
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app()).getNextStartedActivity().getAction());
		assertEquals(350, vibration());	// this alert still plays
	}

	/** A sound still playing when its service ends keeps the wake lock; a second one meanwhile leaves the user's volume to be restored. */
	@Test
	public void aSoundStillPlayingKeepsTheWakeLockAndTheUsersVolume() throws Exception
	{
		tick(R.id.heartbit_cb);
		tick(R.id.alarm_cb);
		japf().edit().putInt("scs", 1).commit();
		AudioManager am = (AudioManager)app().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);	// the user's
		// For both the heartbeat and the alert, a sound URI and a volume of 7 are stored. The
		// media player shadow is told each URI plays for 3000 ms with no preparation delay, so the
		// sound outlives its service.
		for (int[] keys : new int[][] {{R.string.appCfg_heartAudioUriStr, R.string.appCfg_heartAudioVolume}, {R.string.appCfg_alertAudioUriStr, R.string.appCfg_alertAudioVolume}})
		{
			String uri = "content://media/internal/audio/media/" + keys[0];
			ConfigDatabase.setConfigValue(app(), app().getString(keys[0]), uri);
			ConfigDatabase.setConfigValue(app(), app().getString(keys[1]), "7");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		for (Intent twice : new Intent[] {new Intent(app(), ServiceScanBeep.class).setAction("BPT"), new Intent(app(), ServiceBeep.class).setAction("BST").putExtra("bst", 1)})
		{
			@SuppressWarnings("unchecked")
			Class<Service> kind = (Class<Service>)Class.forName(twice.getComponent().getClassName());
			// Two start commands, ids 1 and 2, are queued before the looper runs, so the second
			// sound arrives while the first still plays and must not take 7 as the user's volume.
			ServiceController<Service> sound = Robolectric.buildService(kind, twice).create().startCommand(0, 1).startCommand(0, 2);
			// The service's private worker looper is read by reflection and run until both starts
			// are handled.
			shadowOf((Looper)ReflectionHelpers.getField(sound.get(), "mServiceLooper")).idle();
			sound.destroy();
			// Right after destroy the stream is still at the sound's 7 and the latest wake lock is
			// held, because playback goes on.
			assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

			// Four seconds on the main looper pass the 3000 ms playback; only then do the volume
			// and the lock go back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));	// the sound ends
			assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
	}

	/** The alarm goes off: its receiver hands the beep on to ServiceBeep. */
	private static Intent goesOff(ShadowAlarmManager.ScheduledAlarm alarm)
	{
		// The receiver is called with the intent the alarm saved; the start it asks for is then
		// picked out of the started services by class and action.
		new RTCAlarmRcv4Beep().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
		return started(startedServices(), ServiceBeep.class, "BTK");
	}

	/** Ticks a main-screen check box, as the user does; exact alarms were allowed at the radar's start. */
	private static void tick(int checkBox)
	{
		// Permissions and exact alarms are granted anew on every tick, which undoes any earlier
		// refusal.
		grantPermissions(true);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		((CheckBox)mainScreen().findViewById(checkBox)).performClick();
	}

	private static void phoneOnVibrate()
	{
		((AudioManager)app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	}

	/** Starts the service as Android does and waits until its worker thread has handled the intent. */
	private static <T extends Service> void run(Class<T> service, Intent intent)
	{
		// One start command with id 1, then idling the worker looper, is one delivery; destroy
		// ends the service the way the system would once the work is done.
		ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		shadowOf((Looper)ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		controller.destroy();
	}

	/** Waits for the sound thread's answer on a phone set to vibrate. */
	private static long vibration() throws InterruptedException
	{
		ShadowVibrator vibrator = shadowOf((Vibrator)app().getSystemService(Context.VIBRATOR_SERVICE));
		// Polls every 10 ms for up to 500 rounds, about five seconds, because the answer comes
		// from the sound thread. It returns 0 if nothing vibrated.
		for (int i = 0; i < 500 && vibrator.getMilliseconds() == 0; i++) Thread.sleep(10);
		return vibrator.getMilliseconds();
	}
}

package gmin.app.personalradar.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import app.db.ScanService;

import static gmin.app.personalradar.free.RadarDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the alert sound chain (ServiceBeep, RTCAlarmRcv4Beep) and the heartbeat (ScanService, ServiceScanBeep); ServiceBeep's rules. */
@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest
{
	@Test
	public void peerAlertPlaysAndItsAlarmRepeatsItOnTheNextTenSecondMark() throws Exception
	{
		tick(R.id.alarm_cb);	// the user turns the alert sound on
		phoneOnVibrate();
		japf().edit().putInt("scs", 1).commit();

		long before = System.currentTimeMillis();
		run(ServiceBeep.class, new Intent(app(), ServiceBeep.class).setAction("BST").putExtra("bst", 1));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		assertEquals(0, alarm.getTriggerAtMs() % 10000);
		assertTrue(alarm.getTriggerAtMs() > before && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 10000);
		assertEquals(350, vibration());

		ShadowVibrator.reset();
		Intent tick = goesOff(alarm);
		assertEquals(1, tick.getIntExtra("bst", 0));
		run(ServiceBeep.class, tick);
		assertEquals(350, vibration());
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
		ShadowAlarmManager.ScheduledAlarm pending = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(350, vibration());	// the alert has played
		ShadowVibrator.reset();

		run(ServiceBeep.class, new Intent(app(), ServiceBeep.class).setAction("BCL").putExtra("bst", 0));
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		run(ServiceBeep.class, goesOff(pending));	// one already on its way
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

		tick(R.id.alarm_cb);	// alert sound off
		run(ServiceBeep.class, new Intent(app(), ServiceBeep.class).setAction("BST").putExtra("bst", 1));
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertEquals(0, shadowOf((Vibrator)app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		japf().edit().putInt("scs", 0).commit();	// radar stopped: the schedule ends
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
		run(ServiceScanBeep.class, beat);
		assertEquals(0, shadowOf((Vibrator)app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	/** The alarm goes off: its receiver hands the beep on to ServiceBeep. */
	private static Intent goesOff(ShadowAlarmManager.ScheduledAlarm alarm)
	{
		new RTCAlarmRcv4Beep().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
		return started(startedServices(), ServiceBeep.class, "BTK");
	}

	/** Ticks a main-screen check box, as the user does. */
	private static void tick(int checkBox)
	{
		grantPermissions(true);
		((CheckBox)mainScreen().findViewById(checkBox)).performClick();
	}

	private static void phoneOnVibrate()
	{
		((AudioManager)app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	}

	/** Starts the service as Android does and waits until its worker thread has handled the intent. */
	private static <T extends Service> void run(Class<T> service, Intent intent)
	{
		ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		shadowOf((Looper)ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		controller.destroy();
	}

	/** Waits for the sound thread's answer on a phone set to vibrate. */
	private static long vibration() throws InterruptedException
	{
		ShadowVibrator vibrator = shadowOf((Vibrator)app().getSystemService(Context.VIBRATOR_SERVICE));
		for (int i = 0; i < 500 && vibrator.getMilliseconds() == 0; i++) Thread.sleep(10);
		return vibrator.getMilliseconds();
	}
}

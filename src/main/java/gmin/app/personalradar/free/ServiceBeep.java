package gmin.app.personalradar.free;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

import power.BatteryOptimiser;

import app.db.ConfigDatabase;
import app.db.NotificationHelper;
import app.db.PeerDbHelper;

/**
 * Intents run one at a time on the IntentService worker thread. Playback is moved to its own
 * thread so onHandleIntent can return while the sound is still playing.
 */
public class ServiceBeep extends IntentService {

    /**
     * Plays the alert sound and schedules the next alert through an exact alarm.
     * -- play sound only when ringer mode is normal, vibrate when ringer mode is vibrate
     * -- the media player is released once the alert sound has completed,
     *      this is done using MediaPlayer.OnCompletionListener
     * -- a wake lock is held while the alert sound is playing
     */

    MediaPlayer mediaPlayer = null;
    /**
     * Alarm grid step of 10,000 ms, so alarms land on whole 10-second marks of the wall clock.
     */
    final long roundMillis =  1000 * 10;

    // used to save media volume, to restore later on when played sound complete
    static int savedVolume = -1;

    // acquire/release wake lock
    private static PowerManager.WakeLock wakeLock = null;
    // alarmId is used to cancel an alarm identified by this Id
    static int alarmId = 0;
    // bSkipNextAlarm = true, will skip next call to this Service which otherwise will be called when the next alarm time is due
    static boolean bSkipNextAlarm = false;

    Context appContext;


    public ServiceBeep() {
        super("XTRB");
    }

    public static String wakeLockTag() {
        return "rdr:lt:PSB643k97bS";
    }

    /**
     * The static lock is shared by every instance of this service. It is cleared only when it was
     * held, so a call with nothing held does nothing.
     */
    public static void releaseWakeLock(Context ctx) {

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                BatteryOptimiser bo = new BatteryOptimiser();
                bo.releaseWakeLock(ctx, wakeLock);
                wakeLock = null;
            }
        }
    }
    /**
     * At most one lock is kept. One still held is reused, so back-to-back alerts don't stack
     * holds.
     */
    public static void acquireWakeLock(Context ctx) {
        if (wakeLock == null || ! wakeLock.isHeld()) {
            BatteryOptimiser bo = new BatteryOptimiser();
            wakeLock = bo.acquireWakeLock(ctx, wakeLockTag());
        }
    }


    @Override
    public void onCreate()  {
        super.onCreate();

        appContext = this.getApplicationContext();
    }
    @Override
    public void onDestroy() {

        // Drops the shared wake lock if it is still held when the service goes away, unless a sound
        // still plays: its completion listener releases the lock.
        if (wakeLock != null && (mediaPlayer == null || !mediaPlayer.isPlaying())) {
            if (wakeLock.isHeld()) {
                BatteryOptimiser bo = new BatteryOptimiser();
                bo.releaseWakeLock(this.getApplicationContext(), wakeLock);
                wakeLock = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on its own thread. Ringer mode is checked before any config read, so silent and vibrate
     * modes never touch the media player or the stream volume.
     */
    private void playAlert() {
        // Raises only this playback thread, not the IntentService worker.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        Vibrator vibrator;
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                // continue this operation below
                break;
            case AudioManager.RINGER_MODE_SILENT:
                return;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null) {
                    return; }
                if (vibrator.hasVibrator()) {
                    try {
                        vibrator.vibrate(350); }
                    catch (Exception e) {
                    }
                }
                return;
        }

        // A player left from an earlier call is reused. The completion listener and cancelAlarm
        // set the field back to null after release. While it still plays, this alert is skipped.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) return;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        ConfigDatabase.readConfig(this.getApplicationContext());
        SQLiteOpenHelper peerDbHelper = new PeerDbHelper(this.appContext);

        String alertUri = ConfigDatabase.getConfigValue(this.appContext, this.appContext.getString(R.string.appCfg_alertAudioUriStr));

        // No URI or a blank one means no alert sound is configured, so nothing plays.
        if (alertUri == null) { return; }
        if (alertUri.trim().length() == 0) {
            return;
        }
        // The stored value is applied as a STREAM_MUSIC index. A non-numeric value makes parseInt
        // throw before any volume is touched.
        int volume = Integer.parseInt(ConfigDatabase.getConfigValue(this.appContext, this.appContext.getString(R.string.appCfg_alertAudioVolume)));

        peerDbHelper.close();

        Uri alertSoundUri = Uri.parse(alertUri);
        // -1 means there is nothing to restore, so the catch block leaves the volume alone if
        // reading it failed. A volume saved by a sound still playing is kept.

        am = (AudioManager) this.appContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ringerMode = am.getRingerMode();
        // Ringer mode is read again after the config lookups. In silent and vibrate modes the wake
        // lock is dropped and nothing plays.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                releaseWakeLock(getApplicationContext());
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) this.appContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    try {
                        vibrator.vibrate(350); }
                    catch (Exception e) {
                    }
                }
                releaseWakeLock(getApplicationContext());
                break;

            case AudioManager.RINGER_MODE_NORMAL:
            default:
                try {
                    // Saved before the override so completion or failure can put the user's media
                    // volume back.
                    if (savedVolume == -1) savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mediaPlayer.setDataSource(this.getApplicationContext(), alertSoundUri);
                    // Completion restores the volume, frees the player, drops the wake lock and
                    // stops the service, in that order.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            // restore the saved media volume
                            if (savedVolume != -1) {
                                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                savedVolume = -1;
                            }
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            releaseWakeLock(getApplicationContext());
                            stopSelf();
                        }
                    });
                    // prepare() is synchronous and blocks this playback thread until the source is
                    // ready.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    // A failure in setDataSource, prepare or start restores the volume only when
                    // it had been saved.
                    if (savedVolume != -1) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        savedVolume = -1;
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    releaseWakeLock(getApplicationContext());
                    stopSelf();
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The flag makes the next BTK intent return without playing or scheduling, which ends the
     * alarm chain even if a scheduled alarm still fires.
     */
    private void cancelAlarm() {
        // set the marker so the next alarm call will not schedule a new one after being cancelled
        bSkipNextAlarm = true;
        AlarmManager alarmManager = (AlarmManager) this.getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent serviceIntent = new Intent(this.getApplicationContext(), RTCAlarmRcv4Beep.class);
        serviceIntent.setAction("BTK");
        serviceIntent.putExtra("bst", 0);
        // Uses the alarmId of the last scheduled alarm, which is 0 until scheduleNextAlarm has run
        // in this process.
        serviceIntent.setData(Uri.parse("myalarms://"+alarmId));
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this.getApplicationContext(), alarmId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarmIntent);

        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {}
        }
        this.stopSelf();
    }

    /**
     * Schedules the next BTK broadcast on the next 10-second wall-clock mark. Example: now
     * 1,700,000,003,400 ms plus 10,000 is 1,700,000,013,400, floored to 1,700,000,010,000, which
     * is 6.6 s ahead. The target is always more than 0 and at most 10 s ahead.
     */
    private void scheduleNextAlarm() {
        // the alarm time is rounded up to an integral of roundMillis (10 secs) of system time,
        //   so the alarm time is stable while event trigger time drifts within roundMillis range
        SharedPreferences sharedPref = this.getSharedPreferences("japf", Context.MODE_PRIVATE);
        // A "scs" value of 0, or none stored, ends the chain: no alarm is set and the service
        // stops.
        int scs_status = sharedPref.getInt("scs", 0);
        if (scs_status == 0){
            stopSelf();
            return;
        }
        AlarmManager alarmManager = (AlarmManager) this.getApplicationContext().getSystemService(ALARM_SERVICE);

        // move the system time on to the next roundMillis mark of the wall clock

        Calendar cal = Calendar.getInstance();
        long targetTime = cal.getTimeInMillis() + roundMillis;
        try {
            targetTime = targetTime / roundMillis;
        } catch (Exception e) {
            targetTime = targetTime / roundMillis; }
        targetTime *= roundMillis;
        Intent serviceIntent = new Intent(this.getApplicationContext(), RTCAlarmRcv4Beep.class);
        serviceIntent.setAction("BTK");
        serviceIntent.putExtra("bst", 1);
        // alarmId is derived from the target time, not the current time.
        cal.setTimeInMillis(targetTime);
        // alarm PendingIntent can only be cancelled using the same request code when it was created
        alarmId = cal.get(Calendar.DAY_OF_MONTH) * 24 * 3600
                + cal.get(Calendar.HOUR_OF_DAY) * 3600
                + cal.get(Calendar.MINUTE) * 60
                + cal.get(Calendar.SECOND);
        // alarmId counts seconds from day 0 of the month. Day 15 at 14:30:20 gives 15*86400 +
        // 14*3600 + 30*60 + 20 = 1,348,220. It stays below 2,764,800, and repeats only at the same
        // time in another month. It is also the data URI, so each slot gets its own PendingIntent.
        serviceIntent.setData(Uri.parse("myalarms://" + alarmId));
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this.getApplicationContext(), alarmId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // on SDK 31+ exact alarms need the user's permission
        if ( (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S)
                || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                && ContextCompat.getSystemService(this.getApplicationContext(), AlarmManager.class).canScheduleExactAlarms()
                ) {
            // exact alarms may be scheduled
        } else {
            // ask the user to allow exact alarms
            Intent intent = new Intent();
            // A Service can start an activity only with FLAG_ACTIVITY_NEW_TASK. The package: URI
            // opens the exact-alarm setting for this app.
            intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            this.startActivity(intent);
            // without the permission an exact alarm throws; the chain ends here
            return;
        }

        // RTC_WAKEUP uses wall-clock time and wakes the device, and the allow-while-idle variant
        // still fires in Doze.
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, targetTime, alarmIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Only BCL, BST and BTK are handled. A null or other action returns before the service
        // goes foreground.
        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }
        switch (intentAction) {
            case "BCL":
                break;
            case "BST":
                break;
            case "BTK":
                break;
            default:
                return;
        }

        // start as a foreground service on O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification notification;
            // Notification id 15 is also used by ServiceScanBeep, so both services fill the same
            // status notification slot.
            int scs_status = this.appContext.getSharedPreferences("japf", Context.MODE_PRIVATE).getInt("scs", 0);
            if (scs_status == 1){
                notification = NotificationHelper.showStatusNotification(
                        this.appContext, 15, this.appContext.getString(R.string.app_name),
                        this.getString(R.string.text_radarActive));
            }else {
                notification = NotificationHelper.showStatusNotification(
                        this.appContext, 15, this.appContext.getString(R.string.app_name),
                        this.getString(R.string.text_radarInactive));
            }

            this.startForeground(15, notification);
        }

        // Alert enable flag from config. parseInt throws if the value is missing or not numeric.
        int bst = Integer.parseInt(ConfigDatabase.getConfigValue(this.appContext,
                this.appContext.getString(R.string.appCfg_alertAudioEnabled)));
        if (bst == 0) {
            // alert sound disabled: only keep the schedule going, or end it on BCL
            if (intentAction.equals("BCL"))
                cancelAlarm();
            else if (! bSkipNextAlarm )
                scheduleNextAlarm();
            return;
        }

        // A BTK after cancelAlarm consumes the skip flag once and stops without rescheduling. A
        // BTK whose "bst" extra isn't 1 falls through to cancelAlarm below.
        if ( intentAction.equals("BTK") ) {
            if (bSkipNextAlarm) {
                bSkipNextAlarm = false;
                return;
            }
            int bstExtra = intent.getIntExtra("bst", 0);
            if (bstExtra == 1) {
                // schedule next alert, then play this one
                scheduleNextAlarm();

                // Taken before the thread starts, so the device stays awake until playAlert, its
                // completion listener or, when nothing plays, onDestroy releases it.
                acquireWakeLock(this.getApplicationContext());
                Thread playThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playAlert();
                    }
                });
                playThread.start();
                // waits until the sound has started, so onDestroy sees it playing
                try { playThread.join(); } catch (InterruptedException e) {}
                return;
            }
        } else {
            if (intentAction.equals("BST")) {
                // BST clears any pending skip so a cancelled chain starts again.
                bSkipNextAlarm = false;
                scheduleNextAlarm();
                acquireWakeLock(this.getApplicationContext());
                Thread playThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playAlert();
                    }
                });
                playThread.start();
                // waits until the sound has started, so onDestroy sees it playing
                try { playThread.join(); } catch (InterruptedException e) {}
                return;
            }
            if (! intentAction.equals("BCL")) {
                return;
            }
        }

        // Reached for BCL, and for BTK with a "bst" extra other than 1.
        cancelAlarm();
    }
}

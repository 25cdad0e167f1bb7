package gmin.app.personalradar.free;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import power.BatteryOptimiser;

import app.db.ConfigDatabase;
import app.db.NotificationHelper;
import app.db.PeerDbHelper;

/**
 * Plays one beat per BPT intent. Unlike ServiceBeep, it schedules nothing and never calls stopSelf
 * from playback.
 */
public class ServiceScanBeep extends IntentService {

    /**
     * Plays the scan beat sound when started with action BPT.
     * -- play sound only when ringer mode is normal, vibrate when ringer mode is vibrate
     * -- the media player is released once the sound has completed,
     *      this is done using MediaPlayer.OnCompletionListener
     * -- a wake lock is held while the beat sound is playing
     */

    private final String logTag = "XXX_SrvcScanBeep";
    MediaPlayer mediaPlayer = null;
    final long delayMillis =  1000 * 5;
    // used to restore media volume after the sound has played
    static int savedVolume = -1;

    Context appContext;
    /**
     * Each class has its own static lock field and tag, so releasing this lock never drops
     * ServiceBeep's, nor the reverse.
     */
    private static PowerManager.WakeLock wakeLock = null;

    public ServiceScanBeep() {
        super("XTRB");
    }

    /**
     * Runs on its own thread. Unlike ServiceBeep, the early silent and vibrate exits also release
     * the wake lock.
     */
    private void playScanAlert() {

        Vibrator vibrator;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                // continue this operation below
                break;
            case AudioManager.RINGER_MODE_SILENT:
                releaseWakeLock(this.getApplicationContext());
                return;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null) {
                    releaseWakeLock(this.getApplicationContext());
                    return; }
                if (vibrator.hasVibrator()) {
                    try {
                        vibrator.vibrate(350); }
                    catch (Exception e) {
                    }
                }
                releaseWakeLock(this.getApplicationContext());
                return;
        }

        // A player left from an earlier beat is reused. The completion listener sets the field
        // back to null after release. While it still plays, this beat is skipped.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        ConfigDatabase.readConfig(this.getApplicationContext());
        SQLiteOpenHelper peerDbHelper = new PeerDbHelper(this.appContext);

        String alertUri = ConfigDatabase.getConfigValue(this.appContext, this.appContext.getString(R.string.appCfg_heartAudioUriStr));
        // A missing or blank beat URI means no sound.
        if (alertUri == null) { return; }
        if (alertUri.trim().length() == 0) {
            return;
        }
        // Applied as a STREAM_MUSIC index. A non-numeric stored value makes parseInt throw here.
        int volume = Integer.parseInt(ConfigDatabase.getConfigValue(this.appContext, this.appContext.getString(R.string.appCfg_heartAudioVolume)));
        peerDbHelper.close();

        Uri beatSoundUri = Uri.parse(alertUri);
        // -1 marks that no volume was saved, so the catch block restores only after a successful
        // read. A volume saved by a beat still playing is kept.
        am = (AudioManager) this.appContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ringerMode = am.getRingerMode();

        // Ringer mode is read again after the config lookups. Silent and vibrate release the wake
        // lock and play nothing.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                releaseWakeLock(getApplicationContext());
                return;

            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) this.appContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null) {
                    releaseWakeLock(getApplicationContext());
                    return; }
                if (vibrator.hasVibrator()) {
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
                    mediaPlayer.setDataSource(this.getApplicationContext(), beatSoundUri);
                    // Completion restores the volume, frees the player and drops the wake lock.
                    // The service is not stopped here.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            if (savedVolume != -1) {
                                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);    // 0x8
                                savedVolume = -1;
                            }
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            releaseWakeLock(getApplicationContext());
                        }
                    });
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    // A failure in setDataSource, prepare or start restores the volume only when
                    // it had been saved.
                    if (savedVolume != -1) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);      // 0x8
                        savedVolume = -1;
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    releaseWakeLock(getApplicationContext());
                    e.printStackTrace();
                }
                break;
        }
    }

    public static String wakeLockTag() {
        return "rdr:lt:ASB643k93sbU";
    }

    public static void releaseWakeLock(Context ctx) {

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                BatteryOptimiser bo = new BatteryOptimiser();
                bo.releaseWakeLock(ctx, wakeLock);
                wakeLock = null;
            }
        }
    }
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

        // A beat still playing keeps the lock: its completion listener releases it.
        if (wakeLock != null && (mediaPlayer == null || !mediaPlayer.isPlaying())) {
            if (wakeLock.isHeld()) {
                BatteryOptimiser bo = new BatteryOptimiser();
                bo.releaseWakeLock(this.getApplicationContext(), wakeLock);
                wakeLock = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // start as a foreground service on O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification notification;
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

        // Compared as text: only the exact string "0" disables the beat, and any other value lets
        // BPT play.
        String bst = ConfigDatabase.getConfigValue(this.getApplicationContext(), this.getString(R.string.appCfg_heartAudioEnabled));
        if (bst.equals("0")) {
            return;
        }

        // play the beat only when triggered by action BPT, else ignore
        if (intent.getAction().equals("BPT")) {
            // Taken before the thread starts. playScanAlert, its completion listener or, when
            // nothing plays, onDestroy releases it.
            acquireWakeLock(this.getApplicationContext());
            Thread playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    playScanAlert();
                }
            });
            playThread.start();
            // waits until the beat has started, so onDestroy sees it playing
            try { playThread.join(); } catch (InterruptedException e) {}
        }
    }
}

/*
 * Runs as an IntentService that drives the peer scan in the foreground. Each intent's action
 * switches one shared RadarWidgetThread between mode 0 and mode 1, and "RUN" also runs one scan
 * cycle and starts the beep service. A static partial wake lock, shared with the static acquire
 * and release helpers, is taken on each handled intent. It is released after a run or when the
 * service is destroyed.
 */
package app.db;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import power.BatteryOptimiser;

import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.ServiceScanBeep;

public class ScanService extends IntentService {
    MediaPlayer player;
    /**
     * Static, so it outlives each service instance and every later intent reuses the same thread;
     * it is created lazily in onHandleIntent.
     */
    static RadarWidgetThread worker=null;
    private IntentFilter actionFilter = new IntentFilter();
    public ScanService() {
        // IntentService uses this name for its worker thread.
        super("XTRI");
        actionFilter.addAction("ST");
        actionFilter.addAction("RM");
        player= new MediaPlayer();
    }
    @Override public void onCreate() {
        super.onCreate();
    }
    /**
     * Releases the player created in the constructor and any wake lock still held, for example
     * after STOP, which does not release it.
     */
    @Override public void onDestroy() {
        player.release();
        if(wakeLock != null && wakeLock.isHeld()){
            BatteryOptimiser opt= new BatteryOptimiser();
            opt.releaseWakeLock(this.getApplicationContext(), wakeLock);
            wakeLock=null;
        }
        super.onDestroy();
    }
    @Override public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Tag of the partial wake lock taken in acquireWakeLock.

     */
    public static String getWakeLockTag(){
        return "rdr:lt:"+ "PS643k93pbS";
    }

    public static void releaseWakeLock(Context context){
        if(wakeLock!=null && wakeLock.isHeld()){
            BatteryOptimiser opt= new BatteryOptimiser();
            opt.releaseWakeLock(context, wakeLock);
            wakeLock=null;
        }
    }

    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Acquires only when no lock is held, so repeated intents do not stack locks; a lock already
     * held is kept as it is.
     */
    public static void acquireWakeLock(Context context){
        if(wakeLock==null || !wakeLock.isHeld()){
            BatteryOptimiser opt= new BatteryOptimiser();
            wakeLock = opt.acquireWakeLock(context, getWakeLockTag());
        }
    }

    /**
     * Returns without doing anything when the heart-audio config value is "0". Otherwise it takes
     * the beep service's wake lock and then starts that service in the foreground with action BPT.
     */
    public void startBeepService(Context context){
        if(ConfigDatabase.getConfigValue(context, context.getString(R.string.appCfg_heartAudioEnabled)).equals("0"))
            return;
        ServiceScanBeep.acquireWakeLock(context);

        Intent i= new Intent(context, ServiceScanBeep.class);
        i.setAction("BPT");
        ContextCompat.startForegroundService(context, i);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // On API 26 and up, startForeground is called first with the scanning notification under
        // id 15, as a service started through startForegroundService must do promptly. For STOP,
        // that id is then cancelled; otherwise it is reposted with the radar-active text. The
        // intent must carry an action, since both checks call equals on it.
        int ntfId=15;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
            this.startForeground(ntfId, NotificationHelper.showStatusNotification(getApplicationContext(), ntfId, getString(R.string.app_name), getString(R.string.text_scanning)));

            if (intent.getAction().equals("STOP"))
                nm.cancel(ntfId);
            else
                NotificationHelper.showStatusNotification(getApplicationContext(), ntfId, getString(R.string.app_name), getString(R.string.text_radarActive));
        }

        acquireWakeLock(getApplicationContext());

        String action = intent.getAction();
        // Created once per process and started in mode 0; if construction throws, this intent is
        // dropped.
        if (worker == null) {
            try {
                worker = new RadarWidgetThread(this.getApplicationContext());
            } catch (Exception e) {
                return;
            }
            worker.setMode((byte) 0);
            worker.start();
        }
        // "RUN" switches to mode 1, runs one peer-scan cycle and starts the beep service. It releases

        // its own wake lock because the beep service takes its own.
        if (action.equals("RUN")){
            if(worker!=null)
                worker.setMode((byte) 1);
            worker.runPeerScan();
            startBeepService(getApplicationContext());
            releaseWakeLock(getApplicationContext());
        }else
            if (action.equals("STOP")) {
                if(worker!=null)
                    worker.setMode((byte) 0);
        }
    }
}

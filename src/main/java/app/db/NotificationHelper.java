/*
 * Posts the app's notifications: an alarm-style alert that also opens a lock-screen activity full
 * screen, the ongoing status notification that ScanService hands to startForeground, and a
 * per-peer alert. On API 26 and up, each method first registers its channel with sound switched
 * off; the status and peer methods both use the app name as the channel id. Alerts whose text
 * contains the found or disappeared string are coloured green or red. The alarm and peer alerts
 * post under fixed ids, so each new one replaces the previous one of its kind.
 */
package app.db;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.RTCAlarmRcv4Beep;
import gmin.app.personalradar.free.ScanListAct;
import gmin.app.personalradar.free.lcscr.ActLockScreenNotyfication;

import java.util.Calendar;

public class NotificationHelper {
    public static void showAlarmNotification(Context context, String text, String details) {
        // shows on lockScreen, with a full-screen intent

        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // The same channel id is passed to the builder below; on API 26 and up the two must match
        // for the alert to appear.
        String NOTYF_CHANNEL_ID = context.getString(R.string.NOTYF_CHANNEL_ID_LOCKSCREENLIST);
        String NOTYF_CHANNEL_NAME = context.getString(R.string.NOTYF_CHANNEL_NAME_LOCKSCREENLIST);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    NOTYF_CHANNEL_ID,
                    NOTYF_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // A null sound URI makes the channel silent; on API 26 and up the channel setting, not
            // the builder's setSound, decides this.
            mChannel.setSound(null, audioAttributes);
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }
        Intent intent = new Intent(context, ScanListAct.class);
        intent.putExtra("tt", "cxxxx");
        intent.putExtra("bd", details);
        Intent resultIntent = new Intent(context.getApplicationContext(), ScanListAct.class);
        resultIntent.putExtra("tt", "cxxxx");
        resultIntent.putExtra("bd", details);


        Calendar cal = Calendar.getInstance();
        // Request code from the clock: minute 7, second 5 gives 7*100+5 = 705. Values run from 0
        // to 5959, so calls at the same minute and second of different hours share a code.
        int requestCode = cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
        PendingIntent resultPendingIntent =
                TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(resultIntent)
                        .getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE);

        // FLAG_IMMUTABLE is required when targeting API 31 and up, where every PendingIntent must
        // declare its mutability.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, ActLockScreenNotyfication.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, ScanListAct.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Action "BCL" with extra bst set to 0 is used as the delete intent, so dismissing the
        // alert sends this broadcast. Request code 0 here and 1 in showPeerNotification keep the
        // two stop PendingIntents distinct.
        Intent stopButtonIntent = new Intent(context, RTCAlarmRcv4Beep.class);
        stopButtonIntent.setAction("BCL");
        stopButtonIntent.putExtra("bst", 0);
        PendingIntent piStop = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, stopButtonIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, NOTYF_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stbar_rdr_peer)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
                .setContentTitle(details)
                .setSound(null, AudioManager.STREAM_NOTIFICATION).setAutoCancel(true)
                .setDeleteIntent(piStop)
                .setContentIntent(contentIntent)
                .setFullScreenIntent(fullScreenIntent, true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM);

        // The found text is checked first, so details containing both strings turn green; details
        // matching neither keep the default colour.
        if (details.contains(context.getString(R.string.text_PeerFound))) {
            nBuilder.setColorized(true);
            nBuilder.setColor(Color.GREEN);

        } else
            if (details.contains(context.getString(R.string.text_PeerDisappeared))) {
                nBuilder.setColorized(true);
                nBuilder.setColor(Color.RED);
            }
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // The fixed id 2354 means a later alarm replaces one still showing instead of stacking.
        notificationManager.notify(2354, nBuilder.build());
    }



    /**
     * Registers a default-importance channel whose id and name are both the app name, posts the
     * notification under notifyId and returns it. When pref scs is 1, the icon follows Wi-Fi: the
     * radar animation when Wi-Fi is on, or the Wi-Fi-off icon when it is off, with text_turnOnWiFi
     * plus " !" replacing body. Any other scs value gives the idle icon.
     */
    public static Notification showStatusNotification(Context context, int notifyId,
                                                      String header, String body) {

        SharedPreferences prefs = context.getSharedPreferences("japf", Context.MODE_PRIVATE);

        // create notification to show scan is running
        NotificationManagerCompat mNotificationManager;
        mNotificationManager =
                NotificationManagerCompat.from(context);
        String title = context.getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    title,
                    title,
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(false);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mChannel.setSound(null, audioAttributes);
            mNotificationManager.createNotificationChannel(mChannel);

        }

        int ico=0;
        SharedPreferences pref = context.getSharedPreferences("japf", Context.MODE_PRIVATE);
        if(pref.getInt("scs", 0)==1){
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(true==wifiManager.isWifiEnabled()){
                ico = R.drawable.stat_anim_rdr;
            }
            else {
                ico = R.drawable.stat_anim_wifi_off;
                body=context.getString(R.string.text_turnOnWiFi)+" !";
            }
        }else
            ico = R.drawable.ic_stbar_anim_rdr_0;

        NotificationCompat.Builder notyfBuilder = new NotificationCompat.Builder(context, title);

        notyfBuilder = notyfBuilder.setSmallIcon(ico)
                .setContentTitle(header)
                .setContentText(body)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context,
                        1,
                        new Intent(context, ScanListAct.class),
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        // Only-alert-once lets repeated posts under the same id update silently; ongoing with
        // auto-cancel off means tapping the notification leaves it in place.
        notyfBuilder.setOnlyAlertOnce(true);
        notyfBuilder.setOngoing(true);
        notyfBuilder.setAutoCancel(false);
        notyfBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Notification nf = notyfBuilder.build();
        mNotificationManager.notify(notifyId, nf);

        // The two scs reads default to 0 and 1, so when the key is absent the idle icon shows and
        // the notification stays posted. Only a stored 0 cancels it right after posting, and the
        // Notification object is returned either way.
        if(prefs.getInt("scs", 1)==0)
            mNotificationManager.cancel(notifyId);

        return nf;
    }

    /**
     * The last notification posted under id 10; each call builds and posts its own.
     */
    private Notification cachedNotification =null;
    /**
     * Posts the peer alert with caption as title and details as text. It uses the status
     * notification's channel id but with the text_Peer name and public lock-screen visibility.
     * Tapping it opens ScanListAct and dismissing it sends the stop broadcast. Id 10 is fixed, so
     * each call replaces the previous peer alert.
     */
    public void showPeerNotification(Context context, String caption, String details) {

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        String title = context.getString(R.string.app_name);
        String channelName = context.getString(R.string.text_Peer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    title,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mChannel.setSound(null, audioAttributes);
            notificationManager.createNotificationChannel(mChannel);
        }
        Intent intent = new Intent(context, ScanListAct.class);
        Intent stopButtonIntent = new Intent(context, RTCAlarmRcv4Beep.class);
        stopButtonIntent.setAction("BCL");
        stopButtonIntent.putExtra("bst", 0);
        PendingIntent piStop = PendingIntent.getBroadcast(context.getApplicationContext(),
                1, stopButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        // Same component, request code 1 and flags as the status notification's content intent, so
        // both resolve to one shared PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, title)
                .setSmallIcon(R.drawable.ic_stbar_rdr_peer)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
                .setContentTitle(caption)
                .setContentText(details)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setContentIntent(pi)
                .setDeleteIntent(piStop)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM);
        if (details.contains(context.getString(R.string.text_PeerFound))) {
            nBuilder.setColorized(true);
            nBuilder.setColor(Color.GREEN);

        } else
            if (details.contains(context.getString(R.string.text_PeerDisappeared))) {
                nBuilder.setColorized(true);
                nBuilder.setColor(Color.RED);
            }

        cachedNotification = nBuilder.build();
        notificationManager.notify(10, cachedNotification);
    }

    int counter = 0;
}

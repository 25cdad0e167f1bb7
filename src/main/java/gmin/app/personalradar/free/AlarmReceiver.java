/*
 * Runs on each alarm broadcast and decides whether the background cycle keeps going, using two
 * ints from the "japf" preferences. A zero "scs" stops P2PBgService2 and resets the widget icon. A
 * positive "sfnc" is a countdown lowered once per alarm. When it steps from 1 to 0, the receiver
 * sends the stop action, resets the widget, broadcasts an empty peer list and stops rescheduling.
 * Otherwise it arms itself again intervalSeconds ahead, and starts the service with a wake lock
 * only when the countdown is zero.
 */
package gmin.app.personalradar.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

/**
 * Self-rescheduling receiver: each delivery arms the next one-shot alarm, so the cycle lasts only
 * while onReceive reaches the scheduling step.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private final String logTag = "XXX_AlarmRcvr";
    /**
     * The next alarm fires this many seconds after the Calendar taken at the start of onReceive;
     * for example, an alarm handled at second 0 arms the next for second 11.
     */
    final int intervalSeconds = 11;             // repeat interval in seconds for the background service

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("japf", Context.MODE_PRIVATE);
        int scsCode = prefs.getInt("scs", 0);

        int forceNoConnFlagCntdwn = prefs.getInt("sfnc", 0);        // 0 means flag was NOT set

        Calendar calendar = Calendar.getInstance();


        // A zero "scs" (also the default when the key is missing) returns before any alarm is
        // armed, so this delivery ends the cycle until something schedules the receiver again.
        if (scsCode == 0) {
            Intent i1 = new Intent(context, P2PBgService2.class);
            i1.setAction("P2PBgSrvc2:stop");
            context.stopService(i1);
            // and update widget icon.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget);
            remoteViews.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan0);
            ComponentName thisWidget = new ComponentName(context, MyAppWidgetProvider.class);
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            return;
        }


        // Each alarm removes one step. For example, a stored 3 becomes 2, the alarm is re-armed,
        // and the service is not started. commit writes the new value synchronously so the next
        // alarm reads the lowered count.
        if (forceNoConnFlagCntdwn > 0) {        // count down the forced no-connection flag
            int prevCntdwn = forceNoConnFlagCntdwn;
            forceNoConnFlagCntdwn--;
            if (forceNoConnFlagCntdwn < 0) {
                forceNoConnFlagCntdwn = 0;
            }
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("sfnc", forceNoConnFlagCntdwn);
            e.commit();
            // Reached only when the countdown went from 1 to 0. The early return skips re-arming
            // the alarm, so this is the last delivery, and listeners get an empty "pl" array.
            if (forceNoConnFlagCntdwn == 0 && prevCntdwn == 1) {
                Intent i1 = new Intent(context, P2PBgService2.class);
                i1.setAction("P2PBgSrvc2:stop");
                ContextCompat.startForegroundService(context, i1);

                // and update widget icon.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget);
                remoteViews.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan0);
                ComponentName thisWidget = new ComponentName(context, MyAppWidgetProvider.class);
                appWidgetManager.updateAppWidget(thisWidget, remoteViews);

                Intent peerListRefreshIntent = new Intent("gmin.app.justarived.BROADCAST");
                peerListRefreshIntent.putExtra("pl", new String[0]);
                LocalBroadcastManager.getInstance(context).sendBroadcast(peerListRefreshIntent);
                return;
            }
        }

        calendar.add(Calendar.SECOND, intervalSeconds);
        // start new alarm from broadcast
        Intent nextAlarmIntent = new Intent(context, AlarmReceiver.class);
        // The same request code and target give the same PendingIntent each time, so arming it
        // again replaces any earlier pending alarm of this receiver instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, nextAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // This exact RTC_WAKEUP alarm can fire while the device is idle. It is one-shot, which is
        // why every continuing delivery arms the next.
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);


        if (forceNoConnFlagCntdwn == 0 ) {     // no wake lock while the forced no-connection countdown runs
            // The wake lock is taken before the start request so the device stays awake while the
            // service is being started.
            P2PBgService2.acquireWakeLock(context);
            Intent i = new Intent(context, P2PBgService2.class);
            i.setAction("P2PBgSrvc2:start");
            ContextCompat.startForegroundService(context, i);
        }
    }
}

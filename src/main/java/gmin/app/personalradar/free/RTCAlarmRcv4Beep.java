/*
 * Forwards alarm and notification-delete broadcasts to ServiceBeep, keeping their action.
 */
package gmin.app.personalradar.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Receives ServiceBeep's "BTK" alarms and the notifications' "BCL" delete intents, and hands the
 * action and its "bst" extra on to ServiceBeep as a foreground-service start.
 */
public class RTCAlarmRcv4Beep extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent beepIntent = new Intent(context, ServiceBeep.class);
		beepIntent.setAction(intent.getAction());
		// A missing "bst" extra is passed on as 0.
		beepIntent.putExtra("bst", intent.getIntExtra("bst", 0));
		// ContextCompat uses startForegroundService on Android 8 and later and plain startService
		// before, so on newer systems ServiceBeep must enter the foreground soon after it starts.
		ContextCompat.startForegroundService(context, beepIntent);
	}
}

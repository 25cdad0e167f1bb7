/*
 * Hands a prepared text message to the device's messaging app, but only on devices that report SMS
 * capability.
 */
package app.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class SmsHelper {

    public static boolean isSmsSupported(Context context) {
        TelephonyManager telephonyManager =
        (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as no SMS support.
        if (telephonyManager != null) {
            return telephonyManager.isSmsCapable();
        }
        else
            return false;
    }
    /**
     * Opens a smsto: compose screen with msg in both the sms_body extra and EXTRA_TEXT, and the
     * user still sends it. On devices without SMS capability, nothing happens.
     */
    public static void sendSms(Activity activity, String phoneNumber, String msg) {
        if(isSmsSupported(activity.getApplicationContext())){
            Uri uri = Uri.parse("smsto:" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", msg);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            activity.startActivity(intent);
        }
    }




}

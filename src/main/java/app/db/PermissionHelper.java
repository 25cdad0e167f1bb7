/*
 * Maps the app's permission request codes to sets of Android permissions, checks which ones still
 * need granting on the running API level, asks the system for them and evaluates the answer.
 * requestPermissions sends the system request with code 3892, or 3894 for notifications.
 * onPermissionResult takes the arguments of an activity's permission-result callback and only acts
 * on those two codes, so the codes must stay in step between the two methods.
 */
package app.db;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.personalradar.free.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionHelper {
    /**
     * Set used for code 10 below API 30; the request loop skips its storage entries above API 27.
     */
    static String[] legacyPermissions = new String[]{
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.CHANGE_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.CHANGE_WIFI_STATE,
            android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    /**
     * Set used for code 10 from API 30. Nearby Wi-Fi devices exists only from API 33 and
     * background location only from API 29, so both are dropped on older levels.
     */
    static String[] nearbyWifiPermissions = new String[]{
            android.Manifest.permission.NEARBY_WIFI_DEVICES,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.CHANGE_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.CHANGE_WIFI_STATE,
            android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    final static String[] foregroundLocationPermissions = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Background location sits last; from API 30, requestPermissions requests it alone, and only
     * once the other two are granted.
     */
    static String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    };
    final static String[] contactsPermissions = new String[]{
        android.Manifest.permission.READ_CONTACTS
    };

    final static String[] notificationPermissions = new String[]{
            android.Manifest.permission.POST_NOTIFICATIONS,
    };

    /**
     * For codes 3892 and 3894, returns 1 and shows the permission-required hint dialog when any
     * result is not granted, otherwise returns 0. Other codes return 0 without reading the arrays.
     * Below API 29, a background-location result is ignored. A cancelled request delivers empty
     * arrays and so counts as granted. grantResults must be at least as long as permissions.
     */
    public static int onPermissionResult(
            Activity activity, Handler parentHandler,
            int requestCode, String[] permissions, int[] grantResults){
        int denied =0;
        if( requestCode==3892
                || requestCode==3894){
            for (int nn=0; nn < permissions.length; nn++){
                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q
                        || false==permissions[nn].equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    if( grantResults[nn]!=PackageManager.PERMISSION_GRANTED)
                        denied=1;
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                PackageManager manager = activity.getPackageManager();
            }
            if(denied ==1) {
                ThemeHelper.showUsageHintDialog(activity, activity.getString(R.string.text_PermissionRequired), null, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message inputMessage) {
                        return false;
                    }
                });
            }
        }
        return denied;
    }

    /**
     * Returns true if any permission in the set for requestCode that applies on this API level is
     * not granted. Unless quietly is true, a denial also opens the system request; with quietly
     * set, the method only checks. requestCode must be 11, 10, 12, 1 or 6; any other value leaves
     * permissions null and the loop throws NullPointerException.
     */
    public static boolean requestPermissions(Activity activity, int requestCode, boolean quietly) {
        boolean denied =false;
        boolean othersDenied = false;
        boolean showRationale = false;
        String[] permissions =null;
        int ACTIVITY_REQCODE = 0;
        switch(requestCode) {
            case 11:
                permissions =locationPermissions;
                ACTIVITY_REQCODE = 3892;
                break;
            case 10:
                if(Build.VERSION.SDK_INT <Build.VERSION_CODES.R)
                    permissions =legacyPermissions;
                else
                    permissions =nearbyWifiPermissions;
                ACTIVITY_REQCODE = 3892;
                break;
            case 12:
                permissions =foregroundLocationPermissions;
                ACTIVITY_REQCODE = 3892;
                break;
            case 1:
                permissions =contactsPermissions;
                ACTIVITY_REQCODE = 3892;
                break;
            case 6:
                permissions =notificationPermissions;
                ACTIVITY_REQCODE = 3894;
                break;
        }

        for(int kk=0; kk < permissions.length; kk++){
            // storage permissions are skipped above API 27, background location below API 29
            if(
                    !((Build.VERSION.SDK_INT>Build.VERSION_CODES.O_MR1
                        && ( permissions[kk].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            || permissions[kk].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        )
                    ))
                    && !((Build.VERSION.SDK_INT<Build.VERSION_CODES.Q
                        && permissions[kk].equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    ))
                    && !((Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU
                        && permissions[kk].equals(android.Manifest.permission.NEARBY_WIFI_DEVICES)
                    ))
                    && ContextCompat.checkSelfPermission(activity, permissions[kk])
                            != PackageManager.PERMISSION_GRANTED
            ){
                // A missing background location always sets showRationale and is kept out of
                // othersDenied, which decides below whether it may be requested alone.
                denied=true;
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[kk]))
                    showRationale = true;
                if(permissions[kk].equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    showRationale = true;
                else
                    othersDenied = true;
            }
        }

        // The whole set is requested, including entries already granted or skipped by the loop,
        // but for two: below API 33 nearby-devices does not exist, and from API 30 background
        // location is granted only when asked for alone, once the others are granted.
        if(false==quietly && (showRationale==true || denied==true)){
            // Example, code 11 on API 31: with coarse and fine granted and background not,
            // othersDenied is false and the batch becomes background location alone. If fine is
            // also missing, background is removed and only coarse and fine are requested.
            ArrayList<String> batch = new ArrayList<>(Arrays.asList(permissions));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) batch.remove(android.Manifest.permission.NEARBY_WIFI_DEVICES);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && batch.remove(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) && !othersDenied)
                batch = new ArrayList<>(Arrays.asList(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            ActivityCompat.requestPermissions(activity, batch.toArray(new String[0]), ACTIVITY_REQCODE);
        }
        return denied;
    }
}

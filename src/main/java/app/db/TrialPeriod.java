package app.db;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.personalradar.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stablish trial period for services based on a price code
 */
public class TrialPeriod
{
    /**
     * A price code equal to this key gets trialPeriodMSec added to its seed time. This key is also
     * the preference key that holds the trial start time.
     */
    private static String    trialKey =        "adb.181";
/**period in millis of trial (183 days) **/
    private static long         trialPeriodMSec = 1000L * 60L * 60L * 24L * 183L;

    /**
     * Calculate expiration datetime of trial period if apply
     * @param priceCode
     * @param seedTime
     * @return Expiration datetime formatted, empty if already elapsed
     */
    static public String formatExpiry(Context ctx, String priceCode, long seedTime)
    {
        // For example, a trial-key seed at time T yields an expiry of T + 15,811,200,000 ms. Any
        // other non-empty code uses seedTime itself as the expiry.
        Calendar    calendar;

        if (priceCode == null || priceCode.isEmpty())
        {
            return "";
        }

        if (priceCode.equals(trialKey))
        {
            seedTime += trialPeriodMSec;
        }
        if (seedTime < System.currentTimeMillis())
        {
            return "";
        }
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seedTime);
        return TimeFormatHelper.formatDateTime(ctx, calendar);
    }

    /**
     * Check the App's trial state from the stored trial start and the remote config value
     * @param ctx
     * @return TRUE while the trial period has not elapsed, otherwise whether the remote value is below 1
     */
    static public boolean isTrialExpired(Context ctx)
    {
        // Returns true while the stored trial start plus 183 days is still in the future. After
        // that it returns whether the remote value is below 1; that value defaults to 1 when
        // absent, which gives false.
        SharedPreferences       settingPref;
        long                    expirationMSec;
        long                    serverTimeMSec;


        settingPref = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        serverTimeMSec = settingPref.getLong(ctx.getString(R.string.FCMRC_CMTX_7019), 1L);
        // A missing start defaults to 0, giving an expiry of 183 days after the epoch, which is
        // already past, so only the remote value decides.
        expirationMSec = settingPref.getLong(trialKey, 0L) + trialPeriodMSec;
        // A negative sum is clamped to 0 before the comparison, so it also counts as elapsed.
        return (0L < expirationMSec ? expirationMSec : 0L) < System.currentTimeMillis() ? serverTimeMSec < 1L : true;
    }
    /**
     * Determine if the period of a price code has expired
     * @param priceCode
     * @param seedTime
     * @return TRUE:IS EXPIRED
     */
    public boolean isExpired(String priceCode, long seedTime)
    {
        // A missing or empty code always counts as expired.
        if (priceCode == null || priceCode.isEmpty())
        {
            return true;
        }
        if (priceCode.equals(trialKey))
        {
            seedTime += trialPeriodMSec;
        }
        return seedTime < System.currentTimeMillis();
    }

    /**
     * Retrieve a List of Price codes eligible for trial period
     * @return  List of price codes
     */
    public List<String> getTrialKeys()
    {
        List<String> list = new ArrayList<>();
        list.add(TrialPeriod.getTrialKey());
        return list;
    }

    public static String getTrialKey()
    {
        return trialKey;
    }
}

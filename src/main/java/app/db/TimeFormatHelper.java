/*
 * Formats times and dates for display, using 24-hour or 12-hour style according to the system
 * TIME_12_24 setting; formatDateTime builds on formatTime.
 */
package app.db;

import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;
import java.util.Locale;

public class TimeFormatHelper {
    /**
     * Only a stored 12 selects 12-hour style. The value 24, any other number, or a missing or
     * non-integer setting all give 24-hour style.
     */
    public static boolean is24HourFormat(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24) != 12;
        } catch (Settings.SettingNotFoundException e) {
            return true;
        }
    }

    /**
     * Hours are not zero-padded but minutes are: 9 and 5 give "9:05" in 24-hour style. In 12-hour
     * style, 15 and 7 give "3:07 p", and 9 and 30 give "9:30" plus two spaces. Hour 12 is written
     * as 12 because Calendar.HOUR reports noon as 0.
     */
    public static String formatTime(Context context, int hourOfDay, int minute) {
        String timestamp;
        if(TimeFormatHelper.is24HourFormat(context)) {
            if(minute < 10)
                timestamp = hourOfDay + ":" + "0" + minute;
            else
                timestamp = hourOfDay + ":" + minute;
        }else{
            Calendar tc = Calendar.getInstance();
            tc.set(Calendar.HOUR_OF_DAY, hourOfDay);
            tc.set(Calendar.MINUTE, minute);
            String hd=hourOfDay==12? ""+hourOfDay+":" : ""+tc.get(Calendar.HOUR)+":" ;
            timestamp = (minute< 10?hd + "0" + minute:hd + minute)
                    + (tc.get(Calendar.AM_PM) == Calendar.AM ? "  " : " p");
        }
        return timestamp;
    }

    /**
     * Whichever branch is taken, the pattern is the unpadded day of month, the short month name in
     * the default locale and the four-digit year, then two spaces and formatTime's output.
     */
    public static String formatDateTime(Context context, Calendar calendar) {
        String tf = TimeFormatHelper.is24HourFormat(context) ?
                String.format(Locale.getDefault(), "%te %tb %tY  ", calendar, calendar, calendar)
                : calendar.get(Calendar.AM_PM) == Calendar.AM ?
                    String.format(Locale.getDefault(), "%te %tb %tY  ", calendar, calendar, calendar)
                    : String.format(Locale.getDefault(), "%te %tb %tY  ", calendar, calendar, calendar);
        tf += TimeFormatHelper.formatTime(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        return tf;
    }

}

/*
 * Checks TimeFormatHelper.formatTime and formatDateTime under the system 12/24 h setting, which is
 * written directly to Robolectric's Settings.System.
 */
package app.db;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/** Times as the app shows them, in the phone's 24 h and 12 h settings. */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatHelperTest
{
	@Test
	public void twentyFourAndTwelveHourFormats()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		ContentResolver cr = ctx.getContentResolver();

		// no setting yet counts as 24 h
		assertEquals("9:05", TimeFormatHelper.formatTime(ctx, 9, 5));
		// 24 h hours carry no leading zero, as the 9:05 above shows.
		Settings.System.putString(cr, Settings.System.TIME_12_24, "24");
		assertEquals("15:07", TimeFormatHelper.formatTime(ctx, 15, 7));

		Settings.System.putString(cr, Settings.System.TIME_12_24, "12");
		// In 12 h form, 15 becomes 3 and 12 stays 12. Afternoon times end in " p" and morning ones
		// in two spaces, so both have the same length.
		assertEquals("3:07 p", TimeFormatHelper.formatTime(ctx, 15, 7));
		assertEquals("12:30 p", TimeFormatHelper.formatTime(ctx, 12, 30));
		assertEquals("9:05  ", TimeFormatHelper.formatTime(ctx, 9, 5));

		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 5, 15, 7);
		// formatDateTime gives the day, short month name and year, then two spaces, then the time
		// as formatTime gives it.
		assertEquals(String.format("%te %tb %tY  ", c, c, c) + "3:07 p", TimeFormatHelper.formatDateTime(ctx, c));
	}
}

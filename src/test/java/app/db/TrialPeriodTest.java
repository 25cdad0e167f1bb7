/*
 * Tests TrialPeriod's expiry rules with one-minute margins around each boundary, for the trial key
 * and for an ordinary code.
 */
package app.db;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.*;

/** Rule: the trial key's half year, and the expiry of other price codes at their own date. */
@RunWith(RobolectricTestRunner.class)
public class TrialPeriodTest
{
	/**
	 * 183 days in milliseconds, 15,811,200,000. The long literal keeps the product from
	 * overflowing int, whose limit is about 2.1 billion.
	 */
	private static final long HALF_YEAR = 183L * 24 * 60 * 60 * 1000;

	@Test
	public void formatExpiryShowsTheEndOfAPeriodStillRunning()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Calendar end = Calendar.getInstance();
		end.set(2099, Calendar.MARCH, 5, 14, 7, 0);
		long now = System.currentTimeMillis();

		// For the trial key the stamp is the start, so the end shown is start plus HALF_YEAR; for
		// other codes the stamp is the end itself. The text is day, short month, year, two spaces,
		// then the 24 h time.
		assertEquals("5 Mar 2099  14:07", TrialPeriod.formatExpiry(ctx, TrialPeriod.getTrialKey(), end.getTimeInMillis() - HALF_YEAR));
		assertEquals("5 Mar 2099  14:07", TrialPeriod.formatExpiry(ctx, "prod.1", end.getTimeInMillis()));
		// A period that ended a minute ago gives an empty string, and so does an empty or null
		// code.
		assertEquals("", TrialPeriod.formatExpiry(ctx, TrialPeriod.getTrialKey(), now - HALF_YEAR - 60000));
		assertEquals("", TrialPeriod.formatExpiry(ctx, "prod.1", now - 60000));
		assertEquals("", TrialPeriod.formatExpiry(ctx, "", end.getTimeInMillis()));
		assertEquals("", TrialPeriod.formatExpiry(ctx, null, end.getTimeInMillis()));
	}

	@Test
	public void isExpiredCountsTheTrialKeysHalfYearAndNothingForOtherCodes()
	{
		TrialPeriod trial = new TrialPeriod();
		long now = System.currentTimeMillis();

		// One minute either side of the half-year mark decides whether the trial key has expired.
		assertFalse(trial.isExpired(TrialPeriod.getTrialKey(), now - HALF_YEAR + 60000));
		assertTrue(trial.isExpired(TrialPeriod.getTrialKey(), now - HALF_YEAR - 60000));
		assertFalse(trial.isExpired("prod.1", now + 60000));
		assertTrue(trial.isExpired("prod.1", now - 60000));
		// An empty or null code counts as expired whatever the time.
		assertTrue(trial.isExpired("", now + HALF_YEAR));
		assertTrue(trial.isExpired(null, now + HALF_YEAR));
	}
}

/*
 * Checks that DistanceFormatter.formatDistance, which returns value and unit as a two-string
 * array, switches units and decimals at the right points on both sides of each switch.
 */
package gmin.app.personalradar.free.map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;

/** The map screen's distance text: m/km (mode 0) and yd/mi (other modes), both sides of each switch. */
@RunWith(RobolectricTestRunner.class)
public class DistanceFormatterTest
{
	private static void check(double meters, int mode, String value, String unit)
	{
		assertArrayEquals(new String[] {value, unit}, DistanceFormatter.formatDistance(meters, mode));
	}

	@Test
	public void metricAndImperial()
	{
		// Metre values below 1000 drop to whole tens: 9 gives 0, 437 gives 430, 999 gives 990.
		check(9, 0, "0", "m");
		check(437, 0, "430", "m");
		check(999, 0, "990", "m");
		check(2000, 0, "2", "km");
		// Built with String.format so the decimal separator follows the default locale, as the
		// formatter's output does.
		check(1500, 0, String.format("%.1f", 1.5), "km");

		// 546.8 yd truncates to 540.
		check(500, 1, "540", "yd");          // 546.8 yd
		check(1609, 1, "1750", "yd");        // 1759.6 yd
		check(3218, 1, "2", "mi");
		check(2414, 1, String.format("%.1f", 1.5), "mi");
	}
}

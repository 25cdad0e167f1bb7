/*
 * Opens the peer match alert with the extras the app sends. It checks the shown name, the found or
 * lost icon, and that OK stops the alert sound and closes the alert.
 */
package gmin.app.personalradar.free;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The peer match alert, opened as the app opens it ("di", "pn", "ir"): the name, green
 * icon for a found peer and red for a lost one, OK stops the alert sound.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PMatchAlertActTest
{
	private static P2PMatchAlertAct open(int ir)
	{
		Application app = RuntimeEnvironment.getApplication();
		// The "ir" value picks the icon: 1 gives the green radar drawable and -1 the red one.
		Intent i = new Intent(app, P2PMatchAlertAct.class).putExtra("di", "Han Solo").putExtra("pn", "Han Solo").putExtra("ir", ir);
		return Robolectric.buildActivity(P2PMatchAlertAct.class, i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	private static int icon(P2PMatchAlertAct act)
	{
		// Icons are compared by the resource id their drawable was created from.
		return shadowOf(((ImageView) act.findViewById(R.id.rdr_iv)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsNameAndFoundOrLostIconOkStopsTheSound()
	{
		P2PMatchAlertAct found = open(1);
		assertEquals("Han Solo", ((TextView) found.findViewById(R.id.msg_tv)).getText().toString());
		assertEquals(R.drawable.rdr2_scan_g, icon(found));
		assertEquals(R.drawable.rdr2_scan_r, icon(open(-1)));

		// OK sends the "BCL" action to ServiceBeep and finishes the activity.
		found.findViewById(R.id.ok_btn).performClick();
		Intent beep = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceBeep.class.getName(), beep.getComponent().getClassName());
		assertEquals("BCL", beep.getAction());
		assertTrue(found.isFinishing());
	}
}

/*
 * Opens the main screen in demo mode with "scsh" 1 and presses its heartbeat and alarm labels.
 * Each press finishes the screen and starts P2PMatchAlertAct for sample peer 1, and the test
 * checks the peer's found flag, the alert's text and its radar image.
 */
package gmin.app.personalradar.free;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static gmin.app.personalradar.free.RadarDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Demo mode's labels mark sample peer 1 found and lost and show the match alert. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest
{
	@Test
	public void heartbeatLabelFindsSamplePeerOneAndAlarmLabelLosesIt()
	{
		grantPermissions(true);
		String mac = app().getString(R.string.test_peer1_mac), name = app().getString(R.string.test_peer1_name);
		ScanListAct demo = demoScreen();
		// In demo mode the ad container stays empty and the paid-info block is gone.
		assertEquals(0, ((LinearLayout)demo.findViewById(R.id.adViewContainer)).getChildCount());	// no ad loaded
		assertEquals(View.GONE, demo.findViewById(R.id.paid_info_rl).getVisibility());

		// The heartbeat label sets the flag to 1 and shows rdr2_scan_g.
		P2PMatchAlertAct alert = press(demo, R.id.heartbit_lbl);
		assertEquals(1, foundFlag(mac));
		assertEquals(name, ((TextView)alert.findViewById(R.id.msg_tv)).getText().toString());
		assertEquals(R.drawable.rdr2_scan_g, shadowOf(((ImageView)alert.findViewById(R.id.rdr_iv)).getDrawable()).getCreatedFromResId());

		// A fresh demo screen is opened, since the press above finished the first one.
		alert = press(demoScreen(), R.id.alarm_lbl);
		assertEquals(-1, foundFlag(mac));
		assertEquals(name, ((TextView)alert.findViewById(R.id.msg_tv)).getText().toString());
		assertEquals(R.drawable.rdr2_scan_r, shadowOf(((ImageView)alert.findViewById(R.id.rdr_iv)).getDrawable()).getCreatedFromResId());
	}

	private static ScanListAct demoScreen()
	{
		return mainScreen(new Intent(app(), ScanListAct.class).putExtra("scsh", 1));
	}

	/** Presses a demo label and opens the match alert it asks for. */
	private static P2PMatchAlertAct press(ScanListAct demo, int label)
	{
		demo.findViewById(label).performClick();
		assertTrue(demo.isFinishing());
		// The main looper runs 50 ms ahead before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent alert = shadowOf(demo).getNextStartedActivity();
		assertEquals(P2PMatchAlertAct.class.getName(), alert.getComponent().getClassName());
		assertEquals(app().getString(R.string.test_peer1_name), alert.getStringExtra("pn"));
		// "ir" is 1 for the heartbeat label and -1 for the alarm label, the same as the found flag
		// each press sets.
		assertEquals(label == R.id.heartbit_lbl ? 1 : -1, alert.getIntExtra("ir", 0));
		return Robolectric.buildActivity(P2PMatchAlertAct.class, alert).setup().get();
	}
}

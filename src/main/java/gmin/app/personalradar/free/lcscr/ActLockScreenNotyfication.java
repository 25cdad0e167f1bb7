/*
 * An activity the system can show over the lock screen. onCreate sets up the window and the two
 * buttons, and onStart fills in the clock and the peer list from the peer table each time the
 * screen becomes visible. OK asks ServiceBeep to cancel the sound and closes; the other button
 * opens ScanListAct instead.
 */
package gmin.app.personalradar.free.lcscr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.ScanListAct;
import gmin.app.personalradar.free.ServiceBeep;

import java.util.ArrayList;
import java.util.Calendar;

import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;
import app.db.ThemeHelper;

/**
 * Alert shown over the lock screen: the time and the selected peers now in range, with the green
 * radar icon when any is in range, else the red one. OK stops the alert sound.
 */
public class ActLockScreenNotyfication extends Activity
{
	Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ThemeHelper.applyDialogTheme(activity);
		// Window features must be requested before setContentView, which would otherwise throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Lets the alert appear above the keyguard and wake the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.rmd_alert);

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// same request as P2PMatchAlertAct.stopBeep
				Intent audioIntent = new Intent(activity, ServiceBeep.class);
				audioIntent.setAction("BCL");
				// bst 0 is the same value RTCAlarmRcv4Beep passes on when the extra is missing.
				audioIntent.putExtra("bst", 0);
				ContextCompat.startForegroundService(activity, audioIntent);
				finish();
			}
		});

		findViewById(R.id.start_app_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(activity, ScanListAct.class));
				finish();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Calendar calendar = Calendar.getInstance();
		// Follows the phone's 12/24 h setting: 15:07 shows as "15:07", or as "3:07 pm" in an
		// English locale, with no leading zero on the 12 h hour.
		if (DateFormat.is24HourFormat(this))
			((TextView) findViewById(R.id.time_tv)).setText(String.format("%tR", calendar));
		else
			((TextView) findViewById(R.id.time_tv)).setText(String.format("%tl:%tM %tp", calendar, calendar, calendar));

		String names = "";
		PeerDbHelper dbHelper = new PeerDbHelper(activity);
		// getAllPeers gives null, not an empty list, when the table is empty, hence the check
		// below. The helper is closed right after the read.
		ArrayList<PeerRecord> peers = PeerTable.getAllPeers(activity, dbHelper);
		dbHelper.close();
		if (peers != null)
		{
			for (PeerRecord rec : peers)
			{
				// Only peers that are both selected and currently found are listed.
				if (rec.getValues().getAsInteger(getString(R.string.tc_peer_selected_flag)) != 1) continue;
				if (rec.getValues().getAsInteger(getString(R.string.tc_peer_found_flag)) != 1) continue;
				// Each name ends with a newline, and trim drops the last one for display. The icon
				// test uses the untrimmed string, so any listed peer, even one with an empty name,
				// gives the green icon.
				names += rec.getValues().getAsString(getString(R.string.tc_peer_name)) + "\n";
			}
		}
		((TextView) findViewById(R.id.msg_tv)).setText(names.trim());
		((ImageView) findViewById(R.id.rdr_iv)).setImageResource(
				names.isEmpty() ? R.drawable.rdr2_scan_r : R.drawable.rdr2_scan_g);
	}
}

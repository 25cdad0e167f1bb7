/*
 * Drives the sound settings screen as a user would, then reads the stored values back from the
 * config database. It picks an alert sound through the ringtone picker, picks none for the
 * heartbeat, moves both volume bars and presses OK. The picker's answers are handed back with
 * receiveResult, so no real picker runs.
 */
package gmin.app.personalradar.free;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.db.ConfigDatabase;

import static gmin.app.personalradar.free.RadarDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sound settings screen stores what the user picks and sets. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest
{
	@Test
	public void pickedAlertSoundNoHeartbeatSoundAndBothVolumesAreStoredOnOk()
	{
		grantPermissions(true);
		Robolectric.buildActivity(ScanListAct.class).setup();	// the config database
		ConfigAct act = Robolectric.buildActivity(ConfigAct.class).setup().get();
		ShadowActivity screen = shadowOf(act);

		act.findViewById(R.id.alert_name_btn).performClick();
		// This takes the request off the queue; its intent must go back unchanged through
		// receiveResult so the request code matches.
		ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri sound = Uri.parse("content://media/internal/audio/media/7");	// a notification sound on the phone
		// Registers the URI with ShadowMediaPlayer as an 800 ms clip with no preparation delay, so
		// a MediaPlayer given this URI has data to open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, sound), new ShadowMediaPlayer.MediaInfo(800, 0));
		screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		// The title is whatever the screen derived from the URI; it is captured here rather than
		// fixed, so it can be compared with the stored name later.
		String title = ((Button)act.findViewById(R.id.alert_name_btn)).getText().toString();
		act.findViewById(R.id.heartbit_name_btn).performClick();	// the user picks "None": no URI comes back
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals("-", ((Button)act.findViewById(R.id.heartbit_name_btn)).getText().toString());
		((SeekBar)act.findViewById(R.id.alert_vol_sb)).setProgress(5);
		((SeekBar)act.findViewById(R.id.heart_vol_sb)).setProgress(3);
		act.findViewById(R.id.ok_btn).performClick();

		// OK must end the screen with RESULT_OK, not just store the values.
		assertEquals(Activity.RESULT_OK, screen.getResultCode());
		assertEquals(sound.toString(), ConfigDatabase.getConfigValue(act, act.getString(R.string.appCfg_alertAudioUriStr)));
		assertEquals(title, ConfigDatabase.getConfigValue(act, act.getString(R.string.appCfg_alertAudioName)));
		assertEquals("5", ConfigDatabase.getConfigValue(act, act.getString(R.string.appCfg_alertAudioVolume)));
		assertEquals("3", ConfigDatabase.getConfigValue(act, act.getString(R.string.appCfg_heartAudioVolume)));
		// Picking none leaves the heartbeat URI unset (null), not stored as an empty value.
		assertNull(ConfigDatabase.getConfigValue(act, act.getString(R.string.appCfg_heartAudioUriStr)));
	}
}

/*
 * Drives the device-name dialog the way the main screen opens it and checks what it writes to the
 * config store. Each test opens the activity through open(), fills both fields through type(),
 * then reads the saved values back with stored(). The setup in store() runs before every test, so
 * the dialog and stored() both work on an initialized store in which an unset key reads back as an
 * empty string.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;

import app.db.ConfigDatabase;
import app.db.ScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** This device's name and password (DevIDdlgAct in MODE_SETUP, as ScanListAct opens it). */
@RunWith(RobolectricTestRunner.class)
public class DevIdDialogTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void store() { new ConfigDatabase(app).initialize(); }

	private DevIDdlgAct open()
	{
		// The "md" extra set to MODE_SETUP together with ACTION_PICK mirrors the main screen's
		// launch, and setup() takes the activity through create, start and resume so its views
		// exist before typing.
		Intent i = new Intent(app, DevIDdlgAct.class).putExtra("md", DevIDdlgAct.MODE_SETUP).setAction(Intent.ACTION_PICK);
		return Robolectric.buildActivity(DevIDdlgAct.class, i).setup().get();
	}

	private static void type(Activity a, String name, String pass)
	{
		((EditText) a.findViewById(R.id.name_et)).setText(name);
		((EditText) a.findViewById(R.id.password_et)).setText(pass);
	}

	/**
	 * Looks up the config value whose key is the text of the given string resource, the same key
	 * the dialog saves under.
	 */
	private String stored(int key) { return ConfigDatabase.getConfigValue(app, app.getString(key)); }

	private static String text(Activity a, int id) { return ((EditText) a.findViewById(id)).getText().toString(); }

	@Test
	public void nameAndPasswordOfFiveOrMoreAreSaved()
	{
		DevIDdlgAct dlg = open();
		type(dlg, "Alpha1", "secret1");
		// OK is enabled only when both fields hold five or more characters; here "Alpha1" has 6
		// and "secret1" has 7.
		assertTrue(dlg.findViewById(R.id.ok_btn).isEnabled());
		dlg.findViewById(R.id.ok_btn).performClick();

		assertEquals("Alpha1", stored(R.string.appCfg_thisDevName));
		assertEquals("secret1", stored(R.string.appCfg_thisDevPass));
		assertTrue(dlg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		// Saving also sends the STOP action to ScanService, which shows up as the next service
		// start the application recorded.
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(ScanService.class.getName(), stop.getComponent().getClassName());
		assertEquals("STOP", stop.getAction());
	}

	/** Short values are refused (OK greyed out, nothing stored); a stored name survives reopening. */
	@Test
	public void shortNameOrPasswordIsRefusedAndAStoredNameIsShownAgain()
	{
		DevIDdlgAct dlg = open();
		// A four-letter name keeps OK disabled and shows the off icon, even though the password is
		// long enough.
		type(dlg, "abcd", "secret1");
		ImageButton ok = dlg.findViewById(R.id.ok_btn);
		assertFalse(ok.isEnabled());
		assertEquals(R.drawable.ic_ok_off, shadowOf(ok.getDrawable()).getCreatedFromResId());
		// A click on the disabled button stores nothing and leaves the dialog open.
		ok.performClick();
		assertEquals("", stored(R.string.appCfg_thisDevName));
		assertFalse(dlg.isFinishing());

		type(dlg, "Alpha1", "abc");
		assertFalse(ok.isEnabled());
		ok.performClick();
		// The six-letter name is now stored, while the three-letter password still keeps OK off
		// and leaves its own key empty.
		assertEquals("Alpha1", stored(R.string.appCfg_thisDevName));
		assertEquals("", stored(R.string.appCfg_thisDevPass));
		assertFalse(dlg.isFinishing());

		// A freshly opened dialog fills the name from the store and leaves the password field
		// blank.
		DevIDdlgAct again = open();
		assertEquals("Alpha1", text(again, R.id.name_et));
		assertEquals("", text(again, R.id.password_et));
	}
}

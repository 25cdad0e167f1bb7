/*
 * Exercises the POI editor end to end, the way a user reaches it from the main screen. A test
 * presses main-screen buttons, uses started() to pick up the intents the main screen recorded, and
 * builds the editor from them with open(). It then hands RESULT_OK back with receiveResult, as the
 * main screen gets it when the editor returns. Stored data is read only through pois(), which
 * opens and closes its own PeerDbHelper, so each read sees what the editor committed. Location
 * permissions are granted before the main screen is built, and the main looper is idled after any
 * action that posts work.
 */
package gmin.app.personalradar.free;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PoiTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding, editing, deleting and sharing a POI, started from the main screen as a user does; the
 * POI validation messages; a stored POI keeps its position on save.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPOIActTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ScanListAct main;

	@Before
	public void startMainScreen()
	{
		// Fine, coarse and background location are all held before the main screen is created.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		main = Robolectric.buildActivity(ScanListAct.class).setup().get();
		// Runs the tasks the main screen posted while starting, so its lists are filled before a
		// test reads them.
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the screen started for the given class, skipping others (the device-name dialog). */
	private static Intent started(Activity act, Class<?> cls)
	{
		// Drains the recorded starts in order. Intents with no component or for another class are
		// consumed and skipped, so a later call cannot see them again.
		for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		// Reached when the queue runs dry without a match.
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	private EditPOIAct open(Intent intent)
	{
		// setup() takes the editor through create, start and resume with the given intent, as if
		// the main screen had launched it.
		return Robolectric.buildActivity(EditPOIAct.class, intent).setup().get();
	}

	private static String text(Activity act, int id)
	{
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static String lastDialogText(int id)
	{
		// Reads from the dialog shown most recently, so it must be called right after the action
		// that raised the message.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private ArrayList<PeerRecord> pois()
	{
		// Opens a fresh helper for each call and closes it before returning the list of records.
		PeerDbHelper db = new PeerDbHelper(app);
		ArrayList<PeerRecord> all = PoiTable.listAll(app, db);
		db.close();
		return all;
	}

	private ContentValues poiNamed(String name)
	{
		// Matches on the name column and returns the values of the first POI with exactly that
		// name, or null when none has it.
		for (PeerRecord r : pois())
			if (name.equals(r.getValues().getAsString(app.getString(R.string.tc_poi_name)))) return r.getValues();
		return null;
	}

	private void assertPosition(ContentValues poi)
	{
		// Both positions are compared within 1e-6 rather than exactly.
		assertEquals(53.5, poi.getAsDouble(app.getString(R.string.tc_poi_gpsLat)), 1e-6);
		assertEquals(18.25, poi.getAsDouble(app.getString(R.string.tc_poi_gpsLon)), 1e-6);
	}

	/** A POI row of the main screen: its share button (child 0) and name (child 1). */
	private ViewGroup mainRow(String name)
	{
		ViewGroup list = main.findViewById(R.id.poilist_ll);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			// Rows are matched on the text of child 1, the name view.
			if (name.equals(((TextView) row.getChildAt(1)).getText().toString())) return row;
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void addEditAndDeletePoiFromMainScreen()
	{
		// new POI: plus button, a name, a GPS fix through the GPS button, OK
		main.findViewById(R.id.plus_POI_btn).performClick();
		Intent newPoi = started(main, EditPOIAct.class);
		EditPOIAct edit = open(newPoi);
		// A new POI has no delete button.
		assertEquals(View.GONE, edit.findViewById(R.id.del_btn).getVisibility());
		((EditText) edit.findViewById(R.id.name_et)).setText("Cabin");
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// GPS is enabled on the shadow location manager before the GPS button is pressed.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		edit.findViewById(R.id.gps_btn_iv).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(53.5);
		fix.setLongitude(18.25);
		// The simulated fix is delivered to the registered listeners, and idle() then runs
		// anything the editor posted in response.
		shadowOf(lm).simulateLocation(fix);
		idle();
		// The fields show six decimals formatted in the default locale, so the expected text is
		// built with String.format rather than written as a literal.
		assertEquals(String.format("%.6f", 53.5), text(edit, R.id.gps_lat_et));
		assertEquals(String.format("%.6f", 18.25), text(edit, R.id.gps_lon_et));
		edit.findViewById(R.id.ok_btn).performClick();
		assertTrue(edit.isFinishing());
		assertPosition(poiNamed("Cabin"));

		// the main screen gets the result and lists the new row; a press on its name opens it
		shadowOf(main).receiveResult(newPoi, Activity.RESULT_OK, null);
		// A click on a row's name starts the editor for that stored POI.
		mainRow("Cabin").getChildAt(1).performClick();
		Intent stored = started(main, EditPOIAct.class);
		edit = open(stored);
		assertEquals("Cabin", text(edit, R.id.name_et));
		assertEquals(String.format("%.6f", 53.5), text(edit, R.id.gps_lat_et));

		// change only the name, OK: same row, new name, same position
		((EditText) edit.findViewById(R.id.name_et)).setText("Hut");
		// Only the name changed. Afterwards the old name is gone rather than duplicated, and the
		// position is still the same.
		edit.findViewById(R.id.ok_btn).performClick();
		assertTrue(edit.isFinishing());
		assertNull(poiNamed("Cabin"));
		assertPosition(poiNamed("Hut"));

		// delete asks first; the row goes only on the dialog's OK
		shadowOf(main).receiveResult(stored, Activity.RESULT_OK, null);
		mainRow("Hut").getChildAt(1).performClick();
		edit = open(started(main, EditPOIAct.class));
		// The delete button only raises a confirmation dialog, so the POI is still stored right
		// after it.
		edit.findViewById(R.id.del_btn).performClick();
		assertTrue(poiNamed("Hut") != null);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// OK on the confirmation removes the POI, and idle() lets the posted work finish before
		// the store is read.
		confirm.findViewById(R.id.ok_btn).performClick();
		idle();
		assertNull(poiNamed("Hut"));
		assertTrue(edit.isFinishing());
	}

	@Test
	public void poiValidationMessages()
	{
		main.findViewById(R.id.plus_POI_btn).performClick();
		EditPOIAct edit = open(started(main, EditPOIAct.class));
		// Counted before any OK, so the end of the test can prove nothing was added.
		int before = pois().size();

		// With an empty name, the message is the Name label with its colon replaced by " ?".
		edit.findViewById(R.id.ok_btn).performClick();
		assertEquals(app.getString(R.string.text_Name).replace(":", " ?"), lastDialogText(R.id.alert_text1));

		((EditText) edit.findViewById(R.id.name_et)).setText("Cabin");
		// Once a name is set, the missing GPS fix gives the no-position message instead; the name
		// is checked first.
		edit.findViewById(R.id.ok_btn).performClick();
		assertEquals(app.getString(R.string.text_NoGpsPositionYet), lastDialogText(R.id.alert_text1));

		assertFalse(edit.isFinishing());
		assertEquals(before, pois().size());
	}

	@Test
	public void sharePoiBySmsAndEmail()
	{
		// Expected links for the seeded meeting-place POI: each map URL prefix followed by its
		// coordinates and a zoom of 14.
		String google = app.getString(R.string.text_mapUrlPrefix_google) + "52.237688,13.783475/@52.237688,13.783475,14z";
		String osm = app.getString(R.string.text_mapUrlPrefix_osm) + "52.237688&mlon=13.783475#map=14/52.237688/13.783475";
		// Child 0 of the seeded row is its share button, and the same view is clicked again later
		// for e-mail.
		View share = mainRow(app.getString(R.string.text_MeetingPlace)).getChildAt(0);

		// SMS: share button -> SMS in the popup -> contact picker for phones -> its answer -> SMS app
		share.performClick();
		// The share button opens a popup, and its SMS choice is reached through the latest popup
		// window.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sms_btn).performClick();
		idle();
		Intent picker = started(main, PhoneContactsListAct_v2.class);
		// The picker is started with "ct" 1 for phone contacts and with "svi" set to the id of the
		// button that was pressed.
		assertEquals(1, picker.getIntExtra("ct", -1));
		assertEquals(R.id.sms_btn, picker.getIntExtra("svi", -1));
		// The simulated picker answer carries the chosen number in "iss" and returns the same
		// "svi" and "ct" values it was started with.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("iss", "+48600100200").putExtra("svi", R.id.sms_btn).putExtra("ct", 1));
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+48600100200", sms.getDataString());
		String body = sms.getStringExtra("sms_body");
		// The SMS body starts with the location label, two spaces and the POI name. It must also
		// contain both map links and the asserted time text.
		assertTrue(body, body.startsWith(app.getString(R.string.text_LocationC) + "  " + app.getString(R.string.text_MeetingPlace)));
		assertTrue(body, body.contains(google) && body.contains(osm) && body.contains("15:30 !"));

		// e-mail: the same row, the e-mail button, two addresses back; a mail app is installed
		Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new android.content.pm.ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "mail.app.Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
		share.performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.email_btn).performClick();
		idle();
		picker = started(main, PhoneContactsListAct_v2.class);
		// The e-mail path starts the picker with "ct" 2.
		assertEquals(2, picker.getIntExtra("ct", -1));
		// The addresses come back comma-separated in "iss" and end up as a two-element EXTRA_EMAIL
		// array.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("iss", "a@b.org,c@d.org").putExtra("svi", R.id.email_btn).putExtra("ct", 2));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The mail intent is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("a@b.org|c@d.org", String.join("|", email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(app.getString(R.string.text_LocationC) + "  " + app.getString(R.string.text_MeetingPlace),
				email.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(google) && text.contains(osm));
	}
}

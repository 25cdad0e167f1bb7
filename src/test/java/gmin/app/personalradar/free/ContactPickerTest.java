/*
 * Tests PhoneContactsListAct_v2 and the DevIDdlgAct dialog that uses it to send this device's name
 * and password. Before each test the fake provider is registered, AsyncTask work runs at once, the
 * phone reports SMS capability and the config database is initialized. A test either opens the
 * picker with a hand-made intent, or presses Send in the dialog and opens the picker with the
 * intent the dialog asked for. It then ticks rows, presses OK and hands the picker's result back
 * to the dialog through receiveResult. The dialog's next started activity is then the e-mail
 * chooser or the SMS intent.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.ConfigDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The contact picker, and sending this device's id and password through it. The
 * phone's contacts come from a provider for the contacts authority answering the queries
 * ContactHelper makes; like the real one it refuses callers without READ_CONTACTS.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest
{
	/** id, name, phone, e-mail */
	static final String[][] PEOPLE = {{"1", "Ann", "111", "ann@x.org"}, {"2", "Bob", "222", ""}, {"3", "Cid", "", "cid@x.org"}};

	/**
	 * Everyone except Ann lacks one kind of data: Bob has no e-mail and Cid no phone, so each list
	 * type leaves one person out.
	 */
	public static class Contacts extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				throw new SecurityException("READ_CONTACTS");
			// The contacts list returns every id and name. Any other URI is treated as a Data
			// query whose first argument is the contact id and whose selection names the mime
			// type.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
			{
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
				for (String[] p : PEOPLE) c.addRow(new Object[] {p[0], p[1]});
				return c;
			}
			// Each row holds two values, id and value, so the projection must name two columns; a
			// projection of another length makes addRow throw.
			MatrixCursor c = new MatrixCursor(projection); // Data rows: contact_id=? AND mimetype='...'
			for (String[] p : PEOPLE)
			{
				// args must hold the contact id first; a null args throws here.
				if (!p[0].equals(args[0])) continue;
				// Example: for args {"2"} the phone type gives one row ("2", "222"), while the
				// e-mail type gives none, because Bob's address is empty.
				String v = selection.contains(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) ? p[1]
						: selection.contains(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) ? p[2]
						: selection.contains(CommonDataKinds.Email.CONTENT_ITEM_TYPE) ? p[3] : "";
				// Empty values add no row, so a person without that kind of data is missing from
				// the cursor altogether.
				if (!v.isEmpty()) c.addRow(new Object[] {p[0], v});
			}
			return c;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phone()
	{
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the picker's loading task runs in step
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
		new ConfigDatabase(app).initialize();
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static LinearLayout rows(Activity picker) { return picker.findViewById(R.id.data_rows); }

	/** The names listed, after the select-all row. */
	private static List<String> names(Activity picker)
	{
		List<String> out = new ArrayList<>();
		// Index 0 is the select-all row and is skipped. In every row, child 0 is the check box and
		// child 1 the name.
		for (int i = 1; i < rows(picker).getChildCount(); i++)
			out.add(((TextView) ((ViewGroup) rows(picker).getChildAt(i)).getChildAt(1)).getText().toString());
		return out;
	}

	/**
	 * Row 0 is select-all; row n is the n-th name listed.
	 */
	private static CheckBox box(Activity picker, int row) { return (CheckBox) ((ViewGroup) rows(picker).getChildAt(row)).getChildAt(0); }

	/** The user fills in the device dialog, presses Send and picks e-mail or SMS in the popup. */
	private ActivityController<DevIDdlgAct> sendFromDeviceDialog(int via)
	{
		// The dialog's Send button is sms_btn. It opens a popup, and via picks the e-mail or SMS
		// button inside it.
		Intent i = new Intent(app, DevIDdlgAct.class).putExtra("md", DevIDdlgAct.MODE_SETUP);
		ActivityController<DevIDdlgAct> controller = Robolectric.buildActivity(DevIDdlgAct.class, i).setup();
		DevIDdlgAct dlg = controller.get();
		((EditText) dlg.findViewById(R.id.name_et)).setText("Alpha1");
		((EditText) dlg.findViewById(R.id.password_et)).setText("secret1");
		dlg.findViewById(R.id.sms_btn).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(via).performClick();
		// Idling runs whatever the click posted, such as the start of the picker.
		idle();
		return controller;
	}

	private static Activity openPicker(Intent asked)
	{
		Activity picker = Robolectric.buildActivity(PhoneContactsListAct_v2.class, asked).setup().get();
		idle();
		return picker;
	}

	@Test
	public void phonesListedSelectAllReturnsCommaList()
	{
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Intent asked = new Intent(app, PhoneContactsListAct_v2.class).putExtra("ct", 1).putExtra("svi", R.id.sms_btn);
		Activity picker = openPicker(asked);
		// "ct" 1 lists only people with a phone number, so Cid is left out.
		assertEquals(List.of("Ann", "Bob"), names(picker)); // Cid has no number

		// Ticking row 0 ticks every row under it.
		box(picker, 0).setChecked(true); // select all
		assertTrue(box(picker, 1).isChecked() && box(picker, 2).isChecked());
		picker.findViewById(R.id.ok_btn).performClick();

		Intent back = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The numbers are joined by commas in list order, with no spaces; "svi" and "ct" come back
		// as they were sent.
		assertEquals("111,222", back.getStringExtra("iss"));
		assertEquals(R.id.sms_btn, back.getIntExtra("svi", -1));
		assertEquals(1, back.getIntExtra("ct", -1));

		// no type asked: everyone is listed and gives the number, or else the address
		Activity all = openPicker(new Intent(app, PhoneContactsListAct_v2.class));
		assertEquals(List.of("Ann", "Bob", "Cid"), names(all));
		box(all, 0).setChecked(true);
		all.findViewById(R.id.ok_btn).performClick();
		// Cid has no number, so his address stands in his place in the list.
		assertEquals("111,222,cid@x.org", shadowOf(all).getResultIntent().getStringExtra("iss"));
	}

	@Test
	public void deviceIdAndPasswordSentByEmail() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		ComponentName mail = new ComponentName("org.mail", "org.mail.Compose"); // an e-mail app on the phone
		// The package manager gets an activity that answers ACTION_SEND for message/rfc822, as an
		// installed mail app would.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("message/rfc822");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, f);

		DevIDdlgAct dlg = sendFromDeviceDialog(R.id.email_btn).get();
		ShadowActivity.IntentForResult asked = shadowOf(dlg).getNextStartedActivityForResult();
		assertEquals(PhoneContactsListAct_v2.class.getName(), asked.intent.getComponent().getClassName());
		// Choosing e-mail asks the picker for "ct" 2.
		assertEquals(2, asked.intent.getIntExtra("ct", -1));

		Activity picker = openPicker(asked.intent);
		assertEquals(List.of("Ann", "Cid"), names(picker)); // Bob has no address
		// Row 2 is Cid, because row 1 is Ann.
		box(picker, 2).setChecked(true);
		picker.findViewById(R.id.ok_btn).performClick();
		// The picker's code and intent are handed back to the dialog as the system would hand
		// them.
		shadowOf(dlg).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		Intent chooser = shadowOf(dlg).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, which carries the single picked address.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"cid@x.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Alpha1") && body.contains("secret1"));
		// The dialog finishes once the send is started.
		assertTrue(dlg.isFinishing());
	}

	/** Asked for READ_CONTACTS, the picker goes on serving its caller once granted. */
	@Test
	public void afterTheContactsGrantThePickerStillAnswersItsCaller()
	{
		ActivityController<DevIDdlgAct> controller = sendFromDeviceDialog(R.id.sms_btn);
		ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(1, asked.intent.getIntExtra("ct", -1));

		Activity picker = openPicker(asked.intent);
		// Opened without the permission, the picker asks for READ_CONTACTS and lists nothing yet.
		ShadowActivity.PermissionsRequest req = shadowOf(picker).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, req.requestedPermissions);
		assertEquals(List.of(), names(picker));
		shadowOf(app).clearNextStartedActivities(); // the system's permission screen among them

		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS); // the user presses Allow
		picker.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// The main looper is moved 500 ms ahead, which runs anything delayed within that time, and
		// is then idled for what that work posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		idle();
		// The grant must neither finish the picker nor start another activity; it only fills the
		// list.
		assertFalse(picker.isFinishing());
		assertNull(shadowOf(picker).getNextStartedActivity());
		assertEquals(List.of("Ann", "Bob"), names(picker));

		// Row 1 is Ann, whose number 111 becomes the SMS target.
		box(picker, 1).setChecked(true);
		picker.findViewById(R.id.ok_btn).performClick();
		DevIDdlgAct dlg = controller.recreate().get();	// the system re-created the dialog meanwhile
		shadowOf(dlg).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		Intent sms = shadowOf(dlg).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// A single picked number gives an smsto URI with just that number.
		assertEquals("smsto:111", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("Alpha1"));
	}
}

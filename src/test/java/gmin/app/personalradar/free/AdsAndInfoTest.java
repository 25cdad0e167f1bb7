/*
 * One run through the main screen. After start it checks consent, the ad container and the version
 * label, then presses the paid-info, store and privacy buttons in turn and checks the intent each
 * one starts.
 */
package gmin.app.personalradar.free;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static gmin.app.personalradar.free.RadarDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ads with consent, paid info, app version, store and privacy links on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndInfoTest
{
	@Test
	public void mainScreenShowsTheAdAndOpensPaidInfoStoreAndPrivacy()
	{
		grantPermissions(true);
		ScanListAct act = mainScreen();
		ShadowActivity screen = shadowOf(act);
		assertEquals(act.consentRequested, act.consentState);	// consent asked; the stand-in needs no form
		LinearLayout ads = act.findViewById(R.id.adViewContainer);
		// The container holds exactly one view, the placeholder text.
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertEquals(1, ads.getChildCount());
		assertEquals(act.getString(R.string.text_adPlaceholder), ((TextView)ads.getChildAt(0)).getText().toString());
		assertEquals("1.0", ((TextView)act.findViewById(R.id.appVersion_tv)).getText().toString());	// the manifest's versionName

		act.findViewById(R.id.paid_info_btn).performClick();
		// getNextStartedActivity returns started intents in order, so each one is read right after
		// its click.
		Intent paid = screen.getNextStartedActivity();
		assertEquals(PurchaseProdAct.class.getName(), paid.getComponent().getClassName());
		// The purchase screen is built from that same intent and must report that nothing was
		// bought.
		PurchaseProdAct purchase = Robolectric.buildActivity(PurchaseProdAct.class, paid).setup().get();
		assertTrue(((TextView)purchase.findViewById(R.id.purchaseState_tv)).getText().toString().startsWith("Not purchased"));

		act.findViewById(R.id.appStore_btn).performClick();
		Intent store = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link uses the app's own package, as openStore does for an empty pkg.
		assertEquals(Uri.parse("market://details?id=" + act.getPackageName()), store.getData());

		act.findViewById(R.id.pp_btn_iv).performClick();
		Intent privacy = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		// The privacy button opens the address in pp_url_text with a plain view intent.
		assertEquals(Uri.parse(act.getString(R.string.pp_url_text)), privacy.getData());
	}
}

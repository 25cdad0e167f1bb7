/*
 * Receives a loaded consent form for ScanListAct, stores it on the activity and shows it with a
 * ConsentFormDismissListener that may ask for the next load. The status is read from the
 * activity's consentInfo, so loadConsent must have set that field before this callback can run.
 */
package gmin.app.personalradar.free;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import app.db.ConsentHelper;

/**
 * Stores the loaded form on the activity. The form is skipped when the consent status is not
 * REQUIRED and ConsentHelper says no form is needed.

 */
class ConsentLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener
{
  /**
   * Host passed to the consent library for showing the form and to ConsentHelper for its check.
   */
  final Activity activity;

  /**
   * Owner of consentInfo, consentForm and consentState, which this listener reads and writes.
   */
  final ScanListAct scanListAct;

  ConsentLoadListener(ScanListAct scanListAct, Activity activity)
  {
    this.scanListAct = scanListAct;
    this.activity = activity;
  }

  @Override
  public void onConsentFormLoadSuccess(ConsentForm consentForm)
  {
    ConsentHelper consentHelper = new ConsentHelper();
    this.scanListAct.consentForm = consentForm;
    // The form is skipped only when both hold: the status is not REQUIRED and the helper also
    // reports no form is needed. If either one says a form is needed, the form is shown.
    if ((this.scanListAct.consentInfo.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) && (consentHelper.isFormNotRequired(this.activity)))
    {
      this.scanListAct.logConsentError(this.activity, "onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
      return;
    }
    // State is marked shown before the finishing check, so it reads consentFormShown even when the
    // form is never displayed.
    this.scanListAct.consentState = this.scanListAct.consentFormShown;
    // A finishing activity cannot host the form, so nothing is displayed.
    if (this.scanListAct.isFinishing())
      return;
    // The dismiss listener gets this object so it can reach the same activity and owner when it
    // decides whether to load again.
    this.scanListAct.consentForm.show(this.activity, new ConsentFormDismissListener(this));
  }
}

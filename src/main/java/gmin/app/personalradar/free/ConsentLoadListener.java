package gmin.app.personalradar.free;

import android.app.Activity;

import c5.b_2;
import c5.f_2;

import app.db.ConsentHelper;

/**
 * Stores the loaded form on the activity. The form is skipped when consentInfo.b() is not 2 and
 * ConsentHelper says no form is needed.
 */
class ConsentLoadListener implements f_2.b_2
{
  final Activity activity;

  final ScanListAct scanListAct;

  ConsentLoadListener(ScanListAct paramScanListAct, Activity paramActivity)
  {
    this.scanListAct = paramScanListAct;
    this.activity = paramActivity;
  }

  @Override
  public void b(b_2 paramConsentForm)
  {
    ConsentHelper localConsentHelper = new ConsentHelper();
    this.scanListAct.consentForm = paramConsentForm;
    if ((this.scanListAct.consentInfo.b() != 2) && (localConsentHelper.isFormNotRequired(this.activity)))
    {
      this.scanListAct.logConsentError(this.activity, "onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
      return;
    }
    this.scanListAct.consentState = this.scanListAct.statusTwo;
    // No form is shown on an activity that is already finishing.
    if (this.scanListAct.isFinishing())
      return;
    this.scanListAct.consentForm.a(this.activity, new ConsentFormDismissListener(this));
  }
}

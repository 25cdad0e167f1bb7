package gmin.app.personalradar.free;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import app.db.ConsentHelper;

/**
 * After dismissal the form is loaded again unless the status OBTAINED is reached and
 * ConsentHelper reports that no form is needed.

 */
class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener
{
	final ConsentLoadListener loadListener;
		
	ConsentFormDismissListener(ConsentLoadListener consentLoadListener)
	{
		loadListener = consentLoadListener;
	}
		
	@Override
	public void onConsentFormDismissed(FormError consentError) 
	{
		if (loadListener.scanListAct.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED)
		{
			ConsentHelper helper = new ConsentHelper();
		    if (!helper.isFormNotRequired(loadListener.activity)) loadListener.scanListAct.showConsentForm(loadListener.activity);
		    else loadListener.scanListAct.logConsentError(loadListener.activity, "onConsentFormDismissed()");
		}
		else loadListener.scanListAct.showConsentForm(loadListener.activity);
	}
}

package gmin.app.personalradar.free;

import c5.b_2;
import c5.e_2;

import app.db.ConsentHelper;

/**
 * After dismissal the form is loaded again unless status 3 is reached and ConsentHelper reports
 * that no form is needed.
 */
class ConsentFormDismissListener implements b_2.a_2
{
	final ConsentLoadListener loadListener;
		
	ConsentFormDismissListener(ConsentLoadListener consentLoadListener)
	{
		loadListener = consentLoadListener;
	}
		
	@Override
	public void a(e_2 consentError) 
	{
		if (loadListener.scanListAct.consentInfo.b() == 3)
		{
			ConsentHelper helper = new ConsentHelper();
		    if (true != helper.isFormNotRequired(loadListener.activity)) loadListener.scanListAct.showConsentForm(loadListener.activity);
		    else loadListener.scanListAct.logConsentError(loadListener.activity, "onConsentFormDismissed()");
		}
		else loadListener.scanListAct.showConsentForm(loadListener.activity);
	}
}

/*
 * Stand-in for the consent SDK's consent form. The stand-in never loads a form, so nothing
 * implements it.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm
{
	interface OnConsentFormDismissedListener
	{
		void onConsentFormDismissed(FormError error);
	}

	void show(Activity activity, OnConsentFormDismissedListener onDismissed);
}

/*
 * Stand-in for the consent SDK's entry point (consent information and consent form loading).
 * No consent form is available here.
 */
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform
{
	public interface OnConsentFormLoadSuccessListener
	{
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener
	{
		void onConsentFormLoadFailure(FormError error);
	}

	public static ConsentInformation getConsentInformation(Context context)
	{
		return new ConsentInformation();
	}

	/**
	 * There is no form to load: always answers onFailed.
	 */
	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onLoaded, OnConsentFormLoadFailureListener onFailed)
	{
		// Called synchronously here, whereas the SDK answers later, after a network load.
		onFailed.onConsentFormLoadFailure(new FormError(3));	// 3: no form available
	}
}

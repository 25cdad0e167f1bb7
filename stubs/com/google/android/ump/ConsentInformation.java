/*
 * Stand-in for the consent SDK's consent information: the update always succeeds, consent is
 * not required and no form is available.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation
{
	public @interface ConsentStatus
	{
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError error);
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters request, OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
	{
		// Calls onSuccess at once and reads no argument. The SDK fetches the status first and may
		// call onFailure.
		onSuccess.onConsentInfoUpdateSuccess();
	}

	public int getConsentStatus()
	{
		return ConsentStatus.NOT_REQUIRED;
	}

	/**
	 * Whether a consent form is available: never here.
	 */
	public boolean isConsentFormAvailable()
	{
		return false;
	}
}

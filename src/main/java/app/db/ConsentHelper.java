/*
 * Reads the consent status that Google's User Messaging Platform keeps for the activity and
 * reduces it to one yes/no answer for the app.
 */
package app.db;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * The app's own reading of the consent information.
 */
public class ConsentHelper
{
	/**
	 * True unless the consent status is REQUIRED.
	 */
	public boolean isFormNotRequired(Activity activity)
	{
		// UNKNOWN, NOT_REQUIRED and OBTAINED all give true, and only REQUIRED gives false.
		return UserMessagingPlatform.getConsentInformation(activity).getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED;
	}
}

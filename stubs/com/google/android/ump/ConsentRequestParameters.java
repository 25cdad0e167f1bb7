/*
 * Stand-in for the consent SDK's request parameters and their builder. The stand-in reads no
 * parameter.
 */
package com.google.android.ump;

public class ConsentRequestParameters
{
	public static class Builder
	{
		public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent)
		{
			// The flag is dropped here, unlike the SDK.
			return this;
		}

		public ConsentRequestParameters build()
		{
			return new ConsentRequestParameters();
		}
	}
}

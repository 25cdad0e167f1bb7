package app.db;

import android.app.Activity;

import c5.f_2;

/**
 * The app's own reading of the consent information.
 */
public class ConsentHelper
{
	/**
	 * True unless the consent status is 2 (REQUIRED).
	 */
	public boolean isFormNotRequired(Activity activity)
	{
		return f_2.a(activity).b() != 2;
	}
}

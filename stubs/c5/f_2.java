/*
 * Stand-in for the consent SDK's entry point (consent information and consent form loading),
 * under the shrunk name the app calls. No consent form is available here.
 */
package c5;

import android.app.Activity;

public class f_2
{
	public interface b_2
	{
		void b(c5.b_2 form);
	}

	public interface a_2
	{
		void a(e_2 error);
	}

	public static c_2 a(Activity activity)
	{
		return new c_2();
	}

	/**
	 * There is no form to load: always answers onFailed.
	 */
	public static void b(Activity activity, b_2 onLoaded, a_2 onFailed)
	{
		onFailed.a(new e_2(3));	// 3: no form available
	}
}

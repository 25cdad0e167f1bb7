/*
 * Stand-in for the consent SDK's consent information, under the shrunk name the app calls:
 * the update always succeeds, consent is not required and no form is available.
 */
package c5;

import android.app.Activity;

public class c_2
{
	public interface b_2
	{
		void a();
	}

	public interface a_2
	{
		void a(e_2 error);
	}

	public void a(Activity activity, d_2 request, b_2 onSuccess, a_2 onFailure)
	{
		onSuccess.a();
	}

	/**
	 * Consent status: 1, not required.
	 */
	public int b()
	{
		return 1;
	}

	/**
	 * Whether a consent form is available: never here.
	 */
	public boolean c()
	{
		return false;
	}
}

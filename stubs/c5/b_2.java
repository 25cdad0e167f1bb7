/*
 * Stand-in for the consent SDK's consent form, under the shrunk name the app calls. The
 * stand-in never loads a form, so nothing implements it.
 */
package c5;

import android.app.Activity;

public interface b_2
{
	interface a_2
	{
		void a(e_2 error);
	}

	void a(Activity activity, a_2 onDismissed);
}

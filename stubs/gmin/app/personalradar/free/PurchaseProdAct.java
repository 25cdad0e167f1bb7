/*
 * Stand-in for the purchase screen (billing): it only shows that the app is not purchased and
 * closes on back. It never records a purchase.
 */
package gmin.app.personalradar.free;

import android.app.Activity;
import android.os.Bundle;

public class PurchaseProdAct extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_prod_act);
	}
}

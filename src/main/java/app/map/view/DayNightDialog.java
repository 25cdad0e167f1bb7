/*
 * Opens the day/night dialog, and the caller tells its five buttons apart by arg1 in cb, as
 * StyledDialog.withButtons delivers it.
 */
package app.map.view;

import android.app.Activity;
import android.os.Handler;

import gmin.app.personalradar.free.R;
import ui.StyledDialog;

/**
 * The choice of the map's day and night colour modes, and the way to the brightness panel.
 */
public class DayNightDialog
{
	/**
	 * A press closes the dialog and sends cb arg1 = the pressed button's id.
	 */
	public static void show(Activity act, Handler.Callback cb)
	{
		// Every listed id must exist in dlg_day_night, or withButtons fails on the missing view.
		StyledDialog.withButtons(act, R.layout.dlg_day_night, cb,
				R.id.d1_btn, R.id.d2_btn, R.id.n1_btn, R.id.n2_btn, R.id.set_bright_btn).show();
	}
}

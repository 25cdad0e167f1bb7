/*
 * Shows the map menu as a StyledDialog, and the map screen tells the nine entries apart by arg1.
 */
package app.map.view;

import android.app.Activity;
import android.os.Handler;

import gmin.app.personalradar.free.R;
import ui.StyledDialog;

/**
 * The map screen's menu.
 */
public class MapMenuDialog
{
	/**
	 * A press closes the menu and sends cb arg1 = the pressed button's id.
	 */
	public void show(Activity act, Handler.Callback cb)
	{
		// Every listed id must exist in dlg_map_menu; a missing one makes withButtons fail.
		StyledDialog.withButtons(act, R.layout.dlg_map_menu, cb,
				R.id.day_night_mode_btn, R.id.zoom_h_btn, R.id.zoom_m_btn, R.id.zoom_l_btn, R.id.prt_map_btn,
				R.id.map_x2_btn, R.id.edit_loc_btn, R.id.show_descr_btn, R.id.share_loc_btn).show();
	}
}

/*
 * Builds the location dialog with StyledDialog.withButtons and wraps the caller's callback so that
 * an OK press carries the edited texts. It then fills in the coordinates, name and description and
 * shows the dialog.
 */
package app.map.view;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.personalradar.free.R;
import ui.StyledDialog;

/**
 * Shows a location's coordinates and lets its name and description be edited.
 */
public class LocationInfoDialog
{
	/**
	 * Kept in a field so the wrapping callback, created before withButtons returns, can reach the
	 * dialog's views when a button is pressed later.
	 */
	private StyledDialog dialog;

	/**
	 * Both buttons close the dialog and send cb arg1 = their id. For dlg_ok_btn, obj is a
	 * ContentValues with the edited name under "in" and the description under "id".
	 */
	public void show(Activity act, String coords, String name, String descr, final Handler.Callback cb)
	{
		dialog = StyledDialog.withButtons(act, R.layout.dlg_location_info, new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// The dialog is already dismissed when this runs, but its views still hold the
				// typed text. A cancel press passes through with obj left null.
				if (msg.arg1 == R.id.dlg_ok_btn)
				{
					ContentValues values = new ContentValues();
					values.put("in", ((EditText) dialog.findViewById(R.id.loc_name_et)).getText().toString());
					values.put("id", ((EditText) dialog.findViewById(R.id.loc_descr_et)).getText().toString());
					msg.obj = values;
				}
				// The caller's return value is handed back unchanged.
				return cb.handleMessage(msg);
			}
		}, R.id.dlg_ok_btn, R.id.dlg_cancel_btn);
		((TextView) dialog.findViewById(R.id.loc_coords_tv)).setText(coords);
		((EditText) dialog.findViewById(R.id.loc_name_et)).setText(name);
		((EditText) dialog.findViewById(R.id.loc_descr_et)).setText(descr);
		dialog.show();
	}
}

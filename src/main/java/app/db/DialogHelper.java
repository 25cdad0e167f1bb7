/*
 * Builds a confirm dialog through StyledDialog.withButtons, fills in its message and shows it, and
 * the answer reaches the caller later through cb.
 */
package app.db;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import gmin.app.personalradar.free.R;
import ui.StyledDialog;

/**
 * Confirmation dialog for deletions.
 */
public class DialogHelper
{
	/**
	 * Shows text with OK (ok_btn) and cancel (cancel_btn) in the anchor's activity. Either button
	 * closes the dialog and sends cb a Message whose arg1 is the pressed button's id; callers act
	 * only on ok_btn. The last flag changes nothing: every caller passes false.
	 */
	public static void showConfirmDialog(View anchor, String text, Handler.Callback cb, boolean flag)
	{
		// anchor.getContext() is the screen the view belongs to, so the dialog opens over it.
		// dlg_confirm must hold both button ids and confirm_text_tv.
		StyledDialog dialog = StyledDialog.withButtons(anchor.getContext(), R.layout.dlg_confirm, cb, R.id.ok_btn, R.id.cancel_btn);
		((TextView) dialog.findViewById(R.id.confirm_text_tv)).setText(text);
		dialog.show();
	}
}

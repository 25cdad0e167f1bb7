/*
 * A Dialog subclass with one factory: withButtons makes a titleless dialog from a layout and turns
 * each listed button's click into a Message for a callback.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import gmin.app.personalradar.free.R;

/**
 * The app's dialog, drawn in the theme it is given. withButtons builds the dialogs that only
 * report which of their buttons was pressed.
 */
public class StyledDialog extends Dialog
{
	public StyledDialog(Context ctx, int themeResId)
	{
		super(ctx, themeResId);
	}

	/**
	 * Returns an untitled dialog, not yet shown, holding layoutId. A click on any view of
	 * buttonIds dismisses it and then sends cb a Message whose arg1 is the id of that view.
	 */
	public static StyledDialog withButtons(Context ctx, int layoutId, final Handler.Callback cb, int... buttonIds)
	{
		// Every dialog made here uses notitle_dialog_style, though the constructor accepts any
		// theme.
		final StyledDialog dialog = new StyledDialog(ctx, R.style.notitle_dialog_style);
		// Must come before setContentView, which would otherwise throw.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is dismissed first, so it is already closed when the callback runs.
				dialog.dismiss();
				// The Handler is bound to the clicking thread's looper, so cb runs in a later pass
				// of the UI loop, after onClick has returned.
				Handler h = new Handler(cb);
				Message m = new Message();
				m.arg1 = v.getId();
				h.sendMessage(m);
			}
		};
		for (int id : buttonIds)
			dialog.findViewById(id).setOnClickListener(clickListener);
		return dialog;
	}
}

/*
 * A small holder for one PopupWindow. init inflates a layout and creates the window, the setters
 * fill in its texts, and show places it; callers use the content view to attach their own
 * listeners. init must run first, since every other method uses the fields it sets.
 */
package ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.personalradar.free.R;

/**
 * A layout shown in a PopupWindow over an activity: the e-mail/SMS choice, the device picker
 * and the scan progress. Its callers wire the buttons themselves.
 */
public class EmailSmsPopup
{
	private View contentView;
	private PopupWindow popupWindow;

	/**
	 * Inflates layoutId in the activity's theme into a focusable popup as wide as the window.
	 */
	public void init(Activity act, int layoutId)
	{
		contentView = act.getLayoutInflater().inflate(layoutId, null);
		// The popup is focusable, so it takes key input and the back key closes it. Inflating with
		// a null root means these width and height values replace the layout root's own size.
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public View getContentView()
	{
		return contentView;
	}

	public PopupWindow getPopupWindow()
	{
		return popupWindow;
	}

	/**
	 * For layouts with a dlg_title_tv view (sel_dev_dlg, my_progress_h_dlg).
	 */
	public void setTitle(String title)
	{
		((TextView) contentView.findViewById(R.id.dlg_title_tv)).setText(title);
	}

	/**
	 * For dlg_email_sms, whose text view is dlg_body_tv.
	 */
	public void setBodyText(String text)
	{
		((TextView) contentView.findViewById(R.id.dlg_body_tv)).setText(text);
	}

	/**
	 * Centres the popup in the anchor's window. The theme needs no handling here: init inflated
	 * the layout with the activity, which already wears uiThemeId.
	 */
	public void show(Activity act, View anchor, int uiThemeId)
	{
		// Gravity.CENTER with zero offsets puts the popup in the middle of the window that holds
		// anchor.
		popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
}

/*
 * Shows a popup that lists device names as buttons and reports the chosen name back through a
 * Handler callback. showDevicePicker fills the popup and keeps its view and window in static
 * fields. The click listeners use those fields to dismiss the popup, and isPickerShown uses them
 * to tell whether it is on screen. A click dismisses the popup first, then postButtonText sends
 * the button's trimmed text as the message object. The callback therefore runs later, on the
 * looper of the thread that handled the click.
 */
package app.db;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import gmin.app.personalradar.free.R;

import ui.EmailSmsPopup;

import java.util.ArrayList;

public class PeerPickerDialog
{
    static PopupWindow dialog;
    static View dialogView;
    /**
     * Handler(Callback) binds to the calling thread's Looper, so this must run on a thread that
     * has one, such as the UI thread. The callback gets the text later, after this method has
     * returned. The method always returns true.
     */
    public static boolean postButtonText(View view, Handler.Callback callback)
    {
        Handler handler;
        Message msg;

        handler = new Handler(callback);
        msg = new Message();
        msg.obj = ((Button) view).getText().toString().trim();
        handler.sendMessage(msg);
        return true;


    }

    /**
     * Reads the static view left by the most recent showDevicePicker call, and returns false if no
     * picker has been built yet. The layout must contain the marker view. isShown is true only
     * while that view and every ancestor are visible and attached to a window.
     */
    synchronized
    public static boolean isPickerShown()
    {
        if (dialogView != null)
        {
            return dialogView.findViewById(R.id.sel_dev_visibility_marker).isShown();
        }
        else
        {
            return false;
        }
    }

    public static void showDevicePicker(
                Activity activity,
                View mToolBar,
                ArrayList<String> devNames,
                Handler.Callback callback
            )
    {
        Button                  btn;

        EmailSmsPopup popup = new EmailSmsPopup();
        popup.init(activity, R.layout.sel_dev_dlg);

        dialogView = popup.getContentView();
        dialog = popup.getPopupWindow();
        popup.setTitle(activity.getString(R.string.text_SelectDevice));

        ((LinearLayout)dialogView.findViewById(R.id.dlg_scroll_ll)).removeAllViews();

        TableLayout.LayoutParams btnLayoutParams;
        btnLayoutParams = new TableLayout.LayoutParams();
        btnLayoutParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin);
        btnLayoutParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin);
        btnLayoutParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        btnLayoutParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        btnLayoutParams.height = TableLayout.LayoutParams.WRAP_CONTENT;

        // An empty list gets one placeholder button showing the no-devices text, with no click
        // listener, so nothing can be picked and the callback is never called.
        if (devNames.size() == 0)
        {
            btn = new Button(activity);
            ThemeHelper.applyTextAppearance(activity, btn, R.style.dataForm_labelStyle);
            btn.setTextColor(ThemeHelper.getThemeColor(activity, R.attr.textColor_r8));
            btn.setBackgroundColor(0x112233);
            btn.setEllipsize(TextUtils.TruncateAt.END);
            btn.setSingleLine();
            btn.setText(activity.getString(R.string.text_NoDevices));
            ((LinearLayout)dialogView.findViewById(R.id.dlg_scroll_ll)).addView(btn, btnLayoutParams);
        }
        else
        {
            for (String devName : devNames)
            {
                btn = new Button(activity);
                ThemeHelper.applyTextAppearance(activity, btn, R.style.dataForm_labelStyle);
                btn.setTextColor(ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor));
                btn.setBackgroundResource(ThemeHelper.getThemeResourceId(activity, R.attr.todoRowBackground));
                btn.setEllipsize(TextUtils.TruncateAt.END);
                btn.setSingleLine();
                btn.setText(devName);

                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        postButtonText(v, callback);
                    }
                });
                ((LinearLayout)dialogView.findViewById(R.id.dlg_scroll_ll)).addView(btn, btnLayoutParams);
            }
        }
        popup.show(activity, mToolBar, ThemeHelper.getUiTheme(activity));
    }
}

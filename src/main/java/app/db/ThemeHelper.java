/*
 * Stores and applies theme choices, shows small hint and message dialogs, and restarts activities
 * so a new theme takes effect. Most theme state lives in the "athp" preferences under "ati" (a UI
 * theme index from 0 to 6) and "mati" (a map colour mode where 0 selects the dark map style). The
 * apply methods call setTheme, so they belong before the activity inflates its views. The dialog
 * helpers report user actions to a Handler.Callback through Message.arg1. The restart helpers
 * write the new value, show a spinner, then finish and relaunch the activity 300 ms later.
 */
package app.db;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.personalradar.free.R;
import ui.EmailSmsPopup;
import ui.StyledDialog;

public class ThemeHelper {
	
	/**
	 * Returns early when the dialog has no android.R.id.title view. The single-argument
	 * setTextAppearance it uses needs API level 23 or later.
	 */
	static public void applyDialogTitleStyle(Dialog dlg)
	{
		if(dlg.findViewById(android.R.id.title)==null)
			return;
		((TextView)dlg.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);
		
	}
	
	public static void applyTextAppearance(Context ctx, TextView txt, int styleId)
	{
		txt.setTextAppearance(styleId);
	}
	
	/**
	 * A BitmapDrawable returns its own backing bitmap. Any other drawable is rasterised at its
	 * intrinsic size into a new ARGB_8888 bitmap, and a mutable copy of that is returned. The
	 * drawable must report an intrinsic size, because a width or height of -1 makes createBitmap
	 * throw.
	 */
	public static Bitmap loadBitmapFromDrawable(Context ctx,int id)
	{
		Drawable d = ctx.getResources().getDrawable(id);
		if (d instanceof BitmapDrawable)
		{
		    return ((BitmapDrawable)d).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap); 
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
		
		if (bitmap != null)
       	     return bitmap.copy(Bitmap.Config.ARGB_8888, true);
		
		return null;
	}
	
	/**
	 * Reads the previous mode from the package-named preferences under the
	 * appShPref_mapColorModeID key, with -1 meaning nothing is stored. A newmodeid of -1 writes
	 * nothing and does not restart. For example, lastID 1 and newmodeid 4 cross 3, so "mati"
	 * becomes 0. With lastID -1 and newmodeid 2 both values are below 3, so "mati" is left alone.
	 * The method always returns false.
	 */
	public static boolean applyMapColorModeAndRestart(final Activity act, int newmodeid, final Intent intent)
	{
		SharedPreferences p = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);

		int lastID = p.getInt(act.getString(R.string.appShPref_mapColorModeID), -1);
		if(newmodeid!=-1)
		{
			SharedPreferences.Editor prefEditor = p.edit();
			prefEditor.putInt(act.getString(R.string.appShPref_mapColorModeID), newmodeid);
			prefEditor.commit();

			// switch the map theme only when crossing the dark/light boundary at 3
			if((lastID<3 && newmodeid>=3)||(lastID>=3 && newmodeid<3))
			{
				if(newmodeid<3)
					setMapColorMode(act, 1);
				else
					setMapColorMode(act, 0);
			}
			// Shows the progress overlay during the 300 ms before the restart, when those views
			// exist in the layout.
			if(act.findViewById(R.id.running_circle_progress_rl)!=null)
				act.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			if(act.findViewById(R.id.progress_spinner_tv)!=null)
				act.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);

			final Handler h = new Handler();
			h.postDelayed(new Runnable(){
			    public void run(){
					// setResult comes before finish so that a calling activity receives RESULT_OK.
					// The relaunch uses the caller's intent, so its extras survive.
					act.setResult(Activity.RESULT_OK);
					act.finish();
					act.startActivity(intent);
					act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			    }

			}, 300L);
		}
		return false;
	}

	/**
	 * Returns "mati", or 1 when it is absent. It returns -1 only when reading the preferences
	 * throws.
	 */
	public static int getMapColorMode(Context ctx)
	{
		SharedPreferences pref;
		int colormodeid=-1;
		try 
		{
			pref = ctx.getSharedPreferences("athp", Context.MODE_PRIVATE);
			colormodeid=pref.getInt("mati", 1);

		} 
		catch (Exception e) 
		{
		} 
		
		return colormodeid;
		
	}
	
	/**
	 * Returns "ati", or 0 when it is absent, and -1 on an exception. Before applyUiTheme first
	 * stores its default of 4, this method reports 0.
	 */
	public static int getUiTheme(Context ctx)
	{
		SharedPreferences pref;
		int themeid=-1;
		try 
		{
			pref = ctx.getSharedPreferences("athp", Context.MODE_PRIVATE);
			themeid=pref.getInt("ati", 0);
		} 
		catch (Exception e) 
		{
		} 
        
		return themeid;
		
	}
	
	/**
	 * The attribute is resolved against ctx.getTheme(), so the result reflects the theme already
	 * applied to that context. It returns 0 when the attribute is unset or the call fails.
	 */
	public static int getThemeResourceId(Context ctx, int attrId)
	{
		SharedPreferences pref;
		int themeid=0;
		try 
		{
			pref = ctx.getSharedPreferences("athp", Context.MODE_PRIVATE);
			int uithemeid=pref.getInt("ati", 0);
			Theme theme = ctx.getTheme();
			TypedArray arr = theme.obtainStyledAttributes(new int[]{attrId});
			themeid = arr.getResourceId(0, 0);
			// A TypedArray must be recycled after use and must not be read afterwards.
			arr.recycle();
		
		} 
		catch (Exception e) 
		{
		} 
        
		return themeid;
		
	}
	
	/**
	 * The inner try ensures recycle() still runs when getColor throws for a value that is not a
	 * colour. It returns 0 when the attribute cannot be read.
	 */
	public static int getThemeColor(Context ctx, int attrId)
	{
		SharedPreferences pref;
		int themecolor=0;
		try 
		{
			pref = ctx.getSharedPreferences("athp", Context.MODE_PRIVATE);
			int uithemeid=pref.getInt("ati", 0);
			Theme theme = ctx.getTheme();
			TypedArray arr = theme.obtainStyledAttributes(new int[]{attrId});
			try
			{
				themecolor = arr.getColor(0, 0);
			}
			catch (Exception e) 
			{
			}
			arr.recycle();
		
		} 
		catch (Exception e) 
		{
		} 
        
		return themecolor;
		
	}
	
	/**
	 * c must be an Activity, because the cast sits outside any try. The keyboard is hidden only
	 * while the focused view is a text field. The window token comes from et rather than from the
	 * focused view, and et loses its focus afterwards.
	 */
	public static void hideSoftKeyboard(Context c, View et)
	{
		Activity a=(Activity)c;

		if(a.getCurrentFocus()!=null&&(a.getCurrentFocus() instanceof EditText||a.getCurrentFocus() instanceof AutoCompleteTextView))
		{
			InputMethodManager imm = (InputMethodManager)c.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			et.clearFocus();
		}
	}	

	/**
	 * Picks the dialog variant of the style for each "ati" value from 0 to 6. A missing value
	 * counts as 0, and any other number leaves the theme unchanged.
	 */
	public static void applyDialogTheme(Activity act) 
	{
		SharedPreferences pref;
		try 
		{
			pref = act.getSharedPreferences("athp", Context.MODE_PRIVATE);
			switch (pref.getInt("ati", 0)) 
			{
				case 0:
					//BlackTheme
					act.setTheme(R.style.Local_CUSTOM_BLACK_DLG);
					break;
				case 1:
					//BlueTheme
					act.setTheme(R.style.Local_CUSTOM_DARK_BLUE_DLG);
					break;
				case 2:
					act.setTheme(R.style.Local_CUSTOM_GRAPHITE_DLG);    				    			
					break;
				case 3:
					act.setTheme(R.style.Local_CUSTOM_DARK_PURPLE_DLG);
					break;
				case 4:
					act.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE_DLG);
					break;
				case 5:
					act.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE2_DLG);
					break;
				case 6:
					act.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE3_DLG);
					break;
				default:
					break;
			}
		} 
		catch (Exception e) 
		{
		} 
				
	}

	/**
	 * After this call, "mati" holds either 0 or 1.
	 */
	public static void applyMapTheme(Activity act) 
	{
		SharedPreferences pref;
		try 
		{
			pref = act.getSharedPreferences("athp", Context.MODE_PRIVATE);
    		int colortheme=pref.getInt("mati", -1);
    		// unknown or missing value falls back to the light theme
    		if(colortheme!=0&&colortheme!=1)
    		{
    			colortheme=1;
    			SharedPreferences.Editor p = pref.edit();
    			p.putInt("mati", colortheme);
                p.commit();
    		}
    		if(colortheme==0)
    		{
    			//DarkTheme
				act.setTheme(R.style.Local_CUSTOM_MAP_DARK);			
    		}
			else
			{
				//LightTheme
				act.setTheme(R.style.Local_CUSTOM_MAP_LIGHT);
			}
		
		} 
		catch (Exception e) 
		{
		} 
				
	}
	
	/**
	 * Stores colorid as given. Any value other than 0 applies the light style now, and
	 * applyMapTheme later rewrites values outside 0 and 1 to 1.
	 */
	public static void setMapColorMode(Activity act, int colorid)
	{
		SharedPreferences pref;
		try 
		{
			pref = act.getSharedPreferences("athp", Context.MODE_PRIVATE);
    	    SharedPreferences.Editor p = pref.edit();
    		p.putInt("mati", colorid);
            p.commit();
			if(colorid==0)
    		{
    			//DarkTheme
				act.setTheme(R.style.Local_CUSTOM_MAP_DARK);			
    		}
			else
			{
				//LightTheme
				act.setTheme(R.style.Local_CUSTOM_MAP_LIGHT);
			}
		
		} 
		catch (Exception e) 
		{
		} 
		
	}

	/**
	 * "lhsti" is written with the same value as "ati" here and in switchUiTheme, which keeps the
	 * two keys equal. Values outside 0 to 6 return without calling setTheme.
	 */
	public static void applyUiTheme(Activity act) 
	{
		SharedPreferences pref;
		try 
		{				    		
			pref = act.getSharedPreferences("athp", Context.MODE_PRIVATE);
    		int uitheme=pref.getInt("ati", -1);
   		
    		// no theme stored yet: default to 4
    		if(uitheme==-1)
    		{
    			uitheme=4;
    			SharedPreferences.Editor p = pref.edit();
    			p.putInt("ati", uitheme);
    			p.putInt("lhsti", uitheme);
	               p.commit();
    		}

			
			switch (uitheme) 
			{
				case 0:
					//BlackTheme
					act.setTheme(R.style.Local_CUSTOM_BLACK);
					break;
				case 1:
					//BlueTheme
					act.setTheme(R.style.Local_CUSTOM_DARK_BLUE);
					break;
				case 2:
					act.setTheme(R.style.Local_CUSTOM_GRAPHITE);    				    			
					break;
				case 3:
					act.setTheme(R.style.Local_CUSTOM_DARK_PURPLE);
					break;
				case 4:
					act.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE);
					break;
				case 5:
					act.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE2);
					break;
				case 6:
					act.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE3);
					break;
				default:
					return;
			}
		} 
		catch (Exception e) 
		{
		} 
	}

	/**
	 * Takes the index from the caller and neither reads nor writes preferences. It maps the index
	 * to the Theme_CUSTOM styles rather than the Local_CUSTOM ones, and any value outside 0 to 6
	 * leaves the activity untouched.
	 */
	public static void applyTheme(Activity act, int uithemeid) 
	{
			int themeResId;
			switch (uithemeid) 
			{
				case 0:
					//BlackTheme
					themeResId = R.style.Theme_CUSTOM_BLACK;
					break;
				case 1:
					//BlueTheme					
					themeResId = R.style.Theme_CUSTOM_DARK_BLUE;
					break;
				case 2:
					themeResId = R.style.Theme_CUSTOM_GRAPHITE;    				    			
					break;
				case 3:
					themeResId = R.style.Theme_CUSTOM_DARK_PURPLE;
					break;
				case 4:
					themeResId = R.style.Theme_CUSTOM_LIGHT_BLUE;
					break;
				case 5:
					themeResId = R.style.Theme_CUSTOM_LIGHT_BLUE2;
					break;
				case 6:
					themeResId = R.style.Theme_CUSTOM_LIGHT_BLUE3;
					break;
				default:
					return;
			}
			try
			{
				act.setTheme(themeResId);
			}
			catch (Exception e) 
			{
			} 

	}

	/**
	 * The "ati" value falls back to 0 when missing. Any value outside 0 to 6 leaves the button
	 * text unchanged.
	 */
	public static void setThemeNameOnButton(Activity act, Button uiThemeBtn) 
	{
		SharedPreferences pref;
		try 
		{
			pref = act.getSharedPreferences("athp", Context.MODE_PRIVATE);
			String uiTheme;
			switch (pref.getInt("ati", 0)) 
			{
				case 0:
					uiTheme=act.getString(R.string.text_uiTheme0_name);
					break;
				case 1:
					uiTheme=act.getString(R.string.text_uiTheme1_name);
					break;
				case 2:
					uiTheme=act.getString(R.string.text_uiTheme2_name);
					break;
				case 3:
					uiTheme=act.getString(R.string.text_uiTheme3_name);
					break;
				case 4:
					uiTheme=act.getString(R.string.text_uiTheme4_name);
					break;
				case 5:
					uiTheme=act.getString(R.string.text_uiTheme5_name);
					break;
				case 6:
					uiTheme=act.getString(R.string.text_uiTheme6_name);
					break;
				default:
					return;
			}
			uiThemeBtn.setText(uiTheme);
		} 
		catch (Exception e) 
		{
		} 
	}

	/**
	 * Pressing OK sends arg1 = 1, and the dismiss that follows triggers onDismiss, which sends
	 * arg1 = 0. A cancel sends only arg1 = 0. Each Handler binds to the Looper of the thread
	 * running the listener.
	 */
	public static void showUsageHintDialog(Context ctx, String textWhiteBold, String textBlue, final android.os.Handler.Callback hndl)
	{
		final Dialog dialog = new StyledDialog(ctx, R.style.notitle_dialog_style);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.usage_hint_dlg);
		dialog.findViewById(R.id.dnsa_rl).setVisibility(android.view.View.GONE);
		dialog.setCancelable(true);
		// A null or empty string hides its text view. The blue view is set VISIBLE explicitly so
		// that the layout's default does not decide it.
		if(textWhiteBold!=null&&!textWhiteBold.isEmpty())
			((TextView)dialog.findViewById(R.id.hint_tv_white)).setText(textWhiteBold);
		else
			dialog.findViewById(R.id.hint_tv_white).setVisibility(View.GONE);
		if(textBlue!=null&&!textBlue.isEmpty())
		{
			((TextView)dialog.findViewById(R.id.hint_tv_blue)).setText(textBlue);
			dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.VISIBLE);
		}
		else
			dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.GONE);
		dialog.findViewById(R.id.ok_btn).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						if(hndl!=null)
						{
							Handler h=new Handler(hndl);
							Message m=new Message();
							m.arg1=1;
							h.sendMessage(m);
						}
						dialog.dismiss();
					}
				});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {            
		    public void onDismiss(DialogInterface di) {
				if(hndl!=null)
				{
					Handler h=new Handler(hndl);
					Message m=new Message();
					m.arg1=0;
					h.sendMessage(m);
				}
		    }
		});
		
		dialog.show();
	}

	/**
	 * Uses the same arg1 protocol as showUsageHintDialog. The pp_btn_ll button opens the
	 * R.string.pp_url_text address in a viewer and then dismisses the dialog, so the callback
	 * receives only arg1 = 0.
	 */
	public static void showLocationUsageHintDialog(final Activity act,final android.os.Handler.Callback hndl)
	{
		final Dialog dialog = new StyledDialog(act, R.style.notitle_dialog_style);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dlg_locusagehint);
		dialog.setCancelable(true);
		dialog.findViewById(R.id.ok_btn).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						if(hndl!=null)
						{
							Handler h=new Handler(hndl);
							Message m=new Message();
							m.arg1=1;
							h.sendMessage(m);
						}
						dialog.dismiss();
					}
				});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {            
		    public void onDismiss(DialogInterface di) {
				if(hndl!=null)
				{
					Handler h=new Handler(hndl);
					Message m=new Message();
					m.arg1=0;
					h.sendMessage(m);
				}
		    }
		});
		
		dialog.findViewById(R.id.pp_btn_ll).setOnClickListener( 
				new View.OnClickListener() {
					public void onClick(View v) 
					{ 
						Intent ppintent = new Intent(Intent.ACTION_VIEW, Uri.parse(act.getString(R.string.pp_url_text)));
						ppintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ppintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        
						act.startActivity(ppintent);
		       		 	
						dialog.dismiss();
					}
					
				});
		
		dialog.show();
	}

	/**
	 * emailsmsBody must not be null, because isEmpty() is called on it directly. A click dismisses
	 * the popup and sends the clicked view's id as arg1. The callback tells email from SMS by
	 * comparing arg1 with R.id.email_btn and R.id.sms_btn.
	 */
	public static void showEmailSmsDialog(final Activity act,View anchor, String emailsmsBody, final android.os.Handler.Callback hndl)
	{
		EmailSmsPopup popup = new EmailSmsPopup();
        popup.init(act, R.layout.dlg_email_sms);
        
        
        final View v = popup.getContentView();
        final PopupWindow popupWindow = popup.getPopupWindow();
        
        if(!emailsmsBody.isEmpty())
            popup.setBodyText(emailsmsBody);
        else
            popup.setBodyText("");
        
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View vc) {
              popupWindow.dismiss();
                Handler h=new Handler(hndl);
                Message m=new Message();
                m.arg1=vc.getId();
              h.sendMessage(m);
              }
        };
         
     v.findViewById(R.id.email_btn).setOnClickListener(clickListener);
     v.findViewById(R.id.sms_btn).setOnClickListener(clickListener);

     // The popup is styled with the stored "ati" value from getUiTheme().
     popup.show(act, anchor, getUiTheme(act));
		
	}
	
	/**
	 * The dialog cannot be cancelled by the user and closes itself after 1200 ms. The returned
	 * reference lets the caller close it earlier.
	 */
	public static Dialog showMessageDialog(Context ctx, String message)
	{
		final Dialog dialog = new StyledDialog(ctx, R.style.notitle_dialog_style);
		dialog.setContentView(R.layout.tmessage);
		try
		{
			// findViewById may return null here, and the catch absorbs the resulting exception.
			// applyDialogTitleStyle then returns early for the same null case.
			dialog.findViewById(android.R.id.title).setVisibility(View.GONE);
		}
    	catch (Exception e) 
        {
        }
		ThemeHelper.applyDialogTitleStyle(dialog);
		dialog.setCancelable(false);
		((TextView)dialog.findViewById(R.id.alert_text1)).setText(message);
		
		dialog.show();
		
		final Handler h = new Handler();
        
       h.postDelayed(new Runnable(){
            public void run(){
            
               // The isShowing() check skips a dialog the caller has already closed, and the catch
               // absorbs a failure if its window is gone.
               if(dialog!=null&&dialog.isShowing())
               {
					try
					{
		            	dialog.cancel();
					}
	            	catch (Exception e) 
	                {
	                }

               }
            
            }

       }, 1200L);
		
		return dialog;
	}
	
	/**
	 * Advances "ati" in a cycle. A missing value counts as 0, so the first switch gives 1, and 6
	 * wraps to 0. The activity is relaunched from a new Intent for its own class, so extras from
	 * the original intent are not carried over.
	 */
	public static void switchUiTheme(final Activity act) 
	{
		SharedPreferences pref;
			try 
			{				    		
				pref = act.getSharedPreferences("athp", Context.MODE_PRIVATE);
				SharedPreferences.Editor p = pref.edit();
				int uitheme=pref.getInt("ati", 0);
				uitheme++;
				if(uitheme>6)
					uitheme=0;
				p.putInt("ati", uitheme);
				p.putInt("lhsti", uitheme);
				p.commit();
			} 
			catch (Exception e) 
			{
			} 
		
		if(act.findViewById(R.id.running_circle_progress_rl)!=null)
			act.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		if(act.findViewById(R.id.progress_spinner_tv)!=null)
			act.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
		
		final Handler h = new Handler();
        
       h.postDelayed(new Runnable(){
            public void run(){
                  act.setResult(Activity.RESULT_OK);
                  act.finish();
                  act.startActivity(new Intent(act,act.getClass()));
                  act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

       }, 300);
	}

}

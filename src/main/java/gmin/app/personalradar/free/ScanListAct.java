/*
 * Main screen of the app: it lists the selected peers and the saved points of interest from the
 * database, starts and stops the background scan service, stores option toggles, shares a point's
 * location by email or SMS, and runs a consent request for ads. The SharedPreferences file "japf"
 * key "scs" records whether the service was started, and onCreate, onStart and onActivityResult
 * set the start/stop icon and its blink from it. onCreate wires the listeners once. onStart
 * reloads the config into the checkboxes and rebuilds both lists each time the screen returns.
 * Sharing goes from ShareLocationClickListener to ShareMessageHandler, which fills shareText and
 * starts a contact picker; onActivityResult then sends. The consent flow goes from loadConsent to
 * showConsentForm, ConsentLoadListener and ConsentFormDismissListener, and can loop back to
 * showConsentForm.
 */
package gmin.app.personalradar.free;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import app.db.AdBanner;
import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;
import app.db.PermissionHelper;
import app.db.PoiTable;
import app.db.SmsHelper;
import app.db.ThemeHelper;
import app.db.TrialPeriod;

import gmin.app.personalradar.free.lcscr.ActLockScreenNotyfication;
import gmin.app.personalradar.free.map.LocTrackerAct;
import gmin.app.personalradar.free.map.LocationTracker;

import java.util.ArrayList;
import java.util.Calendar;

import util.AppVersionInfo;
import power.BatteryOptimiser;

/**
 * Package-visible fields are read and written directly by the consent and share helper classes in
 * this package.
 */
public class ScanListAct extends Activity 
{
	/**
	 * Set in onCreate when the launch intent carries "scsh" equal to 1. In that mode ads and paid
	 * info are hidden, the device name is fixed, and two labels fire simulated peer alerts.
	 */
	private boolean testMode = false;
	
	// ad related
	ConsentInformation consentInfo;
	/**
	 * Set by ConsentLoadListener just before the form is shown.
	 */
	ConsentForm consentForm; 
	/**
	 * Paused, resumed and destroyed with the activity, but only when non-null.
	 */
	private AdView adView;
	/**
	 * loadConsent sets consentState to consentRequested when it begins. ConsentLoadListener moves it to
	 * consentFormShown once a form is loaded and has to be shown.
	 */
	final int consentRequested		= 1;
	final int consentFormShown 	= 2;
	final int statusThree 	= 3;
	/**
	 * Starts at 0, which means no consent request has been made yet.
	 */
	int consentState		= 0;
	// end of ad
	
	private final int peerRequestCode	= 9091;
	/**
	 * Used for every EditPOIAct launch. An OK result rebuilds the POI list.
	 */
	private final int poiRequestCode	= 9092;
	/**
	 * Package-visible because ShareMessageHandler starts the contact picker with this code, and
	 * onActivityResult matches it to send the share.
	 */
	final int shareRequestCode	= 9093;

	/**
	 * Loaded in onCreate. It runs on the start/stop button while "scs" is 1.
	 */
	private Animation blinkAnimation;
	/**
	 * Both fields are written by ShareMessageHandler for the point being shared. poiName is read
	 * again when the email subject is built.
	 */
	String poiName;
	String poiDesc;
	/**
	 * Null until the first share choice. ShareMessageHandler replaces it with a new buffer each
	 * time, and onActivityResult sends its text.
	 */
	StringBuffer shareText;
	/**
	 * Built once in onCreate. refreshPeerList uses plusIconParams and peerTextParams for every
	 * peer row.
	 */
	LinearLayout.LayoutParams poiParams, plusIconParams, iconParams, peerTextParams;
	/**
	 * Lets anonymous listeners and helper classes refer to the activity without qualifying this.
	 */
	Activity activity = this;
	/**
	 * Read from the launch extras. It stays at its default when there are no extras and becomes
	 * INVALID_APPWIDGET_ID when the extra is absent.
	 */
	int appWidgetId;
	String pendingLabel = "";
	String pendingText = "", pendingSubject = "", pendingMac = "";
	/**
	 * Created in onCreate and closed in onDestroy. It is shared by both list builders, the
	 * found-flag reset and the checkbox listeners in onStart.
	 */
	PeerDbHelper dbHelper;
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy, so peer-list refreshes are
	 * only pushed while the activity exists.
	 */
	WaitlistRefreshReceiver waitlistReceiver;
	Handler handler = new Handler();
	/**
	 * Static, so every instance of this activity and each start/stop press share one tracker.
	 */
	static LocationTracker locationTracker = new LocationTracker();
	/**
	 * Created and initialized in onCreate from the application context.
	 */
	ConfigDatabase settingsStore; 
	
	/**
	 * Resets every peer currently shown in the waitlist to "not found": gray status icon, white
	 * text and found flag 0 in the database. It works from the views, so only peers that
	 * refreshPeerList put on screen (the selected ones) are updated. A null peer list from the
	 * table returns before anything changes.
	 */
	private void clearFoundFlags()
	{
		if ( null == PeerTable.getAllPeers(activity, dbHelper)) return;
		
		// update in database
		ContentValues cv = new ContentValues();
		// The walk depends on the row shape built by refreshPeerList: each row is a LinearLayout
		// holding one PeerImageView and one TextView.
		for (int i=0; i < ((LinearLayout)findViewById(R.id.waitlist_ll)).getChildCount(); i++)
		{
			if (((LinearLayout)findViewById(R.id.waitlist_ll)).getChildAt(i) instanceof LinearLayout)
			{
				LinearLayout ll = (LinearLayout)((LinearLayout)findViewById(R.id.waitlist_ll)).getChildAt(i);
				for (int j=0; j < ll.getChildCount(); j++)
				{
					if (ll.getChildAt(j) instanceof PeerImageView) 
					{
						((PeerImageView)ll.getChildAt(j)).setImageResource(R.drawable.status_bar_ico1);
						// The peer id comes from the image view, which is why PeerImageView
						// carries it.
						long peerId = ((PeerImageView)ll.getChildAt(j)).getPeerId();
						// One ContentValues is reused, so it is cleared each time and only the
						// found flag is written for that peer.
						cv.clear();
						cv.put(activity.getString(R.string.tc_peer_found_flag), 0);
						PeerTable.updatePeer(peerId, cv, activity, dbHelper);
					}
					else if (ll.getChildAt(j) instanceof TextView) 
					{
						((TextView)ll.getChildAt(j)).setTextColor(ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor));
					}
				}
			}
		}
	}
	
	/**
	 * Sends ServiceBeep the action "BCL" with "bst" set to 0. It uses startForegroundService so
	 * the intent is accepted even when the app is not in the foreground.
	 */
	private void stopAlertSound()
	{		
		Intent intentSnd = new Intent(activity, ServiceBeep.class); 
		intentSnd.setAction("BCL");
		intentSnd.putExtra("bst", 0);
		ContextCompat.startForegroundService(activity, intentSnd);
	}
	
	/**
	 * Returns RESULT_OK with an empty intent to the caller.
	 */
	private void finishWithResult()
	{
		Intent resultValue = new Intent();
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
	/**
	 * Rebuilds the POI list from scratch. The container is emptied first, so repeated calls do not
	 * stack duplicate rows. If the table returns null, the list stays empty.
	 */
	private void refreshPoiList()
	{
		((LinearLayout)findViewById(R.id.poilist_ll)).removeAllViews();
		
		final ArrayList<PeerRecord> list = PoiTable.listAll(activity, dbHelper);
		if (list == null) return; 

		// Row and icon layout params are built once and shared by every row, since only the name's
		// params depend on per-row ids.
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2;
		rowParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
		
		RelativeLayout.LayoutParams rlParamIco = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlParamIco.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlParamIco.addRule(RelativeLayout.CENTER_VERTICAL);

		RelativeLayout.LayoutParams rlParamShr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlParamShr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlParamShr.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// Each row takes three consecutive view ids (icon, name, share button). For example, the
		// first row gets 2400, 2401 and 2402, and the second row starts at 2403. The name's
		// RelativeLayout rules refer to the icon's and button's ids.
		int idCnt = 2400;
		for (final PeerRecord prec: list)
		{
			// Captured as final so the click listener below opens this row's POI.
			final long poiId = prec.getPeerId();
			
			final RelativeLayout poiRow = new RelativeLayout(activity); 
			poiRow.setBackgroundResource(R.drawable.td_row_selector); // list selector
			
			final PeerImageView iview = new PeerImageView(activity, poiId); 
			int color = ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor);
			iview.setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.formBtnMapLocONico));
			// The id must be set before layoutParam refers to it with RIGHT_OF.
			iview.setId(idCnt++);
			
			TextView poiName_tv = new TextView(activity);
			poiName_tv.setId(idCnt++);
			// The content description carries the view id, for example "poi_2401" for the first
			// row's name.
			poiName_tv.setContentDescription("poi_"+poiName_tv.getId());
			ThemeHelper.applyTextAppearance(activity, poiName_tv, R.style.dataForm_labelStyle);
			poiName_tv.setTextColor(color);
			poiName_tv.setText(prec.getValues().getAsString(activity.getString(R.string.tc_poi_name)));
			poiName_tv.setMaxLines(1);
			poiName_tv.setEllipsize(TextUtils.TruncateAt.END);
			poiName_tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); 
	     	poiName_tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2,
	     			activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
	     			activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
			poiName_tv.setClickable(true);
			poiName_tv.setBackgroundResource(R.drawable.td_row_selector); // list selector
			// Opens EditPOIAct for this POI with its id as a long extra "pid". An OK result
			// returns through poiRequestCode and rebuilds this list.
			poiName_tv.setOnClickListener(new View.OnClickListener( ) 
	    	{
	    		public void onClick(View v)
	    		{
	    			final Intent edit = new Intent(activity, EditPOIAct.class);
	    			edit.putExtra("pid", poiId);
	    			edit.setAction(Intent.ACTION_PICK); 
	    			startActivityForResult(edit, poiRequestCode);
	    		}
	    	});

			final ImageButton sharePoi_iv = new ImageButton(activity);
			sharePoi_iv.setId(idCnt++);
			sharePoi_iv.setBackgroundResource(ThemeHelper.getThemeResourceId(activity, R.attr.formButtonBackground));
			sharePoi_iv.setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterShareBtnIco));
			sharePoi_iv.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
			activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
	        sharePoi_iv.setClickable(true);
	        // Each share button gets its own listener bound to this row's record, so the share
	        // text uses that point's coordinates, name and description.
	        sharePoi_iv.setOnClickListener(new ShareLocationClickListener(this, prec));
	        
			// Params are per row because they refer to this row's ids. The name is placed between
			// the icon on the left and the share button on the right, and ellipsizes when it is
			// too long.
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
			layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParam.addRule(RelativeLayout.LEFT_OF, sharePoi_iv.getId());
			layoutParam.addRule(RelativeLayout.RIGHT_OF, iview.getId()); 
			
			poiRow.addView(sharePoi_iv, rlParamShr);
			poiRow.addView(poiName_tv, layoutParam);
			poiRow.addView(iview, rlParamIco);
			((LinearLayout)findViewById(R.id.poilist_ll)).addView(poiRow, rowParams); 
		}
		
		findViewById(R.id.poilist_ll).invalidate();
	}
	
	/**
	 * Any result other than RESULT_OK is ignored entirely, including the share and device-name
	 * paths.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;
		if (requestCode == peerRequestCode) refreshPeerList();
		if (requestCode == poiRequestCode) refreshPoiList();
		// 1224 is the request code used for the DevIDdlgAct launches in this class. After it
		// returns, the device name label is reloaded from config and the start/stop icon is
		// re-synced with "scs".
		if (requestCode == 1224) 
		{
			ConfigDatabase s = new ConfigDatabase(activity);
			String devIdStr = ConfigDatabase.readConfig(activity).getAsString(activity.getString(R.string.appCfg_thisDevName).trim());
			((TextView)findViewById(R.id.my_id_tv)).setText(devIdStr);

			SharedPreferences pref = getSharedPreferences("japf", Context.MODE_PRIVATE);
			// The same "scs" check as in onCreate and onStart: 0 shows the OFF icon without
			// animation, and any other value shows ON with the blink.
			if (0 == pref.getInt("scs", 0))
			{	
	    		((ImageButton)findViewById(R.id.startstop_btn)).setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterStateOFFbtnIco));
				findViewById(R.id.startstop_btn).clearAnimation();
			}
			else
			{	
				((ImageButton)findViewById(R.id.startstop_btn)).setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterStateONbtnIco));
				findViewById(R.id.startstop_btn).startAnimation(blinkAnimation); 
			}
		}
		
		// handle result of share email or sms 
		if (requestCode == shareRequestCode && data != null 
			 && data.hasExtra("svi") && data.hasExtra("iss")
			 && data.getStringExtra("iss")!=null && !data.getStringExtra("iss").isEmpty()
			 && shareText.toString()!=null && !shareText.toString().isEmpty() )
		{ 
			String recipients = data.getStringExtra("iss");
			// "svi" holds the id of the button that was chosen, which ShareMessageHandler put in
			// the picker intent. -1 matches neither branch.
			int sendViaId = data.getIntExtra("svi", -1);

			if (sendViaId == R.id.email_btn)
			{
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients.split(","));
				// Subject is the location label alone when the name is empty. Otherwise it is the
				// label, two spaces and the name.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, poiName.isEmpty()?getString(R.string.text_LocationC):getString(R.string.text_LocationC)+"  "+Uri.parse(poiName));
				emailIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
				emailIntent.setType("message/rfc822");
		        // The chooser opens only if some installed app can handle the email intent;
		        // otherwise nothing is sent.
		        if (emailIntent.resolveActivity(getPackageManager()) != null) 
		        {
		        	startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
		        }
			}
			else if (sendViaId == R.id.sms_btn)
			{
				SmsHelper.sendSms(activity, recipients, shareText.toString());
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Sets up the window, ads, config, database and all click listeners once. Per-visit state such
	 * as checkboxes and lists is loaded later in onStart.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before the layout is inflated, so the inflated views pick up its
        // attributes.
        ThemeHelper.applyUiTheme(activity);
        
        // Window features must be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.scan_list_act);
        
        // READ INPUT PARAMETERS //
        if (getIntent() != null && getIntent().getIntExtra("scsh",0)==1)  this.testMode = true; 
    	else this.testMode = false;

        // Outside test mode and while the trial has not expired, a consent request starts and a
        // banner is loaded into the ad container. Otherwise the container is hidden.
        if (!testMode && !TrialPeriod.isTrialExpired(activity))
	    {
    		loadConsent(activity);
	    	
	        findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
			new AdBanner().loadBanner(activity, (LinearLayout)findViewById(R.id.adViewContainer));
		}
		else findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        
        //=============== ads =============
        if (!testMode && !TrialPeriod.isTrialExpired(activity))
	    {
	    	loadConsent(activity);
	    	
	        findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
			new AdBanner().loadFallbackBanner(activity, (LinearLayout)findViewById(R.id.adViewContainer));
		}
		else findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        
        // Test mode hides the ad container and the paid-info area whatever the blocks above did.
        if (testMode) { findViewById(R.id.adViewContainer).setVisibility(View.GONE); findViewById(R.id.paid_info_rl).setVisibility(View.GONE); }
        
        settingsStore = new ConfigDatabase(getApplicationContext());
	    settingsStore.initialize();

        if (testMode) 
	    {
        	// In test mode the stored device name and the label are set to fixed values.
        	ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_thisDevName), "Yoda");
        	((TextView)findViewById(R.id.my_id_tv)).setText("Yoda/a2:c4:53:7f:56");
	    }
        
		// Must exist before onStart runs, since onStart rebuilds both lists and wires checkbox
		// listeners that use it.
		dbHelper = new PeerDbHelper(getApplicationContext());
	
		blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_text);
    	Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// The theme button shows the current theme name, and a click switches the theme through
		// ThemeHelper.
		ThemeHelper.setThemeNameOnButton(activity, (Button)findViewById(R.id.uiThemeSel_btn));
		
		findViewById(R.id.uiThemeSel_btn).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{ 
				ThemeHelper.switchUiTheme(activity); 
			}
		}); 	
		
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				finishWithResult();
			}
		}); 
		
		// Clear stops any alert sound, resets all shown peers to "not found" in the database, and
		// then rebuilds the list from the database so the icons match.
		findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{ 
				stopAlertSound();
					
				clearFoundFlags();
				refreshPeerList();
			}
		});
		
		// A stored unit of 0 shows "km" and any other number shows "mi". If the value is missing
		// or not a number, the exception is swallowed and the label keeps its layout text.
		try
		{
			if (Integer.parseInt(ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_distanceUnit))) == 0)
				 ((Button)findViewById(R.id.units_btn_iv)).setText("km");
			else ((Button)findViewById(R.id.units_btn_iv)).setText("mi");
		} catch (Exception e) { /* not found, ignored */ }
		
		findViewById(R.id.units_btn_iv).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{ 
				try
				{					
					int unit = 0;
					// Toggles between 0 and 1: a stored 0 becomes 1 ("mi"), and any other number
					// becomes 0 ("km"). For example, stored "1" is saved as "0" and the label
					// becomes "km".
					if (Integer.parseInt(ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_distanceUnit))) == 0)
							unit = 1;
					else 	unit = 0;
					
					ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit), ""+unit);
					
					if (unit == 0) ((Button)findViewById(R.id.units_btn_iv)).setText("km");
					else ((Button)findViewById(R.id.units_btn_iv)).setText("mi");
				} catch (Exception e) { /* not found, ignored */ }
			}
		});
		
		// show current service state
		SharedPreferences pref = getSharedPreferences("japf", MODE_PRIVATE);
	    if (0 == pref.getInt("scs", 0)) 
	    {	
			((ImageButton)findViewById(R.id.startstop_btn)).setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterStateOFFbtnIco));
			findViewById(R.id.startstop_btn).clearAnimation();
		}
		else 
		{	
			((ImageButton)findViewById(R.id.startstop_btn)).setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterStateONbtnIco));
		    findViewById(R.id.startstop_btn).startAnimation(blinkAnimation); 
		}
		
		// go to tracker map list
		findViewById(R.id.trackerAct_iv).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{ 
				Intent intent = new Intent(activity, LocTrackerAct.class);
				startActivity(intent);
			}
		});
		
		// go to tracker lock screen act
		findViewById(R.id.trackerListAct_iv).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{ 
				Intent intent = new Intent(activity, ActLockScreenNotyfication.class);
				startActivity(intent);
			}
		});
		
		((CheckBox)findViewById(R.id.useGps_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
		    	if (isChecked == true) ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_useGPS), "1");
		    	else                   ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_useGPS), "0");
		    }
		});
	
		// With "scs" at 0, this runs a chain of checks. Each check may show a dialog or open a
		// settings screen and return, so the user presses again after fixing it. Passing every
		// check sets "scs" to 1, schedules AlarmReceiver and starts P2PBgService2. With "scs" not
		// 0, it stops location updates and the service, and sets "scs" to 0.
		findViewById(R.id.startstop_btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
				// A fresh RemoteViews from the app_widget layout is built here and pushed to the
				// widget provider at the end of both branches.
				RemoteViews views = new RemoteViews(activity.getPackageName(), R.layout.app_widget);
				
				// load dialog boxes and command background service
				SharedPreferences pref = getSharedPreferences("japf", MODE_PRIVATE);
				Intent serviceIntent;
				String serviceAction;
				if (0 == pref.getInt("scs", 0)) 
				{	
					// Notification permission is only demanded when the in-range or out-of-range
					// alarm is checked.
					if ((((CheckBox)findViewById(R.id.alarm_in_cb)).isChecked() || ((CheckBox)findViewById(R.id.alarm_out_cb)).isChecked())
						 && !checkNotificationPermission()) return;
					
					// warn when battery saver is on
					PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
			    	// Battery saver only triggers a warning dialog; the start sequence carries on.
			    	if(powerManager.isPowerSaveMode()) // battery saver is on
		        	{
			    		ThemeHelper.showUsageHintDialog
			    		(activity, 
			    		 getString(R.string.text_BatterySaverIsON), getString(R.string.text_BatterySaverShouldBeOFF), new Handler.Callback() 
			    		 {
			    			 @Override 
			    			 public boolean handleMessage(Message msg)
			    			 {
			    				 return false;
			    			 }
			    		 }
			            );
		        	}
				    
				    // warn when location is off; from Android 9 it must be on
				    try
				    {				
						// If the GPS provider is off, a hint is shown. Below API 28 it is only a
						// warning and the start continues; from API 28 the press ends here. An
						// arg1 of 1 from the dialog opens the location settings. Any exception in
						// this check is swallowed and the start continues.
						LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);					
						boolean enabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					
						if (!enabled)   	 
				        {   
							String msg = getString(R.string.text_LocationShouldBeON); 
				            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				            {
				                msg = getString(R.string.text_LocationMustBeON);
				            }
				            					            
				        	ThemeHelper.showUsageHintDialog(activity, getString(R.string.text_Location), msg, new Handler.Callback() 
				        	{
				        		@Override 
				        		public boolean handleMessage(Message msg)
				        		{
				        			if (msg!=null && msg.arg1 == 1) 
				        			{
				        				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				        				startActivityForResult(intent, 12343);
				        			}
				        			return false;
				        		}
				        	});		
			        		
				            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				            {
								return;
				            }
			        	}
				    }
				    catch(Exception ee2)
				    {
				    }
				    
					// background location must be allowed for Android 10 and higher
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
					{	
						// From API 29, using GPS without background location permission shows a
						// hint and stops. A non-zero arg1 from the hint opens this app's details
						// screen so the user can grant it.
						if (((CheckBox)findViewById(R.id.useGps_cb)).isChecked() && null != locationTracker
							&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED 
						   )
						{
							ThemeHelper.showLocationUsageHintDialog(activity, new Handler.Callback() 
							{
								@Override 
								public boolean handleMessage(Message msg) 
								{
									if (msg.arg1==0) return false;
									
									Intent intent = new Intent();
									intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
									intent.setData(uri);
									startActivity(intent);
									return false;
								}
							});						
							return; 
						}
					}
					 
					// check if write settings permission is granted
					if (!android.provider.Settings.System.canWrite(getApplicationContext())) 
					{
						Intent intent = new Intent(
						    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri
						    .parse("package:" + getPackageName()));
						startActivity(intent);
						return;
					}
					// end of check if write settings on!
					 
					BatteryOptimiser bo = new BatteryOptimiser();
					
					// While the battery optimiser is on for the app, a dialog is shown and this
					// press ends. Closing the dialog asks BatteryOptimiser to request the
					// exemption.
					if (!bo.isOptimiserDisabled(activity)) 
					{
						ThemeHelper.showUsageHintDialog(activity, activity.getString(R.string.text_batteryOptimiserOFFrequired4app), 
								null , new Handler.Callback() 
						{
							@Override
							public boolean handleMessage(Message msg)
							{
								bo.requestDisable(activity);
								return false;
							}
						});
						
						return;
					}
					
					// From API 29, Wi-Fi must already be on; otherwise a hint is shown and this
					// press ends.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
					{
						WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						if (false == wifi.isWifiEnabled()) 
						{
							ThemeHelper.showUsageHintDialog(activity, activity.getString(R.string.text_turnOnWiFi), null, new Handler.Callback() 
				        	{
				        		@Override 
				        		public boolean handleMessage(Message msg)
				        		{
				        			return false;
				        		}
				        	}); 
				        	
							return;
						}
					}

					// With GPS checked and the provider off, the tracker is started without
					// updates and the press ends before the service starts. With the provider on,
					// updates start too.
					if (((CheckBox)findViewById(R.id.useGps_cb)).isChecked() && null != locationTracker)
					{
						boolean gpsEnabled = false;
						try
						{
						LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);					
						gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						} catch (Exception e) {}
						if (gpsEnabled == false)
						{
							locationTracker.start(activity);
							return;
						}
						
						locationTracker.start(activity);
						locationTracker.startUpdates();
					}
					 
			        // The alarm manager is needed both for the exact-alarm permission check and
			        // for scheduling AlarmReceiver below.
			        AlarmManager alarmManager = (AlarmManager)activity.getApplicationContext().getSystemService(ALARM_SERVICE);
			        
			        // From API 31, exact alarms need user permission. Without it the settings
			        // screen is opened and the press ends.
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 
			        {
						if (!alarmManager.canScheduleExactAlarms()) 
						{
						     Intent targetIntent = new Intent();
						     targetIntent.setAction(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
						     targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						     Uri uri = Uri.parse("package:" + getPackageName());
						     targetIntent.setData(uri);
						     startActivity(targetIntent);
						     return;
						}
			        }
					 
					((ImageButton)findViewById(R.id.startstop_btn)).setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterStateONbtnIco));
					findViewById(R.id.startstop_btn).startAnimation(blinkAnimation); 
					
					// set all peers out of range now
					clearFoundFlags();
							
					// Start P2PBgService2
					SharedPreferences.Editor editor = pref.edit();
					// "scs" and "sfnc" are committed synchronously, so they are on disk before the
					// alarm can fire.
					editor.putInt("scs", 1); //1 if service was started
					editor.commit();
					editor.putInt("sfnc", 0);
					editor.commit();
							
					// The alarm is set 5 seconds from now; a press at 12:00:00 schedules
					// AlarmReceiver for 12:00:05.
					Calendar cal = Calendar.getInstance();
			        cal.add(Calendar.SECOND, 5);
			        
			        Intent intent = new Intent(activity, AlarmReceiver.class);
			        // FLAG_CANCEL_CURRENT replaces any earlier pending broadcast with request code
			        // 0 for AlarmReceiver, so repeated starts leave one pending alarm.
			        // FLAG_IMMUTABLE is required for pending intents on recent API levels.
			        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 
			        		                            PendingIntent.FLAG_CANCEL_CURRENT
			        		                            | PendingIntent.FLAG_IMMUTABLE 
			        		                            );

			        // Exact and allowed while idle, so it fires on time even in doze.
			        androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			        
			        // From API 34, if full-screen intents are not allowed, their settings screen
			        // opens and the press ends. At that point "scs" is already 1 and the alarm is
			        // scheduled; only the start intent to P2PBgService2 is skipped.
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE )
			        {
			           if (!((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).canUseFullScreenIntent())
			           {
			              Intent fullScreenIntent = new Intent();
			              fullScreenIntent.setAction(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
			              fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			              fullScreenIntent.setData(Uri.parse("package:"+getPackageName()));
			              startActivity(fullScreenIntent);
			              return;
			           }		        
			        }
			        
			        serviceIntent = new Intent(activity, P2PBgService2.class);
			        serviceAction = "P2PBgSrvc2:start";
				} 
				else // stop P2PBgService2
				{
				   // Location updates are stopped first, so the tracker stops reporting before the
				   // service is told to stop.
				   if (locationTracker!=null) locationTracker.stopUpdates(); 
				    			
			       ((ImageButton)findViewById(R.id.startstop_btn)).setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterStateOFFbtnIco));
				   findViewById(R.id.startstop_btn).clearAnimation();

				   // Stop P2PBgService2
				   SharedPreferences.Editor editor = pref.edit();
				   editor.putInt("scs", 0); //0 if service was stoped
				   editor.commit(); 
					    
				   Intent i = new Intent(activity, P2PBgService2.class);
				   i.setAction("P2PBgSrvc2:stop");
				   // The stop action is sent as a foreground-service start, so it is accepted even
				   // when the service is not in the foreground.
				   ContextCompat.startForegroundService(activity, i); 
				   
				   serviceIntent = new Intent(activity, ServiceBeep.class);
				   serviceAction = "BCL";
				} 
				
				// Sends the action chosen by the branch: the start action to P2PBgService2, or
				// "BCL" to ServiceBeep after a stop.
				serviceIntent.setAction(serviceAction);
				ContextCompat.startForegroundService(activity, serviceIntent); 
					    
				// Runs after both branches, so every press also silences the alert sound.
				stopAlertSound();
						
				// Pushes the freshly built widget views to every instance of the widget provider.
				ComponentName thisWidget = new ComponentName(activity, MyAppWidgetProvider.class);  		
				appWidgetManager.updateAppWidget(thisWidget, views);	
			}
		});
	
		findViewById(R.id.cfg_audio1_btn).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Intent config = new Intent(activity, ConfigAct.class);
				startActivity(config);
			}
		}); 	
		
		findViewById(R.id.cfg_audio2_btn).setOnClickListener(new View.OnClickListener() 
		{			
			@Override 
			public void onClick(View v) 
			{
				Intent config = new Intent(activity, ConfigAct.class);
				startActivity(config);
			}
		}); 	

		// Test-mode shortcuts: the heartbit label simulates a peer coming into range, and the
		// alarm label simulates one leaving. Each posts its work 50 ms later and finishes this
		// activity at once with RESULT_OK. The posted runnable still runs on the main looper after
		// finish and starts the alert activity from the finished activity.
		if (testMode)
		{
			findViewById(R.id.heartbit_lbl).setOnClickListener(new View.OnClickListener()
			{ 
				@Override 
				public void onClick(View v) 
				{			
					new Handler().postDelayed(new Runnable()
					{
			 	       public void run() 
			    	   {	        	   
			    		 // Looks up the test peer by its test MAC and its encrypted test password.
			    		 // A null result means the peer is not stored, and nothing happens.
			    		 ContentValues peerValues = PeerTable.authenticatePeer(activity, activity.getString(R.string.test_peer1_mac), p2p.CipherUtil.encrypt(activity.getString(R.string.test_peer1_pass), activity.getString(R.string.test_peer1_pass)));
			    	        	   
			        	 // the test peer must exist
						 if (peerValues == null) return;
						 		
						 final long dbrecordId = peerValues.getAsLong("_id");
			    	
						 // set found flag! 
						 PeerTable.setFoundFlag(activity, dbrecordId, dbHelper, 1);
										   
						 // open the match alert (P2PMatchAlertAct)
						 final Intent alertIntent = new Intent(activity, P2PMatchAlertAct.class);
						 alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						 alertIntent.putExtra("di", activity.getString(R.string.test_peer1_name));
						 alertIntent.putExtra("pn", activity.getString(R.string.test_peer1_name));
						 // "ir" is 1 here for the in-range case, matching the found flag just
						 // written.
						 alertIntent.putExtra("ir", 1);

						 activity.startActivity(alertIntent); 

					   }
					}, 50);

					Intent newItentResponse = new Intent();
					setResult(RESULT_OK, newItentResponse);
					finish();
				}
			});
					
			findViewById(R.id.alarm_lbl).setOnClickListener(new View.OnClickListener() 
		    { 
			  @Override 
			  public void onClick(View v) 
			  {
				 new Handler().postDelayed(new Runnable() 
				 {
		       		public void run() 
		       		{	        	   
		       			 ContentValues peerValues = PeerTable.authenticatePeer(activity, activity.getString(R.string.test_peer1_mac), p2p.CipherUtil.encrypt(activity.getString(R.string.test_peer1_pass), activity.getString(R.string.test_peer1_pass)));
		       		        	   
		       			// the test peer must exist
		       			if (peerValues == null) return;
		       			final long dbrecordId = peerValues.getAsLong("_id");
		       			     	
		       			// set lost flag!
		       			PeerTable.setFoundFlag(activity, dbrecordId, dbHelper, -1);
		       			
		       			// open the match alert (P2PMatchAlertAct)
						Intent alertIntent = new Intent(activity, P2PMatchAlertAct.class);
						alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						alertIntent.putExtra("di", activity.getString(R.string.test_peer1_name));
						alertIntent.putExtra("pn", activity.getString(R.string.test_peer1_name));
						alertIntent.putExtra("ir", -1);
									
						activity.startActivity(alertIntent);
		       		}
				 }, 50);
		      
			     Intent newItentResponse = new Intent();
			   	 setResult(RESULT_OK, newItentResponse);
			   	 finish();
			   }
			});
	    }
		
		// =============== onClick events for all buttons ===============
		findViewById(R.id.waitlist_hdr_rl).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(activity, PeersMgmtAct.class);
				intent.putExtra("l", "NIC");
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(intent, peerRequestCode);
			}
		}); 
		
		findViewById(R.id.plus_btn).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(activity, PeersMgmtAct.class);
				intent.putExtra("l", "NIC");
				intent.setAction(Intent.ACTION_PICK); 
				startActivityForResult(intent, peerRequestCode);
			}
		});
		
		// The header and the plus button both open EditPOIAct with "pid" as the string "-1", while
		// row clicks pass the POI id as a long.
		findViewById(R.id.poilist_hdr_rl).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(activity, EditPOIAct.class);
				intent.putExtra("pid", "-1");
				intent.setAction(Intent.ACTION_PICK); 
				startActivityForResult(intent, poiRequestCode);
			}
		}); 
		
		findViewById(R.id.plus_POI_btn).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(activity, EditPOIAct.class);
				intent.putExtra("pid", "-1");
				intent.setAction(Intent.ACTION_PICK); 
				startActivityForResult(intent, poiRequestCode);
			}
		});
		
		// Opens the device ID dialog in setup mode. Its OK result is handled under 1224 in
		// onActivityResult.
		findViewById(R.id.this_dev_btn).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
			    Intent intent = new Intent(activity, DevIDdlgAct.class);
			    intent.putExtra("md", DevIDdlgAct.MODE_SETUP);
			    intent.setAction(Intent.ACTION_PICK); 
				startActivityForResult(intent, 1224);
			}
		});
		
		findViewById(R.id.paid_info_btn).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(activity, PurchaseProdAct.class); 
	    		startActivity(intent);   
			}
		});
		
		// If showing the version throws, the store button is also left without a listener, since
		// both are in the same try.
		try
		{
			final AppVersionInfo avi = new AppVersionInfo();
			avi.showVersion(getApplicationContext(), ((TextView)findViewById(R.id.appVersion_tv)));
			findViewById(R.id.appStore_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					avi.openStore(activity, "", false);
				}
			});
		} catch (Exception e) { /* do not display version */ }
		
		findViewById(R.id.pp_btn_iv).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Opens the URL from the pp_url_text resource. NEW_TASK and REORDER_TO_FRONT bring
				// an existing viewer task forward when there is one.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse ( getString(R.string.pp_url_text) ) );
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);        
			}
		});
		
		// define peer list view elements (txt and icon)
		poiParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		poiParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH), 1, 
						   activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH), 1); 

		iconParams   = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		iconParams.setMargins(0, 0, 0, 0); 
		iconParams.gravity = Gravity.CENTER_VERTICAL;
		
		// The peer icon is 80% of plusIcon_size, truncated to whole pixels. For example, a 45 px
		// size gives 36 px square.
		plusIconParams   = new LinearLayout.LayoutParams(
				                               (int)(activity.getResources().getDimensionPixelSize(R.dimen.plusIcon_size) * 0.8), 
				                               (int)(activity.getResources().getDimensionPixelSize(R.dimen.plusIcon_size) * 0.8)); 
		plusIconParams.setMargins(0, 0, 0, 0); 
		plusIconParams.gravity = Gravity.CENTER_VERTICAL;
		
		// The name fills the rest of the row width after the icon.
		peerTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		peerTextParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH),
								  activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV), 
		                          activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH), 
		                          activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV)); 
		peerTextParams.gravity = Gravity.CENTER_VERTICAL;

		// refresh the peer list when the broadcast arrives
		waitlistReceiver = new WaitlistRefreshReceiver();
		IntentFilter waitlistFilter = new IntentFilter("gmin.app.justarived.BROADCAST");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(waitlistReceiver, waitlistFilter); 
    }
    
    /**
     * Inner class, so it calls refreshPeerList on the activity that registered it.
     */
    private class WaitlistRefreshReceiver extends BroadcastReceiver 
    {
    	@Override
    	public void onReceive(android.content.Context context, Intent intent) 
    	{
        	refreshPeerList();
    	}
	}
		
	/**
	 * Undoes what onCreate set up: removes the local receiver, destroys any ad view and closes the
	 * database helper.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(waitlistReceiver);
		
		if (null != adView) adView.destroy();
		
		if (dbHelper!=null) dbHelper.close();
	}
	
	/**
	 * Back finishes without setting a result, so a caller that used startActivityForResult
	 * receives RESULT_CANCELED. Returning true marks the key as handled; every other key goes to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
	    switch (keyCode) 
	    {
		    case KeyEvent.KEYCODE_BACK: 
		    	finish();
		    	
		    break;

	        default:
	            return super.onKeyDown(keyCode, event);
	    }

	    return true;
	}
	
	@Override 
	protected void onPause() 
	{
		// The ad view is paused before the superclass pause, while the activity is still fully
		// active.
		if (null != adView) adView.pause();

		super.onPause();
	}
	
	/**
	 * PermissionHelper handles the result first, and a return of 0 ends here. Otherwise, for
	 * request code 3894 on API 33 and later, the app notification settings screen opens.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		Handler hh = new Handler();
		
 		if (PermissionHelper.onPermissionResult(this, hh, requestCode, permissions, grantResults) == 0) return;
		
		if (requestCode == 3894 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
		{
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
			startActivityForResult(intent, 9999);
		}
	}
	
	@Override
	protected void onResume() 
	{
	  super.onResume();
	  // The ad view is resumed after the superclass resume, mirroring onPause.
	  if (null != adView) adView.resume();
	}
	 	
	/**
	 * Returns true only when notifications can be posted. From API 33, if PermissionHelper issues
	 * a request for permission set 6, it returns false and the user's answer arrives in
	 * onRequestPermissionsResult. If notifications are disabled, it opens the app notification
	 * settings and returns false. Both false paths hide the progress overlay; a missing view is
	 * ignored.
	 */
	private boolean checkNotificationPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if (true == PermissionHelper.requestPermissions(activity, 6, false))
			{
				 try { findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE); } catch(Exception eee) {}
				 return false;
			}
		}
		
		if ( !androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled() )
		{
			try { findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE); } catch(Exception eee) {}
			
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
			startActivityForResult(intent, 9999);	
			
			return false;
		}
		
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() 
	{
	    super.onStart();

	    if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ) 
	    {
	    	// From API 29, if a permission of set 11 is missing (checked quietly, nothing is requested
	    	// here), the hint opens, and returning skips the beep, config load and list refreshes
	    	// until the next onStart.

	    	if (true == PermissionHelper.requestPermissions(activity, 11, true))
	    	{
				// arg1 of 1 requests permission set 12 through PermissionHelper. Any other value
				// opens this app's details screen.
				ThemeHelper.showLocationUsageHintDialog(activity, new Handler.Callback() 
				{
					@Override 
					public boolean handleMessage(Message msg)
					{
						if (msg.arg1==1)
						{
							PermissionHelper.requestPermissions(activity, 12, false);
						}
						else // show app status settings screen
						{
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}
						return false;
					}
				});	 
				return;
	    	}
	    }
	    
	    // Any alert sound still playing is stopped each time the screen becomes visible.
	    stopAlertSound();
	    
	  	// The ad container's visibility here depends only on the trial state.
	  	if (!TrialPeriod.isTrialExpired(activity)) findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
		else findViewById(R.id.adViewContainer).setVisibility(View.GONE);
	    
	    // get device name app configuration DB
	    ContentValues aConf = ConfigDatabase.readConfig(activity);
	    // The config key name is trimmed before the lookup, so stray spaces in the resource string
	    // do not break it.
	    String devIdStr = aConf.getAsString(activity.getString(R.string.appCfg_thisDevName).trim());
	    
	    // if device name was not yet defined in DB then show dialog
	    if (devIdStr.length()<4)
	    {
	    	Intent intent = new Intent(activity, DevIDdlgAct.class);
	    	intent.putExtra("md", DevIDdlgAct.MODE_SETUP);
	    	intent.setAction(Intent.ACTION_PICK); 
	    	startActivityForResult(intent, 1224);
	    }
	    else if (!testMode) 
	    {
	    	//set device name to label
	    	((TextView)findViewById(R.id.my_id_tv)).setText(devIdStr);
	    }
	    
	    // In test mode the GPS box is always checked. Otherwise it is checked only when the stored
	    // value parses to exactly 1.
	    if (!testMode && Integer.parseInt(ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_useGPS))) != 1)
	    {
	    	((CheckBox)findViewById(R.id.useGps_cb)).setChecked(false);
	    }
	    else
		{
	    	((CheckBox)findViewById(R.id.useGps_cb)).setChecked(true);
		}
	    
	    //heartbit mode
	    if (aConf.getAsInteger(getString(R.string.appCfg_heartAudioEnabled)) == 1)	((CheckBox)findViewById(R.id.heartbit_cb)).setChecked(true);
	    else ((CheckBox)findViewById(R.id.heartbit_cb)).setChecked(false);
	    
	    ((CheckBox)findViewById(R.id.heartbit_cb)).setOnCheckedChangeListener(null);   
	    ((CheckBox)findViewById(R.id.heartbit_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	    {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
        	   	ContentValues cv = new ContentValues();
        	   	// Stores 1 or 0 in the config table row whose name column equals the heartbit key.
        	   	cv.put(getResources().getString(R.string.tc_cfg_param_value), isChecked==true?1:0);
   	 	
        	   	String selectString = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
        	   	String[] selectionArgs = {getResources().getString(R.string.appCfg_heartAudioEnabled)};
        	   	SQLiteDatabase dbss = dbHelper.getReadableDatabase();
           		dbss.update(activity.getString(R.string.db_tbl_config), cv, selectString, selectionArgs);
            }
       });
	    // end of heartbit mode
	    
	    // sound mode
	    if (aConf.getAsInteger(getString(R.string.appCfg_alertAudioEnabled)) == 1)	((CheckBox)findViewById(R.id.alarm_cb)).setChecked(true);
	    else ((CheckBox)findViewById(R.id.alarm_cb)).setChecked(false);
	    
	    ((CheckBox)findViewById(R.id.alarm_cb)).setOnCheckedChangeListener(null);   
	    ((CheckBox)findViewById(R.id.alarm_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	    {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
          {
      	   	ContentValues cv = new ContentValues();
      	   	cv.put(getResources().getString(R.string.tc_cfg_param_value), isChecked==true?1:0);
 	 	
      	   	String selectString = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
      	   	String[] selectionArgs = {getResources().getString(R.string.appCfg_alertAudioEnabled)};
      	   	SQLiteDatabase dbss = dbHelper.getReadableDatabase();
         	dbss.update(activity.getString(R.string.db_tbl_config), cv, selectString, selectionArgs);
          }
        });
	    // end of sound mode
	    
	    // notify when in range
	    if (aConf.getAsInteger(getString(R.string.appCfg_alertInRange)) == 1)	((CheckBox)findViewById(R.id.alarm_in_cb)).setChecked(true);
	    else ((CheckBox)findViewById(R.id.alarm_in_cb)).setChecked(false);
	    
	    ((CheckBox)findViewById(R.id.alarm_in_cb)).setOnCheckedChangeListener(null);   
	    ((CheckBox)findViewById(R.id.alarm_in_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	    {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
          {
        	  // Checking the in-range alarm first requires notification permission; if that check
        	  // fails, nothing is stored. Unchecking always stores 0.
        	  if (true == isChecked && !checkNotificationPermission()) return;
        	 
      	   	  ContentValues cv = new ContentValues();
      	   	  cv.put(getResources().getString(R.string.tc_cfg_param_value), isChecked==true?1:0);
 	 	
      	   	  String selectString = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
      	   	  String[] selectionArgs = {getResources().getString(R.string.appCfg_alertInRange)};
      	   	  SQLiteDatabase dbss = dbHelper.getReadableDatabase();
         	  dbss.update(activity.getString(R.string.db_tbl_config), cv, selectString, selectionArgs);
          }
        });
	    // end of in range
	    
	    //out of range
	    if (aConf.getAsInteger(getString(R.string.appCfg_alertOutOfRange)) == 1)	((CheckBox)findViewById(R.id.alarm_out_cb)).setChecked(true);
	    else ((CheckBox)findViewById(R.id.alarm_out_cb)).setChecked(false);
	    
	    ((CheckBox)findViewById(R.id.alarm_out_cb)).setOnCheckedChangeListener(null);   
	    ((CheckBox)findViewById(R.id.alarm_out_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	    {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
          {
        	  // Same rule as the in-range box: turning it on needs notification permission before
        	  // the config row is updated.
        	  if (true == isChecked && !checkNotificationPermission()) return;
        	  
      	   	  ContentValues cv = new ContentValues();
      	   	  cv.put(getResources().getString(R.string.tc_cfg_param_value), isChecked==true?1:0);
 	 	
      	   	  String selectString = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
      	   	  String[] selectionArgs = {getResources().getString(R.string.appCfg_alertOutOfRange)};
      	   	  SQLiteDatabase dbss = dbHelper.getReadableDatabase();
         	  dbss.update(activity.getString(R.string.db_tbl_config), cv, selectString, selectionArgs);
          }
        });
	    // end out of range
	    
	    SharedPreferences pref = getSharedPreferences("japf", MODE_PRIVATE);  
	    // Defaults to 1, so the lock-screen box starts checked when the preference was never
	    // written.
	    int lockScreenNotyf = pref.getInt(getString(R.string.appShPref_lockScreenNotyfication), 1);
	    if (lockScreenNotyf == 1)	((CheckBox)findViewById(R.id.lockscreen_alert_cb)).setChecked(true);
	    else ((CheckBox)findViewById(R.id.lockscreen_alert_cb)).setChecked(false);
	    
	    ((CheckBox)findViewById(R.id.lockscreen_alert_cb)).setOnCheckedChangeListener(null);   
	    ((CheckBox)findViewById(R.id.lockscreen_alert_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	    {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
          {
      	   	  SharedPreferences pref = getSharedPreferences("japf", MODE_PRIVATE);
      	   	  SharedPreferences.Editor editor = pref.edit();
      	   	  // This preference is kept in SharedPreferences, not the config table, and is
      	   	  // committed synchronously.
      	   	  editor.putInt(getString(R.string.appShPref_lockScreenNotyfication), isChecked==true?1:0); 
      	   	  editor.commit();
          }
        });
	    // end lock screen notifications
	    
	    // if alarm service is running then set proper icon
		if (pref.getInt("scs", 0) == 1) 
		{	
			((ImageButton)findViewById(R.id.startstop_btn)).setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterStateONbtnIco)); 
			findViewById(R.id.startstop_btn).startAnimation(blinkAnimation); 
		} 
		else 
		{	
			((ImageButton)findViewById(R.id.startstop_btn)).setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterStateOFFbtnIco));
			findViewById(R.id.startstop_btn).clearAnimation();
		}
		
		// Test mode stops the blink. The launch extra "rst" of 1 still shows the ON icon.
		if (testMode) 
		{
			findViewById(R.id.startstop_btn).clearAnimation();
			if (getIntent() != null && getIntent().getIntExtra("rst",0)==1)	((ImageButton)findViewById(R.id.startstop_btn)).setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.actFotterStateONbtnIco));
		}
		
	    // Both lists are rebuilt on every start, so edits made in other activities show up when
	    // the user returns.
	    refreshPeerList();
	    refreshPoiList();
	} 
	
	/**
	 * Rebuilds the waitlist with one row per selected peer. A found flag of 0 shows a gray icon, 1
	 * shows green with textColor_d4, and -1 shows red with textColor_d1. Any other value leaves
	 * the icon empty with white text.
	 */
	private void refreshPeerList()
	{
		((LinearLayout)findViewById(R.id.waitlist_ll)).removeAllViews();
		
		final ArrayList<PeerRecord> list = PeerTable.getAllPeers(activity, dbHelper);
		if (list == null) return; 
		for (final PeerRecord prec: list)
		{
			final long peerId = prec.getPeerId(); 
			
			ViewGroup vg = new LinearLayout(activity); 
			PeerImageView iview = new PeerImageView(activity, peerId);
			
			// Unselected peers get no row, so clearFoundFlags never touches them either.
			if (prec.getValues().getAsInteger(activity.getString(R.string.tc_peer_selected_flag))==0) continue; // peer not selected
			
			// text color
			int color = ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor);
						
			if (prec.getValues().getAsInteger(activity.getString(R.string.tc_peer_found_flag))==0)
			{
				iview.setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.ic_rdr_gray));
				color = ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor);
			}
			// in range
			else if (prec.getValues().getAsInteger(activity.getString(R.string.tc_peer_found_flag))==1)
			{
				iview.setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.ic_rdr_green));
				color = ThemeHelper.getThemeColor(activity, R.attr.textColor_d4);
			}
			// out of range
			else if (prec.getValues().getAsInteger(activity.getString(R.string.tc_peer_found_flag))==-1)
			{
			    iview.setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.ic_rdr_red));
			    color = ThemeHelper.getThemeColor(activity, R.attr.textColor_d1);
			}
			
			TextView peerName_tv = new TextView(activity);
			ThemeHelper.applyTextAppearance(activity, peerName_tv, R.style.dataForm_labelStyle);
			peerName_tv.setTextColor(color);
			peerName_tv.setText(prec.getValues().getAsString(activity.getString(R.string.tc_peer_name)));
			peerName_tv.setMaxLines(1);
			peerName_tv.setEllipsize(TextUtils.TruncateAt.END);
			peerName_tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); 
	     	peerName_tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
	     		activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
	     	peerName_tv.setClickable(true);
	     	peerName_tv.setBackgroundResource(R.drawable.td_row_selector); // list selector
	     	// Opens EditPeerAct for this peer with its id as extra "pi". An OK result comes back
	     	// through peerRequestCode and rebuilds the list.
	     	peerName_tv.setOnClickListener(new View.OnClickListener( ) 
		    {
	    		public void onClick(View v)
	    		{
	    			final Intent edit = new Intent(activity, EditPeerAct.class);
	    			edit.putExtra("pi", peerId);
	    			edit.setAction(Intent.ACTION_PICK); 
	    			startActivityForResult(edit, peerRequestCode);
	    		}
		     });
			
			// Icon then name. clearFoundFlags relies on this order and shape when it walks the
			// rows.
			vg.addView(iview, plusIconParams);
			vg.addView(peerName_tv, peerTextParams);
			
			((LinearLayout)findViewById(R.id.waitlist_ll)).addView(vg);
		}
		
		findViewById(R.id.waitlist_ll).invalidate();
	}
	
	final void logConsentError(Activity activity, final String message)
	{
	}
	
	/**
	 * The form is shown only when consentInfo.isConsentFormAvailable() returns true. On failure,
	 * only INTERNET_ERROR is passed to logConsentError.
	 */
	private void loadConsent(Activity activity)
	{
		// Marked requested before the asynchronous update, so the state is set by the time any
		// callback runs.
		consentState = consentRequested;
		
		// Requests are tagged as not under the age of consent.
		ConsentRequestParameters consentRequest = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
		
		// Stored in the field because ConsentLoadListener and ConsentFormDismissListener read the
		// status from it later.
		consentInfo = UserMessagingPlatform.getConsentInformation(activity);
		consentInfo.requestConsentInfoUpdate(activity, consentRequest, 
		
		new ConsentInformation.OnConsentInfoUpdateSuccessListener() 
		{
			@Override
		    public void onConsentInfoUpdateSuccess()
		    {
				// The form is loaded only if the update succeeded and a form is available.
				// Otherwise nothing further happens in this flow.
				if (consentInfo.isConsentFormAvailable())
				{
					showConsentForm(activity);
				}
		    }
		}, 
		new ConsentInformation.OnConsentInfoUpdateFailureListener() 
		{
			@Override
			public void onConsentInfoUpdateFailure(final FormError consentError)
			{
				if (consentError.getErrorCode() == FormError.ErrorCode.INTERNET_ERROR)
				{
					logConsentError(activity, "onConsentInfoUpdateFailure()"+" INTERNET_ERROR");
				}
			}
		});
	}
	
	/**
	 * Each call loads a new form. ConsentLoadListener decides whether to show it, and
	 * ConsentFormDismissListener calls back here after a dismissal, so the form keeps reappearing
	 * until those listeners stop. Load failures are ignored.
	 */
	public void showConsentForm(Activity activity)     
	{
		UserMessagingPlatform.loadConsentForm(activity, new ConsentLoadListener(this, activity), new UserMessagingPlatform.OnConsentFormLoadFailureListener() 
		{
			@Override
			public void onConsentFormLoadFailure(FormError consentError) 
			{
			}
		});
	}

	/**
	 * An image view that carries the database id of the peer or POI it shows, so row code can
	 * update the record behind a view.
	 */
	@SuppressLint("AppCompatCustomView")
	class PeerImageView extends ImageView 
	{
		private long peerId;

		public PeerImageView(Context context, long peerId) 
		{
			super(context);
			this.peerId = peerId;
		}
		
		public long getPeerId()
		{
			return peerId;
		}
	}
    
}

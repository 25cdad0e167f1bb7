/*
 * Lets the user add, edit or delete one stored peer, identified by a device id plus a name,
 * password and description. The "pi" extra picks the row to edit, and -1 means a new peer. onStart
 * fills the form once, either from the SMS extras or from the database through loadPeer. The scan
 * button makes PeerScanReceiver collect the device ids that are broadcast during scanTimeoutMs.
 * After that, a picker offers those ids and macCallback copies the chosen id into the device id
 * field. OK validates the form, then inserts or updates the row and finishes with RESULT_OK.
 */
package gmin.app.personalradar.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;

import ui.EmailSmsPopup;

import app.db.ConfigDatabase;
import app.db.DialogHelper;
import app.db.PeerDbHelper;
import app.db.PeerPickerDialog;
import app.db.PeerTable;
import app.db.PermissionHelper;
import app.db.ThemeHelper;
import app.db.TrialPeriod;

public class EditPeerAct extends Activity {

	private AdView adView;
    
    private boolean finishing = false; 
  
    private String smsText;
    private String deviceId;
    // set once the form has been filled, so returning to this screen keeps the user's edits
    private boolean formFilled = false;
    /**
     * Shared by the delayed timeout runnable and the updater thread, and either of them may
     * dismiss it once the scan ends.
     */
    PopupWindow progressPopup;
	
	private Activity activity = this;
	ConfigDatabase configDb = null;
	PeerDbHelper peerStore = null;
	
	ContentValues pendingValues = null;
	/**
	 * Static, so it holds the thread of the most recent scan started by any instance, and each
	 * startScan overwrites it.
	 */
	private static Thread scanThread;  
	/**
	 * Set to the current time at each scan start, and -1 before the first scan.
	 */
	private long scanStartTime = -1;
	/**
	 * Scan length in ms, and also the divisor for the progress bar: 7500 ms elapsed gives
	 * 7500*100/15000 = 50.
	 */
	private final int scanTimeoutMs = 15000;
	/**
	 * Filled by PeerScanReceiver without duplicates, cleared at the start of each scan and handed
	 * to the device picker when the timeout fires.
	 */
	ArrayList<String> foundDevices = new ArrayList<String>();		// device ids received while scanning
	
    /**
     * Created on the main thread, so runnables posted from the scan thread run on the UI thread,
     * where the views can be changed.
     */
    private Handler uiHandler = new Handler();;
  	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);  
    }
    
   @Override
    public void onConfigurationChanged(Configuration newConfig) {
      
      super.onConfigurationChanged(newConfig);
    }

	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		
		ThemeHelper.applyUiTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_peer_act);
		    	    
	    configDb = new ConfigDatabase(getApplicationContext());
	    peerStore = new PeerDbHelper(activity);
	    
	    // These two extras prefill the form only when both are longer than 4 characters (see
	    // onStart).
	    smsText = getIntent().getStringExtra("stn");			// optional sms text
	    deviceId = getIntent().getStringExtra("rdid");		// optional deviceId
		
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {			
	      public void onClick(View v) {
	    	  
	    	  handleButton(v.getId());
	    	  
	      }
	    });
		
		// The delete button is shown only when an existing row is being edited.
		if (getIntent() != null && getIntent().getLongExtra("pi", -1) == -1) {	//peer index, -1 for new
			findViewById(R.id.del_btn).setVisibility(View.GONE);
		} else {			
			findViewById(R.id.del_btn).setVisibility(View.VISIBLE);
		
			findViewById(R.id.del_btn).setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
    	  
					// The confirm dialog reports its answer through DeleteConfirmHandler, which deletes
					// only on the OK answer.
					DeleteConfirmHandler deleteCallback = new DeleteConfirmHandler();
    	  
					// The dialog answers asynchronously through deleteCallback, so nothing is
					// deleted here.
					DialogHelper.showConfirmDialog(v, "?", deleteCallback, false); 
    	  
				}
			});
		}
		
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Cancel returns an empty result intent and changes no stored data.
				setResult(RESULT_CANCELED, new Intent()); 
				finish();			
			}
		});
	    
		findViewById(R.id.scan_btn).setOnClickListener(new View.OnClickListener() {        
			public void onClick(View v) {
	            
				startScan();
			}
        });		
		
		 // Registered here and unregistered in onDestroy, so scan results are collected for the
		 // whole life of the activity and not only during a scan.
		 peerReceiver = new PeerScanReceiver();
	     IntentFilter filter = new IntentFilter("gmin.app.justarived.BROADCAST");
	     LocalBroadcastManager.getInstance(this).registerReceiver(peerReceiver, filter);
	    
	}
 	
	class DeleteConfirmHandler implements Handler.Callback {
		public boolean handleMessage(Message msg) {

			// arg1 carries the id of the dialog button that was pressed, and any answer other than
			// OK is ignored.
			if (msg.arg1 == R.id.ok_btn) {
				
				 long pi = activity.getIntent().getLongExtra("pi", -1);	//peer index, -1 for new
					
				 if (pi != -1) {
					PeerTable.deletePeer(pi, activity, peerStore);
				 	 setResult(RESULT_OK);
					 finish();
				 }
				
			}
			// Returning false lets the Handler go on to its own handleMessage after this callback.
			return false;
		}
	}

	/**
	 * Reads the "pi" row index again from the intent, so the same index drives delete, update and
	 * insert. Column keys come from string resources and must match those that PeerTable and
	 * loadPeer use.
	 */
	private void handleButton(int buttonId) {

		long pi = activity.getIntent().getLongExtra("pi", -1);	//peer index, -1 for new
		
        ContentValues values = new ContentValues();
        values.clear();

        if (buttonId == R.id.del_btn && pi != -1) {
            PeerTable.deletePeer(pi, activity, peerStore);
        	setResult(RESULT_OK, new Intent());
        	finish();	
            return;
        }
        
        if (((EditText)findViewById(R.id.mac_et)).getText().toString() == null || 
        					((EditText)findViewById(R.id.mac_et)).getText().toString().isEmpty()) {
        	
            // The field label becomes the prompt by turning its colon into " ?", so a label such
            // as "Name:" is shown as "Name ?". The method then returns without saving.
            String t = activity.getString(R.string.text_DeviceId).replace(":", " ?");
        	ThemeHelper.showMessageDialog(activity, t);
            return;
        }	 
    	values.put(activity.getString(R.string.tc_peer_devid), ((EditText)findViewById(R.id.mac_et)).getText().toString().trim());
        	
        if (((EditText)findViewById(R.id.name_et)).getText().toString() == null || 
        					((EditText)findViewById(R.id.name_et)).getText().toString().isEmpty()) {
        	
            String t = activity.getString(R.string.text_Name).replace(":", " ?");
        	ThemeHelper.showMessageDialog(activity, t);
            return;	
        }
    	values.put(activity.getString(R.string.tc_peer_name), ((EditText)findViewById(R.id.name_et)).getText().toString().trim());
    	// Password and description are optional and are stored even when empty.
    	values.put(activity.getString(R.string.tc_peer_pass), ((EditText)findViewById(R.id.pass_et)).getText().toString().trim());
    	values.put(activity.getString(R.string.tc_peer_desc), ((EditText)findViewById(R.id.desc_et)).getText().toString().trim());

       	// -1 means a new peer, so the row is inserted, and any other index updates that row.
       	if (pi != -1) {
        	PeerTable.updatePeer(pi, values, activity, peerStore);
    	} else {
       		PeerTable.insertPeer(values, activity, peerStore);
    	}
        
       	setResult(RESULT_OK, new Intent());
    	finish();			
	}
	
	/**
	 * Delivered through LocalBroadcastManager on the main thread, so foundDevices is changed on
	 * the same thread that later hands it to the picker.
	 */
	private class PeerScanReceiver extends BroadcastReceiver {	
	
	     @Override
	     public void onReceive(Context context, Intent intent){	
	    	 
	    	 String deviceId = intent.getStringExtra("api");
	    	 if (deviceId != null && !deviceId.isEmpty()) {
		    	 // Ignores a device id that arrives again during the same scan, so each one
		    	 // appears once in the picker.
		    	 if (!foundDevices.contains(deviceId)) {
			    	 foundDevices.add(deviceId);
		    	 }
	    	 }
	     }
	}
	
	 @Override
	 protected void onStart() {
	
	    super.onStart();
	
	    // The ad container is visible only while the trial period has not expired.
	    if (!TrialPeriod.isTrialExpired(activity)) {
		     findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
		 } else {
		     findViewById(R.id.adViewContainer).setVisibility(View.GONE);
		 }  
	
	    // After the first onStart the form is left alone, so returning from the picker, the
	    // settings screens or another app keeps the user's edits.
	    if (formFilled) {
	    	// filled on the first start only
	    } else if (smsText != null && smsText.length() > 4 && 
	    			deviceId != null && deviceId.length() > 4) {
	    	
	    	((EditText)findViewById(R.id.mac_et)).setText(deviceId);	
	    	
	    	// indexOf > 0 means a slash after the first character. For example, "abc/123" gives
	    	// the name "abc", while a leading slash or no slash leaves the name empty.
	    	if (deviceId.indexOf("/") > 0) {
	    	
	    		((EditText)findViewById(R.id.name_et)).setText(deviceId.substring(0, deviceId.indexOf("/")));
	    	}
	    	
	    	((EditText)findViewById(R.id.desc_et)).setText(activity.getString(R.string.text_SMS) + ":  " + smsText);

	    } else {
	    	
	    	// Neither condition holds, so the form is filled from the stored row, which does
	    	// nothing for a new peer.
	    	loadPeer();
	    }
	    formFilled = true;
	}
	
	
	 /**
	  * The first-run block runs only when "scs" is 0. It requests permissions, sets the flag,
	  * schedules AlarmReceiver 5 s ahead and starts the service. Every scan then shows a progress
	  * popup and a once-a-second updater thread, and opens the device picker after
	  * scanTimeoutMs.
	  */
	 private void startScan() {
	     
		 // Drops the ids from any earlier scan so the picker shows only the results of this one.
		 foundDevices.clear();
		 scanStartTime = System.currentTimeMillis();
	     
		 // The "japf" preferences are shared with P2PBgService2, which reads "scs" to choose its
		 // notification.
		 SharedPreferences prefs = getSharedPreferences("japf", Context.MODE_PRIVATE);
	  	
		 if (prefs.getInt("scs", 0) == 0) {
	      
			 PermissionHelper.requestPermissions(activity, 10, false);
			 
			 SharedPreferences.Editor editor = prefs.edit();
			 editor.putInt("scs", 1);
		 
			 editor.putInt("sfnc", 0);
			 // commit writes synchronously, so "scs" is already 1 when the service started below
			 // builds its notification.
			 editor.commit();
	         
			 Calendar cal = Calendar.getInstance();
			 cal.add(Calendar.SECOND, 5);
		              
	         Intent intent2 = new Intent(activity, AlarmReceiver.class);
	         // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 for
	         // AlarmReceiver before the new one is created.
	         PendingIntent pi2 = PendingIntent.getBroadcast(activity, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE); 
	     
	         AlarmManager am = (AlarmManager)(activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
		     
			 // Android 12+: ask for the exact alarm permission if missing
		     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
		     
		             String action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM;
				     Intent intent = new Intent();
				     intent.setAction(action);
				     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				     intent.setData(Uri.parse("package:" + getPackageName()));
				     // The result comes back to onActivityResult, which only calls super, so the
				     // alarm below is scheduled whatever the user chooses.
				     startActivityForResult(intent, 72345);     
		     } 
		   
	         
			 AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi2);
		   
			 // The "P2PBgSrvc2:start" action makes the service start or resume its worker thread
			 // and its scan beep.
			 Intent service = new Intent(activity, P2PBgService2.class);
			 service.setAction("P2PBgSrvc2:start");
					
			 ContextCompat.startForegroundService(activity, service);
			     
		 }
	          
	     View view =  findViewById(R.id.scan_btn);	// reference view for the progress popup
	     
	     EmailSmsPopup scanPopup = new EmailSmsPopup();   
	     
	     scanPopup.init(activity, R.layout.my_progress_h_dlg);
		  	                       
	     final View progressView = scanPopup.getContentView(); 
	  	 	    	     
	     progressPopup = scanPopup.getPopupWindow();
	     
	     scanPopup.setTitle(getString(R.string.text_scanning));     

	     // Progress bar of the popup, updated from the updater thread through uiHandler.
	     final SeekBar sb = (SeekBar)progressView.findViewById(R.id.progress_sb);
	  
	   // After the scan timeout close the progress popup and show the found devices
		 new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {	
		        	
		        	// Dismisses the popup only while its progress bar is still visible.
		        	if (progressView != null && progressView.findViewById(R.id.progress_sb).getVisibility() == View.VISIBLE) { 
	            
		        		progressPopup.dismiss();
		        	}
		        	// Opens no second picker, and none once the activity is finishing.
		        	if (!PeerPickerDialog.isPickerShown() && !isFinishing()) {
		        		PeerPickerDialog.showDevicePicker(activity, findViewById(R.id.scan_btn), foundDevices, macCallback);		        	  
		        	}
			    }
		    }, scanTimeoutMs);   
		     		
	     // Posts a progress update about once a second until scanTimeoutMs has passed. After that
	     // it dismisses the popup if it is still shown, racing the delayed runnable above for the
	     // same job.
	     scanThread = new Thread(new Runnable() {
		        @Override
		        public void run() {
		     		     
		        	final long startScanMs = System.currentTimeMillis();
	  		    	 
		        	while (System.currentTimeMillis() - startScanMs < scanTimeoutMs && uiHandler != null) {
	  		        	 
		        		uiHandler.post(new Runnable() {
		        			@Override
		        			public void run() {
		        		
		        				// The progress is computed when the runnable runs on the UI
		        				// thread, not when it was posted.
		        				sb.setProgress((int)((System.currentTimeMillis() - startScanMs) * 100 / scanTimeoutMs));
		        			}
		        		});
			  			
		        		try {
		        			Thread.sleep(1000);
		        		} catch (Exception e) {  
		        		
		        		}
	  		        }
		  		     
		  		    if (progressView != null && progressView.findViewById(R.id.progress_sb).isShown() && progressPopup != null) {  
		  		    		     
		  		    	uiHandler.post(new Runnable() {
		  		    		@Override
		  		    		public void run() {
		   	  		        		    
		  		    			progressPopup.dismiss();
		  		    		}
		  		    	});
	  		        }
	  	        }   
	  	    	    	     
	        });

			// The popup is shown before the thread starts, so the first progress update goes to a
			// visible popup.
			scanPopup.show(activity, view, ThemeHelper.getUiTheme(activity));

				 
	    	 scanThread.start();
	             	          
	     }
	 
	 
		/**
		 * msg.obj is the device id chosen in the picker. Returning true marks the message as
		 * handled.
		 */
		Handler.Callback macCallback = new Handler.Callback() {
	    		 
			public boolean handleMessage(Message msg) {
	    			
				String t = (String)msg.obj;
				
				((EditText)findViewById(R.id.mac_et)).setText(t);
	    		
				return true;
			}
		};

		
		 /**
		  * A null row from PeerTable leaves every field empty.
		  */
		 private void loadPeer() {
			 
		      if (activity.getIntent().getLongExtra("pi", -1) != -1) {		// rowId != -1  
		 
		    	  ContentValues values = PeerTable.getPeer(activity.getIntent().getLongExtra("pi", -1), activity, peerStore);
		 
		    	  if (values != null) {
				
		    		  ((EditText)findViewById(R.id.mac_et)).setText(values.getAsString(activity.getString(R.string.tc_peer_devid)));
		    		  ((EditText)findViewById(R.id.name_et)).setText(values.getAsString(activity.getString(R.string.tc_peer_name)));
		    		  ((EditText)findViewById(R.id.pass_et)).setText(values.getAsString(activity.getString(R.string.tc_peer_pass)));
		    		  ((EditText)findViewById(R.id.desc_et)).setText(values.getAsString(activity.getString(R.string.tc_peer_desc)));
		     	  }
		      }
		 }  
	   
	@Override
	protected void onResume() {
	    
	    super.onResume();

	    if (adView != null) {
	    	adView.resume();
	    } 
	}

	@Override
	protected void onPause() {
	    
	   if (adView != null) {
		    	adView.pause();
	   } 	    
	   super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    
	    super.onDestroy();

	    if (adView != null) {
	    	adView.destroy();
	    }
 
	    // The database helper opened in onCreate is closed here.
	    if (peerStore != null) {
	    	peerStore.close();
	    }
	    
		// Matches the registerReceiver call in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(peerReceiver);  
	}
	
	 private PeerScanReceiver peerReceiver;
	 
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	 	
		 // Permission results, including those for request code 10 from startScan, are passed on
		 // with uiHandler for any follow-up work.
		 PermissionHelper.onPermissionResult(activity, uiHandler, requestCode, permissions, grantResults);
	 }
}

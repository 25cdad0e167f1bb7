/*
 * Dialog-styled alert shown when a peer's range state changes. onStart shows the peer name, the
 * current time and a green or red radar image chosen by the "ir" extra. Both buttons stop the
 * beep, which ServiceBeep plays, by sending it "BCL". The start button also brings ScanListAct to
 * the front with the alert fields. onDestroy stops the beep again, so every way of closing the
 * alert silences it.
 */
package gmin.app.personalradar.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

import app.db.ThemeHelper;

public class P2PMatchAlertAct extends Activity {

	Activity activity = this;	
	
	private long alertId = -1;

	Handler handler = new Handler();
	
	/**
	 * Passed to ScanListAct as the "ty", "tm" and "td" extras.
	 */
	int alertType;
	int alertTimeMode;
	int alertDay;
	
	/**
	 * Sent through startForegroundService with "bst" set to 0, whether or not a beep is playing.
	 */
	private void stopBeep() {
		
	    Intent audioIntent = new Intent(activity, ServiceBeep.class);
		audioIntent.setAction("BCL");
			  
		audioIntent.putExtra("bst", 0);
			
		ContextCompat.startForegroundService(activity, audioIntent);
	}
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		
		ThemeHelper.applyDialogTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rmd_alert);
		
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
		    	 			 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	 
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {			
	      public void onClick(View v) {
	    	  stopBeep();
	    	  P2PMatchAlertAct.this.finish();
	      }
	    });
		
		findViewById(R.id.start_app_btn).setOnClickListener(new View.OnClickListener() {			
		      public void onClick(View v) {
		      
		    	  stopBeep();
		    	  
		    	  Intent intent = new Intent(getApplicationContext(), ScanListAct.class);
		    	  // REORDER_TO_FRONT brings an existing ScanListAct instance forward instead of
		    	  // starting a new one.
		    	  intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    		
		    	  intent.putExtra("ty", alertType);
		    	  intent.putExtra("tm", alertTimeMode);
		    	  intent.putExtra("td", alertDay);
		    		
		    	  P2PMatchAlertAct.this.startActivity(intent);
		    	  P2PMatchAlertAct.this.finish();
		      }
		 });
	}
	

	@Override
	protected void onDestroy() {
	  	
		// Stops the beep on every exit path, including the back key, which only calls finish.
		stopBeep();
		
		super.onDestroy();
	}
	
	// Back key closes the alert.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	    	finish();
	    	
	    	return true;
	    }
	   
	    return super.onKeyDown(keyCode, event);	    
	}
	
	
	 @Override
	 protected void onStart() {
	
		super.onStart();
			 
	    Intent intent = getIntent();
	    
	    String deviceId = intent.getStringExtra("di");
	    String name = intent.getStringExtra("pn");	
	    int rdrResource = -1;
	    
	    // 1 gives the green image, and -1 or a missing extra gives the red one. Any other value
	    // returns before the views are filled.
	    int inRangeFlag = intent.getIntExtra("ir", -1);
	    
	    if (inRangeFlag == 1) {
	    	
	    	rdrResource = R.drawable.rdr2_scan_g;
	    	
	    } else if (inRangeFlag == -1) {
	    	
	    	rdrResource = R.drawable.rdr2_scan_r;
	    } else {
	    	
	    	return;
	    }

	    Calendar calendar = Calendar.getInstance();
	    
	    // 24-hour mode shows "%tR", for example 14:05. Otherwise the format gives 2:05 pm for the
	    // same moment.
	    if (DateFormat.is24HourFormat(this)) {
	    	
	    	((TextView)findViewById(R.id.time_tv)).setText(String.format("%tR", calendar));	
	    } else {
	    	
	    	((TextView)findViewById(R.id.time_tv)).setText(String.format("%tl:%tM %tp", calendar, calendar, calendar));
	    }
	   	    
	    ((TextView)findViewById(R.id.msg_tv)).setText(name);
	    
	    ((ImageView)findViewById(R.id.rdr_iv)).setImageResource(rdrResource);

	    return;
	}
}

/*
 * Foreground service that runs one static RadarWidgetThread worker, controlled by intent actions.
 * onStartCommand refreshes the ongoing notification, then passes the action as msg.obj to
 * ServiceHandler on a background HandlerThread. "start" starts or resumes the worker and the scan
 * beep. "stop" ends the worker, removes the notification and its channel, and stops the service.
 * The notification icon and text come from the "scs" preference and the Wi-Fi state. Static
 * helpers manage a shared wake lock for other components.
 */
package gmin.app.personalradar.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import power.BatteryOptimiser;

import app.db.ChannelBubbleHelper;
import app.db.ConfigDatabase;
import app.db.RadarWidgetThread;

/* Foreground service running the radar worker thread.
*/
public class P2PBgService2 extends Service {

   	/**
   	 * Used for notify, startForeground and cancel, so all three act on the same notification.
   	 */
   	private static final int  ONGOING_NOTIFICATION_ID = 15;
   	
    /**
     * Cleared by the start action and set by the stop action.
     */
    private static boolean stopping;
   	
    /**
     * Looper of the background HandlerThread, so commands are handled off the main thread. It is
     * quit in onDestroy.
     */
    private Looper looper;
    private ServiceHandler handler;
         
    /**
     * Static, so acquireWakeLock and releaseWakeLock share one lock across callers.
     */
    private static PowerManager.WakeLock wakeLock; 
	
    private String extraTag = null;

    private String action;
  
 
    /**
     * Static, so the running worker outlives any one service instance. null means no worker is
     * running.
     */
    private static RadarWidgetThread worker;
   
    private void showForegroundNotification(Context context) {
    
       NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            	    		    		
	 // Android 8 compatibility
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    	    
            // This channel id must match the builder, setChannelId and the
            // deleteNotificationChannel calls.
            String NOTIFICATION_CHANNEL_ID = "Personal Radar";
            String channelName = context.getString(R.string.app_name);
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            
            chan.setShowBadge(false);
            
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {	// disable bubbles
            	
                ChannelBubbleHelper.setAllowBubbles(chan, false);
            }            
            
            // A null sound keeps the channel silent on each update.
            chan.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
     
            NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(context);            
            notificationManager2.createNotificationChannel(chan);
         }
         // Android 8 end
        
         Intent notificationIntent = new Intent(context, ScanListAct.class);      
          
         int flag = PendingIntent.FLAG_IMMUTABLE;
         
         PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, flag);
         
         Bitmap bm;
         String msg;
         
    	 // "scs" is set to 1 by ScanListAct (and by EditPeerAct's first scan) when the radar starts.
    	 // There are three states: radar on with Wi-Fi on, radar on with Wi-Fi off (asks the user to
    	 // turn Wi-Fi on), and radar off.
    	 int rdrFlag = getSharedPreferences("japf", Context.MODE_PRIVATE).getInt("scs", 0);
    	 int bmId;
         
    	 // Radar on and Wi-Fi on gives the animated radar icon. Radar on with Wi-Fi off shows a
    	 // prompt to turn Wi-Fi on, and anything else shows the inactive icon.
    	 if (rdrFlag == 1) {
    	           
    		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	          
    		boolean isWiFiEn = wm.isWifiEnabled();
    	           
    	    if (isWiFiEn == true) {
    	    	bmId = R.drawable.stat_anim_rdr;
    	    	msg = context.getString(R.string.text_radarActive);
    	    } else {
    	    	bmId = R.drawable.stat_anim_wifi_off;
    	    	msg = context.getString(R.string.text_turnOnWiFi) + " !"; 
    	    }
    	           
    	 } else {
    	    bmId = R.drawable.ic_stbar_anim_rdr_0;
    	    msg = context.getString(R.string.text_radarInactive);
    	 }
    	 
    	 // The same drawable id serves as both the large bitmap and the small status icon.
    	 bm = BitmapFactory.decodeResource(getResources(), bmId);
    	         
         NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Personal Radar")
    		 	.setLargeIcon(bm)
    		 	.setSmallIcon(bmId)
    		 	.setContentTitle(context.getString(R.string.app_name))
    		 	.setContentText(msg)
    		 	.setColor(Color.WHITE)
    		 	.setContentIntent(pendingIntent)
    		 	.setSound(null, AudioManager.STREAM_NOTIFICATION)
    		 	.setAutoCancel(false)
    		 	.setOngoing(true)   
    		 	.setCategory(NotificationCompat.CATEGORY_SERVICE)   
    		 	.setOnlyAlertOnce(true);
  
         // Android 8 compatibility
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    	    
    		 notificationBuilder.setChannelId("Personal Radar");
         }
         // Android 8 compatibility end
      
         Notification notification = notificationBuilder.build();
              
         // notify and startForeground use the same id, so each command updates one notification in
         // place.
         notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
         
         try {
        	 // Any exception from startForeground is printed and the service carries on.
        	 startForeground(ONGOING_NOTIFICATION_ID, notification);
         } catch (Exception e) {
        	 
        	 e.printStackTrace();
         }
    }
    
    public static String getWakeTag() {
    	
    	final String suffix = "4a6KRY9a";
    	
    	return "prns:" + suffix;
    }

    /* Release the wakelock if it is held.
    */
    public static void releaseWakeLock(Context context) {  

       	if (wakeLock != null && wakeLock.isHeld()) {
       		
       	    // The field is cleared after release so the next acquireWakeLock creates a new lock.
       	    new BatteryOptimiser().releaseWakeLock(context, wakeLock);
       		wakeLock = null;
       	}
    }
    
    
    /* Acquire wakelock if not held and raise the thread priority.
     */
    public static void acquireWakeLock(Context context) {

       	// A new lock is acquired only when none is held, so repeated calls do not stack locks.
       	if (wakeLock == null || !wakeLock.isHeld()) {
       		
       		wakeLock = new BatteryOptimiser().acquireWakeLock(context, getWakeTag());
    	}
       	
       	// Raises the priority of the calling thread on every call, even when the lock was already
       	// held.
       	Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    }
    
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        public void handleMessage(Message msg) {
        		
   		 	// the action this message was sent for, not the last one received
   		 	String action = (String) msg.obj;
   
   		   if (action == null) {
   			   return;
   		   }
   		   
   		   if (action.equals("P2PBgSrvc2:gst")) { 
   		   
   		   	// nothing to do for this action

   		   } else if (action.equals("P2PBgSrvc2:start")) { 
	    		   
   			   // A start after a stop clears the flag again.
   			   stopping = false;
	    		   	      		
   			   startWorker();
   			   
   	           startScanBeep(getApplicationContext());	  	           
   	            	            
              } else if (action.equals("P2PBgSrvc2:stop")) { 
	    	       
   	            // stopWorker can block this handler thread for up to 7 s, and later commands wait
   	            // in the queue.
   	            stopWorker();
   	           
            	stopping = true;
            	
            	// Failures while removing the notification are ignored, so stopSelf is still
            	// reached.
            	try {
            		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            		notificationManager.cancel(ONGOING_NOTIFICATION_ID);
            		notificationManager.deleteNotificationChannel("Personal Radar");
            	} catch (Exception e) {
            		
            	}
            	
            	stopSelf();
            }
         
            return;  
        
        }
    }

    @Override
    public void onCreate() {

    	   // Commands run one at a time on this thread, in the order they were received.
    	   HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
    	   thread.start();

    	   looper = thread.getLooper();
    	   handler = new ServiceHandler(looper);
    }
 
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

   	    // A null intent or missing action ends the command without a notification, and the system
   	    // is told not to restart the service for it.
   	    if (intent == null ||  intent.getAction() == null) {
   	    	
   	    	return START_NOT_STICKY;	
   	    }
   	    
	    	action = intent.getAction();
	    	// The notification is refreshed before the message is queued, so it reflects "scs" and
	    	// Wi-Fi as they are at each command.
	    	showForegroundNotification(getApplicationContext());
	    
	        Message msg = handler.obtainMessage();
	        msg.obj = action;
	        // arg2 defaults to -1 when "db" is absent, and arg1 stays 0 unless "stp" is present.
	        msg.arg2 = intent.getIntExtra("db", -1);
	        if (intent.hasExtra("stp")) {
	        	msg.arg1 = intent.getIntExtra("stp", -1);
	        }
	        
	        handler.sendMessage(msg);
		 
	        // START_STICKY asks the system to recreate the service if it is killed. A restart with
	        // a null intent is handled by the check above.
	        return START_STICKY;
   
    }
    

    @Override
    public void onDestroy() {
    	
       	NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
       	notificationManager.cancel(ONGOING_NOTIFICATION_ID);
    	notificationManager.deleteNotificationChannel("Personal Radar");
       	releaseWakeLock(getApplicationContext());
       	// quitSafely lets messages that are already due finish, then ends the handler thread.
       	looper.quitSafely();
    }

    
    @Override
    public IBinder onBind(Intent intent) {
       // No binding is offered, and the service is driven only through start commands.
       return null;
    }
    
    
    /**
     * Creates and starts the worker in mode 0 only if none exists, then sets mode 1 and starts a
     * peer scan. If construction throws, the method returns without a worker.
     */
    private void startWorker() {

    	if (worker == null) {
              
    		try {
    		
    			worker = new RadarWidgetThread(getApplicationContext());
    		} catch (Exception e) {
     			return;		// worker thread not started
    		}
    		
    		worker.setMode((byte)0);
    		worker.start();
    	}
        
    	if (worker != null) {
    		worker.setMode((byte)1);
    	}
    	
    	worker.runPeerScan();
    }
    
    
    // Stop the worker thread and wait up to 7 s for it to end
    private void stopWorker() {
    	
    	if (worker != null) {
    	        	    
    		worker.setMode((byte)0);
    		worker.requestStop();
    		worker.interrupt();
    			    	    	
    		long startTime = System.currentTimeMillis();
    		    	    	
    		// Busy-waits until the worker ends or 7000 ms pass. The reference is dropped either
    		// way, so the next start creates a new worker.
    		while (System.currentTimeMillis() - startTime < 7000 && worker.isAlive()) {
    		}
    			    
    		worker = null;

    	}
    }
    
    
	/**
	 * A config value of "0" turns the beep off. Otherwise the ServiceScanBeep wake lock is taken
	 * first, and that service is started with the "BPT" action.
	 */
	public void startScanBeep(Context context) {  
        
		String t = ConfigDatabase.getConfigValue(context, context.getString(R.string.appCfg_heartAudioEnabled));
		 
	    if (t.equals("0")) {
	    	  	 
	    	return;
	    }
	    
	 	ServiceScanBeep.acquireWakeLock(context);
      
        Intent intent = new Intent(context, ServiceScanBeep.class);
        
        intent.setAction("BPT");
        
        ContextCompat.startForegroundService(context, intent);
    }
    
}

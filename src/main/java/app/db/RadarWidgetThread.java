/*
 * Animates a radar image on the home-screen widget from a background thread and keeps a peer
 * manager alive alongside it. run() loops roughly every 130 ms, and on each pass updateWidget()
 * chooses a drawable from mode and frameIndex and pushes it to the widget through
 * AppWidgetManager. setMode() is called from other threads; it changes the mode the loop reads and
 * starts or shuts down the peer manager. The loop ends through requestStop() or when the "scs"
 * value in the "japf" preferences is 0.
 */
package app.db;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.widget.RemoteViews;

import gmin.app.personalradar.free.MyAppWidgetProvider;
import gmin.app.personalradar.free.R;
import p2p.P2pPeerManager;

public class RadarWidgetThread extends Thread {

	Context context;
	Handler handler;
	boolean stopRequested;
	public final long startTime = -1;
	public final long stopTime = -1;
	public final long frameDelay = 1000;
	long lastUpdate;
	byte mode;
	P2pPeerManager peerManager;
	
	int[] frameResIds = {
		R.drawable.rdr2_scan0, R.drawable.rdr2_scan1, R.drawable.rdr2_scan2, R.drawable.rdr2_scan3, R.drawable.rdr2_scan4

	};

	/**
	 * Next scan frame to show in mode 1. updateWidget() advances it through 0, 1, 2, 3, 4 and back
	 * to 0 after each push.
	 */
	int frameIndex = 0;


	/**
	 * Must be constructed on a thread that has a Looper, such as the main thread, because the
	 * no-argument Handler constructor binds to the current thread's Looper and throws without one.
	 */
	public RadarWidgetThread( Context context) {
		this.context = context;
		this.handler = new Handler();
		stopRequested = false;
		lastUpdate = System.currentTimeMillis();
		mode = 0;
		if(peerManager==null)
	   	  	try 
				{
		            // If construction fails, peerManager stays null. runPeerScan() checks for
		            // that, while setMode() relies on catching the resulting exception.
		            peerManager = new P2pPeerManager(context);
	         	} 
	   	  	catch (Exception e) 
	        {
	        }
	}
	
	private void updateWidget() 
	{
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		final RemoteViews views;
		views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
	
		// Mode 0 pins the first frame and mode 1 animates. Mode 2 and any other value return
		// before updateAppWidget, so the widget keeps whatever image it last showed.
		switch(mode)
		{
			case 0:
				views.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan0);
				break;
			case 1:
				if(mode==1)
				switch(frameIndex)
				{
					// Each pass of run() sleeps 130 ms after this call, and case 1 spins for 2000
					// ms first. One full five-frame cycle therefore takes about 5 × 130 + 2000 =
					// 2650 ms.
					case 0:
						views.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan0);
						frameIndex = 1;					
						break;					
					case 1:
						// busy-wait 2 s before the next frame
						long t = System.currentTimeMillis();
						while( System.currentTimeMillis() - t < 2000 ) {
							
						}
						views.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan1);
						frameIndex = 2;
						break;
					case 2:
						views.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan2);
						frameIndex = 3;
						break;
					case 3:
						views.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan3);
						frameIndex = 4;
						break;
					case 4:
						views.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan4);
						frameIndex = 0;
						break;
					default:
						break;
				}
				else
					views.setImageViewResource(R.id.rdr_iv, R.drawable.rdr2_scan0);
				break;
			case 2:
			default:
				return;
		}	
	     
       		 // The ComponentName covers the provider class, so every placed instance of this
       		 // widget receives the same RemoteViews.
       		 ComponentName me = new ComponentName(context, MyAppWidgetProvider.class);
             manager.updateAppWidget(me, views);

	}
	
	/**
	 * run() never calls this method; it executes on whichever thread invokes it. Exceptions from
	 * the scan are swallowed, and the method does nothing when peerManager is null.
	 */
	public void runPeerScan() {
		if(peerManager!=null)
		    try 
			{
	             peerManager.runPeriodicScan();
          	} 
		    catch (Exception e) 
            {
            }
		    
	}
	
	/**
	 * Sets the flag that ends the loop in run().
	 */
	public synchronized void requestStop() {
		stopRequested = true;
	}

	/**
	 * Mode 0 shuts the peer manager down and mode 1 starts its service. If peerManager failed to
	 * construct it is null, and the exception is swallowed.
	 */
	public void setMode(byte newMode) {
		mode = newMode;
		try
		{
			if(mode==0)
			{
				peerManager.shutdown();
			}
			else if(mode==1)
			{
				peerManager.startWifiService();
			}
		}
		catch (Exception e) {
	                       }
	}

	/**
	 * Runs about every 130 ms until stopRequested becomes true. When "scs" in "japf" is 0, the loop
	 * shows frame 0 one last time and then ends.
	 */
	@Override
	public void run() {
		
		while (stopRequested == false) 
		{
			
			if(context.getSharedPreferences("japf", Context.MODE_PRIVATE).getInt("scs", 0)==0)
			{
				// The mode is assigned directly rather than through setMode(), so this path does
				// not call peerManager.shutdown().
				mode=0;
				stopRequested=true;
			}
				
			// Exceptions are swallowed so that a failed widget push does not end the animation
			// loop.
			try
			{
				updateWidget();
			}
			catch (Exception e) {
	                        }
			// An interrupt only cuts this sleep short. The loop keeps running until stopRequested
			// is set.
			try {
				Thread.sleep(130);
			} catch (InterruptedException e) {
			}
			if (System.currentTimeMillis() - lastUpdate > 5000 ) {
				lastUpdate = System.currentTimeMillis();
			}
		}

	}
}

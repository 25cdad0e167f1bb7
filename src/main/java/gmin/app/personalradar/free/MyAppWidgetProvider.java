/*
 * Home-screen widget provider. On each update it initializes ConfigDatabase, then gives every
 * widget id the same layout, where tapping the rdr_rl view opens ScanListAct. The other overrides
 * only call their superclass.
 */
package gmin.app.personalradar.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import app.db.ConfigDatabase;

public class MyAppWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Static and rebuilt for each widget id, so it holds the views of the last widget updated.
	 */
	static RemoteViews widgetViews;	

	@Override
	public void onReceive(Context context, Intent intent) {

	    super.onReceive(context, intent);
  	}
  
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

	      ConfigDatabase db = new ConfigDatabase(context);
	      db.initialize();
	      
		  final int N = appWidgetIds.length;
	      
		  // Perform this loop procedure for each App Widget that belongs to this provider
		  for (int i=0; i<N; i++) {
			  
			  int appWidgetId = appWidgetIds[i];
			  
			  Intent appIntent = new Intent(context, ScanListAct.class);   

			  // Request code 0 and the same intent for every widget, so all widgets share one
			  // equal PendingIntent.
			  PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
			  
			  	
		      widgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget); 
		      widgetViews.setOnClickPendingIntent(R.id.rdr_rl, appPendingIntent);

		      appWidgetManager.updateAppWidget(appWidgetId, widgetViews);		
		  }
	}
	
	  @Override
	  public void onEnabled(Context context) {
	    super.onEnabled(context);
	  }
	  
	  @Override
	  public void onDisabled(Context context) {
		super.onDisabled(context);
	  }

	  @Override
	  public void onDeleted(Context context, int[] appWidgetIds) {
		  super.onDeleted(context, appWidgetIds);
	  }
	  
	  @Override
	  public IBinder peekService(Context context, Intent service) {
	    return super.peekService(context, service);
	  }

}

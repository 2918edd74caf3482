/*
 * Long-running service that, once started, listens for the system configuration-change broadcast
 * and answers each one by sending Util.ACTION_WIDGET_UPDATE to WidgetProvider.
 */
package se.selvinex.android.calendar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ConfigurationService extends Service {
	private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	  public void onCreate() {
		Debug.log("ConfigurationService created");
	}
	
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    super.onStartCommand(intent, flags, startId);
	    Debug.log("ConfigurationService started, id=" + startId);
	    
        IntentFilter intnFilt = new IntentFilter();
        intnFilt.addAction(BCAST_CONFIGCHANGED);
        // Registers the same receiver on every start command; START_STICKY asks the system to
        // recreate the service after it is killed.
        registerReceiver(mBroadcastReceiver, intnFilt);
	    return START_STICKY;
	  }
	  
	  @Override
	  public void onDestroy() {
	    Debug.log("ConfigurationService destoryed");
	    // Unregistering a receiver that was never registered throws, as when the service is
	    // destroyed before any start command; that exception is ignored.
	    try{unregisterReceiver(mBroadcastReceiver);}catch(Exception e){}
	  }
	  
	 
	  public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent myIntent)
	        {
	            if(myIntent.getAction().equals(BCAST_CONFIGCHANGED)){
	            	Debug.log("Configuration changed");
	                Intent updateWidgetIntent = new Intent(context, WidgetProvider.class);
	                updateWidgetIntent.setAction(Util.ACTION_WIDGET_UPDATE);
	                context.sendBroadcast(updateWidgetIntent);
	            }
	        }
	    };
}

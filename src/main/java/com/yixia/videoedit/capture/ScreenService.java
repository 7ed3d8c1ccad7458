/*
 * Runs as a started, unbound Android service that shows a foreground notification and then
 * executes a shared callback off the main thread. Callers assign the static callbackRun before
 * starting the service. Each onStartCommand posts the notification, switches the service to the
 * foreground, and runs the callback on a new thread, skipping it when callbackRun is null.
 * onCreate and onDestroy only log.
 */
package com.yixia.videoedit.capture;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ScreenService extends Service {

   public static final String TAG  ="ScreenService";
   /**
    * Static, so it is shared by every instance and outlives them; whatever value it holds when a
    * start command arrives is the one that runs.
    */
   public static CallBackInterface callbackRun;
   
   public ScreenService() {
       super();
   }
   
   /**
    * Called on every start command. It posts the notification, marked with the app's icon and
    * opening the app when tapped, and then makes the service a foreground service with the same
    * notification.
    */
   private void showNotification() {
	   
       @SuppressWarnings("deprecation")
       NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
       CharSequence tickerText = "TickerText:您有新短消息，请注意查收！";
       
       CharSequence contentTitle = "Notification Title";
       CharSequence contentText = "This is the notification message";
       Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
       PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
       Notification.Builder builder = new Notification.Builder(this)
		.setSmallIcon(getApplicationInfo().icon)
		.setTicker(tickerText)  
		.setContentTitle(contentTitle)   
		.setContentText(contentText)  
		.setContentIntent(contentIntent)  
		.setNumber(1);
        Notification notification = builder.build();
        // Auto-cancel removes the posted notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        manager.notify(1, notification); // manager 是 NotificationManager的一个对象
        
        this.startForeground(100000, notification); // 启动service的前台功能，这样该service会成为前台服务，就不容易被系统杀掉。
   }
    
   @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

   @Override
    public void onCreate() {
        super.onCreate();
        
        Log.d(TAG, "onCreate() executed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Log.d(TAG, "onDestroy() executed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        Log.d(TAG, "onStartCommand() executed");
        
        this.showNotification();
        
        // Each start command spawns its own thread, so repeated starts can run the callback
        // several times at once; onStartCommand returns without waiting for it.
        Thread thread = new Thread(new Runnable(){  
            @Override
            public void run() {  
                   if(callbackRun != null){
                	       callbackRun.run();
                   }
                }  
          });  
          thread.start();
          
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Handles broadcasts by action name. Three reminder actions each post a notification with a
 * localized message, and the check action is passed on with the same action string to the VPN
 * service. Tapping a notification opens the connect screen.
 */
package com.calrito.laddervpn.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.LadderApplication;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.lib.util.ImageUtils;

public class PZDataReceiver extends BroadcastReceiver {

    /**
     * Builds and posts one notification with a fixed title; the large icon is an app drawable
     * converted to a bitmap.
     */
    private void notification(Context context, String message){
    	Intent intent = new Intent(context, PZConnectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        Drawable draw = context.getResources().getDrawable(R.mipmap.icon76);
        Bitmap bit = ImageUtils.drawableToBitmap(draw);
        // Request code 0 with an unchanged intent means every notification shares one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The id is the current time modulo 100000, so it lies in 0..99999; two times exactly
        // 100000 apart give the same id, and the later notify replaces the earlier notification.
        int noti_id = (int)(LadderApplication.getCurrentTime()%100000);
        
    	NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
    	// Auto-cancel removes the notification once it is tapped; the vibration pattern waits 2000
    	// ms, then vibrates for 2000 ms.
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.mipmap.ic_launcher_w).setLargeIcon(bit)
            .setContentTitle("LadderVPN")
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setVibrate(new long[]{2000, 2000, 0});
    	notifyManager.notify(noti_id, builder.build());
        
        PZLogger.info("PZDataReceiver notification message=%s", message);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// Intents without an action are dropped, which also keeps the equals calls below from
    	// running on null.
    	if(intent == null || intent.getAction() == null) return;
    	PZLogger.info("PZDataReceiver onReceive action: %s", intent.getAction());
    	if(intent.getAction().equals("com.calrito.laddervpn.notify.last2Day")){
    		this.notification(context, PZLang.forKey("NOTI_LAST2DAY"));
    	}else if(intent.getAction().equals("com.calrito.laddervpn.notify.lastDay18")){
    		this.notification(context, PZLang.forKey("NOTI_LASTDAY18"));
    	}else if(intent.getAction().equals("com.calrito.laddervpn.notify.lastDayTen")){
    		this.notification(context, PZLang.forKey("NOTI_LASTDAY"));
    	}else if(intent.getAction().equals("com.calrito.laddervpn.notify.vpncheck")){
    		Intent serviceIntent = new Intent(context, LadderVPNService.class);
    		serviceIntent.setAction("com.calrito.laddervpn.notify.vpncheck");
    		context.startService(serviceIntent);
    	}
    }

}

/*
 * Keeps the app running in the foreground while data is being collected. On Android 8.0 and later,
 * each start command creates a high-importance channel, posts a notification and promotes the
 * service with startForeground under id 1001. Older versions run it as a plain started service.
 * Clients in the same package can also bind and reach the instance through LocalBinder. onDestroy
 * cancels that same notification id, but only once a start on 8.0+ has set notiManager.
 */
package com.jalroto.hx.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.jalroto.hx.R;

public class LocationForegoundService extends Service {
    /**
     * Shared by startForeground and by the cancel in onDestroy; both must use the same id to refer
     * to one notification.
     */
    private final int nid = 1001;
    private final IBinder mBinder = new LocalBinder();
    private NotificationManager notiManager;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below 8.0 nothing is posted, so notiManager stays null and onDestroy skips the cancel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotifyBy8();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (notiManager != null) {
                notiManager.cancel(nid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service object from the
         * binder.
         */
        LocationForegoundService getService() {
            // Return this instance of LocalService so clients can call public methods
            return LocationForegoundService.this;
        }
    }

    /**
     * android8.0以上版本
     */
    private void showNotifyBy8() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not duplicate it, so repeated
            // start commands can run this each time.
            NotificationChannel channel = new NotificationChannel("CHANNEL_ONE_ID", "CHANNEL_ONE_ID", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notiManager.createNotificationChannel(channel);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);


        Notification.Builder builder = new Notification.Builder(this)
                .setChannelId("CHANNEL_ONE_ID")
                .setTicker("Nature")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("慧心")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentText("实时数据采集中");
        notification = builder.build();
        // FLAG_NO_CLEAR stops a clear-all from removing the notification while the service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(nid, notification);
    }

}

/*
 * Shows a foreground notification that opens MainActivity when tapped and displays percentage
 * progress while work runs. onCreate gets the notification manager and creates one shared
 * Notification.Builder. onStartCommand fills in that builder and promotes the service with id
 * 1001. updateProgress reuses the same builder and id, so each update replaces the shown
 * notification. Callers in the same process reach updateProgress through the LocalBinder that
 * onBind returns.
 */
package com.cyletro.buryupdatemanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class ForegroundService  extends Service
{
    private static final String TAG = "Bum-S";

    static final String ACTION_FOREGROUND = "com.cyletro.buryupdatemanager.FOREGROUND";

    /**
     * Shared by onStartCommand and updateProgress, so progress updates keep the title, icon and
     * tap intent set at start.
     */
    private Notification.Builder mBuilder = null;
    private final IBinder mLocalBinder = new LocalBinder();
    private NotificationManager mNM;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "ForegroundService created");

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "ForegroundService starting...");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        mBuilder.setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("")
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent);

        // Id 1001 must match the one in updateProgress, so that notify replaces this notification
        // instead of adding a second one.
        startForeground(1001, mBuilder.build());

        Log.d(TAG, "ForegroundService started");
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, but this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy: stop foreground service");

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Always call the superclass.
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mLocalBinder;
    }

    public void updateProgress(int progress)
    {
        if(mBuilder != null)
        {
            // Max 100 makes progress a percentage: 42 fills the bar to 42/100 and shows the text
            // "42%".
            mBuilder.setProgress(100, progress, false)
                    .setContentText(progress + "%");
            mNM.notify(1001, mBuilder.build());
        }
    }

    /**
     * Hands out the service instance itself, so callers can call updateProgress directly; this
     * only works when the caller binds from the same process.
     */
    public class LocalBinder extends Binder
    {
        ForegroundService getService()
        {
            return ForegroundService.this;
        }
    }
}

/*
 * Drives MainActivity's foreground service through one run under Robolectric: a repeated start,
 * binding, a wake lock held while work runs, progress shown as a notification, then stopping. The
 * test builds the service itself and registers its binder with the application shadow, so the
 * activity's bind reaches that same instance and later checks see its state.
 */
package com.cyletro.buryupdatemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest
{
    @Test
    public void longWorkShowsProgressInTheForeground()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = activity.getApplication();
        // The system's part: it creates the service and hands its binder to bindService.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        // Registering this binder for the component makes the activity's bindService connect to
        // the instance built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class),
                service.get().onBind(null));

        activity.startForegroundService();
        // peek leaves the start request queued, so the count read next still includes it.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        int started = shadowOf(app).getAllStartedServices().size();
        activity.startForegroundService();
        // A second start while one is running must not issue another start request.
        assertEquals(started, shadowOf(app).getAllStartedServices().size());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Runs onStartCommand with flags 0 and start id 1, as the system would after the start
        // request.
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The newest wake lock is taken as the service's; the same object is checked again after
        // stopping.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        activity.reportProgress(42);
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1001);
        assertEquals("BuryUpdateManager", notification.extras.getString(Notification.EXTRA_TITLE));
        // Progress 42 must appear both as the text 42% and as the notification's progress value.
        assertEquals("42%", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(42, notification.extras.getInt(Notification.EXTRA_PROGRESS));

        activity.stopForegroundService();
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(wakeLock.isHeld());
    }
}

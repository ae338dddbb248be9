/*
 * Qt activity that exchanges calls with native C++ code: the javaCbk_ methods are native
 * callbacks, and the public methods provide permissions, unzip, foreground-service and device
 * helpers. In the permission flow, checkPermissions collects missing permissions into
 * mPermissionList and reports them as a bitmask. permissionExlplanationShown then requests them,
 * and onRequestPermissionsResult reports a single boolean. unzip runs at most one Unzip task and
 * reports a numeric result code. startForegroundService and stopForegroundService start and bind
 * the service together with a wake lock, and reportProgress forwards to the bound service. The
 * static helpers read mAppContext, which is set in onCreate, so they need onCreate to have run.
 */
package com.cyletro.buryupdatemanager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    public static final String TAG = "Bum-A";

    //
    // Native callbacks to C++ side
    //
    public native void javaCbk_showPermissionExplanation(int permissions);
    /**
     * Receives true unless storage or location was explicitly denied in the request result.
     */
    public native void javaCbk_permissionsCheckResult(boolean granted);

    /**
     * Result codes: 0 means success, 1 means extraction failed, and 2 means another unzip was
     * already running.
     */
    public native void javaCbk_unzipFinished(int result);
    //

    private static int mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Holds the most recently created instance, which getActivity returns to static callers; it
     * stays null until onCreate.
     */
    private static MainActivity ThisActivity = null;
    /**
     * Application context used by the static helpers; it is null before onCreate.
     */
    private static Context mAppContext = null;
    /**
     * Non-null while an extraction runs; unzip uses it as a guard and the callback clears it.
     */
    private Unzip mUnzip = null;
    /**
     * Non-null only between startForegroundService and stopForegroundService, which makes repeated
     * start or stop calls do nothing.
     */
    private Intent mFsIntent = null;
    /**
     * Set asynchronously when the binding connects, so progress reported before then is dropped.
     */
    private ForegroundService mService = null;
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Filled by checkPermissions and read by permissionExlplanationShown, so checkPermissions must
     * run first.
     */
    final ArrayList<String> mPermissionList = new ArrayList<>(2);

    private Unzip.IUnzipCallback unzipCallback = new Unzip.IUnzipCallback()
    {
        @Override
        public void onUnzipFinished(boolean result)
        {
            // Cleared before the native callback so the native side can start a new unzip from
            // inside it.
            mUnzip = null;
            try
            {
                // Maps true to 0 and false to 1.
                javaCbk_unzipFinished(result ? 0 : 1);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Binder interface of the service
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.i(TAG, "Connected to the ForegroundService");
            // The cast holds because ForegroundService.onBind returns its LocalBinder and the
            // service runs in this process.
            mService = ((ForegroundService.LocalBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.i(TAG, "Disconnected from ForegroundService");
            mService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mAppContext = getApplicationContext();
        ThisActivity = this;

        setDefaultOrientation();

        Log.d(TAG, "onCreate()");
    }

    public boolean checkPermissions()
    {
        Log.d(TAG, "Checking permissions...");

        // Bit 1 marks missing storage permission and bit 2 missing location permission; both
        // missing gives 3.
        int permissionExplanationRequired = 0;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "Permission WRITE_EXTERNAL_STORAGE not granted");
            permissionExplanationRequired |= 1;
            mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "Permission ACCESS_COARSE_LOCATION not granted");
            permissionExplanationRequired |= 2;
            mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // The request itself waits until permissionExlplanationShown is called; this method only
        // reports which permissions are missing.
        if(permissionExplanationRequired != 0)
            javaCbk_showPermissionExplanation(permissionExplanationRequired);

        return permissionExplanationRequired == 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A permission missing from the result counts as granted; only explicit denials clear a bit.
        int allPermissionsGranted = 3;
        // Each loop looks only at the first matching entry for its permission. For example,
        // storage denied and location granted give 3 & ~1 = 2, so the result is false.
        for(int i = 0; i < permissions.length; ++i)
        {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
            {
                if(grantResult == PackageManager.PERMISSION_DENIED) allPermissionsGranted &= ~1;
                break;
            }
        }
        for(int i = 0; i < permissions.length; ++i)
        {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            if(Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
            {
                if(grantResult == PackageManager.PERMISSION_DENIED) allPermissionsGranted &= ~2;
                break;
            }
        }

        boolean allPermisionGranted = (allPermissionsGranted == 3);

        Log.d(TAG, "allPermisionGranted = " + allPermisionGranted + ", " + allPermissionsGranted);

        javaCbk_permissionsCheckResult(allPermisionGranted);
    }

    public void permissionExlplanationShown()
    {
        Log.d(TAG, "Permission explanation shown");

        mPermissionList.trimToSize();
        // Request code 1 is not checked in onRequestPermissionsResult, which handles every result
        // the same way.
        ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), 1);
    }

    public static MainActivity getActivity()
    {
        return ThisActivity;
    }

    private void setDefaultOrientation()
    {
        // Clears any fixed orientation before measuring; the final lock is applied at the end of
        // this method.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        WindowManager manager = getWindow().getWindowManager();
        Display display = manager.getDefaultDisplay();
        int rotation = display.getRotation();
        int width = 0;
        int height = 0;

        // For 90 and 270 degree rotations width and height are swapped to get the natural size. A
        // natural-landscape tablet held in portrait at ROTATION_90 reports 800x1280, which becomes
        // 1280x800 and is classed as landscape. An unknown rotation leaves both at 0, so it counts
        // as portrait.
        switch(rotation)
        {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                width = display.getWidth();
                height = display.getHeight();
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                width = display.getHeight();
                height = display.getWidth();
                break;
            default:
                break;
        }

        if(width > height)
        {
            Log.i(TAG, "Default orientation: landscape");
            mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else
        {
            Log.i(TAG, "Default orientation: portrait");
            mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // Locks the activity to the detected natural orientation; isLandscape reports the same
        // value.
        setRequestedOrientation(mDefaultOrientation);
    }

    public static String getAppVersion()
    {
        try
        {
            PackageInfo pInfo = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
            return pInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Returns an empty string on any failure, including a null context.
        return "";
    }

    public static String getDeviceInfo()
    {
        // Produces text like "Android 9, SDK 28, " followed by the model string.
        return "Android " + Build.VERSION.RELEASE + ", SDK " + Build.VERSION.SDK_INT + ", " + Build.MODEL;
    }
    public static String getStoragePath()
    {
        File f = Environment.getExternalStorageDirectory();
        // Returns an empty string when there is no external storage directory. Otherwise the path
        // is returned whether or not mkdirs created anything.
        if(f == null) return "";
        File dir = new File(f.getPath() + "/BuryUpdateManager");
        dir.mkdirs();
        return dir.getPath();
    }

    public static boolean isLandscape()
    {
        return mDefaultOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    public static boolean isTextureAtlasAllowed()
    {
        // Returns false only for that exact model string.
        return !(Build.MODEL.equals("SM-T805"));
    }

    public void unzip(String in, String out)
    {
        // Only one extraction runs at a time; a second call reports code 2 at once and does not
        // start a task.
        if(mUnzip == null)
        {
            mUnzip = new Unzip();
            mUnzip.registerCallback(unzipCallback);
            // in is the archive path and out the target directory; extraction runs off the UI
            // thread.
            mUnzip.execute(in, out);
        }
        else javaCbk_unzipFinished(2);
    }

    public static boolean useProxy()
    {
        // On M and later the system default proxy is read; earlier versions read the JVM
        // properties http.proxyHost and http.proxyPort.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ConnectivityManager cm = (ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null)
            {
                ProxyInfo pi = cm.getDefaultProxy();
                // A proxy counts only when it has a host and a port greater than 0.
                if(pi != null && pi.getHost() != null && pi.getPort() > 0) return true;
            }
        }
        else
        {
            String port = System.getProperty("http.proxyPort");
            String host = System.getProperty("http.proxyHost");

            // A missing port or "0", or a missing or empty host, means no proxy.
            if(port == null || port.equals("0") || host == null || host.isEmpty()) return false;
            return true;
        }

        return false;
    }

    public static String getProxyHost()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ConnectivityManager cm = (ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null)
            {
                ProxyInfo pi = cm.getDefaultProxy();
                // The host may itself be null.
                if(pi != null) return pi.getHost();
            }

            return null;
        }
        else
        {
            return System.getProperty("http.proxyHost");
        }
    }

    public static int getProxyPort()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ConnectivityManager cm = (ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null)
            {
                ProxyInfo pi = cm.getDefaultProxy();
                if(pi != null) return pi.getPort();
            }

            // -1 means no proxy information was available.
            return -1;
        }
        else
        {
            return Integer.parseInt(System.getProperty("http.proxyPort"));
        }
    }

    public static boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // True only when there is an active network and it is connected.
        return netInfo != null && netInfo.isConnected();
    }

    public static List<BluetoothDevice> getPairedDevices()
    {
        List<BluetoothDevice> pairedDevicesList = new ArrayList<>();
        // With no Bluetooth adapter the returned list stays empty.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null)
        {
            Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();
            for(Iterator<BluetoothDevice> iterator = pairedDevicesSet.iterator(); iterator.hasNext(); )
            {
                BluetoothDevice pairedDevice = iterator.next();
                Log.d(TAG, "Paired : " + pairedDevice.getName() + " " + pairedDevice.getAddress());

                pairedDevicesList.add(pairedDevice);
            }
        }

        return pairedDevicesList;
    }

    public void startForegroundService()
    {
        if(mFsIntent == null)
        {
            Log.d(TAG, "Start foreground service");

            mFsIntent = new Intent(ForegroundService.ACTION_FOREGROUND);
            mFsIntent.setClass(this, ForegroundService.class);

            startService(mFsIntent);
            // Started and also bound: binding delivers mService, and starting keeps the service
            // alive apart from the binding.
            bindService(mFsIntent, mServiceConnection, BIND_AUTO_CREATE);

            // The wake lock is created once and reused across start and stop cycles. SCREEN_DIM
            // keeps the screen on but dimmed, and ON_AFTER_RELEASE keeps it on briefly after
            // release.
            if(mWakeLock == null)
            {
                PowerManager pm = (PowerManager)ThisActivity.getSystemService(POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            }
            mWakeLock.acquire();
        }
    }

    public void stopForegroundService()
    {
        if(mFsIntent != null)
        {
            Log.d(TAG, "Stop foreground service");

            // Unbinding and stopping are both needed before a started and bound service is
            // destroyed. mService is cleared by hand because onServiceDisconnected is not called
            // for a normal unbind.
            unbindService(mServiceConnection);
            stopService(mFsIntent);
            mService = null;
            mFsIntent = null;

            if(mWakeLock != null) mWakeLock.release();
        }
    }

    public void reportProgress(int progress)
    {
        // Does nothing until the service binding has connected.
        if(mService != null) mService.updateProgress(progress);
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public void openUrl(String url)
    {
        // Lets the system pick an app able to view the URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}

/*
 * Checks MainActivity's static queries and its calls out to native code under Robolectric. Each
 * test builds a fresh activity through start(), and native callbacks are read from the list
 * ShadowMainActivity keeps per activity, so a new activity begins with none recorded. Device state
 * such as permissions, rotation, locale, network, proxy and Bluetooth bonds is set through
 * shadows, then read back through MainActivity's static methods.
 */
package com.cyletro.buryupdatemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Surface;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private static MainActivity start()
    {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the live list the activity's shadow appends to, each entry written as
     * name(argument).
     */
    private static List<String> callbacks(MainActivity activity)
    {
        return ((ShadowMainActivity)Shadow.extract(activity)).getCallbacks();
    }

    @Test
    public void startLocksTheNaturalOrientation()
    {
        MainActivity activity = start();

        assertSame(activity, MainActivity.getActivity());
        // Robolectric's default display is portrait at rotation 0, so the natural orientation is
        // portrait.
        assertFalse(MainActivity.isLandscape());
    }

    @Test
    @Config(qualifiers = "land")
    public void naturalOrientationIsReadBackFromTheRotation()
    {
        // Robolectric's "land" is a portrait device turned by 90 degrees.
        start();
        assertFalse(MainActivity.isLandscape());

        // The same landscape size at rotation 0 is a landscape device.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        start();
        assertTrue(MainActivity.isLandscape());
    }

    @Test
    public void checkPermissionsAsksNativeToExplainTheMissingOnes()
    {
        MainActivity activity = start();
        // With neither permission granted, native gets the missing ones as a bit mask: write
        // storage is 1 and coarse location is 2, so both give 3.
        assertFalse(activity.checkPermissions());
        assertEquals(Arrays.asList("javaCbk_showPermissionExplanation(3)"), callbacks(activity));

        // After native has shown its explanation, this call requests both permissions, write
        // storage first.
        activity.permissionExlplanationShown();
        assertArrayEquals(new String[]{WRITE, COARSE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        String[][] grantedAndBits = {{WRITE, "2"}, {COARSE, "1"}};
        for(String[] grantedAndBit : grantedAndBits)
        {
            // Denying both first undoes the previous pass's grant, so each pass has exactly one
            // permission granted.
            shadowOf(activity.getApplication()).denyPermissions(WRITE, COARSE);
            shadowOf(activity.getApplication()).grantPermissions(grantedAndBit[0]);
            // A new activity brings a fresh shadow and an empty callback list. Granting write
            // leaves coarse missing and reports 2; granting coarse reports 1.
            activity = start();
            assertFalse(activity.checkPermissions());
            assertEquals(Arrays.asList("javaCbk_showPermissionExplanation(" + grantedAndBit[1] + ")"), callbacks(activity));
        }

        shadowOf(activity.getApplication()).grantPermissions(WRITE, COARSE);
        activity = start();
        assertTrue(activity.checkPermissions());
        // With both granted the check passes and native is not asked to explain anything.
        assertTrue(callbacks(activity).isEmpty());
    }

    @Test
    public void permissionsResultIsTrueOnlyWhenNoneIsDenied()
    {
        MainActivity activity = start();
        String[] permissions = {WRITE, COARSE};

        // Each call reports one result, in call order, true only when every entry is granted,
        // whichever one is denied.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("javaCbk_permissionsCheckResult(true)", "javaCbk_permissionsCheckResult(false)",
                "javaCbk_permissionsCheckResult(false)"), callbacks(activity));
    }

    @Test
    public void appAndDeviceFacts()
    {
        start();
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so the finally restores it for the tests that run after.
        try
        {
            ShadowBuild.setModel("SM-T805");
            Locale.setDefault(Locale.GERMANY);

            assertEquals("1.0", MainActivity.getAppVersion());
            // The device string joins the Android release, SDK level and model with commas.
            assertEquals("Android " + Build.VERSION.RELEASE + ", SDK 35, SM-T805", MainActivity.getDeviceInfo());
            // Only the language code is reported, de rather than the full German locale.
            assertEquals("de", MainActivity.getLanguage());
            // The texture atlas answer depends on the model string: refused for this model,
            // allowed for the next.
            assertFalse(MainActivity.isTextureAtlasAllowed());

            ShadowBuild.setModel("SM-T800");
            assertTrue(MainActivity.isTextureAtlasAllowed());
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void storagePathIsMadeUnderExternalStorage()
    {
        start();
        File dir = new File(Environment.getExternalStorageDirectory(), "BuryUpdateManager");

        // Asking for the path also creates the directory, as the next assertion checks.
        assertEquals(dir.getPath(), MainActivity.getStoragePath());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void networkFollowsTheActiveNetworkAndDefaultProxy()
    {
        MainActivity activity = start();
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network means offline; a connected Wi-Fi network means online.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(MainActivity.isOnline());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(MainActivity.isOnline());

        // Without a proxy, the host is null and the port is -1.
        assertFalse(MainActivity.useProxy());
        assertNull(MainActivity.getProxyHost());
        assertEquals(-1, MainActivity.getProxyPort());

        // A direct proxy set for the null network is then reported as in use, with its host and
        // port.
        shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.test", 3128));
        assertTrue(MainActivity.useProxy());
        assertEquals("proxy.test", MainActivity.getProxyHost());
        assertEquals(3128, MainActivity.getProxyPort());
    }

    @Test
    public void pairedDevicesAreTheBondedOnes()
    {
        start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(Arrays.asList(
                adapter.getRemoteDevice("00:11:22:33:44:55"), adapter.getRemoteDevice("66:77:88:99:AA:BB")));
        shadowOf(adapter).setBondedDevices(bonded);

        // Compared as sets, so the order of the returned devices does not matter.
        assertEquals(bonded, new HashSet<>(MainActivity.getPairedDevices()));
    }

    @Test
    public void openUrlViewsIt()
    {
        MainActivity activity = start();
        // Opening a URL starts a view intent carrying the URL as its data.
        activity.openUrl("https://example.com/update");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/update"), intent.getData());
    }
}

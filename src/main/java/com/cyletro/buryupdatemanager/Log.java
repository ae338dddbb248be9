package com.cyletro.buryupdatemanager;

/**
 * The app's log calls, handed on to android.util.Log.
 */
final class Log
{
    private Log()
    {
    }

    static void d(String tag, String msg)
    {
        android.util.Log.d(tag, msg);
    }

    static void i(String tag, String msg)
    {
        android.util.Log.i(tag, msg);
    }
}

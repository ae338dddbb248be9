package com.cyletro.buryupdatemanager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Qt (C++) program, which implements MainActivity's native javaCbk_* callbacks
 * and is not here: a Robolectric shadow that records each call with its argument, in order, as
 * "name(argument)".
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
    private final List<String> mCallbacks = new ArrayList<>();

    public List<String> getCallbacks()
    {
        return mCallbacks;
    }

    @Implementation
    protected void javaCbk_showPermissionExplanation(int permissions)
    {
        mCallbacks.add("javaCbk_showPermissionExplanation(" + permissions + ")");
    }

    @Implementation
    protected void javaCbk_permissionsCheckResult(boolean granted)
    {
        mCallbacks.add("javaCbk_permissionsCheckResult(" + granted + ")");
    }

    @Implementation
    protected void javaCbk_unzipFinished(int result)
    {
        mCallbacks.add("javaCbk_unzipFinished(" + result + ")");
    }
}

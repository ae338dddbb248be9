package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's host activity, which loads the Qt (C++) program; neither is here. MainActivity
 * uses only what Activity itself gives.
 */
public class QtActivity extends Activity
{
}

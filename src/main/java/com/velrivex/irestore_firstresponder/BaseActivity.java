package com.velrivex.irestore_firstresponder;

import android.app.Activity;

/**
 * Common parent of the report screens.
 */
public class BaseActivity extends Activity {
}

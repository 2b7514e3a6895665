package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown while the utility has not yet approved the user.
 */
public class AdminApprovalScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_approval);
    }
}

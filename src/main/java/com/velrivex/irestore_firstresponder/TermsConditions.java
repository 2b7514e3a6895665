/*
 * Sets the ACCEPTANCE flag that Main3Activity checks on start, then opens SplashClient.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The terms of use; accepting them opens the app, now and on every later start.
 */
public class TermsConditions extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
    }

    public void acceptOnClick(View view) {
        getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean("ACCEPTANCE", true)
                .commit();
        Intent i = new Intent(this, SplashClient.class);
        // NEW_TASK with CLEAR_TASK starts a fresh task, so Back from SplashClient does not return
        // to the sign-up screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}

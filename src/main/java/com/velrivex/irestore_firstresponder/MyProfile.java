/*
 * Saves the trimmed first and last names from the form to shared preferences, then opens
 * TermsConditions.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * A new user's name, which every report carries.
 */
public class MyProfile extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
    }

    public void saveOnClick(View view) {
        // commit writes synchronously, so the names are stored before TermsConditions starts.
        // Empty fields are saved as empty strings, not skipped.
        getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString("firstName", ((EditText) findViewById(R.id.firstName)).getText().toString().trim())
                .putString("lastName", ((EditText) findViewById(R.id.lastName)).getText().toString().trim())
                .commit();
        startActivity(new Intent(this, TermsConditions.class));
    }
}

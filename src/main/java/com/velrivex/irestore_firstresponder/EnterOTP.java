/*
 * Compares the trimmed code the user typed with the otpValue string stored in shared preferences.
 * On a match it opens MyProfile, otherwise it shows an invalid-code toast.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * A new user of a utility that asks for it enters the code the server sent at sign-up step 2.
 */
public class EnterOTP extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_otp);
    }

    public void verifyOnClick(View view) {
        String otp = ((EditText) findViewById(R.id.otp)).getText().toString().trim();
        String otpValue = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString("otpValue", "");
        if (otp.equals(otpValue)) {
            // This screen does not call finish(), so it stays on the back stack under MyProfile.
            startActivity(new Intent(this, MyProfile.class));
        } else {
            Toast.makeText(this, getResources().getString(R.string.invalid_otp), Toast.LENGTH_SHORT).show();
        }
    }
}

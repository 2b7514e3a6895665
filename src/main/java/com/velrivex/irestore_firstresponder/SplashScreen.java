/*
 * Shows the splash layout for three seconds, then opens Main3Activity and finishes itself so it is
 * not left in the back stack.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {

    private static int SPLASH_TIME_OUT = 3000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);



        // The Handler is bound to the main looper, and the callback is never removed, so it fires
        // after the delay even if the user has left the screen.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                Intent i = new Intent(SplashScreen.this, Main3Activity.class);
                startActivity(i);

                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}

/*
 * Shows a stored client logo for three seconds, then opens HomeActivity. The logo file name comes
 * from the "imageName" entry in the app's private preferences. It is first passed to ImageLoader,
 * and the same view is then given a bitmap decoded from the FR folder under the app's external
 * pictures directory. A delayed Handler callback sets Utils.reportSubmitted, starts the home
 * screen and finishes this activity.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class SplashClient extends Activity {

    /**
     * Delay in milliseconds before the handler moves on; 3000 ms is three seconds.
     */
    private static int SPLASH_TIME_OUT = 3000;
    FileCache fileCache;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_client);

        fileCache=new FileCache(this);
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);


        TextView textView=(TextView) findViewById(R.id.dummyTextView);
        final ImageView clientImageView = (ImageView)findViewById(R.id.client_logo);
        ImageLoader imageLoader=new ImageLoader(SplashClient.this);
        imageLoader.DisplayImage(sharedPref.getString("imageName", ""),"",clientImageView,textView);

        File imagePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "FR");
        // mkdirs also returns false when the folder already exists, so this log line alone does
        // not mean a failure, and decoding goes ahead either way.
        if (!imagePath.mkdirs()) {
            Log.i("SAFFFF", "Directory not created");
        }
        // decodeFile returns null when the file is missing or cannot be decoded, which leaves the
        // logo view without a bitmap.
        clientImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath.getAbsolutePath() + "/" + sharedPref.getString("imageName", "")));


        Typeface.createFromAsset(SplashClient.this.getAssets(), "AvenirLTStd-Book.otf");
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                Utils.reportSubmitted = true;
                // Start the home activity
                Intent i = new Intent(SplashClient.this, HomeActivity.class);
                startActivity(i);
                // Finishing takes the splash out of the back stack, so pressing Back on the home
                // screen does not return here.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}

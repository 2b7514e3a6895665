/*
 * Holds constants and static state shared across screens: server endpoints built from BASE_URL,
 * the photo storage suffix, and AWS region and identity pool settings. It also holds fields that
 * one screen writes and a later one reads, such as the report photos, damage type, address and
 * location. The helpers check connectivity, show and dismiss a single shared progress dialog, and
 * offer to open the location settings. Because the state is static, it lasts as long as the
 * process, and later reports overwrite it rather than clearing it.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.amazonaws.regions.Regions;

/**
 * Server addresses, AWS settings and the state the screens of one report share.
 */
public class Utils {

    // The utility's server; every address below starts here (this machine, where the stand-in
    // server of stubs/server listens).
    public static final String BASE_URL = "http://127.0.0.1:18089/";
    public static final String signUpURL = BASE_URL + "api/signup";
    public static final String saveDamageReportURL = BASE_URL + "api/reports";
    /**
     * Unlike the save endpoint, this address ends with a slash, so anything appended to it becomes
     * a separate path segment.
     */
    public static final String getDamageReportURL = BASE_URL + "api/reports/";

    // Photos end up at https://<bucket> + S3_URL + <tenant>/<report id>-1.png
    public static final String S3_URL = ".s3.amazonaws.com/";
    /**
     * The pool id and COGNITO_REGION must name the same region.
     */
    public static final String COGNITO_POOL_ID = "us-east-1:5f0c6e2a-8d1b-4c7e-9a3f-2b6d4e8c1a07";
    public static final Regions COGNITO_REGION = Regions.US_EAST_1;
    public static final Regions BUCKET_REGION = Regions.US_EAST_1;

    /**
     * Only one dialog is tracked, so stopProgressBar closes whichever one was created most
     * recently.
     */
    public static ProgressDialog progress;
    public static Location currentLocation;
    public static Bitmap assetImage, assetImage1;
    public static String damageType, damageSubtype;
    public static String addressString, city, state, stateAbbr, country, countryAbbr, zipCode;
    public static int menuItemsHeight;
    public static boolean reportSubmitted;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void createAndStartProgressBar(Context context) {
        progress = new ProgressDialog(context);
        progress.setMessage("Please wait...");
        // A dialog that cannot be cancelled keeps the user waiting until the task that opened it
        // closes it.
        progress.setCancelable(false);
        progress.show();
    }

    public static void stopProgressBar() {
        // createAndStartProgressBar must have run first in this process, otherwise progress is
        // null.
        progress.dismiss();
    }

    public static void showGPSAlert(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("GPS settings");
        builder.setMessage("GPS is not enabled. Do you want to go to the settings menu?");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This opens the system location settings, and the user comes back with Back.
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}

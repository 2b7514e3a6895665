/*
 * Base for the Robolectric tests, which drive the app the way a user and Android would. Each test
 * starts from freshDevice, which clears state that earlier tests left in StandInServer, the AWS
 * transfer classes, Utils and the device shadows. next() turns the intent the app last started
 * into a live screen. click, type, tapRow and press act on that screen's views and dialogs, and
 * camera answers a pending capture. online, gpsFix and signedUp set the network, location and
 * preferences the app reads, and newReport chains these helpers from the damage menu to
 * SubmitReport.
 */
package com.velrivex.irestore_firstresponder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Runs the app as a user and Android would: screens started from the intents the app sends. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    /**
     * Auth token that signedUp stores for the northern utility.
     */
    static final String NORTHERN = "northern-7f3a9c";
    /**
     * Network info saved by online(false) and restored by online(true). It is static, so it
     * carries over between calls within a test.
     */
    static NetworkInfo network;

    @Before
    public void freshDevice() throws Exception {
        StandInServer.reset();
        // The AWS SDK keeps its transfer database and upload listeners for the life of the process;
        // a fresh device has no transfers, and its ids start anew.
        ReflectionHelpers.setStaticField(
                Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil"), "transferDBBase", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(
                Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferStatusUpdater"), "LISTENERS")).clear();
        // These are static fields in Utils, so without this reset a test that never takes a GPS
        // fix would see the previous test's location and address.
        Utils.currentLocation = null;
        Utils.addressString = null;
        // The permission is granted and external storage is reported as mounted, so the app's
        // checks on both pass without prompting.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Polls for up to 30 seconds. Each pass runs what the main looper has queued, then checks
     * done, then sleeps 10 ms so background threads can progress. Because the check follows idle,
     * work that is posted back to the main thread counts. A condition that is never met fails the
     * test with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the app to start a screen, then shows it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next() throws Exception {
        // The peek leaves the intent queued and getNextStartedActivity consumes it, so each call
        // moves exactly one screen forward.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // The class is taken from the intent's component, and setup() runs create, start and
        // resume with that intent. The cast to T is unchecked, so an unexpected screen fails with
        // a ClassCastException where the caller uses the result.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Searches the whole window for views carrying the text and clicks the first match. The assert
     * message is the searched text, so a missing button names itself. Idling afterwards runs the
     * work the click posted.
     */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(text, found.isEmpty());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRow(ListView list, int position) {
        // A freshly inflated row view is tapped, and the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void press(int button) {
        // Acts on the most recently created AlertDialog, whichever screen showed it. button is one
        // of the AlertDialog.BUTTON_ constants.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap shown(ImageView view) {
        // Returns null until the view holds a bitmap, which lets waitFor(() -> shown(v) != null)
        // wait for an image that loads later.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline saves the active network and going online puts it back, so online(true)
        // relies on an earlier online(false). Two offline calls in a row would save null, and the
        // next online(true) would then leave no network.
        network = connected ? network : manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
    }

    /** A GPS fix, as the device would have one. */
    static void gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS and sets its last known location, which is the fix the app finds when it
        // queries the manager.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The camera app answers the capture the camera step asked for. */
    static void camera(Activity cameraStep, Bitmap photo) {
        // Consumes the capture intent the camera step started, so the result answers that request.
        // A null photo sends RESULT_OK with no data intent.
        Intent capture = shadowOf(app()).getNextStartedActivity();
        shadowOf(cameraStep).receiveResult(capture, Activity.RESULT_OK, photo == null ? null : new Intent().putExtra("data", photo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signed up with the northern utility: the preferences sign-up leaves. */
    static void signedUp(String phone) {
        // commit() writes synchronously, so the next screen reads these values at once.
        prefs().edit().putString("phoneNumber", phone).putString("emailAddress", "ana@example.com")
                .putString("firstName", "Ana").putString("lastName", "Reyes").putString("userID", "u-101")
                .putString("authToken", NORTHERN).putString("serviceEndpoint", "northern.irestore.test")
                .putString("bucketName", "irestore-northern").putBoolean("ACCEPTANCE", true).commit();
    }

    /** Opens a group of the damage menu, the only one open, and taps one of its rows. */
    static View tapChild(ExpandableListView menu, int group, int child) {
        menu.expandGroup(group);
        // Taps the child at its flat position. With only this group open, groups 0..group take the
        // first group + 1 positions, so group 1 child 0 sits at position 2. The child index is
        // passed as the id.
        View row = menu.getExpandableListAdapter().getChildView(group, child, false, null, menu);
        menu.performItemClick(row, group + 1 + child, child);
        return row;
    }

    /** From the damage menu through the camera step: one or two photos, then SubmitReport. */
    static SubmitReport newReport(int photos) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tapChild(home.findViewById(R.id.lvExp), 1, 0);
        Activity cameraStep = next();
        camera(cameraStep, RunApp.photo(Color.RED));
        // In the dialog after the first photo, positive requests a second capture, which is
        // answered in blue, while negative continues with one photo.
        press(photos == 2 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        if (photos == 2) {
            camera(cameraStep, RunApp.photo(Color.BLUE));
        }
        return next();
    }
}

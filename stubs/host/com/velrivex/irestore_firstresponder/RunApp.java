// Start run of the app in its host: Robolectric stands in for the Android device, its launcher and
// its user. It starts the stand-in server, launches the manifest's launcher activity, lets the
// splash pass and shows the screen that follows: its views are printed and a PNG of it is saved
// under target/screens/. Steps given in -Dsteps="...; ..." then act as the user (README, Start).
package com.velrivex.irestore_firstresponder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    Activity screen;
    Intent capture;
    AlertDialog dialog;
    NetworkInfo network;
    int shots, toasts;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        // The user allows location when Android asks; the device's storage is mounted.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        String launcher = app().getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        // Unlike a start from the launcher, the activity is built straight from its class, so its
        // intent carries no MAIN action or LAUNCHER category.
        show(Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get());
        for (String step : ("wait 3;" + System.getProperty("steps", "")).split(";")) {
            if (!step.isBlank()) {
                System.out.println("> " + step.trim());
                act(step.trim().split(" ", 2));
                settle();
            }
        }
        show(screen);
    }

    /** One thing the user, or the device, does. */
    void act(String[] step) throws Exception {
        // {code}: the one-time code the user reads in the text message the stand-in server sent.
        String arg = step.length > 1 ? step[1].replace("{code}", String.valueOf(StandInServer.lastOtp)) : "";
        switch (step[0]) {
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
                break;
            case "type": // type <view id> <text>
                String[] field = arg.split(" ", 2);
                ((EditText) screen.findViewById(app().getResources().getIdentifier(field[0], "id", app().getPackageName())))
                        .setText(field.length > 1 ? field[1] : "");
                break;
            case "click": // a button of the open dialog, or a view showing this text
                if (dialog != null && dialog.isShowing()) {
                    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                        Button button = dialog.getButton(which);
                        if (button != null && arg.equalsIgnoreCase(button.getText().toString())) {
                            button.performClick();
                            return;
                        }
                    }
                }
                ArrayList<View> found = new ArrayList<>();
                screen.getWindow().getDecorView().findViewsWithText(found, arg, View.FIND_VIEWS_WITH_TEXT);
                if (found.isEmpty()) {
                    // When no view shows the text, menu item 0 is clicked whatever the text was,
                    // where a user could only tap something they see.
                    shadowOf(screen).clickMenuItem(0); // the action bar's menu item
                } else {
                    found.get(0).performClick();
                }
                break;
            case "row": // row <n> of the screen's list
                AbsListView list = find(screen.getWindow().getDecorView(), AbsListView.class);
                int position = Integer.parseInt(arg);
                // A touch on a ListView passes the row on screen and the adapter's getItemId; here
                // the row is a fresh view from getView and the id is the position.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                break;
            case "scroll": // the user flings the screen's list to its end
                AbsListView flung = find(screen.getWindow().getDecorView(), AbsListView.class);
                // Jumps to the last row with setSelection; no touch fling is played.
                flung.setSelection(flung.getAdapter().getCount() - 1);
                break;
            case "icon": // the sync icon of row <n> in My Reports
                AbsListView reports = find(screen.getWindow().getDecorView(), AbsListView.class);
                // The click lands on the icon of a row built afresh by getView, not on the row
                // shown on screen.
                reports.getAdapter().getView(Integer.parseInt(arg), null, reports).findViewById(R.id.syncstatus).performClick();
                break;
            case "tap": // tap <view id>
                screen.findViewById(app().getResources().getIdentifier(arg, "id", app().getPackageName())).performClick();
                break;
            case "photo": // the camera app answers: photo <colour name>, or photo cancel
                boolean taken = !arg.equals("cancel");
                shadowOf(screen).receiveResult(capture, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        taken ? new Intent().putExtra("data", photo(Color.parseColor(arg))) : null);
                break;
            case "gps": // gps <latitude>,<longitude>: the device has a fix; gps off: location is off
                LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
                shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, !arg.equals("off"));
                shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, !arg.equals("off"));
                if (!arg.equals("off")) {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(arg.split(",")[0]));
                    fix.setLongitude(Double.parseDouble(arg.split(",")[1]));
                    shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
                }
                break;
            case "offline":
            case "online":
                ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
                network = step[0].equals("online") ? network : connectivity.getActiveNetworkInfo();
                shadowOf(connectivity).setActiveNetworkInfo(step[0].equals("online") ? network : null);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step[0]);
        }
    }

    static Bitmap photo(int color) {
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    /** Lets the app work for a while, as Android would: screens it starts open, services run. */
    void settle() throws Exception {
        // The app's clock stands still during these 2.5 real seconds: idle() runs only tasks
        // already due, so work the app delays waits for a wait step, while on a device time would
        // pass.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            startTransfers();
            Intent next = shadowOf(app()).getNextStartedActivity();
            // An intent with no component is not handed to another app, as Android would do; it is
            // kept in capture for a later photo step to answer.
            if (next != null && next.getComponent() == null) {
                capture = next;
                System.out.println("  the app asks the system for: " + next.getAction());
            } else if (next != null) {
                // The new screen is set up beside the old one, which gets no onPause or onStop,
                // unlike on a device.
                show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != dialog && latest != null && latest.isShowing()) {
                dialog = latest;
                System.out.println("  dialog: " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage());
            }
        }
    }

    /** Android starts the AWS transfer service the app asked for. */
    static void startTransfers() {
        ServiceController<TransferService> service = null;
        // Every started service intent goes to one TransferService, whatever component it names,
        // where Android starts the service the intent names.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            service = service == null ? Robolectric.buildService(TransferService.class, intent).create() : service.withIntent(intent);
            service.startCommand(0, 1);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Prints the screen's views and saves a PNG of it. */
    void show(Activity activity) throws Exception {
        screen = activity;
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen: " + name + " (" + activity.getActionBar().getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(String.format("target/screens/%02d-%s.png", ++shots, name));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ImageView && view.getId() == R.id.syncstatus) { // a report's sync state
            int shown = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(indent + "sync icon: " + (shown == 0 ? "none" : app().getResources().getResourceEntryName(shown)));
        } else if (view instanceof AbsListView) {
            System.out.println(indent + view.getClass().getSimpleName() + ", rows: " + ((AbsListView) view).getAdapter().getCount());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + (view instanceof AbsListView ? "  " : ""));
        }
    }
}

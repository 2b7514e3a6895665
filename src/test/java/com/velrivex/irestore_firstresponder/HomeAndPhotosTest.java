/*
 * Tests the damage menu and the camera step. It covers the six coloured groups sized to share the
 * screen, a subtype row opening the camera, and one or two photos arriving at SubmitReport as
 * files and shown images. It also covers cancelled captures and the GPS alert when no provider is
 * enabled. Photo counts and paths are read from static fields on AndroidCameraApi_pinchZoom.
 */
package com.velrivex.irestore_firstresponder;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeAndPhotosTest extends AppRun {

    @Test
    public void menuShowsTheSixDamageGroupsSharingTheScreen() {
        // The field is zeroed so the assertions see the height HomeActivity computes in this run,
        // not a value left by another test.
        Utils.menuItemsHeight = 0;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView menu = home.findViewById(R.id.lvExp);
        assertEquals(6, menu.getExpandableListAdapter().getGroupCount());
        int screen = home.getResources().getDisplayMetrics().heightPixels;
        // Six rows must fit below the action bar and seven must not, so the row height is about a
        // sixth of that space. For example, with 1200 px free the height lies in (171.4, 200].
        assertTrue(Utils.menuItemsHeight * 6 <= screen - home.getActionBar().getHeight());
        assertTrue(Utils.menuItemsHeight * 7 > screen - home.getActionBar().getHeight());
        int[] colors = {Color.rgb(46, 125, 50), Color.rgb(239, 108, 0), Color.rgb(121, 85, 72),
                Color.rgb(191, 144, 0), Color.rgb(198, 40, 40), Color.rgb(21, 101, 192)};
        for (int group = 0; group < 6; group++) {
            TextView header = menu.getExpandableListAdapter().getGroupView(group, false, null, menu).findViewById(R.id.lblListHeader);
            assertEquals(Utils.menuItemsHeight, header.getLayoutParams().height);
            // The header background is a bitmap whose corner pixel carries the group colour, in
            // the order of colors.
            assertEquals(colors[group], ((BitmapDrawable) header.getBackground()).getBitmap().getPixel(0, 0));
        }
    }

    @Test
    public void subtypeStartsTheCameraStepAndCloseFoldsTheGroup() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView menu = home.findViewById(R.id.lvExp);
        // Group 0 child 3 folds its group and starts no screen.
        tapChild(menu, 0, 3);
        assertFalse(menu.isGroupExpanded(0));
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // Collapsing again keeps group 3 the only open group, so tapChild's flat position 3 + 1 +
        // 0 = 4 lands on its first child.
        menu.collapseGroup(0);
        tapChild(menu, 3, 0);
        assertEquals("ELECTRIC EQUIPMENT", Utils.damageType);
        assertEquals("Meter Damage", Utils.damageSubtype);
        assertTrue(next() instanceof AndroidCameraApi_pinchZoom);
    }

    @Test
    public void onePhotoReachesSubmitReportAsFiles() throws Exception {
        gpsFix(40.71, -74.0);
        SubmitReport submit = newReport(1);
        // imageNumber counts the photos the camera step kept, and each one exists on disk along
        // with its thumbnail.
        assertEquals(1, AndroidCameraApi_pinchZoom.imageNumber);
        assertTrue(AndroidCameraApi_pinchZoom.imageURL1.isFile());
        assertTrue(AndroidCameraApi_pinchZoom.thumbnailURL1.isFile());
        assertNull(AndroidCameraApi_pinchZoom.imageURL2);
        // A further idle runs the posted image loading before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, shown(submit.findViewById(R.id.image1)).getPixel(50, 50));
        assertNull(shown(submit.findViewById(R.id.image2)));
    }

    @Test
    public void twoPhotosReachSubmitReportAndATapZoomsTheSecond() throws Exception {
        gpsFix(40.71, -74.0);
        SubmitReport submit = newReport(2);
        assertEquals(2, AndroidCameraApi_pinchZoom.imageNumber);
        assertTrue(AndroidCameraApi_pinchZoom.imageURL1.isFile());
        assertTrue(AndroidCameraApi_pinchZoom.imageURL2.isFile());
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the second image opens PinchZoomActivity with the blue photo.
        submit.findViewById(R.id.image2).performClick();
        PinchZoomActivity zoom = next();
        Bitmap photo = shown(zoom.findViewById(R.id.zoomImage));
        assertEquals(Color.BLUE, photo.getPixel(0, 0));
    }

    @Test
    public void cancelledCaptureLeavesTheUserWhereTheyWere() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tapChild(home.findViewById(R.id.lvExp), 2, 1);
        Activity cameraStep = next();
        camera(cameraStep, RunApp.photo(Color.RED));
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        // Consumes the second capture intent and answers it with RESULT_CANCELED and no data.
        shadowOf(cameraStep).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // The cancelled second capture leaves the dialog open and the count at 1, and negative
        // then proceeds with one photo.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, AndroidCameraApi_pinchZoom.imageNumber);
        press(BUTTON_NEGATIVE);
        assertTrue(next() instanceof SubmitReport);

        tapChild(home.findViewById(R.id.lvExp), 2, 1);
        cameraStep = next();
        // Cancelling the first capture finishes the camera step with no photo counted.
        shadowOf(cameraStep).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cameraStep.isFinishing());
        assertEquals(0, AndroidCameraApi_pinchZoom.imageNumber);
    }

    @Test
    public void noLocationProviderShowsTheGpsAlert() throws Exception {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network disabled, SubmitReport still opens, but it shows the "GPS
        // settings" dialog and no location is stored.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        newReport(1);
        assertEquals("GPS settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(Utils.currentLocation);
    }
}

/*
 * Tests submitting a report from SubmitReport: the fields and photos that reach the server and S3,
 * the SQLite row and its sync status, form validation, offline submits, unreachable AWS and a
 * rejected token. report builds a signed-up user in Chicago up to a filled form. submitAndUpload
 * runs the uploads and expects ReportSubmitted, and row and uploadedPixel read back the results.
 */
package com.velrivex.irestore_firstresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class SubmitReportTest extends AppRun {

    /** A signed-up user in Chicago reports a wire with the given photos and form. */
    static SubmitReport report(int photos, String address, String pole, String comment) throws Exception {
        signedUp("5550101");
        gpsFix(41.88, -87.63);
        SubmitReport submit = newReport(photos);
        fill(submit, address, pole, comment);
        return submit;
    }

    static void fill(SubmitReport submit, String address, String pole, String comment) {
        type(submit, R.id.streetAddress, address);
        type(submit, R.id.poleNumber, pole);
        type(submit, R.id.comment, comment);
    }

    static Reports row(SubmitReport submit) {
        return new DatabaseHandler(app()).GetSelectedReport(submit.reportID);
    }

    /** Submits, lets Android run the uploads, and waits for ReportSubmitted. */
    static void submitAndUpload(SubmitReport submit) throws Exception {
        click(submit, "Submit");
        // Uploads run in a service, so the helper waits for that service to start before
        // RunApp.startTransfers runs it.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        RunApp.startTransfers();
        assertTrue(next() instanceof ReportSubmitted);
    }

    static int uploadedPixel(SubmitReport submit, int photo) {
        // Objects are keyed bucket/tenant/reportID-photo.png, so photo 2 is read from
        // ".../<id>-2.png". Its first pixel shows which capture colour was sent.
        byte[] png = StandInServer.objects.get("irestore-northern/northern/" + submit.reportID + "-" + photo + ".png");
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
    }

    @Test
    public void reportWithOnePhotoReachesTheServerAndS3() throws Exception {
        SubmitReport submit = report(1, "12 Main St, Apt #4", "P 100", "Sparks, then smoke.");
        submitAndUpload(submit);

        JSONObject sent = StandInServer.reports.get(submit.reportID);
        // The fields are joined with "/" so that one assertion compares them all. The damage type
        // and subtype come from group 1 child 0 of the menu.
        assertEquals("WIRE/Wire Arcing/12 Main St, Apt #4/P 100/Sparks, then smoke./Ana Reyes", sent.getString("damageType") + "/"
                + sent.getString("damageSubType") + "/" + sent.getString("userAddress") + "/"
                + sent.getString("poleNumber") + "/" + sent.getString("comments") + "/" + sent.getString("name"));
        // The address parts are resolved from the Chicago fix that report sets.
        assertEquals("121 N LaSalle St, Chicago, IL 60602, USA/Chicago/IL/US/60602", sent.getString("resolvedAddress") + "/"
                + sent.getString("city") + "/" + sent.getString("stateShortName") + "/"
                + sent.getString("countryShortName") + "/" + sent.getString("zipcode"));
        assertEquals("https://irestore-northern.s3.amazonaws.com/northern/" + submit.reportID + "-1.png", sent.getString("image1"));
        assertEquals(Color.RED, uploadedPixel(submit, 1));
        Reports row = row(submit);
        assertEquals("synched", row.getReportSyncStatus());
        assertEquals(sent.getString("_id"), row.getMongo_Id());
        // The thumbnail path in SQLite points to a file on disk.
        assertTrue(row.getThumbnailPath(), new java.io.File(row.getThumbnailPath()).isFile());
    }

    @Test
    public void reportWithTwoPhotosUploadsBoth() throws Exception {
        SubmitReport submit = report(2, "260 Broadway", "", "");
        submitAndUpload(submit);
        // The second upload can end after ReportSubmitted opens, so the test waits for its flag
        // before reading the objects.
        waitFor(() -> "true".equals(row(submit).getIsImg2Uploaded()));
        assertEquals(Color.RED, uploadedPixel(submit, 1));
        assertEquals(Color.BLUE, uploadedPixel(submit, 2));
        assertEquals("synched", row(submit).getReportSyncStatus());
    }

    @Test
    public void offlineTheRowIsKeptAsFailed() throws Exception {
        SubmitReport submit = report(1, "260 Broadway", "", "");
        online(false);
        click(submit, "Submit");
        // Offline, ReportSubmitted still opens. The row is kept as failed with the local photo
        // path, and the server receives nothing.
        assertTrue(next() instanceof ReportSubmitted);
        assertEquals("failed", row(submit).getReportSyncStatus());
        assertEquals(AndroidCameraApi_pinchZoom.imageURL1.getPath(), row(submit).getImgUrl_1());
        assertTrue(StandInServer.reports.isEmpty());
    }

    @Test
    public void invalidFormShowsItsToastAndKeepsNoRow() throws Exception {
        signedUp("5550101");
        gpsFix(40.71, -74.0);
        SubmitReport submit = newReport(1);
        // Each case gives the address, pole number, comment and the toast expected on submit. The
        // fields are refilled before each submit.
        String[][] cases = {
                {"  ", "", "", submit.getString(R.string.empty_address)},
                {"12 Main St!", "", "", "Only alphabets, numbers and .,:, ; , / ,@,#,-,_ ,()', & and space is accepted"},
                {"12 Main St", "P-100", "", submit.getString(R.string.invalid_polenumber)},
                {"12 Main St", "P100", "sparks!", "Only alphabets, numbers and .,:, ; , / ,@,#,-,_ ,()', & and space is accepted"}};
        for (String[] c : cases) {
            fill(submit, c[0], c[1], c[2]);
            click(submit, "Submit");
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // With Utils.assetImage cleared, a valid form is refused with no_location. After all
        // cases, no row is stored and no screen has started.
        Utils.assetImage = null;
        fill(submit, "12 Main St", "", "");
        click(submit, "Submit");
        assertEquals(submit.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DatabaseHandler(app()).getTotalReports());
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void uploadThatCannotReachAwsLeavesTheRowFailed() throws Exception {
        SubmitReport submit = report(1, "260 Broadway", "", "");
        StandInServer.stopAws();
        submitAndUpload(submit);
        // With AWS unreachable ReportSubmitted still opens, but the row stays failed and no object
        // is stored.
        assertEquals("failed", row(submit).getReportSyncStatus());
        assertTrue(StandInServer.objects.isEmpty());
    }

    @Test
    public void wrongTokenShowsUnauthorizedUser() throws Exception {
        signedUp("5550101");
        // A token the server rejects gives the "Unauthorized user" toast. The row is stored as
        // failed and no screen follows.
        prefs().edit().putString("authToken", "expired").commit();
        gpsFix(41.88, -87.63);
        SubmitReport submit = newReport(1);
        fill(submit, "260 Broadway", "", "");
        click(submit, "Submit");
        waitFor(() -> "Unauthorized user".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("failed", row(submit).getReportSyncStatus());
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }
}

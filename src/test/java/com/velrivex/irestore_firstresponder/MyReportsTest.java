/*
 * Tests the "My Reports" list, which is read from SQLite when offline and from the server when
 * online, ten reports a page. It also tests syncing reports that were submitted offline by tapping
 * a row's icon. keep stores reports that are already synched in both places, and keptOffline
 * creates failed ones through the real submit flow. sync starts uploads whose outcome the tests
 * read back from SQLite, StandInServer.reports and StandInServer.objects. The uploads that
 * StandInServer.stopAws, startAws and failingKeys allow decide whether a sync ends failed or
 * synched.
 */
package com.velrivex.irestore_firstresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

public class MyReportsTest extends AppRun {

    /** A synched report that both SQLite and the server hold; day n of December. */
    static String keep(int n) throws Exception {
        HashMap<String, String> report = new HashMap<>();
        // The day is zero-padded into the id, so n = 5 gives "5550101_20261205100000". That is
        // also the key later looked up in StandInServer.reports.
        String id = String.format("5550101_202612%02d100000", n);
        report.put("id", id);
        report.put("deviceReportId", id);
        report.put("phone", "5550101");
        report.put("submissionDate", String.format("2026-12-%02dT10:00:00-0500", n));
        report.put("damageSubType", "Pole Leaning");
        report.put("userAddress", "Report " + n);
        report.put("thumbnailPath", "");
        report.put("reportSynchedStatus", "synched");
        report.put("isActive", "true");
        // The server's id for the saved report is stored as mongoID before the row goes into
        // SQLite, so both sides refer to the same report.
        report.put("mongoID", StandInServer.saveReport("northern", report));
        new DatabaseHandler(app()).enterReports(report);
        return id;
    }

    /** "My Reports" on the damage menu's action bar. */
    static ViewDamageReport myReports() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Menu item 0 of the home screen's action bar opens the list. The wait then holds until
        // Utils.progress, the loading dialog, is gone.
        shadowOf(home).clickMenuItem(0);
        ViewDamageReport list = next();
        waitFor(() -> !Utils.progress.isShowing());
        return list;
    }

    static ListView list(Activity screen) {
        return screen.findViewById(R.id.list);
    }

    static String address(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.location)).getText().toString();
    }

    /** A fling to the end of the list on a screen showing seven rows. */
    static void scroll(ListView list) throws Exception {
        // Calls the list's private scroll listener directly, with the last seven rows visible. For
        // example, 10 rows give onScroll(list, 3, 7, 10), which is the end of the first page.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int rows = list.getAdapter().getCount();
        listener.onScroll(list, rows - 7, 7, rows);
        waitFor(() -> !Utils.progress.isShowing());
    }

    @Test
    public void noReportsShowsTheEmptyView() throws Exception {
        signedUp("5550101");
        // The list is built directly, with no reports in SQLite or on the server.
        ViewDamageReport screen = Robolectric.buildActivity(ViewDamageReport.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noReports).getVisibility());
        assertEquals(0, list(screen).getAdapter().getCount());
    }

    @Test
    public void tenAPageThenScrollingLoadsTheRest() throws Exception {
        signedUp("5550101");
        // Twenty-three reports are kept and the server marks the oldest inactive, leaving 22. The
        // pages then hold 10, 20 and 22 rows, newest first, so Report 23 comes first and Report 2
        // last at index 21.
        for (int day = 1; day <= 23; day++) {
            keep(day);
        }
        StandInServer.reports.get(String.format("5550101_202612%02d100000", 1)).put("isActive", "false"); // on page 3
        ListView list = list(myReports());
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Report 23", address(list, 0));
        scroll(list);
        assertEquals(20, list.getAdapter().getCount());
        scroll(list);
        assertEquals(22, list.getAdapter().getCount());
        assertEquals("Report 2", address(list, 21));
    }

    @Test
    public void reportDeletedOnTheServerIsHiddenOnlineAndKeptInSqlite() throws Exception {
        signedUp("5550101");
        keep(1);
        String deleted = keep(2);
        keep(3);
        StandInServer.reports.get(deleted).put("isActive", "false");

        // Offline, the list comes from SQLite and still holds all three reports.
        online(false);
        ListView offlineList = list(Robolectric.buildActivity(ViewDamageReport.class).setup().get());
        assertEquals(3, offlineList.getAdapter().getCount());

        online(true);
        ListView onlineList = list(myReports());
        // Online, the server's inactive report is dropped and the rest are listed newest first.
        // The SQLite row is kept, but its isActive is now "false".
        assertEquals(2, onlineList.getAdapter().getCount());
        assertEquals("Report 3", address(onlineList, 0));
        assertEquals("Report 1", address(onlineList, 1));
        assertEquals("false", new DatabaseHandler(app()).GetSelectedReport(deleted).getIsActive());
    }

    /** Two reports kept offline, one with an address resolved before; each icon tap syncs its report. */
    @Test
    public void tappingAnUnsyncedRowsIconSyncsIt() throws Exception {
        signedUp("5550101");
        SubmitReport[] kept = new SubmitReport[2];
        for (int i = 0; i < 2; i++) {
            // Report 0 has no preset address and a fix with no postal code, while report 1 has an
            // address already set in Utils.
            gpsFix(i == 0 ? 63.11 : 41.88, i == 0 ? -151.19 : -87.63); // Denali has no postal code
            Utils.addressString = i == 0 ? null : "City Hall, Chicago";
            Utils.city = i == 0 ? null : "Chicago";
            kept[i] = keptOffline(1, "Lot " + i);
        }
        // The resolvedAddress + "/" + zipcode values each sync should send: an empty zipcode for
        // the first, a single space for the second.
        String[] resolved = {"Denali National Park, AK, USA/", "City Hall, Chicago/ "};

        ListView list = list(myReports());
        for (int i = 0; i < 2; i++) {
            // Rows run newest first, so report i sits at position 1 - i.
            int position = 1 - i;
            assertEquals("Lot " + i, address(list, position));
            sync(list, position);
            String id = kept[i].reportID;
            waitFor(() -> "synched".equals(new DatabaseHandler(app()).GetSelectedReport(id).getReportSyncStatus()));
            assertEquals(resolved[i], StandInServer.reports.get(id).getString("resolvedAddress") + "/" + StandInServer.reports.get(id).getString("zipcode"));
            // The image URL is built from the bucket, the tenant and the report id, and the object
            // itself is stored under the same key.
            assertEquals("https://irestore-northern.s3.amazonaws.com/northern/" + id + "-1.png", StandInServer.reports.get(id).getString("image1"));
            assertTrue(StandInServer.objects.containsKey("irestore-northern/northern/" + id + "-1.png"));
        }
    }

    /** A report submitted offline: SQLite keeps it as failed; then the network is back. */
    static SubmitReport keptOffline(int photos, String address) throws Exception {
        // The report is submitted offline, ReportSubmitted is consumed, and the network is
        // restored.
        online(false);
        SubmitReport kept = newReport(photos);
        type(kept, R.id.streetAddress, address);
        click(kept, "Submit");
        next();
        online(true);
        Thread.sleep(1000); // report ids count in seconds
        return kept;
    }

    static Reports stored(SubmitReport kept) {
        return new DatabaseHandler(app()).GetSelectedReport(kept.reportID);
    }

    /** Taps a row's sync icon, and Android runs the uploads it asks for. */
    static void sync(ListView list, int position) throws Exception {
        list.getAdapter().getView(position, null, list).findViewById(R.id.syncstatus).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        RunApp.startTransfers();
    }

    /** The list draws its rows again before each upload ends; a later visit resumes the report at its photo. */
    @Test
    public void uploadUpdatesTheReportItWasStartedFor() throws Exception {
        signedUp("5550101");
        gpsFix(41.88, -87.63);
        String older = keep(1);
        SubmitReport newer = keptOffline(1, "Lot 1");
        // With AWS stopped the newer report's upload fails. Re-inflating row 1 while it runs must
        // not move the failure onto the older report, which stays synched.
        StandInServer.stopAws();
        ListView list = list(myReports());
        sync(list, 0);
        address(list, 1);
        waitFor(() -> "failed".equals(stored(newer).getReportSyncStatus()));
        assertEquals("synched", new DatabaseHandler(app()).GetSelectedReport(older).getReportSyncStatus());

        // After AWS restarts a fresh visit syncs the same report, which ends synched with the
        // server's _id stored.
        StandInServer.startAws();
        list = list(myReports());
        sync(list, 0);
        address(list, 1);
        waitFor(() -> "synched".equals(stored(newer).getReportSyncStatus()));
        assertEquals(StandInServer.reports.get(newer.reportID).getString("_id"), stored(newer).getMongo_Id());
    }

    /** Both photos of a report are sent, though the last one taken had one; a failed second photo is sent again. */
    @Test
    public void bothPhotosAreSentAndAFailedSecondOneIsRetried() throws Exception {
        signedUp("5550101");
        gpsFix(41.88, -87.63);
        // The two-photo report is older, so it sits at position 1 below the one-photo report.
        SubmitReport two = keptOffline(2, "Two photos");
        keptOffline(1, "One photo");
        // With failingKeys set, the sync ends failed, but photo 1 still arrives red.
        StandInServer.failingKeys = "-2.png";
        ListView list = list(myReports());
        sync(list, 1);
        waitFor(() -> "failed".equals(stored(two).getReportSyncStatus()));
        assertEquals(Color.RED, SubmitReportTest.uploadedPixel(two, 1));

        // Clearing failingKeys lets the retry send photo 2 and finish the report.
        StandInServer.failingKeys = null;
        sync(list, 1);
        waitFor(() -> "synched".equals(stored(two).getReportSyncStatus()));
        assertEquals(Color.BLUE, SubmitReportTest.uploadedPixel(two, 2));
    }

    /** Both photos fail; a retry sends photo 1 and leaves the row open for photo 2. */
    @Test
    public void retryAfterBothPhotosFailedKeepsTheRowOpenForTheSecond() throws Exception {
        signedUp("5550101");
        gpsFix(41.88, -87.63);
        SubmitReport two = keptOffline(2, "Two photos");
        StandInServer.stopAws();
        ListView list = list(myReports());
        sync(list, 0);
        TransferUtility transfers = new TransferUtility(new AmazonS3Client(), app());
        // Both uploads must reach FAILED in the transfer database before the row's status is
        // checked.
        waitFor(() -> transfers.getTransfersWithTypeAndState(TransferType.UPLOAD, TransferState.FAILED).size() == 2);
        waitFor(() -> "failed".equals(stored(two).getReportSyncStatus()));

        StandInServer.startAws();
        sync(list, 0);
        // The first retry uploads only photo 1 and leaves the row failed. A second tap is needed
        // for photo 2.
        waitFor(() -> "true".equals(stored(two).getIsImg1Uploaded()));
        assertEquals("failed", stored(two).getReportSyncStatus());
        sync(list, 0);
        waitFor(() -> "synched".equals(stored(two).getReportSyncStatus()));
        assertEquals(Color.BLUE, SubmitReportTest.uploadedPixel(two, 2));
    }

    @Test
    public void offlineTapBringsTheIconBack() throws Exception {
        signedUp("5550101");
        gpsFix(41.88, -87.63);
        online(false);
        SubmitReport kept = newReport(1);
        type(kept, R.id.streetAddress, "Lot 7");
        click(kept, "Submit");
        next();
        ListView list = list(Robolectric.buildActivity(ViewDamageReport.class).setup().get());
        View row = list.getAdapter().getView(0, null, list);
        // Offline, the tap swaps the icon for the row's progress bar, then restores the icon.
        // Nothing reaches the server.
        row.findViewById(R.id.syncstatus).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_progress).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.syncstatus).getVisibility());
        waitFor(() -> row.findViewById(R.id.syncstatus).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.row_progress).getVisibility());
        assertTrue(StandInServer.reports.isEmpty());
    }
}

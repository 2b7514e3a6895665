package com.velrivex.irestore_firstresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

public class MyReportsTest extends AppRun {

    /** A synched report that both SQLite and the server hold; day n of December. */
    static String keep(int n) throws Exception {
        HashMap<String, String> report = new HashMap<>();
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
        report.put("mongoID", StandInServer.saveReport("northern", report));
        new DatabaseHandler(app()).enterReports(report);
        return id;
    }

    /** "My Reports" on the damage menu's action bar. */
    static ViewDamageReport myReports() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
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

    static void scroll(ListView list, int firstVisible) throws Exception {
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScroll(list, firstVisible, 4, list.getAdapter().getCount());
        waitFor(() -> !Utils.progress.isShowing());
    }

    @Test
    public void noReportsShowsTheEmptyView() throws Exception {
        signedUp("5550101");
        ViewDamageReport screen = Robolectric.buildActivity(ViewDamageReport.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noReports).getVisibility());
        assertEquals(0, list(screen).getAdapter().getCount());
    }

    @Test
    public void tenAPageThenScrollingLoadsTheRest() throws Exception {
        signedUp("5550101");
        for (int day = 1; day <= 23; day++) {
            keep(day);
        }
        ListView list = list(myReports());
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Report 23", address(list, 0));
        scroll(list, 6);
        assertEquals(20, list.getAdapter().getCount());
        scroll(list, 16);
        assertEquals(23, list.getAdapter().getCount());
        assertEquals("Report 1", address(list, 22));
    }

    @Test
    public void reportDeletedOnTheServerIsHiddenOnlineAndKeptInSqlite() throws Exception {
        signedUp("5550101");
        keep(1);
        String deleted = keep(2);
        keep(3);
        StandInServer.reports.get(deleted).put("isActive", "false");

        online(false);
        ListView offlineList = list(Robolectric.buildActivity(ViewDamageReport.class).setup().get());
        assertEquals(3, offlineList.getAdapter().getCount());

        online(true);
        ListView onlineList = list(myReports());
        assertEquals(2, onlineList.getAdapter().getCount());
        assertEquals("Report 3", address(onlineList, 0));
        assertEquals("Report 1", address(onlineList, 1));
        assertEquals("false", new DatabaseHandler(app()).GetSelectedReport(deleted).getIsActive());
    }

    /** Two reports kept offline, one with an address resolved before; each icon tap syncs its report. */
    @Test
    public void tappingAnUnsyncedRowsIconSyncsIt() throws Exception {
        signedUp("5550101");
        gpsFix(41.88, -87.63);
        online(false);
        SubmitReport[] kept = new SubmitReport[2];
        for (int i = 0; i < 2; i++) {
            Utils.addressString = i == 0 ? null : "City Hall, Chicago";
            Utils.city = i == 0 ? null : "Chicago";
            kept[i] = newReport(1);
            type(kept[i], R.id.streetAddress, "Lot " + i);
            click(kept[i], "Submit");
            next();
            Thread.sleep(1000); // report ids count in seconds
        }
        String[] resolved = {"121 N LaSalle St, Chicago, IL 60602, USA", "City Hall, Chicago"};

        online(true);
        ListView list = list(myReports());
        for (int i = 0; i < 2; i++) {
            int position = 1 - i;
            assertEquals("Lot " + i, address(list, position));
            list.getAdapter().getView(position, null, list).findViewById(R.id.syncstatus).performClick();
            waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
            RunApp.startTransfers();
            String id = kept[i].reportID;
            waitFor(() -> "synched".equals(new DatabaseHandler(app()).GetSelectedReport(id).getReportSychStatuc()));
            assertEquals(resolved[i], StandInServer.reports.get(id).getString("resolvedAddress"));
            assertEquals("https://irestore-northern.s3.amazonaws.com/northern/" + id + "-1.png", StandInServer.reports.get(id).getString("image1"));
            assertTrue(StandInServer.objects.containsKey("irestore-northern/northern/" + id + "-1.png"));
        }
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
        row.findViewById(R.id.syncstatus).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_progress).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.syncstatus).getVisibility());
        waitFor(() -> row.findViewById(R.id.syncstatus).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.row_progress).getVisibility());
        assertTrue(StandInServer.reports.isEmpty());
    }
}

/*
 * Lists the user's stored damage reports in a paged list and lets the user retry syncing any
 * report whose upload has not finished. Rows come from the local database. Offline they are read
 * directly through getReports_From_Database. Online, STAsyncHttpConnection first fetches a server
 * page, and fetchReportsFromServer uses it to mark reports the server has deactivated before
 * reading the same page locally. ReportsAdapter draws each row, and a tap on the sync icon resumes
 * at the first unfinished stage: the report post (reverse-geocoded first when no resolved address
 * is stored), then the first image upload, then the second. Every stage's callback writes the
 * outcome to the database and refills reports_data, the list the activity and adapter share.
 */
package com.velrivex.irestore_firstresponder;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State here is shared between UI callbacks, background tasks and the inner adapter: header values
 * and the exception field are written by background work and read back on the main thread in the
 * tasks' onPostExecute.
 */
@SuppressWarnings("ALL")
public class ViewDamageReport extends BaseActivity{

    /**
     * Created only after the first load has been requested in onCreate, so a load that finishes
     * before it exists skips notifyDataSetChanged through the null checks below.
     */
    ReportsAdapter cAdapter;
    List<String> listReports;
    ListView list;
    View footer;

    Handler handler;
    ListView reports_listview;

    BroadcastReceiver updateUIReceiver;
    IntentFilter filter;

    GPSTracker gps;

    SharedPreferences preferences;

    DatabaseHandler dba;

    /**
     * Backing list handed to ReportsAdapter. Paging appends to it, and each reload after a sync
     * step, upload or broadcast clears it and refills it from getReports_From_Database(0, ...).
     */
    ArrayList<Reports> reports_data = new ArrayList<Reports>();

    public ViewDamageReport(){}

    final int FIRST_FETCH_COUNT = 10;
    /**
     * Number of stored reports, read once in onCreate. The scroll listener stops asking for pages
     * once the list holds this many rows, and fetchReportsFromServer removes the listener when the
     * adapter count reaches it.
     */
    int TOTAL_LIST_ITEMS = -1;
    boolean isLoading = false;
    /**
     * loading starts true and is cleared only when the list's row count rises above previousTotal,
     * so a new page is requested only after the previous one has arrived. For example, with
     * previousTotal 0 the first 10 rows clear it and set previousTotal to 10; the next request
     * sets it again until the count passes 10.
     */
    private int previousTotal = 0;
    private boolean loading = true;

    /**
     * Address parts filled by ReportsAdapter.DownloadTask from the reverse-geocoding response and
     * sent with that report's post.
     */
    String userAddress, city, state, stateAbbr, country, countryAbbr, zipcode;

    /**
     * phoneNo selects the user's reports in the page URL. authToken, userID and tenantName are
     * re-read before each request and sent as its x-access-token, x-user-id and x-account-key
     * headers, both by this activity's task and by the adapter's sync code, which writes these
     * same fields.
     */
    String phoneNo, authToken, userID, serviceEndPoint, tenantName, httpPostData;

    /**
     * Limits only the connect step, in milliseconds (3 seconds); no read timeout is set on the
     * connections that use it.
     */
    private static final int CONNECTION_TIMEOUT = 3000;
    private static final char PARAMETER_EQUALS_CHAR = '=';
    private static final char PARAMETER_DELIMITER = '&';

    /**
     * Cleared at the start of each STAsyncHttpConnection request and set when it throws.
     * onPostExecute then shows the generic error toast instead of parsing a response.
     */
    Exception exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_view_damage_report);

        // Same preference file the adapter reads; serviceEndpoint, phoneNumber, authToken and
        // userID all come from it.
        preferences = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The text before its first dot becomes the tenant name, e.g. "abc.def.ghi" gives "abc".
        serviceEndPoint = preferences.getString("serviceEndpoint", "");

        phoneNo = preferences.getString("phoneNumber", "");
        // The font is loaded from the app's assets and applied both to the title and to the
        // empty-list message.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        reports_listview = (ListView) findViewById(R.id.list);

        LayoutInflater mInflater = (LayoutInflater)   getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.custom_titlebar, null);

        ActionBar actionBar = getActionBar();

        TextView textviewTitle = ((TextView) view.findViewById(R.id.btn2));
        textviewTitle.setText("My Reports");
        textviewTitle.setTypeface(typeFace);

        // The custom view replaces the default title and home icon, so the bar shows only the "My
        // Reports" text.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(view);

        gps = new GPSTracker(this);

        dba = new DatabaseHandler(this);


        // Read only here, so the paging limit stays at the count from creation; reports saved
        // later are not counted until the activity is created again.
        TOTAL_LIST_ITEMS = dba.getTotalReports();

        //Show the empty view when no reports are stored, otherwise load the reports
        if(dba.getTotalReports() == 0 )
        {
            TextView noReports = (TextView) findViewById(R.id.noReports);
            noReports.setTypeface(typeFace);
            noReports.setVisibility(View.VISIBLE);
        }
        else{
            // Runs before cAdapter exists. Offline, rows are added to reports_data right away and
            // shown by the notify at the end of onCreate; online, they arrive later through
            // STAsyncHttpConnection, once the adapter is set.
            loadDataOnNetwork(0);
        }
        // The adapter wraps reports_data itself, so rows added to that list appear after
        // notifyDataSetChanged.
        cAdapter = new ReportsAdapter(this, R.layout.mylist, reports_data);


        reports_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            //For Scrolling and loading data dynamically

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A rise in the row count means the requested page has arrived, which allows the
                // next request.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // The next page loads when the last row is on screen, e.g. rows 6 to 9 of 10 on a
                // screen showing four, and fewer rows are listed than the database holds. The
                // counter passed is one past the current count, e.g. 10 rows listed gives
                // counter 11.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && !loading && totalItemCount < TOTAL_LIST_ITEMS) {
                    int currentPage = totalItemCount + 1;

                    loadDataOnNetwork(currentPage);

                    // Set after the request, so further scroll events do nothing until the new
                    // rows raise totalItemCount above previousTotal.
                    loading = true;
                }
            }
        });

        reports_listview.setAdapter(cAdapter);

        // Shows rows the offline path added to reports_data before the adapter was created.
        if (cAdapter != null)
            cAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The database handle is closed whenever the activity stops; onDestroy writes through it
        // again before closing it.
        dba.close(); //close database
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Location is refreshed on every resume, not only at creation, so Utils.currentLocation
        // follows the latest GPSTracker reading.
        fetchLocation();
        super.onResume();
    }

    public void fetchLocation(){

        //get Lattitude

        gps = new GPSTracker(this);

        // Stored before canGetLocation is checked, so the shared field is replaced even when no
        // provider is enabled.
        Utils.currentLocation = gps.getLocation();

        // check if GPS location can get
        if (!gps.canGetLocation()) {

            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            Utils.showGPSAlert(ViewDamageReport.this);

        }
    }

    @Override
    protected void onDestroy() {
        // Reports still marked "inprogress" when the activity ends are changed to "failed". Since
        // getView treats any status other than "synched" as unsynced, their rows show the retry
        // icon next time.
        dba.updateAllSyncStatus("inprogress", "failed");
        dba.close(); //close database
        super.onDestroy();
    }

    /**
     * Adds every row GetReports returns without checking the active flag, unlike
     * fetchReportsFromServer. This is the offline page load and also the reload used after every
     * sync step and broadcast.
     */
    public void getReports_From_Database(int counter, int listSize) {

        // The page is asked for with counter - 1: the first load (counter 0) passes -1 and the
        // second page (counter 11) passes 10.
        ArrayList<Reports> r = dba.GetReports(counter - 1);

        // Each row is copied field by field into a new Reports object before being appended, so
        // the list holds objects separate from those GetReports returned.
        for (int i = 0; i < r.size(); i++) {


            Reports myReports = new Reports();
            myReports.set_id(r.get(i).get_id());
            myReports.set_name(r.get(i).get_name());
            myReports.set_latitude(r.get(i).get_latitude());
            myReports.setLongitude(r.get(i).getLongitude());
            myReports.setSubmissionDate(r.get(i).getSubmissionDate());
            myReports.setEmail(r.get(i).getEmail());
            myReports.setPhone(r.get(i).getPhone());
            myReports.setDamageType(r.get(i).getDamageType());
            myReports.setDamageSubType(r.get(i).getDamageSubType());
            myReports.setPoleNumber(r.get(i).getPoleNumber());
            myReports.setRoadblockedStatus(r.get(i).getRoadblockedStatus());
            myReports.setSafeStatus(r.get(i).getSafeStatus());
            myReports.setComments(r.get(i).getComments());
            myReports.setUserAddress(r.get(i).getUserAddress());
            myReports.setResolvedAddress(r.get(i).getResolvedAddress());
            myReports.setCity(r.get(i).getCity());
            myReports.setState(r.get(i).getState());
            myReports.setStateAbbr(r.get(i).getStateAbbr());
            myReports.setCountry(r.get(i).getCountry());
            myReports.setCountryAbbr(r.get(i).getCountryAbbr());
            myReports.setZipcode(r.get(i).getZipcode());
            myReports.setImgUrl_1(r.get(i).getImgUrl_1());
            myReports.setImgUrl_2(r.get(i).getImgUrl_2());
            myReports.setMongo_Id(r.get(i).getMongo_Id());
            myReports.setIsSynced(r.get(i).getIsSynced());
            myReports.setIsImg1Uploaded(r.get(i).getIsImg1Uploaded());
            myReports.setIsImg2Uploaded(r.get(i).getIsImg2Uploaded());
            myReports.setThumbnailPath(r.get(i).getThumbnailPath());
            myReports.setReportSyncStatus(r.get(i).getReportSyncStatus());
            myReports.setIsActive(r.get(i).get_name());

            reports_data.add(myReports);

        }

        // cAdapter is null only during the offline load started from onCreate.
        if (cAdapter != null)
            cAdapter.notifyDataSetChanged();

    }

    public void loadServerData(int counter) {
        int pageNumber;
        // The server page comes from counter divided by 10, e.g. counter 0 requests page 1, counter
        // 11 (after ten rows) page 2 and counter 21 page 3.
        int pagesListed = counter / 10;
        if (pagesListed == 0)
            pageNumber = 1;
        else
            pageNumber = pagesListed + 1;

        // The URL ends with the phone number and page, e.g. counter 11 ends it with the phone
        // number followed by "/2".
        String reportURL = Utils.getDamageReportURL + phoneNo + "/" + pageNumber;
        // The shared progress dialog opened here is closed in STAsyncHttpConnection's
        // onPostExecute on every path.
        Utils.createAndStartProgressBar(ViewDamageReport.this);
        // counter travels with the task, so the response is merged at the offset that requested
        // it.
        new STAsyncHttpConnection(counter).execute(reportURL);

    }

    public void loadDataOnNetwork(int counter) {
        // Online, the server's active flags are applied before the page is read from the database;
        // offline, the page is read from the database directly.
        if (Utils.isNetworkAvailable(this)) {
            loadServerData(counter);

        } else {
            getReports_From_Database(counter, FIRST_FETCH_COUNT);
        }

    }

    /**
     * The server page is used only to mark deactivated reports: an element whose _id matches a
     * stored report's Mongo id and whose isActive is false is saved as inactive through
     * updateDeletedReports. The rows then shown come from the local database page for counter, and
     * only those whose active flag reads "true" are kept, so a report deactivated on the server
     * drops out of the list.
     */
    public void fetchReportsFromServer(JSONArray reports, int counter) {

        //Check this Report Active status from server and update database
        for (int i = 0; i < reports.length(); i++) {
            try {

                // An element missing _id, deviceReportId or isActive throws JSONException on these
                // lines. The catch below logs it and moves to the next element, so that element's
                // flag is left as stored.
                String mongoID = reports.getJSONObject(i).getString("_id");
                reports.getJSONObject(i).getString("deviceReportId");
                Boolean isActive = reports.getJSONObject(i).getBoolean("isActive"); /*True means no need to update and false means
                                            report deleted from server need to delete from app also*/

                if (mongoID != null) {
                    Reports reportStatus = dba.getMatchedReports(mongoID);

                    if(reportStatus != null) {
                        if (mongoID.equalsIgnoreCase(reportStatus.getMongo_Id())) {
                            if (!isActive) {

                                reportStatus.setIsActive("false");
                                reportStatus.set_id(reportStatus.get_id());

                                dba.updateDeletedReports(reportStatus); //update report to false
                            }
                        }

                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The local page is read after the whole server array has been applied, so deactivations
        // in this page are already stored when it is filtered.
        ArrayList<Reports> r = dba.GetReports(counter - 1);

        //Now cached data from database which indicate which to show in list and which to not
        for (int i = 0; i < r.size(); i++) {

            if(r.get(i).getIsActive().equalsIgnoreCase("true")) //only display those report whose active status is true.
            {
                reports_data.add(r.get(i));
                if (cAdapter != null) {

                    // getCount is the size of reports_data, the list the adapter wraps. For
                    // example, with 12 stored reports the listener is removed as the twelfth row
                    // is added, and no further page is requested.
                    if (reports_listview.getAdapter().getCount() == TOTAL_LIST_ITEMS) {
                        // all reports are listed, stop loading more on scroll
                        reports_listview.setOnScrollListener(null);
                    }

                    cAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    // Reloads the list from the database when an update is broadcast
    public void receiveBroadcast() {
        // Listens for the action "com.hello.action"; each broadcast logs its "string" extra,
        // clears the list and refills it with getReports_From_Database(0, ...), dropping any later
        // pages already shown.
        filter = new IntentFilter();
        filter.addAction("com.hello.action");

        updateUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("iRestore", "onReceive==" + intent.getStringExtra("string"));
                reports_data.clear();
                getReports_From_Database(0, FIRST_FETCH_COUNT);
            }
        };
        registerReceiver(updateUIReceiver, filter);
    }

    /**
     * Fetches one page of the user's reports with a GET (the connection's default method) carrying
     * the tenant, token and user headers. It then hands the parsed "Reports" array and its counter
     * to fetchReportsFromServer on the main thread.
     */
    public class STAsyncHttpConnection extends AsyncTask<String, Void, String> {

        int counter;

        public STAsyncHttpConnection(int counter) {
            this.counter = counter;
        }

        String server_response;

        @Override
        protected String doInBackground(String... urls) {

            URL url;
            HttpURLConnection urlConnection = null;
            String TAG = "STAsyncHttpConnection";

            String response = null;

            // Cleared so an error left by an earlier request does not block this response; every
            // instance of this task writes the same activity field.
            exception = null;

            try {
                url = new URL(urls[0]);

                Log.i(TAG, "URL: " + urls[0]);

                //creates an httpURLconnection object

                urlConnection = (HttpURLConnection) url.openConnection();

                //sets the timeout property for a httpUrlConnection object
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);

                // Token and user id are read at request time, so values saved after the activity
                // started are used.
                authToken = preferences.getString("authToken", "");
                userID = preferences.getString("userID", "");
                // split takes a regular expression, so the dot is escaped; the tenant is the text
                // before the first dot.
                String[] splitStr = serviceEndPoint.split("\\.");
                tenantName = splitStr[0];

                urlConnection.setRequestProperty("x-account-key", tenantName);

                urlConnection.setRequestProperty("x-access-token", authToken);

                urlConnection.setRequestProperty("x-user-id", userID);

                // Sends the request and waits for the status; a connect that takes longer than
                // CONNECTION_TIMEOUT throws SocketTimeoutException, caught below.
                int responseCode = urlConnection.getResponseCode();

                // Non-200 codes become the same JSON shape the server uses for errors, {"Error":
                // true, "Message": ...}, so onPostExecute shows a toast the same way for both. A
                // 401 gives the unauthorized text, 408 and 504 the timeout text, and any other
                // code the server-error text.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();

                    BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuffer sBuffer = new StringBuffer();
                    String line = "";


                    // readLine drops the line breaks, so the body is joined into one string, which
                    // is all the JSON parser needs.
                    while ((line = bReader.readLine()) != null) {
                        sBuffer.append(line);

                    }

                    bReader.close();
                    response = sBuffer.toString();

                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    response = "{\"Error\" : true, \"Message\" : \"Unauthorized user\"}";
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                        || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)

                    response = "{\"Error\" : true, \"Message\" : \"Request Timed out. Please try again later\"}";
                else {
                    response = "{\"Error\" : true, \"Message\" : \"Server Error, please try again later\"}";

                }
            } catch (MalformedURLException e) {

                // Every catch records the exception and leaves response null. The narrower types
                // must be caught before IOException, which both MalformedURLException and
                // SocketTimeoutException extend.
                ViewDamageReport.this.exception = e;

                Log.e("SocketTimeout exception", e.toString());
            } catch (SocketTimeoutException e) {

                ViewDamageReport.this.exception = e;
                Log.e("SocketTimeout exception", e.toString());

            } catch (IOException e) {
                ViewDamageReport.this.exception = e;
                Log.e("IO exception", e.toString());

            } catch (Exception e) {
                ViewDamageReport.this.exception = e;
                Log.e("exception=====", e.toString());


            } finally {
                // The connection is released whether the request succeeded, returned an error code
                // or threw.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {


        }

        protected void onPostExecute(String result) {

            try {
                // A successful body must hold "Error": false and a "Reports" array. A body without
                // "Error" throws JSONException, and the catch then closes the progress dialog
                // without a toast.
                if (exception == null && result != null) {

                    JSONObject root = new JSONObject(result);
                    if (root.getBoolean("Error")) {

                        Toast.makeText(ViewDamageReport.this, root.getString("Message"), Toast.LENGTH_SHORT).show();
                    } else {
                        JSONArray reportsArray = root.getJSONArray("Reports");
                        //Update the local reports against the server list and show them
                        fetchReportsFromServer(reportsArray, counter);
                    }
                } else {
                    Toast.makeText(ViewDamageReport.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                // Reached after the error toast, the generic toast and the successful merge alike,
                // so the dialog opened by loadServerData is closed on each of them.
                if (Utils.progress.isShowing()) {
                    Utils.stopProgressBar();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Utils.stopProgressBar();
            }
        }

    }

    /**
     * Binds reports to rows and runs each report's sync steps from its row's status icon. Its own
     * serviceEndPoint, httpPostData, dba and exception fields hide the activity's fields of the
     * same names, but tenantName, authToken and userID are the activity's. The fields r, reportID
     * and reportId are shared by every row and overwritten by each binding, tap or post.
     */
    class ReportsAdapter extends ArrayAdapter<Reports> {


        /**
         * The list passed in, reports_data, so the activity's reloads change what getView reads by
         * position.
         */
        ArrayList<Reports> data = new ArrayList<Reports>();
        Activity activity;
        int layoutResourceId;
        TransferUtility transferUtility;
        AmazonS3 s3Client;
        String httpPostData;
        /**
         * reportId (lower-case d) holds the ReportId the server returned for the last successful
         * post, which is stored as the report's Mongo id.
         */
        String serviceEndPoint, BUCKET_NAME, reportId;
        SharedPreferences sharedPref;
        DatabaseHandler dba;
        /**
         * Local id of the last tapped row. The post's onPostExecute and the deviceReportId sent by
         * DownloadTask read it when they run, not when the tap happened, so a tap on another row
         * in between changes which report they use.
         */
        String reportID;
        /**
         * Reassigned by each getView call, each tap and each successful post; later callbacks that
         * must keep their report use their own copies instead, such as DownloadTask's r and the
         * listeners' rowID.
         */
        Reports r;
        private static final int CONNECTION_TIMEOUT = 3000;
        private static final char PARAMETER_EQUALS_CHAR = '=';
        private static final char PARAMETER_DELIMITER = '&';

        Exception exception;

        public ReportsAdapter(Activity mContext, int layoutResourceId,
                            ArrayList<Reports> data) {
            super(mContext, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;

            this.activity = mContext;
            this.data = data;
            this.notifyDataSetChanged();
        }


        /**
         * Builds the inline picture sent with the post. The file is decoded with a sample size of
         * 3, stretched to 150 by 150 pixels without keeping its aspect ratio, written as PNG
         * (which ignores the quality value) and returned as Base64 with the DEFAULT flag, which
         * wraps the output into lines.
         */
        private String getFirstbase64Image(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 3;
            Bitmap myBitmap = BitmapFactory.decodeFile(path, options);

            Bitmap bitmapImage = Bitmap.createScaledBitmap(myBitmap, 150, 150, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }

        /**
         * Same steps as getFirstbase64Image, applied to the second image's path.
         */
        private String getSecondbase64Image(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 3;
            Bitmap myBitmap = BitmapFactory.decodeFile(path, options);

            Bitmap bitmapImage = Bitmap.createScaledBitmap(myBitmap, 150, 150, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }

        /**
         * The S3 address of a report's image, under the key setFileToUpload uploads it to.
         */
        private String s3Address(String id, int imageNumber) {
            // For example, id 42 and image 2 end the address with the tenant name followed by
            // "/42-2.png".
            return "https://" + BUCKET_NAME + Utils.S3_URL + tenantName + "/" + id + "-" + imageNumber + ".png";
        }


        /**
         * Binds one row. It reuses the holder kept in a recycled view, shows the damage subtype,
         * parsed submission date and address, picks the icon from the sync status, starts a
         * thumbnail load and attaches the tap handler that resumes syncing. A new DatabaseHandler
         * and the preferences are fetched on every call, and the field r ends up as the report
         * just bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ReportHolder holder = null;
            dba = new DatabaseHandler(activity);
            sharedPref = activity.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Activity.MODE_PRIVATE);

            Date today = null;


            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                convertView = layoutInflater.inflate(layoutResourceId, parent,
                        false);
                holder = new ReportHolder();

                holder.damageType = (TextView) convertView.findViewById(R.id.damageType);
                holder.submissionDate = (TextView) convertView.findViewById(R.id.dateText);

                holder.address = (TextView) convertView
                        .findViewById(R.id.location);

                holder.syncstatus = (ImageView) convertView
                        .findViewById(R.id.syncstatus);


                holder.thumbnail = (ImageView) convertView
                        .findViewById(R.id.thumbnail);

                holder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.row_progress);

                convertView.setTag(holder);

            } else {
                holder = (ReportHolder) convertView.getTag();
                // A recycled row's old thumbnail is cleared at once, so it is not shown under
                // another report while the new one loads.
                holder.thumbnail.setImageBitmap(null);

            }
            r = data.get(position);

            // The stored submission date is parsed with this pattern, and the row shows it in the
            // device locale's format.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

            try {
                today = simpleDateFormat.parse(r.getSubmissionDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Both views are tagged with the report id: the tap handler reads the id back from the
            // tag, and DownloadImageTask compares it before setting its bitmap.
            holder.thumbnail.setTag(r.get_id());
            holder.syncstatus.setTag(r.get_id());
            holder.damageType.setText(r.getDamageSubType());
            holder.submissionDate.setText(today.toLocaleString());
            holder.address.setText(r.getUserAddress());


            // Only the status "synched", in any letter case, shows the success icon and makes it
            // untappable. "inprogress", "failed" or any other value shows the alert icon and
            // allows a retry.
            if (r.getReportSyncStatus().equalsIgnoreCase("synched")) {
                holder.progressBar.setVisibility(View.GONE);
                holder.syncstatus.setImageResource(R.mipmap.report_status_success);
                holder.syncstatus.setVisibility(View.VISIBLE);
                holder.syncstatus.setClickable(false);
                holder.syncstatus.setEnabled(false);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.syncstatus.setImageResource(R.mipmap.report_status_alert);
                holder.syncstatus.setVisibility(View.VISIBLE);
                holder.syncstatus.setClickable(true);
                holder.syncstatus.setEnabled(true);
            }


            if (holder.thumbnail != null) {
                // Every binding starts a new decode of the thumbnail file, including when the same
                // row is bound again while scrolling.
                new DownloadImageTask(holder.thumbnail, r.getThumbnailPath(), r.get_id()).execute();
            }


            // The listener captures this row's views, so the spinner and icon it changes belong to
            // the row that was tapped, whatever the field r holds by then.
            final ImageView imgSync = holder.syncstatus;
            final ProgressBar progressBar = holder.progressBar;


            holder.syncstatus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Bucket, endpoint and token are read at tap time into fields that the later
                    // post and uploads read; the user id comes from the activity's preferences.
                    serviceEndPoint = sharedPref.getString("serviceEndpoint", "");
                    BUCKET_NAME = sharedPref.getString("bucketName", "");
                    authToken = sharedPref.getString("authToken", "");
                    userID = preferences.getString("userID", "");

                    String[] splitStr = serviceEndPoint.split("\\.");
                    tenantName = splitStr[0];
                    Log.i("syncdebug", "bucketName==" + BUCKET_NAME + " " + authToken + "---" + tenantName);

                    // The id comes from the tag, not from the position, and the report is reloaded
                    // from the database, so the stages below use its current flags.
                    reportID = v.getTag().toString();
                    r = dba.GetSelectedReport(reportID);
                    // Only the first unfinished stage runs per tap. An unsynced report is posted
                    // (its images follow in the post's callback); a synced report with image 1
                    // pending uploads image 1; otherwise, with image 2 pending, image 2 is
                    // uploaded. A synced report with both images uploaded does nothing.
                    if (r.getIsSynced().equalsIgnoreCase("false")) {
                        Log.i("syncdebug", "reportID---------" + reportID);
                        Log.i("syncdebug", "reportID-22222--------" + r.get_id());
                        imgSync.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);

                        // With no resolved address stored, the coordinates are reverse-geocoded
                        // first and DownloadTask builds and posts the report; otherwise the
                        // parameters are built here.
                        if (r.getResolvedAddress().isEmpty()) {

                            double lat = Double.parseDouble(r.get_latitude());

                            double longt = Double.parseDouble(r.getLongitude());

                            // The coordinates are joined with a comma, e.g. 12.5 and -3.25 give
                            // latlng=12.5,-3.25.
                            String url = Utils.BASE_URL + "maps/api/geocode/json?latlng=" + lat + "," +
                                    longt + "&sensor=false&key=YOUR_GOOGLE_API_KEY";

                            new DownloadTask(imgSync, progressBar, r).execute(url);

                        } else {

                            // Same fields as DownloadTask sends, except that every address part
                            // here comes from the stored report, including state, country and
                            // zipcode.
                            HashMap<String, String> post_parameters = new HashMap<String, String>();

                            post_parameters.put("id", r.get_id());
                            post_parameters.put("name", r.get_name());
                            post_parameters.put("latitude", r.get_latitude());
                            post_parameters.put("longitude", r.getLongitude());
                            post_parameters.put("submissionDate", r.getSubmissionDate());
                            post_parameters.put("email", r.getEmail());
                            post_parameters.put("phone", r.getPhone());
                            post_parameters.put("damageType", r.getDamageType());
                            post_parameters.put("damageSubType", r.getDamageSubType());

                            // An empty pole number is sent as "0".
                            if (r.getPoleNumber().equalsIgnoreCase("")) {
                                post_parameters.put("poleNumber", "0");
                            } else {
                                post_parameters.put("poleNumber", r.getPoleNumber());
                            }

                            post_parameters.put("roadblockedStatus", r.getRoadblockedStatus());
                            post_parameters.put("safeStatus", r.getSafeStatus());
                            post_parameters.put("comments", r.getComments());
                            post_parameters.put("userAddress", r.getUserAddress());

                            if (!r.getResolvedAddress().isEmpty()) {
                                post_parameters.put("resolvedAddress", r.getResolvedAddress());
                            } else {
                                post_parameters.put("resolvedAddress", "");
                            }


                            if (!r.getCity().isEmpty()) {
                                post_parameters.put("city", r.getCity());
                            } else {
                                post_parameters.put("city", "");
                            }


                            post_parameters.put("state", r.getState());
                            post_parameters.put("stateShortName", r.getStateAbbr());
                            post_parameters.put("country", r.getCountry());
                            post_parameters.put("countryShortName", r.getCountryAbbr());

                            // A null zipcode is sent as "" instead.
                            if(r.getZipcode()==null)
                            {
                                post_parameters.put("zipcode", "");
                            }
                            else
                                post_parameters.put("zipcode", r.getZipcode());


                            // image1 always carries its S3 address; image2 is empty when the
                            // report has no second image path.
                            post_parameters.put("image1", s3Address(r.get_id(), 1));

                            if (r.getImgUrl_2().isEmpty()) {
                                post_parameters.put("image2", "");
                            } else {
                                post_parameters.put("image2", s3Address(r.get_id(), 2));
                            }


                            // The pictures are also sent inline as Base64 PNG thumbnails, decoded
                            // and encoded on the main thread during the tap.
                            post_parameters.put("damagePicture1", getFirstbase64Image(r.getImgUrl_1()));

                            if (r.getImgUrl_2().isEmpty()) {
                                post_parameters.put("damagePicture2", "");
                            } else {
                                post_parameters.put("damagePicture2", getSecondbase64Image(r.getImgUrl_2()));
                            }

                            // The flags sent are fixed: the server copy starts with no Mongo id,
                            // unsynced, with no images uploaded and status "failed", while the
                            // local record changes only after the server answers. deviceReportId
                            // carries the tapped local id.
                            post_parameters.put("mongoID", "");
                            post_parameters.put("isReportSynced", "false");
                            post_parameters.put("isImg1Uploaded", "false");
                            post_parameters.put("isImg2Uploaded", "false");
                            post_parameters.put("thumbnailPath", "");
                            post_parameters.put("reportSynchedStatus", "failed");
                            post_parameters.put("isActive", "true");
                            post_parameters.put("deviceReportId", reportID);

                            // Offline, nothing is sent and the spinner gives way to the icon after
                            // three seconds.
                            if (Utils.isNetworkAvailable(activity)) {
                                // httpPostData is an adapter field that the task's background step
                                // reads, so it must be set before execute.
                                httpPostData = createQueryStringForParameters(post_parameters);

                                new AsyncHttpConnection(imgSync, progressBar).execute(Utils.saveDamageReportURL);

                                Log.i("syncdebug", "222222222222");

                            } else {
                                ViewDamageReport.this.stopProgressBar(imgSync, progressBar);

                            }
                        }


                    } else if (r.getIsImg1Uploaded().equalsIgnoreCase("false")) {
                        Log.i("syncdebug", "333333333333");

                        // Uploads need a fresh S3 client and TransferUtility before
                        // setFileToUpload, and both are rebuilt on each tap.
                        credentialsProvider();
                        setTransferUtility();
                        progressBar.setVisibility(View.VISIBLE);
                        setFileToUpload(r.get_id(), r.getImgUrl_1(), imgSync, progressBar);

                        imgSync.setVisibility(View.GONE);

                    } else if (r.getIsImg2Uploaded().equalsIgnoreCase("false")) {
                        Log.i("syncdebug", "44444");

                        credentialsProvider();
                        setTransferUtility();
                        progressBar.setVisibility(View.VISIBLE);
                        setFileToUpload_second(r.get_id(), r.getImgUrl_2(), imgSync, progressBar);

                        imgSync.setVisibility(View.GONE);

                    }
                }
            });


            return convertView;
        }


        /**
         * Returns the body of a GET as one string with its line breaks removed. Any failure while
         * connecting or reading is logged and yields the empty string, since response is assigned
         * only after the whole body has been read.
         */
        private String downloadUrl(String strUrl) throws IOException {
            String response = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strUrl);
                // Creating an http connection to communicate with url
                urlConnection = (HttpURLConnection) url.openConnection();

                // Connecting to url
                urlConnection.connect();

                // Reading data from url
                iStream = urlConnection.getInputStream();

                // Now read the data through the BufferedReader
                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

                StringBuffer sb = new StringBuffer();

                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                response = sb.toString();
                br.close();


            } catch (Exception e) {
                Log.i("Exception url", e.toString());
            } finally {
                if (iStream != null)
                    iStream.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return response;
        }


        //Method  to create query string
        public String createQueryStringForParameters(HashMap<String, String> parameters) {
            // Joins the entries as name=value pairs separated by '&', encoding values as UTF-8 and
            // leaving names as they are. The order follows the HashMap's iteration, which is
            // unspecified, so {"a": "x y", "b": "1"} can give "a=x+y&b=1" or "b=1&a=x+y". A null
            // map gives the empty string.
            StringBuilder parametersAsQueryString = new StringBuilder();
            if (parameters != null) {
                boolean firstParameter = true;

                for (String parameterName : parameters.keySet()) {
                    if (!firstParameter) {
                        parametersAsQueryString.append(PARAMETER_DELIMITER);
                    }

                    parametersAsQueryString.append(parameterName)
                            .append(PARAMETER_EQUALS_CHAR);

                    try {
                        parametersAsQueryString.append(URLEncoder.encode(parameters.get(parameterName), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    firstParameter = false;
                }

            }

            return parametersAsQueryString.toString();
        }

        /**
         * Sends the report post as a form-encoded PUT to the URL given to execute. On success it
         * stores the server id and starts the image uploads for the last tapped report.
         */
        public class AsyncHttpConnection extends AsyncTask<String, Void, String> {

            ImageView syncBtn;
            ProgressBar pBar;

            public AsyncHttpConnection(ImageView syncBtn, ProgressBar pBar) {
                this.pBar = pBar;
                this.syncBtn = syncBtn;
            }

            @Override
            protected String doInBackground(String... urls) {

                URL url;
                HttpURLConnection urlConnection = null;
                String TAG = "STAsyncHttpConnection";

                String response = null;

                // This is ReportsAdapter's exception field, not the activity's, so it does not
                // affect STAsyncHttpConnection.
                exception = null;

                try {
                    url = new URL(urls[0]);

                    Log.i(TAG, "URL: " + urls[0]);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    //sets the timeout period

                    urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                    // With httpPostData null, no headers or body are added and the request goes
                    // out as a plain GET.
                    if (httpPostData != null) {
                        if (android.util.Log.isLoggable(TAG, android.util.Log.INFO))
                            Log.i(TAG, "POST parameters: " + httpPostData);

                        urlConnection.setRequestProperty("x-account-key", tenantName);
                        urlConnection.setRequestProperty("x-access-token", authToken);
                        urlConnection.setRequestProperty("x-user-id", userID);
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        urlConnection.setDoOutput(true);

                        //set the request method
                        urlConnection.setRequestMethod("PUT");

                        OutputStream POSTDataStream = urlConnection.getOutputStream();

                        // After URL encoding the body holds only ASCII characters, so the platform
                        // charset used by getBytes gives the same bytes.
                        POSTDataStream.write(httpPostData.getBytes());

                        //flushes the buffer data and release all the resources associated
                        POSTDataStream.flush();


                        POSTDataStream.close();
                    }


                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();


                        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));


                        StringBuffer sBuffer = new StringBuffer();
                        String line = "";

                        while ((line = bReader.readLine()) != null) {

                            sBuffer.append(line);
                        }


                        bReader.close();


                        response = sBuffer.toString();

                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        response = "{\"Error\" : true, \"Message\" : \"Unauthorized user\"}";
                    } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                            || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)

                        response = "{\"Error\" : true, \"Message\" : \"Request Timed out. Please try again later\"}";
                    else {
                        response = "{\"Error\" : true, \"Message\" : \"Server Error, please try again later\"}";

                    }
                } catch (MalformedURLException e) {

                    ReportsAdapter.this.exception = e;

                    Log.e("SocketTimeout exception", e.toString());
                } catch (SocketTimeoutException e) {

                    ReportsAdapter.this.exception = e;
                    Log.e("SocketTimeout exception", e.toString());

                } catch (IOException e) {
                    ReportsAdapter.this.exception = e;
                    Log.e("IO exception", e.toString());

                } catch (Exception e) {
                    ReportsAdapter.this.exception = e;
                    Log.e("exception", e.toString());


                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return response;
            }

            @Override
            protected void onPreExecute() {

            }

            /**
             * The S3 client and TransferUtility are built first, so the uploads started below have
             * them.
             */
            protected void onPostExecute(String result) {
                credentialsProvider();
                setTransferUtility();
                try {
                    if (exception == null && result != null) {

                        JSONObject root = new JSONObject(result);
                        if (root.getBoolean("Error")) {
                            ViewDamageReport.this.stopProgressBar(syncBtn, pBar);
                            Toast.makeText(activity, root.getString("Message"), Toast.LENGTH_SHORT).show();
                        } else {
                            // reportId (the server id) and reportID (the local id of the last tap)
                            // differ only in the case of one letter: the first becomes the Mongo
                            // id, the second selects and keys the local report and its S3 objects.
                            reportId = root.getString("ReportId");

                            r = dba.GetSelectedReport(reportID);

                            Log.i("syncdebug", " reportID 555555555" + reportID + r.getImgUrl_1());

                            r.set_id(reportID);
                            r.setMongo_Id(reportId);
                            // The report is marked posted with both images pending and status
                            // "inprogress". The upload listeners later move it to "synched" or
                            // "failed", and onDestroy turns a leftover "inprogress" into "failed".
                            r.setIsSynced("true");
                            r.setIsImg1Uploaded("false");
                            r.setIsImg2Uploaded("false"); //Yet to be synched
                            r.setReportSyncStatus("inprogress");
                            dba.Update_Reports(r);

                            // The reload rebinds the rows through getView, which hides the spinner
                            // and shows the alert icon until an upload callback changes them.
                            reports_data.clear();
                            getReports_From_Database(0, FIRST_FETCH_COUNT);
                            dba.close();

                            // The number of images comes from this report: a second image path
                            // means two uploads.
                            if (r.getImgUrl_2().isEmpty()) {


                                Log.i("syncdebug", "555555555" + syncBtn + "   " + pBar);
                                setFileToUpload(reportID, r.getImgUrl_1(), syncBtn, pBar);

                            } else {
                                // Both uploads start together and report through separate
                                // listeners, each updating its own image flag.
                                setFileToUpload(reportID, r.getImgUrl_1(), syncBtn, pBar);
                                setFileToUpload_second(reportID, r.getImgUrl_2(), syncBtn, pBar);

                            }
                        }
                    } else {
                        // A request that threw or returned no body only restores the icon after
                        // three seconds, with no toast.
                        ViewDamageReport.this.stopProgressBar(syncBtn, pBar);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Async task to get the GeoAddress using reverseGeocoding & save the report on server
         */
        private class DownloadTask extends AsyncTask<String, Integer, String> {

            String data = null;
            ImageView syncBtn;
            ProgressBar pBar;
            /**
             * Its own report, fixed at creation, so the report posted is the one tapped even if
             * the adapter's r changes before the lookup returns.
             */
            Reports r;

            public DownloadTask(ImageView syncBtn, ProgressBar pBar, Reports r) {
                this.pBar = pBar;
                this.syncBtn = syncBtn;
                this.r = r;
            }

            // Invoked by execute() method of this object
            @Override
            protected String doInBackground(String... url) {
                try {
                    // downloadUrl yields the empty string on failure, which makes the parse in
                    // onPostExecute fail and leaves every address part empty.
                    data = downloadUrl(url[0]);

                } catch (Exception e) {
                    Log.d("Background Task", e.toString());
                }
                return data;
            }

            // Executed after the complete execution of doInBackground() method
            @Override
            protected void onPostExecute(String result) {

                // Cleared first, so a failed lookup or a missing component sends "" and not a value
                // left by another report.
                userAddress = city = state = stateAbbr = country = countryAbbr = zipcode = "";
                try {
                    // Only the first result is read: its formatted address, plus the long names of
                    // the components whose first type is locality, administrative_area_level_1
                    // (also its short name), country (also its short name) and postal_code. A
                    // later matching component overwrites an earlier one, and a parse error ends
                    // the scan with the parts found so far; the post is sent in every case.
                    JSONObject jObject = new JSONObject(result);
                    userAddress = jObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");

                    Log.i("syncdebug", "address==" + userAddress);
                    int length = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").length();

                    for (int i = 0; i < length; i++) {

                        if (jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types").get(0).toString().equalsIgnoreCase("locality")) {
                            city = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("long_name");
                        }

                        if (jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types").get(0).toString().equalsIgnoreCase("administrative_area_level_1")) {
                            state = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("long_name");
                            stateAbbr = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("short_name");
                        }

                        if (jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types").get(0).toString().equalsIgnoreCase("country")) {
                            country = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("long_name");
                            countryAbbr = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("short_name");
                        }

                        if (jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types").get(0).toString().equalsIgnoreCase("postal_code")) {
                            zipcode = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("long_name");
                        }

                    }


                } catch (Exception e) {
                    Log.i("iRestore", "onPostExecute" + e);
                }
                //Call for saving report


                serviceEndPoint = sharedPref.getString("serviceEndpoint", "");
                // Bucket, endpoint and token are read from the preferences again before the post,
                // and the tenant is derived as in the tap handler.
                BUCKET_NAME = sharedPref.getString("bucketName", "");

                authToken = sharedPref.getString("authToken", "");

                String[] splitStr = serviceEndPoint.split("\\.");

                tenantName = splitStr[0];

                HashMap<String, String> post_parameters = new HashMap<String, String>();


                post_parameters.put("id", r.get_id());
                post_parameters.put("name", r.get_name());
                post_parameters.put("latitude", r.get_latitude());
                post_parameters.put("longitude", r.getLongitude());
                post_parameters.put("submissionDate", r.getSubmissionDate());
                post_parameters.put("email", r.getEmail());
                post_parameters.put("phone", r.getPhone());
                post_parameters.put("damageType", r.getDamageType());
                post_parameters.put("damageSubType", r.getDamageSubType());

                if (r.getPoleNumber().equalsIgnoreCase("")) {
                    post_parameters.put("poleNumber", "0");
                } else {
                    post_parameters.put("poleNumber", r.getPoleNumber());
                }

                post_parameters.put("roadblockedStatus", r.getRoadblockedStatus());
                post_parameters.put("safeStatus", r.getSafeStatus());
                post_parameters.put("comments", r.getComments());
                post_parameters.put("userAddress", r.getUserAddress());

                // A stored resolved address or city takes priority over the geocoded one, while
                // state and country always come from the geocoding result.
                if (!r.getResolvedAddress().isEmpty()) {
                    post_parameters.put("resolvedAddress", r.getResolvedAddress());
                } else {
                    post_parameters.put("resolvedAddress", userAddress);
                }


                if (!r.getCity().isEmpty()) {
                    post_parameters.put("city", r.getCity());
                } else {
                    post_parameters.put("city", city);
                }


                post_parameters.put("state", state);
                post_parameters.put("stateShortName", stateAbbr);
                post_parameters.put("country", country);
                post_parameters.put("countryShortName", countryAbbr);

                // A report whose stored zipcode is null sends ""; otherwise the geocoded zipcode
                // is sent, not the stored one.
                if(r.getZipcode()==null)
                {
                    post_parameters.put("zipcode", "");
                }
                else
                    post_parameters.put("zipcode", zipcode);


                post_parameters.put("image1", s3Address(r.get_id(), 1));

                if (r.getImgUrl_2().isEmpty()) {
                    post_parameters.put("image2", "");

                } else {
                    post_parameters.put("image2", s3Address(r.get_id(), 2));
                }

                post_parameters.put("damagePicture1", getFirstbase64Image(r.getImgUrl_1()));

                if (r.getImgUrl_2().isEmpty()) {
                    post_parameters.put("damagePicture2", "");
                } else {
                    post_parameters.put("damagePicture2", getSecondbase64Image(r.getImgUrl_2()));
                }


                post_parameters.put("mongoID", "");
                post_parameters.put("isReportSynced", "false");
                post_parameters.put("isImg1Uploaded", "false");
                post_parameters.put("isImg2Uploaded", "false");
                post_parameters.put("thumbnailPath", "");
                post_parameters.put("reportSynchedStatus", "failed");
                post_parameters.put("isActive", "true");
                post_parameters.put("deviceReportId", reportID);

                // Offline, nothing is sent and the icon returns after three seconds.
                if (Utils.isNetworkAvailable(activity)) {
                    httpPostData = createQueryStringForParameters(post_parameters);

                    // Fire HTTP request:
                    new AsyncHttpConnection(syncBtn, pBar).execute(Utils.saveDamageReportURL);

                } else {

                    ViewDamageReport.this.stopProgressBar(syncBtn, pBar);

                }

            }
        }


        /**
         * Builds a Cognito caching credentials provider from the pool id and region in Utils and
         * passes it to setAmazonS3Client, which replaces s3Client with a client set to
         * Utils.BUCKET_REGION. setTransferUtility must be called next so uploads use the new
         * client.
         */
        public void credentialsProvider() {
            // Initialize the Amazon Cognito credentials provider
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    activity,
                    Utils.COGNITO_POOL_ID,
                    Utils.COGNITO_REGION
            );
            setAmazonS3Client(credentialsProvider);
        }

        public void setAmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {

            // Create an S3 client
            s3Client = new AmazonS3Client(credentialsProvider);


            // Set the region of your S3 bucket
            s3Client.setRegion(Region.getRegion(Utils.BUCKET_REGION));

        }


        /**
         * Wraps the current s3Client, so it must be built after setAmazonS3Client.
         */
        public void setTransferUtility() {
            transferUtility = new TransferUtility(s3Client, activity);
        }

        // Method to upload given file path to S3 bucket
        public void setFileToUpload(String id, String path, ImageView imgSync, ProgressBar pBar) {
            // Uploads the file at path under the key tenantName + "/" + id + "-1.png" in
            // BUCKET_NAME, e.g. id 42 gives "/42-1.png" after the tenant name, the same key
            // s3Address puts in the post. The local file name only locates the file.
            File file = new File(path);
            Log.i("syncdebug", "reportID22222222---" + reportID);
            // The file's whole name is used as the pattern to replace, so the result is the
            // id-based name.
            String fileName = file.getName().replaceAll(file.getName(), id + "-1.png");

            String directoryPath = tenantName + "/" + fileName;


            TransferObserver transferObserver =
                    transferUtility.upload(
                            BUCKET_NAME,          /* The bucket to upload to */
                            directoryPath,    /* The key for the uploaded object */
                            file        /* The file where the data to upload exists */
                    );
            transferObserverListener(transferObserver, imgSync, pBar, id);
        }

        //Method for 2nd image upload

        public void setFileToUpload_second(String reportID, String path, ImageView imgSync, ProgressBar pBar) {
            File file = new File(path);

            String fileName = file.getName().replaceAll(file.getName(), reportID + "-2.png");

            String directoryPath = tenantName + "/" + fileName;

            TransferObserver transferObserver =
                    transferUtility.upload(
                            BUCKET_NAME,          /* The bucket to upload to */
                            directoryPath,    /* The key for the uploaded object */
                            file        /* The file where the data to upload exists */
                    );
            transferObserverListener_second(transferObserver, imgSync, pBar, reportID);
        }


        /**
         * Watches the first image's upload and writes its outcome to the report stored under
         * rowID, then reloads the list so the row is rebound from the database.
         */
        public void transferObserverListener(TransferObserver transferObserver, final ImageView imgSync, final ProgressBar pBar, final String rowID) {
            transferObserver.setTransferListener(new TransferListener() {

                // The SDK can still report all bytes sent after the upload failed.
                boolean uploadFailed;

                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.e("statechange", state + "");

                    // The transfer state is only logged; it matters only when the device is
                    // offline, and then the spinner gives way to the icon after three seconds.
                    if (!Utils.isNetworkAvailable(ViewDamageReport.this)) {
                        ViewDamageReport.this.stopProgressBar(imgSync, pBar);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    int percentage = 0;
                    if (bytesTotal != 0) {
                        // Both operands are long, so the division truncates: 512 of 1024 bytes
                        // gives 0 * 100 = 0, and only 1024 of 1024 gives 100.
                        percentage = (int) (bytesCurrent / bytesTotal * 100);
                    }
                    Log.e("percentage", percentage + "");

                    // Only a completed transfer updates the stored report. The first image's
                    // completion sets the status to "synched", unless a second image is not yet
                    // uploaded (its own upload or a later retry tap does that), and disables the
                    // button.
                    if (percentage == 100 && !uploadFailed) {
                        // Upload finished: mark the report as synched and save it. The report is
                        // read again by its id, with the server id its post stored.
                        Reports r = dba.GetSelectedReport(rowID);
                        Log.i("syncdebug", "6666666666");
                        Log.i("syncdebug", "reportID3333333333---" + reportID);
                        Log.i("syncdebug", "reportID4444444444444---" + reportId);
                        r.set_id(rowID);
                        r.setIsSynced("true");
                        r.setIsImg1Uploaded("true");

                        if (r.getImgUrl_2().isEmpty() || r.getIsImg2Uploaded().equalsIgnoreCase("true"))
                            r.setReportSyncStatus("synched");
                        pBar.setVisibility(View.GONE);
                        imgSync.setImageResource(R.mipmap.report_status_success);
                        imgSync.setVisibility(View.VISIBLE);
                        imgSync.setClickable(false);
                        imgSync.setEnabled(false);
                        dba.Update_Reports(r);
                        reports_data.clear();
                        getReports_From_Database(0, FIRST_FETCH_COUNT);
                        dba.close();


                    } else {
                        // Every partial progress event keeps the spinner up and the icon hidden.
                        imgSync.setVisibility(View.GONE);
                        pBar.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onError(int id, Exception ex) {
/* Update status */
                    uploadFailed = true;
                    Log.e("error", "error");
                    if (!Utils.isNetworkAvailable(ViewDamageReport.this)) {
                        ViewDamageReport.this.stopProgressBar(imgSync, pBar);
                    }
                    // The failure is stored even when online, but the spinner is stopped here only
                    // when offline; the reload that follows rebinds the row, showing the alert
                    // icon for the "failed" status.
                    Reports r = dba.GetSelectedReport(rowID);
                    r.setIsImg1Uploaded("false");
                    r.setReportSyncStatus("failed");
                    dba.Update_Reports(r);
                    reports_data.clear();
                    getReports_From_Database(0, FIRST_FETCH_COUNT);
                    dba.close();


                }

            });

        }

        /**
         * Same as transferObserverListener for the second image, except that completion marks both
         * images uploaded and sets "synched" without checking the first image's flag, and an error
         * resets only the second image's flag.
         */
        public void transferObserverListener_second(TransferObserver transferObserver, final ImageView imgSync, final ProgressBar pBar, final String rowID) {

            transferObserver.setTransferListener(new TransferListener() {

                // The SDK can still report all bytes sent after the upload failed.
                boolean uploadFailed;

                @Override
                public void onStateChanged(int id, TransferState state) {

                    Log.e("statechange", state + "");
                    if (!Utils.isNetworkAvailable(ViewDamageReport.this)) {
                        ViewDamageReport.this.stopProgressBar(imgSync, pBar);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    int percentage = 0;
                    if (bytesTotal != 0) {
                        // The same truncating division as for the first image, so the percentage
                        // is 0 until every byte is sent.
                        percentage = (int) (bytesCurrent / bytesTotal * 100);
                    }
                    Log.e("percentage", percentage + "");
                    if (percentage == 100 && !uploadFailed) {

                        Reports r = dba.GetSelectedReport(rowID);
                        r.set_id(rowID);
                        r.setIsSynced("true");
                        r.setIsImg1Uploaded("true");
                        r.setIsImg2Uploaded("true");
                        r.setReportSyncStatus("synched");
                        pBar.setVisibility(View.GONE);
                        imgSync.setImageResource(R.mipmap.report_status_success);
                        imgSync.setVisibility(View.VISIBLE);
                        imgSync.setClickable(false);
                        imgSync.setEnabled(false);
                        dba.Update_Reports(r);
                        reports_data.clear();
                        getReports_From_Database(0, FIRST_FETCH_COUNT);
                        dba.close();

                    }


                }

                @Override
                public void onError(int id, Exception ex) {
/* Update status */
                    uploadFailed = true;
                    Log.e("error", "error");
                    if (!Utils.isNetworkAvailable(ViewDamageReport.this)) {
                        ViewDamageReport.this.stopProgressBar(imgSync, pBar);
                    }
                    Reports r = dba.GetSelectedReport(rowID);
                    r.setIsImg2Uploaded("false");
                    r.setReportSyncStatus("failed");
                    dba.Update_Reports(r);

                    reports_data.clear();
                    getReports_From_Database(0, FIRST_FETCH_COUNT);
                    dba.close();


                }

            });
        }

        /**
         * Views of one row, looked up once per inflated row and kept in its tag, so recycled rows
         * skip findViewById.
         */
        class ReportHolder {

            TextView damageType, submissionDate, address;
            ImageView thumbnail, syncstatus;
            ProgressBar progressBar;

        }

        /**
         * Async task to fetch the image from imeage path and set image to the view
         */
        private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
            /**
             * Decodes a local thumbnail file off the main thread; id records which report the load
             * was started for.
             */
            ImageView mImageView;
            String imgurl;
            String id;

            public DownloadImageTask(ImageView mImageView, String imgurl, String id) {
                this.mImageView = mImageView;
                this.imgurl = imgurl;
                this.id = id;
            }

            protected Bitmap doInBackground(String... urls) {


                // A file that cannot be decoded gives a null bitmap, which leaves the view empty.
                return BitmapFactory.decodeFile(imgurl);//from local path

            }

            protected void onPostExecute(Bitmap result) {

                // A recycled row now shows another report: its own task sets the thumbnail.
                if (id.equals(mImageView.getTag()))
                    mImageView.setImageBitmap(result);
            }
        }


    }

    /**
     * Hides the progress bar and shows the sync button again after three seconds
     */


    public void stopProgressBar(final ImageView syncBtn, final ProgressBar pBar) {

        // The Handler binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread, because the posted work changes views. The worker
        // thread only sleeps 3000 ms and then posts the change back.
        handler = new Handler();

        new Thread(new Runnable() {

            public void run() {

                try {
                    // An interrupted sleep still posts the change, only sooner.
                    Thread.sleep(3000);
                } catch (Exception e) {

                }

                handler.post(new Runnable() {
                    public void run() {
                        pBar.setVisibility(View.GONE);
                        syncBtn.setVisibility(View.VISIBLE);
                    }
                });

            }

        }).start();


    }
}

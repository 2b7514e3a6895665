/*
 * Collects a damage report from the form, the current location and one or two photos, saves it
 * locally, then sends it to the report service and uploads the photos to S3. submitOnClick
 * validates the fields and builds a parameter map. When no address has been resolved yet,
 * DownloadTask first reverse-geocodes the location and continues the submission in its
 * onPostExecute; otherwise the map is posted at once. STAsyncHttpConnection sends the map and,
 * when a ReportId comes back, starts the image uploads. Their listeners update the shared Reports
 * row r through db and open ReportSubmitted. The fields httpPostData, exception, percentage and
 * pStatus carry state between these asynchronous steps, and credentialsProvider must run before
 * setTransferUtility, which must run before any upload.
 */
package com.velrivex.irestore_firstresponder;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that onMapReady can draw the photo thumbnails and the location
 * marker once the map fragment's map has loaded.
 */
public class SubmitReport extends BaseActivity implements  OnMapReadyCallback{

    EditText comment,poleNumber,email,phonenumber;
    EditText streetAddressTV;
    AmazonS3 s3;
    /**
     * Read from preferences in onCreate, with an empty default. It is used both as the upload
     * bucket and inside the image URLs sent with the report.
     */
    String  BUCKET_NAME ;
    TransferObserver transferObserver;
    /**
     * Written by STAsyncHttpConnection.doInBackground, which resets it to null at the start of
     * each request. onPostExecute parses the response only while it is still null.
     */
    Exception exception;
    TransferUtility transferUtility;
    TextView yourInfoLabel;
    Switch roadBlockedSwitch,areaSafeSwitch;
    Button submitBtn;
    ProgressBar mProgress;
    /**
     * Progress of the image 1 upload as a float from 0 to 100. The image 2 listener also reads it
     * to decide whether state changes and errors may still overwrite the row.
     */
    float percentage;
    /**
     * Progress of the image 2 upload, set only by that upload's listener.
     */
    int percentageSecond;
    /**
     * Step counter for the circular progress animation, shared by every animation thread. It only
     * ever increases in this class, so each loop stops as soon as it reaches that loop's target.
     */
    int pStatus = 0;
    /**
     * Built when the activity is constructed on the main thread, so the runnables posted to it
     * update the progress views on that thread.
     */
    private Handler handler = new Handler();
    String tenantName,serviceEndPoint,userID;
    private NotificationCompat.Builder mNotification;
    private NotificationManager mNotificationManager;
   protected static final int ID = 100;
    ImageView img1;
    ImageView img2;
    /**
     * Address parts filled by DownloadTask.onPostExecute from the geocoding response. They stay
     * null until a response is parsed.
     */
    String country,zipcode,state,city,strAddress,countryAbbr,stateAbbr;
    /**
     * httpPostData must be assigned before each STAsyncHttpConnection is executed, because
     * doInBackground reads this field for the request body. authToken is sent as a request header.
     */
    String userName,userAddress,httpPostData,authToken;
    ArrayList<Reports> contact_data = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_report);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Typeface font = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");

        // Every preference read below defaults to an empty string, so a missing entry gives an
        // empty value rather than null.
        final SharedPreferences pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
         String userEmail = pref.getString("emailAddress", "");;
        String userPhoneNumber = pref.getString("phoneNumber","");
        String userFirstName = pref.getString("firstName","");
        String userLastName = pref.getString("lastName","");
        BUCKET_NAME=  pref.getString("bucketName","");
        serviceEndPoint = pref.getString("serviceEndpoint","");
        authToken=pref.getString("authToken","");
        userID=pref.getString("userID","");;
        userName = userFirstName+" "+userLastName;
        // The tenant is the first dot-separated label of the service endpoint; for example,
        // "north.example.com" gives "north". It prefixes every S3 key and image URL and is sent as
        // the account header.
        tenantName=serviceEndPoint.split("\\.")[0];
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customNavigationView = inflater.inflate(R.layout.custom_titlebar, null);
        final android.app.ActionBar actionBar = getActionBar();
        TextView tvTitleBar = (TextView) customNavigationView.findViewById(R.id.btn2);
        tvTitleBar.setText(Utils.damageSubtype);
        tvTitleBar.setTypeface(font);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(customNavigationView);
        img1=(ImageView)findViewById(R.id.image1);
        img2=(ImageView)findViewById(R.id.image2);
        comment=(EditText)findViewById(R.id.comment);
        streetAddressTV=(EditText)findViewById(R.id.streetAddress);
        poleNumber=(EditText)findViewById(R.id.poleNumber);
        email=(EditText)findViewById(R.id.email);
        phonenumber=(EditText)findViewById(R.id.phonenumber);
        yourInfoLabel=(TextView)findViewById(R.id.yourInfoLabel);
        roadBlockedSwitch=(Switch)findViewById(R.id.roadBlockedSwitch);
        areaSafeSwitch=(Switch)findViewById(R.id.areaSafeSwitch);
        submitBtn=(Button)findViewById(R.id.submitBtn);
        // getMapAsync returns immediately. onMapReady runs later, once the map is ready.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // A previously resolved address pre-fills the field. submitOnClick also uses a null value
        // here to decide whether geocoding is needed.
        if(Utils.addressString!=null)
        streetAddressTV.setText(Utils.addressString);
        else streetAddressTV.setText("");
        phonenumber.setText(userPhoneNumber);
        email.setText(userEmail);
        streetAddressTV.setTypeface(font);
        comment.setTypeface(font);
        poleNumber.setTypeface(font);
        email.setTypeface(font);
        yourInfoLabel.setTypeface(font);
        roadBlockedSwitch.setTypeface(font);
        areaSafeSwitch.setTypeface(font);
        submitBtn.setTypeface(font);
        // Order matters: credentialsProvider creates s3, and setTransferUtility wraps it, so
        // swapping the two calls would give TransferUtility a null client.
        credentialsProvider();
        setTransferUtility();
        generator = new Random();
        int randomNumber = generator.nextInt(10000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date currentTime = new Date();
        // The device-side report key is the phone number, an underscore and a 14-digit
        // yyyyMMddHHmmss timestamp. It is fixed for the life of this activity instance, so
        // repeated submits from the same screen reuse it. It keys the local row and prefixes the
        // S3 object names.
        reportID = userPhoneNumber+"_"+formatter.format(currentTime);

        // r is the single Reports object that every later callback fills in and passes to
        // db.Update_Reports. db is the handle those updates use.
        r =  new Reports();
        db = new DatabaseHandler(this);
        strAddress=streetAddressTV.getText().toString();
    }
    Random generator ;
    String reportID;

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes Utils.currentLocation each time the screen returns. submitOnClick and
        // onMapReady read that value, and it may be null.
        fetchLocation();

    }


    /**
     * Builds Cognito credentials with 20-second connection and socket timeouts, then hands them to
     * setAmazonS3Client to create the S3 client.
     */
    public void  credentialsProvider(){

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setConnectionTimeout(20000);
        clientConfiguration.setSocketTimeout(20000);
// Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                Utils.COGNITO_POOL_ID,
                Utils.COGNITO_REGION,
                clientConfiguration
        );
        setAmazonS3Client(credentialsProvider);
    }

    /**
     * The region comes from Utils.BUCKET_REGION, not from the preferences, while the bucket name
     * itself comes from the preferences.
     */
    public void setAmazonS3Client  (CognitoCachingCredentialsProvider credentialsProvider){

// Create an S3 client

        s3 = new AmazonS3Client(credentialsProvider);

// Set the region of your S3 bucket
        s3.setRegion(Region.getRegion(Utils.BUCKET_REGION));

    }

    /**
     * Requires s3 to have been created by credentialsProvider first.
     */
    public void setTransferUtility(){
        transferUtility = new TransferUtility(s3, getApplicationContext());



    }

    /**
     * The object key is tenantName/reportKey-1.png. replaceAll uses imageName1 as a pattern
     * against itself, so for a plain file name the whole name becomes reportKey + "-1.png". The
     * same key is built in submitOnClick for the image1 URL.
     */
    public void setFileToUpload(String reportKey ,final String syncStatus){
        transferObserver = transferUtility.upload(
                BUCKET_NAME,     /* The bucket to upload to */
                tenantName+"/"+AndroidCameraApi_pinchZoom.imageName1.replaceAll(AndroidCameraApi_pinchZoom.imageName1, reportKey+"-1.png"),     /* The key for the uploaded object */
                AndroidCameraApi_pinchZoom.imageURL1       /* The file where the data to upload exists */
        );
        Log.i("vidisha","image1111111=="+"url"+tenantName+"/"+AndroidCameraApi_pinchZoom.imageName1.replaceAll(AndroidCameraApi_pinchZoom.imageName1, reportKey+"-1.png"));
        // The listener is attached after upload returns. The transferObserver field is overwritten
        // if setFileToUpload_second runs next, but each listener keeps its own observer reference.
        transferObserverListener(transferObserver,syncStatus);
    }
    /**
     * Same as setFileToUpload, but for the second photo file, with the key ending in -2.png.
     */
    public void setFileToUpload_second(String reportKey,final String syncStatus){
        transferObserver = transferUtility.upload(
                BUCKET_NAME,     /* The bucket to upload to */
                tenantName+"/"+AndroidCameraApi_pinchZoom.imageName2.replaceAll(AndroidCameraApi_pinchZoom.imageName2, reportKey+"-2.png"),     /* The key for the uploaded object */
                AndroidCameraApi_pinchZoom.imageURL2       /* The file where the data to upload exists */
        );
        transferObserverListener_second(transferObserver,syncStatus);
    }


    /**
     * Listener for the image 1 upload. It is the only listener that navigates to ReportSubmitted,
     * on both success and failure.
     */
    public   void transferObserverListener(final TransferObserver transferObserver, final String syncStatus){

        transferObserver.setTransferListener(new TransferListener(){

            // The SDK can still report all bytes sent after the upload failed.
            boolean uploadFailed;

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.i("vidisha", "onStateChanged"+transferObserver.getState());
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division keeps fractions; for example, 512000 of 1024000 bytes gives 50.0.
                // The success check below needs the exact value 100, which is reached when
                // bytesCurrent equals bytesTotal.
                percentage=  ((float) bytesCurrent/(float) bytesTotal) * 100;
                Log.i("vidisha", "percentage=="+percentage);
                tv = (TextView) findViewById(R.id.tv);

                // Animates the ring toward the reported percentage by stepping pStatus by 1 every
                // 25 ms. For example, going from pStatus 10 to 40 takes 30 steps, about 750 ms.
                // Because pStatus only rises, a lower later percentage starts no steps.
                new Thread(new Runnable() {
                    public void run() {
                        while (pStatus < percentage) {
                            pStatus += 1;

                            // Views may only be changed on the main thread, so each step is posted
                            // through handler rather than applied from this worker thread.
                            handler.post(new Runnable() {
                                public void run() {
                                    mProgress.setProgress(pStatus);
                                    tv.setText(pStatus + "%");
                                }
                            });
                            try {
                                Thread.sleep(25);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                Log.i("vidisha",""+percentage);
                // This is reached once the last byte is reported. It marks the local row synched
                // unless a second image is not yet uploaded, deletes the local image 1 file and
                // opens ReportSubmitted, even while a second upload may still be running.
                if (percentage==100 && !uploadFailed){
                    Log.i("vidisha","111111");
                    // reportID is the device key of the local row, and reportId is the ReportId
                    // the server returned in STAsyncHttpConnection.onPostExecute.
                    r.set_id(reportID);
                    r.setMongo_Id(reportId);
                    r.setIsSynced("true");
                    r.setIsImg1Uploaded("true");
                    // isImg2Uploaded was set to "false" before the uploads began, so the status
                    // becomes synched here only for a single photo or when image 2 finished first.
                    // Otherwise the image 2 listener sets it later.
                    if (AndroidCameraApi_pinchZoom.imageNumber == 1 || r.getIsImg2Uploaded().equalsIgnoreCase("true"))
                        r.setReportSyncStatus("synched");
                    db.Update_Reports(r);
                    // The local photo file is deleted only after every byte has been reported and
                    // no error has been seen.
                    File file = new File(AndroidCameraApi_pinchZoom.imageURL1.getPath());
                    file.delete();
                    Intent intent =  new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(SubmitReport.this,
                            ReportSubmitted.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // Set before anything else so that a later progress event reporting all bytes
                // cannot take the success branch.
                uploadFailed = true;
                // Only failures before full progress mark the row failed and navigate. After full
                // progress, the success branch has already navigated.
                if(percentage!=100){
                    Log.i("vidisha","inside error"+percentage);
                    r.setIsImg1Uploaded("false");
                    r.setReportSyncStatus("failed");
                    db.Update_Reports(r);
                    Intent intent =  new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(SubmitReport.this,
                            ReportSubmitted.class);
                    startActivity(intent);

                }
                Log.e("error","error");
            }

        });
    }

    /**
     * Listener for the image 2 upload. It updates the row but never navigates, leaving the screen
     * change to the image 1 listener.
     */
    public void  transferObserverListener_second(final TransferObserver transferObserver, final String syncStatus){
        transferObserver.setTransferListener(new TransferListener(){

            // The SDK can still report all bytes sent after the upload failed.
            boolean uploadFailed;

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.e("statechange", state+"");
                // While image 1 is still below 100 percent, every state change of this upload
                // writes syncStatus onto the row. Every call shown passes "inprogress".
                if(percentage!=100){
                    r.setReportSyncStatus(syncStatus);

                    db.Update_Reports(r);

                }

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // The division is on longs, so it gives 0 until every byte is sent and 1
                // afterward. For example, 900/1000 gives 0, and 1000/1000 gives 1 and so 100.
                percentageSecond= (int) ((bytesCurrent/bytesTotal) * 100);
                Log.e("percentage",percentageSecond +"");
                Log.i("vidisha", "second"+"image upload"+percentageSecond);
                if (percentageSecond==100 && !uploadFailed){
                    r.set_id(reportID);
                    r.setMongo_Id(reportId);
                    r.setIsSynced("true");
                    // Image 1 is marked uploaded here too, whether or not its own upload has
                    // finished; image 1's onError clears the mark if that upload fails later.
                    r.setIsImg1Uploaded("true");
                    r.setIsImg2Uploaded("true");

                    r.setReportSyncStatus("synched");
                    db.Update_Reports(r);

                  // Removes the second local photo once its upload has fully reported.
                  File file = new File(AndroidCameraApi_pinchZoom.imageURL2.getPath());
                   file.delete();

                }

            }
            @Override
            public void onError(int id, Exception ex) {
                uploadFailed = true;
                Log.i("vidisha", "second"+"error");
                // A failure after full progress leaves the synched status in place. Only an
                // earlier failure marks the row failed.
                if(percentageSecond!=100){
                    r.setReportSyncStatus("failed");
                    db.Update_Reports(r);

                }

            }

        });

    }

    @Override
    protected void onStop() {
        // Releases the database handle whenever the activity leaves the foreground, including when
        // ReportSubmitted or PinchZoomActivity is opened.
        db.close();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    TextView tv;

    GPSTracker gps;

    /**
     * Creates a fresh GPSTracker on each call and stores its location globally. If location cannot
     * be obtained, it shows the GPS alert, and the stored value may be null.
     */
    public void fetchLocation(){
        gps =  new GPSTracker(this);
        Utils. currentLocation= gps.getLocation();
        if(!gps.canGetLocation()){
            Utils.showGPSAlert(this);
        }
    }
    /**
     * Static, so it is shared across instances of this activity and reassigned in each onCreate.
     */
    static MapFragment mapFragment;




    /**
     * Reverse-geocodes the location off the main thread, then completes the submission using the
     * parameter map handed over by submitOnClick.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Stays null if downloadUrl throws. downloadUrl itself returns "" for failures it catches.
         */
        String data = null;
        HashMap<String, String> params ;
        public DownloadTask(HashMap<String, String> params){
            this.params=params;
        }

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service

            try{
                // Fetching the data from web service
                data = downloadUrl(url[0]);
            }catch(Exception e){
                Log.d("Background Task",e.toString());
            }
            return data;
        }


        // Invoked by the Android system on "doInBackground()" completion
        @Override
        protected void onPostExecute(String result){
            try{

                // An empty or null result, or a response without results, throws here. The catch
                // below logs it and leaves the address fields unchanged.
                JSONObject jsonObject = new JSONObject(result);
                // Only the first geocoding result is used, for both the formatted address and its
                // components.
                userAddress = jsonObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");
                int addr_length = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").length();
                for (int count=0;count<addr_length;count++){
                    // Only the first type of each component is compared. For example, a component
                    // with types ["locality","political"] sets city, while one that lists
                    // "political" first is skipped.
                    String types = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(count).getJSONArray("types").get(0).toString();
                    if (types.equalsIgnoreCase("locality")){
                        city = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(count).getString("long_name");
                    }
                    if (types.equalsIgnoreCase("administrative_area_level_1")){
                        state = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(count).getString("long_name");
                        stateAbbr=jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(count).getString("short_name");
                    }
                    if (types.equalsIgnoreCase("country")){
                        country = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(count).getString("long_name");
                        countryAbbr=jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(count).getString("short_name");
                    }
                    if (types.equalsIgnoreCase("postal_code")){
                        zipcode = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(count).getString("long_name");
                    }
                }
            }catch(Exception e){
                Log.i("iRestore","onPostExecute"+e);
            }
            // These run even when parsing failed, replacing the Utils-based values put in
            // submitOnClick. A null is then sent as an empty value by
            // createQueryStringForParameters.
            params.put("city",city);
            params.put("state",state);
            params.put("stateShortName",stateAbbr);
            params.put("country",country);
            params.put("zipcode",zipcode);
            params.put("countryShortName",countryAbbr);
            params.put("resolvedAddress",userAddress);
            // When offline, the report stays only in the local row saved by submitOnClick, and the
            // user is sent straight to ReportSubmitted.
            if (Utils.isNetworkAvailable(SubmitReport.this)) {
                RelativeLayout ll = (RelativeLayout) findViewById(R.id.linlaHeaderProgress);
                ll.setVisibility(View.VISIBLE);
                Drawable draw = getResources().getDrawable(R.drawable.circular);
                mProgress=(ProgressBar)ll.findViewById(R.id.circularProgressbar);
                mProgress.setProgress(0);
                // Max and secondary progress are both 100, so the secondary track draws as a full
                // ring behind the primary progress.
                mProgress.setSecondaryProgress(100);
                mProgress.setMax(100);
                mProgress.setProgressDrawable(draw);
                tv = (TextView) findViewById(R.id.tv);

                // Runs pStatus up to 100 in 16 ms steps, about 1.6 s from zero. Once it reaches
                // 100, the upload listener's loop, which runs only while pStatus is below
                // percentage, adds no further steps.
                new Thread(new Runnable() {
                    public void run() {
                        while (pStatus < 100) {
                            pStatus += 1;
                            handler.post(new Runnable() {
                                public void run() {
                                    mProgress.setProgress(pStatus);
                                    tv.setText(pStatus + "%");
                                }
                            });
                            try {
                                Thread.sleep(16);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                // Assigned before execute because STAsyncHttpConnection.doInBackground reads the
                // body from this field rather than from its arguments.
                httpPostData = createQueryStringForParameters(params);
                new STAsyncHttpConnection().execute(Utils.saveDamageReportURL);
            }
            else{
                Intent intent =  new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(SubmitReport.this,
                        ReportSubmitted.class);
                startActivity(intent);
            }
        }


    }
    /**
     * Performs a plain GET and joins the response lines without separators. Any failure inside is
     * logged and gives "", and the stream and connection are closed in finally, where close may
     * still throw the declared IOException.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line = "";
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }catch(Exception e){
            Log.i("Exception url", e.toString());
        }finally{
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Limits only the connect phase of STAsyncHttpConnection, in milliseconds. No read timeout is
     * set on that connection.
     */
    private static final int CONNECTION_TIMEOUT = 3000;
    private static final char PARAMETER_DELIMITER = '&';
    private static final char PARAMETER_EQUALS_CHAR = '=';

    /**
     * The server's ReportId from the last successful submission, copied into r as its Mongo id by
     * every later update.
     */
    String reportId;
    DatabaseHandler db;
    Reports r;
    /**
     * Sends the form-encoded report and turns the HTTP status into a JSON string that
     * onPostExecute can parse the same way for every outcome.
     */
    public class STAsyncHttpConnection extends AsyncTask<String, Void, String> {


        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {

            String result = null;
            String urlAddress = urls[0];
            String inputLine = "";
            HttpURLConnection connection = null;
            // Cleared at the start of each run so that an exception from an earlier request does
            // not block this one's result.
            exception = null;

            try {

                URL url = new URL(urlAddress);
                Log.i("STAsyncHttpConnection", "URL: " + urlAddress);
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(CONNECTION_TIMEOUT);

                // Without a body the request is sent with the connection's default method. With a
                // body it becomes a PUT carrying the tenant, token and user headers.
                if (httpPostData != null) {
                    if (android.util.Log.isLoggable("STAsyncHttpConnection", android.util.Log.INFO)) {
                        Log.i("STAsyncHttpConnection", "POST parameters: " + httpPostData);
                    }
                    connection.setRequestProperty("x-account-key",tenantName);
                    connection.setRequestProperty("x-access-token",authToken);
                    connection.setRequestProperty("x-user-id",userID);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setDoOutput(true);
                    connection.setRequestMethod("PUT"); // Set request method
                    OutputStream os = connection.getOutputStream();
                    // The body is already percent-encoded by createQueryStringForParameters, so
                    // the platform charset used by getBytes only ever sees ASCII.
                    os.write(httpPostData.getBytes());
                    os.flush();
                    os.close();
                }

                int responseStatus = connection.getResponseCode();
                Log.i("ChekError",""+responseStatus);
                Log.d("Response===", "ResCode===" + responseStatus);
                Log.d("vidisha1111", "ResMes===" + connection.getResponseMessage());

                // Only a 200 reply returns the server body. A 401, a 408 or 504, and any other
                // code are replaced with a JSON object whose Error is true; for example, a 503
                // gives the "Server Error" message.
                if (responseStatus == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = connection.getInputStream();

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(inputStream));

                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    result = response.toString();
                } else if(responseStatus == HttpURLConnection.HTTP_UNAUTHORIZED){
                    result = "{\"Error\" : true, \"Message\" : \"Unauthorized user\"}";
                }
                else if(responseStatus==HttpURLConnection.HTTP_CLIENT_TIMEOUT
                        ||responseStatus==HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
                    result="{\"Error\" : true, \"Message\" : \"Request Timed out. Please try again later\"}";

                }else{
                    result = "{\"Error\" : true, \"Message\" : \"Server Error, please try again later\"}";

                }



            } catch (MalformedURLException e) {

                // In each catch the result stays null, and the recorded exception makes
                // onPostExecute show the generic error toast.
                exception = e;
                Log.e("SocketTimeout exception", exception.toString());
            } catch (SocketTimeoutException e) {

                exception = e;
                Log.e("SocketTimeout exception", exception.toString());
            }
            catch (EOFException e) {

                exception = e;
                e.printStackTrace();
                Log.e("EOFException exception", exception.toString());
            }
            catch ( IOException e) {

                exception = e;
                e.printStackTrace();
                Log.e("IO exception", exception.toString());
            }

            catch (Exception e) {

                exception = e;
                Log.e("exception", exception.toString());
            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        protected void onPostExecute(String out) {

            try {
                Log.i("vidisha","submitting "+out);
                if (exception == null && out != null) {
                    JSONObject jresponse = new JSONObject(out);
                    // A reply such as {"Error":false,"ReportId":"abc"} takes the success path and
                    // sets reportId to "abc". A reply without Error throws JSONException, which is
                    // only printed.
                    if (jresponse.getBoolean("Error")) {
                        String message = jresponse.getString("Message");
                        Toast.makeText(SubmitReport.this, message, Toast.LENGTH_SHORT).show();
                    } else {
                        reportId = jresponse.getString("ReportId");
                        r.set_id(reportID);
                        r.setMongo_Id(reportId);
                        r.setIsSynced("true");
                        // Both image flags are reset before any upload starts, so the image 1
                        // listener's check on isImg2Uploaded always finds a value.
                        r.setIsImg1Uploaded("false");
                        r.setIsImg2Uploaded("false");
                        r.setReportSyncStatus("inprogress");
                        db.Update_Reports(r);
                        // Values other than 1 or 2 start no upload and leave the row at inprogress
                        // without navigating.
                        if (AndroidCameraApi_pinchZoom.imageNumber == 1) {
                            setFileToUpload(reportID,"inprogress");

                        } else if (AndroidCameraApi_pinchZoom.imageNumber == 2) {

                            setFileToUpload(reportID,"inprogress");
                            // Both uploads run at the same time, and either one may finish first.
                            setFileToUpload_second(reportID,"inprogress");


                        }
                    }
                } else {
                    Toast.makeText(SubmitReport.this,
                            getResources().getString(R.string.error),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The checks run in this order: non-empty address, address characters, pole number, then
     * comment. Each failure shows a toast and stops. The report is built only when both a location
     * and the first photo exist.
     */
    public void submitOnClick(View view){

        if(streetAddressTV.getText().toString().trim().isEmpty()){
            Toast.makeText(this, getResources().getString(R.string.empty_address), Toast.LENGTH_LONG).show();
            return;
        }
        if(!isValidAddress(streetAddressTV.getText().toString().trim())){
            Toast.makeText(this,"Only alphabets, numbers and .,:, ; , / ,@,#,-,_ ,()\', & and space is accepted", Toast.LENGTH_SHORT).show();

            return;
        }
        // An empty pole number matches the pattern and is accepted.
        if (!isValidPoleNumber(poleNumber.getText().toString().trim())){

            Toast.makeText(this, getResources().getString(R.string.invalid_polenumber), Toast.LENGTH_SHORT).show();

            return ;

        }
        // The comment is held to the address rule and shows the address message on failure. An
        // empty comment passes.
        if (!isValidAddress(comment.getText().toString().trim())){

            Toast.makeText(this,"Only alphabets, numbers and .,:, ; , / ,@,#,-,_ ,()\', & and space is accepted", Toast.LENGTH_SHORT).show();

            return ;

        }
    // A missing first photo also lands in the no-location toast below, since both conditions share
    // this branch.
    if (Utils.currentLocation!=null  && Utils.assetImage!=null){

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        // The first photo is sent inline as a 150x150 PNG in Base64, separately from the full file
        // uploaded to S3 later.
        Bitmap img1 = Bitmap.createScaledBitmap(Utils.assetImage, 150, 150, false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        img1.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String encodedImage1 = Base64.encodeToString(b, Base64.DEFAULT);
      ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                if (Utils.assetImage1!=null) {
                    Bitmap img2 = Bitmap.createScaledBitmap(Utils.assetImage1, 150, 150, false);

                    img2.compress(Bitmap.CompressFormat.PNG, 100, baos1);
                }
                byte[] b1 = baos1.toByteArray();
                String encodedImage2 = Base64.encodeToString(b1, Base64.DEFAULT);

        HashMap<String,String> params = new HashMap<String, String>();

        params.put("id",reportID);
        params.put("name",userName);
        params.put("latitude",String.valueOf(Utils.currentLocation.getLatitude()));
        params.put("longitude",String.valueOf(Utils.currentLocation.getLongitude()));
        params.put("submissionDate",fmt.format(new Date()));
        params.put("email",email.getText().toString());
        params.put("phone",phonenumber.getText().toString());
        params.put("damageType",Utils.damageType);
        params.put("damageSubType",Utils.damageSubtype);
        if (poleNumber.getText().toString().equalsIgnoreCase("")) {
            params.put("poleNumber", "");
        }
        else
            params.put("poleNumber",poleNumber.getText().toString());
        // The two flags are sent with different casing: roadblockedStatus as "true"/"false" and
        // safeStatus as "True"/"False".
        if (roadBlockedSwitch.isChecked()) {
            params.put("roadblockedStatus", "true");
        }
        else params.put("roadblockedStatus","false");
        if (areaSafeSwitch.isChecked()) {
            params.put("safeStatus", "True");
        }else params.put("safeStatus","False");
        params.put("comments",comment.getText().toString());
        params.put("userAddress",streetAddressTV.getText().toString());
        // Missing global address parts are sent as empty strings, except the zipcode, which is
        // sent as a single space.
        if(Utils.addressString==null)
        {
            params.put("resolvedAddress","");
        }else
            params.put("resolvedAddress",Utils.addressString);

        if(Utils.city==null)
        {
            params.put("city","");
        }else
            params.put("city",Utils.city);
        if(Utils.state==null)
        {
            params.put("state","");
        }else
            params.put("state",Utils.state);
        if(Utils.stateAbbr==null){
            params.put("stateShortName","");
        }else
            params.put("stateShortName",Utils.stateAbbr);
        if(Utils.country==null){
            params.put("country","");
        }else params.put("country",Utils.country);
        if(Utils.countryAbbr==null){
            params.put("countryShortName","");
        }else params.put("countryShortName",Utils.countryAbbr);
        if(Utils.zipCode==null)
        {
            params.put("zipcode"," ");
        }else
            params.put("zipcode",Utils.zipCode);

               params.put("damagePicture1",encodedImage1);
        // Builds the public URL for the same key that setFileToUpload uses, so the server can
        // reference the image before the upload has finished.
        params.put("image1","https://"+BUCKET_NAME+Utils.S3_URL+tenantName+"/"+AndroidCameraApi_pinchZoom.imageName1.replaceAll(AndroidCameraApi_pinchZoom.imageName1, reportID+"-1.png"));
        // image2 gets a URL only when a second photo file exists. Otherwise it is empty, and the
        // sync code uploads only image 1.
        if (AndroidCameraApi_pinchZoom.imageURL2 != null)
        params.put("image2","https://"+BUCKET_NAME+Utils.S3_URL+tenantName+"/"+AndroidCameraApi_pinchZoom.imageName2.replaceAll(AndroidCameraApi_pinchZoom.imageName2, reportID+"-2.png"));
        else
            params.put("image2","");
                if(Utils.assetImage1!=null)
                params.put("damagePicture2",encodedImage2);
                else
                    params.put("damagePicture2","");

        // These start the local row as unsynced, with the status failed. STAsyncHttpConnection and
        // the upload listeners raise it later.
        params.put("mongoID"," ");
        params.put("isReportSynced","false");
        params.put("isImg1Uploaded","false");
        params.put("isImg2Uploaded","false");
        if (AndroidCameraApi_pinchZoom.thumbnailURL1!=null)
        params.put("thumbnailPath",AndroidCameraApi_pinchZoom.thumbnailURL1.toString());
        else params.put("thumbnailPath","");
        params.put("reportSynchedStatus","failed");
        params.put("isActive","true");
        params.put("deviceReportId",reportID);

        // Saved locally before any network step, so the offline branch still leaves a record. The
        // row keeps the local photo files, which a later sync from My Reports encodes and uploads.
        HashMap<String,String> row = new HashMap<String, String>(params);
        row.put("image1", AndroidCameraApi_pinchZoom.imageURL1.getPath());
        row.put("image2", AndroidCameraApi_pinchZoom.imageURL2 != null ? AndroidCameraApi_pinchZoom.imageURL2.getPath() : "");
        db.enterReports(row);
        // Without a resolved address, submission continues in DownloadTask.onPostExecute.
        // Geocoding is attempted even when offline, and the network check happens after it
        // returns.
        if(Utils.addressString==null) {
            double latitude = Utils.currentLocation.getLatitude();
            double longitude=Utils.currentLocation.getLongitude();

            String geoCodingURL = Utils.BASE_URL + "maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false"
                    + "&key=" + "YOUR_GOOGLE_API_KEY";
            DownloadTask downloadTask = new SubmitReport.DownloadTask(params);

            // Start downloading json data from Google Geocoding API
            downloadTask.execute(geoCodingURL);
        } else {
            // This branch shows the ring but starts no animation thread. The ring then moves only
            // through the image 1 upload listener.
            if (Utils.isNetworkAvailable(SubmitReport.this)) {
            RelativeLayout ll=(RelativeLayout)this.findViewById(R.id.linlaHeaderProgress);
            ll.setVisibility(View.VISIBLE);
            Drawable draw = getResources().getDrawable(R.drawable.circular);
                mProgress=(ProgressBar)ll.findViewById(R.id.circularProgressbar);
            mProgress.setProgress(0);
            mProgress.setSecondaryProgress(100);
            mProgress.setMax(100);
            mProgress.setProgressDrawable(draw);
            httpPostData = createQueryStringForParameters(params);
            new STAsyncHttpConnection().execute(Utils.saveDamageReportURL);
        }
        else{
                Intent intent =  new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(SubmitReport.this,
                        ReportSubmitted.class);
                startActivity(intent);



            }
        }
        }
        else
            Toast.makeText(this,getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();


    }
    /**
     * Accepts digits only. For example, "5550100" passes and "555-0100" fails, and an empty string
     * also matches.
     */
    private boolean isValidPhoneNumber(String phoneNumber)
    {
        String phoneNumberPattern = "[0-9]*";
        Pattern pattern = Pattern.compile(phoneNumberPattern);
        return pattern.matcher(phoneNumber).matches();
    }
    /**
     * Allows letters, digits, space and the characters : # ; @ ' . & , ( ) _ / -. For example, "12
     * Main St., Apt #4" passes and "Main St!" fails. An empty string matches.
     */
    private boolean isValidAddress(String address)
    {
        String addressPattern="^[a-zA-Z0-9 :#;@'.&,()_//-]*$";

        Pattern pattern = Pattern.compile(addressPattern);
        Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }
    /**
     * Allows letters, digits and spaces only; for example, "P 1234" passes and "P-1234" fails.
     */
    private boolean isValidPoleNumber(String input){

        String numberPattern="^[a-zA-Z0-9 ]*$";
        Pattern pattern=Pattern.compile(numberPattern);
        Matcher matcher=pattern.matcher(input);
        return matcher.matches();
    }

    /**
     * Only prints a line, and nothing else in this class calls it.
     */
    public static void updateMap(){
        System.out.println("updateMap() called");

    }

    /**
     * Thumbnails and their zoom handlers are set up only when a location exists, so without a
     * location the photo slots stay empty.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        if(Utils.currentLocation!=null) {
            LatLng loc = new LatLng(Utils.currentLocation.getLatitude(), Utils.currentLocation.getLongitude());
            googleMap.clear();
            img1.setImageBitmap(Bitmap.createScaledBitmap(Utils.assetImage, 100, 100, false));
            img1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nextPage = new Intent();
                    nextPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle extras = new Bundle();
                    extras.putString("clicked", "img1");
                    nextPage.putExtras(extras);
                    nextPage.setClass(SubmitReport.this, PinchZoomActivity.class);
                    startActivity(nextPage);

                }
            });
            // The second thumbnail is shown and clickable only when the camera recorded two
            // images.
            if (AndroidCameraApi_pinchZoom.imageNumber == 2) {
                img2.setImageBitmap(Bitmap.createScaledBitmap(Utils.assetImage1, 100, 100, false));
                img2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent nextPage = new Intent();
                        nextPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle extras = new Bundle();
                        extras.putString("clicked", "img2");
                        nextPage.putExtras(extras);
                        nextPage.setClass(SubmitReport.this, PinchZoomActivity.class);
                        startActivity(nextPage);
                    }
                });
            }

            Bitmap icon= BitmapFactory.decodeResource(getApplicationContext().getResources(),R.mipmap.locationmarker);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0,0,100,100);
            final Rect rectF = new Rect(0,0,200,200);
            final RectF rect1 = new RectF(rect);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Places the single marker at the report location, using the app's marker bitmap as
            // its icon.
            googleMap.addMarker(new MarkerOptions()
                    .position(loc)
                    .title("Asset Location")
                    .snippet("Damaged Asset Location")
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)));
            // Animates the camera to the marker at zoom level 12.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 12.0f));
        }
    }
    /**
     * Joins the entries as name=value pairs separated by &, with the values URL-encoded as UTF-8
     * and the names left as they are. Order follows HashMap iteration; for example, {"a":"x y"}
     * gives "a=x+y", and a null map gives "".
     */
    public static String createQueryStringForParameters(HashMap<String, String> parameters) {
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
                    // A null value makes the encoder throw, and the exception is swallowed, so the
                    // pair is left as "name=" with no value.
                    parametersAsQueryString.append(URLEncoder.encode(parameters.get(parameterName), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch(Exception e){

                }
                firstParameter = false;
            }
        }
        return parametersAsQueryString.toString();
    }

}

/*
 * Handles sign-up step 1. If the ACCEPTANCE flag is already set, onCreate goes straight to
 * SplashClient; otherwise it shows the form. nextOnClick saves the trimmed email and phone, puts
 * them as a JSON user inside form fields with progress 1 and appString fr, and, when a network is
 * up, shows the shared progress dialog and starts SignUpConnection. The task sends the POST and
 * reads the reply on a worker thread. Back on the main thread it closes the dialog, then either
 * shows an error toast or saves the full reply and opens TenantSelectionActivity.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up step 1: email and phone number go to the server, which answers with the utilities the
 * user can choose from. A user who has accepted the terms goes straight to the utility's splash.
 */
public class Main3Activity extends Activity {

    /**
     * Only connecting is limited to 3 s; reading uses the connection's default timeout.
     */
    private static final int CONNECTION_TIMEOUT = 3000;
    SharedPreferences sharedPref;
    EditText email, phonenumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // TermsConditions.acceptOnClick sets this flag, so a user who accepted the terms never
        // sees this form again.
        if (sharedPref.getBoolean("ACCEPTANCE", false)) {
            startActivity(new Intent(this, SplashClient.class));
            // finish() and return keep this screen off the back stack and skip the form setup
            // entirely.
            finish();
            return;
        }
        setContentView(R.layout.activity_main3);
        email = (EditText) findViewById(R.id.email);
        phonenumber = (EditText) findViewById(R.id.phonenumber);
    }

    public void nextOnClick(View view) {
        String emailAddress = email.getText().toString().trim();
        String phoneNumber = phonenumber.getText().toString().trim();
        // commit writes synchronously, so the values are stored before the request starts, even if
        // it later fails.
        sharedPref.edit().putString("emailAddress", emailAddress).putString("phoneNumber", phoneNumber).commit();
        JSONObject user = new JSONObject();
        HashMap<String, String> postData = new HashMap<String, String>();
        try {
            user.put("emailAddress", emailAddress);
            user.put("phoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postData.put("progress", "1");
        postData.put("appString", "fr");
        // The user object travels as a JSON string inside one form field;
        // SubmitReport.createQueryStringForParameters turns the map into the request body.
        postData.put("user", user.toString());
        // Without a network no dialog is shown and no task starts, only a toast.
        if (Utils.isNetworkAvailable(this)) {
            Utils.createAndStartProgressBar(this);
            new SignUpConnection(SubmitReport.createQueryStringForParameters(postData)).execute(Utils.signUpURL);
        } else {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        }
    }

    class SignUpConnection extends AsyncTask<String, Void, String> {

        String httpPostData;

        SignUpConnection(String httpPostData) {
            this.httpPostData = httpPostData;
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                OutputStream out = connection.getOutputStream();
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                out.write(httpPostData.getBytes());
                out.close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 status is turned into JSON with the same Error and Message keys,
                    // so onPostExecute handles it like an error from the server.
                    return "{\"Error\" : true, \"Message\" : \"Server Error, please try again later\"}";
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                // readLine drops line breaks, which does not change the meaning of the JSON.
                for (String line; (line = reader.readLine()) != null; ) {
                    response.append(line);
                }
                reader.close();
                return response.toString();
            } catch (IOException e) {
                Log.e("IO exception", e.toString());
                // null marks a network failure; onPostExecute turns it into the generic error
                // toast.
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // This closes the dialog nextOnClick opened, on every outcome, including a parse
            // failure.
            Utils.stopProgressBar();
            try {
                JSONObject root = result == null ? null : new JSONObject(result);
                if (root == null) {
                    Toast.makeText(Main3Activity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                } else if (root.getBoolean("Error")) {
                    Toast.makeText(Main3Activity.this, root.getString("Message"), Toast.LENGTH_SHORT).show();
                } else {
                    // The whole successful reply is saved under fullResponseData before the next
                    // screen opens.
                    sharedPref.edit().putString("fullResponseData", result).commit();
                    startActivity(new Intent(Main3Activity.this, TenantSelectionActivity.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Lists the utility tenants saved in shared preferences under "fullResponseData" and lets the user
 * pick one through a confirmation dialog. On confirmation it writes the chosen tenant's fields
 * into the same preferences, then runs an AsyncTask that posts a sign-up form. The task reads the
 * account key and token back from those preferences, so the click handler must commit them before
 * executing it. When the response arrives, the task picks the next screen from the returned user
 * record, the admin-approval flag captured at click time and the user's terms acceptance.
 */
package com.velrivex.irestore_firstresponder;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenantSelectionActivity extends Activity {
	/**
	 * Static and overwritten on each pass of the parsing loop, so after onCreate it holds the name
	 * of the last tenant in the array.
	 */
	public static String tName;
	ListView listView;
	private String[] FilePathStrings;
	private String[] FileNameStrings;
	private File[] listFile;
	File file;
	/**
	 * Parallel to tenantNamesArray and to tenantsArray: index i in each describes the same tenant,
	 * which is also list row i.
	 */
	public static String[] URLs;
	public static String[] tenantNamesArray;
	String logoURL;
	String responseJSON;
	JSONArray tenantsArray;
	SharedPreferences sharedPref;
	JSONObject responseData = null;
	JSONObject selectedTenant;
	/**
	 * Set from the clicked tenant's "adminApproval" value and read later in onPostExecute, where 1
	 * selects the approval-required routing.
	 */
	int adminApprovalFlag;
	Boolean termsAccepted;
	JSONArray userArray;
	SharedPreferences.Editor editor;
	private String[] textFile;
	String imageName;
	Boolean chooseUtility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tenant_selection);
		// Loaded from the app assets and applied only to the custom title text below.
		Typeface font = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
		sharedPref = this.getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		// Expected shape is {"Data":{"tenants":[{"logoURL":…,"tenantName":…},…]}}; a missing key
		// or bad JSON throws JSONException, which is only printed.
		responseJSON = sharedPref.getString("fullResponseData", "");
		try {
			responseData = new JSONObject(responseJSON);
			JSONObject requestdata = responseData.getJSONObject("Data");
			tenantsArray = requestdata.getJSONArray("tenants");
			URLs = new String[tenantsArray.length()];
			tenantNamesArray = new String[tenantsArray.length()];
			for (int i = 0; i < tenantsArray.length(); i++) {
				logoURL = tenantsArray.getJSONObject(i).getString("logoURL");
				tName = tenantsArray.getJSONObject(i).getString("tenantName");
				URLs[i] = logoURL;
				tenantNamesArray[i] = tName;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only when external storage is mounted is the logo folder created; otherwise a toast is
		// shown and file stays null.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, "Error! No SDCARD Found!", Toast.LENGTH_LONG)
					.show();
		} else {
			// Locate the image folder in your SD Card
			file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "DCIM/DamageAssistant/TenantLogo");
			file.mkdirs();
		}
		// Replaces the standard action bar title with an inflated custom view, hiding the home/up
		// affordances.
		ActionBar actionBar = this.getActionBar();
		LayoutInflater mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
		TextView mTitleTextView = (TextView) mCustomView
				.findViewById(R.id.btn2);
		mTitleTextView.setText("Select your home utility");
		mTitleTextView.setTypeface(font);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(mCustomView);

		// Works out how tall each list row may be so all tenants fit on screen: full height minus
		// the status bar, the action bar and 98 more pixels, shared equally.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		int resourceId = this.getResources().getIdentifier("status_bar_height",
				"dimen", "android");

		if (resourceId > 0) {
			screenHeight -= getResources().getDimensionPixelSize(resourceId);
		}
		TypedValue tv = new TypedValue();
		// The 98 pixels are subtracted along with the action bar height; e.g. 1920 − 72 (status) −
		// (168 + 98) = 1582, so with 4 tenants each row gets 1582 / 4 = 395 (integer division).
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			screenHeight -= getResources()
					.getDimensionPixelSize(tv.resourceId) + 98;
		// Skipping the division when there are no tenants avoids dividing by zero.
		if (URLs.length != 0)
			Utils.menuItemsHeight = screenHeight / (URLs.length);
		// Locate the ListView in activity_tenant_selection.xml
		listView = (ListView) findViewById(R.id.tenant_list);
		// The adapter receives the same parallel arrays, so the clicked position p indexes
		// tenantsArray directly.
		LazyAdapter adapter = new LazyAdapter(TenantSelectionActivity.this,
				URLs, tenantNamesArray);
		// Binds the Adapter to the ListView
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int p,
					long id) {
				try {
					// Captured into fields because the dialog callback and the later onPostExecute
					// both read them after this method returns.
					selectedTenant = tenantsArray.getJSONObject(p);
					imageName = selectedTenant.getString("logoURL");
					adminApprovalFlag = selectedTenant.getInt("adminApproval");
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							TenantSelectionActivity.this);
					builder.setTitle("Alert");
					builder.setMessage("Do you wish to continue with "
							+ selectedTenant.getString("tenantName")
							+ " as your home utility");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The user object is serialized to a JSON string and sent as a
									// single form value named "user" beside the flat fields.
									JSONObject user = new JSONObject();
									HashMap<String, String> postData = new HashMap<String, String>();
									try {
										user.put("emailAddress",
												sharedPref.getString(
														"emailAddress", ""));
										user.put("phoneNumber",
												sharedPref.getString(
														"phoneNumber", ""));
										postData.put("progress", "2");
										postData.put("appString", "fr");
										postData.put("tenant",
												selectedTenant
														.getString("tenantID"));
										postData.put("user", user.toString());
										// Offline, only a toast is shown: no selection fields are
										// written and no request is sent.
										if (Utils
												.isNetworkAvailable(TenantSelectionActivity.this)) {
											editor.putString("responseData",
													selectedTenant.toString());
											editor.putString(
													"authToken",
													selectedTenant
															.getString("authToken"));
											editor.putString(
													"serviceEndpoint",
													selectedTenant
															.getString("serviceEndpoint"));
											// The first dot-separated label of the endpoint
											// becomes the stored "tenantName", which the task
											// later sends as the x-account-key header; e.g.
											// "alpha.host.net" yields "alpha".
											String tenantName[] = selectedTenant
													.getString("serviceEndpoint")
													.split("\\.");
											editor.putString("imageName", imageName);
											editor.putString("bucketName", selectedTenant.getString("bucketName"));
											editor.putInt("adminApproval", adminApprovalFlag);
											editor.putString("tenantName",
													tenantName[0]);
											editor.putString(
													"tenantID",
													selectedTenant
															.getString("tenantID"));
											editor.putBoolean(
													"fromTenantSelection", true);
											// Committed before the request, whose thread reads the token.
											editor.commit();
											// The progress bar started here is stopped in
											// onPostExecute once the response has been handled.
											Utils.createAndStartProgressBar(TenantSelectionActivity.this);
											STAsyncHttpConnection stAsyncHttpConnection = new STAsyncHttpConnection(
													TenantSelectionActivity.this,
													postData);
											stAsyncHttpConnection
													.execute(Utils.signUpURL);
										} else {
											Toast.makeText(
													TenantSelectionActivity.this,
													getResources()
															.getString(
																	R.string.internet_error),
													Toast.LENGTH_SHORT).show();
										}
										editor.commit();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					builder.show();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * A non-static inner class, so it can read the activity's sharedPref, editor,
	 * adminApprovalFlag and userArray.
	 */
	public class STAsyncHttpConnection extends AsyncTask<String, Void, String> {

		Exception exception;
		String httpPostData;
		Context appContext;
		private static final int CONNECTION_TIMEOUT = 3000;
		private static final char PARAMETER_DELIMITER = '&';
		private static final char PARAMETER_EQUALS_CHAR = '=';

		public STAsyncHttpConnection(Context context, HashMap<String, String> postData) {
			appContext = context;
			// The form body is encoded once, at construction, and reused by doInBackground.
			httpPostData = createQueryStringForParameters(postData);
		}

		@Override
		protected void onPreExecute() {
			
		}

		/**
		 * Only the first URL passed to execute is used.
		 */
		protected String doInBackground(String... urls) {

			exception = null;

			String response = null;
			HttpURLConnection connection = null;
			URL url = null;
			try {
				url = new URL(urls[0]);
				Log.i("STAsyncHttpConnection", "URL: " + urls[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				 // createQueryStringForParameters always returns a non-null string, so this branch
				 // always runs and the request is always a POST.
				 if ( httpPostData != null )
		            {
		                if ( android.util.Log.isLoggable("STAsyncHttpConnection", android.util.Log.INFO) ) {
		                	Log.i("STAsyncHttpConnection", "POST parameters: " + httpPostData);
		                }
		                
		                // Both header values come from preferences committed by the click handler
		                // before execute was called.
		                connection.setRequestProperty("x-account-key",sharedPref.getString("tenantName", ""));
		                connection.setRequestProperty("x-access-token",sharedPref.getString("authToken", ""));
		                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		                connection.setDoOutput(true);
		                connection.setRequestMethod("POST");

		                OutputStream out = connection.getOutputStream();
		                // After URL encoding the body is plain ASCII, so the platform default
		                // charset used by getBytes does not change it.
		                out.write(httpPostData.getBytes());
		                out.flush();
		                out.close();
		            }
				// Reading the status code completes the request; failures surface here as
				// IOException or SocketTimeoutException.
				int statusCode = connection.getResponseCode();
				Log.i("iRestore", "statusCode===" + statusCode);
				// On 200 the body lines are concatenated without separators, which is harmless for
				// JSON.
				if (statusCode == HttpURLConnection.HTTP_OK){
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuffer stBuff = new StringBuffer();
					String line;
					while ((line = reader.readLine()) != null) {
						stBuff.append(line);
					}
					reader.close();
					response = stBuff.toString();
				} else {
					// Every other status is turned into a synthetic {"Error":true,"Message":…}
					// body, so onPostExecute shows the message as a toast: 401 gives "Unauthorized
					// user", 408 or 504 a timeout message, and anything else, including other 2xx
					// codes, a server error.
					if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						response = "{\"Error\" : true, \"Message\" : \"Unauthorized user\"}";
					} else if(statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
							|| statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
						response = "{\"Error\" : true, \"Message\" : \"Request Timed out. Please try again later\"}";
					}else { // 500 and others
						response = "{\"Error\" : true, \"Message\" : \"Server Error, please try again later\"}";
					}
				}
			}catch (MalformedURLException e1) {
                exception = e1;
                Log.e("SocketTimeout exception", e1.toString());
			}catch (SocketTimeoutException e1) {
				exception = e1;
				Log.e("SocketTimeout exception", e1.toString());
			} catch (IOException e1) {
				exception = e1;
				e1.printStackTrace();
				Log.e("IO exception", e1.toString());
			}  catch (Exception e2) {
				exception = e2;
				Log.e("exception", e2.toString());
			} finally {
				// Runs on success and failure alike, so the connection is released whichever path
				// was taken.
				if (connection != null) {
					connection.disconnect();
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			
	        
			Log.i("Tenant selection", "result: " + result);
			try {
				// A null result means doInBackground threw, so the generic error toast is shown.
				if (result != null) {
					JSONObject resultObject = new JSONObject(result);
					// A missing "Error" or "Message" key throws JSONException and falls to the
					// catch below, which stops the progress bar and shows the generic error.
					boolean Error = resultObject.getBoolean("Error");
					String rmessage = resultObject.get("Message").toString();
					if (!Error) {
						// A successful response must contain both Data.user and
						// Data.otp.isRequired, or parsing throws.
						userArray = resultObject.getJSONObject("Data").getJSONArray("user");
						boolean isRequired = resultObject.getJSONObject("Data").getJSONObject("otp").getBoolean("isRequired");
						// An empty user array means no account exists yet: with OTP required, the
						// code value is stored and EnterOTP opens; otherwise the profile is marked
						// not created and MyProfile opens.
						if (userArray.length() == 0) {
							if(isRequired){
								String otp = resultObject.getJSONObject("Data").getJSONObject("otp").getString("value");
								Intent i = new Intent(); 
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.setClass(TenantSelectionActivity.this, EnterOTP.class);
								startActivity(i);
								// Written after startActivity but committed by the commit after
								// this branch, still within this callback.
								editor.putString("otpValue", otp);
								Log.i("devtag", "otp received");
							}else{
								Log.i("tenantselection22222222", "userArray"+userArray.toString());
								editor.putBoolean("userProfileCreated", false);
								Intent i = new Intent();
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.setClass(TenantSelectionActivity.this, MyProfile.class);
								startActivity(i);
							}
						}else{
							// Only the first user record is used; its id and names are stored
							// before routing.
							String status = userArray.getJSONObject(0).getString("fr_status");
							editor.putString("userID", userArray.getJSONObject(0).getString("_id"));
							editor.putString("firstName", userArray.getJSONObject(0).getString("firstName"));
							editor.putString("lastName", userArray.getJSONObject(0).getString("lastName"));
							String terms = userArray.getJSONObject(0).getString("terms");
							// "terms" holds a JSON string that is parsed again; invalid JSON
							// throws and reaches the catch below.
							JSONObject requests = new JSONObject(terms);
							if(requests.equals("{}") && requests.equals(null) && requests.equals("")){
								termsAccepted = false;
							}else if(requests.has("isAccepted")){
								termsAccepted = requests.getBoolean("isAccepted");
							}else{
								termsAccepted = false;
							}
							// Routing: when approval is required, an unapproved status leads to
							// AdminApprovalScreen, and an approved one to Home or TermsConditions
							// depending on termsAccepted; without required approval only
							// termsAccepted decides.
							if(adminApprovalFlag == 1){
								if(status.equalsIgnoreCase("approved")){
									if(termsAccepted){
										Intent i = new Intent();
										// NEW_TASK | CLEAR_TASK empties the back stack, so back
										// cannot return to tenant selection.
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										i.setClass(TenantSelectionActivity.this, HomeActivity.class);
										// "ACCEPTANCE" is stored only on this
										// approved-and-accepted path.
										editor.putBoolean("ACCEPTANCE", termsAccepted);
										startActivity(i);
										Utils.reportSubmitted = true;
									}else{
										Intent i = new Intent();
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										i.setClass(TenantSelectionActivity.this, TermsConditions.class);
										startActivity(i);
									}
								}else{
									Intent i = new Intent();
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									i.setClass(TenantSelectionActivity.this, AdminApprovalScreen.class);
									startActivity(i);
								}
							}else{
								if(termsAccepted){
									Intent i = new Intent();
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									i.setClass(TenantSelectionActivity.this, HomeActivity.class);
									startActivity(i);
									Utils.reportSubmitted = true;
								}else{
									Intent i = new Intent();
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									i.setClass(TenantSelectionActivity.this, TermsConditions.class);
									startActivity(i);
								}
							}
							editor.commit();
						}
						// The raw user array is saved whether it was empty or not.
						editor.putString("selectedUser", userArray.toString());
						editor.commit();
					} else {
						Toast.makeText(appContext, rmessage, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(appContext, appContext.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
				}
				// Checked first so stopProgressBar runs only while the bar created in the click
				// handler is still showing.
				if(Utils.progress.isShowing()){
					Utils.stopProgressBar();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Utils.stopProgressBar();
				Toast.makeText(appContext, appContext.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		}
		 /**
		  * Builds an x-www-form-urlencoded body as key=value pairs joined by '&'. Values are
		  * URL-encoded as UTF-8 and keys are appended as they are. Pair order follows HashMap
		  * iteration, not insertion order; e.g. progress "2" and appString "fr" may give
		  * "appString=fr&progress=2". A null map yields an empty string.
		  */
		 public String createQueryStringForParameters(HashMap<String,String> parameters)
		    {
		        StringBuilder parametersAsQueryString = new StringBuilder();
		        if ( parameters != null )
		        {
		            boolean firstParameter = true;
		            
		            for ( String parameterName : parameters.keySet() )
		            {
		                // The delimiter goes before every pair except the first, so there is no
		                // leading or trailing '&'.
		                if ( !firstParameter )
		                {
		                    parametersAsQueryString.append( PARAMETER_DELIMITER );
		                }
		                
		                parametersAsQueryString.append( parameterName )
		                    .append( PARAMETER_EQUALS_CHAR );
		                try {
							parametersAsQueryString.append(URLEncoder.encode( parameters.get( parameterName ), "UTF-8" ));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
		                
		                firstParameter = false;
		            }
		        }
		        return parametersAsQueryString.toString();
		    }
	}

}

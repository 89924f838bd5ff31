/*
 * Lets a user sign in with a username and phone number, then opens MainActivity with those two
 * values as intent extras. A Login click checks connectivity and both fields, optionally stores
 * the entries in private preferences, shows a progress dialog and runs login on a worker thread.
 * login posts the two values as JSON and maps the reply to a status of 1, 0 or -1, which the UI
 * thread turns into navigation or a toast. Saved details are read back in onCreate to pre-fill the
 * form.
 */
package com.com.interlock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private final String TAG = LoginActivity.class.getSimpleName();
    private Context mContext;

    /**
     * Private SharedPreferences file holding the remember flag, username and phone number.
     */
    private final String PREFS_NAME = "MyPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.ic_launcher_small);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        mContext = this;

        final TextView textViewUserName = findViewById(R.id.login_textBox_userName);
        final TextView textViewPhoneNumber = findViewById(R.id.login_textBox_phoneNumber);
        final CheckBox checkBoxRememberMe = findViewById(R.id.login_checkBox_rememberMe);

        SharedPreferences loginDetails = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The fields are pre-filled only when the last login attempt was made with Remember Me
        // checked.
        if (loginDetails.getBoolean("remember", false)) {
            checkBoxRememberMe.setChecked(true);
            textViewUserName.setText(loginDetails.getString("username", ""));
            textViewPhoneNumber.setText(loginDetails.getString("phonenumber", ""));
        }

        Button buttonLogin = findViewById(R.id.login_btnLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // give error message if no internet
                if (!isNetworkAvailable()) {
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_activity_internetRequired), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                if (textViewUserName.getText().toString().length() == 0) {
                    Toast.makeText(mContext, getResources().getString(R.string.login_activity_usernameRequired), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (textViewPhoneNumber.getText().toString().length() == 0) {
                    Toast.makeText(mContext, getResources().getString(R.string.login_activity_phoneNumberRequired), Toast.LENGTH_SHORT).show();
                    return;
                }

                // progress dialog
                final ProgressDialog loginDialog = new ProgressDialog(mContext);
                loginDialog.setTitle(getResources().getString(R.string.login_activity_progressDialog_title));
                loginDialog.setMessage(getResources().getString(R.string.login_activity_progressDialog_message));
                loginDialog.show();

                // save login details if checked
                SharedPreferences.Editor editor = loginDetails.edit();
                editor.putBoolean("remember", checkBoxRememberMe.isChecked());
                if (checkBoxRememberMe.isChecked()) {
                    editor.putString("username", textViewUserName.getText().toString());
                    editor.putString("phonenumber", textViewPhoneNumber.getText().toString());
                }
                editor.apply();

                // login blocks on network I/O, so it runs on a worker thread and hands its status
                // back through runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {
                        final int status = login(textViewUserName.getText().toString(), textViewPhoneNumber.getText().toString());
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Status 1 opens MainActivity with the entered details, while 0
                                // and -1 show a toast; the dialog is dismissed in each case.
                                if (status == 1) {
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.putExtra("username", textViewUserName.getText().toString());
                                    intent.putExtra("phoneNumber", textViewPhoneNumber.getText().toString());
                                    startActivity(intent);
                                } else if (status == 0) {
                                    Toast.makeText(getApplicationContext(), "User not found.", Toast.LENGTH_SHORT).show();
                                } else if (status == -1) {
                                    Toast.makeText(getApplicationContext(), "Server Error.", Toast.LENGTH_SHORT).show();
                                }
                                loginDialog.dismiss();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Returns 1 when the server answers HTTP 200 with rm exactly "Ok". It returns -1 for a
     * malformed URL, a non-200 status or a timeout, and 0 otherwise, including other I/O errors,
     * unparsable JSON, a missing rm or any other rm value.
     */
    int login(String usernameString, String phoneNumber) {

        // URL object
        URL url = null;
        try {
            // If the literal could not be parsed, url stays null and the method returns -1 before
            // any connection is made.
            url = new URL("https://interlock.example/interlockservice/api/login");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // JSON object
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Username", usernameString);
            jsonObject.put("PhoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Get json object as string
        String json = jsonObject.toString();

        // null url protection
        if (url == null)
            return -1;

        // Stays 0 unless the reply is parsed and rm matches.
        int returnCode = 0;

        try {
            // get connection
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A POST with output enabled, so the body written below is sent before the response
            // code is read.
            conn.setRequestMethod("POST");

            // set properties
            conn.setRequestProperty("User-Agent", "Interlock-Android");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            // Connecting and reading the reply are each bounded, at 10 seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // communication with server
            DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
            // Sends the body as UTF-8 to match the JSON content type; closing the stream completes
            // the request body.
            dataOutputStream.write(json.getBytes(StandardCharsets.UTF_8));
            dataOutputStream.flush();
            dataOutputStream.close();

            // print result to log
            Log.i(TAG, "responseCode = " + conn.getResponseCode());
            Log.i(TAG, "responseMessage = " + conn.getResponseMessage());

            // any non-OK response counts as a server error
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }

            // get response from server
            InputStream inputStream = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder sb = new StringBuilder();
            // Lines are rejoined with a carriage return, which the JSON parser treats as
            // whitespace, so replies spread over several lines still parse.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append('\r');
            }
            bufferedReader.close();

            // print response
            Log.i(TAG, "regte response: " + sb);

            // parse JSON
            JSONObject jObj = new JSONObject(sb.toString());
            // getString throws JSONException when rm is absent, and the catch below turns that
            // into 0.
            String rm = jObj.getString("rm");


            if (rm.equals("Ok"))
                returnCode = 1;

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so this clause must come first
            // to map timeouts to -1 rather than 0.
            e.printStackTrace();
            return -1;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return returnCode;
    }

    // check if network connection is available
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}

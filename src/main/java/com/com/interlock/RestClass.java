/*
 * Posts JSON requests to the interlock service and reports each outcome to the caller as a Handler
 * message. This lets it run on a worker thread while the handler's owner reacts on its own thread.
 * Request submits an access request with the lock names, and runRetrieveSchedules asks for the
 * user's active schedules. Both build the URL and a JSON body, post it, read the reply and map it
 * to arg1 1 for success or -1 with text in obj for failure. Each return path sends exactly one
 * message, so the caller's callback runs once per call.
 */
package com.com.interlock;

import android.os.Handler;
import android.os.Message;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestClass {
    private static final String TAG = RestClass.class.getSimpleName();
    final static String serverAddress = "https://interlock.example/interlockservice";
    public RestClass(){}

    static void Request(String username, String phoneNumber, String keyNumber, String ticket, String siteNumber, List<MainActivity.Lock> locks, String dateTime, String durationHours, String customer, String reason, Handler handler){
        // A new Message has arg1 0. That value is what gets sent when the reply parses but matches
        // neither known rm/rc pair, or when an IOException or JSONException other than a timeout
        // is caught.
        Message msg = new Message();

        URL restURL = null;
        try {
            restURL = new URL (serverAddress + "/api/request");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Only the lock names are sent, in list order. An empty list gives an empty array.
        JSONArray arrayLocks = new JSONArray();
        for(int i=0; i<locks.size(); i++) {
            arrayLocks.put(locks.get(i).Name);
        }

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("Username", username);
            requestData.put("PhoneNumber", phoneNumber);
            requestData.put("Box", keyNumber);
            requestData.put("Ticket", ticket);
            requestData.put("Site", siteNumber);
            requestData.put("Locks", arrayLocks);
            requestData.put("Date", dateTime);
            // The duration is sent as the typed string, not as a number.
            requestData.put("Duration", durationHours);
            requestData.put("CustomerName", customer);
            requestData.put("AccessType", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpURLConnection urlConnection;
        try{
            // A malformed URL leaves restURL null and is reported as a failure message instead of
            // throwing.
            if(restURL == null){
                msg.arg1 = -1;
                msg.obj = "URL == null";
                handler.sendMessage(msg);
                return;
            }
            urlConnection = (HttpURLConnection) restURL.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", "Interlock-Android");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            // Connecting and reading are each bounded, at 5 seconds.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);

            // Writing the body sends the request. getResponseCode then waits for the reply within
            // the read timeout.
            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            os.write(requestData.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 is reported as "No Response", and the body is not read.
            if(responseCode != HttpURLConnection.HTTP_OK){
                msg.arg1 = -1;
                msg.obj = "No Response";
                handler.sendMessage(msg);
                return;
            }

            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Lines are joined with carriage returns, which the JSON parser skips as whitespace.
            while ((line = reader.readLine()) != null){
                sb.append(line).append('\r');
            }
            reader.close();

            JSONObject restData = new JSONObject(sb.toString());
            // The service's own rm and rc fields decide the outcome. On 401, result holds the text
            // that MainActivity may show. A missing field throws JSONException, which leaves arg1
            // at 0.
            if(restData.getString("rm").equals("Ok") && restData.getString("rc").equals("200")){
                msg.arg1 = 1;
            }else if(restData.getString("rm").equals("Unauthorized") && restData.getString("rc").equals("401")){
                msg.arg1 = -1;
                msg.obj = restData.getString("result");
            }
        }catch(SocketTimeoutException e){
            e.printStackTrace();
            msg.arg1 = -1;
            msg.obj = "Connection Timeout";
            handler.sendMessage(msg);
            return;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        handler.sendMessage(msg);
    }

    /**
     * Follows the same steps as Request, but the body carries only the username and phone number.
     * On success, obj also carries the result string.
     */
    static void runRetrieveSchedules(String username, String phoneNumber, Handler handler){
        Message msg = new Message();

        URL restURL = null;
        try {
            restURL = new URL (serverAddress + "/api/active/schedules");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("Username", username);
            requestData.put("PhoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpURLConnection urlConnection;
        try{
            if(restURL == null){
                msg.arg1 = -1;
                msg.obj = "URL == null";
                handler.sendMessage(msg);
                return;
            }
            urlConnection = (HttpURLConnection) restURL.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", "Interlock-Android");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            // Timeouts are 10 seconds here, twice those of Request.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            os.write(requestData.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK){
                msg.arg1 = -1;
                msg.obj = "No Response";
                handler.sendMessage(msg);
                return;
            }

            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null){
                sb.append(line).append('\r');
            }
            reader.close();
            JSONObject restData = new JSONObject(sb.toString());
            if(restData.getString("rm").equals("Ok") && restData.getString("rc").equals("200")){
                msg.arg1 = 1;
                // The result field is passed on unparsed as a string, and the receiver decodes it.
                msg.obj = restData.getString("result");
            }else if(restData.getString("rm").equals("Unauthorized") && restData.getString("rc").equals("401")){
                msg.arg1 = -1;
                msg.obj = restData.getString("result");
            }
        }catch(SocketTimeoutException e){
            e.printStackTrace();
            msg.arg1 = -1;
            msg.obj = "Connection Timeout";
            handler.sendMessage(msg);
            return;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        handler.sendMessage(msg);
    }
}

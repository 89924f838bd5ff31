// Stand-in for the interlock service that the app calls at https://interlock.example/interlockservice,
// which can't be had here. It serves the app's three calls over HTTPS on 127.0.0.1:443 from the
// users, sites, key boxes and locks in stubs/service/interlock-data.json, and keeps each accepted
// request in memory as that user's schedule. The tests start it once; surefire's argLine points
// interlock.example at this machine (stubs/service/hosts) and trusts its certificate
// (stubs/service/interlock.p12).
package interlockservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterlockService {
    private static final String DIR = "stubs/service/";
    private static final char[] PASSWORD = "interlock".toCharArray();
    private static InterlockService running;

    private final JSONObject data;
    /** Accepted requests: each holds Username, Locks, and start and end in seconds. */
    public final List<JSONObject> schedules = new ArrayList<>();

    private InterlockService(JSONObject data) {
        this.data = data;
    }

    public static synchronized InterlockService start() throws Exception {
        if (running != null) {
            return running;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "interlock.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        InterlockService service = new InterlockService(new JSONObject(
                new String(Files.readAllBytes(Paths.get(DIR + "interlock-data.json")), StandardCharsets.UTF_8)));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/interlockservice/api/", service::handle);
        server.start();
        running = service;
        return service;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject call = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath().substring("/interlockservice/api/".length());
            String username = call.getString("Username");
            if (!isUser(username, call.getString("PhoneNumber"))) {
                refuse(reply, "Unknown user");
            } else if (path.equals("login")) {
                accept(reply, "Welcome " + username);
            } else if (path.equals("request")) {
                request(username, call, reply);
            } else if (path.equals("active/schedules")) {
                accept(reply, activeSchedules(username).toString());
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean isUser(String username, String phoneNumber) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("phoneNumber").equals(phoneNumber)) {
                return true;
            }
        }
        return false;
    }

    private void request(String username, JSONObject call, JSONObject reply) throws Exception {
        JSONObject site = find(data.getJSONArray("sites"), call.getString("Site"));
        if (site == null) {
            refuse(reply, "Unknown Site: " + call.getString("Site"));
            return;
        }
        JSONArray boxes = site.getJSONArray("keyBoxes");
        boolean boxFound = false;
        for (int i = 0; i < boxes.length(); i++) {
            boxFound |= boxes.getString(i).equals(call.getString("Box"));
        }
        if (!boxFound) {
            refuse(reply, "Unknown Key box: " + call.getString("Box"));
            return;
        }
        JSONArray locks = call.getJSONArray("Locks");
        for (int i = 0; i < locks.length(); i++) {
            if (find(site.getJSONArray("locks"), locks.getString(i)) == null) {
                refuse(reply, "Unknown Lock: " + locks.getString(i));
                return;
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = format.parse(call.getString("Date")).getTime() / 1000;
        JSONObject schedule = new JSONObject(call, new String[]{"Username", "Site", "Box", "Ticket", "CustomerName", "AccessType", "Locks"});
        schedule.put("start", start);
        schedule.put("end", start + 3600L * Integer.parseInt(call.getString("Duration")));
        synchronized (schedules) {
            schedules.add(schedule);
        }
        accept(reply, "Request accepted");
    }

    /** One entry per lock of each of the user's schedules that has not ended. */
    private JSONArray activeSchedules(String username) throws JSONException {
        JSONArray result = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        synchronized (schedules) {
            for (JSONObject schedule : schedules) {
                if (!schedule.getString("Username").equals(username) || schedule.getLong("end") <= now) {
                    continue;
                }
                JSONObject site = find(data.getJSONArray("sites"), schedule.getString("Site"));
                JSONArray locks = schedule.getJSONArray("Locks");
                for (int i = 0; i < locks.length(); i++) {
                    JSONObject lock = find(site.getJSONArray("locks"), locks.getString(i));
                    result.put(new JSONObject()
                            .put("description", lock.getString("name"))
                            .put("start", schedule.getLong("start"))
                            .put("end", schedule.getLong("end"))
                            .put("lockState", lock.getString("state"))
                            .put("lastAtLock", username.equals(lock.optString("lastUser"))));
                }
            }
        }
        return result;
    }

    private static JSONObject find(JSONArray named, String name) throws JSONException {
        for (int i = 0; i < named.length(); i++) {
            if (named.getJSONObject(i).getString("name").equals(name)) {
                return named.getJSONObject(i);
            }
        }
        return null;
    }

    private static void accept(JSONObject reply, String result) throws JSONException {
        reply.put("rm", "Ok").put("rc", "200").put("result", result);
    }

    private static void refuse(JSONObject reply, String result) throws JSONException {
        reply.put("rm", "Unauthorized").put("rc", "401").put("result", result);
    }
}

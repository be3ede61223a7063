package com.zenmero.bluebubble;

import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.BackendServer;

/**
 * Each test gets a fresh server stand-in on this machine, with the app pointed at it, and a device at 1 Queen St, Auckland
 * whose geocoder knows the places below.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;

    @Before
    public void startServer() {
        server = BackendServer.start(0);
        System.setProperty("bluebubble.server", server.baseUrl());
        Host.trackBackgroundWork();
        Host.DeviceGeocoder.places.clear();
        Host.DeviceGeocoder.place("1", "Queen Street", "Auckland Central", "Auckland", -36.8437, 174.7672);
        Host.DeviceGeocoder.place("72", "Ponsonby Road", "Ponsonby", "Auckland", -36.856, 174.746);
        Host.device(-36.8437, 174.7672);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("bluebubble.server");
    }

    /** A user registered on the server and signed in on the device, as the app stores a login. */
    protected User signedInUser(String email) throws Exception {
        JSONObject body = new JSONObject().put("FirstName", "Ana").put("LastName", "Lee").put("Phone", "0211234567")
                .put("EMail", email).put("Password", "secret1").put("AccountType", 1).put("FacebookID", "").put("PIN", "");
        JSONObject answer = call("POST", "/api/User", body.toString(), null);
        User user = new User();
        user.setId(answer.getString("ID"));
        user.setFirstName("Ana");
        user.setLastName("Lee");
        user.setPhone("0211234567");
        user.setEmail(email);
        user.setPassword("secret1");
        new Session(RuntimeEnvironment.getApplication()).authorize(user);
        return user;
    }

    /** A call straight to the server stand-in, as another client would make it; auth is "user:password" or null. */
    protected JSONObject call(String method, String path, String body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Content-Type", "application/json");
        if (auth != null) {
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject().put("Location", c.getHeaderField("Location")) : new JSONObject(text);
    }
}

/*
 * Base for Robolectric tests that talk to a StandInServer over HTTP. Before each test it starts a
 * server, points the app's backend and payment settings at it with a signed-in session, and resets
 * the PaymentManager singleton. After each test it stops the server. Subclasses change settings
 * with set and query or drive the server with call.
 */
package ru.zenrenix.taxophone;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.zenrenix.taxophone.payment.manager.PaymentManager;
import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server (stubs/seed.json) that the app's settings point
 * at, as the signed-in user with token t-1 (vtm key vtm-1).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StandInServer server;

    @Before
    public void startStandIn() throws IOException {
        server = new StandInServer(0, "stubs/seed.json");
        // commit writes synchronously, so the settings are in place before the test body runs.
        TaxophoneApplication.preferences().edit()
                .putString("server_url", server.url() + "backend/")
                .putString("payment_api_url", server.url() + "aggregator/")
                .putString("session_token", "t-1")
                .putString("vtm_key", "vtm-1")
                .commit();
        // Resetting the singleton keeps payment state from one test out of the next.
        PaymentManager.getInstance().reset();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /**
     * Booleans and Integers go through their typed putters. Any other value must be a String, or
     * the cast throws ClassCastException.
     */
    protected static void set(String key, Object value) {
        android.content.SharedPreferences.Editor editor = TaxophoneApplication.preferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /**
     * A call of the test's own to the stand-in (control endpoints, or reading its state).
     */
    protected JsonElement call(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        // A body is written only when json is non-null; otherwise the request is sent without one.
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The response is parsed as JSON. For a status of 400 or above, getInputStream throws
        // IOException, which fails the test.
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
    }
}

/*
 * Gives each Robolectric test a running python3 backend. Before the test, it reads the port from
 * R.string.api_url, starts the backend script on that port and blocks until the script's first
 * output line says it is listening. The rest of the output is drained on a background thread.
 * After the test, it kills the process and resets the static Facebook and Stripe state. Helpers
 * drive the UI, wait on main-looper work and call the same backend directly; signedIn uses call,
 * so it only works once startBackend has run.
 */
package com.tordevel.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.stripe.android.Stripe;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend replacement (stubs/backend.py) on the port of R.string.api_url for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One process per test. DietTest also destroys it partway through a test to check what still
     * shows without it.
     */
    Process backend;
    Context context;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // URL.getPort gives -1 when api_url has no explicit port, and that -1 is what the script
        // would then receive.
        String port = new URL(context.getString(R.string.api_url)).getPort() + "";
        // The script path is resolved against the working directory. Merging stderr into stdout
        // lets a startup error become the line reported by the assertion below.
        backend = new ProcessBuilder("python3", new File("stubs/backend.py").getAbsolutePath(), port)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream()));
        String line = out.readLine();
        assertTrue("backend did not start: " + line, line != null && line.startsWith("backend listening"));
        // Keeps reading so the child never blocks on a full output pipe. The loop ends, with any
        // exception dropped, once the process is destroyed.
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
    }

    @After
    public void stopBackend() {
        backend.destroy();
        // Waiting for exit means the process has ended before the next test starts a new one on
        // the same port.
        try { backend.waitFor(); } catch (InterruptedException e) { }
        AccessToken.setCurrentAccessToken(null);
        Stripe.allowTokens(false);
    }

    /** Runs the main looper until the condition holds, as replies arrive from the backend. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds. Each pass runs pending main-thread work, such as delivered
        // backend replies, before testing the condition, then sleeps 10 ms so background threads
        // can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Waits until the activity starts another screen, checks which and opens it. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns. A one-element array carries it out
        // of the lambda, and a later call to next sees only later starts.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return open(type, started[0]);
    }

    /** Clicks the view showing that text, as a user would. */
    static void click(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull("no view shows " + label, view);
        view.performClick();
    }

    private static View find(View view, String label) {
        // A depth-first search returns the first shown TextView, Buttons included, whose text has
        // the same characters as label. Views that are hidden, or that sit under a hidden parent,
        // are skipped.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static EditText type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // setText runs the field's text watchers, which the card-number regrouping in PurchaseTest
        // depends on. The field is returned so callers can clear its error.
        field.setText(text);
        return field;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String text(int id) {
        return context.getString(id);
    }

    /** Sends one action straight to the backend, as a second device would. */
    static JSONObject call(String action, String json) throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_url);
        HttpURLConnection c = (HttpURLConnection) new URL(base + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // JSONObject accepts the tests' lenient literals and rewrites them as strict JSON, so
        // {a:'x'} is sent as {"a":"x"}.
        try (OutputStream o = c.getOutputStream()) { o.write(new JSONObject(json).toString().getBytes("UTF-8")); }
        // An error status makes getInputStream throw, which fails the calling test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** A signed-up user with a complete profile, logged in on this device through SessionManager. */
    SessionManager signedIn() throws Exception {
        JSONObject reply = call("signup", "{name:'Laura',lastName:'Gil',email:'laura@example.com',password:'secret1'}");
        String token = reply.getJSONObject("user").getString("api_token");
        // Completes the profile and posts a first weight entry of 64 kg, which SettingsTest and
        // WeightTest expect to find.
        call("post", "{api_token:'" + token + "',user:{height:'165',birthday:'1990-5-14',sex:'M',"
                + "daily_activity:'1.20',objective:'loss'},weight:[{weight:'64',notes:'Peso inicial'}]}");
        SessionManager session = new SessionManager(context);
        // The fresh user reply is loaded and saved, so activities opened afterwards read a
        // logged-in session from storage.
        session.updateUserFromJsonObj(call("get", "{api_token:'" + token + "',user:true}"));
        session.save();
        return session;
    }
}

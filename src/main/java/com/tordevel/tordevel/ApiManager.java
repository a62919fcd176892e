/*
 * Each request runs on its own new thread, and the result comes back on the main thread before any
 * screen is touched. send builds the URL before the thread starts, so a malformed URL is thrown to
 * the caller at once. A failed connection or any status other than 200 turns into a null reply
 * instead. deliver casts the stored context to CustomActionBarActivity, so the constructor must be
 * given such an activity.
 */
package com.tordevel.tordevel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends one action to the backend: POSTs the JSON to the base URL (R.string.api_url) + action on a
 * background thread and hands the reply to the calling screen's processPost on the main thread.
 */
public class ApiManager {

    Context context;
    SessionManager session;

    public ApiManager(Context context, SessionManager session) {
        this.context = context;
        this.session = session;
    }

    public void send(final String action, final JSONObject data) throws IOException {
        // MalformedURLException is an IOException, so a bad base URL or action surfaces here from
        // send itself rather than inside the thread.
        final URL url = new URL(context.getString(R.string.api_url) + action);
        // The handler is bound to the main looper, so deliver runs on the UI thread, where the
        // activity may safely show toasts and change views.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                String reply = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(data.toString().getBytes("UTF-8"));
                    out.close();
                    // Only 200 reads a body; any other status, such as 201 or 404, leaves reply
                    // null and ends in the generic error toast.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        // Copies the body 4096 bytes at a time until read returns -1, then decodes
                        // it all at once, so a UTF-8 character split across two chunks is still
                        // decoded whole.
                        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                        in.close();
                        reply = body.toString("UTF-8");
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e("ApiManager", action + ": " + e.getMessage());
                }
                // The inner Runnable can only capture a final variable, hence this copy of reply.
                final String results = reply;
                main.post(new Runnable() {
                    public void run() {
                        deliver(results);
                    }
                });
            }
        }).start();
    }

    private void deliver(String results) {
        CustomActionBarActivity activity = (CustomActionBarActivity) context;
        // A null reply covers both an IOException and a non-200 status. The dialog is closed here
        // because processPost will not run. On success, closing the dialog is left to processPost.
        if (results == null) {
            activity.dismissProgressDialog();
            Toast.makeText(context, context.getText(R.string.random_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Any exception from processPost, such as a reply missing a key the screen expects, is
        // only logged, so the app does not crash.
        try {
            activity.processPost(results);
        } catch (Exception e) {
            Log.e("ApiManager", "processPost: " + e);
        }
    }
}

package com.tordevel.tordevel;

import android.app.Application;
import android.util.Log;

/**
 * Application class named in the manifest. Holds the Stripe public key and logs tracked events.
 */
public class MyApplication extends Application {

    public static String stripe_public_key = "pk_test_tordevel";

    public void trackEvent(String category, String action, String label) {
        Log.i("TrackEvent", category + " / " + action + " / " + label);
    }
}

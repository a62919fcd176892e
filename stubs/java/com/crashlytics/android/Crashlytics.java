// Stand-in for the Crashlytics crash-reporting SDK (not served here): it only logs.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserIdentifier(String id) { Log.d("Crashlytics", "user " + id); }
    public static void setUserEmail(String email) { Log.d("Crashlytics", "email " + email); }
}

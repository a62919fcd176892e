// Stand-in for the Facebook SDK entry point (a sign-in service that can't be reached here).
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) { }

    public static String getApplicationSignature(Context context) { return context.getPackageName(); }
}

// Stand-in for the AdWords conversion-tracking SDK (an ad service, not served here): it only logs.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String id, String label, String value, boolean repeatable) {
        Log.d("AdWords", "conversion " + id + " " + label + " " + value);
    }
}

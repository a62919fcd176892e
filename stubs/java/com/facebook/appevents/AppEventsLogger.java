// Stand-in for the Facebook SDK's analytics logger (its servers can't be reached here): it only logs.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(); }

    public void logEvent(String event) { Log.d("AppEventsLogger", event); }
    public void logPurchase(BigDecimal amount, Currency currency) { Log.d("AppEventsLogger", "purchase " + amount + " " + currency); }
}

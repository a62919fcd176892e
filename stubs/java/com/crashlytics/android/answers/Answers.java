// Stand-in for the Answers analytics service of Crashlytics (not served here): it only logs.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() { return instance; }

    public void logLogin(LoginEvent event) { Log.d("Answers", "login"); }
    public void logSignUp(SignUpEvent event) { Log.d("Answers", "signUp"); }
    public void logPurchase(PurchaseEvent event) { Log.d("Answers", "purchase " + event.fields); }
    public void logContentView(ContentViewEvent event) { Log.d("Answers", "contentView " + event.name); }
}

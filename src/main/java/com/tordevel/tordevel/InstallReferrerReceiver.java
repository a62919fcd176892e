/*
 * Handles the store's install referrer broadcast. It drops intents that are null, carry another
 * action or have no extras. It then stores the referrer extra through
 * SessionManager.setReferrerData and sends ACTION_UPDATE_DATA on the local broadcast manager, so
 * in-app receivers can react.
 */
package com.tordevel.tordevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.ParseException;

public class InstallReferrerReceiver extends BroadcastReceiver {
    /**
     * Public so that local receivers can register for the update broadcast sent below.
     */
    public static final String ACTION_UPDATE_DATA = "ACTION_UPDATE_DATA";
    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String KEY_REFERRER = "referrer";
    @Override
    public void onReceive(final Context context, Intent intent) {
        if(intent == null) {
            Log.e("ReferrerReceiver", "Intent is null");
            return;
        }
        else if(!ACTION_INSTALL_REFERRER.equals(intent.getAction())){
            Log.e("ReferrerReceiver", "Wrong action! Expected: " + ACTION_INSTALL_REFERRER + " but was: " + intent.getAction());
            return;
        }
        Bundle extras = intent.getExtras();
        if (intent.getExtras() == null)
        {
            Log.e("ReferrerReceiver", "No data in intent");
            return;
        }
        SessionManager session = null;

        try {
            session = new SessionManager(context.getApplicationContext());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A missing referrer extra passes null here, and a non-String value fails the cast.
        session.setReferrerData((String) extras.get(KEY_REFERRER));

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_UPDATE_DATA));
    }
}

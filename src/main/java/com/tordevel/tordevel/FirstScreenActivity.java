/*
 * Entry screen that either sends a logged-in user straight on or offers sign-up and login. When
 * the session is logged in and init is set, onCreate sends a get request for the user's data with
 * the session token, opens EvolutionActivity and finishes this activity. processPost handles the
 * replies: one with a login key either starts the login process or reports that the email exists,
 * and any other reply is taken as user data and saved to the session.
 */
package com.tordevel.tordevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstScreenActivity extends CustomActionBarActivity
{
    LoginButton btn_fb_login;
    private CallbackManager mCallbackManager;
    List<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Initialised before super.onCreate and before the layout, which holds a Facebook
        // LoginButton, is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);

        FacebookSdk.getApplicationSignature(getApplicationContext());

        // finish() does not end onCreate, so the layout below is still set before the activity
        // closes.
        if(session.is_login && session.init)
        {
            JSONObject data = new JSONObject();
            try {
                data.put("api_token", session.api_token);
                data.put("user", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                api.send("get", data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            changeActivity(EvolutionActivity.class);
            finish();
        }
        setContentView(R.layout.activity_first_screen);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes this screen directly.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Both handlers take a View, the signature required for layout onClick attributes.
     */
    public void goToSignUp(View v)
    {
        changeActivity(SignUpActivity.class);
    }

    public void goToLogin(View v)
    {
        changeActivity(LoginActivity.class);
    }

    @Override
    public void processPost(String results) throws JSONException, ParseException
    {
        JSONObject returnData = new JSONObject(results);
        // The progress dialog is dismissed once the reply has parsed, before its content is
        // checked.
        dismissProgressDialog();
        if (returnData.has("login"))
        {
            // A false login value is reported as an email that already exists.
            if (returnData.getBoolean("login"))
                session.loginProcess(results);
            else
                Toast.makeText(this, getResources().getString(R.string.email_exist), Toast.LENGTH_SHORT).show();
        }
        else
        {
            session.updateUserFromJsonObj(new JSONObject(results));
            session.save();
        }
    }
}

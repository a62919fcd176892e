package com.tordevel.tordevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second signup step. The user signs in with Facebook or moves on to manual signup. The step-one
 * form data is posted once a session token exists.
 */
public class SignUpActivity2 extends CustomActionBarActivity {

    /** Save signup data. */
    JSONObject data;

    /** Save facebook loginbutton. */
    LoginButton btn_fb_login;
    private CallbackManager mCallbackManager;

    /** Save readpermissions for facebook. */
    List<String> list;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK is initialised before super.onCreate and setContentView, because the layout
        // inflates a Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        super.onCreate(savedInstanceState);

        FacebookSdk.getApplicationSignature(getApplicationContext());

        setContentView(R.layout.activity_sign_up_2);
        // If the extra fails to parse, data stays null.
        String data_str = getIntent().getExtras().getString("data");


        // Restore the signup form data from the previous activity
        try {
            data = new JSONObject(data_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Configure facebook button and read permissions
        LoginManager.getInstance().logOut();
        list = new ArrayList<String>();
        list.add("public_profile");
        list.add("email");

        // Save facebook loginbutton and set to only read user data
        btn_fb_login = (LoginButton) findViewById(R.id.fb_login_button);
        // Only the public_profile and email read permissions are requested.
        btn_fb_login.setReadPermissions(list);

        btn_fb_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginManager.getInstance();
            }
        });

        FacebookSdk.sdkInitialize(getApplicationContext());
        // This manager only delivers login results if onActivityResult forwards to it.
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The Facebook token and the referrer are sent as "fb_auth", and the
                        // answer arrives in processPost.
                        showProgressDialog(getResources().getString(R.string.login_dialog));
                        try {
                            // The session is reloaded so the referrer is read from stored state.
                            session.reload();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Create basic data for registry
                        JSONObject fb_data = new JSONObject();
                        try {
                            fb_data.put("facebook_token", AccessToken.getCurrentAccessToken().getToken());
                            fb_data.put("referrer", session.referrer);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Send data to the API
                        try {
                            restartApiManager();
                            api.send("fb_auth", fb_data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        showProgressDialog("");
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.facebook_login_cancel), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.facebook_login_cancel), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Forwards the activity result to the facebook callback manager.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Without this call the FacebookCallback methods never run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Move to manual signup activity with those vars.
     */
    public void goToSignUp(View v) {
        // Create the new activity
        Intent i = new Intent(getBaseContext(), SignUpActivity3.class);

        // Set form data for an optional login
        i.putExtra("data", data.toString());

        // Go to the 3rd global activity for login
        startActivity(i);
    }

    /**
     * Proccess Login or Signup.
     * @param results Response comming on the API POST request
     */
    @Override
    public void processPost(String results) throws JSONException, ParseException, IOException {
        // "action" means the profile post succeeded. "login" true logs in and then either posts
        // the step-one data or goes on. "login" false means the email is taken. Anything else is
        // user data.
        JSONObject returnData = new JSONObject(results);
        dismissProgressDialog();

        // User signup success
        if (returnData.has("action")) {

            // Check if success is a form action
            if (returnData.getJSONObject("action").getBoolean("user_data_updated")) {
                // init marks the profile as complete. After a later login it decides whether the
                // form data must be posted again.
                session.init = true;

                session.save();

                // Go the next global activity
                Intent launchNextActivity = new Intent(getApplicationContext(), EvolutionActivity.class);
                // NEW_TASK with CLEAR_TASK drops the signup screens from the back stack, so Back
                // does not return to them.
                launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(launchNextActivity);
            }
        }
        else if (returnData.has("login")) {

            // On login success
            if (returnData.getBoolean("login")) {

                // Set and login session with parsed data
                Boolean logged = session.loginProcess(results);


                // If user not registrated post form data again
                if (logged && !session.init) {

                    // Add login token to the POST data and restart apimanager
                    data.put("api_token", session.api_token);
                    restartApiManager();
                    api.send("post", data);


                // If user loggedin and registrated
                } else if (logged) {

                    // Go the next global activity
                    Intent launchNextActivity = new Intent(getApplicationContext(), EvolutionActivity.class);
                    launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(launchNextActivity);
                }
            } else {

                // Notify user if email exists
                Toast.makeText(this, getResources().getString(R.string.email_exist), Toast.LENGTH_SHORT).show();
            }

        // Other responses carry the user data
        } else {

            // Update the user data with the actual json object and save
            session.updateUserFromJsonObj(new JSONObject(results));
            session.save();
        }
    }
}

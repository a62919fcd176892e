/*
 * Shows the login screen, or skips it when the stored session is logged in and initialized. In
 * that case it sends a get request with the saved api_token and a user flag, then opens
 * EvolutionActivity directly. Otherwise login passes the entered email and password to
 * SessionManager.loginUser, and the Facebook button's success callback sends the current Facebook
 * access token and the stored referrer as an fb_auth request. processPost reads a JSON reply: one
 * with a login key goes through session.loginProcess, and any other is merged into the session and
 * saved. onCreate must set session before any of these run.
 */
package com.tordevel.tordevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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

public class LoginActivity extends CustomActionBarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keep the keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // init session manager
        try {
            session = new SessionManager(this);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both flags come from the saved preferences, so a user whose stored init is false sees
        // the login screen again even though logged in.
        if(session.is_login && session.init){
            // update user data
            JSONObject data = new JSONObject();
            try {
                data.put("api_token",session.api_token);
                data.put("user",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // call method
            try {
                api.send("get", data);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Returning here skips the Facebook setup below, which looks up a button in a layout
            // this path never sets; finish keeps the login screen off the back stack.
            changeActivity(EvolutionActivity.class);
            finish();
            return;
        }else {
            setContentView(R.layout.activity_login);
        }


        // Clearing any earlier Facebook session makes the button start a fresh Facebook login
        // instead of reusing a cached one.
        LoginManager.getInstance().logOut();
        // Para facebook
        list = new ArrayList<>();
        list.add("public_profile");
        list.add("email");
        // Configuración del button
        btn_fb_login = (LoginButton) findViewById(R.id.fb_login_button);
        btn_fb_login.setReadPermissions(list);
        // Configuración de los eventos
        btn_fb_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LoginManager.getInstance();
            }

        });
        //CALLBACK MANAGER
        FacebookSdk.sdkInitialize(getApplicationContext());
        // onActivityResult forwards every result to mCallbackManager, so it must be created here,
        // before the Facebook login screen can return.
        mCallbackManager = CallbackManager.Factory.create();

        // Callback registration
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Activate login dialog
                showProgressDialog(getResources().getString(R.string.login_dialog));
                try {
                    // Rereading preferences picks up values that may have been saved since
                    // onCreate, such as the referrer sent below.
                    session.reload();
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                JSONObject fb_data = new JSONObject();
                try {

                    // Add to request data facebook token
                    fb_data.put("facebook_token", AccessToken.getCurrentAccessToken().getToken());
                    // The referrer is an empty string when none was stored, because init uses that
                    // as its default.
                    fb_data.put("referrer", session.referrer);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // reinit api
                    restartApiManager();
                    // Send facebook login request
                    api.send("fb_auth", fb_data);

                } catch (IOException e) {
                    e.printStackTrace();
                }



            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(),getResources().getText(R.string.facebook_login_cancel),Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                // Errors reuse the cancel message, so the user sees the same toast in both cases.
                Toast.makeText(getApplicationContext(),getResources().getText(R.string.facebook_login_cancel),Toast.LENGTH_LONG).show();
            }

        });



    }


    // COMPONENTES
    LoginButton btn_fb_login;
    private CallbackManager mCallbackManager;
    List<String> list;

    SessionManager session;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login screen reports back through this method; handing the result to
        // mCallbackManager is what fires onSuccess, onCancel or onError above.
        super.onActivityResult(requestCode, resultCode, data);
        // Callback Manager return
        mCallbackManager.onActivityResult(requestCode,resultCode,data);
    }


    /**
     * Login in app
     * @param view
     */
    public void login(View view) throws JSONException, IOException {


        // Both fields are checked before returning, so each empty one gets its own error mark in a
        // single pass.
        Boolean valid = true;
        EditText email = ((EditText) findViewById(R.id.email));
        EditText pass = ((EditText) findViewById(R.id.password));
        //check values
        if(email.getText().length()==0)
        {
            email.setError(getText(R.string.login_field_error));
            valid = false;
        }

        if(pass.getText().length()==0)
        {
            pass.setError(getText(R.string.login_field_error));
            valid = false;
        }

        if(!valid) return;

        // Activate login dialog
        showProgressDialog(getResources().getString(R.string.login_dialog));

        // Only the request is sent here; the progress dialog stays open until processPost or a
        // failed loginProcess dismisses it.
        session.loginUser(email.getText().toString(), pass.getText().toString());
    }

    /**
     * The dialog is dismissed before branching, so it closes on every reply. With login true, the
     * app moves on only when loginProcess succeeds and the merged init flag is set; for example
     * {"login":true,"user":{"init":false}} stores the user but then logs out of Facebook and shows
     * login_baduser. Without a login key the reply must hold a user object, which is merged and
     * saved.
     */
    @Override
    public void processPost(String results) throws JSONException, ParseException, IOException {
        // Get user object
        JSONObject returnData = new JSONObject(results);
        // Dismis progress dialog
        dismissProgressDialog();

        // If is login attempt
        if(returnData.has("login")) {
            // Process login/register
            if (returnData.getBoolean("login")) {
                // Set user data
                Boolean logged = session.loginProcess(results);
                // If user is created correctly and has been inited
                if (logged && session.init) {
                    // Create intent to main activity
                    Intent launchNextActivity;
                    launchNextActivity = new Intent(getApplicationContext(), EvolutionActivity.class);
                    // NEW_TASK with CLEAR_TASK drops this activity and any others in the task, so
                    // back cannot return to login.
                    launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(launchNextActivity);

                } else {
                    // If user can't continue logout from facebook
                    LoginManager.getInstance().logOut();
                    Toast.makeText(this, getText(R.string.login_baduser), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Show message error invalid credentials
                Toast.makeText(this, getResources().getString(R.string.login_baduser), Toast.LENGTH_SHORT).show();
            }
        } else{
            // If is not an login attempt
            // Process user update

            // Get user data
            session.updateUserFromJsonObj(new JSONObject(results));
            // Finally save data
            session.save();

        }

    }
}

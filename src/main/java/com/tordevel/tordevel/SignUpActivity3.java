package com.tordevel.tordevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manual signup step. It creates the account here, then posts the step-one profile data once
 * logged in.
 */
public class SignUpActivity3 extends CustomActionBarActivity {

    /** Store activity data. */
    JSONObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_3);
        String data_str = getIntent().getExtras().getString("data");

        // Restore the signup form data from the previous activity
        try {
            data = new JSONObject(data_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the activity result to the parent class.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Send a new postrequest to the api.
     *
     * @param v activity view
     * @throws JSONException
     * @throws IOException
     */
    public void signUpSendForm(View v) throws JSONException, IOException {
        // Save fields
        final EditText name = (EditText) findViewById(R.id.name);
        final EditText lastName = (EditText) findViewById(R.id.lastname);
        final EditText email = (EditText) findViewById(R.id.email);
        final EditText password = (EditText) findViewById(R.id.password);
        final EditText password_confirm = (EditText) findViewById(R.id.password_confirm);
        Boolean valid = true;

        // Names need at least 2 characters counted before trimming. SettingsActivity requires 3,
        // so a 2-letter name accepted here fails there.
        if (name.getText().length() < 2) {
            name.setError(getText(R.string.signup_error_name));
            valid = false;
        }

        if (lastName.getText().length() < 2) {
            lastName.setError(getText(R.string.signup_error_lastname));
            valid = false;
        }

        if (email.getText().length() == 0) {
            email.setError(getText(R.string.signup_field_error));
            valid = false;
        } else if (!email.getText().toString().trim().matches(".+@.+\\.[a-z]+")) {
            email.setError(getText(R.string.signup_error_email));
            valid = false;
        }

        // Check if password has at least 6 chars
        if (password.getText().length() < 6) {
            password.setError(getText(R.string.signup_password_lenght));
            valid = false;

        // Check if render fields the same string
        } else if (!password.getText().toString().equals(password_confirm.getText().toString())) {
            password_confirm.setError(getText(R.string.signup_password_confirm));
            valid = false;
        }


        if (valid) {
            try {
                session.reload();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            showProgressDialog(getResources().getString(R.string.signup_dialog));

            // Gather all data to sended by post
            JSONObject data = new JSONObject();
            data.put("name", name.getText().toString().trim());
            data.put("lastName", lastName.getText().toString().trim());
            data.put("email", email.getText().toString().trim());
            data.put("password", password.getText().toString());
            data.put("referrer", session.referrer);

            // Send data to the API
            ApiManager client = new ApiManager(this, session);
            client.send("signup", data);
        }
    }

    /**
     * Proccess Login or Signup.
     * @param results Response comming on the API POST request
     */
    @Override
    public void processPost(String results) throws JSONException, ParseException, IOException {
        // Unlike SignUpActivity2, any successful login here posts the step-one data, whatever init
        // is.
        JSONObject returnData = new JSONObject(results);
        dismissProgressDialog();

        // User signup success
        if (returnData.has("action")) {

            // Check if success is a form action
            if (returnData.getJSONObject("action").getBoolean("user_data_updated")) {
                session.init = true;

                session.save();

                // Go the next global activity
                Intent launchNextActivity = new Intent(getApplicationContext(), EvolutionActivity.class);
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


                // Post the form data once logged in
                if (logged) {

                    // Add login token to the POST data and restart apimanager
                    data.put("api_token", session.api_token);
                    // Here data is the step-one field with api_token added, not the signup fields.
                    restartApiManager();
                    api.send("post", data);
                }

            } else {

                // Notify user if email exists
                Toast.makeText(
                        this,
                        getResources().getString(R.string.email_exist),
                        Toast.LENGTH_SHORT
                ).show();
            }

            // Other responses carry the user data
        } else {

            // Update the user data with the actual json object and save
            session.updateUserFromJsonObj(new JSONObject(results));
            session.save();
        }
    }
}

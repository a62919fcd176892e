/*
 * Lets a signed-in user edit profile fields held in the shared session and manage a subscription
 * panel. onCreate fills the form from session values, turning stored codes into spinner positions
 * through the *_values arrays, and wires a date picker that writes into the birthday field through
 * myCalendar. action_save validates the form, copies the edited values into both a JSON payload
 * and the session, then posts it. processPost reacts to each API reply by saving the session,
 * reloading it, or sending a follow-up request after a subscription change. onCreate and
 * cancelSubscription use the same end-date test, one to choose what the panel shows and the other
 * to choose which request to send.
 */
package com.tordevel.tordevel;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFocusChangeListener only for the birthday field, the one view that onCreate
 * registers with this activity.
 */
public class SettingsActivity extends CustomActionBarActivity implements View.OnFocusChangeListener {

    EditText name;
    EditText lastname;
    EditText email;
    EditText dateField;
    EditText height;

    Spinner sex;
    Spinner activity;
    Spinner objective;

    /**
     * Callback given to every DatePickerDialog opened from onFocusChange; it writes the picked day
     * into myCalendar and then refreshes the birthday text.
     */
    DatePickerDialog.OnDateSetListener date;
    /**
     * Holds the date the picker opens on and also the last pick; it starts 30 years before the
     * current date and is never reset between openings.
     */
    Calendar myCalendar;

    RelativeLayout SubscriptionLinearLayout;
    TextView powerPackHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Set toolbar
        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If parsing fails, the variable keeps the Date made on the next line. That value is not
        // after the later new Date() in the test, so a parse failure is treated like an end date
        // that has passed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateSubscriptionEndsAt = new Date();
        try {
            dateSubscriptionEndsAt = sdf.parse(session.subscription_ends_at);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        powerPackHeader = (TextView) findViewById(R.id.header_powerPack);
        SubscriptionLinearLayout = (RelativeLayout) findViewById(R.id.powerPack_wrapper);
        TextView powerPackText = (TextView) findViewById(R.id.cancel_subscription_text);
        Button powerPackButton = (Button) findViewById(R.id.cancel_subscription);
        // Three outcomes: a subscriber whose end date lies ahead gets the resume texts and the
        // neutral button colour, a non-subscriber gets the panel and its header hidden, and a
        // subscriber whose end date has passed keeps the layout's own texts.
        if(session.is_subscriber && dateSubscriptionEndsAt.after(new Date())) {
            powerPackHeader.setText(R.string.powerPack_resume_header);
            powerPackText.setText(R.string.powerPack_resume_text);
            powerPackButton.setText(R.string.powerPack_resume_subscription);
            powerPackButton.setBackgroundColor(getResources().getColor(R.color.neutral));
        } else if(!session.is_subscriber) {
            SubscriptionLinearLayout.setVisibility(View.GONE);
            powerPackHeader.setVisibility(View.GONE);
        }

        name = (EditText) findViewById(R.id.name);
        lastname = (EditText) findViewById(R.id.lastname);
        email = (EditText) findViewById(R.id.email);
        height = (EditText) findViewById(R.id.height);

        // Configure sex spinner adapter
        sex = (Spinner) findViewById(R.id.sex);
        ArrayAdapter<CharSequence> sex_adapter = ArrayAdapter.createFromResource(this,
                R.array.sex_array, android.R.layout.simple_spinner_item);
        sex_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sex.setAdapter(sex_adapter);

        // Configure activity spinner adapter
        activity = (Spinner) findViewById(R.id.activity);
        ArrayAdapter<CharSequence> activity_adapter = ArrayAdapter.createFromResource(this,
                R.array.activity_array, android.R.layout.simple_spinner_item);
        activity_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.setAdapter(activity_adapter);

        // Configure objective spinner adapter
        objective = (Spinner) findViewById(R.id.objective);
        ArrayAdapter<CharSequence> objective_adapter = ArrayAdapter.createFromResource(this,
                R.array.objective_array, android.R.layout.simple_spinner_item);
        objective_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        objective.setAdapter(objective_adapter);

        // Configure date picker: it first opens 30 years back
        myCalendar = Calendar.getInstance();
        myCalendar.add(Calendar.YEAR, -30);

        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        dateField = (EditText) findViewById(R.id.birthday);
        dateField.setOnFocusChangeListener(this);

        // Populate fields
        name.setText(session.name);
        lastname.setText(session.lastname);
        email.setText(session.email);
        // Removing the key listener stops typing into the email field while it still shows the
        // session value; action_save never sends or stores email.
        email.setKeyListener(null);
        dateField.setText(session.birthday);
        height.setText(session.height);

        // Setup activity spinner
        String[] val_a = getResources().getStringArray(R.array.activity_values);
        int index_a = -1;
        for(int i = 0; i < val_a.length; i++) {
            if(val_a[i].equals(session.daily_activity)) {
                index_a = i;
                break;
            }
        }
        activity.setSelection(index_a);

        // Setup objective spinner
        String[] val_o = getResources().getStringArray(R.array.objective_values);
        int index_o = -1;
        for(int i = 0; i < val_o.length; i++) {
            if(val_o[i].equals(session.objective)) {
                index_o = i;
                break;
            }
        }
        objective.setSelection(index_o);

        // Setup sex spinner
        String[] val_s = getResources().getStringArray(R.array.sex_values);
        int index_s = -1;
        for(int i = 0; i < val_s.length; i++) {
            if(val_s[i].equals(session.sex)) {
                index_s = i;
                break;
            }
        }
        sex.setSelection(index_s);
    }

    /**
     * Formats myCalendar with the yyyy/MM/dd pattern; action_save later swaps the slashes for
     * dashes before sending.
     */
    private void updateLabel() {
        String myFormat = "yyyy/MM/dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, new Locale("es", "ES"));
        dateField.setText(sdf.format(myCalendar.getTime()));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The picker opens on myCalendar's date. After a first pick, myCalendar holds that
            // date, so reopening starts on the earlier choice.
            new DatePickerDialog(v.getContext(), date, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the up arrow enabled in onCreate, closes the screen; every other item goes to the
        // superclass, whose answer is returned.
        boolean mReturn = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                mReturn = super.onOptionsItemSelected(item);
                break;
        }

        return mReturn;
    }

    /**
     * Save settings and send user info to the API
     *
     * @param item menu item
     * @throws JSONException
     * @throws IOException
     */
    public void action_save(MenuItem item) throws JSONException, IOException {
        Boolean valid = true;

        // Validate fields
        if(sex.getSelectedItemPosition() == 0) {
            TextView errorText = (TextView)sex.getSelectedView();
            errorText.setError("");
            errorText.setTextColor(Color.RED);
            errorText.setText(R.string.sexSpinner_error);
            valid = false;
        }

        if(activity.getSelectedItemPosition() == 0) {
            TextView errorText = (TextView)activity.getSelectedView();
            errorText.setError("");
            errorText.setTextColor(Color.RED);
            errorText.setText(R.string.activitySpinner_error);
            valid = false;
        }

        if(objective.getSelectedItemPosition() == 0) {
            TextView errorText = (TextView)objective.getSelectedView();
            errorText.setError("");
            errorText.setTextColor(Color.RED);
            errorText.setText(R.string.objectiveSpinner_error);
            valid = false;
        }

        // An empty height becomes 0, which falls outside 120–250 and shows the height error; for
        // example "180" passes and "260" fails.
        Integer heightInt = 0;
        if (height.getText().length() != 0) {
            heightInt = Integer.parseInt(height.getText().toString());
        }

        if (heightInt.intValue() < 120 || heightInt.intValue() > 250) {
            height.setError(getText(R.string.height_error));
            valid = false;
        }

        // Names need at least three characters, counted before trimming, so surrounding spaces
        // count toward the minimum.
        if (name.getText().length() < 3) {
            name.setError(getResources().getString(R.string.name_not_empty));
            valid = false;
        }

        if (lastname.getText().length() < 3) {
            lastname.setError(getResources().getString(R.string.lastname_not_empty));
            valid = false;
        }

        // Every check runs before this test, so each invalid field gets its mark in a single pass.
        if (valid) {
            showProgressDialog(getResources().getString(R.string.settings_dialog));

            // Session fields are set here, before the API answers. They are persisted only in
            // processPost, when user_data_updated is true, and read back from storage otherwise.
            JSONObject user = new JSONObject();
            user.put("name", name.getText().toString().trim());
            session.name = name.getText().toString().trim();
            user.put("lastname", lastname.getText().toString().trim());
            session.lastname = lastname.getText().toString().trim();
            user.put("height", height.getText().toString());
            session.height = height.getText().toString();
            // The API gets dashes while the session keeps the field text: a value shown as
            // yyyy/MM/dd is sent as yyyy-MM-dd.
            user.put("birthday", dateField.getText().toString().replace("/", "-"));
            session.birthday = dateField.getText().toString();

            // The selected position indexes the values array directly; the validation above has
            // already ruled out position 0.
            String[] sexValue = getResources().getStringArray(R.array.sex_values);
            user.put("sex", sexValue[sex.getSelectedItemPosition()]);
            session.sex = sexValue[sex.getSelectedItemPosition()];

            String[] activityValue = getResources().getStringArray(R.array.activity_values);
            user.put("daily_activity", activityValue[activity.getSelectedItemPosition()]);
            session.daily_activity = activityValue[activity.getSelectedItemPosition()];

            String[] objectiveValue = getResources().getStringArray(R.array.objective_values);
            user.put("objective", objectiveValue[objective.getSelectedItemPosition()]);
            session.objective = objectiveValue[objective.getSelectedItemPosition()];

            JSONObject data = new JSONObject();
            data.put("user", user);
            data.put("api_token", session.api_token);

            restartApiManager();
            api.send("post", data);
        }
    }

    /**
     * Sends subscribe when a subscriber's end date is still ahead and unsubscribe when it has
     * passed, using the same parse and compare as onCreate; for a non-subscriber no request is
     * sent.
     */
    public void cancelSubscription(View view) throws JSONException, IOException {
        JSONObject data = new JSONObject();
        data.put("api_token", session.api_token);

        showProgressDialog(getResources().getString(R.string.subscription_dialog));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateSubscriptionEndsAt = new Date();
        try {
            dateSubscriptionEndsAt = sdf.parse(session.subscription_ends_at);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(session.is_subscriber && dateSubscriptionEndsAt.after(new Date())) {
            api.send("subscribe", data);
        } else if(session.is_subscriber) {
            api.send("unsubscribe", data);
        }
    }

    @Override
    public void processPost(String results) throws JSONException, ParseException {
        JSONObject returnData = new JSONObject(results);

        // The shape of the reply picks the branch: a subscribed key starts a fresh user fetch, a
        // user key carries profile data, and any other reply must hold action.user_data_updated or
        // getJSONObject throws JSONException.
        if(returnData.has("subscribed")) {
            restartApiManager();
            JSONObject data = new JSONObject();
            try {
                // The get request carries the token and user set to true; this branch leaves the
                // progress dialog open.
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
        } else if(returnData.has("user")) {
            dismissProgressDialog();
            // The whole reply is handed to the session, which is saved before the screen closes.
            session.updateUserFromJsonObj(new JSONObject(results));
            session.save();
            Toast.makeText(this, getResources().getText(R.string.subscription_updated), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            dismissProgressDialog();

            // On success, the values action_save already placed in the session are saved. On
            // failure, reload replaces them with the stored ones, undoing the edits held in
            // memory.
            if(returnData.getJSONObject("action").getBoolean("user_data_updated")) {
                session.save();
                finish();
            } else {
                session.reload();
                Toast.makeText(this, getResources().getText(R.string.options_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

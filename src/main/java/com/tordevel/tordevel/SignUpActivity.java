/*
 * First sign-up step: collects sex, objective, age, height and weight, then passes a JSON payload
 * to SignUpActivity2 as a string extra. The click handlers make the radio buttons mutually
 * exclusive by hand and store the chosen code in sex or objective. signUpSendForm requires both
 * codes to be non-null before it builds the payload from them and from the three pickers.
 */
package com.tordevel.tordevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.vi.swipenumberpicker.OnValueChangeListener;
import com.vi.swipenumberpicker.SwipeNumberPicker;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends CustomActionBarActivity {

    RadioButton men;
    RadioButton women;
    /**
     * Null until a sex button is clicked; holds H or M afterwards.
     */
    String sex;

    RadioButton objective_loss;
    RadioButton objective_in_shape;
    RadioButton objective_muscle;
    /**
     * Null until an objective button is clicked; holds loss, tone or gain afterwards.
     */
    String objective;

    SwipeNumberPicker age_picker;
    SwipeNumberPicker height_picker;
    SwipeNumberPicker weight_picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Save radiobuttons
        men = ((RadioButton) findViewById(R.id.men));
        women = ((RadioButton) findViewById(R.id.women));

        // Save radiobuttons
        objective_loss = ((RadioButton) findViewById(R.id.objective_loss));
        objective_in_shape = ((RadioButton) findViewById(R.id.objective_in_shape));
        objective_muscle = ((RadioButton) findViewById(R.id.objective_muscle));

        // Save numberpickers
        age_picker = (SwipeNumberPicker) findViewById(R.id.age_picker);
        // The picker listeners keep no state; the values are read with getValue only in
        // signUpSendForm.
        age_picker.setOnValueChangeListener(new OnValueChangeListener() {
            @Override
            public boolean onValueChange(SwipeNumberPicker view, int oldValue, int newValue) {
                return true;
            }
        });

        height_picker = (SwipeNumberPicker) findViewById(R.id.height_picker);
        height_picker.setOnValueChangeListener(new OnValueChangeListener() {
            @Override
            public boolean onValueChange(SwipeNumberPicker view, int oldValue, int newValue) {
                return true;
            }
        });

        weight_picker = (SwipeNumberPicker) findViewById(R.id.weight_picker);
        weight_picker.setOnValueChangeListener(new OnValueChangeListener() {
            @Override
            public boolean onValueChange(SwipeNumberPicker view, int oldValue, int newValue) {
                return true;
            }
        });
    }


    /**
     * Forwards the activity result to the parent class.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Each button unchecks its sibling here, so the two stay exclusive only if both send their
     * clicks to this method; an id outside the cases changes nothing.
     */
    public void sexRadioGroupClicked(View v) {
        switch(v.getId()){
            case R.id.men:
                this.sex = "H";
                women.setChecked(false);
                break;
            case R.id.women:
                this.sex = "M";
                men.setChecked(false);
                break;
        }
    }



    /**
     * Same pattern for three choices: the clicked button sets its code and unchecks the other two.
     */
    public void objectiveRadioGroupClicked(View v) {
        switch(v.getId()){
            case R.id.objective_loss:
                this.objective = "loss";
                objective_in_shape.setChecked(false);
                objective_muscle.setChecked(false);
                break;

            case R.id.objective_in_shape:
                this.objective = "tone";
                objective_loss.setChecked(false);
                objective_muscle.setChecked(false);
                break;

            case R.id.objective_muscle:
                this.objective = "gain";
                objective_loss.setChecked(false);
                objective_in_shape.setChecked(false);
                break;
        }
    }


    /**
     * Slide to the 2nd activity to insert user registry or login details.
     */
    public void signUpSendForm(View v) throws JSONException {
        Boolean valid = true;
        // Marks from an earlier try are cleared, so only a choice still missing shows one
        this.women.setError(null);
        this.objective_loss.setError(null);

        // Check if all need fields have values
        if (this.sex == null) {
            // A missing choice is flagged on one fixed button of its group, women for sex and
            // objective_loss for objective.
            this.women.setError("");
            valid = false;
        }
        if (this.objective == null) {
            this.objective_loss.setError("");
            valid = false;
        }

        if (valid) {
            // Birthday estimated from the selected age
            Calendar now = Calendar.getInstance();
            // Subtracts the picked age from the current date: an age of 30 moves the year back 30
            // while the month and day stay as they are today.
            now.add(Calendar.YEAR, this.age_picker.getValue() * -1);

            // Create weight data
            JSONObject weight = new JSONObject();
            weight.put("weight", String.valueOf(this.weight_picker.getValue()));
            weight.put("notes", getResources().getString(R.string.startActivity_weightNote));

            // Prepare weight data for the API
            JSONArray weights = new JSONArray();
            weights.put(weight);

            // Create user data
            JSONObject user = new JSONObject();
            user.put("height", String.valueOf(this.height_picker.getValue()));
            // Calendar months start at 0, hence the +1. The parts are joined without zero padding,
            // so month 3 and day 7 appear as 3 and 7.
            user.put("birthday", (now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH)));
            user.put("sex", this.sex);
            // Every new account is sent the fixed daily_activity code 1.20; SettingsActivity later
            // lets the user pick another code from activity_values.
            user.put("daily_activity", "1.20");
            user.put("objective", this.objective);

            // Prepare user data for the API
            JSONObject data = new JSONObject();
            data.put("user", user);
            // weight is a one-element array holding the picked weight as a string and a fixed note
            // taken from resources.
            data.put("weight", weights);

            // Create the new activity
            Intent i = new Intent(getBaseContext(), SignUpActivity2.class);

            // Set form data for an optional login
            i.putExtra("data", data.toString());

            // Go to the 2nd global activity for signup or login
            startActivity(i);
        }
    }
}

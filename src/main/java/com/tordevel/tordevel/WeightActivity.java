/*
 * Lets the user add a new body-weight entry, or edit and delete an existing one, and keeps a local
 * store (db_weights) and the remote API in step. onCreate reads the "weight" extra: a non-zero id
 * loads that entry into the fields, and zero means a new entry and hides the delete button.
 * saveWeight validates the field. For an edit it updates the local row and posts the change; for a
 * new entry it only posts it. deleteWeight removes the local row first and sends the delete only
 * if that worked. The API reply for a new entry arrives in processPost, which shows the
 * confirmation and navigates.
 */
package com.tordevel.tordevel;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightActivity extends CustomActionBarActivity {

    /**
     * Id of the entry being edited; 0 means a new entry, and both save and delete branch on it.
     */
    int editing_id = 0;
    EditText weight_field, notes_field;
    Weight current_weight;
    Button delete_button;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        weight_field = (EditText) findViewById(R.id.weight);
        notes_field = (EditText) findViewById(R.id.notes);
        delete_button = (Button) findViewById(R.id.delete_button);

        // recieve info
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            editing_id = extras.getInt("weight");
        }

        if (editing_id != 0) {
            // current_weight is loaded only here, so the when value that saveWeight reuses exists
            // only in the editing path.
            current_weight = db_weights.get(editing_id);
            weight_field.setText(current_weight.weight);
            notes_field.setText(current_weight.note);
        }else{
            delete_button.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void saveWeight(View v) throws ParseException, JSONException, IOException {
        Boolean valid = true;
        // Starts at 0 so that an empty field, or text parseInt rejects such as "70.5" (the
        // exception is only logged), falls below 40 and fails the range check below.
        Integer weightInt = 0;

        if(weight_field.getText().length() != 0) {
            try{
                weightInt = Integer.parseInt(weight_field.getText().toString().trim());
            }catch(NumberFormatException ex){
                Log.d("Error", ex.getMessage());
            }
        }

        // Accepts whole numbers from 40 to 250 inclusive; for example, 39 or 251 shows the error
        // on the field, and nothing is saved or sent.
        if(weightInt < 40 || weightInt > 250){
            weight_field.setError(getText(R.string.weight_error));
            valid = false;
        }

        if(valid){
            // Editing: the local row keeps its original when timestamp, and the posted payload
            // carries the id so the server can match the existing entry.
            if(editing_id != 0){
                // Update Data
                db_weights.update(editing_id, Float.valueOf(weight_field.getText().toString()), notes_field.getText().toString(), current_weight.when);

                // Create Json to send to the API
                JSONObject weight = new JSONObject();
                    weight.put("id", editing_id);
                    weight.put("weight", weight_field.getText().toString());
                    weight.put("notes", notes_field.getText().toString());

                JSONArray weights = new JSONArray();
                weights.put(weight);

                JSONObject data = new JSONObject();
                    data.put("api_token", session.api_token);
                    data.put("weight", weights);

                api.send("post", data);

                Toast.makeText(getApplicationContext(), getText(R.string.weight_updated), Toast.LENGTH_SHORT).show();
                // The update path navigates right after sending and does not wait for processPost.
                changeActivity(EvolutionActivity.class);

            }else{

                // Create Json to send to the API
                JSONObject weight = new JSONObject();
                    // No id is sent for a new entry; the toast and the return to EvolutionActivity
                    // happen only when processPost sees the reply.
                    weight.put("weight", weight_field.getText().toString());
                    weight.put("notes", notes_field.getText().toString());

                JSONArray weights = new JSONArray();
                weights.put(weight);

                JSONObject data = new JSONObject();
                    data.put("api_token", session.api_token);
                    data.put("weight", weights);

                api.send("post", data);
            }
        }

    }

    public void deleteWeight(View v) throws JSONException, IOException {
        // Reachable only with a non-zero editing_id, because the button is hidden otherwise; if
        // the local delete returns false, nothing is sent and the screen stays.
        Boolean is_deleted = db_weights.delete(editing_id);

        if(is_deleted){
            // Create Json to send to the API
            JSONObject weight = new JSONObject();
            weight.put("id", editing_id);

            JSONArray weights = new JSONArray();
            weights.put(weight);

            JSONObject data = new JSONObject();
            data.put("api_token", session.api_token);
            data.put("weight", weights);

            api.send("delete", data);

            Toast.makeText(getApplicationContext(), getText(R.string.weight_removed), Toast.LENGTH_SHORT).show();
            changeActivity(EvolutionActivity.class);
        }
    }

    @Override
    public void processPost(String results) throws JSONException{
        // Does nothing unless the reply has an action object; if that object lacks
        // new_measure_added, getBoolean throws JSONException.
        JSONObject returnData = new JSONObject(results);

        if(returnData.has("action")) {
            JSONObject action = returnData.getJSONObject("action");

            // new weight
            if (action.getBoolean("new_measure_added"))
            {
                Toast.makeText(getApplicationContext(), getText(R.string.weight_added), Toast.LENGTH_SHORT).show();
                changeActivity(EvolutionActivity.class);
            }
        }
    }
    
}

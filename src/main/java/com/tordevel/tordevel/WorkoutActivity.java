/*
 * Shows the exercise table of one workout program, grouped by day. It checks a local cache
 * (db_workouts) first and calls the API only when the cache has nothing for that program. onCreate
 * reads the program id and the current flag from the intent, then either lists the cached lines or
 * sends a get request. The reply comes back in processPost, which flattens the server table into
 * WorkoutLine rows, stores them in the cache and lists them. The help menu hands the same extras
 * to WorkoutDescriptionActivity, and tapping an exercise row with a YouTube link opens it in a
 * viewer.
 */
package com.tordevel.tordevel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutActivity extends CustomActionBarActivity{
    Integer program_id;
    Boolean current;
    String[] days_strings;
    /**
     * Flat list in display order that mixes day header rows (only day_name set) with exercise
     * rows; the adapter and the click handler index into it by position.
     */
    ArrayList<WorkoutLine> workoutLines = new ArrayList<WorkoutLine>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        days_strings = getResources().getStringArray(R.array.workout_days_arrays);

        // recieve info
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            current = extras.getBoolean("current");
            program_id = extras.getInt("program_id");

            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName("Programa de entrenamiento " + program_id.toString()));
        }

        // DB
        try {
            // If the cache read throws, workoutLines keeps its empty initial list, so the code
            // falls through to the API request.
            workoutLines = db_workouts.get(program_id);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if(workoutLines.size() == 0){
            JSONObject data = new JSONObject();
            try {
                data.put("api_token", session.api_token);
                // workout: true, together with program_id and current, makes up the workout
                // request; its response is handled in processPost.
                data.put("workout", true);
                data.put("program_id", program_id);
                data.put("current", current);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                api.send("get", data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            listWorkoutLines();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes straight to the program list screen through changeActivity instead of
            // NavUtils.
            changeActivity(WorkoutProgramsActivity.class);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void actionHelp(MenuItem item){
        Intent i = new Intent(getApplicationContext(), WorkoutDescriptionActivity.class);
        i.putExtra("current", current);
        i.putExtra("program_id", program_id);
        startActivity(i);
    }

    @Override
    public void processPost(String results) throws JSONException{
        JSONObject returnData = new JSONObject(results);
        JSONObject workout = returnData.getJSONObject("workout");
        JSONObject user_workout = returnData.getJSONObject("user_workout");


        // Create Workoutlines
        Integer workout_id = user_workout.getInt("id");
        Integer program_id = workout.getInt("program_id");
        String created_at = user_workout.getString("created_at");
        String description = workout.getString("description");
        JSONObject days = workout.getJSONObject("exercises_table");
        // The table is keyed day_<d>_ej_<n> for five days with the same number of slots each; for
        // example, 20 keys give 4 slots per day, read as day_1_ej_0 to day_5_ej_3. A key absent
        // from the table makes getJSONArray throw.
        Integer exercises_per_day = days.length() / 5;
        JSONArray row;
        for(int day = 1; day < 6; day++){
            Boolean dayAdded = false;
            for(int ej = 0; ej < exercises_per_day; ej++){
                String index = "day_" + day + "_ej_" + ej;
                row = days.getJSONArray(index);
                // A slot counts only when its series text (index 1) is non-empty. A day whose
                // slots are all empty gets no header, and a day's header is added just before its
                // first used slot.
                if(row.getString(1).length() > 0){
                    if(!dayAdded) {
                        WorkoutLine w = new WorkoutLine();
                        // Days 1 to 5 map to entries 0 to 4 of the workout_days_arrays resource.
                        w.day_name = days_strings[day -1];
                        workoutLines.add(w);
                        dayAdded = true;
                    }
                    // Row layout: index 0 is an object with name and url, and series, reps and
                    // rest are strings at indexes 1 to 3; the casts throw if the server sends
                    // other types.
                    JSONObject exerciseData = (JSONObject)row.get(0);
                    WorkoutLine e = new WorkoutLine();
                        e.exercise = exerciseData.getString("name");
                        e.url = exerciseData.getString("url");
                        e.series = (String)row.get(1);
                        e.reps = (String)row.get(2);
                        e.rest = (String)row.get(3);
                    workoutLines.add(e);
                }
            }
        }


        // Save DB
        try {
            // Lines are appended to the field list, which is empty here because the request is
            // sent only when the cache returned nothing; the local program_id taken from the reply
            // hides the field of the same name.
            db_workouts.add(workout_id, program_id, description, workoutLines, created_at);
        } catch (IOException e) {
            e.printStackTrace();
        }

        listWorkoutLines();
    }

    private void listWorkoutLines(){
        ListView list = (ListView)findViewById(R.id.workoutlist);
        WorkoutLineListAdapter adapter = new WorkoutLineListAdapter(WorkoutActivity.this, workoutLines, session);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                WorkoutLine current = workoutLines.get(position);
                // Header rows have no url, so the null check makes tapping them do nothing;
                // exercise links outside youtube.com are ignored as well.
                if( current.url != null && current.url.contains("youtube.com")){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(current.url)));
                }
            }
        });

    }
}

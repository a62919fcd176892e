/*
 * Lists the workout programs fetched from the API and sends a tap either to the workout screen or,
 * for locked programs, to the purchase screen. onCreate shows a progress dialog and sends the
 * programs request. processPost stores the returned programs array and builds the list, and that
 * step also dismisses the dialog. The navigation drawer toggle is kept in sync through
 * onPostCreate and configuration changes.
 */
package com.tordevel.tordevel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutProgramsActivity extends CustomActionBarActivity {
    /**
     * Programs array from the last API reply; the adapter and the click handler both index it by
     * list position.
     */
    JSONArray programsLines;
    JSONObject program = null;
    JSONObject product = null;
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_programas);

        initToolbar();
        initDrawer();

        // API rquest
        JSONObject data = new JSONObject();
        // The dialog stays up until listPorgrams runs after the reply arrives.
        showProgressDialog(getResources().getString(R.string.loading_workout_programs));
        try {
            data.put("api_token", session.api_token);
            // programs: true asks for the program list; the reply is handled in processPost.
            data.put("programs", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            api.send("get", data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator once the activity state has been restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void processPost(String results) throws JSONException{
        programsLines = new JSONObject(results).getJSONArray("programs");
        listPorgrams();
    }

    // Private Functions :::---------------------------------------------------------------------------------------

    private void listPorgrams(){
        ListView list = (ListView) findViewById(R.id.programlist);
        WorkoutProgramsListAdapter adapter = new WorkoutProgramsListAdapter(WorkoutProgramsActivity.this, programsLines, session);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // The tapped row's program and product are kept in fields.
                    program = programsLines.getJSONObject(position);
                    product = program.getJSONObject("product");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Go to pro feature...
                try{
                    // A program is locked only when the user is not a subscriber, has not bought
                    // it (is_buyed not 1) and it is tied to a product (product_id not 0). For
                    // example, a subscriber opens every program, and a non-subscriber opens a
                    // program with product_id 0 whatever is_buyed says.
                    if(!session.is_subscriber && program.getInt("is_buyed") != 1 && program.getInt("product_id") != 0){
                        Intent i = new Intent(getApplicationContext(), BuyActivity.class);
                        // The purchase screen receives product_id 0 whichever program was tapped.
                        i.putExtra("product_id", 0);
                        startActivity(i);
                    }else{
                        Intent i = new Intent(getApplicationContext(), WorkoutActivity.class);
                        // current is always true from this screen; WorkoutActivity puts it in its
                        // request along with the program id.
                        i.putExtra("current", true);
                        i.putExtra("program_id", program.getInt("id"));
                        startActivity(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        dismissProgressDialog();
    }
}

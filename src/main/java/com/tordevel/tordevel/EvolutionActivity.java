/*
 * On create, the screen shows the weights already stored locally, then sends the backend a "get"
 * request carrying api_token and weight:true. The reply arrives in processPost, which replaces the
 * stored list and redraws it. Tapping a row opens WeightActivity with that row's id; the add
 * button opens it with no extra.
 */
package com.tordevel.tordevel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: the user's weights, downloaded from the backend, kept in DBWeights and listed.
 */
public class EvolutionActivity extends CustomActionBarActivity {

    ArrayList<Weight> weights = new ArrayList<Weight>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evolution);

        initToolbar();
        initDrawer();
        // Listing before the request shows cached weights right away, without waiting for the
        // network.
        listWeights();

        JSONObject data = new JSONObject();
        try {
            data.put("api_token", session.api_token);
            data.put("weight", true);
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
        // Has to run after the activity state is restored, so the drawer icon matches whether the
        // drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void addWeight(View v) {
        startActivity(new Intent(getApplicationContext(), WeightActivity.class));
    }

    @Override
    public void processPost(String results) throws JSONException {
        // A reply without a "weight" array throws here before anything is deleted. ApiManager then
        // logs it, and the stored list stays as it was.
        db_weights.replaceAll(new JSONObject(results).getJSONArray("weight"));
        listWeights();
    }

    private void listWeights() {
        // Reassigning the field keeps click positions indexing the same list the rows were built
        // from.
        weights = db_weights.getAll();
        ArrayList<String> rows = new ArrayList<String>();
        for (Weight w : weights) {
            // A row reads, for example, "<created_at>   71 kg   <note>", with whole weights shown
            // without ".0".
            rows.add(w.when + "   " + w.weight + " kg   " + w.note);
        }
        ListView list = (ListView) findViewById(R.id.weightlist);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getApplicationContext(), WeightActivity.class);
                i.putExtra("weight", weights.get(position).id);
                startActivity(i);
            }
        });
    }
}

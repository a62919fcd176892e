/*
 * Shows the cached description text of a workout program as HTML in a WebView, looked up by the
 * program_id extra that WorkoutActivity's help action sends.
 */
package com.tordevel.tordevel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class WorkoutDescriptionActivity extends CustomActionBarActivity {
    Integer program_id;
    Boolean current;
    String description;
    WebView desc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_description);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        desc = (WebView) findViewById(R.id.webView);

        // recieve info
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            current = extras.getBoolean("current");
            program_id = extras.getInt("program_id");
        }

        // The description comes from the local cache that WorkoutActivity fills, and it is
        // inserted as raw HTML into a body with 1.5 line spacing.
        description = db_workouts.getDescription(program_id);
        String str = "<html><body style='line-height: 1.5'>"+description+"</body></html>";
        String mime = "text/html";
        String encoding = "utf-8";

        desc.getSettings().setJavaScriptEnabled(true);
        desc.setBackgroundColor(Color.TRANSPARENT);

        // With a null base URL the page loads as about:blank, so relative links in the description
        // have nothing to resolve against.
        desc.loadDataWithBaseURL(null, str, mime, encoding, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem actionPowerPack = menu.findItem(R.id.action_powerPack);
        if(actionPowerPack != null){
            // The power pack item is hidden on this screen; returning true shows the rest of the
            // inflated menu.
            actionPowerPack.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish returns to the screen that started this one instead of opening a parent
            // screen.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}

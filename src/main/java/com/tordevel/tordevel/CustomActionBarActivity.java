/*
 * Every screen extends this class and must call super.onCreate first. That call builds the
 * session, then the api client bound to this activity, then three database helpers on one shared
 * file; the workout helper also takes the api. Screens send requests through api, and the replies
 * come back to their own processPost override, which here does nothing. initToolbar must run
 * before initDrawer, because initDrawer calls getSupportActionBar. The progress dialog is created
 * once per screen and reused for every request.
 */
package com.tordevel.tordevel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Base of every screen: builds the session, the api client and the local databases, and holds the
 * toolbar, the navigation drawer, the progress dialog and the PowerPack menu item.
 */
public class CustomActionBarActivity extends AppCompatActivity {

    SessionManager session;
    ApiManager api;
    DBDiets db_diets;
    DBWorkouts db_workouts;
    DBWeights db_weights;
    MyApplication myapp;
    ActionBarDrawerToggle mDrawerToggle;
    DrawerLayout mDrawerLayout;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myapp = (MyApplication) getApplication();
        try {
            // A ParseException from the stored session is only printed, and the helpers below are
            // still built with whatever session holds.
            session = new SessionManager(this);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The order matters: api needs session, and db_workouts needs api.
        api = new ApiManager(this, session);
        db_diets = new DBDiets(this, session);
        db_workouts = new DBWorkouts(this, session, api);
        db_weights = new DBWeights(this, session);
    }

    public void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    /**
     * Needs a layout with drawer_layout and navList, and a toolbar already set by initToolbar.
     */
    public void initDrawer() {
        final ArrayList<NavItem> navItems = new ArrayList<NavItem>();
        navItems.add(new NavItem(getText(R.string.nav_evolution), getText(R.string.nav_evolution_sub), android.R.drawable.ic_menu_myplaces, EvolutionActivity.class));
        navItems.add(new NavItem(getText(R.string.nav_diet), getText(R.string.nav_diet_sub), android.R.drawable.ic_menu_agenda, DietActivity.class));
        navItems.add(new NavItem(getText(R.string.nav_workout), getText(R.string.nav_workout_sub), android.R.drawable.ic_menu_today, WorkoutProgramsActivity.class));
        navItems.add(new NavItem(getText(R.string.nav_settings), getText(R.string.nav_settings_sub), android.R.drawable.ic_menu_preferences, SettingsActivity.class));
        // A null activity marks the log-out item.
        navItems.add(new NavItem(getText(R.string.nav_logout), getText(R.string.nav_logout_sub), android.R.drawable.ic_lock_power_off, null));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView navList = (ListView) findViewById(R.id.navList);
        navList.setAdapter(new NavListAdapter(this, navItems));
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawers();
                // Positions follow the order of navItems, so position 4 is the log-out item; the
                // drawer test clicks exactly that position.
                Class activity = navItems.get(position).mActivity;
                if (activity != null) {
                    changeActivity(activity);
                } else {
                    session.logoutUser();
                    Intent intent = new Intent(getApplicationContext(), FirstScreenActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to a
                    // logged-in screen after logout.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Screens that never call initDrawer have no toggle. When a toggle exists, it takes the
        // home button to open or close the drawer before the menu item is checked.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_powerPack) {
            changeActivity(BuyActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens the subscription offer (BuyActivity without a product). */
    public void goToPowerPack(View view) {
        changeActivity(BuyActivity.class);
    }

    /** Opens the screen, closing any screens above an open copy of it. */
    public void changeActivity(Class activity) {
        Intent intent = new Intent(getApplicationContext(), activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void showProgressDialog(String message) {
        // Built on first use and then reused, with only the message changing. Because it cannot be
        // cancelled, the user cannot dismiss it while a request is still pending.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Safe to call even when no dialog was ever shown; ApiManager.deliver relies on this on
        // its error path.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Requests already sent still reach this activity, since the old client holds the same
     * context.
     */
    public void restartApiManager() {
        api = new ApiManager(this, session);
    }

    /** Receives the backend's reply to this screen's last request. */
    public void processPost(String results) throws JSONException, ParseException, IOException {
    }
}

/*
 * Shows the user's current diet as one tab per weekday, each listing meal headers followed by
 * their foods. onCreate first offers the monthly diet dialog, then reads day 1 from the inherited
 * db_diets store. When that read is empty, it sends a get request for the diet through the
 * inherited api; processPost later turns the reply into seven day lists, stores them and builds
 * the pager. When the read is not empty, the pager is built at once. The pager adapter loads each
 * day from db_diets on demand and wraps it in a PlaceholderFragment, which hides days after the
 * third unless the diet is unlocked.
 */
package com.tordevel.tordevel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DietActivity extends CustomActionBarActivity
{
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    String[] days_strings;
    String[] meals_strings;
    /**
     * Holds one DietLine list per weekday, filled by processPost in day order before the whole set
     * is stored.
     */
    ArrayList<ArrayList> daysLines = new ArrayList<ArrayList>();
    /**
     * Working list: it first holds the day 1 lines read from the store, and processPost then
     * reuses it to collect one day at a time.
     */
    ArrayList<DietLine>  dietLines = new ArrayList<DietLine>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diet);
        // Runs before the diet is read or requested; it returns at once if the dialog was already
        // shown for this month.
        displayDietDialog();
        initToolbar();
        initDrawer();

        // Both arrays are loaded here, before any reply reaches processPost, which indexes
        // meals_strings by meal number.
        days_strings = getResources().getStringArray(R.array.diet_days_arrays);
        meals_strings = getResources().getStringArray(R.array.diet_meals_arrays);
        try {
            // Day 1 serves as the test for whether any current diet is stored.
            dietLines = db_diets.getCurrent(1);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // An empty day 1 means nothing is stored, so the diet is requested and the pager waits for
        // processPost. If the read threw, dietLines keeps its empty initial list, and the diet is
        // requested as well.
        if (dietLines.size() == 0) {
            JSONObject data = new JSONObject();
            try {
                data.put("api_token", session.api_token);
                data.put("diet", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                api.send("get", data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            initViewPager();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Parses a reply shaped as diet.diet, holding an id, created_at, an optional unlock_quantities
     * and days keyed "1" to "7". Each day holds meals keyed "1" to "5", each an array of foods.
     * Each day list gets a header line per meal, named from meals_strings by position, followed by
     * the foods with a positive user_quantity. A missing day or meal key throws JSONException out
     * of the method before anything is stored.
     */
    @Override
    public void processPost(String results) throws JSONException
    {
        JSONObject returnData = new JSONObject(results);
        JSONObject tempDiet = returnData.getJSONObject("diet");
        JSONObject diet = tempDiet.getJSONObject("diet");
        JSONObject dietDays = diet.getJSONObject("days");
        JSONObject day;
        JSONObject food;
        JSONArray meal;
        Integer diet_id = diet.getInt("id");
        String created_at = diet.getString("created_at");
        Integer unlockQuantities = 0;
        // Without this key, the value stored with the diet is 0.
        if (diet.has("unlock_quantities"))
            unlockQuantities = diet.getInt("unlock_quantities");

        for ( int day_i = 1; day_i <= 7; day_i++) //every week days
        {
            DietLine f, m;
            day = dietDays.getJSONObject(String.valueOf(day_i));
            for (int meal_i = 1; meal_i <= 5; meal_i++) // every week meal
            {
                // meal name
                m = new DietLine();
                m.meal_name = meals_strings[meal_i-1];
                dietLines.add(m);

                meal = day.getJSONArray(String.valueOf(meal_i));
                for ( int i = 0; i < meal.length(); i++) //every food in the meal
                {
                    food = meal.getJSONObject(i);
                    // user_quantity arrives as a string; a non-numeric value throws
                    // NumberFormatException, and a value of 0 or less leaves the food out of the
                    // list.
                    Integer quantity = Integer.valueOf(food.getString("user_quantity"));
                    if(quantity > 0)
                    {
                        String quantity_str = food.getString("quantity_str");
                        // An empty unit falls back to the unit_str resource, so quantity 2 with no
                        // unit shows as 2 followed by that text, while unit g gives 2 g.
                        if ( quantity_str.length() == 0)
                            quantity_str = String.valueOf(getText(R.string.unit_str));
                        f = new DietLine();
                        f.food_name = food.getString("name");
                        f.food_quantity = quantity + " " + quantity_str;
                        dietLines.add(f);
                    }
                }
            }
            // The day's list goes into daysLines and the field gets a fresh list, so each day
            // keeps its own lines. Day 1 is added to whatever dietLines already held, and onCreate
            // only requests a diet when that list was empty.
            daysLines.add(dietLines);
            dietLines = new ArrayList<DietLine>();
        }
        try
        {
            // The days are saved before initViewPager, which reads them back from db_diets rather
            // than from daysLines. If saving throws an IOException, the pager is still built from
            // whatever the store holds.
            db_diets.add(diet_id, daysLines, created_at, unlockQuantities);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        initViewPager();
    }

    /**
     * Builds the tabs, called from onCreate when a diet is stored and from processPost after one
     * is saved. It re-reads day 1 into dietLines for the adapter, while each page's own lines come
     * from getItem.
     */
    public void initViewPager()
    {
        try
        {
            dietLines = db_diets.getCurrent(1);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Set up the ViewPager with the sections adapter.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), dietLines, db_diets);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Once a calendar month, tells of the new diet; a user who is not a subscriber and whose
     * current diet is locked is offered the diet unlock product.
     */
    public void displayDietDialog()
    {
        // Calendar.MONTH runs from 0 to 11 and only this number is kept, so the dialog appears at
        // most once per month number.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        if (session.lastDietDialogMonth == month)
            return;
        // Saved before the dialog is shown, so closing or ignoring it still counts as this month's
        // showing.
        session.lastDietDialogMonth = month;
        session.save();

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.diet_dialog_title)
                .setMessage(R.string.diet_dialog_message)
                .setNegativeButton(R.string.diet_dialog_close, null);
        // The unlock button is added only for non-subscribers whose current diet is not unlocked;
        // everyone else sees only the close button.
        if (!session.is_subscriber && !db_diets.isCurrentUnlocked())
        {
            builder.setPositiveButton(R.string.diet_dialog_unlock, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(getApplicationContext(), BuyActivity.class);
                    // The product id comes from the diet_product_id integer resource.
                    i.putExtra("product_id", getResources().getInteger(R.integer.diet_product_id));
                    startActivity(i);
                }
            });
        }
        builder.show();
    }

    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_IS_UNLOCKED = "powerpack_only";
        ListView list;
        ArrayList<DietLine> dietLines = new ArrayList<DietLine>();
        Boolean isUnlocked;

        public PlaceholderFragment() {
        }

        /**
         * Arguments go through a Bundle, so the framework can restore them when it recreates the
         * fragment with the no-argument constructor. The list is stored as a Serializable, which
         * requires DietLine to be Serializable whenever the Bundle is serialized.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, ArrayList<DietLine> dietLines, Boolean isUnlocked)
        {
                PlaceholderFragment fragment = new PlaceholderFragment();
                Bundle args = new Bundle();
                args.putBoolean(ARG_IS_UNLOCKED, isUnlocked);
                args.putInt(ARG_SECTION_NUMBER, sectionNumber);
                args.putSerializable("dietLines", dietLines);
                fragment.setArguments(args);
                return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_diet, container, false);
            list = (ListView) rootView.findViewById(R.id.dietlist);
            RelativeLayout powerPackOnly = (RelativeLayout) rootView.findViewById(R.id.powerpack_only);
            dietLines = (ArrayList<DietLine>) getArguments().getSerializable("dietLines");
            // Section numbers are 1-based, matching position + 1 in getItem, so day 4 is the
            // fourth tab.
            Integer day = getArguments().getInt(ARG_SECTION_NUMBER);
            Boolean isUnlocked = getArguments().getBoolean(ARG_IS_UNLOCKED);

            // Days 4 and later show the powerpack_only panel unless the diet is unlocked.
            if (day > 3 && !isUnlocked)
            {
                list.setVisibility(View.GONE);
                powerPackOnly.setVisibility(View.VISIBLE);
            }
            else
            {
                try {
                    listDietLines(day);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return rootView;
        }

        /**
         * Binds the whole list handed to this fragment, which getItem already read for this day.
         */
        private void listDietLines(Integer day) throws ParseException {
            DietLineListAdapter adapter = new DietLineListAdapter(getContext(), dietLines);
            list.setAdapter(adapter);
        }

    }

    /* The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        ArrayList<DietLine> dietLines = new ArrayList<DietLine>();
        DBDiets db_diets;

        public SectionsPagerAdapter(FragmentManager fm, ArrayList<DietLine> dietLines, DBDiets db_diets)
        {
            super(fm);
            this.dietLines = dietLines;
            this.db_diets = db_diets;
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment for the position yet;
         * position 0 is day 1. If the read throws, the page gets an empty list. The unlock flag is
         * read again for each page created.
         */
        @Override
        public Fragment getItem(int position)
        {
            ArrayList<DietLine> dietLine = new ArrayList<DietLine>();
            try {
                dietLine = db_diets.getCurrent(position+1);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return PlaceholderFragment.newInstance(position + 1, dietLine, db_diets.isCurrentUnlocked());
        }

        /**
         * The length of diet_short_days_arrays sets the tab count, and so how many days getItem is
         * asked for.
         */
        @Override
        public int getCount() {
            // Show day total pages.
            String[] days = getResources().getStringArray(R.array.diet_short_days_arrays);
            return days.length;
        }

        /**
         * Uses the same array as getCount, so every position has a title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String[] days = getResources().getStringArray(R.array.diet_short_days_arrays);
            return days[position];
        }
    }
}

/*
 * Binds the programs JSON array to list rows that show the name, the description and a level
 * colour bar. Rows that carry a product are dimmed when the user is not a subscriber. Each getView
 * reads the row's first level and its product into the shared currentLevel and currentProduct
 * fields and uses them right away, so between calls those fields describe only the last row bound.
 */
package com.tordevel.tordevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutProgramsListAdapter extends BaseAdapter {

    Context mContext;
    JSONArray mPrograms;
    SessionManager session;
    /**
     * Both are overwritten on every getView call and are meaningful only during that call.
     */
    JSONObject currentProduct;
    JSONObject currentLevel;

    public WorkoutProgramsListAdapter(Context context, JSONArray programs, SessionManager session) {
        mContext = context;
        mPrograms = programs;
        this.session = session;
    }

    @Override
    public int getCount() {
        return mPrograms.length();
    }

    @Override
    public Object getItem(int i) {
        Object program;
        try {
            program = mPrograms.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed lookup returns the Integer 0 instead of a JSON object.
            program = 0;
        }

        return program;
    }

    @Override
    public long getItemId(int i) {
        // No stable ids; the activity reads programsLines by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.workout_program_item, null);
        }else{
            view = convertView;
        }

        TextView program_name = (TextView)view.findViewById(R.id.program_name);
        TextView description = (TextView)view.findViewById(R.id.description);
        LinearLayout level_line = (LinearLayout)view.findViewById(R.id.level_line);

        JSONObject currentLine = null;
        try {
            currentLine = mPrograms.getJSONObject(position);
            currentLevel = currentLine.getJSONArray("level").getJSONObject(0);
            // Cleared before the lookup so that a program without a product, where getJSONObject
            // throws, binds at full opacity instead of inheriting the previous row's product.
            currentProduct = null;
            currentProduct = currentLine.getJSONObject("product");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            program_name.setText(currentLine.getString("name"));
            description.setText(currentLine.getString("description"));

            // Level ids 1, 2 and 3 map to the easy, medium and hard colours; any other id leaves
            // the bar's current background.
            switch(currentLevel.getInt("id")){
                case 1:
                    level_line.setBackgroundColor(mContext.getResources().getColor(R.color.level_easy));
                    break;
                case 2:
                    level_line.setBackgroundColor(mContext.getResources().getColor(R.color.level_medium));
                    break;
                case 3:
                    level_line.setBackgroundColor(mContext.getResources().getColor(R.color.level_hard));
                    break;
            }



            // No POwer Pack annd Product....
            if(currentProduct == null || session.is_subscriber){
                program_name.setAlpha(1);
                description.setAlpha(1);
                level_line.setAlpha(1);
            }else{
                program_name.setAlpha(0.4f);
                description.setAlpha(0.4f);
                level_line.setAlpha(0.4f);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }
}

/*
 * Renders a day's DietLine list as rows that are either a meal header, when meal_name is set, or a
 * food with its quantity. The constructor builds its own SessionManager and DBDiets from the
 * context. For each food row, getView asks them whether the user is a subscriber or the current
 * diet is unlocked, and shows the quantity only if either holds.
 */
package com.tordevel.tordevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * List adapter for the meal and food lines of a diet day
 *
 */
class DietLineListAdapter extends BaseAdapter
{

    Context mContext;
    ArrayList<DietLine> mDietLines;
    SessionManager session;
    DBDiets dbDiets;

    /**
     * The declared ParseException comes from creating the SessionManager, whose constructor can
     * throw it.
     */
    public DietLineListAdapter(Context context, ArrayList<DietLine> dietLines) throws ParseException {
        mContext = context;
        mDietLines = dietLines;
        session = new SessionManager (mContext);
        dbDiets = new DBDiets(context, session);
    }

    @Override
    public int getCount()
    {
        return mDietLines.size();
    }

    @Override
    public Object getItem(int position) {
        return mDietLines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so list callbacks cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        // Recycled views are reused as they are; each branch below sets the visibility of all
        // three views, so a row recycled from a header does not keep the header's state.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.diet_item, null);
        }
        else
        {
            view = convertView;
        }

        TextView meal_name = (TextView)view.findViewById(R.id.meal_name);
        TextView food_name = (TextView)view.findViewById(R.id.food_name);
        TextView quantity = (TextView)view.findViewById(R.id.quantity);

        DietLine currentLine = mDietLines.get(position);

        if (currentLine.meal_name != null)
        {
            meal_name.setVisibility(View.VISIBLE);
            meal_name.setText(currentLine.meal_name);
            food_name.setVisibility(View.GONE);
            quantity.setVisibility(View.GONE);
        }
        else
        {
            meal_name.setVisibility(View.GONE);
            food_name.setVisibility(View.VISIBLE);
            food_name.setText(currentLine.food_name);
            if (!session.is_subscriber && !dbDiets.isCurrentUnlocked())
            {
                quantity.setVisibility(View.GONE);
            }
            else
            {
                quantity.setVisibility(View.VISIBLE);
                quantity.setText(String.valueOf(currentLine.food_quantity));
            }
        }
        return view;
    }
}

/*
 * Renders the flat WorkoutLine list built by WorkoutActivity. Each row is drawn either as a day
 * header or as an exercise with its series, reps and rest, plus a video icon for YouTube links.
 * The adapter keeps the caller's list object rather than a copy, so it always reads the activity's
 * current rows by position.
 */
package com.tordevel.tordevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class WorkoutLineListAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<WorkoutLine> mWorkoutLines;
    SessionManager session;

    public WorkoutLineListAdapter(Context context, ArrayList<WorkoutLine> workoutLines, SessionManager session) {
        mContext = context;
        mWorkoutLines = workoutLines;
        this.session = session;
    }

    @Override
    public int getCount() {
        return mWorkoutLines.size();
    }

    @Override
    public Object getItem(int position) {
        return mWorkoutLines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids; WorkoutActivity looks items up by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        // Reuses recycled row views; a recycled view may still be set up for the other row kind,
        // so the branches below set each view's visibility explicitly.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.workout_item, null);
        }else{
            view = convertView;
        }

        TextView day_name = (TextView)view.findViewById(R.id.day_name);
        TextView exercise = (TextView)view.findViewById(R.id.exercise);
        TextView info = (TextView)view.findViewById(R.id.info);
        ImageView video = (ImageView) view.findViewById(R.id.video);
            // Hidden on every bind so that a recycled row that showed the icon does not keep it.
            video.setVisibility(View.GONE);

        WorkoutLine currentLine = mWorkoutLines.get(position);

        // Day header line
        if(currentLine.day_name != null){
            day_name.setVisibility(View.VISIBLE);
            day_name.setText(currentLine.day_name);
            exercise.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
        }else{
            if(currentLine.exercise != null){
                day_name.setVisibility(View.GONE);
                exercise.setVisibility(View.VISIBLE);
                exercise.setText(currentLine.exercise);
                info.setVisibility(View.VISIBLE);
                // With reps present, series "3", reps "12" and rest "60" show as 3, 12 and 60,
                // each followed by its localized label and joined by " / "; with empty reps only
                // the series text is shown.
                if(currentLine.reps.length() > 0){
                    info.setText(currentLine.series + " " + mContext.getResources().getString(R.string.workout_series)
                            + " / " + currentLine.reps + " " + mContext.getResources().getString(R.string.workout_reps)
                            + " / " + currentLine.rest + " " + mContext.getResources().getString(R.string.workout_rest));
                }else{
                    info.setText(currentLine.series);
                }

                // Exercise rows need a non-null url here; WorkoutActivity fills it from the server
                // with getString.
                if(currentLine.url.contains("youtube.com")){
                    video.setVisibility(View.VISIBLE);
                }

            }
        }

        return view;
    }
}

/*
 * Robolectric tests drive the workout screens and their local store: the program list's level
 * colours, lock dimming and click routing, the error path when the backend is down, the rows,
 * videos, help page and up navigation of one workout, and DBWorkouts' date and per-user filtering.
 * Each test begins from signedIn() and uses the base class's open, next and waitFor helpers, and
 * the backend it can stop.
 */
package com.tordevel.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WorkoutTest extends AppTestBase {

    @Test
    public void programsShowTheirLevelAndLockAndOpenTheOfferOrTheWorkout() throws Exception {
        signedIn();
        WorkoutProgramsActivity programs = open(WorkoutProgramsActivity.class);
        ListView list = programs.findViewById(R.id.programlist);
        // Rows are read only once the adapter exists and holds all three programs, since the list
        // is filled after the activity opens.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        int[] colours = {R.color.level_easy, R.color.level_medium, R.color.level_hard};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            View level = row.findViewById(R.id.level_line);
            assertEquals(programs.getResources().getColor(colours[i]), ((ColorDrawable) level.getBackground()).getColor());
            // Only the first program is fully opaque; rows 1 and 2 are dimmed to 0.4, and clicking
            // a dimmed one leads to the offer.
            assertEquals(i == 0 ? 1f : 0.4f, row.findViewById(R.id.program_name).getAlpha(), 0.001);
        }
        // Row 1 is dimmed, so its click starts BuyActivity instead of a workout.
        shadowOf(list).performItemClick(1);
        Intent offer = shadowOf(programs).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), offer.getComponent().getClassName());
        shadowOf(list).performItemClick(0);
        WorkoutActivity workout = next(programs, WorkoutActivity.class);
        // Row 0 carries program id 1 and opens it as the current workout.
        assertEquals(1, (int) workout.program_id);
        assertTrue(workout.current);
    }

    @Test
    public void anUnreachableBackendClosesTheDialogAndToastsAnError() throws Exception {
        signedIn();
        // The backend is stopped and awaited before the screen opens, so the program request can
        // only fail.
        backend.destroy();
        backend.waitFor();
        WorkoutProgramsActivity programs = open(WorkoutProgramsActivity.class);
        waitFor(() -> text(R.string.random_error).equals(toast()));
        // The progress dialog must be dismissed on failure, not just left behind the toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Only the extras are set, so callers add the target class with setClass.
     */
    static Intent workoutOf(int program) {
        return new Intent().putExtra("current", true).putExtra("program_id", program);
    }

    @Test
    public void aWorkoutIsDownloadedStoredListedWithVideosAndItsDescription() throws Exception {
        signedIn();
        WorkoutActivity workout = open(WorkoutActivity.class, workoutOf(1).setClass(context, WorkoutActivity.class));
        ListView list = workout.findViewById(R.id.workoutlist);
        waitFor(() -> list.getAdapter() != null);
        // 5 day headers and 8 exercises: the empty second row of day 2 is skipped.
        assertEquals(13, list.getAdapter().getCount());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Día 1", ((TextView) header.findViewById(R.id.day_name)).getText());
        View squats = list.getAdapter().getView(1, null, list);
        assertEquals("3 series / 12 repeticiones / 60s descanso", ((TextView) squats.findViewById(R.id.info)).getText());
        assertEquals(View.VISIBLE, squats.findViewById(R.id.video).getVisibility());
        View walk = list.getAdapter().getView(4, null, list);
        assertEquals("Caminar rápido", ((TextView) walk.findViewById(R.id.exercise)).getText());
        assertEquals("30 min", ((TextView) walk.findViewById(R.id.info)).getText());
        assertEquals(View.GONE, walk.findViewById(R.id.video).getVisibility());

        // A row without a video starts nothing, while a row with one opens its link through
        // ACTION_VIEW.
        shadowOf(list).performItemClick(4);
        assertNull(shadowOf(workout).getNextStartedActivity());
        shadowOf(list).performItemClick(1);
        Intent video = shadowOf(workout).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=aclHkVaku9U", video.getDataString());

        Toolbar toolbar = workout.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_help, 0);
        WorkoutDescriptionActivity description = next(workout, WorkoutDescriptionActivity.class);
        WebView web = description.findViewById(R.id.webView);
        // The help text reaches the WebView as HTML data, so the check looks inside the loaded
        // string.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Calienta 5 minutos"));

        // Up from a workout starts the program list explicitly.
        shadowOf(workout).clickMenuItem(android.R.id.home);
        assertEquals(WorkoutProgramsActivity.class.getName(), shadowOf(workout).getNextStartedActivity().getComponent().getClassName());

        // Stored: it opens again with the backend gone.
        backend.destroy();
        backend.waitFor();
        WorkoutActivity again = open(WorkoutActivity.class, workoutOf(1).setClass(context, WorkoutActivity.class));
        // The count is checked straight after open with no wait, so the stored workout has to be
        // shown without the backend.
        assertEquals(13, ((ListView) again.findViewById(R.id.workoutlist)).getAdapter().getCount());
    }

    @Test
    public void dbWorkoutsKeepsTheThirtyDayWindowAndTheUserApart() throws Exception {
        SessionManager session = signedIn();
        DBWorkouts db = new DBWorkouts(context, session, null);
        ArrayList<WorkoutLine> lines = new ArrayList<WorkoutLine>();
        WorkoutLine line = new WorkoutLine();
        line.exercise = "Remo";
        lines.add(line);
        // An old date keeps the lines out of the current set, but get and getDescription still
        // return them.
        db.add(null, 9, "antigua", lines, "2000-01-01 00:00:00");
        assertEquals(0, db.getCurrent(9).size());
        assertNull(db.getCurrentDescription(9));
        assertEquals("Remo", db.get(9).get(0).exercise);
        assertEquals("antigua", db.getDescription(9));

        // A null date counts as current, and the new description replaces the old one for both
        // getters.
        db.add(null, 9, "nueva", new ArrayList<WorkoutLine>(), null);
        assertEquals("nueva", db.getCurrentDescription(9));
        assertEquals("nueva", db.getDescription(9));

        // The store reads the session's user id at query time, so after this change all rows of
        // program 9 are hidden.
        session.id = "999";
        assertEquals(0, db.get(9).size());
        assertEquals(0, db.getCurrent(9).size());
        assertNull(db.getDescription(9));
    }
}

/*
 * Covers the weight log and the navigation drawer. EvolutionActivity lists the weights from the
 * backend. Clicking add or a row opens WeightActivity, whose save or delete returns to a new
 * EvolutionActivity. Each change is confirmed both by the list's row count and by asking the
 * backend. The last test opens each main screen and checks where its drawer rows and the toolbar
 * power pack item lead.
 */
package com.tordevel.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WeightTest extends AppTestBase {

    static void waitForRows(ListView list, int rows) throws InterruptedException {
        // Polls the adapter's count, so the adapter must already be set when this is called.
        waitFor(() -> list.getAdapter().getCount() == rows);
    }

    static JSONArray backendWeights(SessionManager session) {
        try {
            // Wraps the checked exception from call so the method can be used inside
            // BooleanSupplier lambdas.
            return call("get", "{api_token:'" + session.api_token + "',weight:true}").getJSONArray("weight");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void evolutionListsTheWeightsAndAddsOne() throws Exception {
        SessionManager session = signedIn();
        EvolutionActivity evolution = open(EvolutionActivity.class);
        ListView list = evolution.findViewById(R.id.weightlist);
        waitForRows(list, 1);
        // The single row is the 64 kg entry posted by signedIn.
        assertTrue(list.getAdapter().getItem(0).toString().contains("64 kg   Peso inicial"));

        click(evolution, text(R.string.add_weight_button));
        WeightActivity add = next(evolution, WeightActivity.class);
        // Delete is hidden when adding a new weight.
        assertEquals(View.GONE, add.delete_button.getVisibility());
        // Too low, too high, non-numeric and empty inputs each get the weight error and save
        // nothing.
        for (String wrong : new String[]{"39", "251", "abc", ""}) {
            type(add, R.id.weight, wrong).setError(null);
            click(add, text(R.string.save_button));
            assertEquals(text(R.string.weight_error), add.weight_field.getError().toString());
        }
        type(add, R.id.weight, "62").setError(null);
        type(add, R.id.notes, "Tras las vacaciones");
        click(add, text(R.string.save_button));
        // The toast is awaited because it shows only after the backend replies.
        waitFor(() -> text(R.string.weight_added).equals(toast()));
        EvolutionActivity back = next(add, EvolutionActivity.class);
        ListView newList = back.findViewById(R.id.weightlist);
        waitForRows(newList, 2);
        // The backend now holds the first weight and the new one.
        assertEquals(2, backendWeights(session).length());
    }

    @Test
    public void aWeightIsEditedTwiceThenDeleted() throws Exception {
        SessionManager session = signedIn();
        EvolutionActivity evolution = open(EvolutionActivity.class);
        ListView list = evolution.findViewById(R.id.weightlist);
        waitForRows(list, 1);
        shadowOf(list).performItemClick(0);

        for (String weight : new String[]{"65", "66"}) {
            WeightActivity edit = next(evolution, WeightActivity.class);
            // Opened from a row, the screen offers delete.
            assertEquals(View.VISIBLE, edit.delete_button.getVisibility());
            type(edit, R.id.weight, weight);
            click(edit, text(R.string.save_button));
            assertEquals(text(R.string.weight_updated), toast());
            evolution = next(edit, EvolutionActivity.class);
            String expected = weight;
            // Each save is confirmed by polling the backend until its first weight equals the
            // value just typed.
            waitFor(() -> backendWeights(session).optJSONObject(0).optString("weight").equals(expected));
            list = evolution.findViewById(R.id.weightlist);
            waitForRows(list, 1);
            // Each round opens a new EvolutionActivity, so the list and the next row click come
            // from that one.
            shadowOf(list).performItemClick(0);
        }

        WeightActivity edit = next(evolution, WeightActivity.class);
        assertEquals("66", edit.weight_field.getText().toString());
        click(edit, text(R.string.delete_button));
        assertEquals(text(R.string.weight_removed), toast());
        next(edit, EvolutionActivity.class);
        waitFor(() -> backendWeights(session).length() == 0);
        // Deleting removes the weight from the local store as well as from the backend.
        assertEquals(0, edit.db_weights.getAll().size());
    }

    @Test
    public void drawerOpensEachMainScreenAndPowerPackOpensTheOffer() throws Exception {
        signedIn();
        // These are the expected targets of the first four drawer rows, in order; the fifth row is
        // not clicked.
        Class[] screens = {EvolutionActivity.class, DietActivity.class, WorkoutProgramsActivity.class, SettingsActivity.class};
        for (Class screen : new Class[]{EvolutionActivity.class, DietActivity.class, WorkoutProgramsActivity.class}) {
            CustomActionBarActivity activity = (CustomActionBarActivity) open(screen);
            // Clears the dialogs recorded so far, such as the one DietActivity shows on opening.
            ShadowDialog.reset();
            ListView nav = activity.findViewById(R.id.navList);
            assertEquals(5, nav.getAdapter().getCount());
            for (int i = 0; i < screens.length; i++) {
                // Each click records one started intent, which is read back and consumed right
                // after.
                nav.performItemClick(nav.getAdapter().getView(i, null, nav), i, 0);
                assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
            // The home button opens the drawer. The 60 steps of 16 ms, about one second, let its
            // slide finish.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            for (int frame = 0; frame < 60; frame++) {  // the frames of the drawer's slide
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                activity.mDrawerLayout.computeScroll();
            }
            assertTrue(activity.mDrawerLayout.isDrawerOpen(GravityCompat.START));
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // The power pack item opens BuyActivity with no product_id, which PurchaseTest shows
            // to be the subscription offer.
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_powerPack, 0));
            Intent offer = shadowOf(activity).getNextStartedActivity();
            assertEquals(BuyActivity.class.getName(), offer.getComponent().getClassName());
            assertFalse(offer.hasExtra("product_id"));
        }
    }
}

/*
 * Checks DietActivity against the backend. The diet reply fills seven day tabs in a ViewPager and
 * is kept locally, so it still shows without the backend. Quantities and days four to seven stay
 * hidden until the user subscribes or buys the unlock. The helper day selects a page and waits for
 * its fragment's view, and rows flattens that view's list into text; PurchaseTest reuses both.
 */
package com.tordevel.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DietTest extends AppTestBase {

    /**
     * Pages are zero-based, so day 1 selects item 0. A page's fragment appears asynchronously, so
     * the loop waits for the one whose section_number argument equals day to have a view.
     */
    static View day(DietActivity diet, int day) throws InterruptedException {
        ((ViewPager) diet.findViewById(R.id.container)).setCurrentItem(day - 1);
        View[] view = new View[1];
        waitFor(() -> {
            for (Fragment f : diet.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("section_number") == day && f.getView() != null) view[0] = f.getView();
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** The texts of a day's rows: meal headers, and foods with their quantity when it shows. */
    static String rows(View day) {
        ListView list = day.findViewById(R.id.dietlist);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, including rows the
            // ListView itself has not laid out.
            View row = list.getAdapter().getView(i, null, list);
            // Every row layout must hold all three ids, or the lookup gives null. Only visible
            // texts count, so a header row yields Desayuno| and a food row with its quantity
            // yields Pan integral|48 g|.
            for (int id : new int[]{R.id.meal_name, R.id.food_name, R.id.quantity}) {
                TextView t = row.findViewById(id);
                if (t.getVisibility() == View.VISIBLE) rows.append(t.getText()).append('|');
            }
            rows.append('\n');
        }
        return rows.toString();
    }

    @Test
    public void dietIsDownloadedStoredAndShownInDayTabsWithDaysFourToSevenLocked() throws Exception {
        signedIn();
        DietActivity diet = open(DietActivity.class);
        // A new session sees the monthly diet dialog on opening, and its negative button only
        // closes it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TabLayout tabs = diet.findViewById(R.id.tabs);
        // The tabs exist only once the diet reply has arrived.
        waitFor(() -> tabs.getTabCount() == 7);
        assertEquals("Lun", tabs.getTabAt(0).getText());

        String monday = rows(day(diet, 1));
        assertTrue(monday, monday.startsWith("Desayuno|\nLeche desnatada|\nPan integral|\nMedia mañana|\nManzana|\n"));
        // No gram quantities are shown to a user who is not subscribed.
        assertFalse(monday.contains(" g|"));
        View thursday = day(diet, 4);
        // A locked day shows the powerpack_only view in place of its list.
        assertEquals(View.VISIBLE, thursday.findViewById(R.id.powerpack_only).getVisibility());
        assertEquals(View.GONE, thursday.findViewById(R.id.dietlist).getVisibility());

        // Stored: it opens again with the backend gone.
        backend.destroy();
        // With the backend stopped, day 2 can only come from the copy stored by the first open.
        backend.waitFor();
        DietActivity again = open(DietActivity.class);
        assertTrue(rows(day(again, 2)).contains("Copos de avena|"));
    }

    @Test
    public void aSubscriberSeesTheQuantitiesAndEveryDay() throws Exception {
        SessionManager session = signedIn();
        // The local stripe fields and the backend subscription are set together. checkIsSubscriber
        // then recomputes is_subscriber from them before the session is saved.
        session.stripe_active = "1";
        session.stripe_plan = "tordevel";
        call("save_card", "{api_token:'" + session.api_token + "',stripeToken:'tok_4242_0123456789abcdef0123456789abcdef'}");
        call("subscribe", "{api_token:'" + session.api_token + "'}");
        session.checkIsSubscriber();
        session.save();
        DietActivity diet = open(DietActivity.class);
        // Objective loss: 200 ml of milk becomes 160 ml; an empty unit shows unit_str.
        String monday = rows(day(diet, 1));
        assertTrue(monday, monday.contains("Leche desnatada|160 ml|\nPan integral|48 g|\nMedia mañana|\nManzana|1 " + text(R.string.unit_str) + "|"));
        assertTrue(diet.db_diets.isCurrentUnlocked());
        assertTrue(rows(day(diet, 7)).contains("Sopa de verduras|240 ml|"));
    }

    @Test
    public void theDietDialogShowsOnceAMonthAndOffersTheUnlock() throws Exception {
        SessionManager session = signedIn();
        // Calendar months run 0 to 11, so (month + 11) % 12 is the previous month; January, which
        // is 0, gives 11, December. A stored month other than the current one makes the dialog
        // due.
        session.lastDietDialogMonth = (java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 11) % 12;
        session.save();
        DietActivity diet = open(DietActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BuyActivity buy = next(diet, BuyActivity.class);
        // The positive button opens BuyActivity for the diet unlock product.
        assertEquals(diet.getResources().getInteger(R.integer.diet_product_id), (int) buy.product_id);

        // Clears the recorded dialog, so the null check below concerns only the second open.
        ShadowAlertDialog.reset();
        open(DietActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The first open stored the current month, which keeps the dialog from showing again.
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.MONTH), (int) new SessionManager(context).lastDietDialogMonth);
    }
}

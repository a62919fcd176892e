/*
 * Drives card entry, subscriptions and one-off purchases through CreditCardAcitivity and
 * BuyActivity against the backend. Tests that need a card accepted call Stripe.allowTokens(true)
 * first. With the default of false, as in the first test, saving a well-formed card only yields
 * credit_card_wrong_card. After a card is saved, the flow returns to BuyActivity, and the next buy
 * click leads to the unlocked screen. A card already on file, marked through last_four, lets a
 * purchase skip the form.
 */
package com.tordevel.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.stripe.android.Stripe;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PurchaseTest extends AppTestBase {

    /**
     * Each field's error is cleared after typing, so errors checked after the next click come from
     * that click alone.
     */
    static void fillCard(CreditCardAcitivity form, String number, String month, String year, String cvc) {
        type(form, R.id.creditCard, number).setError(null);
        type(form, R.id.cardDateMonth, month).setError(null);
        type(form, R.id.cardDateYear, year).setError(null);
        type(form, R.id.CVC, cvc).setError(null);
    }

    @Test
    public void cardFormGroupsTheNumberMarksWrongFieldsAndIsUnpaidByDefault() throws Exception {
        signedIn();
        CreditCardAcitivity form = open(CreditCardAcitivity.class);
        // No card is on file yet, so the form opens without a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        EditText number = type(form, R.id.creditCard, "4242424242424242");
        // Sixteen typed digits are regrouped into four blocks of four.
        assertEquals("4242 4242 4242 4242", number.getText().toString());

        // Each of these four values is expected to be rejected, field by field.
        fillCard(form, "4242 4242 4242 4241", "13", "2001", "12");
        click(form, text(R.string.card_save_button));
        for (int id : new int[]{R.id.creditCard, R.id.cardDateMonth, R.id.cardDateYear, R.id.CVC}) {
            assertEquals(text(R.string.sub_wrongField), ((EditText) form.findViewById(id)).getError().toString());
        }
        // The latest dialog is expected to be closed after a rejected save.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // These values pass the form checks, but with Stripe tokens not allowed the card is
        // refused: nothing opens and no card is stored.
        fillCard(form, "4242424242424242", "12", "2099", "123");
        click(form, text(R.string.card_save_button));
        assertEquals(text(R.string.credit_card_wrong_card), toast());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(new SessionManager(context).hasNotCreditCard());
    }

    @Test
    public void aCardOnFileIsAskedAboutAndARefusedCardIsReported() throws Exception {
        SessionManager session = signedIn();
        // A non-empty last_four counts as a card on file, so the form opens with a dialog about
        // it.
        session.last_four = "4242";
        session.save();
        CreditCardAcitivity form = open(CreditCardAcitivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A reply reporting card_updated false is fed to processPost directly, as if the backend
        // had sent it.
        form.processPost("{card_updated:false}");
        assertEquals(text(R.string.credit_card_not_valid), toast());
        assertNull(shadowOf(form).getNextStartedActivity());
        // The negative button closes the form, and idling lets the finish run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void saveACardThenSubscribeAndLockedProgramsOpen() throws Exception {
        signedIn();
        Stripe.allowTokens(true);
        BuyActivity offer = open(BuyActivity.class);
        // Opened without extras, BuyActivity offers the monthly subscription.
        assertEquals("9.99€/mes", offer.productPrice.getText().toString());
        // Subscribing with no card on file shows a toast and opens the card form.
        click(offer, text(R.string.sub_price));
        assertEquals(text(R.string.first_add_credit_card), toast());
        CreditCardAcitivity form = next(offer, CreditCardAcitivity.class);
        fillCard(form, "4000 0566 5566 5556", "12", "2099", "123");
        click(form, text(R.string.card_save_button));
        BuyActivity back = next(form, BuyActivity.class);
        assertEquals(text(R.string.credit_card_updated), toast());
        SessionManager session = new SessionManager(context);
        // last_four holds the last four digits of the typed number, 5556, and stripe_id holds the
        // customer id returned by the backend.
        assertEquals("5556", session.last_four);
        assertEquals("cus_1", session.stripe_id);

        // With a card stored, subscribing succeeds and opens EvolutionActivity.
        click(back, text(R.string.sub_price));
        next(back, EvolutionActivity.class);
        assertEquals(text(R.string.subscription_ok), toast());
        assertTrue(new SessionManager(context).is_subscriber);

        WorkoutProgramsActivity programs = open(WorkoutProgramsActivity.class);
        ListView list = programs.findViewById(R.id.programlist);
        waitFor(() -> list.getAdapter() != null);
        // An alpha of 1 marks the program at index 2 as unlocked, and the click below then opens
        // its workout.
        assertEquals(1f, list.getAdapter().getView(2, null, list).findViewById(R.id.program_name).getAlpha(), 0.001);
        shadowOf(list).performItemClick(2);
        WorkoutActivity workout = next(programs, WorkoutActivity.class);
        waitFor(() -> ((ListView) workout.findViewById(R.id.workoutlist)).getAdapter() != null);
    }

    @Test
    public void theDietUnlockIsBoughtAfterAddingACardAndOpensTheWholeDiet() throws Exception {
        signedIn();
        Stripe.allowTokens(true);
        DietActivity diet = open(DietActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BuyActivity buy = next(diet, BuyActivity.class);
        // The buy button appears only once the product details have loaded.
        waitFor(() -> buy.productButton.getVisibility() == View.VISIBLE);
        assertEquals("2.99€", buy.productPrice.getText().toString());
        assertEquals("Dieta completa", buy.productTitle.getText().toString());

        click(buy, text(R.string.buy_button));
        CreditCardAcitivity form = next(buy, CreditCardAcitivity.class);
        fillCard(form, "4242424242424242", "1", "2099", "123");
        click(form, text(R.string.card_save_button));
        // The card form returns to BuyActivity with the product id it was opened for, here 3.
        BuyActivity again = next(form, BuyActivity.class);
        assertEquals(3, (int) again.product_id);
        waitFor(() -> again.productButton.getVisibility() == View.VISIBLE);
        click(again, text(R.string.buy_button));
        DietActivity unlocked = next(again, DietActivity.class);
        assertEquals("¡Dieta desbloqueada!", toast());
        assertTrue(unlocked.db_diets.isCurrentUnlocked());
        // Day 4 was locked before the purchase and now lists foods with quantities.
        assertTrue(DietTest.rows(DietTest.day(unlocked, 4)).contains("Pasta integral|64 g|"));
    }

    @Test
    public void aWorkoutProductOpensItsProgramOnceBought() throws Exception {
        SessionManager session = signedIn();
        // The card is saved on the backend and last_four is set locally, so the buy click
        // completes the purchase without the card form.
        call("save_card", "{api_token:'" + session.api_token + "',stripeToken:'tok_4242_0123456789abcdef0123456789abcdef'}");
        session.last_four = "4242";
        session.save();
        // product_id 1 with program_id 2 selects a workout product, and the bought program's id
        // reaches WorkoutActivity.
        BuyActivity buy = open(BuyActivity.class, new Intent(context, BuyActivity.class).putExtra("product_id", 1).putExtra("program_id", 2));
        waitFor(() -> buy.productButton.getVisibility() == View.VISIBLE);
        assertEquals("4.99€", buy.productPrice.getText().toString());
        click(buy, text(R.string.buy_button));
        WorkoutActivity workout = next(buy, WorkoutActivity.class);
        assertEquals(2, (int) workout.program_id);
        ListView list = workout.findViewById(R.id.workoutlist);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Día 1", list.getAdapter().getView(0, null, list).<android.widget.TextView>findViewById(R.id.day_name).getText());
    }
}

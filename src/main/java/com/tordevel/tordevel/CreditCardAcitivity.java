/*
 * Collects card details, checks them with the Stripe Card validators and exchanges them for a
 * Stripe token. Only the token id is sent to the server with "save_card". processPost stores the
 * returned last four digits and customer id in the session, then returns to BuyActivity when the
 * screen was reached from a purchase, or opens EvolutionActivity otherwise. On opening, a dialog
 * lets a user who already has a card either stay on the form or leave.
 */
package com.tordevel.tordevel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardAcitivity extends CustomActionBarActivity {

    Card card;
    EditText cardNumber;
    EditText cardExpMonth;
    EditText cardExpYear;
    EditText cardCVC;
    Button button;
    /**
     * product_id stays null when the activity is started without extras, which is why processPost
     * checks it for null before comparing.
     */
    Integer product_id;
    Integer program_id;
    /**
     * Set to true by BuyActivity.checkCard, so that a powerpack purchase with product_id 0 still
     * returns to BuyActivity.
     */
    Boolean buyActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_acitivity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardNumber = (EditText) findViewById(R.id.creditCard);
        cardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());
        cardExpMonth = (EditText) findViewById(R.id.cardDateMonth);
        cardExpYear = (EditText) findViewById(R.id.cardDateYear);
        cardCVC = (EditText) findViewById(R.id.CVC);
        button = (Button) findViewById(R.id.cardUpdateButton);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.product_id = extras.getInt("product_id");
            this.program_id = extras.getInt("program_id");
            this.buyActivity = extras.getBoolean("buyActivity");
        }

        displayDialog();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The progress dialog is shown before validation, so every path that sends nothing must
     * dismiss it again.
     */
    public void sendForm(View view) throws AuthenticationException {
        showProgressDialog(getResources().getString(R.string.credit_card_send_message));
        this.restartApiManager();

        myapp.trackEvent("card", "form-send", "true");
        card = new Card(
                cardNumber.getText().toString(),
                parseIntOrNull(cardExpMonth.getText().toString()),
                parseIntOrNull(cardExpYear.getText().toString()),
                cardCVC.getText().toString());

        if (!card.validateCard()) {
            // Each field is checked separately so that all wrong fields are marked at once rather
            // than only the first one.
            if (!card.validateNumber()) {
                cardNumber.setError(getResources().getText(R.string.sub_wrongField));
            }
            if (!card.validateExpMonth()) {
                cardExpMonth.setError(getResources().getText(R.string.sub_wrongField));
            }
            if (!card.validateExpYear()) {
                cardExpYear.setError(getResources().getText(R.string.sub_wrongField));
            }
            if (!card.validateCVC()) {
                cardCVC.setError(getResources().getText(R.string.sub_wrongField));
            }

            dismissProgressDialog();

        } else {
            Stripe stripe = new Stripe(MyApplication.stripe_public_key);
            // The token request is asynchronous. On success the dialog stays open until
            // processPost handles the server's reply.
            stripe.createToken(card, new TokenCallback() {
                public void onSuccess(Token token) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("api_token", session.api_token);
                        data.put("stripeToken", token.getId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        api.send("save_card", data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                public void onError(Exception error) {
                    dismissProgressDialog();
                    Toast.makeText(CreditCardAcitivity.this,
                            getResources().getText(R.string.credit_card_wrong_card),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    // Non-numeric or empty input yields null so the card validation marks the field as wrong
    private static Integer parseIntOrNull(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * org.json getBoolean and getString throw JSONException when "card_updated", "last_four" or
     * "customer_id" is missing.
     */
    public void processPost(String results) throws JSONException {
        JSONObject returnData = new JSONObject(results);
        dismissProgressDialog();
        if (returnData.getBoolean("card_updated")) {
            Toast.makeText(this, getResources().getText(R.string.credit_card_updated), Toast.LENGTH_SHORT).show();
            session.last_four = returnData.getString("last_four");
            session.stripe_id = returnData.getString("customer_id");
            session.save();
        } else {
            Toast.makeText(this, getResources().getText(R.string.credit_card_not_valid), Toast.LENGTH_SHORT).show();
            // On failure the user stays on the form with the entered values to correct them.
            return;
        }
        // A card saved on the way to a purchase goes back to it.
        if (this.product_id != null && this.product_id > 0) {
            Intent intent = new Intent(getApplicationContext(), BuyActivity.class);
            intent.putExtra("product_id", this.product_id);
            intent.putExtra("program_id", this.program_id);
            startActivity(intent);
        } else if (this.buyActivity) {
            changeActivity(BuyActivity.class);
        } else {
            changeActivity(EvolutionActivity.class);
        }
    }

    /**
     * The dialog is shown only when the session already has a card. The neutral button just closes
     * the dialog so the user can enter a replacement card, and the negative button closes the
     * whole activity.
     */
    public void displayDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.credit_card_dialog_title);
        alertDialog.setMessage(getString(R.string.credit_card_dialog_message));

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.credit_card_dialog_netural_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.credit_card_dialog_negative_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        if (!session.hasNotCreditCard()) {
            alertDialog.show();
        }

    }
}

/*
 * Shows either one product loaded from the server or the fixed monthly powerpack offer, and starts
 * the purchase or subscription for it. onCreate reads product_id from the intent: a non-zero id
 * requests the product with "get", and 0 fills in the powerpack texts directly. buyProduct and
 * subscribeToPowerPack first pass through checkCard, which sends a user with no card to
 * CreditCardAcitivity along with the ids. Each then logs the purchase to the tracking services and
 * sends a "buy_product" or "subscribe" request. processPost reads the JSON reply and either fills
 * in the product views or navigates after a payment or subscription.
 */
package com.tordevel.tordevel;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends CustomActionBarActivity {

    /**
     * Bundle.getInt returns 0 for a missing key, so 0 here means no product was requested and the
     * screen works in powerpack mode.
     */
    public Integer product_id = 0;
    public Integer program_id = 0;
    /**
     * Set only when a reply carrying "product" reaches processPost; later replies read its
     * "buying_message" from here.
     */
    JSONObject product;
    /**
     * Price in euros, derived in processPost from the server's integer price divided by 100;
     * buyProduct reports this value to every tracker.
     */
    Float product_price_value;
    Button productButton;
    Button powerpackButton;
    TextView productTitle;
    TextView productText;
    TextView productPrice;
    Button gotoPowerpackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.product_id = extras.getInt("product_id");
            this.program_id = extras.getInt("program_id");
        }

        productTitle = (TextView) findViewById(R.id.product_title);
        productText = (TextView) findViewById(R.id.product_text);
        productPrice = (TextView) findViewById(R.id.product_price);
        productButton = (Button) findViewById(R.id.product_button);
        powerpackButton = (Button) findViewById(R.id.powerpack_button);
        gotoPowerpackButton = (Button) findViewById(R.id.goto_powerpack);

        // Every content view starts hidden and is shown only once its text is known, either below
        // for the powerpack or in processPost for a product.
        productTitle.setVisibility(View.GONE);
        productText.setVisibility(View.GONE);
        productButton.setVisibility(View.GONE);
        productPrice.setVisibility(View.GONE);
        powerpackButton.setVisibility(View.GONE);
        gotoPowerpackButton.setVisibility(View.GONE);

        // A product id asks the server for that product and leaves the views hidden behind a
        // progress dialog until the reply arrives.
        if (this.product_id != 0)
        {
            showProgressDialog(getResources().getString(R.string.loadign_product));
            JSONObject data = new JSONObject();
            try {
                data.put("api_token", session.api_token);
                data.put("product", this.product_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                api.send("get", data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Powerpack mode needs no request: the title, the fixed monthly price and the HTML
            // text come from resources and literals, and only the subscribe button is shown.
            productButton.setText(R.string.sub_price);

            productTitle.setText(R.string.buy_powerpack);
            productTitle.setVisibility(View.VISIBLE);
            productPrice.setText("9.99€/mes");
            productPrice.setVisibility(View.VISIBLE);
            productText.setText(Html.fromHtml(getResources().getString(R.string.sub_text)));
            productText.setVisibility(View.VISIBLE);
            powerpackButton.setVisibility(View.VISIBLE);
        }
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
     * Nothing is tracked or sent unless checkCard confirms a stored card. The tracked amount is
     * the fixed 9.99 EUR that matches the price shown in powerpack mode.
     */
    public void subscribeToPowerPack(View view) {
        if (checkCard()) {
            showProgressDialog(getResources().getString(R.string.buying_message));
            myapp.trackEvent("buy", "powerpack", "subscribe");
            AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "9.99", true);

            //Facebook track
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logPurchase(BigDecimal.valueOf(9.99), Currency.getInstance("EUR"));

            JSONObject data = new JSONObject();
            try {
                data.put("api_token", session.api_token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                api.send("subscribe", data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Depends on product_price_value and productTitle having been filled by the product reply in
     * processPost, because all three trackers report that price and the Fabric event uses the
     * displayed name.
     */
    public void buyProduct(View view) {
        if (checkCard()) {
            showProgressDialog(getResources().getString(R.string.buying_message));
            myapp.trackEvent("buy", "product", "buy");
            AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", product_price_value.toString(), true);

            //Facebook track
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logPurchase(BigDecimal.valueOf(this.product_price_value), Currency.getInstance("EUR"));

            //Fabric track
            Answers.getInstance().logPurchase(new PurchaseEvent()
                    .putItemPrice(BigDecimal.valueOf(this.product_price_value))
                    .putCurrency(Currency.getInstance("EUR"))
                    .putItemName(this.productTitle.getText().toString())
                    .putSuccess(true));

            JSONObject data = new JSONObject();
            try {
                data.put("api_token", session.api_token);
                data.put("product", this.product_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.restartApiManager();
                api.send("buy_product", data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false after redirecting when the session has no card. The product and program ids
     * and the buyActivity flag are passed so that CreditCardAcitivity can send the user back here
     * once the card is saved.
     */
    private boolean checkCard() {
        if (session.hasNotCreditCard()) {
            myapp.trackEvent("buy", "no-card", "redirect");
            Toast.makeText(this,
                    getResources().getString(R.string.first_add_credit_card),
                    Toast.LENGTH_SHORT).show();
            //Redirect to add card
            Intent intent = new Intent(getApplicationContext(), CreditCardAcitivity.class);
            intent.putExtra("product_id", this.product_id);
            intent.putExtra("program_id", this.program_id);
            intent.putExtra("buyActivity", true);
            startActivity(intent);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The three checks are independent, so a reply that carries several of these keys runs each
     * matching branch in turn.
     */
    @Override
    public void processPost(String results) throws JSONException {
        JSONObject returnData = new JSONObject(results);
        dismissProgressDialog();

        if (returnData.has("payment_made") && returnData.getBoolean("payment_made")) {
            Toast.makeText(this, product.getString("buying_message"), Toast.LENGTH_SHORT).show();

            // Any product_type other than "diet_unlock_quantities" is treated as a workout unlock,
            // which opens the current workout for the stored program_id.
            if (returnData.getString("product_type").equals("diet_unlock_quantities")) {
                db_diets.unlockQuantitiesOnCurrentDiet();
                changeActivity(DietActivity.class);

            } else { //workout unlock
                Intent intent = new Intent(getApplicationContext(), WorkoutActivity.class);
                intent.putExtra("current", true);
                intent.putExtra("program_id", this.program_id);
                startActivity(intent);
            }

        }

        // After a successful subscription, the session's subscriber fields are set and saved
        // locally, so the app reflects the subscription without another server round trip.
        if (returnData.has("subscribed") && returnData.getBoolean("subscribed")) {
            session.is_subscriber = true;
            session.stripe_active = "1";
            session.stripe_plan = "tordevel";
            session.save();
            Toast.makeText(this, getResources().getText(R.string.subscription_ok), Toast.LENGTH_SHORT).show();
            changeActivity(EvolutionActivity.class);
        }

        if (returnData.has("product")) {
            this.product = returnData.getJSONObject("product");
            // The server price is an integer number of cents. For example, 1999 becomes 19.99f and
            // is shown as "19.99€", while 1000 becomes 10.0f and is shown as "10.0€".
            this.product_price_value = (float) this.product.getInt("price");
            this.product_price_value = this.product_price_value/100;
            productTitle.setText(this.product.getString("name"));
            productTitle.setVisibility(View.VISIBLE);
            productPrice.setText(this.product_price_value.toString() + "€");
            productPrice.setVisibility(View.VISIBLE);
            productText.setText(Html.fromHtml(this.product.getString("description")));
            productText.setVisibility(View.VISIBLE);
            productButton.setVisibility(View.VISIBLE);
            gotoPowerpackButton.setVisibility(View.VISIBLE);
        }
    }
}

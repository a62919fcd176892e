/*
 * Robolectric tests that walk through the account flows: the start screen, the three-step sign-up,
 * email and Facebook log-in, the install referrer, and log-out from the drawer. call is used to
 * read or change the backend's state directly, and its result is read as JSON. waitFor wraps every
 * check that depends on an ApiManager reply, because those replies arrive later through the main
 * looper. The tests read stored state through reload, never through the session object held by a
 * screen.
 */
package com.tordevel.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.facebook.AccessToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

    @Test
    public void startScreenOffersSignUpAndLogInAndSkipsToEvolutionWhenLoggedIn() throws Exception {
        FirstScreenActivity first = open(FirstScreenActivity.class);
        click(first, text(R.string.signup_button));
        assertEquals(SignUpActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        click(first, text(R.string.login_button));
        assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        SessionManager session = signedIn();
        // The profile is changed on the backend directly, so the refresh that follows can only
        // come from the start screen's "get".
        call("post", "{api_token:'" + session.api_token + "',user:{name:'Lucía',height:'165',birthday:'1990-5-14',"
                + "sex:'M',daily_activity:'1.20',objective:'tone'}}");
        FirstScreenActivity again = open(FirstScreenActivity.class);
        next(again, EvolutionActivity.class);
        assertTrue(again.isFinishing());
        // The "get" user reply refreshes the stored session.
        waitFor(() -> "tone".equals(reload().objective));
        assertEquals("Lucía", reload().name);
    }

    /**
     * A fresh SessionManager reads only what was persisted. Checked exceptions become unchecked so
     * the waitFor lambdas can call it.
     */
    SessionManager reload() {
        try {
            return new SessionManager(context);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void signUpInThreeStepsCreatesTheAccountWithItsProfileAndFirstWeight() throws Exception {
        SignUpActivity step1 = open(SignUpActivity.class);
        click(step1, text(R.string.next_button));
        assertNotNull(step1.women.getError());
        assertNotNull(step1.objective_loss.getError());
        assertNull(shadowOf(step1).getNextStartedActivity());

        step1.women.performClick();
        step1.men.performClick();
        // Choosing men after women clears women, so the two choices are exclusive.
        assertFalse(step1.women.isChecked());
        step1.objective_muscle.performClick();
        // A swipe to the right raises the weight by one.
        step1.weight_picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        step1.weight_picker.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 10, 0));
        click(step1, text(R.string.next_button));
        SignUpActivity2 step2 = next(step1, SignUpActivity2.class);
        JSONObject user = step2.data.getJSONObject("user");
        // Men map to "H", muscle to "gain", and the height is left at its default of 170.
        assertEquals("H", user.getString("sex"));
        assertEquals("gain", user.getString("objective"));
        assertEquals("170", user.getString("height"));
        assertEquals("71", step2.data.getJSONArray("weight").getJSONObject(0).getString("weight"));

        click(step2, text(R.string.manual_signup_button));
        SignUpActivity3 step3 = next(step2, SignUpActivity3.class);
        fillSignUp(step3, "Pablo", "Ruiz", "pablo@example.com", "secret1", "secret1");
        click(step3, text(R.string.signup_button));
        EvolutionActivity evolution = next(step3, EvolutionActivity.class);

        SessionManager session = reload();
        assertTrue(session.is_login);
        assertTrue(session.init);
        // The backend marks the profile init, just as the local session already shows.
        JSONObject stored = call("get", "{api_token:'" + session.api_token + "',user:true}").getJSONObject("user");
        assertTrue(stored.getBoolean("init"));
        assertEquals("H", stored.getString("sex"));
        assertEquals("Pablo", stored.getString("name"));
        ListView weights = evolution.findViewById(R.id.weightlist);
        // The list fills only when the "get" reply reaches EvolutionActivity.processPost, hence
        // the wait for exactly one row.
        waitFor(() -> weights.getAdapter().getCount() == 1);
        // DBWeights.read prints the whole weight without ".0", so the row contains "71 kg".
        assertTrue(weights.getAdapter().getItem(0).toString().contains("71 kg"));
    }

    static void fillSignUp(SignUpActivity3 step3, String name, String lastName, String email, String password, String confirm) {
        type(step3, R.id.name, name);
        type(step3, R.id.lastname, lastName);
        type(step3, R.id.email, email);
        type(step3, R.id.password, password);
        type(step3, R.id.password_confirm, confirm);
    }

    @Test
    public void signUpStep3ChecksEachFieldAndRefusesATakenEmail() throws Exception {
        signedIn();
        // An empty JSON data extra stands in for the earlier steps, so only step 3's own field
        // checks run.
        SignUpActivity3 step3 = open(SignUpActivity3.class, new Intent(context, SignUpActivity3.class).putExtra("data", "{}"));
        // Each invalid field gets its own error text: a one-letter name and last name, an email
        // without a domain suffix, and a five-character password.
        fillSignUp(step3, "P", "R", "pablo@example", "12345", "12345");
        click(step3, text(R.string.signup_button));
        assertEquals(text(R.string.signup_error_name), step3.<android.widget.EditText>findViewById(R.id.name).getError().toString());
        assertEquals(text(R.string.signup_error_lastname), step3.<android.widget.EditText>findViewById(R.id.lastname).getError().toString());
        assertEquals(text(R.string.signup_error_email), step3.<android.widget.EditText>findViewById(R.id.email).getError().toString());
        assertEquals(text(R.string.signup_password_lenght), step3.<android.widget.EditText>findViewById(R.id.password).getError().toString());

        fillSignUp(step3, "Laura", "Gil", "laura@example.com", "secret1", "secret2");
        click(step3, text(R.string.signup_button));
        assertNotNull(step3.<android.widget.EditText>findViewById(R.id.password_confirm).getError());

        // The email belongs to the account signedIn made, so the backend refuses it. The refusal
        // appears as a toast, and the screen stays where it is.
        fillSignUp(step3, "Laura", "Gil", "laura@example.com", "secret1", "secret1");
        click(step3, text(R.string.signup_button));
        waitFor(() -> text(R.string.email_exist).equals(toast()));
        assertNull(shadowOf(step3).getNextStartedActivity());
    }

    @Test
    public void logInWithEmailChecksFieldsRefusesABadPasswordAndGreetsTheUser() throws Exception {
        // Logging out first keeps the log-in screen from forwarding straight to EvolutionActivity.
        signedIn().logoutUser();
        LoginActivity login = open(LoginActivity.class);
        click(login, text(R.string.login_button));
        assertEquals(text(R.string.login_field_error), login.<android.widget.EditText>findViewById(R.id.email).getError().toString());
        assertEquals(text(R.string.login_field_error), login.<android.widget.EditText>findViewById(R.id.password).getError().toString());

        type(login, R.id.email, "laura@example.com");
        type(login, R.id.password, "wrong-password");
        click(login, text(R.string.login_button));
        waitFor(() -> text(R.string.login_baduser).equals(toast()));
        // The progress dialog must be closed after a refusal so the user can try again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reload().is_login);

        // The email typed earlier stays in its field; only the password is replaced, this time
        // with the one signedIn set.
        type(login, R.id.password, "secret1");
        click(login, text(R.string.login_button));
        next(login, EvolutionActivity.class);
        assertEquals(text(R.string.login_welcome) + " Laura!", toast());
        SessionManager session = reload();
        assertTrue(session.is_login);
        assertEquals("laura@example.com", session.email);
        // The height comes from the backend profile and is copied into the stored session at
        // log-in.
        assertEquals("165", session.height);
    }

    @Test
    public void logInScreenSkipsToEvolutionWhenLoggedInEvenWithAnEndDateOfAnotherForm() throws Exception {
        signedIn();
        // An end date with no time part is written straight into the session preferences. Loading
        // the session must not fail on it, so the forward still happens.
        context.getSharedPreferences("es.yuufit.tordevel.session", 0).edit()
                .putString("subscription_ends_at", "2030-01-01").commit();
        LoginActivity login = open(LoginActivity.class);
        next(login, EvolutionActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookSignUpAndLogIn() throws Exception {
        JSONObject data = new JSONObject("{user:{height:'180',birthday:'1985-1-2',sex:'H',daily_activity:'1.20',objective:'tone'},"
                + "weight:[{weight:'82',notes:'Peso inicial'}]}");
        SignUpActivity2 step2 = open(SignUpActivity2.class, new Intent(context, SignUpActivity2.class).putExtra("data", data.toString()));
        // With no Facebook access token, the click only shows the cancel toast.
        step2.btn_fb_login.performClick();
        assertEquals(text(R.string.facebook_login_cancel), toast());

        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1"));
        step2.btn_fb_login.performClick();
        // With a token, sign-up uses the profile and first weight from the data extra, which the
        // two checks below read back from the backend.
        next(step2, EvolutionActivity.class);
        SessionManager session = reload();
        assertTrue(session.init);
        JSONObject user = call("get", "{api_token:'" + session.api_token + "',user:true}").getJSONObject("user");
        assertEquals("180", user.getString("height"));
        JSONArray weights = call("get", "{api_token:'" + session.api_token + "',weight:true}").getJSONArray("weight");
        assertEquals("82", weights.getJSONObject(0).getString("weight"));

        session.logoutUser();
        LoginActivity login = open(LoginActivity.class);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1"));
        login.btn_fb_login.performClick();
        next(login, EvolutionActivity.class);
        // Logging in with the same token returns the same account, shown by the matching
        // api_token.
        assertEquals(user.getString("api_token"), reload().api_token);
    }

    @Test
    public void installReferrerIsStoredBroadcastAndSentWithTheSignUp() throws Exception {
        // A one-element array lets the inner receiver set a flag the test can read.
        boolean[] updated = new boolean[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { updated[0] = true; }
        }, new IntentFilter(InstallReferrerReceiver.ACTION_UPDATE_DATA));
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", "utm_source=amigo"));
        // The wait passes only after the referrer receiver has stored the value and sent
        // ACTION_UPDATE_DATA over the local broadcast manager.
        waitFor(() -> updated[0]);
        assertEquals("utm_source=amigo", reload().referrer);

        SignUpActivity3 step3 = open(SignUpActivity3.class, new Intent(context, SignUpActivity3.class)
                .putExtra("data", "{user:{height:'170',birthday:'1990-1-1',sex:'M',daily_activity:'1.20',objective:'loss'}}"));
        fillSignUp(step3, "Sara", "Díaz", "sara@example.com", "secret1", "secret1");
        click(step3, text(R.string.signup_button));
        next(step3, EvolutionActivity.class);
        JSONObject user = call("get", "{api_token:'" + reload().api_token + "',user:true}").getJSONObject("user");
        // The stored referrer travels with the sign-up request and is kept on the backend profile.
        assertEquals("utm_source=amigo", user.getString("referrer"));
    }

    @Test
    public void logOutFromTheDrawerClearsTheSessionButTheWelcome() throws Exception {
        signedIn();
        EvolutionActivity evolution = open(EvolutionActivity.class);
        ListView nav = evolution.findViewById(R.id.navList);
        // Position 4 is the fifth drawer item, the one with a null activity that
        // CustomActionBarActivity.initDrawer treats as log-out.
        nav.performItemClick(nav.getAdapter().getView(4, null, nav), 4, 0);
        assertEquals(text(R.string.logout_message), toast());
        FirstScreenActivity first = next(evolution, FirstScreenActivity.class);
        SessionManager session = reload();
        assertFalse(session.is_login);
        // Logging out clears the login but keeps made_welcome, so the start screen that opens does
        // not forward to any other screen.
        assertTrue(session.made_welcome);
        assertNull(shadowOf(first).getNextStartedActivity());
    }
}

/*
 * Keeps the user's profile, subscription and flag values in public fields that mirror one private
 * SharedPreferences file. init fills the fields from that file on construction and on reload.
 * updateUserFromJsonObj merges a JSON user object into them, save writes them back in one commit,
 * and logoutUser clears the file. loginUser sends credentials through an ApiManager, and
 * loginProcess turns a login reply into stored state plus analytics events. is_subscriber is never
 * read from storage: checkIsSubscriber recomputes it after each load and merge.
 */
package com.tordevel.tordevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "es.yuufit.tordevel.session";

    // Data
    public  Boolean is_login = false;
    public  Boolean is_subscriber = false;

    // Login
    public String id;
    public String stripe_id;
    public String stripe_subscription;
    public String stripe_plan;
    public String last_four;
    public String trial_ends_at;
    public String subscription_ends_at;
    public String email;
    public String name;
    public String lastname;
    public String api_token;
    public String role;
    public String sex;
    public String birthday;
    public String objective;
    public String height;
    public String daily_activity;
    /**
     * Set on every load from the stored init key, false when absent, and replaced by a user
     * object's init value; loginProcess branches on it.
     */
    public Boolean init;
    public String gcm_token;
    public String stripe_active;
    public Boolean made_welcome;

    // Diet dialog
    public Integer lastDietDialogMonth = -1;

    public String referrer;

    // Constructor
    public SessionManager(Context context) throws ParseException {


        // _context supplies the preferences file, strings and toasts; the failure path of
        // loginProcess also casts it to CustomActionBarActivity.
        this._context = context;

        // Shared Preferences
        init();

    }

    public void reload() throws ParseException {
        init();
    }

    /**
     * Profile and subscription fields are loaded only when the stored login flag is true.
     * Otherwise only is_login, is_subscriber, last_four and gcm_token are reset, and the rest keep
     * their current values. referrer, init, lastDietDialogMonth and made_welcome are read in both
     * cases, defaulting to an empty string, false, -1 and false.
     */
    private void init() throws ParseException {

        this.pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);

        if(pref.getBoolean("login",false)) {

            this.is_login = true;
            this.id = pref.getString("id","");
            this.gcm_token = pref.getString("gcm_token","");
            this.email = pref.getString("email","");
            this.name = pref.getString("name","");
            this.lastname = pref.getString("lastname","");
            this.api_token = pref.getString("api_token","");
            this.role = pref.getString("role","");
            this.sex = pref.getString("sex","");
            this.birthday = pref.getString("birthday","");
            this.height = pref.getString("height","");
            this.daily_activity = pref.getString("daily_activity","");
            this.objective = pref.getString("objective","");
            this.stripe_active = pref.getString("stripe_active","");
            this.stripe_id = pref.getString("stripe_id","");
            this.stripe_subscription = pref.getString("stripe_subscription","");
            this.stripe_plan = pref.getString("stripe_plan","");
            this.last_four = pref.getString("last_four","");
            this.trial_ends_at = pref.getString("trial_ends_at","");
            this.subscription_ends_at = pref.getString("subscription_ends_at","");

            // Crashlytics
            Crashlytics.setUserIdentifier(this.id);
            Crashlytics.setUserEmail(this.email);

        }else{

            this.is_login = false;
            this.is_subscriber = false;
            last_four = null;
            this.gcm_token = null;
        }
        // Referrer data
        this.referrer = pref.getString("referrer","");
        this.init = pref.getBoolean("init",false);

        this.lastDietDialogMonth = pref.getInt("lastDietDialogMonth", -1);
        this.made_welcome = pref.getBoolean("made_welcome",false);

        // check is subscriber; an end date that does not parse leaves is_subscriber false
        try {
            checkIsSubscriber();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Login user
     * @param email
     * @param password
     * @throws JSONException
     */
    public void loginUser(String email, String password) throws JSONException, IOException {

        // Call api to get information
        ApiManager api = new ApiManager(_context, this);
        // Create data object
        JSONObject data = new JSONObject();
        // A new ApiManager tied to this session sends the credentials as a login request; no
        // result is returned or stored here.
        data.put("email", email);
        data.put("password", password);
        // POST call
        api.send("login", data);

    }

    /**
     *  Set cridentials in session object
     * @param results
     * @return boolean
     * @throws JSONException
     * @throws ParseException
     */
    public boolean loginProcess(String results) throws JSONException, ParseException {
        // On a true login flag the user object is merged and saved before branching, so init below
        // is the reply's value, or the stored one if the reply omitted it. getBoolean throws
        // JSONException when the login key is missing.
        JSONObject obj = new JSONObject(results);


        // If login have been success
        if (obj.getBoolean("login")) {

            // Update user data from JSONOBJECT user
            updateUserFromJsonObj(obj);

            save();

            // Users with init set count as a returning login: they get an Answers login event and
            // a toast of the welcome text, a space, the name and "!". Others count as new sign-ups
            // and are reported through the conversion reporter, a Facebook signUp app event and an
            // Answers sign-up event.
            if(init) {

                Answers.getInstance().logLogin(new LoginEvent());

                CharSequence text = (_context.getText(R.string.login_welcome)) + " " + name + "!";
                Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();
            }else{

                // CONVERSIONS !!

                // Adwords
                AdWordsConversionReporter.reportWithConversionId(_context.getApplicationContext(),
                        "YOUR_ADWORDS_CONVERSION_ID", "YOUR_ADWORDS_CONVERSION_LABEL", "0.00", true);


                // Facebook analytics
                AppEventsLogger logger = AppEventsLogger.newLogger(_context);
                logger.logEvent("signUp");

                // Answers
                Answers.getInstance().logSignUp(new SignUpEvent());
            }

            // Ok login
            return  true;

        } else {
            // Error de login
            CharSequence text = _context.getText(R.string.login_baduser);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(_context, text, duration);
            // The cast after this toast holds only when the session was built with a
            // CustomActionBarActivity such as LoginActivity.
            toast.show();

            // Dismiss progress dialog
            ((CustomActionBarActivity)_context).dismissProgressDialog();
            // Bad login
            return false;

        }

    }

    /**
     * Merges obj's user object key by key. An absent key keeps the current value, except
     * subscription_ends_at, which becomes the string "null" so checkIsSubscriber sees no end date.
     * A JSON null read with getString also becomes "null", which is why hasNotCreditCard and
     * checkIsSubscriber compare against that string. is_login is set first because
     * checkIsSubscriber only looks at logged-in sessions.
     */
    public void updateUserFromJsonObj(JSONObject obj) throws JSONException, ParseException {

        this.is_login = true;
        // Set user data
        JSONObject user = obj.getJSONObject("user");
        if(user.has("id")) this.id = user.getString("id");
        if(user.has("email")) this.email = user.getString("email");
        if(user.has("name")) this.name = user.getString("name");
        if(user.has("lastname")) this.lastname = user.getString("lastname");
        if(user.has("api_token")) this.api_token = user.getString("api_token");
        if(user.has("role")) this.role = user.getString("role");
        if(user.has("init")) this.init = user.getBoolean("init");
        if(user.has("sex")) this.sex = user.getString("sex");
        if(user.has("birthday")) this.birthday = user.getString("birthday");
        if(user.has("height")) this.height = user.getString("height");
        if(user.has("daily_activity")) this.daily_activity = user.getString("daily_activity");
        if(user.has("objective")) this.objective = user.getString("objective");
        if(user.has("stripe_active")) this.stripe_active = user.getString("stripe_active");
        if(user.has("stripe_id")) this.stripe_id = user.getString("stripe_id");
        if(user.has("stripe_subscription")) this.stripe_subscription = user.getString("stripe_subscription");
        if(user.has("stripe_plan")) this.stripe_plan = user.getString("stripe_plan");
        if(user.has("last_four")) this.last_four = user.getString("last_four");
        if(user.has("trial_ends_at")) this.trial_ends_at = user.getString("trial_ends_at");
        if(user.has("referrer")) this.referrer = user.getString("referrer");
        if(user.has("subscription_ends_at")) {this.subscription_ends_at = user.getString("subscription_ends_at");}else{this.subscription_ends_at = "null";}

        // Check is subscriber
        checkIsSubscriber();

    }

    /**
     * The user is a subscriber in two cases. With a real end date, stripe_active must be "1" or
     * the date must be in the future. With no end date, stripe_active must be "1" and the plan
     * must be "tordevel". For example, "2030-01-01 00:00:00" with stripe_active "0" counts only
     * until that moment.
     */
    public  void checkIsSubscriber() throws ParseException {
        // Resetting first means a logged-out session, or a parse failure that escapes partway,
        // ends with is_subscriber false.
        is_subscriber = false;
        if(this.is_login) {
            Date dateSubscriptionEndsAt;
            if(!this.subscription_ends_at.equals("null")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Parsing uses the device's default time zone; a value such as "2030-01-01"
                // without a time does not match the pattern and throws ParseException.
                dateSubscriptionEndsAt = sdf.parse(this.subscription_ends_at);
            } else {
                dateSubscriptionEndsAt = null;
            }
            if(this.subscription_ends_at != null && !this.subscription_ends_at.equals("null") && (this.stripe_active != null && this.stripe_active.equals("1") || dateSubscriptionEndsAt.after(new Date()))){
                is_subscriber =  true;
            }else if( this.stripe_active != null && this.stripe_active.equals("1") && this.stripe_plan.equals("tordevel")) {
                is_subscriber = true;
            }
        }
    }

    /**
     * This method save session data
     */
    public void save(){

        // Every field goes back under the same key that init reads. is_subscriber is written too,
        // though init recomputes it instead of reading it. commit writes synchronously, so the
        // file is current when save returns.
        this.editor = pref.edit();
        this.editor.putBoolean("login", this.is_login);
        this.editor.putBoolean("is_subscriber", this.is_subscriber);
        this.editor.putString("id", this.id);
        this.editor.putString("gcm_token", this.gcm_token);
        this.editor.putString("email", this.email);
        this.editor.putString("name", this.name);
        this.editor.putString("lastname", this.lastname);
        this.editor.putString("api_token", this.api_token);
        this.editor.putString("role", this.role);
        this.editor.putString("sex", this.sex);
        this.editor.putString("birthday", this.birthday);
        this.editor.putString("height", this.height);
        this.editor.putString("daily_activity", this.daily_activity);
        this.editor.putString("objective", this.objective);
        this.editor.putString("stripe_active", this.stripe_active);
        this.editor.putString("stripe_id", this.stripe_id);
        this.editor.putString("stripe_subscription", this.stripe_subscription);
        this.editor.putString("stripe_plan", this.stripe_plan);
        this.editor.putString("last_four", this.last_four);
        this.editor.putString("trial_ends_at", this.trial_ends_at);
        this.editor.putString("referrer", this.referrer);
        this.editor.putString("subscription_ends_at", this.subscription_ends_at);

        // Flags and diet dialog
        this.editor.putBoolean("init", this.init);
        this.editor.putInt("lastDietDialogMonth", this.lastDietDialogMonth);
        this.editor.putBoolean("made_welcome",this.made_welcome);

        // commit changes
        this.editor.commit();
    }

    /**
     * Clear session details
     */
    public void logoutUser(){
        // Clearing all data from Shared Preferences
        this.editor = pref.edit();
        // clear removes every key, referrer and init included, and made_welcome is written back
        // true right after. Only is_login, made_welcome and gcm_token are reset in memory, so
        // other fields keep their values until the next init.
        this.editor.clear();
        // This put avoid welcome screen on next login
        this.editor.putBoolean("made_welcome",true);
        this.editor.commit();

        this.is_login = false;
        this.made_welcome = true;
        this.gcm_token = null;

        CharSequence text = _context.getText(R.string.logout_message);
        int duration = Toast.LENGTH_SHORT;

        // Set message after log out process
        Toast toast = Toast.makeText(_context, text, duration);
        toast.show();

    }

    /**
     * Returns if the user has credit card value
     * @return
     */
    public boolean hasNotCreditCard(){
        // For example, last_four "4242" gives false, while null, the "null" that comes from a JSON
        // null, or "" give true.
        return last_four == null || last_four.equals("null") || last_four.length() == 0;
    }

    public void setReferrerData(String referrer) {
        // save writes the whole session, so any other field changed in memory is stored along with
        // the referrer.
        this.referrer = referrer;
        this.save();
    }
}

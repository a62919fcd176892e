/*
 * Tests SessionManager alone, without the backend; the activity only supplies a Context for
 * storage and toasts. reply builds a login reply, which each test feeds to loginProcess or
 * updateUserFromJsonObj. Results are read from the fields directly, or through a new
 * SessionManager, which loads what save stored.
 */
package com.tordevel.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    FirstScreenActivity activity;
    SessionManager session;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        session = new SessionManager(activity);
    }

    /**
     * extra is spliced in before the closing braces, so it must start with a comma: reply(true,
     * ",height:'170'") ends with stripe_plan:'',height:'170'}}.
     */
    static String reply(boolean init, String extra) {
        return "{login:true,user:{id:7,email:'ana@example.com',name:'Ana',api_token:'t7',init:" + init
                + ",stripe_active:'0',stripe_plan:''" + extra + "}}";
    }

    @Test
    public void loginProcessSavesAGoodLoginGreetsOnlyAnInitUserAndRefusesABadOne() throws Exception {
        // A successful login is saved at once, as a fresh SessionManager shows.
        assertTrue(session.loginProcess(reply(true, "")));
        assertEquals(activity.getString(R.string.login_welcome) + " Ana!", ShadowToast.getTextOfLatestToast());
        SessionManager stored = new SessionManager(activity);
        assertTrue(stored.is_login);
        assertEquals("t7", stored.api_token);

        ShadowToast.reset();
        assertTrue(session.loginProcess(reply(false, "")));
        // With init false, no toast is shown and init is stored as false.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionManager(activity).init);

        // A reply with login false returns false and shows the bad-user toast.
        assertFalse(session.loginProcess("{login:false}"));
        assertEquals(activity.getString(R.string.login_baduser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateUserKeepsAbsentKeysButMarksAMissingEndDateAsNull() throws Exception {
        session.lastname = "Gil";
        session.subscription_ends_at = "2030-01-01 00:00:00";
        session.updateUserFromJsonObj(new JSONObject(reply(true, "")));
        assertEquals("Gil", session.lastname);
        assertEquals("Ana", session.name);
        // Keys absent from the reply keep their earlier values, as lastname shows. The end date is
        // the exception: it becomes the text null.
        assertEquals("null", session.subscription_ends_at);
        assertTrue(session.is_login);
    }

    @Test
    public void checkIsSubscriberTellsBothSubscriberCasesFromTheOthers() throws Exception {
        // Four cases: an end date in the future counts as subscribed and one in the past does not;
        // stripe_active 1 counts only with the plan tordevel.
        session.updateUserFromJsonObj(new JSONObject(reply(true, ",subscription_ends_at:'2999-01-01 00:00:00'")));
        assertTrue(session.is_subscriber);
        session.updateUserFromJsonObj(new JSONObject(reply(true, ",subscription_ends_at:'2001-01-01 00:00:00'")));
        assertFalse(session.is_subscriber);
        session.updateUserFromJsonObj(new JSONObject(reply(true, ",stripe_active:'1',stripe_plan:'tordevel'")));
        assertTrue(session.is_subscriber);
        session.updateUserFromJsonObj(new JSONObject(reply(true, ",stripe_active:'1',stripe_plan:'other'")));
        assertFalse(session.is_subscriber);
    }

    @Test
    public void saveAndInitRoundTripAndLogOutKeepsOnlyTheWelcome() throws Exception {
        session.updateUserFromJsonObj(new JSONObject(reply(true, ",height:'170',referrer:'r1'")));
        session.lastDietDialogMonth = 4;
        session.save();
        SessionManager stored = new SessionManager(activity);
        assertEquals("170", stored.height);
        assertEquals("r1", stored.referrer);
        assertEquals(4, (int) stored.lastDietDialogMonth);
        // The missing end date is stored and read back as the text null.
        assertEquals("null", stored.subscription_ends_at);

        // logoutUser clears the login, the referrer and the dialog month, which returns to -1, but
        // made_welcome stays true.
        stored.logoutUser();
        SessionManager after = new SessionManager(activity);
        assertFalse(after.is_login);
        assertTrue(after.made_welcome);
        assertEquals("", after.referrer);
        assertEquals(-1, (int) after.lastDietDialogMonth);
    }

    @Test
    public void hasNotCreditCardForNullTextNullAndEmpty() {
        // The text null counts as no card, as do null and the empty string; only a real value such
        // as 4242 counts as a card.
        session.last_four = null;
        assertTrue(session.hasNotCreditCard());
        session.last_four = "null";
        assertTrue(session.hasNotCreditCard());
        session.last_four = "";
        assertTrue(session.hasNotCreditCard());
        session.last_four = "4242";
        assertFalse(session.hasNotCreditCard());
    }
}

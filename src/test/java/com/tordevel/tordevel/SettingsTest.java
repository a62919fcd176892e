/*
 * Exercises SettingsActivity for a user created by signedIn. The form is prefilled from the stored
 * session and checked field by field when the toolbar save action runs. On success, it is written
 * both to the session and to the backend before the screen finishes. A second test cancels and
 * resumes a subscription from the same screen, checking the stored stripe fields each time.
 */
package com.tordevel.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Runs the toolbar's save item as a tap would, then idles the main looper so its handlers run.
     */
    static void save(SettingsActivity settings) {
        ((Toolbar) settings.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theProfileIsPrefilledCheckedAndSaved() throws Exception {
        SessionManager session = signedIn();
        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals("Laura", settings.name.getText().toString());
        assertEquals("165", settings.height.getText().toString());
        // Spinner positions follow the profile from signedIn: sex M at 2, activity 1.20 at 1 and
        // objective loss at 1.
        assertEquals(2, settings.sex.getSelectedItemPosition());
        assertEquals(1, settings.activity.getSelectedItemPosition());
        assertEquals(1, settings.objective.getSelectedItemPosition());
        // A null key listener leaves the email field read-only.
        assertNull(settings.email.getKeyListener());
        // The subscription section is hidden for a non-subscriber.
        assertEquals(View.GONE, settings.findViewById(R.id.powerPack_wrapper).getVisibility());

        // Three wrong inputs at once: sex at position 0, a height of 119 and a two-letter name.
        // Each gets its own error, with the sex error shown in the spinner's selected view.
        settings.sex.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        type(settings, R.id.height, "119");
        type(settings, R.id.name, "Al");
        save(settings);
        assertEquals(text(R.string.sexSpinner_error), ((TextView) settings.sex.getSelectedView()).getText());
        assertEquals(text(R.string.height_error), settings.height.getError().toString());
        assertEquals(text(R.string.name_not_empty), settings.name.getError().toString());

        settings.sex.setSelection(2);
        // Objective position 3 is stored as gain.
        settings.objective.setSelection(3);
        type(settings, R.id.height, "166").setError(null);
        type(settings, R.id.name, "Laura María").setError(null);
        type(settings, R.id.birthday, "no es una fecha");
        save(settings);
        // An unreadable birthday is refused through a toast rather than a field error.
        waitFor(() -> text(R.string.options_error).equals(toast()));

        // The slash-separated date is accepted and reaches the backend as 1990-05-14.
        type(settings, R.id.birthday, "1990/05/14");
        save(settings);
        waitFor(settings::isFinishing);
        SessionManager stored = new SessionManager(context);
        assertEquals("166", stored.height);
        assertEquals("gain", stored.objective);
        JSONObject user = call("get", "{api_token:'" + session.api_token + "',user:true}").getJSONObject("user");
        assertEquals("Laura María", user.getString("name"));
        assertEquals("gain", user.getString("objective"));
        assertEquals("1990-05-14", user.getString("birthday"));
    }

    @Test
    public void aSubscriptionIsCancelledThenResumed() throws Exception {
        SessionManager session = signedIn();
        call("save_card", "{api_token:'" + session.api_token + "',stripeToken:'tok_4242_0123456789abcdef0123456789abcdef'}");
        call("subscribe", "{api_token:'" + session.api_token + "'}");
        // The session is refreshed from the backend after subscribing, so the screen shows the
        // cancel button.
        session.updateUserFromJsonObj(call("get", "{api_token:'" + session.api_token + "',user:true}"));
        session.save();

        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals(text(R.string.powerPack_cancel_subscription), ((TextView) settings.findViewById(R.id.cancel_subscription)).getText());
        click(settings, text(R.string.powerPack_cancel_subscription));
        waitFor(settings::isFinishing);
        assertEquals(text(R.string.subscription_updated), toast());
        SessionManager cancelled = new SessionManager(context);
        // Cancelling sets stripe_active to 0, yet the user still counts as a subscriber.
        assertEquals("0", cancelled.stripe_active);
        assertTrue(cancelled.is_subscriber);

        SettingsActivity again = open(SettingsActivity.class);
        assertEquals(text(R.string.powerPack_resume_header), ((TextView) again.findViewById(R.id.header_powerPack)).getText());
        click(again, text(R.string.powerPack_resume_subscription));
        waitFor(again::isFinishing);
        SessionManager resumed = new SessionManager(context);
        assertEquals("1", resumed.stripe_active);
        // Resuming sets stripe_active back to 1 and the end date back to the text null.
        assertEquals("null", resumed.subscription_ends_at);
        assertTrue(resumed.is_subscriber);
    }
}

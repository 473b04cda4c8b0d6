/*
 * Drives LoginActivity under Robolectric through its email and password form and checks where a
 * sign-in leads and what it stores. start() builds and sets up a fresh activity, and type() fills
 * both fields and taps sign-in; both call idle() before returning so the asserts see the finished
 * work. The first test also shows a later start signing in from what the first sign-in saved, and
 * the second test shows the two refusals.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    private LoginActivity start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return activity;
    }

    private void type(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
        idle();
    }

    @Test
    public void signsInThenOpensSuggestionsFirstAndHomeLater() {
        LoginActivity activity = start();
        type(activity, "alice@example.com", "alice-pass");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuggestionFriendsActivity.class.getName(), next.getComponent().getClassName());
        // USERID holds the account's uid, alice01, not the typed email address.
        assertEquals("alice01", prefs().getString("USERID", ""));
        assertEquals("alice-pass", prefs().getString("PASSWORD", ""));

        // Stored credentials sign in by itself; once the suggestions were seen, home opens.
        prefs().edit().putBoolean("suggestion_time_first", true).commit();
        // Nothing is typed here: the saved USERID and PASSWORD are what lead this second activity
        // on, now to MainActivity.
        LoginActivity again = start();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesEmptyFieldsAndWrongPassword() {
        LoginActivity activity = start();
        // An empty password gets the enter_email_password toast, distinct from the login_failed
        // toast that a wrong password gets below.
        type(activity, "alice@example.com", "");
        assertEquals(app.getString(R.string.enter_email_password), ShadowToast.getTextOfLatestToast());

        type(activity, "alice@example.com", "wrong");
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts an activity or stores a USERID.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", prefs().getString("USERID", ""));
    }
}

/*
 * Exercises PanicModeActivity, which checks a code and then shares the user's stored location with
 * every O-friend at the cost of panic tokens, which are bought with ordinary tokens.
 * openPanicMode(), confirm() and answer() are package-level so PanicModeServiceTest can reuse
 * them: confirm() enters the code shown on screen and taps share, and answer() taps one prompt
 * button. The positive button buys a panic token, and the negative button spends one to write a
 * panic_mode entry for each friend.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

public class PanicModeActivityTest extends AppTest {

    /** Alice opens panic mode (from her profile) after MainActivity has stored her location. */
    static PanicModeActivity openPanicMode() {
        // Callers write location_latitude and location_longitude first, and those become the
        // shared location.
        PanicModeActivity activity = Robolectric.buildActivity(PanicModeActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Enters the code the screen shows and taps share: the buy / share prompt. */
    static AlertDialog confirm(PanicModeActivity activity) {
        String msg = ((TextView) activity.findViewById(R.id.tv_code_msg)).getText().toString();
        ((EditText) activity.findViewById(R.id.et_code)).setText(msg.substring(msg.lastIndexOf(' ') + 1));
        activity.findViewById(R.id.tv_share_location).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void answer(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        idle();
    }

    private void signInWithLocation() {
        signInAlice();
        prefs().edit().putString("location_latitude", "39.78").putString("location_longitude", "-89.65").commit();
    }

    @Test
    public void buysAPanicTokenAndSharesTheLocationWithEveryOFriend() {
        signInWithLocation();
        PanicModeActivity activity = openPanicMode();
        ((EditText) activity.findViewById(R.id.et_code)).setText("12");
        activity.findViewById(R.id.tv_share_location).performClick();
        assertEquals("Please enter the correct code", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        answer(confirm(activity), DialogInterface.BUTTON_POSITIVE);
        // Buying a panic token brings the balance to 1000 and raises panic_token from 1 to 2.
        assertEquals(1000L, read("users/alice01/token"));
        assertEquals(2L, read("users/alice01/panic_token"));

        answer(confirm(activity), DialogInterface.BUTTON_NEGATIVE);
        for (String friend : new String[]{"bob02", "erin05"}) {
            // Each friend gets one pushed entry under panic_mode/<uid>, holding the sender's uid
            // and the location as "lat,lng".
            Map<?, ?> entries = (Map<?, ?>) read("panic_mode/" + friend);
            assertEquals(1, entries.size());
            Map<?, ?> entry = (Map<?, ?>) new ArrayList<>(entries.values()).get(0);
            assertEquals("alice01", entry.get("uId"));
            assertEquals("39.78,-89.65", entry.get("location"));
        }
        // Sharing spends one panic token and closes the screen.
        assertEquals(1L, read("users/alice01/panic_token"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesWithoutTokensOrPanicTokens() {
        // 400 tokens are too few for the price paid in the first test, and zero panic tokens
        // cannot share.
        database.getReference("users/alice01/token").setValue(400);
        database.getReference("users/alice01/panic_token").setValue(0);
        signInWithLocation();
        PanicModeActivity activity = openPanicMode();
        answer(confirm(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.enough_tokens), ShadowToast.getTextOfLatestToast());
        assertEquals(400L, read("users/alice01/token"));

        answer(confirm(activity), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.enough_panic_tokens), ShadowToast.getTextOfLatestToast());
        // No panic_mode node is written at all when sharing is refused.
        assertNull(read("panic_mode"));
        assertEquals(0L, read("users/alice01/panic_token"));
    }

    @Test
    public void aMissingProfileRefusesBothButtons() {
        // With no users record, both the balance and the panic_token count are missing, so both
        // buttons are refused.
        database.getReference("users/alice01").removeValue();
        signInWithLocation();
        PanicModeActivity activity = openPanicMode();
        answer(confirm(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.enough_tokens), ShadowToast.getTextOfLatestToast());
        answer(confirm(activity), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.enough_panic_tokens), ShadowToast.getTextOfLatestToast());
        assertNull(read("panic_mode"));
    }
}

/*
 * Checks that OtherIAPActivity pays for features from the user's stored token balance: turning a
 * feature's switch on asks to buy it, and a confirmed purchase deducts its price and sets the
 * feature's flags. buy() turns a switch on and taps the positive button of the latest dialog. A
 * price above the balance is refused with a toast, leaving tokens and flags unchanged and turning
 * the switch back off.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OtherIAPActivityTest extends AppTest {

    /** Turns a feature's switch on and answers "BUY NOW". */
    private static void buy(OtherIAPActivity activity, int switchId) {
        ((Switch) activity.findViewById(switchId)).setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void featuresArePaidInTokensWhileTheyLast() {
        signInAlice();
        OtherIAPActivity activity = Robolectric.buildActivity(OtherIAPActivity.class).setup().get();
        idle();

        // 1500 tokens: "no comments" costs 750.
        buy(activity, R.id.switch_comments);
        // 1500 - 750 = 750, and both the purchase flag and the active flag are set.
        assertEquals(750L, read("users/alice01/token"));
        assertEquals(true, read("users/alice01/comment_off_purchase"));
        assertEquals(true, read("users/alice01/comment_off"));

        // 750 left: "who un-friended me" (1000) is refused, and its switch turns back off.
        buy(activity, R.id.switch_un_friend);
        assertEquals(app.getString(R.string.enough_tokens), ShadowToast.getTextOfLatestToast());
        assertEquals(750L, read("users/alice01/token"));
        assertEquals(false, read("users/alice01/un_friend_purchase"));
        assertFalse(((Switch) activity.findViewById(R.id.switch_un_friend)).isChecked());

        // With 1000 tokens it is bought.
        database.getReference("users/alice01/token").setValue(1000);
        idle();
        buy(activity, R.id.switch_un_friend);
        // Exactly 1000 is enough, so the price may equal the balance.
        assertEquals(0L, read("users/alice01/token"));
        assertEquals(true, read("users/alice01/un_friend_purchase"));
    }

    @Test
    public void noCommentsRefusedWithTooFewTokens() {
        // Set before sign-in so the screen opens with 700 tokens, 50 short of the 750 price.
        database.getReference("users/alice01/token").setValue(700);
        signInAlice();
        OtherIAPActivity activity = Robolectric.buildActivity(OtherIAPActivity.class).setup().get();
        idle();
        buy(activity, R.id.switch_comments);
        assertEquals(app.getString(R.string.enough_tokens), ShadowToast.getTextOfLatestToast());
        assertEquals(700L, read("users/alice01/token"));
        assertEquals(false, read("users/alice01/comment_off_purchase"));
        assertFalse(((Switch) activity.findViewById(R.id.switch_comments)).isChecked());
    }
}

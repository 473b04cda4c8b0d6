/*
 * Tests buying token packs. The tokens screen is reached the way a user reaches it, through buy
 * more on the other purchases screen. Each purchase is answered by StoreAnswer, and its paid flag
 * decides whether the purchase succeeds.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import store.StoreAnswer;

public class TokensActivityTest extends AppTest {

    /**
     * Resets the store answer to unpaid after each test, so a paid setting cannot carry into the
     * next one.
     */
    @After
    public void storeAnswersUnpaid() {
        StoreAnswer.paid(false);
    }

    /** Alice opens the tokens screen through "buy more" on the other purchases screen. */
    private TokensActivity openFromBuyMore() {
        signInAlice();
        OtherIAPActivity iap = Robolectric.buildActivity(OtherIAPActivity.class).setup().get();
        idle();
        iap.findViewById(R.id.tv_buy_more).performClick();
        Intent next = shadowOf(iap).getNextStartedActivity();
        assertEquals(TokensActivity.class.getName(), next.getComponent().getClassName());
        TokensActivity activity = Robolectric.buildActivity(TokensActivity.class, next).setup().get();
        idle();
        return activity;
    }

    /**
     * The row view comes from the adapter and is passed to performItemClick, so the listener gets
     * a real view. idle() lets the purchase answer and any database write arrive.
     */
    private static void buy(TokensActivity activity, int position) {
        ListView packs = (ListView) activity.findViewById(R.id.list_packs);
        packs.performItemClick(packs.getAdapter().getView(position, null, packs), position, position);
        idle();
    }

    private static String balance(TokensActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_tokens)).getText().toString();
    }

    @Test
    public void unpaidPurchaseLeavesTheBalance() {
        TokensActivity activity = openFromBuyMore();
        // The balance text is the tokens_balance string formatted with the stored 1500.
        assertEquals(app.getString(R.string.tokens_balance, 1500), balance(activity));
        buy(activity, 0);
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        // An unpaid answer leaves both the stored count and the shown count at 1500. The stored
        // value reads back as a Long.
        assertEquals(1500L, read("users/alice01/token"));
        assertEquals(app.getString(R.string.tokens_balance, 1500), balance(activity));
    }

    @Test
    public void paidPurchaseAddsThePack() {
        TokensActivity activity = openFromBuyMore();
        StoreAnswer.paid(true);
        buy(activity, 1);
        // The pack at position 1 adds 500 here: 1500 becomes 2000, both in the database and in the
        // text.
        assertEquals(2000L, read("users/alice01/token"));
        assertEquals(app.getString(R.string.tokens_balance, 2000), balance(activity));
    }
}

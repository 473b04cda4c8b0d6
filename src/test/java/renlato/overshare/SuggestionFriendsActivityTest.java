/*
 * Covers the first-run suggestion screen: who is suggested, tapping rows to change the selection,
 * following the selected users, and skipping. Following with a selection, or skipping, sets
 * suggestion_time_first and opens the main screen. Following with nothing selected does neither.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renlato.overshare.model.SuggestionsFriends;

public class SuggestionFriendsActivityTest extends AppTest {

    private SuggestionFriendsActivity start() {
        signInAlice();
        SuggestionFriendsActivity activity = Robolectric.buildActivity(SuggestionFriendsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Collects the uids of the listed suggestions in adapter order.
     */
    private static List<String> shown(ListView list) {
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            uids.add(((SuggestionsFriends) list.getAdapter().getItem(i)).getuId());
        }
        return uids;
    }

    /**
     * Taps the row of the given uid, and each tap flips that suggestion's selection. indexOf gives
     * -1 for a uid that is not listed.
     */
    private static void toggle(ListView list, String uid) {
        int position = shown(list).indexOf(uid);
        list.performItemClick(null, position, position);
    }

    @Test
    public void followsTheChosenSuggestionsThenOpensHome() {
        // A sixth user with token >= 1000 lies beyond the five lowest such tokens.
        database.getReference("users/zed07/name").setValue("Zed");
        database.getReference("users/zed07/bio").setValue("");
        database.getReference("users/zed07/profile_url").setValue("");
        database.getReference("users/zed07/token").setValue(9000);
        SuggestionFriendsActivity activity = start();
        ListView list = activity.findViewById(R.id.list_suggestion);
        // Five fetched (frank06, dave04, alice01, bob02, erin05); alice herself left out; carol03
        // (800) too poor.
        List<String> uids = shown(list);
        // Four rows with zed07 absent show that the fetch takes the lowest qualifying tokens, not
        // just any qualifying users.
        assertEquals(4, uids.size());
        assertTrue(uids.containsAll(Arrays.asList("frank06", "dave04", "bob02", "erin05")));

        // Suggestions start selected, so tapping frank06 deselects him and the follow covers the
        // other three.
        toggle(list, "frank06");
        activity.findViewById(R.id.tv_follow).performClick();
        idle();
        assertEquals("dave04", read("following/alice01/dave04"));
        assertEquals("alice01", read("followers/dave04/alice01"));
        assertEquals("alice01", read("followers/erin05/alice01"));
        assertNull(read("following/alice01/frank06"));
        // frank06 gets no followers node at all.
        assertNull(read("followers/frank06"));
        // A successful follow marks the suggestion step done, opens the main screen and finishes
        // this one.
        assertTrue(prefs().getBoolean("suggestion_time_first", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nothingChosenAsksToFollowOrSkipAndSkipMarksDone() {
        SuggestionFriendsActivity activity = start();
        ListView list = activity.findViewById(R.id.list_suggestion);
        // Tapping every row deselects all of them, since each one starts selected.
        for (String uid : shown(list)) {
            toggle(list, uid);
        }
        activity.findViewById(R.id.tv_follow).performClick();
        idle();
        assertEquals(app.getString(R.string.follow_or_skip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(read("following/alice01/dave04"));
        // The refused follow leaves the flag unset. Skip then sets it and opens the main screen.
        assertFalse(prefs().getBoolean("suggestion_time_first", false));

        activity.findViewById(R.id.tv_skip).performClick();
        assertTrue(prefs().getBoolean("suggestion_time_first", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

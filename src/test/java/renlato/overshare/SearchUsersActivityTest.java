/*
 * Checks the user-search screen: input checks, exact-name matching, the result dialog with its
 * follow action, and row views reused between searches. search() types a name, taps search and
 * idles, so the list adapter reflects the answer. Results are read through the ListView adapter,
 * and follow writes through read() on the following and followers paths.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import renlato.overshare.model.Users;

public class SearchUsersActivityTest extends AppTest {

    private SearchUsersActivity start() {
        signInAlice();
        return Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
    }

    /**
     * Idling after the tap lets the asynchronous query fill the list before the caller looks.
     */
    private static void search(SearchUsersActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.et_userName)).setText(name);
        activity.findViewById(R.id.iv_search).performClick();
        idle();
    }

    @Test
    public void emptyShortAndUnmatchedNamesFindNobody() {
        SearchUsersActivity activity = start();
        ListView list = activity.findViewById(R.id.search_list);
        // Whitespace-only input counts as empty. " Bru " is rejected by the four-character rule,
        // so the input is trimmed before its length is checked.
        search(activity, "   ");
        assertEquals("Enter user name", ShadowToast.getTextOfLatestToast());
        search(activity, " Bru ");
        assertEquals("Name must be 4 charater long", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        // Only the exact stored name matches.
        search(activity, "dmitri");
        // Lower-case dmitri finds nothing, which shows the match is case sensitive, and the empty
        // layout is shown.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void anExactNameIsFoundAndFollowedFromTheDialog() {
        SearchUsersActivity activity = start();
        ListView list = activity.findViewById(R.id.search_list);
        // The trailing space still matches, so the query trims before comparing.
        search(activity, "Dmitri ");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Dmitri", ((Users) list.getAdapter().getItem(0)).getName());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_empty).getVisibility());

        list.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the name with the gender in parentheses, and the block action is hidden
        // for this result.
        assertEquals("Dmitri( Male )", ((TextView) dialog.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_block).getVisibility());
        dialog.findViewById(R.id.tv_follow).performClick();
        idle();

        assertEquals("Followed", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The follow writes both directions, and each entry stores the other uid. No o_friends
        // entry is made.
        assertEquals("dave04", read("following/alice01/dave04"));
        assertEquals("alice01", read("followers/dave04/alice01"));
        assertNull(read("o_friends/alice01/dave04"));
    }

    @Test
    public void aResultTappedAsSoonAsItIsListedShowsItsProfile() {
        SearchUsersActivity activity = start();
        ListView list = activity.findViewById(R.id.search_list);
        ((EditText) activity.findViewById(R.id.et_userName)).setText("Dmitri");
        activity.findViewById(R.id.iv_search).performClick();
        // Only one main-looper task runs per round, so the tap lands as soon as a result is
        // listed, before any later queued work. The loop is bounded at 50 rounds.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        list.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Dmitri( Male )", ((TextView) dialog.findViewById(R.id.tv_user_name)).getText().toString());
        // The token value must already be filled at that moment.
        assertEquals("1200", ((TextView) dialog.findViewById(R.id.tv_token)).getText().toString());
    }

    @Test
    public void aResultWithoutPictureDoesNotKeepThePreviousResultsPicture() {
        SearchUsersActivity activity = start();
        ListView list = activity.findViewById(R.id.search_list);
        // Bruno's row has a picture and Dmitri's has none. Reading position 0 after each search
        // means a reused row must reset to user_icon rather than keep Bruno's picture.
        search(activity, "Bruno");
        ImageView picture = list.getChildAt(0).findViewById(R.id.iv_friends_pic);
        assertNotEquals(R.drawable.user_icon, shadowOf(picture.getDrawable()).getCreatedFromResId());

        search(activity, "Dmitri");
        picture = list.getChildAt(0).findViewById(R.id.iv_friends_pic);
        assertEquals(R.drawable.user_icon, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}

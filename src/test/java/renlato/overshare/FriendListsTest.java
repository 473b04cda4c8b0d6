/*
 * Tests the sidekicks, followings and o-friends screens against the database seeded by AppTest,
 * with Alice signed in. Each screen lists Users rows whose records load asynchronously, which is
 * why most steps run idle() before checking. Tapping a row opens a dialog whose follow and block
 * labels toggle entries under following, followers, o_friends and block_users; read() then
 * inspects those entries. Other tests check that taps are ignored until a row's record arrives,
 * that closed screens stop reacting to database changes, that a recycled row resets its picture,
 * and that an o-friend tap opens the chat.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import renlato.overshare.model.Users;

public class FriendListsTest extends AppTest {

    /** Signs Alice in, opens the screen as ProfileActivity does and waits for the rows' records. */
    private <T extends Activity> T start(Class<T> screen) {
        // Alice must be signed in before the activity is built, because the screens read the
        // current user when they start.
        signInAlice();
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Drains pending work so the list entries and each row's user record have arrived before
        // the caller taps or reads.
        idle();
        return activity;
    }

    /** The names the list shows, in order, then a tap on the row of uid. */
    private static String namesThenTap(ListView list, String uid) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder names = new StringBuilder();
        // Stays -1 if no row has uid.
        int tapped = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Users user = (Users) adapter.getItem(i);
            // A comma goes before every name except the first, giving for example "Bruno,Erika".
            names.append(names.length() == 0 ? "" : ",").append(user.getName());
            if (user.getUid().equals(uid)) {
                tapped = i;
            }
        }
        // The click passes a null view and uses the index as both position and id; the screens
        // react only to the position.
        list.performItemClick(null, tapped, tapped);
        return names.toString();
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row whose record never arrived has a null name, and StringBuilder.append writes
            // that as "null", e.g. "Bruno,null".
            names.append(i == 0 ? "" : ",").append(((Users) list.getAdapter().getItem(i)).getName());
        }
        return names.toString();
    }

    private static TextView label(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    /** The four entries of Alice following them: following, followers and o_friends both ways. */
    private void assertFollowEntries(String them, boolean present) {
        // When present is true, each entry holds the other side's uid; when false, every one of
        // the four paths must read null.
        assertEquals(present ? them : null, read("following/alice01/" + them));
        assertEquals(present ? "alice01" : null, read("followers/" + them + "/alice01"));
        assertEquals(present ? them : null, read("o_friends/alice01/" + them));
        assertEquals(present ? "alice01" : null, read("o_friends/" + them + "/alice01"));
    }

    @Test
    public void sidekicksDialogUnfollowsFollowsBlocksAndUnblocks() {
        SidekicksFriendsActivity activity = start(SidekicksFriendsActivity.class);
        assertEquals("Bruno", namesThenTap((ListView) activity.findViewById(R.id.list_sidekicks), "bob02"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView follow = label(dialog, R.id.tv_follow);
        TextView block = label(dialog, R.id.tv_block);
        // The dialog shows the name followed by the gender in parentheses, as in "Bruno( Male )".
        assertEquals("Bruno( Male )", label(dialog, R.id.tv_user_name).getText().toString());
        assertEquals("Unfollow", follow.getText().toString());

        // Unfollow removes all four follow entries at once and flips the label to "Follow"; the
        // next click restores all four.
        follow.performClick();
        idle();
        assertFollowEntries("bob02", false);
        assertEquals("Follow", follow.getText().toString());

        follow.performClick();
        idle();
        assertFollowEntries("bob02", true);
        assertEquals("Unfollow", follow.getText().toString());

        block.performClick();
        idle();
        assertEquals("bob02", read("block_users/alice01/bob02"));
        assertEquals("Unblock", block.getText().toString());
        // While the user is blocked, the follow label is hidden, but the existing following entry
        // is kept, as the next assertion shows.
        assertEquals(View.GONE, follow.getVisibility());
        assertEquals("bob02", read("following/alice01/bob02"));

        block.performClick();
        idle();
        assertNull(read("block_users/alice01/bob02"));
        assertEquals("Block", block.getText().toString());
        // Unblocking brings the follow control back in its previous state.
        assertEquals(View.VISIBLE, follow.getVisibility());
    }

    @Test
    public void followingsDialogOfABlockedUserOffersUnblockThenUnfollow() {
        // The block is written before the screen starts, so the dialog opens already in the
        // blocked state.
        database.getReference("block_users/alice01/erin05").setValue("erin05");
        FollowingsFriendsActivity activity = start(FollowingsFriendsActivity.class);
        assertEquals("Bruno,Erika", namesThenTap((ListView) activity.findViewById(R.id.list_following), "erin05"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView follow = label(dialog, R.id.tv_follow);
        TextView block = label(dialog, R.id.tv_block);
        assertEquals(View.GONE, follow.getVisibility());
        assertEquals("Unblock", block.getText().toString());

        block.performClick();
        idle();
        assertNull(read("block_users/alice01/erin05"));
        assertEquals(View.VISIBLE, follow.getVisibility());
        // After the unblock, Erika is still followed, so the label offers Unfollow.
        assertEquals("Unfollow", follow.getText().toString());

        follow.performClick();
        idle();
        assertFollowEntries("erin05", false);
        assertEquals("Follow", follow.getText().toString());
    }

    @Test
    public void aFollowerTappedBeforeItsRecordArrivesOpensNoDialogUntilItHas() {
        SidekicksFriendsActivity activity = start(SidekicksFriendsActivity.class);
        ListView list = activity.findViewById(R.id.list_sidekicks);
        // Carol becomes a follower after the screen has already loaded.
        database.getReference("followers/alice01/carol03").setValue("carol03");
        // Runs main-looper tasks one at a time, at most 50, only until Carol's row appears; the
        // loop stops before her user record loads.
        for (int i = 0; i < 50 && list.getAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Position 1 is Carol's row; with no record yet, the tap must open no dialog.
        list.performItemClick(null, 1, 1);
        assertNull(ShadowDialog.getLatestDialog());
        idle();
        // After idle() the record has loaded, so the same tap now opens her dialog.
        list.performItemClick(null, 1, 1);
        assertEquals("Carol( Female )", label(ShadowDialog.getLatestDialog(), R.id.tv_user_name).getText().toString());
    }

    @Test
    public void entriesWithoutARecordStayUnloaded() {
        // ghost09 appears in the follower and o-friend lists but has no user record, so its row
        // never gets a name.
        database.getReference("followers/alice01/ghost09").setValue("ghost09");
        database.getReference("o_friends/alice01/ghost09").setValue("ghost09");
        ListView sidekicks = start(SidekicksFriendsActivity.class).findViewById(R.id.list_sidekicks);
        ListView oFriends = start(OFriendsActivity.class).findViewById(R.id.list_oFriends);
        assertEquals("Bruno,null", names(sidekicks));
        assertEquals("Bruno,Erika,null", names(oFriends));
    }

    @Test
    public void closedListsNoLongerFollowTheDatabase() {
        signInAlice();
        ListView[] lists = new ListView[3];
        Class<?>[] screens = {SidekicksFriendsActivity.class, FollowingsFriendsActivity.class, OFriendsActivity.class};
        int[] ids = {R.id.list_sidekicks, R.id.list_following, R.id.list_oFriends};
        for (int i = 0; i < 3; i++) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup();
            idle();
            lists[i] = screen.get().findViewById(ids[i]);
            // Each screen loads and is then fully destroyed; every write below happens after all
            // three are gone.
            screen.pause().stop().destroy();
        }
        database.getReference("followers/alice01/carol03").setValue("carol03");
        database.getReference("following/alice01/carol03").setValue("carol03");
        database.getReference("o_friends/alice01/carol03").setValue("carol03");
        database.getReference("users/bob02/name").setValue("Bob");
        idle();
        // The lists still show only the earlier rows, and Bob's renamed record still reads
        // "Bruno", so no listener outlived its screen.
        assertEquals("Bruno", names(lists[0]));
        assertEquals("Bruno,Erika", names(lists[1]));
        assertEquals("Bruno,Erika", names(lists[2]));
    }

    @Test
    public void aRecycledRowWithoutPictureShowsThePlaceholder() {
        ListView list = start(OFriendsActivity.class).findViewById(R.id.list_oFriends);
        View brunoRow = list.getChildAt(0);
        ImageView picture = brunoRow.findViewById(R.id.iv_friends_pic);
        // Bruno has a picture, so his row does not show the user_icon placeholder.
        assertNotEquals(R.drawable.user_icon, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // Scrolling hands Bruno's row to Erika, who has no picture.
        list.getAdapter().getView(1, brunoRow, list);
        // Reusing the row must reset the image; otherwise Erika would show Bruno's picture.
        assertEquals(R.drawable.user_icon, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anOFriendOpensTheChat() {
        OFriendsActivity activity = start(OFriendsActivity.class);
        assertEquals("Bruno,Erika", namesThenTap((ListView) activity.findViewById(R.id.list_oFriends), "bob02"));
        // Tapping an o-friend starts ChatActivity directly instead of opening the dialog used by
        // the other lists.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());

        // The started intent is launched for real to check that it carries enough for the chat
        // header to show Bruno's name.
        ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertEquals("Bruno", ((TextView) opened.findViewById(R.id.user_name)).getText().toString());
    }
}

/*
 * Follows a live broadcast in MyBroadcastActivity under Robolectric: going live from home, being
 * listed, receiving comments, recording, ending, and the O-friend grid used to invite a friend
 * into chat. Tests sign in through AppTest and seed the database; the first test switches accounts
 * mid-test so a second user can find and comment on the running stream. listsBruno() has
 * LiveListsTest host a list fragment for ADDRESS and reports whether bob02 is among the entries it
 * shows. Status fields are read back at the end to check that ending the stream leaves the offline
 * values in place.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaRecorder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import renlato.overshare.fragment.GlobalFragment;
import renlato.overshare.model.CommentMeassage;
import renlato.overshare.model.Users;

public class MyBroadcastActivityTest extends AppTest {

    private static boolean listsBruno(Fragment fragment, int list) {
        // True when bob02 appears among the uids the hosted list shows.
        return LiveListsTest.shown(LiveListsTest.host(fragment, list, ADDRESS)).contains("bob02");
    }

    @Test
    public void goesLiveFromHomeIsListedShowsCommentsRecordsAndEndsWithTheSummary() {
        signIn("bruno@example.com", "bruno-pass", "bob02");
        // Seeds the offline values so the test can see that ending the stream restores them.
        database.getReference("users/bob02/live_status").setValue(false);
        database.getReference("users/bob02/liveStatus_country").setValue("false_Freedonia");
        database.getReference("users/bob02/liveStatus_city").setValue("false_" + ADDRESS);
        // Bruno is level 9: home shows the milestone first, then the question.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        home.findViewById(R.id.iv_live).performClick();
        // tv_ok closes the milestone dialog, and the positive answer to the question that follows
        // asks for recording.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The broadcast is built from the intent that home started, so it receives home's extras.
        MyBroadcastActivity activity = Robolectric.buildActivity(MyBroadcastActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle();

        assertEquals(true, read("users/bob02/live_status"));
        // live_url is the stream_server string followed by the broadcaster's uid.
        assertEquals(app.getString(R.string.stream_server) + "bob02", read("users/bob02/live_url"));
        // mediaRecorder is a private field, read by reflection to reach its shadow state.
        ShadowMediaRecorder recording = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        // The recording is written directly into the app's files directory.
        assertEquals(app.getFilesDir(), new File(recording.getOutputPath()).getParentFile());

        // Carol finds him in the global list (by live_status) and comments from the viewer.
        signIn("carol@example.com", "carol-pass", "carol03");
        // The global list is filled from live_status, so it shows bob02 only while that value is
        // true.
        assertTrue(listsBruno(new GlobalFragment(), R.id.global_list));
        CommentMeassage comment = new CommentMeassage();
        comment.setMsg("Nice boats");
        comment.setUserName("Carol");
        database.getReference("stream_chat/bob02").push().setValue(comment);
        idle();
        ListView comments = activity.findViewById(R.id.comment_list);
        // A pushed stream_chat entry appears as the last item of the comment list.
        CommentMeassage shown = (CommentMeassage) comments.getAdapter().getItem(comments.getAdapter().getCount() - 1);
        assertEquals("Nice boats", shown.getMsg());

        activity.findViewById(R.id.iv_end).performClick();
        idle();
        // Tapping end releases the recorder, sets live_status to false and leaves the country and
        // city fields at their false_ values.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertEquals(false, read("users/bob02/live_status"));
        assertEquals("false_Freedonia", read("users/bob02/liveStatus_country"));
        assertEquals("false_" + ADDRESS, read("users/bob02/liveStatus_city"));
        assertFalse(listsBruno(new GlobalFragment(), R.id.global_list));
        // The summary screen gets the broadcaster's uid, the my flag and the user record, and the
        // broadcast screen finishes.
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(BroadCastEndActivity.class.getName(), end.getComponent().getClassName());
        assertEquals("bob02", end.getStringExtra("currentUser"));
        assertTrue(end.getBooleanExtra("my", false));
        assertEquals("bob02", ((Users) end.getSerializableExtra("user")).getUid());
        assertTrue(activity.isFinishing());

        Robolectric.buildActivity(BroadCastEndActivity.class, end).setup();
        Dialog milestone = ShadowDialog.getLatestDialog();
        assertTrue(milestone.isShowing());
        // The summary's message ends with the level-9 milestone text.
        assertTrue(((TextView) milestone.findViewById(R.id.tv_msg)).getText().toString()
                .endsWith(app.getString(R.string.level0_complete)));
    }

    @Test
    public void invitesAnOFriendIntoTheChatWithTheStream() {
        signInAlice();
        Intent intent = new Intent(app, MyBroadcastActivity.class)
                .putExtra("myBoradcastLocation", ADDRESS).putExtra("record", false);
        MyBroadcastActivity activity = Robolectric.buildActivity(MyBroadcastActivity.class, intent).setup().get();
        idle();
        // With record false, no recorder is created.
        assertNull(ReflectionHelpers.getField(activity, "mediaRecorder"));

        GridView friends = activity.findViewById(R.id.grid_ofriends);
        // alice01 has two O-friends, and their grid order is not fixed, so bob's index is looked
        // up.
        assertEquals(2, friends.getAdapter().getCount());
        int bob = ((Users) friends.getAdapter().getItem(0)).getUid().equals("bob02") ? 0 : 1;
        friends.performItemClick(null, bob, bob);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Bruno", ((Users) chat.getSerializableExtra("user")).getName());
        // The chat gets the broadcaster's own stream URL, built from alice01, and the name of the
        // screen it came from.
        assertEquals(app.getString(R.string.stream_server) + "alice01", chat.getStringExtra("live_url"));
        assertEquals("MyBroadcastActivity", chat.getStringExtra("from"));
    }

    @Test
    public void coHostRowsShowTheirOwnFriendAndReadEachRecordOnce() {
        signInAlice();
        // gone07 is an O-friend with no users record.
        database.getReference("o_friends/alice01/gone07").setValue("gone07");
        Intent intent = new Intent(app, MyBroadcastActivity.class)
                .putExtra("myBoradcastLocation", ADDRESS).putExtra("record", false);
        MyBroadcastActivity activity = Robolectric.buildActivity(MyBroadcastActivity.class, intent).setup().get();
        idle();
        GridView friends = activity.findViewById(R.id.grid_ofriends);
        ListAdapter adapter = friends.getAdapter();
        // Counts data-set change notices from the grid adapter.
        final int[] redraws = new int[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // A later change to a friend's record is not copied in again.
        database.getReference("users/bob02/viewers").setValue(7);
        idle();
        // The grid is not redrawn: each friend's record is read once, not watched.
        assertEquals(0, redraws[0]);

        int bob = 0, erin = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            String uid = ((Users) adapter.getItem(i)).getUid();
            bob = uid.equals("bob02") ? i : bob;
            erin = uid.equals("erin05") ? i : erin;
        }
        View row = adapter.getView(bob, null, friends);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_Live).getVisibility());
        // Bruno's row reused for Erika: not live, and no picture of his.
        adapter.getView(erin, row, friends);
        assertEquals(View.GONE, row.findViewById(R.id.tv_Live).getVisibility());
        assertEquals(R.drawable.user_icon, shadowOf(((ImageView) row.findViewById(R.id.iv_friends_pic))
                .getDrawable()).getCreatedFromResId());
    }
}

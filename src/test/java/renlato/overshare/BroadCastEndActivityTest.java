/*
 * Opens the broadcast-end screen with the extras "user", "currentUser" and "my", using a user
 * record read from the seeded database. It checks that following writes both
 * following/<viewer>/<host> and followers/<host>/<viewer> and moves the host's sidekicks count,
 * that unfollowing undoes all three, and that the two controls trade visibility each time. On the
 * host's own summary both controls are hidden and no dialog appears.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import renlato.overshare.model.Users;

public class BroadCastEndActivityTest extends AppTest {

    /** Started as LiveBroadcastActivity starts it when the broadcast it shows ends. */
    private BroadCastEndActivity start(String liveUid, String me, boolean my) {
        final Users[] user = new Users[1];
        // A one-time read of the seeded record, which becomes available after the idle below.
        database.getReference("users/" + liveUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                user[0] = dataSnapshot.getValue(Users.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        // The uid is set from the path key before the record is passed on. If the read had not
        // returned, user[0] would be null and this line would throw.
        user[0].setUid(liveUid);
        Intent i = new Intent(app, BroadCastEndActivity.class);
        i.putExtra("user", user[0]);
        i.putExtra("currentUser", me);
        i.putExtra("my", my);
        BroadCastEndActivity activity = Robolectric.buildActivity(BroadCastEndActivity.class, i).setup().get();
        idle();
        return activity;
    }

    @Test
    public void followThenUnfollowWritesBothSidesAndSwapsTheControls() {
        BroadCastEndActivity activity = start("bob02", "dave04", false);
        View follow = activity.findViewById(R.id.tv_sidekicks);
        View unfollow = activity.findViewById(R.id.tv_unsidekicks);
        // The viewer count shown comes from the seeded record for bob02.
        assertEquals("12", ((TextView) activity.findViewById(R.id.tv_viewer)).getText().toString());
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals(View.GONE, unfollow.getVisibility());

        follow.performClick();
        idle();
        // Each side stores the other user's uid as its value.
        assertEquals("bob02", read("following/dave04/bob02"));
        assertEquals("dave04", read("followers/bob02/dave04"));
        // The database returns whole numbers as Long, hence 3L; following moves the seeded count
        // of 2 up to 3.
        assertEquals(3L, read("users/bob02/sidekicks"));
        assertEquals(View.GONE, follow.getVisibility());
        assertEquals(View.VISIBLE, unfollow.getVisibility());

        unfollow.performClick();
        idle();
        assertNull(read("following/dave04/bob02"));
        assertNull(read("followers/bob02/dave04"));
        // Unfollowing takes the count back from 3 to the seeded 2.
        assertEquals(2L, read("users/bob02/sidekicks"));
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals(View.GONE, unfollow.getVisibility());
    }

    @Test
    public void ownSummaryHidesTheControlsAndShowsNoMilestoneBelowLevelNine() {
        BroadCastEndActivity activity = start("alice01", "alice01", true);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_sidekicks).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_unsidekicks).getVisibility());
        // No dialog of any kind is open, which covers the milestone dialog for this user's seeded
        // level.
        assertNull(ShadowDialog.getLatestDialog());
    }
}

/*
 * Tests the viewer screen for Bruno's live stream with Alice signed in. watchBruno registers the
 * stream URL, builds the launch intent with a one-entry live list plus Bruno's Users object, and
 * keeps the controller in viewer so a test can drive the lifecycle later. The tests check the
 * header figures from Bruno's seeded record, the MediaPlayer lifecycle tied to the video surface,
 * comments written under stream_chat/bob02, likes and dislikes, the profile dialog's follow, the
 * comment_off switch, the gift prompt, the summary screen when live_status turns false, and that a
 * destroyed viewer stops reacting.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import renlato.overshare.model.Users;

public class LiveBroadcastActivityTest extends AppTest {

    /**
     * One URL is used for the registered stream, Bruno's live_url and the expected MediaPlayer
     * data source, so all three must stay equal.
     */
    private static final String BRUNO_URL = "rtmp://127.0.0.1:1935/live/bob02";
    /**
     * Set by watchBruno; the lifecycle test uses it to pause, stop and destroy the activity
     * without finishing it.
     */
    private ActivityController<LiveBroadcastActivity> viewer;

    /** Alice taps Bruno in a live list: the fragment puts the tapped user and the list. */
    private LiveBroadcastActivity watchBruno() {
        signInAlice();
        registerStream(BRUNO_URL);
        Users bruno = new Users();
        bruno.setUid("bob02");
        bruno.setName("Bruno");
        bruno.setLive_url(BRUNO_URL);
        bruno.setLive_status(true);
        ArrayList<Users> live = new ArrayList<>();
        live.add(bruno);
        // The extras mirror what a live-list fragment puts: the whole live list under "liveUsers"
        // and the tapped user under "userId".
        Intent i = new Intent(app, LiveBroadcastActivity.class).putExtra("liveUsers", live).putExtra("userId", bruno);
        viewer = Robolectric.buildActivity(LiveBroadcastActivity.class, i).setup();
        idle();
        return viewer.get();
    }

    private static String text(LiveBroadcastActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String lastComment(LiveBroadcastActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.comment_list);
        // The newest comment is the adapter's last item.
        int last = list.getAdapter().getCount() - 1;
        // A fresh row view is built with no recycled view, and its message text is read.
        return ((TextView) list.getAdapter().getView(last, null, list).findViewById(R.id.tv_userMsg)).getText().toString();
    }

    @Test
    public void playsTheStreamShowsHeaderAndSendsComments() {
        // The activity creates its players internally, so a create listener collects each one for
        // inspection.
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        LiveBroadcastActivity activity = watchBruno();
        assertEquals("Bruno", text(activity, R.id.tv_user_name));
        assertEquals("2500", text(activity, R.id.tv_tokens));
        assertEquals("12", text(activity, R.id.tv_viwers));

        TextureView video = (TextureView) activity.findViewById(R.id.playback_video);
        // The test invokes the surface listener directly to simulate the video surface becoming
        // available, which starts playback.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        idle();
        // Exactly one player exists after the first surface.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(BRUNO_URL), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
        // Sent to the background and back: the surface goes and comes again, and so does the stream.
        video.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        idle();
        // Losing the surface and getting it back creates a second player, and that new player is
        // playing.
        assertTrue(players.get(1).isPlaying());

        // Only the newest seeded comment (Carol's gift) is shown.
        assertEquals("Carol : ", lastComment(activity));

        // The message icon opens the input; send then writes the text to the database and adds it
        // to the list.
        activity.findViewById(R.id.iv_msg).performClick();
        ((EditText) activity.findViewById(R.id.edit_chat)).setText("Hi Bruno");
        activity.findViewById(R.id.iv_send).performClick();
        idle();
        // Bruno's chat node held two seeded entries, so a third means exactly one comment was
        // written.
        Map<?, ?> chat = (Map<?, ?>) read("stream_chat/bob02");
        assertEquals(3, chat.size());
        Map<?, ?> sent = (Map<?, ?>) new ArrayList<>(chat.values()).get(2);
        assertEquals("Hi Bruno", sent.get("msg"));
        assertEquals("Alice", sent.get("userName"));
        assertNotEquals("gift", sent.get("msgType"));
        // Each sent comment carries a six-hex-digit colour code.
        assertTrue(String.valueOf(sent.get("colorCode")).matches("[0-9a-fA-F]{6}"));
        // Rows read "name : message"; Carol's gift row has an empty message, hence "Carol : "
        // above.
        assertEquals("Alice : Hi Bruno", lastComment(activity));

        // An empty comment sends nothing.
        activity.findViewById(R.id.iv_msg).performClick();
        activity.findViewById(R.id.iv_send).performClick();
        idle();
        assertEquals(3, ((Map<?, ?>) read("stream_chat/bob02")).size());
    }

    @Test
    public void likesReachTheSummaryAndCommentsStillShowOnce() {
        LiveBroadcastActivity activity = watchBruno();
        activity.findViewById(R.id.iv_up_thumb).performClick();
        idle();
        activity.findViewById(R.id.iv_down_thumb).performClick();
        idle();
        // Each thumb click adds one to Bruno's counter, so both read 1.
        assertEquals(1L, read("users/bob02/likes"));
        assertEquals(1L, read("users/bob02/disLikes"));

        // Bruno's record has changed twice; a new comment is still listed once, after Carol's.
        activity.findViewById(R.id.iv_msg).performClick();
        ((EditText) activity.findViewById(R.id.edit_chat)).setText("Hi Bruno");
        activity.findViewById(R.id.iv_send).performClick();
        idle();
        // Two rows: Carol's seeded gift and the new comment, with no duplicates from the record
        // changes.
        assertEquals(2, ((ListView) activity.findViewById(R.id.comment_list)).getAdapter().getCount());

        // Turning live_status off ends the broadcast, and the started summary is opened to show
        // the counts it received.
        database.getReference("users/bob02/live_status").setValue(false);
        idle();
        Intent end = shadowOf(activity).getNextStartedActivity();
        BroadCastEndActivity summary = Robolectric.buildActivity(BroadCastEndActivity.class, end).setup().get();
        assertEquals("1", ((TextView) summary.findViewById(R.id.tv_likes)).getText().toString());
        assertEquals("1", ((TextView) summary.findViewById(R.id.tv_dislikes)).getText().toString());
    }

    @Test
    public void profileDialogShowsBrunoAndFollowsHim() {
        LiveBroadcastActivity activity = watchBruno();
        activity.findViewById(R.id.iv_user_pic).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live from the harbour every evening.", ((TextView) dialog.findViewById(R.id.tv_userBio)).getText().toString());
        // The dialog shows the very same Bitmap instance as the header picture.
        assertSame(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_user_pic)).getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_user_pic)).getDrawable()).getBitmap());

        // The dialog's sidekicks label makes Alice follow Bruno: both the following entry and the
        // followers entry are written.
        dialog.findViewById(R.id.tv_sidekicks).performClick();
        idle();
        assertEquals("bob02", read("following/alice01/bob02"));
        assertEquals("alice01", read("followers/bob02/alice01"));
    }

    @Test
    public void noCommentsHidesTheMessageControlWhileOn() {
        LiveBroadcastActivity activity = watchBruno();
        database.getReference("users/bob02/comment_off").setValue(true);
        idle();
        // While comment_off is true, the message control is hidden, and it comes back when the
        // flag returns to false.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_msg).getVisibility());
        database.getReference("users/bob02/comment_off").setValue(false);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_msg).getVisibility());
    }

    @Test
    public void giftPromptOffersTokens() {
        LiveBroadcastActivity activity = watchBruno();
        activity.findViewById(R.id.iv_gift).performClick();
        activity.findViewById(R.id.iv_gift_send).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the prompt is what opens the tokens screen.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(TokensActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void endOfBroadcastOpensSummary() {
        LiveBroadcastActivity activity = watchBruno();
        database.getReference("users/bob02/live_status").setValue(false);
        idle();
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(BroadCastEndActivity.class.getName(), end.getComponent().getClassName());
        // The summary receives Bruno's Users object, Alice's uid and my=false; the default of true
        // proves the flag was explicitly set false.
        assertEquals("bob02", ((Users) end.getSerializableExtra("user")).getUid());
        assertEquals("alice01", end.getStringExtra("currentUser"));
        assertFalse(end.getBooleanExtra("my", true));
        // The viewer finishes itself after starting the summary.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aViewerDestroyedWithoutFinishingNoLongerFollowsTheBroadcast() {
        LiveBroadcastActivity activity = watchBruno();
        // Rotated or closed by the system: not finishing.
        viewer.pause().stop().destroy();
        database.getReference("users/bob02/live_status").setValue(false);
        idle();
        // No summary starts, so the destroyed viewer no longer listens to Bruno's live_status.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

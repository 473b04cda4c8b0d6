/*
 * Exercises the chat screen against the seeded conversation between alice01 and bob02. A sent
 * message lands in both conversation copies and shows as the sender's own row on one side and the
 * other user's row on the other. Blank text is ignored. A co-host invite plays the given stream in
 * a TextureView and restarts it when the surface comes back. Destroying the screen without a back
 * press stops it from following new messages. The helpers open the screen, send through its input,
 * and read rows through the list adapter.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import renlato.overshare.model.Chatmessage;
import renlato.overshare.model.Users;

public class ChatActivityTest extends AppTest {

    /** The chat with the other user, opened as OFriendsActivity opens it (extra "user"). */
    private ChatActivity chatWith(String uid, String name, Intent extras) {
        Users other = new Users();
        other.setUid(uid);
        other.setName(name);
        // setClass and putExtra change the passed Intent itself, so any extras the caller put
        // there travel with it.
        Intent i = extras.setClass(app, ChatActivity.class).putExtra("user", other);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        idle();
        return activity;
    }

    /** The label a message row shows: tv_my for mine, tv_sender for theirs. */
    private static TextView row(ChatActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list_chatMsg);
        // A null convertView makes the adapter build a fresh row, so the check never reuses an
        // earlier row's state.
        View row = list.getAdapter().getView(position, null, list);
        TextView my = (TextView) row.findViewById(R.id.tv_my);
        // Own messages show tv_my; otherwise the visible label is taken to be tv_sender.
        return my.getVisibility() == View.VISIBLE ? my : (TextView) row.findViewById(R.id.tv_sender);
    }

    private static void send(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_chat)).setText(text);
        activity.findViewById(R.id.iv_msg_send).performClick();
        idle();
    }

    @Test
    public void messageLandsInBothCopiesAndShowsOnBothSides() {
        signInAlice();
        ChatActivity alice = chatWith("bob02", "Bruno", new Intent());
        // Row 0 is the seeded message from bob02, so it shows on the other user's side.
        assertEquals(R.id.tv_sender, row(alice, 0).getId());
        assertEquals("Going live at eight, come by!", row(alice, 0).getText().toString());

        send(alice, "See you there");
        // 2 entries: the seeded message plus the new one, present in each copy.
        assertEquals(2, ((Map<?, ?>) read("message_chat/alice01_bob02")).size());
        assertEquals(2, ((Map<?, ?>) read("message_chat/bob02_alice01")).size());
        assertEquals(R.id.tv_my, row(alice, 1).getId());
        assertEquals("See you there", row(alice, 1).getText().toString());

        // Blank text sends nothing.
        send(alice, "   ");
        assertEquals(2, ((Map<?, ?>) read("message_chat/alice01_bob02")).size());
        assertEquals(2, ((Map<?, ?>) read("message_chat/bob02_alice01")).size());

        // Signed in as bob02, the same two messages are read back from his copy, so the sides are
        // swapped.
        signIn("bruno@example.com", "bruno-pass", "bob02");
        ChatActivity bruno = chatWith("alice01", "Alice", new Intent());
        assertEquals(R.id.tv_my, row(bruno, 0).getId());
        assertEquals(R.id.tv_sender, row(bruno, 1).getId());
        assertEquals("See you there", row(bruno, 1).getText().toString());
    }

    @Test
    public void coHostInvitePlaysTheStream() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the activity creates, in order, so the test can inspect them.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        String url = "rtmp://127.0.0.1:1935/live/bob02";
        registerStream(url);
        signIn("bruno@example.com", "bruno-pass", "bob02");
        // As MyBroadcastActivity invites an O-friend as co-host.
        ChatActivity chat = chatWith("alice01", "Alice",
                new Intent().putExtra("from", "MyBroadcastActivity").putExtra("live_url", url));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_video).getVisibility());
        TextureView video = (TextureView) chat.findViewById(R.id.playback_video);
        // Robolectric renders no real surface, so the listener is called by hand to start
        // playback.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        idle();
        assertEquals(DataSource.toDataSource(url), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());

        // Sent to the background and back: the surface goes and comes again, and so does the stream.
        video.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        idle();
        // Recreating the surface makes a second player, which must be playing again.
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void aChatClosedWithoutBackStopsListening() {
        signInAlice();
        Users bruno = new Users();
        bruno.setUid("bob02");
        bruno.setName("Bruno");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("user", bruno)).setup();
        idle();
        ListView list = (ListView) chat.get().findViewById(R.id.list_chatMsg);
        // Only the seeded message is listed before the screen closes.
        assertEquals(1, list.getAdapter().getCount());
        // Rotated or finished by the system: no back press.
        chat.pause().stop().destroy();
        Chatmessage later = new Chatmessage();
        later.setuId("bob02");
        later.setMsg("Later");
        database.getReference("message_chat/alice01_bob02").push().setValue(later);
        idle();
        // The message pushed after destroy does not reach the list, so the count stays at 1.
        assertEquals(1, list.getAdapter().getCount());
    }
}

/*
 * Checks three background alert services under Robolectric against the seeded database and the
 * signed-in user alice01. NotificationService should alert only once its quiet period is over,
 * only for followed users going live, only while the "is_notification" setting is on, and should
 * log each alert as JSON in preferences. ChatNotificationService should alert on new messages in
 * the user's own conversations, keyed per sender and suppressed while that chat is open.
 * OFriendsRemoveService should alert on a removed O-friend only after the un-friend purchase. The
 * helpers write through the shared database, idle the main looper, and read the shadow
 * NotificationManager's list.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.om.html.htmlimage.HtmlImage;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

import renlato.overshare.model.Chatmessage;
import renlato.overshare.model.Users;
import renlato.overshare.service.ChatNotificationService;
import renlato.overshare.service.NotificationService;
import renlato.overshare.service.OFriendsRemoveService;

public class AlertServicesTest extends AppTest {

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notifications shown, once there are as many as expected (pictures load in the background). */
    private List<Notification> notifications(int expected) {
        // Idles in up to 50 rounds until the expected count is reached, then returns whatever is
        // shown. With expected 0 the condition is false at once, so nothing is idled; callers idle
        // beforehand, and the check only sees the current list.
        for (int i = 0; i < 50 && shadowOf(manager()).size() < expected; i++) {
            idle();
        }
        return shadowOf(manager()).getAllNotifications();
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null", so a failed assertion reports the
        // value rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** Ends the service's quiet minute early: its sleeping thread, interrupted, sets the flag itself. */
    private static void passQuietMinute() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches threads whose class is nested in NotificationService (its binary name is the
            // outer name plus "$"). The join waits up to 5 s for each to finish after the
            // interrupt.
            if (thread.getClass().getName().startsWith(NotificationService.class.getName() + "$")) {
                thread.interrupt();
                thread.join(5000);
            }
        }
    }

    private void setLive(String uid, boolean live) {
        // updateChildren changes only live_status and leaves the rest of the seeded user record
        // intact.
        database.getReference("users/" + uid)
                .updateChildren(Collections.<String, Object>singletonMap("live_status", live));
        idle();
    }

    @Test
    public void followedUserGoingLiveNotifiesAfterTheQuietMinuteAndIsRecorded() throws Exception {
        signInAlice();
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class))
                .create().startCommand(0, 1);
        // Waits for the picture the service loads for the followed user who is already live, so
        // that starting state has been handled before the quiet minute is cut short.
        for (int i = 0; i < 50 && !new HtmlImage(app).isLoaded("stubs/data/picture.png"); i++) {
            idle();
        }
        idle();
        // Bruno (followed) is already live when the service starts: his picture came, no alert.
        assertEquals(0, notifications(0).size());

        // Must come before the status changes below; changes made during the quiet minute are
        // expected to raise no alert.
        passQuietMinute();
        setLive("erin05", true);
        setLive("carol03", true); // not followed
        List<Notification> shown = notifications(1);
        assertEquals(1, shown.size());
        assertEquals("Erika", text(shown.get(0), Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.online), text(shown.get(0), Notification.EXTRA_TEXT));

        // Going offline and back online counts as a fresh going-live, which gives the second alert
        // and the second log entry.
        setLive("bob02", false);
        setLive("bob02", true);
        assertEquals(2, notifications(2).size());
        // The log holds one object per alert in the order shown; the second entry is bob02's,
        // stamped within the last minute.
        JSONArray entries = new JSONArray(prefs().getString("live_notification", ""));
        assertEquals(2, entries.length());
        assertEquals("erin05", entries.getJSONObject(0).getString("uId"));
        assertEquals("Bruno", entries.getJSONObject(1).getString("name"));
        assertTrue(System.currentTimeMillis() - entries.getJSONObject(1).getLong("time") < 60000);

        // With the settings switch off, no alert.
        prefs().edit().putBoolean("is_notification", false).commit();
        // Clears the shadow's list so that the count below starts from zero.
        manager().cancelAll();
        setLive("erin05", false);
        setLive("erin05", true);
        assertEquals(0, notifications(0).size());
    }

    private void send(String from, String to, String msg) {
        // As ChatActivity sends: one push into each copy of the conversation.
        Chatmessage chat = new Chatmessage();
        chat.setuId(from);
        chat.setMsg(msg);
        // push() makes a new child key in each copy, so repeated sends add entries rather than
        // overwrite.
        database.getReference("message_chat").child(from + "_" + to).push().setValue(chat);
        database.getReference("message_chat").child(to + "_" + from).push().setValue(chat);
        idle();
    }

    /** The shown alert with this sender's notification_id names that sender and opens the chat with them. */
    private void assertOpensChatWith(String uid, String name, int notificationId) {
        Notification notification = shadowOf(manager()).getNotification(notificationId);
        assertEquals(name + " sent you an invite for a private chat.", text(notification, Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(uid, ((Users) open.getSerializableExtra("user")).getUid());
        assertEquals(name, ((Users) open.getSerializableExtra("user")).getName());
    }

    @Test
    public void newMessageNotifiesWithTheSendersChatUnlessThatChatIsOpen() {
        signInAlice();
        // This message exists before the service starts, and the count of 2 below shows it raises
        // no alert of its own.
        send("erin05", "alice01", "Hi Alice"); // a conversation started before the service
        Robolectric.buildService(ChatNotificationService.class, new Intent(app, ChatNotificationService.class))
                .create().startCommand(0, 1);
        idle();
        // alice01_bob02 is the first conversation under message_chat.
        send("bob02", "alice01", "Hi Alice");
        send("erin05", "alice01", "Still there?");
        // Two alerts for three messages from two senders: the second message from erin05 replaces
        // that sender's alert instead of adding one.
        assertEquals(2, notifications(2).size());
        assertOpensChatWith("bob02", "Bruno", 102);
        assertOpensChatWith("erin05", "Erika", 105);
        // Bruno renames himself: his next alert opens the chat under the new name.
        database.getReference("users/bob02").updateChildren(Collections.<String, Object>singletonMap("name", "Bruno B"));
        send("bob02", "alice01", "Hi again");
        // Same notification id as before, but the sender's name is re-read, so the renamed record
        // shows up in the alert and its intent.
        assertOpensChatWith("bob02", "Bruno B", 102);

        // Conversations of others notify nothing.
        manager().cancelAll();
        // Neither side of this conversation is alice01, so the service ignores it.
        send("carol03", "bob02", "Hi Bruno");
        send("carol03", "bob02", "Still there?");
        assertEquals(0, notifications(0).size());

        // With the chat with Bruno open, his messages notify nothing.
        Users bruno = new Users();
        bruno.setUid("bob02");
        bruno.setName("Bruno");
        // With the chat with bob02 in front, the service suppresses alerts for that sender.
        Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("user", bruno))
                .setup();
        idle();
        send("bob02", "alice01", "Are you there?");
        assertEquals(0, notifications(0).size());
    }

    @Test
    public void removedOFriendNotifiesOnlyWithTheUnFriendPurchase() {
        signInAlice();
        Robolectric.buildService(OFriendsRemoveService.class, new Intent(app, OFriendsRemoveService.class))
                .create().startCommand(0, 1);
        idle();
        // Removed before un_friend_purchase is set, so no alert is expected.
        database.getReference("o_friends/alice01").child("erin05").removeValue();
        idle();
        assertEquals(0, notifications(0).size());

        // As OtherIAPActivity records the purchase.
        database.getReference("users/alice01")
                .updateChildren(Collections.<String, Object>singletonMap("un_friend_purchase", true));
        // A former friend without a user record (a deleted account) notifies nothing.
        database.getReference("o_friends/alice01/gone07").setValue("gone07");
        // The idle lets the service see gone07 as present before its removal, so the removal is a
        // real change with no user record behind it.
        idle();
        database.getReference("o_friends/alice01/gone07").removeValue();
        // Only this removal has a user record, so exactly one alert results, titled with that
        // user's name.
        database.getReference("o_friends/alice01").child("bob02").removeValue();
        idle();
        List<Notification> shown = notifications(1);
        assertEquals(1, shown.size());
        assertEquals("Bruno", text(shown.get(0), Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.unfriend), text(shown.get(0), Notification.EXTRA_TEXT));
    }
}

/*
 * Runs PanicModeService on one account and PanicModeActivity on another to check the alert path
 * end to end: a shared location becomes a notification whose tap opens PanicUserProfileActivity
 * with the sender's uid, name and location. The test signs in as Bruno to start the service, then
 * switches to Alice to share while the service keeps running. It also checks that a restarted
 * service does not repeat an entry it has shown, that show-on-map builds a geo URI, and that a
 * later share points the alert at the new place.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import renlato.overshare.service.PanicModeService;

public class PanicModeServiceTest extends AppTest {

    @Test
    public void panicShareNotifiesTheOFriendAndOpensTheSendersPlace() {
        // Bruno's device runs the service MainActivity starts.
        signIn("bruno@example.com", "bruno-pass", "bob02");
        Robolectric.buildService(PanicModeService.class, new Intent(app, PanicModeService.class)).create().startCommand(0, 1);
        idle();

        // Alice, his O-friend, shares her location.
        signInAlice();
        prefs().edit().putString("location_latitude", "39.78").putString("location_longitude", "-89.65").commit();
        PanicModeActivity panic = PanicModeActivityTest.openPanicMode();
        PanicModeActivityTest.answer(PanicModeActivityTest.confirm(panic), DialogInterface.BUTTON_NEGATIVE);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification n = notifications.get(0);
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.panic_mode), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's pending intent is read back to get the intent a tap would open.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PanicUserProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("alice01", open.getStringExtra("uId"));
        assertEquals("Alice", open.getStringExtra("name"));
        assertEquals("39.78,-89.65", open.getStringExtra("location"));

        // Started again, the service does not notify of the entry it has already shown.
        nm.cancelAll();
        signIn("bruno@example.com", "bruno-pass", "bob02");
        Robolectric.buildService(PanicModeService.class, new Intent(app, PanicModeService.class)).create().startCommand(0, 1);
        idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        PanicUserProfileActivity profile = Robolectric.buildActivity(PanicUserProfileActivity.class, open).setup().get();
        profile.findViewById(R.id.tv_show_on_map).performClick();
        Intent map = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI centres on the location, labels it with the encoded "lat,lng(name)" query
        // and sets zoom 16.
        assertEquals("geo:39.78,-89.65?q=" + Uri.encode("39.78,-89.65(Alice)") + "&z=16", map.getData().toString());

        // Alice shares a second place (buying another panic token): Bruno's alert opens that place.
        signInAlice();
        prefs().edit().putString("location_latitude", "40.71").putString("location_longitude", "-74.01").commit();
        panic = PanicModeActivityTest.openPanicMode();
        // The first share used Alice's one panic token, so the positive answer buys another before
        // the negative one shares.
        PanicModeActivityTest.answer(PanicModeActivityTest.confirm(panic), DialogInterface.BUTTON_POSITIVE);
        PanicModeActivityTest.answer(PanicModeActivityTest.confirm(panic), DialogInterface.BUTTON_NEGATIVE);
        // The second alert is read by id 101 and carries the new place, not the first one.
        open = shadowOf(shadowOf(nm).getNotification(101).contentIntent).getSavedIntent();
        assertEquals("40.71,-74.01", open.getStringExtra("location"));
    }
}

/*
 * Checks that NotificationsActivity lists the live notifications stored as a JSON array in the
 * live_notification preference, and that NotificationAdapter binds each row's sender picture
 * correctly. start() writes the stored value before building the activity, so each test controls
 * what is read. One test changes the default time zone, and it is reset after every test.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.TimeZone;

import renlato.overshare.adapter.NotificationAdapter;
import renlato.overshare.model.Notification;

public class NotificationsActivityTest extends AppTest {

    private NotificationsActivity start(String liveNotification) {
        // Passing null to putString removes the key, which gives the no-value case.
        prefs().edit().putString("live_notification", liveNotification).commit();
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        idle();
        return activity;
    }

    @After
    public void restoreTimeZone() {
        // Passing null restores the JVM's own default zone.
        TimeZone.setDefault(null);
    }

    @Test
    public void listsTheStoredEntriesInTheDevicesTimeZone() {
        signInAlice();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // As NotificationService stores them: uId, name and the time in epoch milliseconds (14:30 UTC).
        NotificationsActivity activity = start("[{\"uId\":\"bob02\",\"name\":\"Bruno\",\"time\":1709649000000},"
                + "{\"uId\":\"erin05\",\"name\":\"Erika\",\"time\":1709649000000}]");
        ListView list = (ListView) activity.findViewById(R.id.notification_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Bruno", ((TextView) row.findViewById(R.id.tv_notifi_user_name)).getText().toString());
        // Berlin's one-hour offset turns the 14:30 UTC time into 03:30 PM, shown in 12-hour form.
        assertEquals("05/Mar 03:30 PM", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("Erika", ((TextView) list.getChildAt(1).findViewById(R.id.tv_notifi_user_name))
                .getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_noti).getVisibility());
    }

    @Test
    public void malformedOrEmptyShowsTheEmptyLabel() {
        // No value, text that is not JSON, and a JSON array of strings instead of objects each
        // give an empty list.
        String[] stored = {null, "not json", "[\"Bruno\"]"};
        for (String value : stored) {
            NotificationsActivity activity = start(value);
            // The stored value doubles as the assertion message, so a failure names its case.
            assertEquals(value, 0, ((ListView) activity.findViewById(R.id.notification_list)).getAdapter().getCount());
            assertEquals(value, View.VISIBLE, activity.findViewById(R.id.tv_no_noti).getVisibility());
        }
    }

    @Test
    public void aRowShowsOnlyItsOwnSendersPicture() {
        ArrayList<Notification> list = new ArrayList<>();
        for (String uid : new String[]{"bob02", "erin05", "gone07"}) {
            Notification noti = new Notification();
            noti.setId(uid);
            // Times are given as epoch milliseconds in a string.
            noti.setTime("1709649000000");
            list.add(noti);
        }
        NotificationAdapter adapter = new NotificationAdapter(app, R.layout.notification_list_item, list);
        ListView parent = new ListView(app);
        View row = adapter.getView(0, null, parent);
        ImageView picture = (ImageView) row.findViewById(R.id.iv_notifi_user_profile);
        // Bruno's row is reused for Erika, who has no picture, before his answer comes.
        adapter.getView(1, row, parent);
        idle();
        assertEquals(R.drawable.user_icon, shadowOf(picture.getDrawable()).getCreatedFromResId());
        adapter.getView(0, row, parent);
        idle();
        // Bruno's picture has loaded, and rebinding the row to Erika must put the default icon
        // back.
        adapter.getView(1, row, parent);
        assertEquals(R.drawable.user_icon, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // A sender whose record is gone keeps the default picture.
        adapter.getView(2, null, parent);
        // This case has no assertion; it only has to bind and settle without throwing.
        idle();
    }
}

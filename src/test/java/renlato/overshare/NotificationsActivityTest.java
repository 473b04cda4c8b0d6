package renlato.overshare;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.TimeZone;

public class NotificationsActivityTest extends AppTest {

    private NotificationsActivity start(String liveNotification) {
        prefs().edit().putString("live_notification", liveNotification).commit();
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        idle();
        return activity;
    }

    @After
    public void restoreTimeZone() {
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
        assertEquals("05/Mar 03:30", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("Erika", ((TextView) list.getChildAt(1).findViewById(R.id.tv_notifi_user_name))
                .getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_noti).getVisibility());
    }

    @Test
    public void malformedOrEmptyShowsTheEmptyLabel() {
        String[] stored = {null, "not json", "[\"Bruno\"]"};
        for (String value : stored) {
            NotificationsActivity activity = start(value);
            assertEquals(value, 0, ((ListView) activity.findViewById(R.id.notification_list)).getAdapter().getCount());
            assertEquals(value, View.VISIBLE, activity.findViewById(R.id.tv_no_noti).getVisibility());
        }
    }
}

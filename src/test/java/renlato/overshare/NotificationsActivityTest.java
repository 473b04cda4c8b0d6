package renlato.overshare;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationsActivityTest extends AppTest {

    private NotificationsActivity start(String liveNotification) {
        prefs().edit().putString("live_notification", liveNotification).commit();
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void listsTheStoredEntries() {
        signInAlice();
        // As NotificationService stores them: uId, name and the Date.toString() text (here in UTC).
        String when = "Tue Mar 05 14:30:00 UTC 2024";
        NotificationsActivity activity = start("[{\"uId\":\"bob02\",\"name\":\"Bruno\",\"time\":\""
                + when + "\"},{\"uId\":\"erin05\",\"name\":\"Erika\",\"time\":\"" + when + "\"}]");
        ListView list = (ListView) activity.findViewById(R.id.notification_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Bruno", ((TextView) row.findViewById(R.id.tv_notifi_user_name)).getText().toString());
        assertEquals(new SimpleDateFormat("dd/MMM hh:mm").format(new Date(1709649000000L)),
                ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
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

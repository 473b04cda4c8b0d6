/*
 * Runs MainActivity, the home screen, under Robolectric for a signed-in user and checks what
 * opening it writes and shows. Opening home recounts the follow, friend and sidekick counters and
 * raises the level from points. Five seconds later it offers a daily check-in whose reward grows
 * with a streak kept in the day_count and last_check_in_date preferences. checkIn() seeds those
 * two preferences, opens home, waits out the delay and clicks the dialog, returning its day and
 * points text. Other tests cover the address handed to the live list, the Go live button and the
 * location listeners.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

public class MainActivityTest extends AppTest {

    /**
     * Milliseconds in one day, used to place the last check-in relative to now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Home opened msAgo after a check-in on streak day dayCount; its check-in dialog, if any, clicked. */
    private String checkIn(long msAgo, int dayCount) {
        // last_check_in_date holds epoch milliseconds as a string.
        prefs().edit().putString("last_check_in_date", (System.currentTimeMillis() - msAgo) + "")
                .putInt("day_count", dayCount).commit();
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no check-in is offered, which the same-day case expects.
        if (dialog.findViewById(R.id.tv_check_in) == null || !dialog.isShowing()) {
            return null;
        }
        dialog.findViewById(R.id.tv_check_in).performClick();
        idle();
        Dialog earned = ShadowDialog.getLatestDialog();
        return text(earned, R.id.tv_day) + ", " + text(earned, R.id.tv_earn_points);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void homeChecksInKeepsTheCountsAndListsByTheAddress() {
        signInAlice();
        database.getReference("users/alice01/following").setValue(0);
        database.getReference("users/alice01/o_friends").setValue(0);
        MainActivity activity = start();
        // Both counters were set to 0 above and come back as 2, so home recomputes them instead of
        // keeping the stored value; sidekicks follows the followers list live and drops to 0 once
        // bob02 is removed.
        assertEquals(2L, read("users/alice01/following"));
        assertEquals(2L, read("users/alice01/o_friends"));
        assertEquals(1L, read("users/alice01/sidekicks"));
        database.getReference("followers/alice01/bob02").removeValue();
        idle();
        assertEquals(0L, read("users/alice01/sidekicks"));

        // The first check-in, five seconds after home opens.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_check_in).performClick();
        idle();
        // Day 1 earns 25: 145 here is 120 plus 25, just as the next test's 170 is 120 plus a day-2
        // reward of 50.
        assertEquals(145L, read("users/alice01/o_points"));
        assertEquals(1, prefs().getInt("day_count", 0));
        assertEquals("Earn O-Points 25", text(ShadowDialog.getLatestDialog(), R.id.tv_earn_points));

        Fragment live = activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(ADDRESS, live.getArguments().getString("address"));
        assertEquals(2, LiveListsTest.shown((ListView) live.getView().findViewById(R.id.live_list)).size());
        ViewPager pager = activity.findViewById(R.id.pager);
        activity.findViewById(R.id.tv_global).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.tv_local).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void checkInStreakGrowsDailyRestartsAfterAMissedDayAndWaitsOnTheSameDay() {
        signInAlice();
        // A day and a minute ago falls on yesterday, so streak day 1 becomes day 2; each reward is
        // 25 times its day number, so 120 + 50 = 170.
        assertEquals("Day 2, Earn O-Points 50", checkIn(DAY + 60_000, 1));
        assertEquals(2, prefs().getInt("day_count", 0));
        assertEquals(170L, read("users/alice01/o_points"));

        // Day 7 pays 175 (7 x 25) and ends the cycle: day_count goes back to 0, not 7.
        assertEquals("Day 7, Earn O-Points 175", checkIn(DAY + 60_000, 6));
        assertEquals(0, prefs().getInt("day_count", -1));

        // Three days ago skips a whole day, so the streak restarts at day 1 whatever day_count
        // held; 170 + 175 + 25 = 370 points.
        assertEquals("Day 1, Earn O-Points 25", checkIn(3 * DAY, 4));
        assertEquals(1, prefs().getInt("day_count", 0));
        assertEquals(370L, read("users/alice01/o_points"));

        // Hour and minute are zeroed but not seconds, so sinceMidnight counts from a moment in the
        // first minute of today.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long sinceMidnight = System.currentTimeMillis() - midnight.getTimeInMillis();
        // At most an hour ago and never before that moment, so the last check-in was today: no
        // dialog and no points.
        assertNull(checkIn(Math.min(60 * 60_000, sinceMidnight), 1));
        assertEquals(370L, read("users/alice01/o_points"));

        // Late yesterday evening, less than a day ago: the next calendar day continues the streak.
        assertEquals("Day 2, Earn O-Points 50", checkIn(sinceMidnight + 30 * 60_000, 1));
    }

    @Test
    public void theNetworkFixServesWithoutAGpsFixAndUpdatesStopWithTheScreen() {
        signInAlice();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider has a fix and the GPS last fix is null, yet the live fragment
        // still gets ADDRESS.
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(39.78);
        network.setLongitude(-89.65);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Fragment live = home.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(ADDRESS, live.getArguments().getString("address"));

        // Taking the activity through destroy must unregister every location listener it added.
        home.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void levelRisesPer700PointsExceptAtAMilestone() {
        signInAlice();
        // 1500 points rise two levels at 700 each, ending at level 5 with 1500 - 1400 = 100 points
        // left.
        database.getReference("users/alice01/o_points").setValue(1500);
        start();
        assertEquals(5L, read("users/alice01/level"));
        assertEquals(100L, read("users/alice01/o_points"));
        // A check-in in the same visit adds to what the level-up left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_check_in).performClick();
        idle();
        assertEquals(125L, read("users/alice01/o_points"));
        // Level 8 rises to 9, so Go live in the same visit shows the level-9 milestone.
        database.getReference("users/alice01/level").setValue(8);
        // Level 8 with 760 points passes 700 and rises to 9.
        database.getReference("users/alice01/o_points").setValue(760);
        start().findViewById(R.id.iv_live).performClick();
        idle();
        assertEquals(app.getString(R.string.level0_complete), text(ShadowDialog.getLatestDialog(), R.id.tv_msg));

        database.getReference("users/alice01/level").setValue(9);
        database.getReference("users/alice01/o_points").setValue(800);
        // At level 9 the 800 points stay untouched: there is no rise past the milestone.
        start();
        assertEquals(9L, read("users/alice01/level"));
        assertEquals(800L, read("users/alice01/o_points"));
    }

    @Test
    public void goingLiveAsksToRecordButAtLevelNineShowsTheMilestoneInstead() {
        signInAlice();
        MainActivity activity = start();
        activity.findViewById(R.id.iv_live).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyBroadcastActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(ADDRESS, live.getStringExtra("myBoradcastLocation"));
        assertFalse(live.getBooleanExtra("record", true));

        database.getReference("users/alice01/level").setValue(9);
        activity = start();
        activity.findViewById(R.id.iv_live).performClick();
        idle();
        assertEquals(app.getString(R.string.level0_complete), text(ShadowDialog.getLatestDialog(), R.id.tv_msg));
        // At level 9 the milestone dialog takes the place of the record question, and no activity
        // starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renlato.overshare.fragment.GlobalFragment;
import renlato.overshare.fragment.LiveFragment;
import renlato.overshare.fragment.LocalFragment;
import renlato.overshare.model.Users;

public class LiveListsTest extends AppTest {

    /** The fragment's list, the fragment hosted with an address as MainActivity's pager gives it. */
    static ListView host(Fragment fragment, int list, String address) {
        Bundle args = new Bundle();
        args.putString("address", address);
        fragment.setArguments(args);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return (ListView) fragment.getView().findViewById(list);
    }

    static List<String> shown(ListView list) {
        List<String> uids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            uids.add(((Users) list.getAdapter().getItem(i)).getUid());
        }
        return uids;
    }

    private static Intent tap(ListView list, String uid) {
        // Scrolled to first: a row's record loads when it comes on screen.
        int position = shown(list).indexOf(uid);
        list.setSelection(position);
        idle();
        list.performItemClick(null, position, position);
        return shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
    }

    private void goLive(String uid, String address) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", uid);
        user.put("profile_url", "");
        user.put("cover_profile_url", "");
        user.put("live_status", true);
        user.put("liveStatus_country", "true_" + address.split(" ")[2]);
        user.put("liveStatus_city", "true_" + address);
        database.getReference("users/" + uid).setValue(user);
    }

    @Test
    public void liveListsTheCountryAndOpensTheViewerButRefusesABlockedViewer() {
        signIn("carol@example.com", "carol-pass", "carol03");
        goLive("gus07", "Ogdenville Region Freedonia");
        goLive("hal08", "Springfield Region Elbonia");
        ListView list = host(new LiveFragment(), R.id.live_list, ADDRESS);
        assertEquals(3, shown(list).size());
        assertTrue(shown(list).containsAll(Arrays.asList("bob02", "frank06", "gus07")));

        // frank06 blocks carol03.
        assertNull(tap(list, "frank06"));
        assertEquals("Sorry you are blocked by broadcaster.", ShadowToast.getTextOfLatestToast());

        Intent viewer = tap(list, "bob02");
        assertEquals(LiveBroadcastActivity.class.getName(), viewer.getComponent().getClassName());
        Users bob = (Users) viewer.getSerializableExtra("userId");
        assertEquals("bob02", bob.getUid());
        assertEquals("Bruno", bob.getName());
    }

    @Test
    public void localMatchesTheWholeAddressAndGlobalEveryoneLive() {
        signInAlice();
        goLive("gus07", "Ogdenville Region Freedonia");
        goLive("hal08", "Springfield Region Elbonia");
        ListView local = host(new LocalFragment(), R.id.local_list, ADDRESS);
        assertEquals(Arrays.asList("bob02"), shown(local));
        assertEquals(LiveBroadcastActivity.class.getName(), tap(local, "bob02").getComponent().getClassName());

        ListView global = host(new GlobalFragment(), R.id.global_list, ADDRESS);
        assertEquals(4, shown(global).size());
        assertTrue(shown(global).containsAll(Arrays.asList("bob02", "frank06", "gus07", "hal08")));
        Intent viewer = tap(global, "hal08");
        assertEquals("hal08", ((Users) viewer.getSerializableExtra("userId")).getUid());
    }

    @Test
    public void pagesOfSixAndTheEmptyView() {
        signInAlice();
        for (int i = 0; i < 7; i++) {
            goLive("fan" + i, ADDRESS);
        }
        // bob02 and seven more live here: six shown, the rest when the last row comes on screen.
        ListView list = host(new LocalFragment(), R.id.local_list, ADDRESS);
        assertEquals(6, shown(list).size());
        list.setSelection(5);
        idle();
        assertEquals(8, shown(list).size());

        ListView empty = host(new LiveFragment(), R.id.live_list, "Springfield Region Nowhere");
        assertEquals(0, shown(empty).size());
        View parent = (View) empty.getParent().getParent();
        assertEquals(View.VISIBLE, parent.findViewById(R.id.layout_empty).getVisibility());
    }
}

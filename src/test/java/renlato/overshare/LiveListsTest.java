/*
 * Tests the live, local and global list fragments and their adapters against the seeded database.
 * host attaches a fragment to a plain FragmentActivity with an "address" argument and returns its
 * ListView, shown reads the uids the adapter holds, and tap scrolls to a row and clicks it. goLive
 * writes a live user whose liveStatus_country and liveStatus_city fields carry "true_" plus the
 * country or the full address, which is what the fragments filter on. Further tests cover blocked
 * viewers, pages of six, the empty view, rows whose record never arrives, the blocked-id list,
 * thousands formatting, and listeners released after a refresh and removal.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renlato.overshare.adapter.GlobalAdapter;
import renlato.overshare.adapter.LiveAdapter;
import renlato.overshare.adapter.LocalAdapter;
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
        // commitNow attaches the fragment synchronously so getView() is non-null; idle() then lets
        // its queries return.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return (ListView) fragment.getView().findViewById(list);
    }

    static List<String> shown(ListView list) {
        List<String> uids = new ArrayList<>();
        // A list that has no adapter yet yields an empty list.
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
        // Returns null when the tap started no activity, as happens for a blocked viewer.
        return shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
    }

    private void goLive(String uid, String address) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", uid);
        user.put("profile_url", "");
        user.put("cover_profile_url", "");
        user.put("live_status", true);
        // The country is the address's third space-separated word: "Ogdenville Region Freedonia"
        // gives "true_Freedonia". An address with fewer than three words would throw.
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
        // gus07 shares the country and is listed; hal08, in Elbonia, is not.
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
        // Local needs the whole address to match, so gus07, with the same country but another
        // city, is left out.
        assertEquals(Arrays.asList("bob02"), shown(local));
        assertEquals(LiveBroadcastActivity.class.getName(), tap(local, "bob02").getComponent().getClassName());

        ListView global = host(new GlobalFragment(), R.id.global_list, ADDRESS);
        // Global ignores the address and lists every live user, including Elbonia's hal08.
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
        // Eight users are live here, but only the first page of six is listed.
        assertEquals(6, shown(list).size());
        // Row index 5, the last of the page, coming on screen loads the remaining two.
        list.setSelection(5);
        idle();
        assertEquals(8, shown(list).size());

        ListView empty = host(new LiveFragment(), R.id.live_list, "Springfield Region Nowhere");
        assertEquals(0, shown(empty).size());
        // The empty view sits in the list's grandparent layout.
        View parent = (View) empty.getParent().getParent();
        assertEquals(View.VISIBLE, parent.findViewById(R.id.layout_empty).getVisibility());
    }

    /** The three lists' adapters over one entry known by its uid, drawn twice before its record arrives. */
    private static List<ArrayAdapter<Users>> rows(String uid) {
        Context c = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<ArrayAdapter<Users>> adapters = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ArrayList<Users> entries = new ArrayList<>();
            entries.add(new Users());
            entries.get(0).setUid(uid);
            // Every adapter gets its own list holding a single Users entry with only a uid, so its
            // row must load the rest of the record.
            ArrayAdapter<Users> adapter = i == 0 ? new LiveAdapter(c, R.layout.list_item_layout, entries)
                    : i == 1 ? new LocalAdapter(c, R.layout.list_item_layout, entries)
                    : new GlobalAdapter(c, R.layout.list_item_layout, entries);
            // The row is drawn twice, so an adapter that registered a listener on each draw would
            // be exposed by the duplicate-check test.
            adapter.getView(0, null, new ListView(c));
            adapter.getView(0, null, new ListView(c));
            adapters.add(adapter);
        }
        // Lets the record loads started by the draws complete.
        idle();
        return adapters;
    }

    @Test
    public void aRowWithoutARecordStaysUnloaded() {
        signInAlice();
        for (ArrayAdapter<Users> adapter : rows("ghost09")) {
            assertNull(adapter.getItem(0).getName());
        }
    }

    @Test
    public void aRowKeepsOneCopyOfEachBlockedId() {
        signInAlice();
        List<ArrayAdapter<Users>> adapters = rows("frank06");
        // Changing viewers delivers a fresh record, and the block entry adds dave04 next to the
        // seeded carol03; each must appear once despite the two draws.
        database.getReference("users/frank06/viewers").setValue(5);
        database.getReference("block_users/frank06/dave04").setValue("dave04");
        idle();
        for (ArrayAdapter<Users> adapter : adapters) {
            assertEquals(Arrays.asList("carol03", "dave04"), adapter.getItem(0).getBlockUser());
        }
        // A removed block entry drops out of every adapter's list.
        database.getReference("block_users/frank06/carol03").removeValue();
        idle();
        for (ArrayAdapter<Users> adapter : adapters) {
            assertEquals(Arrays.asList("dave04"), adapter.getItem(0).getBlockUser());
        }
    }

    @Test
    public void countersInThousandsKeepThreeDigits() {
        signInAlice();
        database.getReference("users/bob02/viewers").setValue(1050);
        database.getReference("users/bob02/likes").setValue(2500);
        database.getReference("users/bob02/share").setValue(1005);
        for (ArrayAdapter<Users> adapter : rows("bob02")) {
            View row = adapter.getView(0, null, new ListView(adapter.getContext()));
            // A count of 1000 or more is divided by 1000 and shown with three decimals: 1050
            // becomes "1.050 k", 2500 "2.500 k" and 1005 "1.005 k".
            assertEquals("1.050 k", ((TextView) row.findViewById(R.id.tv_view)).getText().toString());
            assertEquals("2.500 k", ((TextView) row.findViewById(R.id.tv_likes)).getText().toString());
            assertEquals("1.005 k", ((TextView) row.findViewById(R.id.tv_share)).getText().toString());
        }
    }

    @Test
    public void aRefreshedListLetsGoOfTheDatabaseWhenClosed() {
        signIn("carol@example.com", "carol-pass", "carol03");
        Fragment[] fragments = {new LiveFragment(), new LocalFragment(), new GlobalFragment()};
        int[] ids = {R.id.live_list, R.id.local_list, R.id.global_list};
        List<ListView> lists = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            lists.add(host(fragments[i], ids[i], ADDRESS));
            ((SwipeRefreshLayout.OnRefreshListener) fragments[i]).onRefresh();
            idle();
            fragments[i].getFragmentManager().beginTransaction().remove(fragments[i]).commitNow();
        }
        Map<String, Object> ended = new HashMap<>();
        ended.put("live_status", false);
        ended.put("liveStatus_country", "false_Freedonia");
        ended.put("liveStatus_city", "false_" + ADDRESS);
        // Bob's broadcast ends after all three fragments are gone; had a listener stayed attached,
        // bob02 would leave the lists.
        database.getReference("users/bob02").updateChildren(ended);
        idle();
        for (ListView list : lists) {
            assertTrue(shown(list).contains("bob02"));
        }
    }
}

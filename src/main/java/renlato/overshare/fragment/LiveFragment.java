/*
 * Shows a paged list of the users who are broadcasting live in the same country as the address in
 * the fragment's arguments, leaving out the signed-in user. loadLiveUser attaches a realtime
 * database listener, and each update it delivers brings liveArrayList in line with the result.
 * addItem then copies pages of six from liveArrayList into sendedArrayList, which is the list the
 * LiveAdapter shows. onResume and onRefresh clear both lists and reload, onPause detaches the
 * listener, and scrolling to the bottom pulls in the next page. Without an address, no adapter or
 * listener is set up and nothing loads.
 */
package renlato.overshare.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Map;

import renlato.overshare.LiveBroadcastActivity;
import renlato.overshare.R;
import renlato.overshare.adapter.LiveAdapter;
import renlato.overshare.model.Users;

public class LiveFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "LiveFragment";

    private String mParam1;
    private String mParam2;
    private ListView live_list;
    private LinearLayout layout_empty;
    private View v;
    /**
     * These come from the "address" argument; country decides which users the database query
     * matches.
     */
    private String myLocationAddres,city,country;
    private FirebaseUser user;
    /**
     * liveArrayList holds every matched live user in the order they arrived. sendedArrayList is
     * the shown prefix of it and is the list the adapter renders, so any change to it needs
     * notifyDataSetChanged.
     */
    private ArrayList<Users> liveArrayList,sendedArrayList;
    private LiveAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    // the list's database listener, removed when the screen pauses or the list is reloaded
    private Query query;
    private ValueEventListener listener;
    /**
     * loadFrom is the index of the next user to show, pageSize the number of users a page adds.
     */
    private int loadFrom=0,pageSize=6;
    View footerView;

    public LiveFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LiveFragment.
     */
    public static LiveFragment newInstance(String param1, String param2) {
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_live, container, false);
        // This needs an arguments bundle that carries "address", which newInstance does not add. A
        // null address leaves the list with no adapter, click handler or scroll handler.
        myLocationAddres = getArguments().getString("address");
        Log.e(TAG, "onCreateView: "+myLocationAddres );
        if (myLocationAddres!=null) {
            // The address must have at least three space-separated words. For "A B C", city
            // becomes "A B" and country becomes "C"; any further words are ignored.
            city = myLocationAddres.split(" ")[0] + " " + myLocationAddres.split(" ")[1];
            country = myLocationAddres.split(" ")[2];
        }
        live_list=v.findViewById(R.id.live_list);
        layout_empty =v.findViewById(R.id.layout_empty);
        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        user = FirebaseAuth.getInstance().getCurrentUser();
        liveArrayList = new ArrayList<>();
        sendedArrayList = new ArrayList<>();
        if (myLocationAddres!=null) {
            footerView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, null, false);


            adapter = new LiveAdapter(getContext(), R.layout.list_item_layout, sendedArrayList);
            live_list.setAdapter(adapter);
            live_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Users broadcaster = (Users) parent.getItemAtPosition(position);
                    // live_status is read from the Users object of the tapped row; when it is
                    // false the viewer is asked to refresh instead.
                    if (broadcaster.live_status==true) {
                        ArrayList<String> blockUsers=broadcaster.getBlockUser();
                        Log.e(TAG, "onItemClick: "+blockUsers);
                        // A broadcaster whose block list contains the viewer's uid cannot be
                        // opened.
                        if (blockUsers.contains(user.getUid())){
                            Toast.makeText(getContext(),"Sorry you are blocked by broadcaster.",Toast.LENGTH_SHORT).show();
                        }else {
                            Intent i = new Intent(getContext(), LiveBroadcastActivity.class);
                            // The whole live list, not just the shown pages, is passed along with
                            // the chosen broadcaster.
                            i.putExtra("liveUsers", liveArrayList);
                            i.putExtra("userId", broadcaster);
                            startActivity(i);
                        }

                    }
                    else {
                        Toast.makeText(getContext(),"User not live please refresh your list",Toast.LENGTH_SHORT).show();
                    }
                }
            });
            live_list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The bottom is reached when the first visible index plus the visible count
                    // equals the row count. For example, first 2, visible 4 and total 6 with 14
                    // users loaded calls addItem, which shows rows up to index 11.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if ((lastInScreen == totalItemCount) && (totalItemCount != 0)) {
                        if (totalItemCount < liveArrayList.size()) {
                            addItem();

                        }
                        Log.e(TAG, "onScroll: ");
                    }
                }
            });


        }
        return v;

    }


    // append the next page of users to the displayed list
    private void addItem() {
        // Copies up to pageSize users starting at loadFrom and stops at the end of liveArrayList.
        // With 14 users, calls add 0-5, 6-11, then 12-13, and loadFrom ends at 14.
        for (int i = loadFrom; i<loadFrom+pageSize && i<liveArrayList.size(); i++){
            sendedArrayList.add(liveArrayList.get(i));
        }
        if(loadFrom+pageSize<liveArrayList.size()) {
            loadFrom += pageSize;
        }else{
            loadFrom = liveArrayList.size();
        }

        // adapter stays null when no address was given, so there is nothing to notify then.
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen rebuilds the list from scratch, so the listener's first update
        // refills it from position zero.
        liveArrayList.clear();
        sendedArrayList.clear();
        loadFrom=0; // reset position
        if (myLocationAddres!=null) {
            // Posted, so that setting the spinner and starting the load run from the UI thread's
            // queue after the view is attached.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    loadLiveUser();

                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume loads the list again and adds a new listener.
        if (listener != null) {
            // query is non-null whenever listener is, because loadLiveUser assigns both together.
            query.removeEventListener(listener);
        }
    }

    @Override
    public void onRefresh() {
        liveArrayList.clear();
        sendedArrayList.clear();
        loadFrom=0; // reset position
        if (myLocationAddres!=null) {
            loadLiveUser();
        }
    }

    private void loadLiveUser() {
        // Only one listener stays attached: a reload replaces the one before.
        if (listener != null) {
            query.removeEventListener(listener);
        }
        // Matches users whose liveStatus_country equals "true_" followed by the country word, for
        // example "true_C" for country "C".
        query = FirebaseDatabase.getInstance().getReference("users").orderByChild("liveStatus_country").equalTo("true_"+country);
        listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Users who left the result have ended their broadcast, so both lists drop them.
                Map<?, ?> live = (Map<?, ?>) dataSnapshot.getValue();
                // The loop walks backwards so that removing index i does not shift entries still
                // to be checked; each removed user is also taken off the shown list.
                for (int i = liveArrayList.size() - 1; i >= 0; i--) {
                    if (live == null || !live.containsKey(liveArrayList.get(i).getUid())) {
                        sendedArrayList.remove(liveArrayList.remove(i));
                    }
                }
                // Removals keep sendedArrayList a prefix of liveArrayList, so the next page starts
                // right after what is already shown.
                loadFrom = sendedArrayList.size();
                if (dataSnapshot.exists()){
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        String uid = postSnapshot.getKey();
                        boolean exist=false;
                        // The signed-in user is never listed, and a uid already present is not
                        // added twice, so repeated updates only append newcomers at the end.
                        if (!user.getUid().equals(uid)) {
                            for(Users users: liveArrayList){
                                if(users.getUid().equals(uid)) {
                                    exist=true;
                                    break;
                                }
                            }
                            if (!exist) {
                                // Only the uid is set on a new entry here.
                                Users u = new Users();
                                u.setUid(uid);
                                liveArrayList.add(u);
                            }
                        }

                    }
                    adapter.notifyDataSetChanged();
                }
                // An empty result shows layout_empty. Otherwise the first page is shown if none is yet,
                // and later pages come as the list scrolls.
                if (liveArrayList.size()>0){
                    layout_empty.setVisibility(View.GONE);
                    // Only an empty display gets a first page here; later updates leave the shown
                    // pages as they are.
                    if (sendedArrayList.isEmpty()) {
                        addItem();
                    }
                }else {
                    layout_empty.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " );
                swipeRefreshLayout.setRefreshing(false);
                // A cancelled listen shows the empty layout whatever the lists still hold.
                layout_empty.setVisibility(View.VISIBLE);
            }
        });

    }
}

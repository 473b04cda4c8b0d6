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
import renlato.overshare.adapter.GlobalAdapter;
import renlato.overshare.model.Users;

/**
 * Lists every user whose live_status is true, except the signed-in user, six at a time as the list
 * scrolls. globalArrayList holds every match; sendedArrayList is the slice the adapter shows.
 */
public class GlobalFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "GlobalFragment";

    private String mParam1;
    private String mParam2;
    private LinearLayout layout_empty;
    private View v;
    private FirebaseUser user;
    private ArrayList<Users> globalArrayList,sendedArrayList;
    private ListView global_list;
    private SwipeRefreshLayout swipeRefreshLayout;
    // the list's database listener, removed when the screen pauses or the list is reloaded
    private Query query;
    private ValueEventListener listener;
    private GlobalAdapter adapter;
    /**
     * loadFrom is the index of the next user to show, pageSize the number of users a page adds.
     */
    private int loadFrom=0,pageSize=6;
    private View footerView;

    public GlobalFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GlobalFragment.
     */
    public static GlobalFragment newInstance(String param1, String param2) {
        GlobalFragment fragment = new GlobalFragment();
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
        v = inflater.inflate(R.layout.fragment_global, container, false);

        global_list =v.findViewById(R.id.global_list);
        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        layout_empty =v.findViewById(R.id.layout_empty);
        user = FirebaseAuth.getInstance().getCurrentUser();
        globalArrayList = new ArrayList<>();
        sendedArrayList = new ArrayList<>();
        footerView=((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout,null,false);
        // The adapter is bound to sendedArrayList, so only users copied in by addItem appear. Any
        // change must be followed by notifyDataSetChanged.
        adapter = new GlobalAdapter(getContext(),R.layout.list_item_layout,sendedArrayList);
        global_list.setAdapter(adapter);



        global_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Users user = (Users) parent.getItemAtPosition(position);
                if (user.live_status==true) {
                    Intent i = new Intent(getContext(), LiveBroadcastActivity.class);
                    // Sends the whole match list, not just the page on screen. It goes as a
                    // Serializable extra, so Users must be serializable.
                    i.putExtra("liveUsers",globalArrayList);
                    i.putExtra("userId", user);
                    startActivity(i);
                }
                else {
                    Toast.makeText(getContext(),"User not live please refresh your list",Toast.LENGTH_SHORT).show();
                }
            }
        });

        global_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // True when the last row is on screen. The zero check stops an empty list from
                // starting paging.
                if((lastInScreen == totalItemCount) && (totalItemCount!=0)){
                    // Loads another page only while globalArrayList still holds users not yet
                    // shown.
                    if(totalItemCount<globalArrayList.size()) {
                        addItem();

                    }
                    Log.e(TAG, "onScroll: ");
                }
            }

        });

        return v;

    }

    // append the next page of users to the displayed list
    private void addItem() {
        // Copies up to pageSize users starting at loadFrom and stops at the end of globalArrayList.
        // With 14 users, successive calls add 0-5, then 6-11, then 12-13. loadFrom ends at 14, and
        // later calls add nothing.
        for (int i = loadFrom; i<loadFrom+pageSize && i<globalArrayList.size(); i++){
            sendedArrayList.add(globalArrayList.get(i));
        }
        // Clamping loadFrom to the list size keeps it from running past the end.
        if(loadFrom+pageSize<globalArrayList.size()) {
            loadFrom += pageSize;
        }else{
            loadFrom = globalArrayList.size();
        }

        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing both lists and resetting loadFrom lets the next snapshot rebuild the list, with
        // paging starting again at the first page.
        globalArrayList.clear();
        sendedArrayList.clear();
        loadFrom=0; // reset position
        // Posting delays setRefreshing until the layout is attached, so the spinner shows when the
        // screen first appears.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadLiveUser();

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume loads the list again and adds a new listener.
        if (listener != null) {
            query.removeEventListener(listener);
        }
    }

    @Override
    public void onRefresh() {
        globalArrayList.clear();
        sendedArrayList.clear();
        loadFrom=0; // reset position
        loadLiveUser();
    }

    private void loadLiveUser() {
        // Only one listener stays attached: a reload replaces the one before.
        if (listener != null) {
            query.removeEventListener(listener);
        }
        // Matches users whose live_status child equals boolean true.
        query = FirebaseDatabase.getInstance().getReference("users").orderByChild("live_status").equalTo(true);
        // A value listener stays attached and fires again on every change under the query, not
        // just once.
        listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Users who left the result have ended their broadcast, so both lists drop them.
                Map<?, ?> live = (Map<?, ?>) dataSnapshot.getValue();
                for (int i = globalArrayList.size() - 1; i >= 0; i--) {
                    if (live == null || !live.containsKey(globalArrayList.get(i).getUid())) {
                        sendedArrayList.remove(globalArrayList.remove(i));
                    }
                }
                loadFrom = sendedArrayList.size();
                if (dataSnapshot.exists()){
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        String uid = postSnapshot.getKey();
                        boolean exist=false;
                        // The signed-in user is never listed.
                        if (!user.getUid().equals(uid)) {
                            // Skips uids already in the list, so a repeat callback does not add
                            // the same user twice.
                            for(Users users: globalArrayList){
                                if(users.getUid().equals(uid)) {
                                    exist=true;
                                    break;
                                }
                            }
                            if (!exist) {
                                // Only the uid is set here.
                                Users u = new Users();
                                u.setUid(uid);
                                globalArrayList.add(u);
                            }
                        }

                    }
                    adapter.notifyDataSetChanged();
                }
                // An empty result, including a snapshot that does not exist, shows layout_empty.
                // Otherwise the first page is shown if none is yet, and later pages come as the list
                // scrolls.
                if (globalArrayList.size()>0){
                    layout_empty.setVisibility(View.GONE);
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
                // Stopping the spinner here keeps it from turning forever when the read is denied
                // or fails.
                Log.e(TAG, "onCancelled: " );
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

}

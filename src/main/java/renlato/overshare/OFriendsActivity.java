/*
 * Lists the signed-in user's friends found under o_friends/<uid> and opens a chat with the one
 * tapped. setUpUI binds the views and attaches OFriendsAdapter to an empty friendsList, then calls
 * getOFriendsUsers. That method attaches a child listener whose callbacks append a Users holding
 * only the child key as uid, then refresh the adapter. onDestroy detaches that listener.
 */
package renlato.overshare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;

import renlato.overshare.adapter.OFriendsAdapter;
import renlato.overshare.model.Users;

public class OFriendsActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = OFriendsActivity.class.getSimpleName();
    private FirebaseUser fUser;
    private FirebaseDatabase database;
    private ArrayList<Users> friendsList;
    private OFriendsAdapter friendsAdapter;
    /**
     * Kept so onDestroy can detach the exact listener that getOFriendsUsers attached; it stays
     * null until getOFriendsUsers runs.
     */
    private ChildEventListener oFriendsChildEventListener;

    // Views
    private ListView list_oFriends;
    private ImageView iv_back;
    private ProgressBar prog_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ofriends);
        setUpUI();
    }

    private void setUpUI() {
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();
        //Init views
        iv_back = (ImageView) findViewById(R.id.iv_back);
        list_oFriends = (ListView) findViewById(R.id.list_oFriends);
        prog_bar = (ProgressBar) findViewById(R.id.prog_bar);
        //Add onclick listeners
        iv_back.setOnClickListener(this);
        // This list is shared with the adapter: the child listener appends to this same instance
        // and then calls notifyDataSetChanged, so it must not be swapped for a new list.
        friendsList = new ArrayList<>();
        friendsAdapter = new OFriendsAdapter(this, R.layout.friends_list_layout, friendsList);
        list_oFriends.setAdapter(friendsAdapter);

        list_oFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's Users comes from the adapter and goes to ChatActivity under the
                // "user" extra; as built in onChildAdded, it has only its uid set here.
                Users o_friend = (Users) parent.getItemAtPosition(position);
                Intent i = new Intent(OFriendsActivity.this, ChatActivity.class);
                i.putExtra("user", o_friend);
                startActivity(i);
            }
        });

        getOFriendsUsers();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    private void getOFriendsUsers() {
        prog_bar.setVisibility(View.VISIBLE);
        // Each child under o_friends/<uid> is keyed by a friend's uid and its value is not read.
        // Firebase calls onChildAdded once for every existing child and again for each one added
        // later.
        Query q = database.getReference("o_friends").child(fUser.getUid());
        oFriendsChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    Log.e(TAG, "onChildAdded: " + dataSnapshot.getKey());
                    Users users = new Users();
                    users.setUid(dataSnapshot.getKey());
                    friendsList.add(users);
                }
                // The bar is hidden after the first child arrives and stays hidden for later ones,
                // while every arrival refreshes the list.
                prog_bar.setVisibility(View.GONE);
                friendsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Changes, removals and moves are only logged, so friendsList keeps an entry whose
                // child is later deleted until the screen is created again.
                Log.e(TAG, "onChildChanged: " + dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.e(TAG, "onChildRemoved: " + dataSnapshot);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildMoved: " + dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " + databaseError);
                prog_bar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The path is rebuilt to match the one in getOFriendsUsers so the same listener is
        // removed, and no later callbacks touch the list or adapter.
        database.getReference("o_friends").child(fUser.getUid()).removeEventListener(oFriendsChildEventListener);
        super.onDestroy();
    }
}

/*
 * Lists the users the signed-in user follows and opens a profile dialog on tap, from which the
 * user can follow, unfollow, block or unblock. Two child listeners keep the row list and two uid
 * lookup lists in step with "following/<uid>" and "block_users/<uid>". showProfile reads those
 * lists to choose the button labels, and its click handlers write to "following", "followers",
 * "o_friends" and "block_users". setUpUI attaches the listeners and onDestroy detaches them from
 * the same paths. fUser is used without a null check, so the screen must be opened while signed
 * in.
 */
package renlato.overshare;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import renlato.overshare.adapter.FollowingFriendsAdapter;
import renlato.overshare.model.Users;
import renlato.overshare.view.Label;

public class FollowingsFriendsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = FollowingsFriendsActivity.class.getSimpleName();

    private ImageView iv_back;
    private ListView list_following;
    private ProgressBar prog_bar;

    private FirebaseUser fUser;
    private FirebaseDatabase database;
    /**
     * Backs the adapter and is changed in place. Each change is followed by notifyDataSetChanged
     * so the ListView redraws.
     */
    private ArrayList<Users> friendsList;
    private FollowingFriendsAdapter friendsAdapter;
    /**
     * Hold uids only, as lookups for showProfile. contains() and remove() here are linear scans
     * that compare strings.
     */
    private ArrayList<String> blockUsersArrayList, followingArrayList;
    /**
     * Current text of the dialog's block and follow buttons. The click handlers branch by
     * comparing these to the literals "Block" and "Follow", so they rely on the layout and string
     * resources showing exactly those words.
     */
    private String blockText;
    private String follow;
    /**
     * Kept so onDestroy can remove exactly these listeners.
     */
    private ChildEventListener followingChildEventListener, blockUsersChildEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followings_friends);
        setUpUI();
    }

    private void setUpUI() {
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();

        iv_back = (ImageView) findViewById(R.id.iv_back);
        list_following = (ListView) findViewById(R.id.list_following);
        prog_bar = (ProgressBar) findViewById(R.id.prog_bar);
        iv_back.setOnClickListener(this);

        friendsList = new ArrayList<>();
        blockUsersArrayList = new ArrayList<>();
        followingArrayList = new ArrayList<>();

        // The adapter gets the same friendsList instance, so later additions and removals show up
        // after notifyDataSetChanged.
        friendsAdapter = new FollowingFriendsAdapter(this, R.layout.friends_list_layout, friendsList);
        list_following.setAdapter(friendsAdapter);
        list_following.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Users user = (Users) parent.getItemAtPosition(position);
                Log.e(TAG, "onItemClick: " + user.getUid());
                // A row whose record has not arrived yet opens no dialog.
                if (user.getName() == null) return;
                showProfile(user);
            }
        });

        // Both listeners deliver children asynchronously and are removed in onDestroy. A dialog
        // opened early reflects only the follow and block entries received so far.
        getFollowingUsers();
        loadBlockUser();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    private void getFollowingUsers() {
        prog_bar.setVisibility(View.VISIBLE);

        // Each child key under following/<uid> is a followed user's uid. The child values are not
        // read.
        Query q = database.getReference("following").child(fUser.getUid());
        followingChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // The progress bar is hidden on the first child callback or on cancellation,
                // whichever comes first.
                if (dataSnapshot.exists()) {

                    Log.e(TAG, "onChildAdded: " + dataSnapshot.getKey());
                    Users users = new Users();
                    users.setUid(dataSnapshot.getKey());
                    // Each uid goes into both the lookup list and the row list, which holds a
                    // Users object carrying only the uid.
                    followingArrayList.add(users.getUid());
                    friendsList.add(users);
                }
                prog_bar.setVisibility(View.GONE);
                friendsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.e(TAG, "onChildRemoved: " + dataSnapshot);
                // Removing the uid from the follow set makes the dialog offer Follow again for
                // that user, and its row leaves the list.
                followingArrayList.remove(dataSnapshot.getKey());
                // The break right after remove() keeps the for-each from advancing its iterator on
                // the changed list, which would throw ConcurrentModificationException. Only the
                // first row with that uid is removed.
                for (Users users : friendsList) {
                    if (users.getUid().equals(dataSnapshot.getKey())) {
                        friendsList.remove(users);
                        break;
                    }
                }
                friendsAdapter.notifyDataSetChanged();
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
        // Listeners are removed by rebuilding the same two references that setUpUI queried.
        database.getReference("following").child(fUser.getUid()).removeEventListener(followingChildEventListener);
        database.getReference("block_users").child(fUser.getUid()).removeEventListener(blockUsersChildEventListener);
        super.onDestroy();
    }

    private void loadBlockUser() {
        // The list starts empty, so the set is rebuilt only from the keys this listener delivers.
        blockUsersArrayList.clear();

        Query q = database.getReference("block_users").child(fUser.getUid());
        blockUsersChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                if (dataSnapshot.exists()) {
                    String blockUserId = dataSnapshot.getKey();
                    Log.e(TAG, "onChildAdded: blockUserId" + blockUserId);
                    // Each child key of block_users/<uid> is a blocked uid. Removal drops its
                    // first matching entry.
                    blockUsersArrayList.add(blockUserId);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildChanged: " + dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                Log.e(TAG, "onChildRemoved: " + dataSnapshot);

                blockUsersArrayList.remove(dataSnapshot.getKey());

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildMoved: " + dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " + databaseError);
            }
        });

    }

    /**
     * The dialog starts from the layout's default labels, then switches them to the unfollow and
     * unblock texts when the uid is in the matching lookup list. A blocked user's follow button is
     * hidden, so block state takes precedence.
     */
    private void showProfile(final Users user) {

        // Reset on every open, because these fields are shared by every dialog this activity
        // creates.
        blockText = "";
        follow = "";

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.show_profile_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
        HtmlImage iv_user_pic = (HtmlImage) dialog.findViewById(R.id.iv_user_pic);

        if (user.getProfile_url() != null && !user.getProfile_url().equals("")) {
            iv_user_pic.setSrcUrl(user.getProfile_url());
        }

        Label tv_user_name = (Label) dialog.findViewById(R.id.tv_user_name);
        tv_user_name.setText(user.getName() + " ( " + user.getGender() + " )");

        Label tv_token = (Label) dialog.findViewById(R.id.tv_token);
        // String concatenation turns any token value into text, so a null token shows as "null".
        tv_token.setText("" + user.getToken());

        Label tv_bio = (Label) dialog.findViewById(R.id.tv_bio);
        tv_bio.setText(user.getBio());

        final Label tv_block = (Label) dialog.findViewById(R.id.tv_block);
        final Label tv_follow = (Label) dialog.findViewById(R.id.tv_follow);

        // The labels are read back from the views so the handlers compare against what is actually
        // shown.
        blockText = tv_block.getText().toString().trim();
        follow = tv_follow.getText().toString().trim();

        if (followingArrayList.contains(user.getUid())) {
            tv_follow.setText(getString(R.string.unfollow));
            follow = tv_follow.getText().toString().trim();
        }

        if (blockUsersArrayList.contains(user.getUid())) {
            tv_follow.setVisibility(View.GONE);
            tv_block.setText(getString(R.string.unblock));
            blockText = tv_block.getText().toString().trim();
        }

        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Following writes four entries, each keyed and valued by a uid:
                // following/me/them, followers/them/me, and o_friends in both directions.
                // updateChildren merges, so other children stay. Unfollow removes the same four
                // entries. The label flips at once without waiting for the writes, and the
                // following listener then adds or removes the list row.
                if (follow.equals("Follow")) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(user.getUid(), user.getUid());
                    database.getReference("following/" + fUser.getUid()).updateChildren(map);

                    Map<String, Object> map2 = new HashMap<String, Object>();
                    map2.put(fUser.getUid(), fUser.getUid());
                    database.getReference("followers/" + user.getUid()).updateChildren(map2);

                    //Add friend
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put(user.getUid(), user.getUid());
                    database.getReference("o_friends/" + fUser.getUid()).updateChildren(m);

                    Map<String, Object> m2 = new HashMap<String, Object>();
                    m2.put(fUser.getUid(), fUser.getUid());
                    database.getReference("o_friends/" + user.getUid()).updateChildren(m2);

                    tv_follow.setText(getString(R.string.unfollow));
                    follow = tv_follow.getText().toString().trim();

                } else {

                    database.getReference("following/" + fUser.getUid()).child(user.getUid()).removeValue();
                    database.getReference("followers/" + user.getUid()).child(fUser.getUid()).removeValue();

                    database.getReference("o_friends/" + fUser.getUid()).child(user.getUid()).removeValue();
                    database.getReference("o_friends/" + user.getUid()).child(fUser.getUid()).removeValue();

                    tv_follow.setText(getString(R.string.follow));
                    follow = tv_follow.getText().toString().trim();
                }
            }
        });

        tv_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Block adds block_users/me/them and hides the follow button. Unblock removes that
                // entry and shows the button again with whatever follow label it last had.
                if (blockText.equals("Block")) {

                    Map<String, Object> blockUser = new HashMap<String, Object>();
                    blockUser.put(user.getUid(), user.getUid());
                    database.getReference("block_users").child(fUser.getUid()).updateChildren(blockUser);

                    tv_block.setText(getString(R.string.unblock));
                    blockText = tv_block.getText().toString().trim();

                    if (tv_follow.getVisibility() == View.VISIBLE) {
                        tv_follow.setVisibility(View.GONE);
                    }

                } else {

                    database.getReference("block_users").child(fUser.getUid()).child(user.getUid()).removeValue();
                    tv_block.setText(getString(R.string.block));
                    blockText = tv_block.getText().toString().trim();

                    if (tv_follow.getVisibility() == View.GONE) {
                        tv_follow.setVisibility(View.VISIBLE);
                    }

                }

            }
        });

        dialog.show();
        // Sizing is applied after show(), so the dialog window spans the screen width and wraps
        // its content height.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    }

}

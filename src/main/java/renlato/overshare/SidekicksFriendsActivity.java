/*
 * Shows the signed-in user's followers in a list and opens a profile dialog for a tapped follower,
 * where the user can follow, unfollow, block or unblock that person. Three child listeners, on the
 * followers, block_users and following nodes under the current user's id, fill friendsList,
 * blockUsersArrayList and followingArrayList as data arrives, and onDestroy detaches all three
 * from the same paths. showProfile reads the two id lists to choose the dialog's starting labels.
 * Its button handlers write paired entries under following, followers, o_friends and block_users.
 * Each list row starts as a Users holding only the follower's id.
 */
package renlato.overshare;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import renlato.overshare.adapter.SideKicksFriendsAdapter;
import renlato.overshare.model.Users;
import renlato.overshare.view.Label;

public class SidekicksFriendsActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView iv_back;
    private ListView list_sidekicks;
    private ProgressBar prog_bar;

    private static final String TAG = SidekicksFriendsActivity.class.getSimpleName();
    private FirebaseUser fUser;
    private FirebaseDatabase database;

    /**
     * List given to the adapter at construction; getSideKicksUsers appends to it and then calls
     * notifyDataSetChanged so the ListView redraws.
     */
    private ArrayList<Users> friendsList;
    /**
     * Ids of users the current user has blocked or follows, taken from database keys; showProfile
     * tests membership with contains, so ids must match exactly as strings.
     */
    private ArrayList<String> blockUsersArrayList, followingArrayList;
    private SideKicksFriendsAdapter friendsAdapter;
    /**
     * Trimmed texts of the open dialog's block and follow labels. The click handlers compare them
     * with the literals "Block" and "Follow" and rewrite them after each toggle, and showProfile
     * resets them for each new dialog.
     */
    private String blockText, follow;
    /**
     * Handles returned by addChildEventListener, kept so onDestroy can detach each one from the
     * same query path it was added to.
     */
    private ChildEventListener followersChildEventListener, blockUsersChildEventListener, followingChildEventListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sidekicks_friends);
        setUpUI();
    }

    private void setUpUI() {
        // A signed-in user is a precondition, because fUser.getUid() is part of every database
        // path in this class.
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();

        iv_back = (ImageView) findViewById(R.id.iv_back);
        list_sidekicks = (ListView) findViewById(R.id.list_sidekicks);
        prog_bar = (ProgressBar) findViewById(R.id.prog_bar);
        iv_back.setOnClickListener(this);

        friendsList = new ArrayList<>();
        blockUsersArrayList = new ArrayList<>();
        followingArrayList = new ArrayList<>();

        friendsAdapter = new SideKicksFriendsAdapter(this, R.layout.friends_list_layout, friendsList);
        list_sidekicks.setAdapter(friendsAdapter);

        list_sidekicks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows are Users objects from friendsList, each created with at least its uid set.
                Users user = (Users) parent.getItemAtPosition(position);
                Log.e(TAG, "onItemClick: " + user.getUid());
                // A row whose record has not arrived yet opens no dialog.
                if (user.getName() == null) return;
                showProfile(user);
            }
        });

        // Both calls only attach listeners, removed in onDestroy. The follower, blocked and
        // following lists fill in as data arrives, so a tap reads whatever each list holds at that
        // moment.
        getSideKicksUsers();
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

    /**
     * Listens to followers/<uid>. The database calls onChildAdded once for each existing follower
     * and again for each new one, and each call appends a Users with only the key as uid. Changes,
     * moves and removals are ignored, so the list only grows while the screen is open.
     */
    private void getSideKicksUsers() {
        prog_bar.setVisibility(View.VISIBLE);
        Query q = database.getReference("followers").child(fUser.getUid());
        followersChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    Users users = new Users();
                    users.setUid(dataSnapshot.getKey());
                    friendsList.add(users);
                }

                // The bar is hidden once the first follower arrives.
                prog_bar.setVisibility(View.GONE);
                friendsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                prog_bar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Each listener must be removed from a reference to the same path it was added on, which
        // is why the three paths here mirror those in the loaders.
        database.getReference("followers").child(fUser.getUid()).removeEventListener(followersChildEventListener);
        database.getReference("block_users").child(fUser.getUid()).removeEventListener(blockUsersChildEventListener);
        database.getReference("following").child(fUser.getUid()).removeEventListener(followingChildEventListener);
        super.onDestroy();
    }


    /**
     * Clears the list and listens to block_users/<uid>, adding each blocked id as it arrives and
     * dropping it on removal. It then starts the following listener, so both lists load together.
     */
    private void loadBlockUser() {
        blockUsersArrayList.clear();
        Query q = database.getReference("block_users").child(fUser.getUid());
        blockUsersChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    String blockUserId = dataSnapshot.getKey();
                    Log.e(TAG, "onChildAdded: blockUserId" + blockUserId);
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
                // Stops at the first match: removing inside a for-each and then continuing would
                // throw ConcurrentModificationException on the next step.
                for (String blockUserId : blockUsersArrayList) {
                    if (blockUserId.equals(dataSnapshot.getKey())) {
                        blockUsersArrayList.remove(blockUserId);
                        break;
                    }
                }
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

        loadFollowingUsers();
    }

    /**
     * Mirrors following/<uid> into followingArrayList. On removal, List.remove(Object) drops the
     * first equal id and leaves the list unchanged if the id is absent.
     */
    private void loadFollowingUsers() {
        followingArrayList.clear();
        Query q = database.getReference("following").child(fUser.getUid());
        followingChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    followingArrayList.add(dataSnapshot.getKey());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildChanged: " + dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                followingArrayList.remove(dataSnapshot.getKey());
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
     * Builds the profile dialog. blockText and follow hold the current trimmed labels of the block and
     * follow buttons, and the click handlers branch on those labels.
     */
    private void showProfile(final Users user) {
        // custom dialog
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
        tv_user_name.setText(user.getName() + "( " + user.getGender() + " )");

        Label tv_token = (Label) dialog.findViewById(R.id.tv_token);
        tv_token.setText("" + user.getToken());

        Label tv_bio = (Label) dialog.findViewById(R.id.tv_bio);
        tv_bio.setText(user.getBio());

        final Label tv_block = (Label) dialog.findViewById(R.id.tv_block);
        final Label tv_follow = (Label) dialog.findViewById(R.id.tv_follow);

        // Starts from the layout's own label texts, and the checks below override them for a
        // followed or blocked user.
        blockText = tv_block.getText().toString().trim();
        follow = tv_follow.getText().toString().trim();

        // Example: a tapped uid found in followingArrayList turns the follow label into the
        // unfollow string. If the uid is also in blockUsersArrayList, the follow button is hidden
        // and the block label becomes the unblock string.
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
                // Only the exact label "Follow" picks this branch, and any other trimmed label
                // runs the unfollow branch. Following writes four key-equals-value entries: the
                // target under following/<me>, me under followers/<target>, and each id under the
                // other's o_friends node.
                if (follow.equals("Follow")) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(user.getUid(), user.getUid());
                    database.getReference("following/" + fUser.getUid()).updateChildren(map);

                    Map<String, Object> map2 = new HashMap<>();
                    map2.put(fUser.getUid(), fUser.getUid());
                    database.getReference("followers/" + user.getUid()).updateChildren(map2);


                    Map<String, Object> m = new HashMap<>();
                    m.put(user.getUid(), user.getUid());
                    database.getReference("o_friends/" + fUser.getUid()).updateChildren(m);

                    Map<String, Object> m2 = new HashMap<>();
                    m2.put(fUser.getUid(), fUser.getUid());
                    database.getReference("o_friends/" + user.getUid()).updateChildren(m2);

                    tv_follow.setText(getString(R.string.unfollow));
                    follow = tv_follow.getText().toString().trim();
                } else {
                    // Removes exactly the four entries the follow branch writes.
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
                // Blocking writes the target id under block_users/<me> and hides the follow
                // button; unblocking removes that entry and shows the button again.
                // blockUsersArrayList changes only through its listener, not here.
                if (blockText.equals("Block")) {
                    Map<String, Object> blockUser = new HashMap<>();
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
        // The size is applied after show(), making the dialog window full width and as tall as its
        // content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        //end of custom dialog
    }


    /**
     * Writes the same four entries as the Follow branch of showProfile's follow handler, for the
     * given user.
     */
    private void follow(Users sidekick) {
        Map<String, Object> map = new HashMap<>();
        map.put(sidekick.getUid(), sidekick.getUid());
        database.getReference("following/" + fUser.getUid()).updateChildren(map);

        Map<String, Object> map2 = new HashMap<>();
        map2.put(fUser.getUid(), fUser.getUid());
        database.getReference("followers/" + sidekick.getUid()).updateChildren(map2);


        Map<String, Object> m = new HashMap<>();
        m.put(sidekick.getUid(), sidekick.getUid());
        database.getReference("o_friends/" + fUser.getUid()).updateChildren(m);

        Map<String, Object> m2 = new HashMap<>();
        m2.put(fUser.getUid(), fUser.getUid());
        database.getReference("o_friends/" + sidekick.getUid()).updateChildren(m2);

    }

}

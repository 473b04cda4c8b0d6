/*
 * Shows the closing stats of a live broadcast for the user passed in the intent: a profile image
 * and the viewer, like, dislike, comment and share counts, copied into labels. When the broadcast
 * is someone else's (the "my" extra is false), it listens to that user's record and follower list
 * in Firebase. It writes the follower count back as "sidekicks" and swaps the follow and unfollow
 * labels depending on whether the current user is among the followers. On one's own broadcast the
 * follow controls are hidden and a milestone dialog may appear instead. The listeners registered
 * in loadLiveUserData are removed in onDestroy.
 */
package renlato.overshare;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import renlato.overshare.model.Users;
import renlato.overshare.util.FirebaseUtil;
import renlato.overshare.view.Label;

public class BroadCastEndActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "BroadCastEndActivity";
    private ImageView iv_back;
    private HtmlImage iv_profile;
    private Label tv_viewer, tv_comment, tv_likes, tv_dislikes, tv_sidekicks, tv_share, tv_unsidekicks;
    /**
     * Broadcast owner taken from the "user" intent extra. Its uid builds every database path here,
     * and loadLiveUserData overwrites its fields with copies from the server.
     */
    private Users liveUser;
    /**
     * True when the viewer is the broadcaster. It decides between the follow controls with live
     * listeners and the milestone check.
     */
    private boolean my;

    private FirebaseDatabase database;

    /**
     * Keys of the live user's followers as seen by the child listener; its size is the value
     * written as the sidekicks count.
     */
    private ArrayList<String> followersArrayList;
    private ChildEventListener followersChildEventListener;
    private ValueEventListener liveUserValueListener;

    /**
     * Uid of the person viewing, from the "currentUser" extra, used as the key in the following
     * and followers entries.
     */
    private String currentUserId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broad_cast_end);

        setUpUI();
    }

    /**
     * Requires the "user" extra, because liveUser is dereferenced as soon as the extras are read.
     */
    private void setUpUI() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_profile = (HtmlImage) findViewById(R.id.iv_profile);
        tv_viewer = (Label) findViewById(R.id.tv_viewer);
        tv_comment = (Label) findViewById(R.id.tv_comment);
        tv_likes = (Label) findViewById(R.id.tv_likes);
        tv_dislikes = (Label) findViewById(R.id.tv_dislikes);
        tv_share = (Label) findViewById(R.id.tv_share);
        tv_sidekicks = (Label) findViewById(R.id.tv_sidekicks);
        tv_unsidekicks = (Label) findViewById(R.id.tv_unsidekicks);

        database = FirebaseDatabase.getInstance();

        liveUser = new Users();
        liveUser = (Users) getIntent().getSerializableExtra("user");
        currentUserId = getIntent().getStringExtra("currentUser");
        my = getIntent().getBooleanExtra("my", false);

        // Hidden before any data arrives, so one's own broadcast never offers following oneself;
        // for other users the follower listener sets these labels later.
        if (my) {
            tv_sidekicks.setVisibility(View.GONE);
            tv_unsidekicks.setVisibility(View.GONE);
        }

        // Null and empty URLs both fall back to the bundled default picture.
        if (liveUser.getProfile_url() != null && !liveUser.getProfile_url().equals("")) {
            iv_profile.setSrcUrl(liveUser.getProfile_url());
        } else {
            iv_profile.setImageResource(R.drawable.profile_default);
        }
        // String concatenation turns each count into text before setText.
        tv_viewer.setText("" + liveUser.getViewers());
        tv_likes.setText("" + liveUser.getLikes());
        tv_dislikes.setText("" + liveUser.getDisLikes());
        tv_comment.setText("" + liveUser.getComments());
        tv_share.setText("" + liveUser.getShare());


        followersArrayList = new ArrayList<>();

        iv_back.setOnClickListener(this);
        tv_sidekicks.setOnClickListener(this);
        tv_unsidekicks.setOnClickListener(this);

        // Only other people's broadcasts start database listeners. One's own broadcast runs the
        // milestone check on the level carried in the intent, so onDestroy finds no listener to
        // remove.
        if (!my) {
            loadLiveUserData();
        } else {
            levelCheck(liveUser.getLevel());
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_sidekicks:
                followLiveUser();
                break;
            case R.id.tv_unsidekicks:
                unFollowLiveUser();
                break;
        }
    }

    private void loadLiveUserData() {
        // Every change replaces liveUser's fields through copy. The decoded object is first given
        // the known uid so that the copy keeps it.
        Query q = database.getReference("users/" + liveUser.getUid());
        liveUserValueListener = q.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Users s = dataSnapshot.getValue(Users.class);
                s.setUid(liveUser.getUid());
                followers = s.getFollowers();
                liveUser.copy(s);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: ");
            }
        });
        // Started at once, without waiting for the first user snapshot, since it needs only the
        // uid already in liveUser.
        loadFollowersUsers();
    }

    private void loadFollowersUsers() {
        // Cleared before attaching because the new listener replays every existing follower
        // through onChildAdded.
        followersArrayList.clear();
        Query q = database.getReference("followers").child(liveUser.getUid());
        followersChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // For example, with followers A and B already stored, the replay adds A then B and
                // writes sidekicks 1 then 2; a later follow by C writes 3.
                if (dataSnapshot.exists()) {
                    Log.e(TAG, "onChildAdded: " + dataSnapshot);
                    followersArrayList.add(dataSnapshot.getKey());
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("sidekicks", followersArrayList.size());
                FirebaseUtil.updateChildren(liveUser.getUid(), map);

                // When the viewer's own uid is among the keys, the unfollow label replaces the
                // follow label; this is how a follow made through followLiveUser shows up on
                // screen.
                if (followersArrayList.contains(currentUserId)) {
                    tv_sidekicks.setVisibility(View.GONE);
                    tv_unsidekicks.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.e(TAG, "onChildRemoved: " + dataSnapshot);
                // Removal by key mirrors the add. After unFollowLiveUser deletes the viewer's
                // entry, this switches back to the follow label and writes the reduced count.
                followersArrayList.remove(dataSnapshot.getKey());
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("sidekicks", followersArrayList.size());
                FirebaseUtil.updateChildren(liveUser.getUid(), map);

                if (!followersArrayList.contains(currentUserId)) {
                    tv_sidekicks.setVisibility(View.VISIBLE);
                    tv_unsidekicks.setVisibility(View.GONE);
                }

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void followLiveUser() {
        // Both sides of the relation are written, each keyed and valued by a uid: the live user
        // under the viewer's following, and the viewer under the live user's followers. The second
        // write is the one the follower listener reacts to.
        Map<String, Object> map = new HashMap<>();
        map.put(liveUser.getUid(), liveUser.getUid());
        database.getReference("following/" + currentUserId)
                .updateChildren(map);

        Map<String, Object> map2 = new HashMap<>();
        map2.put(currentUserId, currentUserId);
        database.getReference("followers/" + liveUser.getUid())
                .updateChildren(map2);
        // The toast is shown right away, without waiting for either write to complete.
        Toast.makeText(this, "Following", Toast.LENGTH_SHORT).show();
    }

    private void unFollowLiveUser() {
        // Deletes the same two entries that followLiveUser creates.
        database.getReference("following/" + currentUserId)
                .child(liveUser.getUid()).removeValue();
        database.getReference("followers/" + liveUser.getUid())
                .child(currentUserId).removeValue();
        Toast.makeText(this, "Unfollow", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onDestroy() {
        // Both listeners are created together in loadLiveUserData, so one null check covers both;
        // on one's own broadcast neither exists.
        if (followersChildEventListener != null) {
            database.getReference("followers/" + liveUser.getUid()).removeEventListener(followersChildEventListener);
            database.getReference("users/" + liveUser.getUid()).removeEventListener(liveUserValueListener);
        }
        super.onDestroy();
    }

    private int followers = 0;

    /**
     * Shows a dialog only at levels 9, 19 and so on up to 99. Level 29, for example, picks
     * level2_complete, the tens digit of the level; any other level shows nothing.
     */
    private void levelCheck(int level) {
        Log.e(TAG, "levelCheck: ");
        if (level == 9) {
            showMilestoneDialog(getString(R.string.level0_complete));
        }
        if (level == 19) {
            showMilestoneDialog(getString(R.string.level1_complete));
        }
        if (level == 29) {
            showMilestoneDialog(getString(R.string.level2_complete));
        }
        if (level == 39) {
            showMilestoneDialog(getString(R.string.level3_complete));
        }
        if (level == 49) {
            showMilestoneDialog(getString(R.string.level4_complete));
        }
        if (level == 59) {
            showMilestoneDialog(getString(R.string.level5_complete));
        }
        if (level == 69) {
            showMilestoneDialog(getString(R.string.level6_complete));
        }
        if (level == 79) {
            showMilestoneDialog(getString(R.string.level7_complete));
        }
        if (level == 89) {
            showMilestoneDialog(getString(R.string.level8_complete));
        }
        if (level == 99) {
            showMilestoneDialog(getString(R.string.level9_complete));
        }

    }

    /**
     * The message is the try_again string, a newline, then msg. Both buttons and a touch outside
     * the dialog just dismiss it.
     */
    private void showMilestoneDialog(String msg) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_milestone);
        dialog.setCanceledOnTouchOutside(true);

        Label tv_msg = (Label) dialog.findViewById(R.id.tv_msg);
        tv_msg.setText(getString(R.string.try_again)+" \n" + msg);

        Label tv_ok = (Label) dialog.findViewById(R.id.tv_ok);
        Label tv_cancel = (Label) dialog.findViewById(R.id.tv_cancel);


        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // Set after show so the full-width, content-height size applies to the window being shown.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}

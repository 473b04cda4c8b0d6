/*
 * Runs the broadcaster's live session from start to end. setUpUI reads the location and the record
 * flag from the starting intent and builds the comment list and the co-host grid. It then calls
 * goLive, loadComments, loadOFriends and, if asked, startRecording, in that order. endBroadcast is
 * reached from the end button or Back and undoes this: it stops recording, detaches both
 * listeners, writes the not-live fields, then reads users/<uid> to open the summary screen. The
 * ended flag keeps a second tap or Back from repeating those steps.
 */
package renlato.overshare;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import renlato.overshare.adapter.CoHostOFriendsAdapter;
import renlato.overshare.adapter.CommentsMsgAdapter;
import renlato.overshare.model.CommentMeassage;
import renlato.overshare.model.Users;
import renlato.overshare.util.FirebaseUtil;

/**
 * The broadcaster's own screen. Going live marks users/<uid> live at "myBoradcastLocation" with
 * this broadcast's stream address, shows the comments sent to stream_chat/<uid> and the O-friends
 * to invite as co-host, and records on the device when "record" is true. Camera capture and
 * publishing to the streaming server are the device's and the server's.
 */
public class MyBroadcastActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MyBroadcastActivity";
    private ImageView iv_end;
    private ListView comment_list;
    private GridView grid_ofriends;
    private FirebaseUser user;
    private FirebaseDatabase database;
    /**
     * Set once in setUpUI. endBroadcast reuses country and myBroadcastLocation, so its false_
     * values name the same places as the true_ values goLive wrote.
     */
    private String myBroadcastLocation, country, liveUrl;
    /**
     * ended turns true on the first endBroadcast call and is never reset.
     */
    private boolean record, ended;
    private ArrayList<CommentMeassage> commentsArrayList;
    private ArrayList<Users> oFriendsArrayList;
    private CommentsMsgAdapter adapter;
    private CoHostOFriendsAdapter oFriendsAdapter;
    /**
     * Kept so endBroadcast can detach exactly the listeners that setUpUI added.
     */
    private Query commentsQuery, oFriendsQuery;
    private ChildEventListener commentsChildEventListener, oFriendsChildEventListener;
    /**
     * Non-null only while a recording runs: startRecording nulls it on failure, and stopRecording
     * nulls it after stopping.
     */
    private MediaRecorder mediaRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_my_broadcast);
        setUpUI();
    }

    private void setUpUI() {
        // Precondition: the extra is present and holds at least three space-separated words, or
        // the split below throws. For "Lyon Rhone France", country becomes "France".
        myBroadcastLocation = getIntent().getStringExtra("myBoradcastLocation");
        record = getIntent().getBooleanExtra("record", false);
        // "City Region Country": the third word is the country, as LiveFragment reads it.
        country = myBroadcastLocation.split(" ")[2];
        user = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();
        // Needs a signed-in user. The address is the stream_server string with the uid appended,
        // so a user's address is the same for every broadcast.
        liveUrl = getString(R.string.stream_server) + user.getUid();

        iv_end = (ImageView) findViewById(R.id.iv_end);
        comment_list = (ListView) findViewById(R.id.comment_list);
        grid_ofriends = (GridView) findViewById(R.id.grid_ofriends);
        iv_end.setOnClickListener(this);

        commentsArrayList = new ArrayList<>();
        adapter = new CommentsMsgAdapter(this, R.layout.comment_list_item, commentsArrayList);
        comment_list.setAdapter(adapter);

        oFriendsArrayList = new ArrayList<>();
        oFriendsAdapter = new CoHostOFriendsAdapter(this, R.layout.grid_ofriends_list_layout, oFriendsArrayList);
        grid_ofriends.setAdapter(oFriendsAdapter);
        grid_ofriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Invites the friend as co-host: the chat with them also plays this broadcast.
                Intent i = new Intent(MyBroadcastActivity.this, ChatActivity.class);
                // The item is a Users holding only a uid, as built in loadOFriends. It is sent
                // with TAG as the origin and with this broadcast's address.
                i.putExtra("user", (Users) parent.getItemAtPosition(position));
                i.putExtra("from", TAG);
                i.putExtra("live_url", liveUrl);
                startActivity(i);
            }
        });

        // The live fields are written first, then both listeners attach; recording starts last,
        // and only when the intent asked for it.
        goLive();
        loadComments();
        loadOFriends();
        if (record) {
            startRecording();
        }
    }

    private void goLive() {
        // All four fields go to users/<uid> in one updateChildren call. Each prefixed value joins
        // status and place in one string: country "France" gives "true_France".
        Map<String, Object> map = new HashMap<>();
        map.put("live_status", true);
        map.put("liveStatus_country", "true_" + country);
        map.put("liveStatus_city", "true_" + myBroadcastLocation);
        map.put("live_url", liveUrl);
        FirebaseUtil.updateChildren(user.getUid(), map);
    }

    private void loadComments() {
        // As in LiveBroadcastActivity: the newest comment first, then each new one.
        commentsQuery = database.getReference("stream_chat").child(user.getUid()).limitToLast(1);
        commentsChildEventListener = commentsQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each added comment goes to the end of the list. When a new comment pushes the
                // older one out of the limitToLast(1) window, Firebase reports a removal, which is
                // only logged below, so the local list keeps every comment received, in arrival
                // order.
                commentsArrayList.add(dataSnapshot.getValue(CommentMeassage.class));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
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
            }
        });
    }

    private void loadOFriends() {
        oFriendsQuery = database.getReference("o_friends").child(user.getUid());
        // Only the child keys under o_friends/<uid> are used; their values are ignored.
        oFriendsChildEventListener = oFriendsQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // CoHostOFriendsAdapter loads the rest of the record from the uid.
                Users u = new Users();
                u.setUid(dataSnapshot.getKey());
                oFriendsArrayList.add(u);
                oFriendsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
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
            }
        });
    }

    private void startRecording() {
        // The name carries the start time in milliseconds, for example broadcast_123456.mp4, so
        // each recording gets its own file in the app's private files directory.
        File file = new File(getFilesDir(), "broadcast_" + System.currentTimeMillis() + ".mp4");
        mediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: sources, then output format, then encoders and file,
            // then prepare and start. Calls out of order throw IllegalStateException, which the
            // RuntimeException catch below handles.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setOutputFile(file.getPath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // On any failure the recorder is released and nulled, so stopRecording later does
            // nothing and the broadcast goes on without a recording.
            Log.e(TAG, "startRecording: " + e.getMessage());
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void stopRecording() {
        if (mediaRecorder != null) {
            // stop is reached only for a recorder that started, because a failed start leaves the
            // field null.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void endBroadcast() {
        // Returns at once on a second call, from the button and Back together, so listeners are
        // detached once and only one summary screen opens.
        if (ended) {
            return;
        }
        ended = true;
        stopRecording();
        // Listeners come off before the not-live write, so no comment or friend is added to the
        // lists after the end.
        commentsQuery.removeEventListener(commentsChildEventListener);
        oFriendsQuery.removeEventListener(oFriendsChildEventListener);

        Map<String, Object> map = new HashMap<>();
        // live_url is left as it was; only the status fields change to false.
        map.put("live_status", false);
        map.put("liveStatus_country", "false_" + country);
        map.put("liveStatus_city", "false_" + myBroadcastLocation);
        FirebaseUtil.updateChildren(user.getUid(), map);

        // Read after the write above, so the summary gets the finished record.
        database.getReference("users/" + user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Users me = dataSnapshot.getValue(Users.class);
                // The uid is copied in from the signed-in user, because the record read from
                // users/<uid> is keyed by it.
                me.setUid(user.getUid());
                Intent i = new Intent(MyBroadcastActivity.this, BroadCastEndActivity.class);
                i.putExtra("user", me);
                i.putExtra("currentUser", user.getUid());
                i.putExtra("my", true);
                startActivity(i);
                // Closing waits for this read, so the summary screen starts before this one
                // finishes.
                finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " + databaseError);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_end:
                endBroadcast();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the screen directly; it always goes through
        // endBroadcast.
        endBroadcast();
    }
}

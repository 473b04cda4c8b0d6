/*
 * One-to-one chat screen with an optional live video above the messages. Each message is pushed to
 * two mirrored database lists, one keyed by the sender's uid then the partner's and one in the
 * other order. The screen listens only to the list that begins with the signed-in user's uid, so
 * each side reads its own copy. The listener is attached in onResume and removed on back and on
 * destroy. When the intent carries a live URL, a MediaPlayer renders into the TextureView's
 * surface: the surface becomes ready, then loadMedia runs, then an asynchronous prepare, then
 * playback starts in onPrepared.
 */
package renlato.overshare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;

import renlato.overshare.adapter.ChatMsgAdapter;
import renlato.overshare.model.Chatmessage;
import renlato.overshare.model.Users;
import renlato.overshare.view.Label;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener, TextureView.SurfaceTextureListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * Info code not among MediaPlayer's named constants, matched in onInfo only to log it.
     */
    public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
    private static final String TAG = "ChatActivity";
    private ImageView iv_back, iv_msg_send;
    private Label user_name;
    private HtmlImage iv_user_pic;
    private EditText edit_chat;
    private ListView list_chatMsg;
    /**
     * Chat partner from the "user" extra; its name and picture fill the header and its uid forms
     * both chat paths.
     */
    private Users chatUser;
    private ArrayList<Chatmessage> chatmessageArrayList;
    private ChatMsgAdapter msgAdapter;
    private FirebaseUser fUser;

    private FirebaseDatabase mDatabase;
    /**
     * myReference is this user's copy of the conversation and chatReference is the partner's; see
     * onCreate for the key order.
     */
    private DatabaseReference myReference, chatReference;
    private ChildEventListener msgChildEventListener;

    /**
     * from only decides whether live_url is read, and a non-null live_url turns on the video area.
     */
    private String from, live_url;

    private TextureView videoView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * startedPlayback is reset in loadMedia and set by the lagging and buffering info codes;
     * playerReady is set once preparation finishes.
     */
    private boolean startedPlayback = false, playerReady = false, videoSizeSetupDone = false;
    private RelativeLayout layout_video;

    /**
     * Default shared preferences holding the "currentUser" entry written in onResume and onPause.
     */
    private SharedPreferences spfs;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        spfs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent i = getIntent();
        from = i.getStringExtra("from");
        // The user extra is read on both branches; only a non-null "from" also reads the live URL.
        if (from == null) {
            chatUser = (Users) i.getSerializableExtra("user");
        } else {
            chatUser = (Users) i.getSerializableExtra("user");
            live_url = i.getStringExtra("live_url");
            Log.e(TAG, "onCreate: live_url" + live_url);
        }

        // Assumes a signed-in user, because fUser's uid builds both chat paths below.
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance();

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_msg_send = (ImageView) findViewById(R.id.iv_msg_send);
        user_name = (Label) findViewById(R.id.user_name);
        iv_user_pic = (HtmlImage) findViewById(R.id.iv_user_pic);
        edit_chat = (EditText) findViewById(R.id.edit_chat);
        list_chatMsg = (ListView) findViewById(R.id.list_chatMsg);

        layout_video = (RelativeLayout) findViewById(R.id.layout_video);

        iv_back.setOnClickListener(this);
        iv_msg_send.setOnClickListener(this);

        user_name.setText(chatUser.getName());
        // Without a profile URL the image view keeps whatever the layout gives it.
        if (chatUser.getProfile_url() != null) {
            iv_user_pic.setSrcUrl(chatUser.getProfile_url());
        }

        // Example: with signed-in uid A and partner uid B, myReference is message_chat/A_B and
        // chatReference is message_chat/B_A. The partner's screen listens to B_A, which is why
        // each send writes to both.
        myReference = mDatabase.getReference("message_chat")
                .child(fUser.getUid() + "_" + chatUser.getUid());
        chatReference = mDatabase.getReference("message_chat")
                .child(chatUser.getUid() + "_" + fUser.getUid());

        chatmessageArrayList = new ArrayList<>();
        msgAdapter = new ChatMsgAdapter(this, R.layout.chat_msg_layout, chatmessageArrayList);
        list_chatMsg.setAdapter(msgAdapter);

        // Video setup is skipped entirely without a live URL. The player is created now but is
        // loaded only once the texture's surface exists.
        if (live_url != null) {
            layout_video.setVisibility(View.VISIBLE);
            // Initialize the video view
            videoView = (TextureView) findViewById(R.id.playback_video);
            videoView.setSurfaceTextureListener(this);
            createMediaPlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The partner's uid is committed synchronously when the screen resumes and replaced with a
        // single space in onPause, so the entry names the partner only while this chat is in
        // front.
        editor = spfs.edit();
        editor.putString("currentUser", chatUser.getUid());
        editor.commit();

        // Called on every resume; loadChat detaches the previous listener and clears the list so
        // messages are not shown twice.
        loadChat(myReference);
    }

    @Override
    protected void onPause() {
        editor = spfs.edit();
        editor.putString("currentUser", " ");
        editor.commit();

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_msg_send:
                // The text is trimmed, so whitespace-only input sends nothing and leaves the field
                // as it is.
                String msg = edit_chat.getText().toString().trim();
                if (!msg.isEmpty()) {
                    Chatmessage chat = new Chatmessage();
                    chat.setuId(fUser.getUid());
                    chat.setMsg(msg);
                    // The same Chatmessage goes under a fresh push key in each copy, so the two
                    // keys differ. The sent message reaches the list through the listener on
                    // myReference rather than being added here.
                    myReference.push().setValue(chat);
                    chatReference.push().setValue(chat);
                    edit_chat.setText("");
                }
                break;
        }
    }


    private void loadChat(DatabaseReference ref) {
        // A new listener replays every message, so drop the old listener and its messages first
        if (msgChildEventListener != null) {
            ref.removeEventListener(msgChildEventListener);
        }
        chatmessageArrayList.clear();
        msgChildEventListener = ref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Chatmessage chat = dataSnapshot.getValue(Chatmessage.class);
                // Messages whose author uid equals the signed-in uid get setMe(true); the rest
                // keep Chatmessage's default.
                if (chat.getuId().equals(fUser.getUid())) {
                    chat.setMe(true);
                }
                chatmessageArrayList.add(chat);
                msgAdapter.notifyDataSetChanged();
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

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Detaches before leaving, so no further messages are delivered to this finishing screen.
        if (msgChildEventListener != null) {
            myReference.removeEventListener(msgChildEventListener);
        }
        super.onBackPressed();
    }

    // Live video playback


    private void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        Log.e(TAG, "createMediaPlayer: ");
    }

    /**
     * Detaches the surface before release and nulls the field, which lets
     * onSurfaceTextureAvailable tell that a new player is needed. A second call finds null and
     * only logs.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.e(TAG, "releaseMediaPlayer: ");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "Video playback finished");
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "Media service died unexpectedly");
                break;

            default:
                Log.e(TAG, "Unknown media error");
        }

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.e(TAG, "Media is not properly interleaved.");
                break;

            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.e(TAG, "Stream is not seekable.");
                break;

            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.e(TAG, "New set of metadata is available.");
                break;

            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.e(TAG, "Media is too complex to decode it fast enough.");
                startedPlayback = true;
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.e(TAG, "Start of media bufferring.");
                startedPlayback = true;
                break;

            case MEDIA_INFO_NETWORK_BANDWIDTH:
                Log.e(TAG, "Bandwith in recent past.");
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.e(TAG, "End of media bufferring.");
                startedPlayback = true;
                break;

            default:
                Log.e(TAG, "Unknown playback info (" + what + ":" + extra + ").");
        }

        return true;
    }

    private void startPlayback() {
        // Does nothing once the player has been released and nulled.
        if (mediaPlayer != null) {
            onLoaded(mediaPlayer);
            mediaPlayer.start();
            Log.e(TAG, "startPlayback: ");
        }
    }


    private void onLoaded(MediaPlayer mp) {

        Log.e(TAG, "onLoaded: ");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e(TAG, "onPrepared: ");
        playerReady = true;
        startPlayback();
    }

    @Override
    protected void onDestroy() {
        // Leaving without back (rotation, system finish) must detach the message listener too
        if (msgChildEventListener != null) {
            myReference.removeEventListener(msgChildEventListener);
        }
        releaseMediaPlayer();

        // The surface may already be gone if onSurfaceTextureDestroyed ran first.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        Log.e(TAG, "onDestroy: ");
        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The SurfaceTexture is wrapped in a Surface for MediaPlayer, and loading begins only now
        // that a surface exists. A surface destroyed earlier took the player with it, so a new
        // one is made.
        this.surface = new Surface(surface);
        if (mediaPlayer == null) {
            createMediaPlayer();
        }
        loadMedia(live_url);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player and the surface go together, and the player is released first because it
        // renders into this surface. Returning true lets the TextureView release the
        // SurfaceTexture itself.
        if (this.surface != null) {
            releaseMediaPlayer();

            this.surface.release();
            this.surface = null;
        }

        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
        // Zero sizes, reported while the size is not yet known, are ignored.
        if (w > 0 && h > 0 && !videoSizeSetupDone) {
            Log.e(TAG, "Video size changed: " + w + "x" + h);
            changeVideoSize(w, h);
        }
    }

    private void changeVideoSize(int width, int height) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        // Width and height are swapped because the view is then rotated by 270 degrees. On a 1080
        // by 1920 portrait screen the params ask for 1920 wide and 1080 tall, centered, and the X
        // scale is 1920/1080, about 1.78.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenHeight, screenWidth);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        float scale = (screenHeight * 1.0f) / (screenWidth * 1.0f);

        videoView.setLayoutParams(params);

        videoView.setScaleX(scale);
        videoView.setRotation(270);
    }

    private void loadMedia(String url) {

        Log.e(TAG, "Loading url: " + url);

        // Without a surface nothing is loaded; onSurfaceTextureAvailable calls this again once a
        // surface exists.
        if (surface != null) {
            startedPlayback = false;

            try {
                // reset returns the player to its idle state so setDataSource is allowed even
                // after earlier use. Listeners are registered before prepareAsync so that
                // onPrepared is not missed.
                mediaPlayer.reset();
                mediaPlayer.setSurface(surface);
                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Prepares asynchronously. onPrepared then starts playback, and a failure after
                // this point arrives through onError instead of the catch below.
                mediaPlayer.prepareAsync();

            } catch (Exception e) {
                Log.e(TAG, "Media load failed");
                Log.e(TAG, "loadMedia: Playback Error" + e.getMessage());
                // Nothing will play, so the video area is not left blank above the chat
                layout_video.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only logs the buffered percentage.
        Log.e(TAG, "onBufferingUpdate: " + percent);
    }
}

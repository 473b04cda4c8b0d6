/*
 * Plays a broadcaster's live stream on a TextureView through a MediaPlayer and overlays a chat
 * list, gift picker, like and dislike buttons and a profile dialog, all backed by Firebase
 * Realtime Database. setUpUi wires the views, creates the player and attaches three database
 * listeners. The texture callback then hands the stream URL to loadMedia, which prepares the
 * player asynchronously, and onPrepared starts it. The broadcaster's listener keeps the header
 * current and moves to BroadCastEndActivity once live_status turns false. Swipes on the root
 * layout slide two panels in and out, and onDestroy detaches the listeners and frees the player
 * and surface.
 */
package renlato.overshare;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import renlato.overshare.adapter.CommentsMsgAdapter;
import renlato.overshare.adapter.GiftsAdapter;
import renlato.overshare.model.CommentMeassage;
import renlato.overshare.model.GiftModel;
import renlato.overshare.model.Users;
import renlato.overshare.util.Gifts;
import renlato.overshare.view.Label;

/**
 * Registered as the texture view's listener in setUpUi and as the listener for every player event
 * in loadMedia, so the player fields below are driven by these callbacks rather than by direct
 * calls.
 */
public class LiveBroadcastActivity extends AppCompatActivity
        implements View.OnClickListener, TextureView.SurfaceTextureListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

    private HtmlImage iv_user_pic;
    private Label tv_user_name;
    private Label tv_viwers, tv_tokens, tv_highlight_msg;
    private EditText edit_chat;
    private ImageView iv_cancel, iv_msg, iv_up_thumb, iv_down_thumb, iv_gift,
            iv_gift_send, iv_selected_gift, iv_send, iv_highLight_msg;
    private ListView comment_list;
    private GridView girdview_gift;
    private LinearLayout lin_send_content, lin_gift, lin_send_msg;
    private RelativeLayout parent, layout_hide, layout_fist;
    private VideoView video_view;
    private FirebaseUser user;
    private String userName;
    private CommentsMsgAdapter adapter;
    private GiftsAdapter giftsAdapter;
    private ArrayList<CommentMeassage> commentsArrayList;
    private ArrayList<GiftModel> giftsArrayList;
    private ProgressDialog pd;
    private MediaPlayer mediaPlayer;
    private FirebaseDatabase database;
    /**
     * Stays null until the first onDataChange in loadCurrentUser arrives; send reads its name.
     */
    private Users currentUser;
    /**
     * Starts as the object passed in the Intent and is then refreshed in place by liveUser.copy in
     * the broadcaster's value listener, so every reader sees the latest received values.
     */
    private Users liveUser;
    // The database listeners, kept with their queries so onDestroy can detach them
    private Query liveUserQuery, currentUserQuery, chatQuery;
    private ValueEventListener liveUserListener, currentUserListener;
    private ChildEventListener chatListener;

    private TextureView videoView;
    private static final String TAG = "LiveBroadcastActivity";
    private Surface surface;
    /**
     * The stream URL taken from the extra; it is only used once a surface exists, when
     * onSurfaceTextureAvailable calls loadMedia.
     */
    String vidAddress;
    /**
     * Matched as one more case in onInfo alongside the framework's MEDIA_INFO codes.
     */
    public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

    /**
     * Reset to false by loadMedia before each prepare and set to true by three of the onInfo
     * cases.
     */
    private boolean startedPlayback = false;
    private boolean playerReady = false;
    /**
     * Read only by onVideoSizeChanged; while it is false, each positive size report runs
     * changeVideoSize again.
     */
    private boolean videoSizeSetupDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this activity is visible
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_live_broadcast);

        setUpUi();

    }


    private void setUpUi() {
        // The "userId" extra is the tapped live user; its name shows until userDataSetup replaces it.
        liveUser = (Users) getIntent().getSerializableExtra("userId");
        // liveUser must be non-null here, so callers have to pass a Users object under "userId" or
        // this line throws.
        userName = liveUser.getName();
        vidAddress = liveUser.getLive_url();
        // The viewer must be signed in: loadCurrentUser, the follow action and the end-screen
        // handoff all call user.getUid() without a null check.
        user = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();

        tv_user_name = (Label) findViewById(R.id.tv_user_name);
        tv_tokens = (Label) findViewById(R.id.tv_tokens);
        tv_viwers = (Label) findViewById(R.id.tv_viwers);
        tv_highlight_msg = (Label) findViewById(R.id.tv_highlight_msg);
        edit_chat = (EditText) findViewById(R.id.edit_chat);
        iv_user_pic = (HtmlImage) findViewById(R.id.iv_user_pic);
        iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
        comment_list = (ListView) findViewById(R.id.comment_list);
        girdview_gift = (GridView) findViewById(R.id.girdview_gift);
        lin_send_content = (LinearLayout) findViewById(R.id.lin_send_content);
        lin_send_msg = (LinearLayout) findViewById(R.id.lin_send_msg);
        lin_gift = (LinearLayout) findViewById(R.id.lin_gift);
        parent = (RelativeLayout) findViewById(R.id.parent);
        layout_hide = (RelativeLayout) findViewById(R.id.layout_hide);
        layout_fist = (RelativeLayout) findViewById(R.id.layout_fist);

        iv_msg = (ImageView) findViewById(R.id.iv_msg);
        iv_up_thumb = (ImageView) findViewById(R.id.iv_up_thumb);
        iv_down_thumb = (ImageView) findViewById(R.id.iv_down_thumb);
        iv_gift = (ImageView) findViewById(R.id.iv_gift);
        iv_send = (ImageView) findViewById(R.id.iv_send);
        iv_gift_send = (ImageView) findViewById(R.id.iv_gift_send);
        iv_selected_gift = (ImageView) findViewById(R.id.iv_selected_gift);
        iv_highLight_msg = (ImageView) findViewById(R.id.iv_highLight_msg);

        tv_user_name.setText(userName);
        iv_user_pic.setOnClickListener(this);
        iv_cancel.setOnClickListener(this);
        iv_msg.setOnClickListener(this);
        iv_up_thumb.setOnClickListener(this);
        iv_down_thumb.setOnClickListener(this);
        iv_gift.setOnClickListener(this);
        iv_send.setOnClickListener(this);
        iv_gift_send.setOnClickListener(this);
        iv_highLight_msg.setOnClickListener(this);


        // Swipes anywhere on the root layout reach OnSwipeTouchListener, which toggles layout_hide
        // horizontally and flashes layout_fist vertically.
        parent.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()));

        commentsArrayList = new ArrayList<>();
        giftsArrayList = new ArrayList<>();

        giftsArrayList = Gifts.getGiftList();

        adapter = new CommentsMsgAdapter(this, R.layout.comment_list_item, commentsArrayList);
        comment_list.setAdapter(adapter);

        giftsAdapter = new GiftsAdapter(this, R.layout.grid_view_item_layout, giftsArrayList);
        girdview_gift.setAdapter(giftsAdapter);
        // Picking a gift only changes the preview image; nothing is written until iv_gift_send is
        // tapped.
        girdview_gift.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GiftModel giftModel = (GiftModel) parent.getItemAtPosition(position);
                // The gift's id is used directly as a drawable resource id.
                iv_selected_gift.setImageResource(giftModel.getId());
            }
        });

        videoView = (TextureView) findViewById(R.id.playback_video);
        // Playback cannot begin until this listener's onSurfaceTextureAvailable supplies a surface
        // for the player to draw into.
        videoView.setSurfaceTextureListener(this);

        // The player exists before any surface does, so loadMedia has an instance to reset;
        // onSurfaceTextureAvailable only recreates it after a release.
        createMediaPlayer();
        // Each of these three loaders stores its query and listener in fields, which onDestroy
        // needs in order to detach them.
        loadLiveUserData();
        loadCurrentUser();
        loadChat();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_user_pic:
                showDialog();
                break;
            case R.id.iv_cancel:
                onBackPressed();
                break;
            case R.id.iv_up_thumb:
                // Writes the cached like count plus one; for example, if the last snapshot held 7
                // likes, 8 is written, and the value listener then brings that 8 back into
                // liveUser.
                database.getReference("users/" + liveUser.getUid()).child("likes").setValue(liveUser.getLikes() + 1);
                break;
            case R.id.iv_down_thumb:
                database.getReference("users/" + liveUser.getUid()).child("disLikes").setValue(liveUser.getDisLikes() + 1);
                break;
            case R.id.iv_gift_send:
                // Opens the token dialog and puts the bottom bars back to the default content row,
                // hiding both the message bar and the gift grid.
                showAlertDialog();
                lin_send_msg.setVisibility(View.GONE);
                lin_gift.setVisibility(View.GONE);
                lin_send_content.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_msg:
                // Swaps the default row for the message bar and focuses the text field so typing
                // can start at once.
                lin_send_content.setVisibility(View.GONE);
                lin_send_msg.setVisibility(View.VISIBLE);
                edit_chat.requestFocus();
                break;
            case R.id.iv_gift:
                lin_send_content.setVisibility(View.GONE);
                lin_gift.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_highLight_msg:
                // The trimmed text is only animated on this screen by showMsg; it is not written
                // to the database, and the field is cleared afterwards.
                showMsg(edit_chat.getText().toString().trim());
                lin_send_msg.setVisibility(View.GONE);
                lin_send_content.setVisibility(View.VISIBLE);
                edit_chat.setText("");
                break;
            case R.id.iv_send:
                // send reads the field before the setText("") below clears it, so these two steps
                // must stay in this order.
                send(v);
                lin_send_msg.setVisibility(View.GONE);
                lin_send_content.setVisibility(View.VISIBLE);
                edit_chat.setText("");
                break;
        }
    }


    private void createMediaPlayer() {
        // A fresh player starts idle with no listeners; loadMedia attaches them and sets the
        // source.
        mediaPlayer = new MediaPlayer();
        Log.e(TAG, "createMediaPlayer: " + "");
    }

    /**
     * Detaches the surface before releasing. Setting the field to null makes a second call a no-op
     * and tells onSurfaceTextureAvailable to build a new player.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.e(TAG, "releaseMediaPlayer: " + "");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "Video playback finished");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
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
        // Only the two buffering events and the lagging event set startedPlayback; every other
        // case just logs, and the method always reports the info as handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.e(TAG, "Media is not properly interleaved.");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.e(TAG, "End of media bufferring.");
                startedPlayback = true;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.e(TAG, "Start of media bufferring.");
                startedPlayback = true;
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.e(TAG, "New set of metadata is available.");
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.e(TAG, "Stream is not seekable.");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.e(TAG, "Media is too complex to decode it fast enough.");
                startedPlayback = true;
                break;
            case MEDIA_INFO_NETWORK_BANDWIDTH:
                Log.e(TAG, "Bandwith in recent past.");
                break;
            default:
                Log.e(TAG, "Unknown playback info (" + what + ":" + extra + ").");
        }

        return true;
    }

    /**
     * Starts playing the media.
     */
    private void startPlayback() {
        // The guard covers a surface being destroyed, and the player released, between
        // prepareAsync and this call.
        if (mediaPlayer != null) {
            // onLoaded only logs, so start() is the step that actually begins playback.
            onLoaded(mediaPlayer);

            mediaPlayer.start();

            Log.e(TAG, "startPlayback: " + "");
        }
    }

    private void onLoaded(MediaPlayer mediaPlayer) {
        Log.e(TAG, "onLoaded: " + "");

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e(TAG, "onPrepared: " + "");
        playerReady = true;
        startPlayback();
    }

    /**
     * Detaches the database listeners, then repeats the surface-teardown steps. Both steps are
     * null-guarded, so each release happens at most once whichever path runs first.
     */
    @Override
    protected void onDestroy() {
        // These fields are assigned in setUpUi, so the calls rely on onCreate having run to its
        // end.
        liveUserQuery.removeEventListener(liveUserListener);
        currentUserQuery.removeEventListener(currentUserListener);
        chatQuery.removeEventListener(chatListener);

        releaseMediaPlayer();

        if (surface != null) {
            surface.release();
            surface = null;
        }
        Log.e(TAG, "onDestroy: " + "");

        // super.onDestroy runs last, after every resource this activity owns has been freed.
        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // The player draws into a Surface, so the texture is wrapped here; the Surface is released
        // later in onSurfaceTextureDestroyed or onDestroy.
        this.surface = new Surface(surface);
        // A surface destroyed earlier released the player, so a new one is made for this surface.
        if (mediaPlayer == null) {
            createMediaPlayer();
        }

        Log.e(TAG, "onSurfaceTextureAvailable: " + "");
        // Called on every new texture, so a recreated texture restarts the stream through reset
        // and prepare.
        loadMedia(vidAddress);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        //Release surface here
        if (this.surface != null) {
            // The player is released before the Surface it draws into, and only when a Surface
            // exists, which keeps this path and onDestroy from releasing twice.
            releaseMediaPlayer();
            this.surface.release();
            this.surface = null;
        }
        Log.e(TAG, "onSurfaceTextureDestroyed: " + "");
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e(TAG, "onSurfaceTextureSizeChanged: " + "");
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.e(TAG, "onSurfaceTextureUpdated: " + "");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
        // A size of zero means the video size is not yet known, so only positive sizes trigger a
        // relayout.
        if (w > 0 && h > 0 && !videoSizeSetupDone) {
            Log.e(TAG, "Video size changed: " + w + "x" + h);
            changeVideoSize(w, h);
        }
    }

    /**
     * The video's own width and height are only logged; the layout is computed from the screen
     * size alone.
     */
    private void changeVideoSize(int width, int height) {
        Log.e(TAG, "changeVideoSize: width=" + width + " height=" + height);


        Display display = getWindowManager().getDefaultDisplay();
        //getting the dimensions
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;
        Log.e(TAG, "changeVideoSize: screenWidth= " + screenWidth + " screenHeight=" + screenHeight);

        // Width and height are deliberately swapped: on a 1080x1920 screen the view is laid out
        // 1920 wide and 1080 tall, so that after the 270-degree turn it covers 1080 by 1920.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenHeight, screenWidth);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Screen height over width, for example 1920 / 1080 ≈ 1.78 on that screen.
        float scaleFactor = (screenHeight * 1.0f) / (screenWidth * 1.0f);

        videoView.setLayoutParams(params);
        videoView.setRotation(270.0f);
        videoView.setScaleX(scaleFactor);//Stretches the rotated view horizontally by the screen's height/width ratio
    }

    private void loadMedia(String url) {

        // With no surface this method does nothing; onSurfaceTextureAvailable calls it again when
        // a surface arrives.
        if (surface != null) {
            Log.e(TAG, "Loading url: " + url);
            startedPlayback = false;

            try {
                // reset() puts the player back to idle from any earlier state, which setDataSource
                // requires.
                mediaPlayer.reset();
                mediaPlayer.setSurface(surface);
                mediaPlayer.setDataSource(url);
                // All listeners are attached before prepareAsync so that onPrepared and early info
                // events cannot be missed.
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnInfoListener(this);
                // The stream type must be set before preparing.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepareAsync(); //Start buffering
            } catch (Exception e) {
                Log.e(TAG, "Media load failed");
                Log.e(TAG, "loadMedia: " + "Playback Error" + e.getMessage());
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e(TAG, "onBufferingUpdate: " + percent);
    }


    /**
     * The text is shown when the shake animation starts and cleared and hidden when it ends; an
     * empty string still plays the animation.
     */
    private synchronized void showMsg(final String msg) {
        Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tv_highlight_msg.setVisibility(View.VISIBLE);
                tv_highlight_msg.setText(msg);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tv_highlight_msg.setVisibility(View.GONE);
                tv_highlight_msg.setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tv_highlight_msg.startAnimation(shakeAnimation);
    }


    /**
     * The iv_gift_send branch shows this every time it runs; the positive button opens
     * TokensActivity over this screen, and the negative one only dismisses.
     */
    private void showAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set AlertDialog message
        alertDialogBuilder.setMessage(getString(R.string.enough_tokens));
        // Set positive button
        alertDialogBuilder.setPositiveButton(
                getString(R.string.buy_tokens),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(LiveBroadcastActivity.this, TokensActivity.class));
                    }
                });

        // Set negative button
        alertDialogBuilder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void loadLiveUserData() {
        Log.e(TAG, "loadLiveUserData: " + liveUser.getUid());
        liveUserQuery = database.getReference("users/" + liveUser.getUid());
        // A value listener fires once with the current data and again on every change. Each change
        // therefore redraws the header.
        liveUserListener = liveUserQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "onDataChange: loadLiveUserData=  " + dataSnapshot);
                // The uid is the node's key under users/, so it is set on the snapshot object from
                // the known liveUser before copying.
                Users s = dataSnapshot.getValue(Users.class);
                s.setUid(liveUser.getUid());
                // Copying in place keeps the same liveUser object, so the end screen, the like
                // buttons and the profile dialog all read the refreshed values.
                liveUser.copy(s);
                userDataSetup();
                // The isFinishing check stops a later update, arriving after finish(), from
                // opening the end screen a second time.
                if (!liveUser.isLive_status() && !isFinishing()) {
                    Intent i = new Intent(LiveBroadcastActivity.this, BroadCastEndActivity.class);
                    i.putExtra("user", liveUser);
                    i.putExtra("currentUser", user.getUid());
                    i.putExtra("my", false);
                    startActivity(i);
                    // finish() and return end the handler; onDestroy later detaches this listener.
                    finish();
                    return;
                }

                Log.e(TAG, "onDataChange: ");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: ");
            }
        });
    }


    private void loadCurrentUser() {
        // This listener also stays attached until onDestroy, so currentUser is replaced on every
        // change to the user's record.
        currentUserQuery = FirebaseDatabase.getInstance().getReference("users/" + user.getUid());
        currentUserListener = currentUserQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "onDataChange: loadCurrentUser=  " + dataSnapshot);
                currentUser = dataSnapshot.getValue(Users.class);
                // Set from the auth uid because the uid is the record's key, not one of its stored
                // values.
                currentUser.setUid(user.getUid());

                Log.e(TAG, "onDataChange: ");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: ");
            }
        });
    }


    private void userDataSetup() {
        iv_user_pic.setSrcUrl(liveUser.getProfile_url());
        tv_user_name.setText(liveUser.getName());
        // Appending "" turns the token value into text before it is shown.
        tv_tokens.setText(liveUser.getToken() + "");
        // While the broadcaster has comments off, the viewer can neither open nor use the message
        // bar.
        iv_msg.setVisibility(liveUser.isComment_off() ? View.GONE : View.VISIBLE);
        iv_send.setVisibility(iv_msg.getVisibility());
        // Counts above 999 are shown in whole thousands by integer division, so 1500 shows as "1
        // k" and 999 as "999".
        tv_viwers.setText((liveUser.getViewers() > 999 ? (liveUser.getViewers() / 1000) + " k" : liveUser.getViewers()) + "");
    }


    /**
     * Reads and clears the field; empty text writes nothing. Otherwise push() adds the message
     * under a new key at stream_chat/<broadcaster uid>. It needs currentUser to have arrived from
     * loadCurrentUser.
     */
    public void send(View view) {

        String text = edit_chat.getText().toString();
        edit_chat.setText("");
        if (!TextUtils.isEmpty(text)) {
            DatabaseReference streamChat = database.getReference("stream_chat/" + liveUser.getUid());
            CommentMeassage chatModel = new CommentMeassage();
            chatModel.setMsg(text);
            chatModel.setUserName(currentUser.getName());
            streamChat.push().setValue(chatModel);
        }


    }

    public void sendAnimation(String animationId) {

    }


    private void loadChat() {
        Log.e(TAG, "loadChat: " + liveUser.getUid());
        // limitToLast(1) makes the first attach deliver only the newest existing message, then
        // each new one. When a newer child pushes the older one out of the window, onChildRemoved
        // fires for it, but that only logs, so the local list keeps it.
        chatQuery = FirebaseDatabase.getInstance().getReference("stream_chat").child(liveUser.getUid()).limitToLast(1);
        chatListener = chatQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildAdded: " + dataSnapshot);
                CommentMeassage chat = dataSnapshot.getValue(CommentMeassage.class);
                // Messages are appended in arrival order, and the list grows for as long as the
                // activity lives.
                commentsArrayList.add(chat);
                Log.e(TAG, "onChildAdded: commentsArrayList" + commentsArrayList.size());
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

    public void updateCurrentUserCoins(int coins) {
        DatabaseReference users = FirebaseDatabase.getInstance().getReference("users").child("user.getUid()");
        Map<String, Object> map = new HashMap<>();
        users.updateChildren(map);
    }


    private void loadHighLightMsg() {
        Query q = FirebaseDatabase.getInstance().getReference("high_light_msg").child("abc").limitToLast(1);
        q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildAdded: " + dataSnapshot);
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


    /**
     * Tapping outside closes this profile dialog. Tapping tv_sidekicks follows the broadcaster the
     * way BroadCastEndActivity does, shows a "Following" toast and closes it.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCanceledOnTouchOutside(true);

        Label tv_sidekicks = (Label) dialog.findViewById(R.id.tv_sidekicks);
        Label tv_userBio = (Label) dialog.findViewById(R.id.tv_userBio);
        HtmlImage html_image = (HtmlImage) dialog.findViewById(R.id.iv_user_pic);
        // Bio and picture come from the cached liveUser, as last refreshed by the value listener.
        tv_userBio.setText(liveUser.getBio());
        html_image.setSrcUrl(liveUser.getProfile_url());

        tv_sidekicks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The follow is written in both directions, with the uid as both key and value, so
                // a repeated tap overwrites the same entries instead of adding new ones.
                database.getReference("following/" + user.getUid()).child(liveUser.getUid()).setValue(liveUser.getUid());
                database.getReference("followers/" + liveUser.getUid()).child(user.getUid()).setValue(user.getUid());
                Toast.makeText(LiveBroadcastActivity.this, "Following", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    public void slideToRight(final View view) {
        // Moves the view one width to the right over 500 ms and marks it GONE at once; fillAfter
        // keeps the end offset applied.
        TranslateAnimation animate = new TranslateAnimation(0, view.getWidth(), 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }


    public void slideToLeft(final View view) {
        // Starts the view one width to the right and brings it back into place while making it
        // visible.
        TranslateAnimation animate = new TranslateAnimation(view.getWidth(), 0, 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    }

    public void slideToTop(final View view) {
        // The cast means callers must pass a RelativeLayout; both callers pass layout_fist.
        final RelativeLayout rel = (RelativeLayout) view;
        // Rises from one view height below into place, then after 3000 ms the posted runnable
        // clears the kept transform and hides the panel.
        TranslateAnimation animate = new TranslateAnimation(0, 0, view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        rel.startAnimation(animate);
        rel.setVisibility(View.VISIBLE);
        //cancelling animation after 3s
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rel.clearAnimation();
                rel.setVisibility(View.GONE);
            }
        }, 3000);
    }

    public void slideToBottom(final View view) {
        final RelativeLayout rel = (RelativeLayout) view;
        // Drops from one view height above into place, and the panel is hidden again after 2000
        // ms.
        TranslateAnimation animate = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        rel.startAnimation(animate);

        rel.setVisibility(View.VISIBLE);
        //cancelling animation after 2s
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rel.clearAnimation();
                rel.setVisibility(View.GONE);
            }
        }, 2000);
    }


    /**
     * Detects left, right, up and down swipes across a view.
     */
    private class OnSwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context ctx) {
            gestureDetector = new GestureDetector(ctx, new GestureListener());
        }

        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result is returned, so the root view consumes a gesture once onDown
            // accepts it.
            return gestureDetector.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;
            /**
             * Pixel thresholds used by onFling: a movement must exceed 50 px and 50 px/s on an
             * axis to count, and more than 350 px on either axis cancels the swipe.
             */
            private int swipe_Min_Distance = 50;
            private int swipe_Max_Distance = 350;
            private int swipe_Min_Velocity = 50;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event is needed; otherwise the detector would not
                // follow the gesture and onFling would never fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Example: a fling from (200,500) to (100,520) at vx = -800 gives dx = -100 and dy
                // = 20. Both are within 350, and |vx| and |dx| pass 50, so this is a left swipe.
                // The horizontal test runs first, so a diagonal fling that passes both tests
                // counts as horizontal.
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // Very long drags are rejected outright and report the fling as not handled.
                    if (Math.abs(diffX) > swipe_Max_Distance || Math.abs(diffY) > swipe_Max_Distance) {
                        return false;
                    }

                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityY);

                    if (absVelocityX > swipe_Min_Velocity && Math.abs(diffX) > swipe_Min_Distance) {

                        if (e1.getX() > e2.getX()) {
                            // The slide only runs when the panel's visibility differs from the
                            // target, so repeated swipes in one direction do nothing.
                            if (layout_hide.getVisibility() == View.GONE) {
                                slideToLeft(layout_hide);
                            }
                            // left swipe
                        } else {
                            if (layout_hide.getVisibility() == View.VISIBLE) {
                                slideToRight(layout_hide);
                            }
                            // Right swipe
                        }
                        result = true;
                    } else if (absVelocityY > swipe_Min_Velocity && Math.abs(diffY) > swipe_Min_Distance) {
                        if (e1.getY() > e2.getY()) { // bottom to top
                            // Vertical swipes replay the flash whatever layout_fist's current
                            // visibility is.
                            slideToTop(layout_fist);
                            //swipe up
                        } else {
                            slideToBottom(layout_fist);
                            //swipe down
                        }
                        result = true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }


        }
    }

}

/*
 * Notifies the signed-in user when an entry disappears from their o_friends list, but only while
 * their own profile has un_friend_purchase set. Each start command first detaches any previous
 * listeners. It then attaches a value listener on users/<uid> that keeps myData current, and a
 * child listener on o_friends/<uid>. A removal reads the removed uid's users record once, loads
 * its profile image and posts a notification that has no tap action; onDestroy detaches both
 * listeners.
 */
package renlato.overshare.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.om.html.htmlimage.HtmlImage;

import java.util.Random;

import renlato.overshare.R;
import renlato.overshare.model.Users;

public class OFriendsRemoveService extends Service {

    private final static String TAG = "OFriendsRemoveService";
    private FirebaseUser fUser;
    private Random random;
    private HtmlImage hLoader;
    /**
     * Filled asynchronously by the profile listener and replaced on every profile change; null
     * until the first delivery.
     */
    private Users myData;
    /**
     * Kept so that loadMyProfile and onDestroy can detach exactly the listener objects that were
     * added; each query is assigned just before its listener.
     */
    private Query myProfileQuery, oFriendsQuery;
    private ValueEventListener myProfileListener;
    private ChildEventListener oFriendsListener;

    @SuppressWarnings("static-access")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        random = new Random(5000000);
        // Read on every start. If no user is signed in, loadMyProfile still detaches the old
        // listeners and then attaches none.
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        loadMyProfile();
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "Toast", Toast.LENGTH_SHORT).show();
        if (myProfileListener != null) myProfileQuery.removeEventListener(myProfileListener);
        if (oFriendsListener != null) oFriendsQuery.removeEventListener(oFriendsListener);
        super.onDestroy();
    }

    private void loadMyProfile() {
        // Each start command replaces the listeners of the previous one.
        if (myProfileListener != null) myProfileQuery.removeEventListener(myProfileListener);
        if (oFriendsListener != null) oFriendsQuery.removeEventListener(oFriendsListener);
        if(fUser != null) {
            myProfileQuery = FirebaseDatabase.getInstance().getReference("users/" + fUser.getUid());
            myProfileListener = myProfileQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    myData = dataSnapshot.getValue(Users.class);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "onCancelled: ");
                }
            });
            // Registered right after the profile listener; the two listeners deliver their data
            // independently of each other.
            loadOFriendsUser();
        }
    }

    private void loadOFriendsUser() {
        if (fUser != null) {
            oFriendsQuery = FirebaseDatabase.getInstance().getReference("o_friends").child(fUser.getUid());
            oFriendsListener = oFriendsQuery.addChildEventListener(new ChildEventListener() {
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
                    // The removed child's key is the former friend's uid.
                    final String uid = dataSnapshot.getKey();
                    Log.e(TAG, "onChildRemoved: user id=" + uid);
                    // Reads the flag from the latest profile snapshot. myData must already have
                    // been delivered by the profile listener, because it is dereferenced here.
                    if (myData.isUn_friend_purchase()) {
                        Query q = FirebaseDatabase.getInstance().getReference("users/" + uid);
                        q.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                final Users u = dataSnapshot.getValue(Users.class);
                                // A missing record maps to null, and in that case the callback
                                // returns without notifying.
                                if (u == null) return;
                                u.setUid(uid);
                                if (hLoader == null)
                                    hLoader = new HtmlImage(OFriendsRemoveService.this);
                                hLoader.setSrcUrl(u.getProfile_url(), new HtmlImage.LoadImageListener() {
                                    @Override
                                    public void post(Bitmap bitmap, String source) {
                                            // Posted whenever the image load reports back, with no
                                            // preference or timing check.
                                            sendNotification(u.getName(),
                                                    (int) u.getNotification_id(),
                                                    getString(R.string.unfriend),
                                                    bitmap, R.drawable.logo, u.getUid());
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e(TAG, "onCancelled: " + databaseError);
                            }
                        });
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
        }
    }

    /**
     * No content intent is set, so the notification opens nothing when tapped. Because noti_id is
     * the notification_id narrowed to int, repeat alerts for one user replace each other.
     */
    private void sendNotification(String title, int noti_id, String messageBody, Bitmap bitmap, int smallIcon, String uId) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.RED, 500, 500)
                .setPriority(Notification.PRIORITY_MAX);
        if (bitmap != null) notificationBuilder.setLargeIcon(bitmap);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(noti_id, notificationBuilder.build());
    }
}

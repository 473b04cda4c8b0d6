/*
 * Keeps a listener on panic_mode/<uid> for the signed-in user and raises a system notification for
 * each entry not seen before. onStartCommand reads the user and the preferences, then attaches the
 * listener. Each onChildAdded compares the entry's key with panic_mode_last and stores the newer
 * key. It then fetches the sender's users record for the name and notification id that
 * sendNotification needs. Tapping the notification opens the sender's profile with the shared
 * location.
 */
package renlato.overshare.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import renlato.overshare.PanicUserProfileActivity;
import renlato.overshare.R;
import renlato.overshare.model.Users;

/**
 * Notifies of each new entry under "panic_mode/<uid>", where PanicModeActivity shares an O-friend's
 * location. The notification opens PanicUserProfileActivity for the sender.
 */
public class PanicModeService extends Service {

    private final static String TAG = "PanicModeService";
    private FirebaseUser fUser;
    private SharedPreferences spfs;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        spfs = PreferenceManager.getDefaultSharedPreferences(this);
        loadPanicMode();
        // START_STICKY asks the system to recreate the service after it is killed. Each call to
        // onStartCommand runs loadPanicMode again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound: returning null refuses binding.
        return null;
    }

    private void loadPanicMode() {
        // With no signed-in user, nothing is attached.
        if (fUser != null) {
            Query q = FirebaseDatabase.getInstance().getReference("panic_mode").child(fUser.getUid());
            q.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Push keys are in time order: an entry up to the last one notified was seen
                    // before, on an earlier start.
                    if (dataSnapshot.getKey().compareTo(spfs.getString("panic_mode_last", "")) <= 0) {
                        // Plain string order decides: with panic_mode_last "b", an entry keyed "a"
                        // or "b" returns here and "c" goes on.
                        return;
                    }
                    // The key is stored before the lookup below, so the entry counts as seen even
                    // if that lookup never notifies.
                    SharedPreferences.Editor ed = spfs.edit();
                    ed.putString("panic_mode_last", dataSnapshot.getKey());
                    ed.commit();
                    // The entry is read as a map with string fields uId and location.
                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                    final String uId = (String) map.get("uId");
                    final String location = (String) map.get("location");
                    Query q = FirebaseDatabase.getInstance().getReference("users/" + uId);
                    q.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Users u = dataSnapshot.getValue(Users.class);
                            // The notification id is narrowed to int and serves as both the
                            // notification id and the PendingIntent request code, so each sender
                            // has one notification slot, which a newer alert from the same sender
                            // replaces.
                            sendNotification(u.getName(), (int) u.getNotification_id(), uId, location);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e(TAG, "onCancelled: " + databaseError);
                        }
                    });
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
    }

    private void sendNotification(String name, int notification_id, String uId, String location) {
        Intent intent = new Intent(getApplicationContext(), PanicUserProfileActivity.class);
        intent.putExtra("uId", uId);
        intent.putExtra("name", name);
        intent.putExtra("location", location);
        // FLAG_UPDATE_CURRENT puts this alert's extras into an existing PendingIntent with the
        // same request code, and FLAG_ONE_SHOT lets it be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // Marked urgent with sound, maximum priority and a red light blinking 500 ms on and 500 ms
        // off; tapping the notification dismisses it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(name)
                .setContentText(getString(R.string.panic_mode))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.RED, 500, 500)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id already shown replaces that notification instead of adding another.
        notificationManager.notify(notification_id, notificationBuilder.build());
    }
}

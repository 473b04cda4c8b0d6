/*
 * Watches every account the signed-in user follows and posts a notification when one of them is
 * live. Each start command reloads the user, the preferences and the stored live_notification JSON
 * list, then attaches a listener on following/<uid>. For each followed uid it listens to
 * users/<uid>/live_status; when that is true it reads the whole record once, loads the profile
 * image and calls sendNotification. A background thread opens the serviceNotificationStart gate
 * only after sixty seconds, so values delivered while the listeners first attach produce no
 * notifications. sendNotification records the user in live_notification before posting.
 */
package renlato.overshare.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.om.html.htmlimage.HtmlImage;

import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renlato.overshare.MainActivity;
import renlato.overshare.R;
import renlato.overshare.model.Users;

public class NotificationService extends Service {

    private final static String TAG = "NotificationService";
    private SharedPreferences spfs;
    /**
     * In-memory copy of the live_notification preference. sendNotification rebuilds the list from
     * this string and writes the result back here, so each call sees the entries added by earlier
     * calls.
     */
    private String live_notification;
    private FirebaseUser fUser;
    private Random random;
    private HtmlImage hLoader;
    private boolean serviceNotificationStart;

    @SuppressWarnings("static-access")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        random = new Random(5000000);
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        spfs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to an empty JSON array, so sendNotification can parse it before anything has
        // been stored.
        live_notification = spfs.getString("live_notification", "[]");
        // Reset on every start command, so each restart closes the gate again until its own timer
        // thread reopens it.
        serviceNotificationStart = false;
        // Runs on every start command. Listeners attached by earlier starts are not removed, so
        // each later start adds another set alongside them.
        loadFollowingUser();
        // Sleeps 60000 ms, one minute, then opens the gate. If the thread is interrupted, the gate
        // opens early, because the catch falls through to the assignment.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(60000);
                } catch (InterruptedException ignored) {
                }
                serviceNotificationStart = true;
            }
        }.start();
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
        super.onDestroy();
    }

    private void loadFollowingUser() {
        if (fUser != null) {
            // Listens for the whole following list rather than single child events. Every change
            // to the list redelivers all entries and reruns the loop below, attaching another
            // live_status listener for each one.
            Query q = FirebaseDatabase.getInstance().getReference("following").child(fUser.getUid());
            q.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        final String uid = postSnapshot.getValue(String.class);
                        Query q = FirebaseDatabase.getInstance().getReference("users/" + uid + "/live_status");
                        q.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    // getValue(Boolean.class) is unboxed into a primitive, so the
                                    // stored live_status must be a boolean.
                                    boolean isLive = dataSnapshot.getValue(Boolean.class);
                                    if (isLive) {
                                        // A single read fetches the full record, and live_status
                                        // is checked again on it, since the value can change
                                        // between the two reads.
                                        Query q = FirebaseDatabase.getInstance().getReference("users/" + uid);
                                        q.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // The snapshot is mapped onto Users. uid is then set
                                                // from the path segment, so the notification and the
                                                // stored list carry it.
                                                final Users u = dataSnapshot.getValue(Users.class);
                                                u.setUid(uid);
                                                if (u.isLive_status()) {
                                                    // Created lazily and shared by all followed users.
                                                    if (hLoader == null)
                                                        hLoader = new HtmlImage(NotificationService.this);
                                                    hLoader.setSrcUrl(u.getProfile_url(), new HtmlImage.LoadImageListener() {
                                                        @Override
                                                        public void post(Bitmap bitmap, String source) {
                                                            // Both checks run when the image arrives, not when
                                                            // live_status changed. Turning notifications off, or
                                                            // the gate still being closed, therefore also stops
                                                            // images already in flight; sendNotification
                                                            // tolerates a null bitmap.
                                                            if (spfs.getBoolean("is_notification", true) &&
                                                                    serviceNotificationStart)
                                                                sendNotification(u.getName(),
                                                                        (int) u.getNotification_id(),
                                                                        getString(R.string.online),
                                                                        bitmap, R.drawable.logo, u.getUid());
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e(TAG, "onCancelled: ");
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    private void sendNotification(String title, int notification_id, String messageBody, Bitmap bitmap, int smallIcon, String uid) {
        Log.e(TAG, "sendNotification: uid=" + uid);
        try {
            // Entries whose uId matches this user are removed before the new one is appended, so a
            // repeat for the same user moves it to the end with a fresh time.
            JSONArray array = new JSONArray(live_notification);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj.optString("uId").equals(uid))
                        array.remove(i);
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("uId", uid);
            obj.put("name", title);
            // Milliseconds since the epoch at the moment of notifying.
            obj.put("time", new Date().getTime());
            array.put(obj);
            SharedPreferences.Editor editor = spfs.edit();
            live_notification = array.toString();
            editor.putString("live_notification", live_notification);
            // commit writes synchronously on the calling thread and returns after the value is
            // stored.
            editor.commit();
        } catch (JSONException e) {
            // On a JSON failure the preference is left unchanged, but the notification below is
            // still posted.
            e.printStackTrace();
        }
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Request code 0 without FLAG_UPDATE_CURRENT makes every notification here share one
        // PendingIntent to MainActivity, and that intent carries no user extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.RED, 500, 500)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent);
        if (bitmap != null) notificationBuilder.setLargeIcon(bitmap);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the user's notification_id narrowed to int, so a second live alert for the
        // same user replaces the earlier one.
        notificationManager.notify(notification_id, notificationBuilder.build());
    }
}

/*
 * Posts a system notification when a chat conversation that involves the signed-in user changes in
 * the database. onCreate captures the current user and preferences, then attaches one child
 * listener to the message_chat node. Only the listener's change callback does work: it reads the
 * latest message's sender, fetches that sender's profile once from users, and builds a Users extra
 * for ChatActivity. sendNotification turns that into a notification keyed by the sender's
 * notification_id, and onDestroy detaches the listener. onStartCommand does nothing beyond asking
 * to be restarted, so listening depends entirely on onCreate having run.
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
import android.graphics.BitmapFactory;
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
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.om.html.htmlimage.HtmlImage;

import java.util.Map;
import java.util.Random;

import renlato.overshare.ChatActivity;
import renlato.overshare.R;
import renlato.overshare.model.Users;

public class ChatNotificationService extends Service {

    private final static String TAG = "NotificationService";
    private SharedPreferences spfs;
    private FirebaseUser fUser;
    private Random random;
    private HtmlImage hLoader;
    private ChildEventListener msgChildEventListener;
    private boolean serviceNotificationStart;
    /**
     * Each change event writes these as it walks the messages, leaving them with the last
     * message's values. Because they are fields, they keep the previous event's values when a
     * changed conversation has no children.
     */
    String lastMsg = "", id = "";

    @Override
    public void onCreate() {
        super.onCreate();
        random = new Random(5000000);
        // Read once per service instance. If nobody is signed in at creation, loadChatMessage
        // attaches nothing and the service stays idle until it is recreated.
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        spfs = PreferenceManager.getDefaultSharedPreferences(this);
        serviceNotificationStart = false;
        // The listener is attached here rather than in onStartCommand, so repeated start commands
        // do not stack duplicate listeners.
        loadChatMessage();
    }

    @SuppressWarnings("static-access")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // instance runs onCreate again, which reattaches the listener.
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
        // Removal goes through a new reference to the same message_chat path the listener was
        // added on. Without this step the listener would keep firing after the service is gone.
        if (msgChildEventListener != null)
            FirebaseDatabase.getInstance().getReference().child("message_chat").removeEventListener(msgChildEventListener);
        super.onDestroy();
    }

    private void loadChatMessage() {
        if(fUser != null) {
            DatabaseReference ref_message_chat = FirebaseDatabase.getInstance().getReference().child("message_chat");
            msgChildEventListener = ref_message_chat.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                @SuppressWarnings("unchecked")
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // Only changed conversations notify, never new ones.
                    if (dataSnapshot.exists()) {
                        String chatKey = dataSnapshot.getKey();
                        // The key must contain the user's uid followed by an underscore, and the
                        // is_notification preference, which counts as true when unset, must be on.
                        // For key abc_xyz and uid abc, chatWith becomes xyz, the second
                        // underscore-separated part.
                        if (chatKey.contains(fUser.getUid() + "_") && spfs.getBoolean("is_notification", true)) {
                            String chatWith = chatKey.split("_")[1];
                            // Children are read in the snapshot's order, so after the loop lastMsg
                            // and id hold the last child's values. Each child is cast to a map of
                            // strings with msg and uId entries.
                            for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                Map<String, String> data = (Map<String, String>) messageSnapshot.getValue();
                                lastMsg = data.get("msg");
                                id = data.get("uId");
                            }
                            // Copied into a final local because the anonymous listener needs it,
                            // and the id field can be overwritten by the next change event before
                            // the lookup returns.
                            final String senderId = id;
                            FirebaseDatabase.getInstance().getReference().child("users")
                                    .child(senderId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                @SuppressWarnings("unchecked")
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Needs the sender's users record to exist and to hold
                                    // notification_id as a number, because that Long is unboxed
                                    // into setNotification_id's long parameter.
                                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                                    Users user = new Users();
                                    user.setUid(senderId);
                                    user.setProfile_url((String) map.get("profile_url"));
                                    user.setName((String) map.get("name"));
                                    user.setNotification_id((Long) map.get("notification_id"));

                                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                                    // Travels as an extra because Users is Serializable. Only uid,
                                    // profile_url, name and notification_id are set here; every
                                    // other field keeps its default.
                                    intent.putExtra("user", user);
                                    Bitmap bitmap = BitmapFactory.decodeResource
                                            (getApplicationContext().getResources(), R.drawable.logo);
                                    // The stored currentUser is compared with chatWith, and when
                                    // they match no notification is posted. The default single
                                    // space never equals a non-blank chatWith, so with nothing
                                    // stored the notification goes out.
                                    String currentUser = spfs.getString("currentUser", " ");
                                    if (!currentUser.equals(chatWith)) {
                                        Log.e(TAG, "onChildChanged: sending notification");
                                        // The long notification_id is narrowed to int and used
                                        // both as the notification id and, in sendNotification, as
                                        // the PendingIntent request code. A second change from the
                                        // same sender therefore replaces the first notification.
                                        sendNotification("OverShare", (int) user.getNotification_id(),
                                                user.getName() + " sent you an invite for a private chat.",
                                                bitmap, android.R.drawable.ic_menu_view, intent);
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
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "onChildRemoved: ");
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    Log.e(TAG, "onChildMoved: ");
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "onCancelled: ");
                }
            });
        }
    }

    private void sendNotification(String title, int noti_id, String messageBody, Bitmap bitmap, int smallIcon, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a tap opens ChatActivity with the newest Users. FLAG_ONE_SHOT lets that
        // PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, noti_id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.GREEN, 500, 500)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent);
        // decodeResource returns null when the resource cannot be decoded; in that case the
        // notification simply has no large icon.
        if (bitmap != null) notificationBuilder.setLargeIcon(bitmap);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(noti_id, notificationBuilder.build());
    }
}

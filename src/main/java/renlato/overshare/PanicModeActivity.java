/*
 * Lets the user buy panic tokens and spend one to send their stored location to every friend under
 * o_friends/<uid>. onCreate draws a random four-digit code and reads the coordinates from default
 * shared preferences. It then starts two listeners: one keeps myData in step with users/<uid>, the
 * other mirrors friend uids into oFriendsArrayList. Typing the shown code opens a dialog whose
 * buttons either buy a token or push the location to each friend's panic_mode node; both read
 * myData and write users/<uid>. onDestroy removes both listeners.
 */
package renlato.overshare;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import renlato.overshare.model.Users;
import renlato.overshare.view.Label;

public class PanicModeActivity extends AppCompatActivity {
    private static final String TAG = "PanicModeActivity";

    //Firebase
    private FirebaseUser fUser;
    private FirebaseDatabase database;
    private Users myData;

    private SharedPreferences spfs;
    /**
     * generatedCode is the confirmation code shown on screen; lat and lng are read once in
     * onCreate, so preference changes made later are not seen here.
     */
    private String generatedCode, lat, lng;
    /**
     * Friend uids from o_friends/<uid>, kept in step by the child listener, and the recipient list
     * for a panic share.
     */
    private ArrayList<String> oFriendsArrayList;
    /**
     * Both listeners are kept so onDestroy can detach them from the same paths.
     */
    private ValueEventListener myDataValueEventListener;
    private ChildEventListener oFriendsChildEventListener;
    //Views
    private ImageView iv_back;
    private Label tv_share_location, tv_code_msg;
    private EditText et_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_painc_mode);
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();
        // Generate panic code
        generatePIN();
        //Fetch self current location
        spfs = PreferenceManager.getDefaultSharedPreferences(this);
        // The share later sends these two strings exactly as stored, joined as lat,lng.
        lat = spfs.getString("location_latitude", "");
        lng = spfs.getString("location_longitude", "");
        //Init views
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_share_location = (Label) findViewById(R.id.tv_share_location);
        tv_code_msg = (Label) findViewById(R.id.tv_code_msg);
        et_code = (EditText) findViewById(R.id.et_code);

        // set msg
        tv_code_msg.setText(getString(R.string.code_enter) + " " + generatedCode);
        oFriendsArrayList = new ArrayList<>();

        loadMyProfile();

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_share_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = et_code.getText().toString().trim();
                // The trimmed input must equal the shown code, e.g. " 4821 " matches 4821; the
                // dialog opens only after this confirmation.
                if (code.equals(generatedCode)) {
                    showPopupDialog();
                } else {
                    Toast.makeText(PanicModeActivity.this, "Please enter the correct code", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void generatePIN() {
        // Math.random is in [0,1), so the cast gives 0 to 8999 and adding 1000 yields 1000 to
        // 9999, always four digits; e.g. 0.5 gives 4500 + 1000 = 5500. A new code is drawn each
        // time the activity is created.
        int randomPin = (int) (Math.random() * 9000) + 1000;
        generatedCode = "" + randomPin;
        Log.e(TAG, "generatePIN: " + generatedCode);
    }

    private void loadMyProfile() {
        Query q = database.getReference("users/" + fUser.getUid());
        myDataValueEventListener = q.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                myData = dataSnapshot.getValue(Users.class);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: ");
            }
        });
        // The friend listener starts right after the profile listener, and neither waits for the
        // other's data.
        loadOFriendsUsers();
    }

    private void loadOFriendsUsers() {
        // Cleared before attaching because onChildAdded replays every existing child, so the list
        // starts empty.
        oFriendsArrayList.clear();
        Query q = database.getReference("o_friends")
                .child(fUser.getUid());
        oFriendsChildEventListener = q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    // Only the key is stored, which lets onChildRemoved drop the same uid by
                    // value.
                    oFriendsArrayList.add(dataSnapshot.getKey());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "onChildChanged: " + dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.e(TAG, "onChildRemoved: " + dataSnapshot);
                oFriendsArrayList.remove(dataSnapshot.getKey());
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

    @Override
    protected void onDestroy() {
        // Paths must match those used when attaching, or the listeners would stay registered after
        // the screen closes.
        database.getReference("users/" + fUser.getUid()).removeEventListener(myDataValueEventListener);
        database.getReference("o_friends").child(fUser.getUid()).removeEventListener(oFriendsChildEventListener);
        super.onDestroy();
    }

    private void showPopupDialog() {
        new AlertDialog.Builder(this)
                .setIcon(getResources().getDrawable(R.drawable.logo))
                .setTitle(getResources().getString(R.string.panic_mode) + " (500 Tokens)")
                .setMessage(getResources().getString(R.string.panic_mode_msg))
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Buy panic token
                        // myData is null until the profile arrives, or when the record is missing.
                        if (myData != null && myData.getToken() >= 500) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("token", myData.getToken() - 500);
                            map.put("panic_token", myData.getPanic_token() + 1);
                            database.getReference("users").child(fUser.getUid())
                                    .updateChildren(map);
                            Toast.makeText(PanicModeActivity.this, "Successfully purchased Panic token.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PanicModeActivity.this, "" + getString(R.string.enough_tokens), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.share_location, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // At least one panic token is required; each friend gets one entry, but
                        // the token count drops by only one per share.
                        if (myData != null && myData.getPanic_token() > 0) {
                            for (int i = 0; i < oFriendsArrayList.size(); i++) {
                                // Share self location with other o-friends
                                Map<String, Object> map = new HashMap<>();
                                map.put("uId", fUser.getUid());
                                map.put("location", lat + "," + lng);
                                // push creates a new uniquely keyed child under
                                // panic_mode/<friendUid>, so repeated shares add entries instead
                                // of overwriting; each holds the sender uid and the lat,lng
                                // string.
                                database.getReference("panic_mode")
                                        .child(oFriendsArrayList.get(i))
                                        .push()
                                        .updateChildren(map);

                            }
                            // Reduce token
                            Map<String, Object> map = new HashMap<String, Object>();
                            // e.g. 3 friends and panic_token 2: three entries are pushed and
                            // panic_token becomes 1. With an empty friend list nothing is pushed
                            // but one token is still spent.
                            map.put("panic_token", myData.getPanic_token() - 1);
                            database.getReference("users").child(fUser.getUid())
                                    .updateChildren(map);
                            Toast.makeText(PanicModeActivity.this, "Notification send to the O-Friends.", Toast.LENGTH_SHORT).show();
                            // Leaving the screen ends the activity, whose onDestroy then detaches
                            // both listeners.
                            onBackPressed();
                        } else {
                            Toast.makeText(PanicModeActivity.this, "" + getString(R.string.enough_panic_tokens), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setIcon(R.drawable.logo)
                .show();
    }
}

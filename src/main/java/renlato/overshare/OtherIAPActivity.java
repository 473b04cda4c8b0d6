/*
 * Lets the user turn two paid account features on and off, and links to the panic mode and token
 * purchase screens. loadMyProfile keeps myData in step with users/<uid> and checks the switches
 * for features already bought. Each switch listener reads myData. Once a feature's purchase flag
 * is set, the switch toggles freely. Otherwise checking it opens a dialog that spends tokens with
 * an updateChildren write to users/<uid>. The switch listeners read myData, so they rely on the
 * profile having arrived before the user toggles.
 */
package renlato.overshare;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import renlato.overshare.model.Users;
import renlato.overshare.view.Label;

public class OtherIAPActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "OtherIAPActivity";
    // Views
    private ImageView iv_back;
    private Label tv_panic_mode, tv_buy_more;
    private Switch switch_comments, switch_un_friend;
    private FirebaseUser user;
    /**
     * Created with the instance, so it is ready before onCreate calls loadMyProfile.
     */
    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Latest copy of users/<uid>, replaced on every change; both switch listeners and their
     * dialogs read it for the purchase flags and the token balance.
     */
    private Users myData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_iap);
        user = FirebaseAuth.getInstance().getCurrentUser();
        //Init views
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_panic_mode = (Label) findViewById(R.id.tv_panic_mode);
        tv_buy_more = (Label) findViewById(R.id.tv_buy_more);
        switch_comments = (Switch) findViewById(R.id.switch_comments);
        switch_un_friend = (Switch) findViewById(R.id.switch_un_friend);
        //load profile
        loadMyProfile();
        //Add onclick listeners
        iv_back.setOnClickListener(this);
        tv_panic_mode.setOnClickListener(this);
        tv_buy_more.setOnClickListener(this);
        switch_comments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // After comment_off_purchase is set, the switch writes comment_off equal to its
                // new state, true or false; both branches send the same single-key update.
                if (myData.isComment_off_purchase()) {
                    if (isChecked) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("comment_off", isChecked);
                        database.getReference("users/" + user.getUid()).updateChildren(map);
                    } else {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("comment_off", isChecked);
                        database.getReference("users/" + user.getUid()).updateChildren(map);
                    }
                } else {
                    // Before purchase, only checking the switch does anything; unchecking writes
                    // nothing.
                    if (isChecked) {
                        new AlertDialog.Builder(OtherIAPActivity.this)
                                .setIcon(getResources().getDrawable(R.drawable.logo))
                                .setTitle(getResources().getString(R.string.are_u_sure))
                                .setMessage(getResources().getString(R.string.comment_fea_msg))
                                .setPositiveButton("BUY NOW", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The new balance comes from the cached myData: with 1000
                                        // tokens the update writes token 250 and sets comment_off
                                        // and comment_off_purchase together, so the next profile
                                        // snapshot sends later toggles through the purchased
                                        // branch.
                                        if (myData.getToken() >= 750) {
                                            Map<String, Object> map = new HashMap<String, Object>();
                                            map.put("comment_off", true);
                                            map.put("comment_off_purchase", true);
                                            map.put("token", myData.getToken() - 750);
                                            database.getReference("users/" + user.getUid()).updateChildren(map);
                                            Toast.makeText(OtherIAPActivity.this,
                                                    "No Comments on Broadcast Feature is activated with your account now you trun on/off this as needed."
                                                    , Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(OtherIAPActivity.this, "" + getString(R.string.enough_tokens), Toast.LENGTH_SHORT).show();
                                            // Unchecking here calls this listener again with
                                            // isChecked false, which in the unpurchased branch
                                            // does nothing, so the dialog does not reopen.
                                            switch_comments.setChecked(false);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining resets the switch the same way; the re-entered
                                        // listener sees false and writes nothing.
                                        switch_comments.setChecked(false);
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.logo)
                                .show();
                    }
                }
            }
        });

        switch_un_friend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // After purchase, toggling writes nothing to the database and the state is only
                // local. setChecked with the state the switch already has does not notify the
                // listener again, so this cannot loop.
                if (myData.isUn_friend_purchase()) {
                    if (isChecked) {
                        switch_un_friend.setChecked(isChecked);
                    } else {
                        switch_un_friend.setChecked(isChecked);
                    }
                } else {
                    if (isChecked) {
                        new AlertDialog.Builder(OtherIAPActivity.this)
                                .setIcon(getResources().getDrawable(R.drawable.logo))
                                .setTitle(getResources().getString(R.string.who_un_friend_title))
                                .setMessage(getResources().getString(R.string.who_un_friend_msg))
                                .setPositiveButton("BUY NOW", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Same flow as the comment feature at a price of 1000,
                                        // e.g. 1200 tokens leave 200; only un_friend_purchase is
                                        // set and no on/off flag is stored.
                                        if (myData.getToken() >= 1000) {
                                            Map<String, Object> map = new HashMap<String, Object>();
                                            map.put("un_friend_purchase", true);
                                            map.put("token", myData.getToken() - 1000);
                                            database.getReference("users/" + user.getUid()).updateChildren(map);
                                            Toast.makeText(OtherIAPActivity.this, "Now you get notification from the user who un-friend you."
                                                    , Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(OtherIAPActivity.this, "" + getString(R.string.enough_tokens), Toast.LENGTH_SHORT).show();
                                            switch_un_friend.setChecked(false);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch_un_friend.setChecked(false);
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.logo)
                                .show();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back closes this screen; the two labels start PanicModeActivity and TokensActivity on
        // top of it.
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_panic_mode:
                startActivity(new Intent(OtherIAPActivity.this, PanicModeActivity.class));
                break;
            case R.id.tv_buy_more:
                startActivity(new Intent(OtherIAPActivity.this, TokensActivity.class));
                break;
        }
    }


    private void loadMyProfile() {
        Query q = database.getReference("users/" + user.getUid());
        // A value listener rather than a single read: it fires with the current profile and again
        // after each change, including the token writes made by the dialogs here.
        q.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                myData = dataSnapshot.getValue(Users.class);

                // The switches are only ever checked here, never unchecked. The switch listeners
                // are attached in onCreate before this callback can run, so checking an unchecked
                // switch goes through them: the comment switch writes comment_off true again, and
                // the un-friend switch takes its purchased branch.
                if (myData.isComment_off() && myData.isComment_off_purchase()) {
                    switch_comments.setChecked(true);
                }

                if (myData.isUn_friend_purchase()) {
                    switch_un_friend.setChecked(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: ");
            }
        });
    }
}

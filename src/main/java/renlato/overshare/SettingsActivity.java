/*
 * Runs the settings screen: a notification switch, links to two other screens, an invite-sharing
 * dialog, and sign-out. setUpUI reads the stored notification flag, sets the switch from it, and
 * connects every clickable view to onClick, which dispatches by view id. The switch and sign-out
 * share one default SharedPreferences file through spfs. Sign-out overwrites the stored credential
 * entries and restarts at LoginActivity in a fresh task.
 */
package renlato.overshare;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import renlato.overshare.model.Users;
import renlato.overshare.view.Label;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView iv_back;
    private Label tv_signout,tv_feedback,tv_other_iap,tv_invite;
    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    private FirebaseUser user;
    private SharedPreferences spfs;
    private Switch switch_notification;
    /**
     * Read once for the switch's starting state. Later toggles are written straight to preferences
     * and are not copied back here.
     */
    private boolean isNotification;
    private static final String TAG = "SettingsActivity";
    private Users myData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setUpUI();
    }

    private void setUpUI() {
        user = FirebaseAuth.getInstance().getCurrentUser();
        spfs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored value, notifications count as on.
        isNotification = spfs.getBoolean("is_notification", true);
        iv_back=(ImageView)findViewById(R.id.iv_back);
        tv_signout=(Label)findViewById(R.id.tv_signout);
        tv_feedback=(Label)findViewById(R.id.tv_feedback);
        tv_other_iap=(Label)findViewById(R.id.tv_other_iap);
        tv_invite=(Label)findViewById(R.id.tv_invite);
        switch_notification=(Switch)findViewById(R.id.switch_notification);
        // The switch is set before its listener is attached, so showing the stored value does not
        // write it back.
        switch_notification.setChecked(isNotification);
        iv_back.setOnClickListener(this);
        tv_signout.setOnClickListener(this);
        tv_feedback.setOnClickListener(this);
        tv_other_iap.setOnClickListener(this);
        tv_invite.setOnClickListener(this);
        switch_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e(TAG, "onCheckedChanged: "+isChecked);
                SharedPreferences.Editor ed=spfs.edit();
                ed.putBoolean("is_notification",isChecked);
                // commit writes synchronously, so each toggle is saved before the callback
                // returns.
                ed.commit();
            }
        });


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                onBackPressed();
            break;
            case R.id.tv_other_iap:
                startActivity(new Intent(this, OtherIAPActivity.class));
                break;
            case R.id.tv_invite:
                appLinkShare();
                break;
            case R.id.tv_feedback:
                startActivity(new Intent(this, ProblemReportActivity.class));
                break;
            case R.id.tv_signout:


            // With no signed-in user, the sign-out click does nothing.
            if (user != null) {
                FirebaseAuth.getInstance().signOut();
                Log.e(TAG, "onClick: log out");
                SharedPreferences.Editor ed=spfs.edit();
                // Both saved credential entries are overwritten in the same preferences file that
                // holds the notification flag.
                ed.putString("EMAIL","");
                ed.putString("PASSWORD","");
                ed.commit();
                Intent i=new Intent(this, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK removes this screen and everything under it,
                // so pressing back at login cannot return to settings.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
            break;
        }

    }

    /**
     * Shows a title-less dialog with five share targets. Each target sends the invite_msg string
     * as plain text to one app package, and a missing app shows a toast instead. None of the
     * listeners dismisses the dialog, so it stays open after sharing.
     */
    private void appLinkShare() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent ColorDrawable leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.social_media_share_dialog);
        dialog.show();

        ImageView facebook = (ImageView) dialog.findViewById(R.id.iv_facebook);
        ImageView twitter = (ImageView) dialog.findViewById(R.id.iv_twitter);
        ImageView instagram = (ImageView) dialog.findViewById(R.id.iv_instagram);
        ImageView messanger = (ImageView) dialog.findViewById(R.id.iv_messanger);
        ImageView whatsapp = (ImageView) dialog.findViewById(R.id.iv_whatsapp);
        facebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mIntentFacebook = new Intent();
                // This target names an exact component (package plus class) rather than only a
                // package, so it fails unless that specific activity exists on the device.
                mIntentFacebook.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                mIntentFacebook.setAction(Intent.ACTION_SEND);
                mIntentFacebook.setType("text/plain");
                mIntentFacebook.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_msg));
                try {
                    startActivity(mIntentFacebook);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(SettingsActivity.this, "Facebook not installed yet", Toast.LENGTH_LONG).show();
                }

            }
        });

        twitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // setPackage limits resolution to that one package. If the package is not
                // installed, startActivity throws ActivityNotFoundException, which the catch turns
                // into a toast.
                intent.setPackage("com.twitter.android");
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_msg));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(SettingsActivity.this, "Twitter not installed yet", Toast.LENGTH_LONG).show();
                }
            }
        });
        instagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent shareOnAppIntent = new Intent();
                shareOnAppIntent.setAction(Intent.ACTION_SEND);
                shareOnAppIntent.setType("text/plain");
                shareOnAppIntent.setPackage("com.instagram.android");
                shareOnAppIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_msg));
                try {
                    startActivity(shareOnAppIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(SettingsActivity.this, "Instagram not installed yet", Toast.LENGTH_LONG).show();
                }
            }
        });
        messanger.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent fbsendIntent = new Intent();
                fbsendIntent.setAction(Intent.ACTION_SEND);
                fbsendIntent.setPackage("com.facebook.orca");
                fbsendIntent.setType("text/plain");
                fbsendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_msg));
                try{
                    startActivity(fbsendIntent);
                }catch (ActivityNotFoundException e) {
                    // This handler only shows the toast; it does not print the stack trace the
                    // first three targets print.
                    Toast.makeText(SettingsActivity.this, "Facebook Messenger not installed yet", Toast.LENGTH_LONG).show();
                }
            }
        });
        whatsapp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent wtSendIntent = new Intent();
                wtSendIntent.setAction(Intent.ACTION_SEND);
                wtSendIntent.setPackage("com.whatsapp");
                wtSendIntent.setType("text/plain");
                wtSendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_msg));
                try{
                    startActivity(wtSendIntent);
                }catch (ActivityNotFoundException e) {
                    // Same pattern as the targets above: a missing package surfaces as
                    // ActivityNotFoundException and only a toast is shown.
                    Toast.makeText(SettingsActivity.this, "WhatsApp Messenger not installed yet", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

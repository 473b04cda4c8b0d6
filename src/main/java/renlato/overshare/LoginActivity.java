/*
 * Signs the user in with Firebase email-and-password authentication, then moves on to the next
 * screen. onCreate lays out the form. setUpUI then fills the fields from the default preferences
 * and calls signIn at once when both stored values are non-empty; otherwise signIn waits for a tap
 * on the sign-in button. A successful sign-in writes the credentials and the uid back to those
 * same preferences before leaving, so the next launch takes the automatic path.
 */
package renlato.overshare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Sign-in screen and the launcher. Signs in with email and password, stores EMAIL, PASSWORD and
 * USERID in the default preferences, and signs in by itself while both credentials are stored.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    private EditText et_email, et_password;
    private Button btn_sign_in;
    private SharedPreferences spfs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setUpUI();
    }

    private void setUpUI() {
        et_email = (EditText) findViewById(R.id.et_email);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_sign_in = (Button) findViewById(R.id.btn_sign_in);
        btn_sign_in.setOnClickListener(this);

        // Assigned before the stored-credential check below, because signIn's success listener
        // writes through spfs.
        spfs = PreferenceManager.getDefaultSharedPreferences(this);
        // SettingsActivity empties both on sign-out, which stops the automatic sign-in.
        String email = spfs.getString("EMAIL", "");
        String password = spfs.getString("PASSWORD", "");
        // A missing key reads as "" here. Only a pair where both values are stored and non-empty
        // starts a sign-in; with either one absent the form stays empty until the button is
        // tapped.
        if (!email.equals("") && !password.equals("")) {
            et_email.setText(email);
            et_password.setText(password);
            signIn(email, password);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_in:
                // The email is trimmed but the password is passed as typed, so leading or trailing
                // spaces count as part of the password.
                signIn(et_email.getText().toString().trim(), et_password.getText().toString());
                break;
        }
    }

    private void signIn(final String email, final String password) {
        // TextUtils.isEmpty is true for null or zero length, so a blank field only shows a toast
        // and sends no request.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.enter_email_password), Toast.LENGTH_SHORT).show();
            return;
        }
        // The request is asynchronous: one of the two listeners runs later, and the screen stays
        // open unless it succeeds.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        SharedPreferences.Editor ed = spfs.edit();
                        ed.putString("EMAIL", email);
                        ed.putString("PASSWORD", password);
                        ed.putString("USERID", authResult.getUser().getUid());
                        // commit writes synchronously, so the three values are stored before the
                        // next activity starts.
                        ed.commit();
                        // SuggestionFriendsActivity sets suggestion_time_first once it has been seen.
                        if (spfs.getBoolean("suggestion_time_first", false)) {
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        } else {
                            startActivity(new Intent(LoginActivity.this, SuggestionFriendsActivity.class));
                        }
                        // finish takes the sign-in screen off the back stack, so Back from the
                        // next screen does not return here.
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Stored preferences are left unchanged on failure, so a failed automatic
                        // sign-in keeps the pair and the filled fields for another try.
                        Log.e(TAG, "signIn: " + e.getMessage());
                        Toast.makeText(LoginActivity.this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}

// Stand-in for Firebase's FirebaseAuth, for running the app under Robolectric: email and password
// sign-in against the accounts in stubs/data/accounts.json (relative to the working directory; system
// property firebase.auth.accounts overrides it), a JSON array of {"email", "password", "uid"}.
// The sign-in task completes later on the main thread, as Firebase's does. Firebase keeps the sign-in
// with the app's data, so a new Application (each Robolectric test: a fresh device) starts signed out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;
    private volatile Object userApp;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        Object app = currentApplication();
        if (app != null && app != userApp) currentUser = null;
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    final FirebaseUser user = check(email, password);
                    currentUser = user;
                    userApp = currentApplication();
                    source.setResult(new AuthResult() {
                        @Override
                        public FirebaseUser getUser() {
                            return user;
                        }
                    });
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static FirebaseUser check(String email, String password) throws Exception {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty())
            throw new FirebaseAuthException("An email address and a password are both needed.");
        File file = new File(System.getProperty("firebase.auth.accounts", "stubs/data/accounts.json"));
        JSONArray accounts = file.isFile()
                ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (!a.optString("email").equalsIgnoreCase(email.trim())) continue;
            if (!a.optString("password").equals(password))
                throw new FirebaseAuthException("That password does not match the account " + email.trim() + ".");
            return new FirebaseUser(a.getString("uid"), a.optString("email"));
        }
        throw new FirebaseAuthException("No account has the email address " + email.trim() + ".");
    }
}

// Stand-in for Firebase's FirebaseAuthException, for running the app under Robolectric: why a sign-in
// task failed (getMessage(), a sentence).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public FirebaseAuthException(String detailMessage) {
        super(detailMessage);
    }
}

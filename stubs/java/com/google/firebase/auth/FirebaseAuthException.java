// Stand-in for Firebase's FirebaseAuthException, for running the app under Robolectric: why a sign-in
// task failed (getErrorCode() e.g. "ERROR_WRONG_PASSWORD", getMessage() a sentence).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

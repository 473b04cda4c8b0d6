// Stand-in for Firebase's AuthResult, for running the app under Robolectric: what a sign-in task gives.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}

// Stand-in for Firebase's ValueEventListener, for running the app under Robolectric.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}

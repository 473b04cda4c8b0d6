// Stand-in for Firebase's FirebaseDatabase, for running the app under Robolectric. The first
// getInstance() loads the tree from stubs/data/database.json (relative to the working directory;
// system property firebase.database.seed overrides it; a missing file means an empty tree) and starts
// the HTTP server on 127.0.0.1 that answers GET /<path>.json.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            Store.get();
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Store.normalize(path));
    }
}

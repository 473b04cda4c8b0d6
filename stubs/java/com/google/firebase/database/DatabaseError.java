// Stand-in for Firebase's DatabaseError, for running the app under Robolectric. The in-memory database
// never cancels a listener, so none is ever made; it exists for the listeners' onCancelled signature.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}

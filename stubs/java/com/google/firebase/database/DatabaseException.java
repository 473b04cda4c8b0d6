// Stand-in for Firebase's DatabaseException, for running the app under Robolectric: thrown when a value
// can't be converted (getValue(Class)) or the seed file can't be read.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

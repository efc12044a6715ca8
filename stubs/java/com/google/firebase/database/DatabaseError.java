// Stand-in for com.google.firebase.database.DatabaseError (firebase-database, not served): why a
// read was cancelled.
package com.google.firebase.database;

public class DatabaseError {

    public static final int UNAVAILABLE = -10;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + code + " " + message;
    }
}

// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which is not
// served. The database tree is read from a local JSON file named by the system property
//     firebase.database.file
// (e.g. -Dfirebase.database.file=data/firebase-database.json). The file holds the whole tree as
// one JSON object; a reference's path selects a node in it, e.g.
//     {"marketing": {"albumbanner": {"android": {"v1": {"US": {"is_album_banner_on": true, ...}}}}}}
// The file is read again on every query, so a run can change it. Without the property the
// database is empty: every node reads as missing (a null value). Only reads are supported.
package com.google.firebase.database;

import android.support.annotation.NonNull;

public class FirebaseDatabase {

    /** System property naming the JSON file that holds the database tree. */
    public static final String DATABASE_FILE_PROPERTY = "firebase.database.file";

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    @NonNull
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The root of the tree. */
    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return new DatabaseReference("").child(path);
    }
}

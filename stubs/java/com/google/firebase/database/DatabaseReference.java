// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database, not served):
// a path in the tree that the FirebaseDatabase stand-in reads from its JSON file. A single-value
// listener gets the node's snapshot, or onCancelled when the file can't be read, always posted
// to the main looper like the real library.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class DatabaseReference {

    private static final String TAG = "FirebaseDatabase";

    /** Slash-separated, without leading or trailing slash; "" is the root. */
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        StringBuilder builder = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append(segment);
            }
        }
        return new DatabaseReference(builder.toString());
    }

    public void addListenerForSingleValueEvent(@NonNull final ValueEventListener listener) {
        final String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        JsonElement node;
        try {
            node = readNode();
        } catch (final Exception e) {
            Log.w(TAG, "reading " + path + " failed", e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(new DatabaseError(DatabaseError.UNAVAILABLE, "The database file could not be read: " + e));
                }
            });
            return;
        }
        final DataSnapshot snapshot = new DataSnapshot(key, node);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** The node at this path, or null when the file is not set or has no such node. */
    private JsonElement readNode() throws Exception {
        String file = System.getProperty(FirebaseDatabase.DATABASE_FILE_PROPERTY);
        if (file == null || file.isEmpty()) {
            return null;
        }
        JsonElement node;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            node = JsonParser.parseReader(reader);
        }
        if (!path.isEmpty()) {
            for (String segment : path.split("/")) {
                if (node == null || !node.isJsonObject()) {
                    return null;
                }
                node = ((JsonObject) node).get(segment);
            }
        }
        return (node == null || node.isJsonNull()) ? null : node;
    }

    @Override
    public String toString() {
        return "DatabaseReference(/" + path + ")";
    }
}

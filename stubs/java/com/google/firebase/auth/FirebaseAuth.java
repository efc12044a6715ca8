// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which is not served:
// FirebaseAuth with anonymous sign-in and auth state listeners. Sign-in always succeeds with a
// generated uid, kept in memory for the life of the process. Listeners and task results are
// delivered on the main looper, as the real library does.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in as an anonymous user, or keeps the anonymous user already signed in. The task
     * completes on the main looper after the listeners have been told.
     */
    @NonNull
    public Task<AuthResult> signInAnonymously() {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentUser == null) {
                    currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), true);
                    notifyListeners();
                }
                final FirebaseUser user = currentUser;
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return source.getTask();
    }

    /**
     * Like the real library, a new listener is called once right after it is added, with the
     * current state.
     */
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }
}

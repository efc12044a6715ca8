// Stand-in for com.google.firebase.iid.FirebaseInstanceId. firebase-iid 21.1.0 is served, but it
// needs an initialised FirebaseApp (firebase-common 21, which needs the androidx libraries this
// build leaves out) and Google Play services to register, so it can't run here. The stand-in's
// token is made up once per process, as if registration had already succeeded; no push message
// is ever sent to it.
package com.google.firebase.iid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            id.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        id.append(":APA91b");
        for (int i = 0; i < 134; i++) {
            id.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        token = id.toString();
    }

    @NonNull
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The registration token for push messages to this app instance. */
    @Nullable
    public String getToken() {
        return token;
    }
}

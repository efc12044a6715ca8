// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served): the signed-in
// user that the FirebaseAuth stand-in creates.
package com.google.firebase.auth;

import android.support.annotation.NonNull;

public class FirebaseUser {

    private final String uid;
    private final boolean anonymous;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @NonNull
    public String getProviderId() {
        return "firebase";
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}

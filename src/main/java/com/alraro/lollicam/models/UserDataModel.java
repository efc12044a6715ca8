/*
 * Firebase Realtime Database shape for a user profile; public field names, including FCM, are the
 * stored keys, and unknown keys are ignored.
 */
package com.alraro.lollicam.models;

@com.google.firebase.database.IgnoreExtraProperties
public class UserDataModel {

    public String uid;
    public String name;
    public String profilePicture;
    public String digitPhone;
    public String digitUserID;
    public String email;
    public String platform;
    public String FCM;
    public String authProvider;

}

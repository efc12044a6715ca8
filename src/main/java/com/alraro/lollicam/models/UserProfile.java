/*
 * Mutable holder for one user's profile, filled through setters. toString prints androidId, name,
 * email, token, tokenExpiration, profileImage, createdAt, updatedAt, lastSyncAtCategory and
 * serverId.
 */
package com.alraro.lollicam.models;

import java.util.Date;

/**
 * Profile holder. Only id and token have getters, so other values leave this class only through
 * toString.
 */
public class UserProfile {
    /**
     * id and syncVersion are ints, so they read as 0 until set.
     */
    private int id;
    private int syncVersion;
    /**
     * The reference fields start null, and toString prints "null" for any that were never set.
     */
    private String androidId = null;
    private String name = null;
    private String email = null;
    private String token = null;
    private Date tokenExpiration = null;
    private String profileImage = null;
    private Date createdAt = null;
    private Date updatedAt = null;
    private Date lastSyncAtCategory = null;
    private Date lastSyncAtItem = null;
    private String serverId = null;

    @Override
    public String toString() {
        return "[androidId:" + this.androidId + ", name:" + this.name + ", email:"
            + this.email + ", token:" + this.token + ", tokenExpiration:"
            + this.tokenExpiration + ", profileImage:" + this.profileImage
            + ", createdAt:" + this.createdAt + ", updatedAt:" + this.updatedAt
            + ", lastSyncAtCategory:" + this.lastSyncAtCategory + ", serverId:"
            + this.serverId + "]";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSyncVersion(int syncVersion) {
        this.syncVersion = syncVersion;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * Replacing token does not touch tokenExpiration, which needs its own setTokenExpiration call.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenExpiration(Date tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}

/*
 * Firebase Realtime Database shape for the album banner; public field names are the stored keys,
 * and unknown keys are ignored.
 */
package com.alraro.lollicam.models;

@com.google.firebase.database.IgnoreExtraProperties
public class AlbumBannerDataModel {

    public boolean is_album_banner_on;
    public String album_banner_image_url;
    public String album_banner_link_type;
    public String album_banner_link;
    public String album_banner_msgid;
    public String album_banner_market_url;

}

/*
 * Firebase Realtime Database shape for the front popup; public field names are the stored keys,
 * and unknown keys are ignored.
 */
package com.alraro.lollicam.models;

import java.util.List;

@com.google.firebase.database.IgnoreExtraProperties
public class FrontPopupDataModel {

    public boolean isShow;
    public long duration;
    public List<String> images;
    public String link_type;
    public String link;
    public String msgid;
    public String market_url;

}

/*
 * Public Gson-mapped fields for a link payload; link_type is read as an int and the other three as
 * strings.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

public class LinkInfo {
    @SerializedName("link_type") public int linkType;
    @SerializedName("link") public String link;
    @SerializedName("market_url") public String marketUrl;
    @SerializedName("msg_id") public String msgId;
}

package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An entry of the floating button config's "items": an id and the ids of the floating buttons
 * related to it. FloatingButtonsDB stores the list as a JSON string list.
 */
public class FloatingItem {
    @SerializedName("id")
    public String id;

    @SerializedName("relative_floating_btn")
    public List<String> relativeFloatingBtn;
}

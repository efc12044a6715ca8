/*
 * Gson model of the floating button config: a version number, a list of FloatingItem and a list of
 * FloatingButtonModel.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FloatingButtonConfig {
    @SerializedName("version")
    public int version;

    @SerializedName("items")
    public List<FloatingItem> items;

    @SerializedName("floatingButtons")
    public List<FloatingButtonModel> floatingButtons;
}

/*
 * Converts between JSON text and string lists, arbitrary objects, and two separate ContentItem
 * classes, one from the models package and one from the data package. Every method builds its own
 * Gson with one shared date pattern, so dates written by one method read back in the others. No
 * Gson state is kept between calls.
 */
package com.alraro.lollicam.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alraro.lollicam.models.ContentItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

    public static String toJsonStringList(List<String> stringList) {

        // The pattern quotes T and Z as literal characters, so the time zone is not encoded; dates
        // are written and parsed in the device's default zone.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        // The TypeToken keeps the List<String> element type, which erasure would otherwise lose.
        Type gsonType = new TypeToken<List<String>>(){}.getType();
        String gsonString = gson.toJson(stringList, gsonType);

        return gsonString;
    }

    public static ArrayList<String> fromJsonStringList(String jsonString) {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        Type gsonType = new TypeToken<ArrayList<String>>(){}.getType();
        // The result is typed as ArrayList so that Gson builds that concrete list type.
        ArrayList<String> stringList = gson.fromJson(jsonString, gsonType);

        return stringList;
    }

    public static <T> String toJson(T data) {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        String gsonString = gson.toJson(data);

        return gsonString;
    }

    /**
     * Works for non-generic classes only; a generic type such as List<Foo> passed as a Class loses
     * its element type, and the list helpers below exist for that case.
     */
    public static <T> T fromJson(String json, Class<T> type) {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        T t = gson.fromJson(json, type);

        return t;
    }

    public static String toJsonItems(List<ContentItem> items) {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        Type gsonType = new TypeToken<List<ContentItem>>(){}.getType();
        String gsonString = gson.toJson(items, gsonType);

        return gsonString;
    }

    public static List<ContentItem> fromJsonItems(String jsonString) {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        Type gsonType = new TypeToken<List<ContentItem>>(){}.getType();
        // Reads a list of the models ContentItem; JSON written by toJsonData for the data
        // ContentItem is read with fromJsonData instead.
        List<ContentItem> items = gson.fromJson(jsonString, gsonType);

        return items;
    }

    public static String toJsonData(List<com.alraro.lollicam.data.ContentItem> items) {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        Type gsonType = new TypeToken<List<com.alraro.lollicam.data.ContentItem>>(){}.getType();
        String gsonString = gson.toJson(items, gsonType);

        return gsonString;
    }

    public static List<com.alraro.lollicam.data.ContentItem> fromJsonData(String jsonString) {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        Type gsonType = new TypeToken<List<com.alraro.lollicam.data.ContentItem>>(){}.getType();
        // Same as fromJsonItems but for the data-package ContentItem, so the two item lists must
        // not be mixed.
        List<com.alraro.lollicam.data.ContentItem> items = gson.fromJson(jsonString, gsonType);

        return items;
    }

}

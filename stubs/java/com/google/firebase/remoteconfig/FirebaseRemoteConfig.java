// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served.
// Values are what fetch() brings in once activateFetched() makes them live; a key never fetched
// gives the library's default value ("" or false). fetch() reads a local JSON object file,
// {"key": value, ...}, named by the system property firebase.remoteconfig.file; without it a
// fetch brings in nothing. The cache expiration is not applied: every fetch reads the file. The
// fetch task completes with success, and its listeners run on the main looper as with the real
// library.
package com.google.firebase.remoteconfig;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    /** System property naming the JSON file that fetch() reads. */
    public static final String VALUES_FILE_PROPERTY = "firebase.remoteconfig.file";

    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched = null;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        final FirebaseRemoteConfigSettings current = settings;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return current;
            }
        };
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        String path = System.getProperty(VALUES_FILE_PROPERTY);
        Map<String, String> values = new HashMap<>();
        if (path != null && !path.isEmpty()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
                JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value.isJsonPrimitive()) {
                        values.put(entry.getKey(), value.getAsString());
                    } else if (!value.isJsonNull()) {
                        values.put(entry.getKey(), value.toString());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "fetch failed: " + path, e);
                return Tasks.forException(new FirebaseException("Remote config fetch failed: " + e));
            }
        }
        synchronized (this) {
            fetched = values;
        }
        return Tasks.forResult(null);
    }

    /**
     * Makes the last fetched values live. Returns false when there was nothing fetched since the
     * last activation.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    @NonNull
    public synchronized String getString(String key) {
        String value = getValue(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    public synchronized boolean getBoolean(String key) {
        String value = getValue(key);
        return value != null ? TRUE_REGEX.matcher(value).matches() : DEFAULT_VALUE_FOR_BOOLEAN;
    }

    private String getValue(String key) {
        return active.get(key);
    }
}

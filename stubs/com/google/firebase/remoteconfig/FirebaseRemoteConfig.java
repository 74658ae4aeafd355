// Stand-in for Firebase remote config, which is not served. Defaults come from the app's XML
// defaults resource. The console is a properties file named by the system property
// "firebase.remoteconfig.file": fetch reads it (nothing when unset) and activateFetched makes its
// values the active ones.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final String CONSOLE_FILE_PROPERTY = "firebase.remoteconfig.file";
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    /**
     * Reads a defaults map: entries of a key and a value.
     */
    public void setDefaults(int resourceId) {
        defaults.clear();
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext()
                .getResources().getXml(resourceId)) {
            String key = null;
            String tag = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("entry")) {
                        key = null;
                    }
                } else if (type == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("key")) {
                        key = parser.getText().trim();
                    } else if (tag.equals("value") && key != null) {
                        defaults.put(key, parser.getText());
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable remote config defaults", e);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        String file = System.getProperty(CONSOLE_FILE_PROPERTY);
        if (file == null) {
            return Tasks.forResult(null);
        }
        Properties console = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            console.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            fetched.clear();
            for (String key : console.stringPropertyNames()) {
                fetched.put(key, console.getProperty(key));
            }
        }
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (fetched.isEmpty()) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched.clear();
        return true;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}

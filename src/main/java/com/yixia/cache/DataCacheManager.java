/*
 * Persists values as Gson JSON strings in one SharedPreferences file, prefixing each caller key
 * through dataKeyFormat. put and putString write the value, then add the raw key to an index map
 * stored as JSON under dataKeysKey; this read-modify-write runs under the instance lock, and
 * remove undoes both steps. get and getString read preferences directly without locking. While
 * SXBaseApplication has no shared instance, writes do nothing and reads yield null or the default.
 */
package com.yixia.cache;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.yixia.application.SXBaseApplication;

import java.util.HashMap;
import java.util.Map;

public class DataCacheManager {

    private static DataCacheManager instance;

    private Map<String, String> stringCache;

    private Map<String, Object> objectCache;

    private final String preferencesName = "SXCacheFile";

    private final String memoryKeysKey = "SX_KEY_MEMORY_DATA_CACHE_KEYS";

    private final String dataKeysKey = "SX_KEY_DATA_CACHE_KEYS";

    private final String dataKeyFormat = "SX_KDCO_%s";

    /**
     * Every call takes the class lock, so concurrent first calls build exactly one instance, and
     * init runs before the lock is released.
     */
    public static DataCacheManager getInstance() {

        synchronized (DataCacheManager.class) {
            if (instance == null) {
                instance = new DataCacheManager();
                instance.init();
            }
        }
        return instance;
    }

    /**
     * Returns null when there is no app, the key is absent, or the stored JSON is the literal
     * null; malformed JSON makes Gson throw, and nothing here catches it.
     */
    private <T> T readObject(String key, Class<T> classOfT) {

        Object value = null;
        Application app = SXBaseApplication.getSharedInstance();
        if (app != null) {

            String json = app.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS).getString(key, null);

            if (json != null) {
                Gson gson = new Gson();
                value = gson.fromJson(json, classOfT);
            }
        }
        if (value != null) {
            return (T) value;
        }
        return null;
    }

    private String readString(String key) {
        Application app = SXBaseApplication.getSharedInstance();
        if (app != null) {
            return app.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS).getString(key, null);
        }
        return null;
    }

    private void init() {
        stringCache = new HashMap<String, String>();
        objectCache = new HashMap<String, Object>();
    }

    /**
     * commit writes synchronously, so the caller blocks until the preference file is updated.
     */
    private void writeObject(String key, Object value) {
        Application app = SXBaseApplication.getSharedInstance();
        Gson gson = new Gson();
        String json = gson.toJson(value);
        if (app != null && json != null) {
            SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key,json);
            editor.commit();
        }
    }

    private void removePreference(String key) {
        Application app = SXBaseApplication.getSharedInstance();
        if (app != null) {
            SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    private void writeString(String key, String value) {
        Application app = SXBaseApplication.getSharedInstance();
        if (app != null) {
            SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key,value);
            editor.commit();
        }
    }

    public <T> T get(String key, Class<T> tClass) {
        // For example, KEY_LOGIN_USER is stored under SX_KDCO_KEY_LOGIN_USER.
        key = String.format(dataKeyFormat, key);
        return readObject(key, tClass);
    }

    public boolean remove(String key){

        synchronized (DataCacheManager.this) {
            // The index is read back as a raw HashMap, and its keys are the unprefixed caller
            // keys.
            Map<String,String> keyMaps = readObject(this.dataKeysKey, HashMap.class);

            if (keyMaps != null) {
                // The index holds the raw key, while the preference itself uses the prefixed form,
                // so both names are needed here.
                keyMaps.remove(key);

                writeObject(this.dataKeysKey, keyMaps);
            }

            removePreference(String.format(dataKeyFormat, key));

            // Returns true even when nothing was stored under the key.
            return true;
        }
    }

    public boolean put(final String key, final Object obj){

        synchronized (DataCacheManager.this) {
            // The value is written before the index, so a failure between the two leaves a stored
            // value missing from the index.
            writeObject(String.format(dataKeyFormat, key), obj);

            Map<String,String> keyMaps = readObject(dataKeysKey, HashMap.class);

            // The first put creates the index map.
            if (keyMaps == null) {
                keyMaps = new HashMap<String,String>();
            }
            if (keyMaps != null) {
                keyMaps.put(key, key);

                writeObject(dataKeysKey, keyMaps);
            }

            return true;
        }
    }
    /**
     * Stores the raw string, not JSON, so read it back with getString; get would try to parse it
     * as JSON.
     */
    public boolean putString(final String key, final String str){

        synchronized (DataCacheManager.this) {
            writeString(String.format(dataKeyFormat, key), str);

            Map<String,String> keyMaps = readObject(dataKeysKey, HashMap.class);

            if (keyMaps == null) {
                keyMaps = new HashMap<String,String>();
            }
            if (keyMaps != null) {
                keyMaps.put(key, key);

                writeObject(dataKeysKey, keyMaps);
            }

            return true;
        }
    }

    /**
     * The default is used only when the key is absent or there is no app; a stored empty string is
     * returned as is.
     */
    public String getString(String key, String defaultString) {
        key = String.format(dataKeyFormat, key);

        String value = readString(key);

        if (value != null) {
            return value;
        } else {
            return defaultString;
        }
    }

}

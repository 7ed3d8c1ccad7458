/*
 * Base for stores backed by the private preferences file facedance_default. Each put or remove
 * goes through one shared editor and ends with apply, which updates memory at once and writes to
 * disk later, so a following get sees the new value. The constructor reads AppContextHolder, so
 * setContext must have run first.
 */
package com.yixia.xiaokaxiu.facedance.base;

import android.content.Context;
import android.content.SharedPreferences;

abstract public class SharedPrefsStore {

    private SharedPreferences preferences;

    private SharedPreferences.Editor editor;

    public SharedPrefsStore() {
        preferences = AppContextHolder.getContext().getSharedPreferences("facedance_default", Context.MODE_PRIVATE);

        editor = preferences.edit();
    }

    public void remove(String key){
        editor.remove(key);
        editor.apply();
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public int getInt(String key, int defaultValue){
        return preferences.getInt(key,defaultValue);
    }

    public String getString(String key, String defaultValue){
        return preferences.getString(key,defaultValue);
    }
}

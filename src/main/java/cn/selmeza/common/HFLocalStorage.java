/*
 * Every method goes through the static preferences set by init, so no call may come before it.
 * Writes use apply, which updates memory at once and saves to disk in the background, so the next
 * getItem already sees the value.
 */
package cn.selmeza.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String key-value storage for the shell, kept in SharedPreferences. CommonApp.onCreate calls init.
 */
public class HFLocalStorage {
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("hf_local_storage", Context.MODE_PRIVATE);
    }

    public static String getItem(String key) {
        return sPrefs.getString(key, null);
    }

    public static void setItem(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }

    public static void removeItem(String key) {
        sPrefs.edit().remove(key).apply();
    }
}

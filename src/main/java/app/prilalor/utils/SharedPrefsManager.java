package app.prilalor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file, shared by every screen. Written in Java so that getString returns
 * a platform String: Kotlin callers may treat it as non-null, and it is null when the key is absent.
 */
public class SharedPrefsManager {

    private static final String PREFS_NAME = "app.prilalor.prefs";

    private static SharedPrefsManager instance;

    private final SharedPreferences prefs;

    private SharedPrefsManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Called from Application.onCreate. A later call (a new Application) replaces the instance.
     */
    public static synchronized void initialize(Context context) {
        instance = new SharedPrefsManager(context);
    }

    public static synchronized SharedPrefsManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SharedPrefsManager.initialize(context) has not been called");
        }
        return instance;
    }

    /**
     * Null when the key has never been set.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * -1 when the key has never been set.
     */
    public int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * False when the key has never been set.
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}

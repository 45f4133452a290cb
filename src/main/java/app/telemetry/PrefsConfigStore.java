package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the downloaded configuration, one string per top-level key, in its own preferences file,
 * apart from the "Configuration" file that holds the key and expiry values.
 */
public class PrefsConfigStore implements ConfigStore {
    public final SharedPreferences preferences;

    public PrefsConfigStore(Context context) {
        this.preferences = context.getSharedPreferences(context.getPackageName() + ":DSCConfiguration", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}

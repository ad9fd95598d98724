package b.b.a.a.d;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the strings that the app keeps in its SharedPreferences.
 */
public class KeyValueStore {
    /**
     * Gives defaultValue for an absent key; a non-string value stored under the key throws
     * ClassCastException.
     */
    public static String value(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}

/*
 * Keeps one token string in the default shared preferences under a fixed key.
 */
package taldarel.store;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The API token of the signed-in user, sent as the Bearer token of every request.
 */
public class JWTToken {

    private static final String KEY_TOKEN = "ptd.jwt.token";

    private final SharedPreferences preferences;

    public JWTToken(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getToken() {
        // Null until a token has been set.
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }
}

/*
 * Reads the client, show and user keys from the GLOBAL settings, each null when unset; a new
 * instance per call holds no state beyond the settings handle.
 */
package com.jalralor.showcase.persistent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The client, show and user keys the app has stored in the GLOBAL settings.
 */
public class KeyKeeper {
    private final SharedPreferences preferences;

    private KeyKeeper(Context context) {
        preferences = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
    }

    // The settings are cached by the context, so a fresh keeper each time costs nothing
    public static KeyKeeper getInstance(Context context) {
        return new KeyKeeper(context);
    }

    public String getClientKey() {
        // ShowDbSync reads this only when Defines.isClientApps() is false.
        return preferences.getString("client_key", null);
    }

    public String getShowKey() {
        return preferences.getString("show_key", null);
    }

    public String getUserKey() {
        return preferences.getString("user_key", null);
    }
}

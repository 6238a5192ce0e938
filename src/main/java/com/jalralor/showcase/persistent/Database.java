/*
 * Keeps the current show DB path in GLOBAL for DatabaseHelper.reAttachShowDB; getInstance builds a
 * new wrapper each call and holds no state.
 */
package com.jalralor.showcase.persistent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which show database file is the current one.
 */
public class Database {
    private final SharedPreferences preferences;

    private Database(Context context) {
        preferences = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
    }

    public static Database getInstance(Context context) {
        return new Database(context);
    }

    public void setCurrentShowDatabase(String path) {
        // apply() writes to disk later, but reads in this process see the value at once.
        preferences.edit().putString("current_show_database", path).apply();
    }

    public String getCurrentShowDatabase() {
        return preferences.getString("current_show_database", null);
    }
}

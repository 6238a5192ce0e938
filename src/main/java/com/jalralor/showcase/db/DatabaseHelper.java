/*
 * Opens the app's showcase.sqlite and keeps the current show DB file, as recorded by Database,
 * attached to it as SHOW_DB, so callers such as DbDownloadUtils.getPublicUrl read show tables
 * through one connection. reAttachShowDB must run after that file or setting changes; when no file
 * exists at the path, nothing is attached.
 */
package com.jalralor.showcase.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalralor.showcase.persistent.Database;

import java.io.File;

/**
 * The app's own database, with the current show database attached to it as SHOW_DB.
 */
public class DatabaseHelper {
    private static DatabaseHelper instance;

    public final SQLiteDatabase db;
    private final Context context;
    /**
     * Lets reAttachShowDB detach only when attached, since detaching an unknown alias is an SQL
     * error.
     */
    private boolean showDbAttached;

    private DatabaseHelper(Context context) {
        this.context = context;
        db = context.openOrCreateDatabase("showcase.sqlite", Context.MODE_PRIVATE, null);
        reAttachShowDB();
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application context (as each Robolectric test has) gets its own database
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    /**
     * Attaches the current show database file anew, so a replaced file is picked up.
     */
    public synchronized void reAttachShowDB() {
        if (showDbAttached) {
            db.execSQL("DETACH DATABASE SHOW_DB");
            showDbAttached = false;
        }
        String path = Database.getInstance(context).getCurrentShowDatabase();
        if (path != null && new File(path).exists()) {
            db.execSQL("ATTACH DATABASE ? AS SHOW_DB", new Object[]{path});
            showDbAttached = true;
        }
    }
}

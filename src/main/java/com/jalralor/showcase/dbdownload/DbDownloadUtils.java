/*
 * Derives each show's folder and DB path from the show key under the app's files directory, reads
 * the public URL through the SHOW_DB attachment that DatabaseHelper keeps, and stores a per-show
 * application key in GLOBAL.
 */
package com.jalralor.showcase.dbdownload;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalralor.showcase.db.DatabaseHelper;

import java.io.File;

/**
 * Where a show's files live, and what the show DB and settings say about a show.
 */
public class DbDownloadUtils {
    public static String getThisShowFolder(Context context, String showKey) {
        return new File(context.getFilesDir(), showKey).getAbsolutePath();
    }

    public static String getThisShowDbPath(Context context, String showKey) {
        // SHOW1, for example, gives <files dir>/SHOW1/eshowMainDBiOS7.sqlite, the same on every
        // call.
        return getThisShowFolder(context, showKey) + "/eshowMainDBiOS7.sqlite";
    }

    /**
     * The show's public URL from the attached show DB, or null when it has none.
     */
    public static String getPublicUrl(Context context, String showKey) {
        // Throws when SHOW_DB is not attached; a row whose public_url is null also gives null.
        try (Cursor c = DatabaseHelper.getInstance(context).db.rawQuery(
                "Select public_url from SHOW_DB.show where show_id = ?", new String[]{showKey})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Keeps the user's key as this show's application key; false when there is none to keep.
     */
    public static boolean resetApplicationKey(Context context, String showKey, String userKey) {
        if (TextUtils.isEmpty(userKey)) {
            return false;
        }
        // commit() writes synchronously and returns whether it succeeded.
        return context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit()
                .putString("application_key_" + showKey, userKey).commit();
    }
}

/*
 * Takes the client and show keys (the built-in client key when Defines.isClientApps() is true) and
 * the stored sync number, asks NewSync for the matching sync file and streams its body into
 * showDb.sync in the show's folder, replacing any earlier file. It blocks on the network.
 */
package com.jalralor.showcase.dbdownload.Sync;

import android.content.Context;

import com.jalralor.showcase.NewSync;
import com.jalralor.showcase.constant.Defines;
import com.jalralor.showcase.dbdownload.DbDownloadUtils;
import com.jalralor.showcase.persistent.KeyKeeper;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Fetches the sync file that follows the current show DB's sync number.
 */
public class ShowDbSync {
    private final Context context;

    public ShowDbSync(Context context) {
        this.context = context;
    }

    public void downloadSyncFile() throws IOException {
        KeyKeeper keyKeeper = KeyKeeper.getInstance(context);
        String clientKey = Defines.isClientApps() ? Defines.CLIENT_KEY_VALUE : keyKeeper.getClientKey();
        String showKey = keyKeeper.getShowKey();
        int syncNumber = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getInt("db_sync_number", 0);

        try (Response response = NewSync.getDbRequest(context, clientKey, showKey, syncNumber)) {
            // Checked before the file is opened, so an error status leaves an earlier showDb.sync
            // untouched.
            if (!response.isSuccessful()) {
                throw new IOException("Sync file request failed with " + response.code());
            }
            File syncFile = new File(DbDownloadUtils.getThisShowFolder(context, showKey), "showDb.sync");
            // The show folder must already exist; Okio.sink throws FileNotFoundException
            // otherwise.
            try (BufferedSink sink = Okio.buffer(Okio.sink(syncFile))) {
                sink.writeAll(response.body().source());
            }
        }
    }
}

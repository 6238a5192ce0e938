/*
 * Replaces a show's local database with a fresh server download, using the client and show keys
 * passed as intent extras. The file is downloaded into the show's folder and swapped in for the
 * existing show database, and the show database is reattached. Then a sync number is read from it
 * and saved to preferences, a ShowDbSync file download runs, the database is reattached again and
 * the installed version code is recorded. A static flag makes the service skip intents while a
 * switch or a MultiSync2AsyncTask sync is already running.
 */
package com.jalralor.showcase.dbdownload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.NewSync;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.dbdownload.Sync.ShowDbSync;
import com.jalralor.showcase.persistent.KeyKeeper;
import com.jalralor.showcase.utils.Download;
import com.jalralor.showcase.utils.VersionUtilsKt;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import okio.BufferedSource;

public class DOSwitchService extends IntentService {
    public static final String CLIENT_KEY = "CLIENT_KEY";
    public static final String SHOW_KEY = "SHOW_KEY";

    /**
     * Static, so other classes can read it through isServiceRunning while onHandleIntent works. It
     * is set after the busy check and cleared before each return shown.
     */
    private static final AtomicBoolean serviceRunning = new AtomicBoolean();

    public DOSwitchService() {
        super("DOSwitchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A skipped intent is dropped, not queued or retried later.
        if(isServiceRunning() || MultiSync2AsyncTask.isSyncRunning()) {
            return;
        }

        serviceRunning.set(true);

        Log.i("DOTest1", "DOSwitchService onHandleIntent() start");
        String clientKey = intent.getStringExtra(CLIENT_KEY);
        String showKey = intent.getStringExtra(SHOW_KEY);

        // The download and the extracted file land in this show's own folder, next to the live
        // show database.
        String downloadPath = DbDownloadUtils.getThisShowFolder(this, showKey);
        File downloadPathFile = new File(downloadPath);
        Cursor c = null;

        Response response = null;
        try {
            Log.i("DOTest1", "DOSwitchService onHandleIntent() before getDbRequest");
            // An IOException leaves the response null, so the download block below is skipped and
            // only the flag is cleared.
            response = NewSync.getDbRequest(this, clientKey, showKey, -1);
            Log.i("DOTest1", "DOSwitchService onHandleIntent() after getDbRequest");
        } catch (IOException e) {
            Log.i("DOTest1", "DOSwitchService onHandleIntent() getDbRequest qxception");
            e.printStackTrace();
        }

        // A failed HTTP response has its body closed and replaces nothing. After an IOException the
        // response stays null, so both checks fail and nothing is replaced. Every way out clears
        // serviceRunning, so a failed switch does not block the next one.
        if(response != null && !response.isSuccessful() && response.body() != null) {
            response.body().close();
            serviceRunning.set(false);
            return;
        }

        if(response != null && response.body() != null) {
            BufferedSource bufferedSource = response.body().source();
            // An empty or null result is treated as a failed download everywhere below.
            String downloadedShowDbPath = Download.downloadFile(bufferedSource, downloadPathFile, "doSwitchDb.zip", "doSwitchDb.sqlite");

            // A second attempt is made, but its result is only used for logging
            if (TextUtils.isEmpty(downloadedShowDbPath)) {
                if (TextUtils.isEmpty(Download.downloadFile(bufferedSource, downloadPathFile, "doSwitchDb.zip", "doSwitchDb.sqlite"))) {
                    Log.i("DOTest1", "DOSwitchService onHandleIntent() Error downloading database");
                }
            }

            // The body is closed only after both download attempts, since both read from its
            // source.
            if (response.body() != null) {
                response.body().close();
            }

            // If no show database exists yet at this path, nothing is swapped in, but the sync
            // number, ShowDbSync and version steps below still run.
            String fileName = DbDownloadUtils.getThisShowDbPath(this, showKey);
            File fileDownloadShowDb = new File(fileName);
            // The rename happens only when the old file was deleted and the downloaded file
            // exists. reAttachShowDB then picks up the new file. A failed download keeps the old
            // file.
            if (fileDownloadShowDb.exists()) {
                // A failed download with an existing database returns here, so the sync number and
                // installed version are left unchanged.
                if (TextUtils.isEmpty(downloadedShowDbPath)) {
                    serviceRunning.set(false);
                    return;
                }

                // The old file must be deleted first to free the target name. If the delete fails,
                // the new download stays beside it under its own name.
                boolean delete = fileDownloadShowDb.delete();
                File downloadedFile = new File(downloadedShowDbPath);
                if (delete && downloadedFile.exists()) {
                    downloadedFile.renameTo(fileDownloadShowDb);
                    DatabaseHelper.getInstance(this).reAttachShowDB();
                }
            }

            String syncNumberQuery = "Select cast(cfg_detail.title as char(150)) title " +
                    "from SHOW_DB.cfg_detail " +
                    "Where cfg_detail.show_id = ? " +
                    "and cfg_detail.type = 308 " +
                    "and cfg_detail.active = 1 " +
                    "and cfg_detail.sub_type = 1 ";
            try {
                // The show key bound here comes from KeyKeeper, not from the intent extra.
                c = DatabaseHelper.getInstance(this).db.rawQuery(syncNumberQuery, new String[]{KeyKeeper.getInstance(this).getShowKey()});
                if (c.moveToFirst()) {

                    String dbSyncNumber = c.getString(c.getColumnIndex("title"));

                    if(!TextUtils.isEmpty(dbSyncNumber)) {
                        if(dbSyncNumber.contains("|")) {
                            // Example: a title "abc|12" splits into ["abc", "12"] and stores 12. A
                            // title "abc|" splits into ["abc"], so index 1 throws; that exception
                            // is caught below and only logged.
                            int number = Integer.parseInt(dbSyncNumber.split("\\|")[1]);
                            getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putInt("db_sync_number", number).apply();
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (c != null) c.close();
            }

            try {
                // A failure here is only logged; the reattach and version update still follow.
                new ShowDbSync(this).downloadSyncFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            // The show database is reattached again after the ShowDbSync download, whether or not
            // that download succeeded.
            DatabaseHelper.getInstance(this).reAttachShowDB();

            // The current build's version code is recorded as installed, but only on the path
            // where a response body was received.
            VersionUtilsKt.setInstalledVersion(this, BuildConfig.VERSION_CODE);

            Log.i("DOTest1", "DOSwitchService onHandleIntent() finish");
        }
        serviceRunning.set(false);
    }

    public static boolean isServiceRunning() {
        return serviceRunning.get();
    }
}

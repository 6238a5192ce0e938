/*
 * Makes sure a local show database exists for the event's show key and reports the result through
 * two callbacks. The pre-callback runs before the background work, and the post-callback receives
 * a ShowDbResponse that holds either a database path or an error message. An existing file is
 * reused unless reDownload is set. Otherwise the task downloads, renames and registers the new
 * database, reattaches it, stores a sync number and checks the show's public URL. Both paths also
 * reset the application key for the user.
 */
package com.jalralor.showcase.dbdownload;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.jalralor.showcase.NewSync;
import com.jalralor.showcase.constant.Defines;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.events.Event;
import com.jalralor.showcase.persistent.Database;
import com.jalralor.showcase.persistent.KeyKeeper;
import com.jalralor.showcase.utils.Download;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Response;

import okio.BufferedSource;

public class DownloadShowDbAsyncTask extends AsyncTask<Void, Void, ShowDbResponse> {
    /**
     * Held weakly so the running task does not keep the caller's context alive.
     */
    private final WeakReference<Context> contextWeakReference;
    private final Event event;
    /**
     * When true, an existing show database is ignored and downloaded again.
     */
    private final boolean reDownload;
    private final AsyncPre preDelegate;
    private final AsyncPost postDelegate;

    public interface AsyncPre {
        void processStart();
    }

    public interface AsyncPost {
        void processFinish(ShowDbResponse response);
    }

    public DownloadShowDbAsyncTask(Context context, Event event, boolean reDownload, AsyncPre preDelegate, AsyncPost postDelegate) {
        this.event = event;
        this.reDownload = reDownload;
        contextWeakReference = new WeakReference<>(context);
        this.preDelegate = preDelegate;
        this.postDelegate = postDelegate;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground starts.
        preDelegate.processStart();
    }

    @Override
    protected ShowDbResponse doInBackground(Void... voids) {
        Log.i("DOTest1", "DownloadShowDbAsync doInBackground() start");
        // If the build has no client key, the client key stored in KeyKeeper is used instead.
        String clientKey = Defines.CLIENT_KEY_VALUE;

        String showDbPath;
        ShowDbResponse response = new ShowDbResponse();
        Context context = contextWeakReference.get();
        try {
            showDbPath = DbDownloadUtils.getThisShowDbPath(context, event.getShowKey());
            // A path with no file behind it becomes null, so the next check means the database is
            // already on disk.
            showDbPath = new File(showDbPath).exists() ? showDbPath : null;

            // This is the fast path: no network call is made. A failed application key reset is
            // only logged, and the existing path is still returned.
            if (showDbPath != null && !reDownload) {
                if (!DbDownloadUtils.resetApplicationKey(context, event.getShowKey(), KeyKeeper.getInstance(context).getUserKey())) {
                    Log.e("potential Error", "reset application key, some bookmark may be lost");
                }

                response.setShowDbPath(showDbPath);
                Log.i("DOTest1", "DownloadShowDbAsync doInBackground() start");
                return response;
            }

            String downloadPath = DbDownloadUtils.getThisShowFolder(context, event.getShowKey());
            File downloadPathFile = new File(downloadPath);

            Response onSiteResponse = NewSync.getDbRequest(context, TextUtils.isEmpty(clientKey) ? KeyKeeper.getInstance(context).getClientKey() : clientKey, event.getShowKey(), -1);
            // A null or non-successful response ends the task with an error, and any body is
            // closed first.
            if (onSiteResponse == null || !onSiteResponse.isSuccessful()) {
                response.setErrorMessage("Problem reaching server domain");
                if(onSiteResponse != null && onSiteResponse.body() != null) {
                    onSiteResponse.body().close();
                }
                return response;
            }

            BufferedSource bufferedSource = onSiteResponse.body().source();
            // An empty result marks the download as failed; the second attempt below does not
            // change showDbPath.
            showDbPath = Download.downloadFile(bufferedSource, downloadPathFile, "showDb.zip", "eshowMainDBiOS7.sqlite");

            // A second attempt is made, but its result is only used for logging
            if (TextUtils.isEmpty(showDbPath)) {
                if (TextUtils.isEmpty(Download.downloadFile(bufferedSource, downloadPathFile, "showDb.zip", "eshowMainDBiOS7.sqlite"))) {
                    Log.i("DOTest1", "DownloadShowDbAsyncTask doInBackground() Error downloading database");
                }
            }

            if (onSiteResponse.body() != null) {
                onSiteResponse.body().close();
            }

            // The body is already closed by this point, so the task can return the error without
            // leaking it.
            if (TextUtils.isEmpty(showDbPath)) {
                response.setErrorMessage("There is a problem download show db ");
                return response;
            }

            //Just to be sure
            String newFilePath = showDbPath.replace(showDbPath.substring(showDbPath.lastIndexOf("/") + 1), "eshowMainDBiOS7.sqlite");
            // The last path segment is swapped for "eshowMainDBiOS7.sqlite". For example,
            // ".../show/x.sqlite" becomes ".../show/eshowMainDBiOS7.sqlite". If the rename fails,
            // the downloaded path is kept.
            File downloadedFile = new File(showDbPath);
            File newFile = new File(newFilePath);
            if (downloadedFile.renameTo(newFile)) {
                showDbPath = newFile.getAbsolutePath();
            }
            // The path is registered as the current show database before the reattach. The
            // sync-number query reads SHOW_DB tables, so it runs after the reattach.
            Database.getInstance(context.getApplicationContext()).setCurrentShowDatabase(showDbPath);

            DatabaseHelper.getInstance(context.getApplicationContext()).reAttachShowDB();

            String syncNumberQuery = "Select cast(cfg_detail.title as char(150)) title " +
                    "from SHOW_DB.cfg_detail " +
                    "Where cfg_detail.show_id = ? " +
                    "and cfg_detail.type = 308 " +
                    "and cfg_detail.active = 1 " +
                    "and cfg_detail.sub_type = 1 ";
            Cursor c = null;
            try {
                c = DatabaseHelper.getInstance(context).db.rawQuery(syncNumberQuery, new String[]{KeyKeeper.getInstance(context).getShowKey()});
                if (c.moveToFirst()) {

                    String dbSyncNumber = c.getString(c.getColumnIndex("title"));

                    if(!TextUtils.isEmpty(dbSyncNumber)) {
                        if(dbSyncNumber.contains("|")) {
                            // Example: a title "abc|12" stores 11, one less than DOSwitchService
                            // stores for the same title. Parse or index errors are caught below
                            // and only logged.
                            int number = Integer.parseInt(dbSyncNumber.split("\\|")[1]) - 1;
                            context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putInt("db_sync_number", number).apply();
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


            // An empty public URL ends the task with an error even though the database is already
            // downloaded and registered. The path is not set on the response in that case.
            if (TextUtils.isEmpty(DbDownloadUtils.getPublicUrl(context, event.getShowKey()))) {
                response.setErrorMessage("Problem reaching server domain");
                return response;
            }

            // As on the fast path, a failed reset is only logged and does not block success.
            if (!DbDownloadUtils.resetApplicationKey(context, event.getShowKey(), KeyKeeper.getInstance(context).getUserKey())) {
                Log.e("potential Error", "reset application key, some bookmark may be lost");
            }

            response.setShowDbPath(showDbPath);
        } catch (IOException e) {
            // An IOException from the request or the download leaves the path unset and returns a
            // generic error message.
            e.printStackTrace();
            response.setErrorMessage("There is an error from file download");
        }

        Log.i("DOTest1", "DownloadShowDbAsync doInBackground() start");
        return response;
    }

    @Override
    protected void onPostExecute(ShowDbResponse showDbResponse) {
        // Runs on the main thread, so the callback can update the UI with the path or the error.
        postDelegate.processFinish(showDbResponse);
    }
}

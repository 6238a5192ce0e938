/*
 * Runs DownloadShowDbAsyncTask and DOSwitchService under Robolectric against a local HTTP server
 * on a free port, which serves files from a per-test temporary folder; setUp points web_services
 * at it and stores the show and user keys. The tests check a first download and its reuse, the
 * failure messages, that a cut-off download leaves the device DB unchanged byte for byte, and that
 * a switch after several failures replaces the DB and fetches the next sync file.
 */
package com.jalralor.showcase.dbdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.events.Event;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import showserver.ShowServer;

@RunWith(RobolectricTestRunner.class)
public class ShowDbJobsTest {
    /**
     * Deleted after each test, so served files never carry over.
     */
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private Application context;
    private SharedPreferences settings;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; webServicesUrl reads it back.
        server = ShowServer.start(0, serverFolder.getRoot());
        context = RuntimeEnvironment.getApplication();
        settings = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        settings.edit().putString("web_services", ShowServer.webServicesUrl(server))
                .putString("show_key", "SHOW1").putString("user_key", "USER1").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void taskDownloadsAndAttachesShowDbThenReusesIt() throws Exception {
        File served = serveShowDb("SHOW1", "x|42", "https://show1.test");

        ShowDbResponse response = runTask("SHOW1", false);
        String showDbPath = DbDownloadUtils.getThisShowDbPath(context, "SHOW1");
        assertNull(response.getErrorMessage());
        assertEquals(showDbPath, response.getShowDbPath());
        // Passes only if SHOW_DB is attached to the newly downloaded file, since getPublicUrl
        // reads through that attachment.
        assertEquals("https://show1.test", DbDownloadUtils.getPublicUrl(context, "SHOW1"));
        assertEquals(41, settings.getInt("db_sync_number", 0));
        // application_key_SHOW1 is the setting resetApplicationKey writes, holding the user key
        // from setUp.
        assertEquals("USER1", settings.getString("application_key_SHOW1", null));

        // Without reDownload the file on the device is used; a request would now fail with 404
        served.delete();
        response = runTask("SHOW1", false);
        assertNull(response.getErrorMessage());
        assertEquals(showDbPath, response.getShowDbPath());
    }

    @Test
    public void taskFailsForUnknownShowMissingPublicUrlAndCutOffDownload() throws Exception {
        // No file is served for UNKNOWN, so the request gets a 404.
        assertEquals("Problem reaching server domain", runTask("UNKNOWN", false).getErrorMessage());

        // A null public_url fails the task even though the DB itself downloads.
        File served = serveShowDb("SHOW1", "x|42", null);
        ShowDbResponse response = runTask("SHOW1", false);
        assertEquals("Problem reaching server domain", response.getErrorMessage());
        assertNull(response.getShowDbPath());

        // A download cut off half way leaves the show DB on the device whole
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // One entry holding the served DB, as in the whole-DB answer; sending only half of it
        // makes extraction hit the end of the data.
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry(served.getName()));
            zip.write(Files.readAllBytes(served.toPath()));
        }
        // This context takes every request, since HttpServer routes to the longest matching path
        // over /.
        answerAll(Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2));
        File showDb = new File(DbDownloadUtils.getThisShowDbPath(context, "SHOW1"));
        // The failed run above still left a DB here; reDownload true forces a request that must
        // not change it.
        byte[] before = Files.readAllBytes(showDb.toPath());
        assertEquals("There is a problem download show db ", runTask("SHOW1", true).getErrorMessage());
        assertArrayEquals(before, Files.readAllBytes(showDb.toPath()));
    }

    @Test
    public void serviceSwapsShowDbAfterFailedSwitches() throws Exception {
        serveShowDb("SHOW1", "x|42", "https://old.test");
        runTask("SHOW1", false);

        // Each failed switch keeps the current show DB and lets the next one run: an error
        // status, an unreachable server and an answer that is no zip
        runSwitch("UNKNOWN");
        // Started and stopped at once, so its URL points at a port nothing answers.
        HttpServer closed = ShowServer.start(0, serverFolder.getRoot());
        settings.edit().putString("web_services", ShowServer.webServicesUrl(closed)).commit();
        closed.stop(0);
        runSwitch("SHOW1");
        settings.edit().putString("web_services", ShowServer.webServicesUrl(server)).commit();
        answerAll("Service unavailable".getBytes());
        runSwitch("SHOW1");
        assertTrue(new File(DbDownloadUtils.getThisShowDbPath(context, "SHOW1")).exists());
        // Drops the catch-all so requests reach the file-serving context again.
        server.removeContext("/webservices");

        serveShowDb("SHOW1", "x|43", "https://new.test");
        // Served only for sync_number 43, so it is fetched only once the new DB's number is
        // stored.
        Files.write(new File(serverFolder.getRoot(), BuildConfig.CLIENT_KEY + "/SHOW1-43.sync").toPath(), "sync 43".getBytes());
        runSwitch("SHOW1");

        assertEquals("https://new.test", DbDownloadUtils.getPublicUrl(context, "SHOW1"));
        assertEquals(43, settings.getInt("db_sync_number", 0));
        File syncFile = new File(DbDownloadUtils.getThisShowFolder(context, "SHOW1"), "showDb.sync");
        assertEquals("sync 43", new String(Files.readAllBytes(syncFile.toPath())));
        assertEquals(BuildConfig.VERSION_CODE, settings.getInt("installed_version", 0));
    }

    // Writes the show DB the stand-in server answers for this show
    private File serveShowDb(String showKey, String syncMarker, String publicUrl) {
        File file = new File(serverFolder.getRoot(), BuildConfig.CLIENT_KEY + "/" + showKey + ".sqlite");
        file.getParentFile().mkdirs();
        // Deleted first so a second call starts empty and create table doesn't fail.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table cfg_detail(show_id, type, sub_type, active, title)");
        db.execSQL("create table show(show_id, public_url)");
        // The sync marker goes in as this row's title; the sync-number assertions depend on it.
        db.execSQL("insert into cfg_detail values(?, 308, 1, 1, ?)", new Object[]{showKey, syncMarker});
        db.execSQL("insert into show values(?, ?)", new Object[]{showKey, publicUrl});
        db.close();
        return file;
    }

    // Makes the stand-in server answer every request with this body
    private void answerAll(byte[] body) {
        server.createContext("/webservices", exchange -> {
            // Length 0 selects chunked encoding, so a body of any size can follow.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private ShowDbResponse runTask(String showKey, boolean reDownload) throws Exception {
        ShowDbResponse[] result = new ShowDbResponse[1];
        // An array slot carries the result out because a lambda can only capture effectively final
        // locals.
        new DownloadShowDbAsyncTask(context, new Event(showKey), reDownload, () -> { }, response -> result[0] = response)
                .execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private void runSwitch(String showKey) {
        Intent intent = new Intent(context, DOSwitchService.class)
                .putExtra(DOSwitchService.CLIENT_KEY, BuildConfig.CLIENT_KEY)
                .putExtra(DOSwitchService.SHOW_KEY, showKey);
        // handleIntent runs the service's work on this thread, so the switch has finished on
        // return.
        Robolectric.buildIntentService(DOSwitchService.class, intent).create().handleIntent();
    }
}

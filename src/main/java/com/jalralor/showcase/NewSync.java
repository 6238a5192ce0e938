/*
 * Builds a GET request to the show server by appending the client key, show key and sync number to
 * the web_services setting, and runs it on one shared OkHttp client. ShowDbSync calls it and
 * closes the Response.
 */
package com.jalralor.showcase;

import android.content.Context;

import com.jalralor.showcase.constant.Defines;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the show server.
 */
public class NewSync {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Asks for the whole show DB as a zip when syncNumber is -1, else for the sync file that
     * follows syncNumber. The response is returned unread; the caller closes its body.
     */
    public static Response getDbRequest(Context context, String clientKey, String showKey, int syncNumber) throws IOException {
        // The web_services setting points the app at another server; its URL ends with client_key=
        String webServices = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)
                .getString("web_services", Defines.INITIAL_WEB_SERVICES);
        Request request = new Request.Builder()
                .url(webServices + clientKey + "&show_key=" + showKey + "&sync_number=" + syncNumber)
                .build();
        // Blocks until the headers arrive; an HTTP error status still returns a Response, and only
        // network failures throw.
        return client.newCall(request).execute();
    }
}

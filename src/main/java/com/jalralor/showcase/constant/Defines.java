/*
 * Holds shared constants: the client key, project ID and app title from the build configuration,
 * and the database and code version strings used to build the initial web-service URL.
 */
package com.jalralor.showcase.constant;

import android.text.TextUtils;

import com.jalralor.showcase.BuildConfig;

/*
 * Place constant value in here
 */

public class Defines {
    public static final String CLIENT_KEY_VALUE = BuildConfig.CLIENT_KEY;

    public static final String PROJECT_ID = BuildConfig.PROJECT_ID;

    public static final String DB_VERSION_VALUE = "1.1";
    public static final String CODE_VERSION_VALUE = "1.0";

    /**
     * The URL ends with "client_key=", so callers must append the key.
     */
    public static final String INITIAL_WEB_SERVICES = "https://s2.showcase.example/webservices/eshow/mobile_services_ios7.cfc?method=client_server&CODE_VERSION=" + CODE_VERSION_VALUE + "&DB_VERSION=" + DB_VERSION_VALUE + "&client_key=";

    public static final String APP_TITLE = BuildConfig.TITLE;

    public static boolean isClientApps() {
        return !TextUtils.isEmpty(BuildConfig.CLIENT_KEY);
    }
}

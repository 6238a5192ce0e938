/*
 * One static AtomicBoolean shared by all threads without locking; isSyncRunning only reads it.
 */
package com.jalralor.showcase.dbdownload;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only the running flag of the multi sync lives here, so DOSwitchService can avoid overlapping it.
 */
public class MultiSync2AsyncTask {
    private static final AtomicBoolean syncRunning = new AtomicBoolean();

    public static boolean isSyncRunning() {
        return syncRunning.get();
    }
}

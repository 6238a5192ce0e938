/*
 * Immutable holder of a show key; the test passes one to DownloadShowDbAsyncTask.
 */
package com.jalralor.showcase.events;

/**
 * An event (show) the app can open, known by its show key.
 */
public class Event {
    private final String showKey;

    public Event(String showKey) {
        this.showKey = showKey;
    }

    public String getShowKey() {
        return showKey;
    }
}

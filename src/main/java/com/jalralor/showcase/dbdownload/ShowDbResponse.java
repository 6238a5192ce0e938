/*
 * Mutable holder; in the tests a null error message means success, and a failed run leaves the
 * path null.
 */
package com.jalralor.showcase.dbdownload;

/**
 * What DownloadShowDbAsyncTask hands on: the show DB path, or an error message.
 */
public class ShowDbResponse {
    private String showDbPath;
    private String errorMessage;

    public String getShowDbPath() {
        return showDbPath;
    }

    public void setShowDbPath(String showDbPath) {
        this.showDbPath = showDbPath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

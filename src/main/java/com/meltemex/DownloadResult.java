package com.meltemex;

/**
 * The outcome of one download: when it succeeded, the local file.
 */
public class DownloadResult {
    /** The local file, or null when the download failed */
    final String path;
    final boolean success;

    DownloadResult(String path) {
        this.path = path;
        this.success = path != null;
    }
}

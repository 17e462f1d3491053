package com.meltemex;

/**
 * The outcome of one download: the URI and, when it succeeded, the local file.
 */
public class DownloadResult {
    final String uri;
    /** The local file, or null when the download failed */
    final String path;
    final boolean success;

    DownloadResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
        this.success = path != null;
    }
}

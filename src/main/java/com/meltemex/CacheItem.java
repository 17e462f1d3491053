package com.meltemex;

import java.io.Serializable;

/**
 * One entry of the audio cache: a track's URI, its local file and its download state.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String uri;
    String path;
    String tempPath;
    int size;
    CacheItemStatus status = CacheItemStatus.READY;
    /** True once the whole file stands at path */
    boolean finished;

    CacheItem(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    static CacheItem empty() {
        return new CacheItem("", "");
    }
}

package com.meltemex;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheManager {
    /**
     * Downloads the file of fromUri into the cache, unless it is there already. False when the
     * download can't start.
     */
    boolean startDownload(String fromUri);

    /** Switches to the cache index kept in the app's file of that name */
    void setCurrentFile(String fileName);
}

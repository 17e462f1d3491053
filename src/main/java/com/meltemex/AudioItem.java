package com.meltemex;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** The URI of the track's file */
    final String file;
    final String title;
    final String description;
    /** The track type, such as a MIME type */
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}

package com.meltemex;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a local audio file.
 */
public class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags of the file at path; a file that can't be read throws a RuntimeException.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }
}

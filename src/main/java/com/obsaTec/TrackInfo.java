/*
 * Reads five tags of an audio file through a MediaMetadataRetriever that the caller supplies and
 * keeps them as final strings. read points the retriever at the path, then the private constructor
 * pulls each tag through tag.
 */
package com.obsaTec;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file; a tag the file doesn't have is an empty string.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;
    public final String year;
    public final String title;

    private TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = TrackInfo.tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = TrackInfo.tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.genre = TrackInfo.tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        this.year = TrackInfo.tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        this.title = TrackInfo.tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    /**
     * Reads the tags of the file at path with retriever. This blocks, and throws a RuntimeException
     * (IllegalArgumentException for a file that can't be opened) when the file can't be read.
     */
    public static TrackInfo read(MediaMetadataRetriever retriever, String path) {
        // read neither creates nor releases the retriever; that stays with the caller.
        retriever.setDataSource(path);
        return new TrackInfo(retriever);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a tag that is absent, so every field is a string and
        // never null.
        return value != null ? value : "";
    }
}

/*
 * Reads the artist, album and year tags from a retriever that already has its data source set, and
 * turns each tag the retriever returns as null into "" so readers of these fields never see null.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file; a tag the file lacks is "".
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}

package com.lorviDor;

import android.media.MediaMetadataRetriever;

/**
 * Tag data of one track, as its file's metadata gives it (any field may be null).
 */
public class PlaylistInfo {
    String artist;
    String album;
    String year;

    /** Reads the tags from a retriever whose data source is set. */
    PlaylistInfo(MediaMetadataRetriever retriever) {
        // Missing tags come back as null; the year is kept as the file's text.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

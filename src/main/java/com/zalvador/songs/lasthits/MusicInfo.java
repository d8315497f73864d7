package com.zalvador.songs.lasthits;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a track. A missing tag is null.
 */
class MusicInfo {

    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever whose data source is set. Null when the track has none of
     * them.
     */
    static MusicInfo read(final MediaMetadataRetriever retriever) {
        final MusicInfo info = new MusicInfo();
        // extractMetadata gives null for a tag the track lacks.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with only some tags keeps the missing ones null instead of returning null.
        if (info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}

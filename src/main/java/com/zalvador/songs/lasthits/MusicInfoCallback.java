package com.zalvador.songs.lasthits;

/**
 * Receives the tags of a track on the main thread; null when none could be read.
 */
interface MusicInfoCallback {
    /**
     * musicInfo may be null, so check it before reading its fields.
     */
    void onMusicInfo(MusicInfo musicInfo);
}

package com.zalvador.songs.lasthits;

/**
 * One entry of the download cache: where the track's file goes and how far it has come.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * Every untracked key gets this same object through empty(), so a change to it would show for
     * all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file at filePath is kept for this entry.
     */
    public boolean persistent;
    /**
     * Empty rather than null until a path is set.
     */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /**
     * Playback position in the track, 0 to start over.
     */
    public int progress;

    /**
     * The shared entry for keys that are not tracked. Read it, never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

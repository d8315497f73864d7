package com.zalvador.songs.lasthits;

/**
 * Status of a live stream as its server reports it. The shared empty() instance stands for "no
 * status": the track info dialog then shows only the title and description.
 */
public class TrackMetadata {

    /**
     * Shared by every empty() caller, so setting its public fields changes it for all of them.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** 1 when the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;

    private final String stationName;

    /**
     * The name is the title field of the status line; empty for the shared empty instance.
     */
    TrackMetadata(final String stationName) {
        this.stationName = stationName;
    }

    public String getStationName() {
        return stationName;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}

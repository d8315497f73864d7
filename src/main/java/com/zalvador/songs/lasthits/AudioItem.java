package com.zalvador.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file name or a remote url, with its title and description.
 */
public class AudioItem implements Parcelable {

    /**
     * Whether the track is a plain file or a live stream.
     */
    public enum MediaType {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * @param type a value of the track types array: "stream" for a live stream.
         * @return the media type, AUDIO for anything else.
         */
        static MediaType fromType(final String type) {
            // A null type gives AUDIO.
            return "stream".equals(type) ? LIVE_STREAM : AUDIO;
        }
    }

    /**
     * Shared by every caller of empty(). Its fields are public, so writing to them changes it for
     * all.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.AUDIO);

    public String url;
    public String title;
    public String description;
    /** Filled in from the track's metadata; null when unknown. */
    public String artist;
    public String album;
    public String year;
    public MediaType mediaType;

    public AudioItem(final String url, final String title, final String description, final MediaType mediaType) {
        this.url = url;
        this.title = title;
        this.description = description;
        // mediaType is never null after construction.
        this.mediaType = (mediaType != null) ? mediaType : MediaType.AUDIO;
    }

    /**
     * @return the one shared empty item, for callers that must not check for null.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return the url trimmed, or "" for null.
     */
    public static String normalizeUrl(final String url) {
        return (url == null) ? "" : url.trim();
    }

    /**
     * @return true when both items exist and their normalized urls are equal, ignoring case.
     */
    public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        // Example: "Song.MP3 " and "song.mp3" count as the same track. equals would treat them as
        // different.
        return (a != null) && (b != null) && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * @return true when the url has no scheme, so it names a file in the playlist's asset folder.
     */
    public boolean isAsset() {
        // Example: "song.mp3" is an asset and a url with a scheme is not. A null url counts as an
        // asset.
        return !normalizeUrl(url).contains("://");
    }

    /**
     * @return true for an http or https url, which the download cache can keep.
     */
    public boolean isCacheable() {
        final String u = normalizeUrl(url).toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * @return true when the url is worth showing to the user, that is for anything but an asset.
     */
    public boolean showsUrl() {
        return !isAsset();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // equals ignores artist, album and year, and compares urls exactly, unlike isSameTrack.
        return same(url, other.url) && same(title, other.title)
                && same(description, other.description) && (mediaType == other.mediaType);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike.
        int h = (url != null) ? url.hashCode() : 0;
        h = 31 * h + ((title != null) ? title.hashCode() : 0);
        h = 31 * h + ((description != null) ? description.hashCode() : 0);
        return 31 * h + mediaType.hashCode();
    }

    private static boolean same(final String a, final String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final String url = in.readString();
            final String title = in.readString();
            final String description = in.readString();
            final String artist = in.readString();
            final String album = in.readString();
            final String year = in.readString();
            // The media type is written last, so it is read last. valueOf needs one of the enum
            // names.
            final AudioItem item = new AudioItem(url, title, description, MediaType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}

package com.zalvador.songs.lasthits;

/**
 * Forwards stream metadata for its item to the owner and keeps the text of some errors.
 */
final class Audio573906_StreamMetadataListener implements StreamMetadataTask.Listener {

    /**
     * The item is fixed when the listener is made, so a late reply still goes to the track it was
     * asked for.
     */
    final Audio573906 owner;
    final AudioItem item;

    Audio573906_StreamMetadataListener(final Audio573906 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // The metadata is applied to the item this listener was made for, not to whatever is
        // current.
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only an unreadable or unfetched status page keeps the url in lastBadHtml. All other
        // codes are ignored.
        switch (code) {
            // Both cases share one body, so a later failure of either kind replaces the url.
            case StreamMetadataTask.ERROR_UNREADABLE:
            case StreamMetadataTask.ERROR_NOT_FETCHED: {
                this.owner.lastBadHtml = url;
            }
        }

    }
}

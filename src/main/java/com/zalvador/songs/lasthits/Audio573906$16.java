package com.zalvador.songs.lasthits;

/**
 * Forwards stream metadata for val$item to the owner and keeps the text of some errors.
 */
final class Audio573906$16 implements StreamMetadataTask.Listener {

    final Audio573906 owner;
    final AudioItem val$item;

    Audio573906$16(final Audio573906 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // The metadata is applied to the item this listener was made for, not to whatever is
        // current.
        com.zalvador.songs.lasthits.Audio573906.access$3300(this.owner, this.val$item, trackMetadata);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the error text in lastBadHtml. All other codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = s;
            }
        }

    }
}

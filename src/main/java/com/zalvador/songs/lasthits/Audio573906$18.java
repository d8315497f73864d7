package com.zalvador.songs.lasthits;

/**
 * Shows track info for val$item with only its title and description, leaving all looked-up fields
 * blank.
 */
final class Audio573906$18 implements Runnable {


	final Audio573906 owner;
	final AudioItem val$item;
	
	Audio573906$18(final Audio573906 owner, final AudioItem val$item) {
		this.owner = owner;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
	    com.zalvador.songs.lasthits.Audio573906.access$5300(owner);
	    com.zalvador.songs.lasthits.Audio573906.access$5500(owner);
	    owner.trackInfoTitle = val$item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = val$item.description;
	    com.zalvador.songs.lasthits.Audio573906.access$5100(owner);
	    owner.showingTrackInfo = true;
	    // The fields are set first, so dialog 2 shows this item's values.
	    owner.showDialog(2);
	}

}

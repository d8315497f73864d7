package com.zalvador.songs.lasthits;

/**
 * Shows track info for its item with only its title and description, leaving all looked-up fields
 * blank.
 */
final class Audio573906_BasicTrackInfo implements Runnable {


	final Audio573906 owner;
	final AudioItem item;
	
	Audio573906_BasicTrackInfo(final Audio573906 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and the pending lookup is cleared before dialog 2 opens.
		owner.removeDialog(3);
	    owner.trackInfoTask = null;
	    owner.trackInfoItem = null;
	    owner.trackInfoTitle = item.title;
	    // The looked-up fields are blanked so no values from an earlier track show.
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    // The fields are set first, so dialog 2 shows this item's values.
	    owner.showDialog(2);
	}

}

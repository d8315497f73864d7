/*
 * Receives track info for one item and closes dialog 3 on its owner. It then copies the item's
 * title and description, plus the artist, album and year, into the owner's track info fields and
 * opens dialog 2 to show them.
 */
package com.zalvador.songs.lasthits;

/**
 * Fills the track info fields for its item and then opens dialog 2.
 */
final class Audio573906_TrackInfoCallback implements MusicInfoCallback {
	
	final Audio573906 owner;
	final AudioItem item;
	
	Audio573906_TrackInfoCallback(final Audio573906 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMusicInfo(final MusicInfo musicInfo) {
		owner.removeDialog(3);
	    owner.trackInfoTask = null;
	    owner.trackInfoTitle = item.title;
	    if (musicInfo != null) {
	      owner.trackInfoArtist = musicInfo.artist;
	      owner.trackInfoAlbum = musicInfo.album;
	      owner.trackInfoYear = musicInfo.year;
	    } else {
	      owner.trackInfoArtist = "";
	      owner.trackInfoAlbum = "";
	      owner.trackInfoYear = "";
	    }
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.trackInfoItem = null;
	    owner.showDialog(2);
	  }
}

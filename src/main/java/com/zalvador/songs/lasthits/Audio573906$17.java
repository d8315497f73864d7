package com.zalvador.songs.lasthits;

/**
 * Fills the track info fields for val$item and then opens dialog 2.
 */
final class Audio573906$17 implements MusicInfoCallback {
	
	final Audio573906 owner;
	final AudioItem val$item;
	
	Audio573906$17(final Audio573906 owner, final AudioItem val$item) {
		this.owner = owner;
		this.val$item = val$item;
	}

	@Override
	public final void onMusicInfo(final MusicInfo musicInfo) {
		// Dialog 3 is closed before the track info dialog is shown.
		owner.removeDialog(3);
	    com.zalvador.songs.lasthits.Audio573906.access$5300(owner);
	    owner.trackInfoTitle = val$item.title;
	    // With no music info the artist, album and year are blank instead of keeping values from
	    // an earlier track.
	    if (musicInfo != null) {
	      owner.trackInfoArtist = musicInfo.artist;
	      owner.trackInfoAlbum = musicInfo.album;
	      owner.trackInfoYear = musicInfo.year;
	    } else {
	      owner.trackInfoArtist = "";
	      owner.trackInfoAlbum = "";
	      owner.trackInfoYear = "";
	    }
	    // The title and description always come from the item, whatever the lookup returned.
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = val$item.description;
	    com.zalvador.songs.lasthits.Audio573906.access$5100(owner);
	    owner.showingTrackInfo = true;
	    com.zalvador.songs.lasthits.Audio573906.access$5500(owner);
	    // The fields are all set before dialog 2 is shown, so the dialog reads the new values.
	    owner.showDialog(2);
	  }
}

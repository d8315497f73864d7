/*
 * Closes dialog 3 on its owner and shows a long toast saying the track info could not be got.
 */
package com.zalvador.songs.lasthits;

import android.widget.Toast;

final class Audio573906_TrackInfoError implements Runnable {
	final Audio573906 owner;
	
	Audio573906_TrackInfoError(final Audio573906 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

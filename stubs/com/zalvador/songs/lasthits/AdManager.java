package com.zalvador.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, and leaves the
 * ad layout empty.
 */
public final class AdManager {

	public static void load(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}

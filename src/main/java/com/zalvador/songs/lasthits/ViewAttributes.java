package com.zalvador.songs.lasthits;

/**
 * Styleable attribute sets that the app's custom views read by index.
 */
public final class ViewAttributes {

	public static final class Styleable {
		/** 0 flags, 1 height ratio, 2 reference view, 3 width ratio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

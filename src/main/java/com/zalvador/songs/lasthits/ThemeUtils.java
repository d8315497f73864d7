package com.zalvador.songs.lasthits;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {

	/**
	 * @return the resource id that the attribute points at, or 0 when the theme does not set it.
	 */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs false stops at the reference, so its resource id can be returned. A literal
		// value in the theme also gives 0.
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	static Resources.Theme getThemeFor(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// A new theme holds only this style, none of the context's theme.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * @return the primary text colour of the theme: the colour of text and icons drawn on it.
	 */
	static int getThemeColor(Resources.Theme theme) {
		// Opaque black when the theme sets no primary text colour.
		return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
	}

	/**
	 * @return the secondary text colour of the theme, or fallback when it has none.
	 */
	static int getTintColor(Resources.Theme theme, int fallback) {
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	static int getAttrColor(Context context, int attr) {
		// 0, fully transparent, when the attribute is not set.
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references down to the final colour or colour state list.
		if (!theme.resolveAttribute(attr, value, true)) {
			return fallback;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// a colour state list: take its default colour
		return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
	}
}

package com.zalvador.songs.lasthits;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the titles of the app's activities by their index in activity_000_classes.
 */
public class ActivityNames {

  /**
   * @param context the context to read resources from.
   * @param index the index of the activity in activity_000_classes.
   * @return the "&lt;class&gt;_activity_title" string, or "" when the index or string is missing.
   */
  public static String titleFor(final Context context, final int index) {
    // Example: a class name "Main" looks up the string resource named "Main_activity_title" in the
    // app's own package.
    final Resources resources = context.getResources();
    final String[] classNames = resources.getStringArray(R.array.activity_000_classes);
    if ((index < 0) || (index >= classNames.length)) {
      return "";
    }

    // getIdentifier returns 0 when no such string exists, so a class without a title string gives
    // "" instead of throwing.
    final int id = resources.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
    return (id != 0) ? resources.getString(id) : "";
  }
}

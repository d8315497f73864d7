package com.zalvador.songs.lasthits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public folder for its sound type and makes it the default sound of that
 * type. Broadcasts RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService {

  /**
   * Prefix of the extras and of the result actions; senders and receivers must use the same
   * string.
   */
  private static final String PREFIX = "com.zalvador.songs.lasthits.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }

    final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // The type is one of RingtoneManager's: 1 ringtone, 2 notification, 4 alarm.
    final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);

    // A missing item, an IOException or a false result all end in the ERROR broadcast, so each
    // intent gets exactly one answer.
    boolean set = false;
    if (item != null) {
      try {
        set = setSound(item, folder, type);
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    final Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
    // Every category on the intent must be listed by a receiver's filter, so filters must include
    // CATEGORY_DEFAULT.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * @return false for an unknown type, a url without a file name or a failed media store insert.
   * @throws IOException when the track cannot be read or its copy cannot be written.
   */
  private boolean setSound(final AudioItem item, final String folder, final int type) throws IOException {
    final String directory;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        directory = Environment.DIRECTORY_RINGTONES;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        directory = Environment.DIRECTORY_ALARMS;
        break;
      }
      default: {
        return false;
      }
    }

    final String url = AudioItem.normalizeUrl(item.url);
    // The copy is named after the url's last path segment. A url with no path gives no name, and
    // nothing is written.
    final String name = Uri.parse(url).getLastPathSegment();
    if ((name == null) || name.isEmpty()) {
      return false;
    }

    final ContentValues values = new ContentValues();
    // The file name stands in as the title when the item has none.
    values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && !item.title.isEmpty()) ? item.title : name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    // The flags mark the copy as exactly the chosen sound type, and as no music.
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

    // An asset is a file name inside the playlist's asset folder; anything else is fetched. The
    // track is opened first, so a missing one leaves nothing behind.
    final InputStream in;
    // For example, folder "tracks" and url "a.mp3" open the asset "tracks/a.mp3"; with no folder,
    // "a.mp3" itself.
    if (item.isAsset()) {
      in = getAssets().open(((folder == null) || folder.isEmpty()) ? url : folder + "/" + url);
    } else {
      in = new URL(url).openStream();
    }

    final Uri uri;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        uri = saveToMediaStore(in, name, directory, values);
      } else {
        uri = saveToFile(in, name, directory, values);
      }
    } finally {
      // copy closes only the output, so the input is closed here whether the save worked or not.
      in.close();
    }
    if (uri == null) {
      return false;
    }

    // Reached only with a row in the media store, so the default sound is only set to a uri that
    // was inserted.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    return true;
  }

  /**
   * From Android 10 the public folders are written through the media store: the row is created
   * pending, filled, then published.
   */
  private Uri saveToMediaStore(final InputStream in, final String name, final String directory, final ContentValues values) throws IOException {
    final ContentResolver resolver = getContentResolver();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
    // A pending row stays hidden from other apps until IS_PENDING is cleared.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) {
      return null;
    }

    try {
      copy(in, resolver.openOutputStream(uri));
    } catch (final IOException e) {
      // A failed copy removes the pending row, so no half-written entry is left.
      resolver.delete(uri, null, null);
      throw e;
    }

    final ContentValues published = new ContentValues();
    published.put(MediaStore.MediaColumns.IS_PENDING, 0);
    // Clearing IS_PENDING publishes the filled row.
    resolver.update(uri, published, null, null);
    return uri;
  }

  /**
   * Before Android 10 the file is written to the public folder and then added to the media store
   * by its path.
   */
  private Uri saveToFile(final InputStream in, final String name, final String directory, final ContentValues values) throws IOException {
    final File dir = Environment.getExternalStoragePublicDirectory(directory);
    // If the folder cannot be made, opening the file fails and the IOException is passed on.
    dir.mkdirs();
    final File file = new File(dir, name);
    try {
      copy(in, new FileOutputStream(file));
    } catch (final IOException e) {
      // A partial copy is removed before the error is passed on.
      file.delete();
      throw e;
    }

    final String path = file.getAbsolutePath();
    final ContentResolver resolver = getContentResolver();
    // The media store keeps one row per path, so an earlier row for this file is replaced.
    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
    values.put(MediaStore.MediaColumns.DATA, path);
    return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
  }

  /**
   * Copies the stream and closes the output.
   */
  private static void copy(final InputStream in, final OutputStream out) throws IOException {
    try {
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } finally {
      out.close();
    }
  }

  /**
   * @return the type for the file name's extension, or "audio/mpeg" (the media store's default for
   * audio) when it has none or it is unknown.
   */
  private static String getMimeType(final String name) {
    final int dot = name.lastIndexOf('.');
    String mimeType = null;
    if (dot >= 0) {
      // The extension is lowercased first: "Song.OGG" looks up "ogg". "a.b.mp3" uses only "mp3";
      // "song." looks up an empty extension and falls back.
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }
    return (mimeType != null) ? mimeType : "audio/mpeg";
  }
}

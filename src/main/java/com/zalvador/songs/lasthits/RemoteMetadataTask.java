/*
 * Reads a remote track's tags: doInBackground opens the url passed as the first parameter with a
 * MediaMetadataRetriever and builds a MusicInfo from it, and onPostExecute hands that result, or
 * null, to the callback.
 */
package com.zalvador.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a url.
 */
class RemoteMetadataTask extends MetadataTask<String, MusicInfo> {

    private final MusicInfoCallback callback;

    RemoteMetadataTask(final MusicInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MusicInfo doInBackground(final String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map adds no request headers. A RuntimeException here or in MusicInfo.read
            // makes the result null, and the retriever is released in every case.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return MusicInfo.read(retriever);
        } catch (RuntimeException e) {
            // bad url, unreachable server or a file that cannot be parsed
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(final MusicInfo musicInfo) {
        callback.onMusicInfo(musicInfo);
    }
}

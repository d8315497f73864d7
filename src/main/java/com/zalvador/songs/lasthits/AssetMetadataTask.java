/*
 * Reads a MusicInfo from an asset's descriptor in doInBackground and hands it, or null when
 * parsing fails, to the callback in onPostExecute.
 */
package com.zalvador.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets. The descriptor is closed once read.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, MusicInfo> {

    private final MusicInfoCallback callback;

    AssetMetadataTask(final MusicInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MusicInfo doInBackground(final AssetFileDescriptor... params) {
        // Only the first descriptor is read. Its start offset and length limit the retriever to
        // the track's bytes inside the packed asset file.
        final AssetFileDescriptor fd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return MusicInfo.read(retriever);
        } catch (RuntimeException e) {
            // the file cannot be parsed
            return null;
        } finally {
            // Each cleanup sits in its own try, so a failed release still closes the descriptor,
            // on success and failure alike.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(final MusicInfo musicInfo) {
        callback.onMusicInfo(musicInfo);
    }
}

package com.zalvador.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html on the stream's host and port) of a live stream's server. The
 * page holds one line: current listeners, status (1 online), peak listeners, max listeners,
 * unique listeners, bitrate, title. The title is everything after the sixth comma.
 */
class StreamMetadataTask extends MetadataTask<String, TrackMetadata> {

    /**
     * Called on the main thread. After onError, onMetadata follows with TrackMetadata.empty().
     */
    interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onError(String url, int code);
    }

    /** The status page could not be fetched. */
    static final int ERROR_NOT_FETCHED = -1;
    /** The status page is not a status line. */
    static final int ERROR_UNREADABLE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private String url;
    /**
     * Set only when null is returned; onPostExecute reads it then, together with url.
     */
    private int error;

    StreamMetadataTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        url = params[0];
        final String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            error = ERROR_NOT_FETCHED;
            return null;
        }

        // Tags are stripped, and the limit of 7 keeps commas in the title. For example,
        // "<body>12,1,40,100,30,128,Artist, Song</body>" gives the title "Artist, Song".
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas is not a status line.
        if (fields.length != 7) {
            error = ERROR_UNREADABLE;
            return null;
        }
        final TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            error = ERROR_UNREADABLE;
            return null;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        if (metadata != null) {
            listener.onMetadata(metadata);
        } else {
            listener.onError(url, error);
            // Failures also end in onMetadata, with the shared empty instance, so a listener
            // always gets one metadata call.
            listener.onMetadata(TrackMetadata.empty());
        }
    }

    private static String fetch(final String streamUrl) throws IOException {
        final URL stream = new URL(streamUrl);
        final int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
        // Only the protocol, host and port are kept; the stream's path and query are dropped.
        final URL page = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");

        final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // A timeout is an IOException, so it ends as ERROR_NOT_FETCHED.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // SHOUTcast servers answer the status page only to browsers
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Any status but 200 counts as not fetched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}

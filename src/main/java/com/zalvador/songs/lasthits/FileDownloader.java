package com.zalvador.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED, each with the request's extras. A CANCEL
 * request stops the download of its url, running or queued before it; a file left unfinished is
 * deleted.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.zalvador.songs.lasthits.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zalvador.songs.lasthits.FileDownloader.broadcast.";
    private static final String EXTRA = "com.zalvador.songs.lasthits.extra.";

    /**
     * Urls with a CANCEL request that onHandleIntent has not reached yet.
     */
    private final Set<String> cancelRequests = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent is busy with the running download, so a cancel is noted here at once.
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelRequests.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        // The cancel also goes into the queue, so onHandleIntent clears the url once the downloads
        // queued before it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this request has been handled by now.
            cancelRequests.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        broadcast(new Intent(BROADCAST + "DOWNLOADING"), intent);
        Intent result;
        try {
            // download() returns the name of the final broadcast, so the action becomes BROADCAST
            // plus DOWNLOADED or CANCELLED.
            result = new Intent(BROADCAST + download(intent, fromUri, file));
        } catch (IOException e) {
            result = new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        }
        // A cancelled or failed download leaves no partial file at TO_PATH.
        if (!result.getAction().equals(BROADCAST + "DOWNLOADED"))
            file.delete();
        broadcast(result, intent);
    }

    /**
     * @return "DOWNLOADED" or "CANCELLED".
     * @throws IOException when the server fails or answers with an unacceptable type.
     */
    private String download(Intent intent, String fromUri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // A stalled download still ends, and so notices a cancel.
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request, so the timeout and Accept header must be set
            // before this line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lower-cased. For example,
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list must hold lower-case
            // types.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type);
            // This is -1 when the server sends no length. It is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk report, because elapsedRealtime counts from
            // boot.
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each chunk is written. A cancel takes effect within one read,
                    // or within the 30 s timeout on a stalled read. The url stays marked until its
                    // CANCEL is handled, so every download of it queued before the CANCEL is
                    // stopped too.
                    if (cancelRequests.contains(fromUri))
                        return "CANCELLED";
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second, as they update the notification.
                    long now = SystemClock.elapsedRealtime();
                    if (now - reported >= 500) {
                        reported = now;
                        broadcast(new Intent(BROADCAST + "PROGRESS")
                                          .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                          .putExtra(EXTRA + "TOTAL_BYTES", total), intent);
                    }
                }
            }
            return "DOWNLOADED";
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The request's extras go along, so the cache service knows the url, path, cache file and
     * autoplay intent.
     */
    private void broadcast(Intent broadcast, Intent request) {
        // Every category of the intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added after the result's own, so a request extra with the same
        // key replaces it.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

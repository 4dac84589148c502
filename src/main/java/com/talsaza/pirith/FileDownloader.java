/*
 * Runs queued download intents one at a time on the IntentService worker thread, while
 * onStartCommand on the main thread intercepts cancel requests before they reach the queue. The
 * two threads share currentUri and cancelUri. onHandleIntent sets currentUri for the running
 * download and clears it when done. onStartCommand sets cancelUri only when it matches currentUri,
 * and the read loop checks it after each chunk. Every outcome leaves as a broadcast built by
 * newBroadcast, so receivers tell downloads apart only by the FROM_URI extra.
 */
package com.talsaza.pirith;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import com.talsaza.pirith.AudioCacheService.Extras;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. The data goes to TO_PATH.part,
 * which is renamed to TO_PATH once complete, so TO_PATH only ever holds a whole file. Broadcasts
 * DOWNLOADING, PROGRESS (at most twice a second, and once at the end), then DOWNLOADED, CANCELLED
 * or ERROR, each with FROM_URI.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.talsaza.pirith.FileDownloader.action.CANCEL";
    /**
     * Both progress extras are longs; TOTAL_BYTES is 0 when the server sends no usable
     * Content-Length.
     */
    static final String PROGRESS_BYTES = "com.talsaza.pirith.extra.PROGRESS_BYTES";
    static final String TOTAL_BYTES = "com.talsaza.pirith.extra.TOTAL_BYTES";
    /**
     * newBroadcast appends DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR to this prefix to
     * form the action.
     */
    private static final String BROADCAST = "com.talsaza.pirith.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final int TIMEOUT_MS = 30000;

    /**
     * Written on one thread and read on the other, hence volatile; currentUri is null while
     * nothing is downloading.
     */
    private volatile String currentUri;
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, not queued behind the download it stops. For a URI that is not
     * downloading (e.g. a DOWNLOADING status left from an earlier run) CANCELLED is sent at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(Extras.FROM_URI);
            // A match makes the running download stop after its next read, because the loop
            // compares fromUri with cancelUri.
            if (uri.equals(currentUri)) {
                cancelUri = uri;
            } else {
                sendBroadcast(newBroadcast("CANCELLED", uri));
            }
            return START_NOT_STICKY;
        }
        // Every other intent goes to the superclass, which queues it for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(Extras.FROM_URI);
        String toPath = intent.getStringExtra(Extras.TO_PATH);
        boolean autoPlay = intent.getBooleanExtra(Extras.AUTOPLAY, false);
        File file = new File(toPath);
        // An existing file gives DOWNLOADED at once, with no DOWNLOADING or PROGRESS, unless
        // OVERWRITE is set.
        if (!intent.getBooleanExtra(Extras.OVERWRITE, false) && file.exists()) {
            sendDownloaded(fromUri, toPath, autoPlay);
            return;
        }
        // A cancel left over from an earlier download of the same URI is cleared before that URI
        // is published as current, so it cannot stop this run at its first chunk.
        cancelUri = null;
        currentUri = fromUri;
        Intent downloading = newBroadcast("DOWNLOADING", fromUri);
        downloading.putExtra(Extras.TO_PATH, toPath);
        sendBroadcast(downloading);

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(Extras.ACCEPT_HEADER));
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Any status other than 200, e.g. 206 or 404, ends with ERROR before the part file is
            // opened.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES);
            // Only the lowercased media type is compared, so "Audio/MPEG; charset=x" is checked as
            // "audio/mpeg". A response without Content-Type is accepted.
            if (type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(fromUri, "Unacceptable content type " + type);
                return;
            }
            // 0 means the size is unknown.
            long total = Math.max(connection.getContentLength(), 0);
            // nextProgress starts at 0, so the first chunk always sends PROGRESS.
            long bytes = 0;
            long nextProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before writing, so the chunk read after a cancel is dropped.
                    if (fromUri.equals(cancelUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.elapsedRealtime();
                    // Example: a send at 1000 ms sets the next to 1500 ms. A chunk at 1200 ms is
                    // skipped and one at 1600 ms sends again.
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL_MS;
                        sendProgress(fromUri, bytes, total);
                    }
                }
            } finally {
                // Both streams are closed before the part file is deleted or renamed.
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                sendBroadcast(newBroadcast("CANCELLED", fromUri));
                return;
            }
            // A final PROGRESS with the full count, since the throttle may have skipped the last
            // chunks.
            sendProgress(fromUri, bytes, total);
            // A failed rename is turned into an IOException, so the catch below removes the part
            // file and sends ERROR.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot rename " + part + " to " + file);
            }
            sendDownloaded(fromUri, toPath, autoPlay);
        } catch (IOException e) {
            part.delete();
            sendError(fromUri, e.getLocalizedMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every exit from the try, including its early returns, so a later cancel
            // for this URI gets CANCELLED at once.
            currentUri = null;
        }
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent broadcastIntent = new Intent(BROADCAST + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricts delivery to receivers in this app's own package.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(Extras.FROM_URI, fromUri);
        return broadcastIntent;
    }

    private void sendProgress(String fromUri, long bytes, long total) {
        Intent progress = newBroadcast("PROGRESS", fromUri);
        progress.putExtra(PROGRESS_BYTES, bytes);
        progress.putExtra(TOTAL_BYTES, total);
        sendBroadcast(progress);
    }

    private void sendDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent downloaded = newBroadcast("DOWNLOADED", fromUri);
        downloaded.putExtra(Extras.TO_PATH, toPath);
        downloaded.putExtra(Extras.AUTOPLAY, autoPlay);
        sendBroadcast(downloaded);
    }

    private void sendError(String fromUri, String message) {
        Intent error = newBroadcast("ERROR", fromUri);
        error.putExtra(Extras.ERROR_MESSAGE, message);
        sendBroadcast(error);
    }
}

/*
 * Works as an IntentService, so download intents run one after another on a single worker thread.
 * CANCEL intents are inspected on the main thread in onStartCommand before they reach that queue.
 * onHandleIntent checks the extras, skips the fetch when the target exists and overwrite is off,
 * broadcasts DOWNLOADING, then calls transfer. transfer reports completion or cancellation by its
 * return value and failure by exception, which become DOWNLOADED, CANCELLED or ERROR broadcasts.
 * currentUri and cancelled are the state shared between the two threads.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads one file at a time over HTTP(S) into a part file, which is renamed to the target when
 * complete. Results are broadcast to AudioCacheService. A CANCEL intent for the URI being
 * transferred stops it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.jaldarel.ceramah.tentang.kematian.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.jaldarel.ceramah.tentang.kematian.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.jaldarel.ceramah.tentang.kematian.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.jaldarel.ceramah.tentang.kematian.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.jaldarel.ceramah.tentang.kematian.FileDownloader.broadcast.ERROR";

    private static final int MAX_REDIRECTS = 5;

    /**
     * Set only while a transfer runs, so a CANCEL naming another URI, or arriving between
     * downloads, is ignored.
     */
    private volatile String currentUri;
    /**
     * Replaced by a fresh flag for each download, so a cancel aimed at an earlier download cannot
     * stop the next one.
     */
    private volatile AtomicBoolean cancelled = new AtomicBoolean();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // runs on the main thread, while the worker may be transferring
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if ((uri != null) && uri.equals(currentUri)) {
                cancelled.set(true);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach this queue after onStartCommand has already acted on them, so
        // they are dropped here.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if ((from == null) || (from.length() == 0) || (to == null) || (to.length() == 0)) {
            sendError(from, "No source or target for the download");
            return;
        }
        File target = new File(to);
        boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        // With overwrite off, an existing target is reported as downloaded without any network
        // request.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            sendDownloaded(from, to, autoPlay);
            return;
        }
        // creates the app-specific external folder where a plain mkdirs may not be allowed to
        getExternalCacheDir();
        target.getParentFile().mkdirs();

        // The new flag is published before currentUri, so any CANCEL that can match sets the flag
        // transfer is polling.
        AtomicBoolean cancel = new AtomicBoolean();
        cancelled = cancel;
        currentUri = from;
        Intent downloading = broadcast(BROADCAST_DOWNLOADING, from);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        sendBroadcast(downloading);
        try {
            if (transfer(new URL(from), target, intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER),
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES), cancel)) {
                sendDownloaded(from, to, autoPlay);
            } else {
                sendBroadcast(broadcast(BROADCAST_CANCELLED, from));
            }
        } catch (IOException | RuntimeException e) {
            String message = e.getMessage();
            // Falls back to the exception's toString when its message is null or empty, so the
            // ERROR broadcast always carries text.
            sendError(from, ((message != null) && (message.length() > 0)) ? message : e.toString());
        } finally {
            // Cleared on every outcome, so later CANCEL intents no longer match.
            currentUri = null;
        }
    }

    /**
     * Fetches url into target + ".part" and renames that to target when complete. Redirects are
     * followed by hand (HttpURLConnection does not follow them between http and https).
     * @return true when the file is complete, false when cancel was set during the transfer
     */
    static boolean transfer(URL url, File target, String accept, List<String> unacceptableTypes,
                            AtomicBoolean cancel) throws IOException {
        HttpURLConnection connection;
        for (int hops = 0; ; hops++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // hops runs 0 to 4 here, so at most five redirects are followed. A sixth 3xx fails the
            // 2xx check below and throws, for example "HTTP 302 Found". Relative Location values
            // are resolved against the current URL.
            if ((hops < MAX_REDIRECTS) && (location != null) && ((code >= 301 && code <= 303) || code == 307 || code == 308)) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if ((code < 200) || (code > 299)) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + message);
            }
            break;
        }

        // Writing to this side file keeps a partial download from ever appearing at target.
        File part = new File(target.getPath() + ".part");
        try {
            String type = connection.getContentType();
            if ((type != null) && (unacceptableTypes != null)) {
                // Parameters are cut off before comparing, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg".
                String mediaType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String unacceptable : unacceptableTypes) {
                    if (mediaType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mediaType);
                    }
                }
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked between reads, so a cancel takes effect once the current
                // read returns.
                while (!cancel.get() && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                }
            }
            // A cancelled transfer removes its part file and leaves target untouched.
            if (cancel.get()) {
                part.delete();
                return false;
            }
            // Removing any old target first means the rename does not depend on the platform
            // replacing an existing file.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // Removes the incomplete part file before the exception goes on to onHandleIntent.
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Every broadcast carries the source URI so the receiver can tell which key it concerns.
     */
    private Intent broadcast(String action, String from) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        return intent;
    }

    private void sendDownloaded(String from, String to, boolean autoPlay) {
        Intent intent = broadcast(BROADCAST_DOWNLOADED, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void sendError(String from, String message) {
        Intent intent = broadcast(BROADCAST_ERROR, from);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}

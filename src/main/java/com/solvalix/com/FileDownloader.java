package com.solvalix.com;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH: the body goes to TO_PATH + ".part", which is renamed
 * to TO_PATH when complete. Broadcasts DOWNLOADING when it starts, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES; TOTAL_BYTES is 0 when the length is unknown) at most every PROGRESS_INTERVAL_MS and
 * once at the end, then DOWNLOADED; ERROR (ERROR_MESSAGE) for an HTTP error code, an unacceptable Content-Type
 * (UNACCEPTABLE_MIME_TYPES, compared without parameters) or an I/O error; CANCELLED when
 * cancelled. On ERROR and CANCELLED nothing is stored and the partial file is removed. Every
 * broadcast echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 * Without OVERWRITE, a file already at TO_PATH is taken as the download (DOWNLOADING then
 * DOWNLOADED, nothing fetched).
 *
 * CANCEL (FROM_URI, TIMESTAMP) is handled at once in onStartCommand: it cancels the running or
 * queued downloads of that URI whose TIMESTAMP is not later than the cancel's. The running one
 * stops between reads, a queued one is skipped with CANCELLED when it is reached.
 */
public class FileDownloader extends IntentService {

    private final static String ACTION_CANCEL = "com.solvalix.com.FileDownloader.action.CANCEL";

    private final static String EXTRA_BASE = "com.solvalix.com.extra.";
    private final static String EXTRA_FROM_URI = EXTRA_BASE+"FROM_URI";
    private final static String EXTRA_TO_PATH = EXTRA_BASE+"TO_PATH";
    private final static String EXTRA_ACCEPT_HEADER = EXTRA_BASE+"ACCEPT_HEADER";
    private final static String EXTRA_AUTOPLAY = EXTRA_BASE+"AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE+"AUTOPLAY_INTENT";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE+"AUDIO_CACHE_FILENAME";
    private final static String EXTRA_TIMESTAMP = EXTRA_BASE+"TIMESTAMP";
    private final static String EXTRA_OVERWRITE = EXTRA_BASE+"OVERWRITE";
    private final static String EXTRA_MIME_TYPES = EXTRA_BASE+"UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_ERROR_MESSAGE = EXTRA_BASE+"ERROR_MESSAGE";
    private final static String EXTRA_PROGRESS_BYTES = EXTRA_BASE+"PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = EXTRA_BASE+"TOTAL_BYTES";

    private final static String BROADCAST_BASE = "com.solvalix.com.FileDownloader.broadcast.";
    public final static String BROADCAST_DOWNLOADING = BROADCAST_BASE+"DOWNLOADING";
    public final static String BROADCAST_PROGRESS = BROADCAST_BASE+"PROGRESS";
    public final static String BROADCAST_DOWNLOADED = BROADCAST_BASE+"DOWNLOADED";
    public final static String BROADCAST_CANCELLED = BROADCAST_BASE+"CANCELLED";
    public final static String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";

    private final static long PROGRESS_INTERVAL_MS = 250;
    private final static int CONNECT_TIMEOUT_MS = 15000;
    private final static int READ_TIMEOUT_MS = 30000;

    // Cancelled URIs with the cancel's time; an entry is removed when that URI's download ends.
    private final static ConcurrentHashMap<String,Long> cancelledUris = new ConcurrentHashMap<>();

    /**
     * The name is the worker thread's name. Downloads run one at a time on that thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread; onHandleIntent would only see it after the
        // running download, and then only ends its start.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if(uri != null && uri.length() > 0) {
                // A cancel without TIMESTAMP is stamped now, so it covers every request of that
                // URI already queued or running. A second cancel for the URI replaces the first
                // one's time.
                cancelledUris.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is still queued but onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    // A cancel applies to downloads started no later than the cancel itself.
    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelledUris.get(uri);
        // Equal times count as cancelled, so a cancel carrying a download's own TIMESTAMP stops
        // that download.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. CANCEL was already applied in onStartCommand.
        if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP is 0, so any cancel for its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        try {
            // A cancelled queued request gets CANCELLED without a DOWNLOADING first.
            if(isCancelled(from, timestamp)) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            broadcast(BROADCAST_DOWNLOADING, intent);
            download(intent, from, to, timestamp);
        } finally {
            // Removed on every outcome, so a later request for this URI is not stopped by an old
            // entry.
            cancelledUris.remove(from);
        }
    }

    private void download(Intent intent, String from, String to, long timestamp) {
        File target = new File(to);
        // Without OVERWRITE, an existing file is accepted without looking at its size or content.
        if(!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }

        // All bytes go to the ".part" sibling, so TO_PATH never holds a partial body.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        OutputStream out = null;
        // Set only after the rename. Until then the finally block deletes the ".part" file.
        boolean stored = false;
        try {
            connection = (HttpURLConnection)new URL(from).openConnection();
            // Without timeouts a stalled server could block the single worker thread, and with it
            // every queued download.
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Only 2xx is downloaded. A redirect that is not followed arrives here as 3xx and is
            // reported as an error.
            if(code < 200 || code >= 300) {
                String message = connection.getResponseMessage();
                // For example "HTTP 404 Not Found".
                broadcastError(intent, "HTTP " + code + (message != null ? " " + message : ""));
                return;
            }
            String mimeType = baseMimeType(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_MIME_TYPES);
            // A response without Content-Type is never rejected.
            if(mimeType.length() > 0 && unacceptable != null) {
                for(String type : unacceptable) {
                    // Both sides are reduced to the base type, so "audio/x-mpegurl; charset=utf-8"
                    // matches a listed "audio/x-mpegurl".
                    if(mimeType.equals(baseMimeType(type))) {
                        broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            File dir = target.getParentFile();
            if(dir != null) {
                // The result is ignored. If the directory is still missing, FileOutputStream
                // throws and the download ends as ERROR.
                dir.mkdirs();
            }
            // -1 when the length is unknown or exceeds the int range. broadcastProgress then sends
            // 0.
            int total = connection.getContentLength();
            long done = 0;
            // Zero makes the first chunk broadcast progress at once.
            long lastProgressTime = 0;
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1) {
                    // Checked before each chunk is written, so a cancel stops within one read. A
                    // blocked read still waits for data or READ_TIMEOUT_MS.
                    if(isCancelled(from, timestamp)) {
                        broadcast(BROADCAST_CANCELLED, intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // For example, with a chunk every 10 ms this sends one PROGRESS per 25 chunks.
                    if(now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                in.close();
            }
            // Closed before the rename so everything is written and the handle released. Nulled so
            // the finally block does not close it again.
            out.close();
            out = null;
            // A cancel that arrives during the last read still wins over storing.
            if(isCancelled(from, timestamp)) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            if(!part.renameTo(target)) {
                broadcastError(intent, "Unable to store " + to);
                return;
            }
            stored = true;
            // A final PROGRESS with the full count, even if the last periodic one was under 250 ms
            // ago.
            broadcastProgress(intent, done, total);
            broadcast(BROADCAST_DOWNLOADED, intent);
        } catch(IOException e) {
            // Timeouts and a malformed FROM_URI also land here, since both are IOExceptions.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                }
            }
            if(connection != null) {
                connection.disconnect();
            }
            // Also runs after HTTP and content-type errors, where no ".part" exists and delete
            // just returns false.
            if(!stored) {
                part.delete();
            }
        }
    }

    // "Text/HTML; charset=utf-8" -> "text/html"; "" for null
    private static String baseMimeType(String contentType) {
        if(contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if(semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        // Locale.US keeps the lowercasing independent of the device language, for example a
        // Turkish dotted i.
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * Every broadcast carries the request's identity so receivers can match it to their item.
     * AUTOPLAY defaults to false.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        // An intent's categories must all be in a filter for it to match, so receivers' filters
        // have to list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        String cacheFileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        if(cacheFileName != null) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        }
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if(autoPlayIntent != null) {
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        return broadcast;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent broadcast = createBroadcast(BROADCAST_PROGRESS, request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, done);
        // An unknown length (-1) is reported as 0.
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total > 0 ? total : 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = createBroadcast(BROADCAST_ERROR, request);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

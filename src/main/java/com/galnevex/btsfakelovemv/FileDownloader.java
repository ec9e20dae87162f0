/*
 * Downloads run one at a time on the IntentService worker thread, in the order they were
 * requested. CANCEL requests are handled earlier, in onStartCommand on the main thread: each one
 * records a time in the shared cancelled map, and the worker checks that map before it starts a
 * download and again after every chunk it reads. Each download is written to a ".part" file and
 * renamed to TO_PATH only once it is complete. Every broadcast copies the request's extras, so a
 * receiver can tell which download it is about.
 */
package com.galnevex.btsfakelovemv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and reports each step as a
 * local broadcast that carries the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). A CANCEL request stops the
 * download of its URI that was asked for before it, running or queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Every action name and extra key used here is one of these prefixes followed by a plain name,
     * such as EXTRA + "FROM_URI" or BROADCAST + "PROGRESS".
     */
    private static final String CANCEL = "com.example.btsfakelovemv.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.btsfakelovemv.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.btsfakelovemv.extra.";
    /**
     * PROGRESS broadcasts are sent at most once per this many milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /** The TIMESTAMP of the last CANCEL by URI. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken at once, on the main thread, while the worker may be downloading
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // If the cancel carries no TIMESTAMP, the current time is used, so it stops every
            // request for this URI stamped at or before now.
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
                cancelled.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued as usual; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction()))
            return;
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // The file is complete (downloads land under a temporary name first): keep it
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            // Keeps only the lowercased media type without parameters, so "Audio/MPEG; charset=x"
            // becomes "audio/mpeg" before it is checked against the refused list.
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcast(intent, "ERROR", getString(R.string.unacceptable_mime_type, mimeType));
                return;
            }
            // getContentLengthLong returns -1 when the length is unknown, so TOTAL_BYTES is then
            // 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked once per buffer, so a cancel takes effect within one 16 KB read; the
                    // partial file is removed so no incomplete file is left behind.
                    if (isCancelled(intent)) {
                        out.close();
                        temp.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a progress
                    // broadcast; after that one is sent at most every 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = broadcastIntent(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // This point is reached with an existing target only when OVERWRITE is set, or when
            // the file appeared during the download; the old file is removed so the rename can
            // take its place.
            if (file.exists())
                file.delete();
            if (!temp.renameTo(file))
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a failed rename, drops the partial file and reports the
            // message, or the exception's string when it has no message.
            temp.delete();
            broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        // A cancel applies to requests stamped at or before it: for a cancel at 1200, a request
        // stamped 1000 is cancelled but one stamped 1500 is not. A request without a TIMESTAMP
        // counts as 0, so any cancel for its URI matches it.
        Long at = cancelled.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        return at != null && at >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent broadcastIntent(Intent request, String event) {
        Intent broadcast = new Intent(BROADCAST + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras lets receivers read FROM_URI and TO_PATH, among others,
        // from every event.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent request, String event, String errorMessage) {
        Intent broadcast = broadcastIntent(request, event);
        if (errorMessage != null)
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

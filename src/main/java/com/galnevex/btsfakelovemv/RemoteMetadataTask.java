package com.galnevex.btsfakelovemv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast-style server for its status page (/7.html on the stream's host)
 * and parses it into a ShoutcastInfo for the track info dialog. The page's body is
 * "current,status,peak,max,unique,bitrate,songtitle".
 * <p>
 * On success the listener gets onLoaded(info). On failure it gets onError(uri, code) with the
 * stream's URI, then onLoaded(ShoutcastInfo.empty()) so the dialog still shows. Codes:
 * ERROR_BAD_PAGE (-1) the page is not a status line, ERROR_IO (-2) the server cannot be reached,
 * ERROR_HTTP (-3) the server answered an HTTP error status.
 */
public class RemoteMetadataTask extends MetadataTask<String, ShoutcastInfo> {

    /**
     * Receives the stream's status on the main thread.
     */
    public interface Listener {
        void onLoaded(ShoutcastInfo info);

        void onError(String uri, int errorCode);
    }

    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MS = 10000;

    private final Listener listener;
    private volatile String errorUri;
    private volatile int errorCode;

    public RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        String uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() >= 400) {
                return fail(uri, ERROR_HTTP);
            }
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            return (info != null) ? info : fail(uri, ERROR_BAD_PAGE);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return fail(uri, ERROR_IO);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (errorCode != 0) {
            listener.onError(errorUri, errorCode);
        }
        listener.onLoaded(info);
    }

    private ShoutcastInfo fail(String uri, int code) {
        errorUri = uri;
        errorCode = code;
        return ShoutcastInfo.empty();
    }

    /**
     * Parses a status page; null if it holds no status line.
     */
    static ShoutcastInfo parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

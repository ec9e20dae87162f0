package com.galnevex.btsfakelovemv;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file, keyed by the track's URI. A record's path is the name of its file
 * in the cache directory; getCachePath turns a URI or such a name into the full path. The map is
 * saved to and loaded from its cache file as JSON.
 */
public class AudioCacheMap {

    /** Told when a file the map deleted is gone (result true) or could not be deleted. */
    public interface Listener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /** The map of no cache file. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public Listener listener;
    public AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /** The folder that holds the downloaded files of every cache file. */
    public String getDirectory() {
        return new File(CachePolicy.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A new file name in the cache directory for the URI: a hash of the URI with the extension of
     * its last segment, numbered when a file of that name is already there.
     */
    public String createFilePath(String fromUri) {
        String segment = fromUri.replaceAll("[?#].*$", "");
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = dot >= 0 ? segment.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        String base = Integer.toHexString(fromUri.hashCode());
        String name = base + extension;
        for (int i = 1; new File(getDirectory(), name).exists(); i++) {
            name = base + "_" + i + extension;
        }
        return name;
    }

    /** The full path of a record's file, or of a file name in the cache directory; "" for none. */
    public String getCachePath(String key) {
        if (key == null || key.length() < 1)
            return "";
        CacheItem item = items.get(key);
        String name = item != null ? item.path : key;
        if (name == null || name.length() < 1)
            return "";
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The record of the URI, or CacheItem.empty() when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** True when the map holds a record for the URI, whatever its state. */
    public boolean hasCacheItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the URI's record has its downloaded file. */
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /** Changes the progress of an existing record only. */
    public void setProgress(String key, int progress) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null)
            item.progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        obtain(key).state = status;
        if (statusListener != null)
            statusListener.setStatus(key, status);
    }

    /**
     * Takes in the records of another map; on a clash its record wins, unless only this map's
     * record has a file. When both have a file under different names, this map's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            if (mine != null && mine.downloaded && !theirs.downloaded)
                continue;
            if (mine != null && mine.downloaded && !mine.path.equals(theirs.path))
                deleteFile(key, getCachePath(mine.path));
            items.put(key, theirs);
        }
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean success) {
                if (listener != null)
                    listener.onDeleteResult(key, path, success);
            }
        }).execute(path);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Writes the records to the file, through a temporary file so a failed save leaves the old. */
    public void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("path", item.path);
                record.put("downloaded", item.downloaded);
                record.put("state", item.state.name());
                record.put("progress", item.progress);
                json.put(entry.getKey(), record);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        synchronized (AudioCacheMap.class) {
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /** Reads the records of the file into this map. */
    public void load(File file) throws IOException {
        byte[] data;
        synchronized (AudioCacheMap.class) {
            data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0)
                        break;
                    read += n;
                }
            } finally {
                in.close();
            }
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = record.optString("path", "");
                item.downloaded = record.optBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
                item.progress = record.optInt("progress");
                items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

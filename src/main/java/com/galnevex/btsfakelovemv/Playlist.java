package com.galnevex.btsfakelovemv;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, its play order (sequential or shuffled) and
 * its repeat mode. Screens build it from their four track arrays with {@link PlaylistBuilder};
 * the PlaylistManagers expand its playlist-file entries and save and load it as JSON with
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: playlist-file entries (.m3u, .pls or type "playlist") expand when built. */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: MANUAL (the next button) always leaves the current track;
     * COMPLETED (the track played to its end) stays on it under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String source;
    public String genre;
    public String image;
    public String category;
    public String created;
    public String filesPath;
    public String titlesPath;
    public String descriptionsPath;
    public String trackTypesPath;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order when shuffled. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    /**
     * @return the item at the index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the current track's index, or -1 for an empty playlist.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return the index of the first item that matches the given one, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true when the other playlist is the same screen's playlist (same id and folder),
     *         whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(folder, other.folder);
    }

    /**
     * @return true when the other object is the same playlist with the same tracks.
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameOrderAs(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random play order that starts with the current track, so that playing goes on
     * from it and reaches every other track once.
     */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        int position = position();
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track in play order. At the end ALL_TRACKS starts over and the other modes
     * stay on the last track; a COMPLETED track stays current under ONE_TRACK.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty() || (reason == AdvanceReason.COMPLETED
                && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        int position = position() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
    }

    /**
     * Moves to the previous track in play order. At the start ALL_TRACKS goes to the last track
     * and the other modes stay on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = position() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
    }

    /**
     * @return true when the screen's arrays hold an entry that expands into tracks: one of type
     *         "playlist" or a .m3u, .m3u8 or .pls file.
     */
    public static boolean isExpandable(Context ctx, int typesArrayRes, int filesArrayRes) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistEntry(i < types.length ? types[i] : null, files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists keep their items, play order and current index consistent on every change, and
     * share no static state, so there is nothing to repair before a sync with the service.
     */
    public static void checkConsistency() {
    }

    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private void resetOrder() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    private static boolean isPlaylistEntry(String type, String file) {
        String name = file == null ? "" : file.toLowerCase();
        return "playlist".equalsIgnoreCase(type) || name.endsWith(".m3u") || name.endsWith(".m3u8")
                || name.endsWith(".pls");
    }

    private static AudioItem.Type typeOf(String type) {
        return "live".equalsIgnoreCase(type) ? AudioItem.Type.LIVE : AudioItem.Type.AUDIO;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        String[] names = {"id", "title", "folder", "description", "author", "source", "genre",
                "image", "category", "created", "filesPath", "titlesPath", "descriptionsPath",
                "trackTypesPath"};
        String[] values = {id, title, folder, description, author, source, genre, image, category,
                created, filesPath, titlesPath, descriptionsPath, trackTypesPath};
        for (int i = 0; i < names.length; i++) {
            json.put(names[i], values[i]);
        }
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            jsonItems.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("uri", item.uri).put("type", item.type.name()));
        }
        json.put("items", jsonItems);
        json.put("order", new JSONArray(order));
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.source = json.optString("source", null);
        playlist.genre = json.optString("genre", null);
        playlist.image = json.optString("image", null);
        playlist.category = json.optString("category", null);
        playlist.created = json.optString("created", null);
        playlist.filesPath = json.optString("filesPath", null);
        playlist.titlesPath = json.optString("titlesPath", null);
        playlist.descriptionsPath = json.optString("descriptionsPath", null);
        playlist.trackTypesPath = json.optString("trackTypesPath", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray jsonItems = json.getJSONArray("items");
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = jsonItem.optString("title", null);
            item.description = jsonItem.optString("description", null);
            item.artist = jsonItem.optString("artist", null);
            item.album = jsonItem.optString("album", null);
            item.year = jsonItem.optString("year", null);
            item.uri = jsonItem.optString("uri", null);
            item.type = AudioItem.Type.valueOf(jsonItem.getString("type"));
            playlist.items.add(item);
        }
        JSONArray jsonOrder = json.getJSONArray("order");
        if (jsonOrder.length() != playlist.items.size()) {
            throw new JSONException("play order does not fit the items");
        }
        playlist.order = new int[jsonOrder.length()];
        for (int i = 0; i < playlist.order.length; i++) {
            playlist.order[i] = jsonOrder.getInt(i);
        }
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays (files, titles, descriptions,
     * types). Entries that are playlist files are expanded into their tracks: a bundled asset in
     * the playlist folder, or a web URL. The screens build with their own context; the managers
     * build with the playlist's id and title, and assets are then read through the application.
     */
    public static class PlaylistBuilder {
        public String folder;
        public String ownerClass;
        public String title;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String description;
        public String source;
        public String genre;
        public String image;
        public String category;
        public String created;
        public String filesPath;
        public String titlesPath;
        public String descriptionsPath;
        public String trackTypesPath;

        private final Context context;
        private final List<String[]> entries = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public PlaylistBuilder(String id, String title) {
            this.context = null;
            this.ownerClass = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context ctx, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = ctx.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one entry per file; a shorter titles, descriptions or types array leaves the
         * entry's value null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when a playlist file cannot be read.
         */
        public Playlist build() {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = ownerClass;
                playlist.title = title;
                playlist.folder = folder;
                playlist.author = author;
                playlist.description = description;
                playlist.source = source;
                playlist.genre = genre;
                playlist.image = image;
                playlist.category = category;
                playlist.created = created;
                playlist.filesPath = filesPath;
                playlist.titlesPath = titlesPath;
                playlist.descriptionsPath = descriptionsPath;
                playlist.trackTypesPath = trackTypesPath;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                for (String[] entry : entries) {
                    if (cancelled) {
                        return null;
                    }
                    if (isPlaylistEntry(entry[3], entry[0])) {
                        expand(playlist, entry[0], entry[2]);
                    } else {
                        playlist.items.add(item(entry[0], entry[1], entry[2], typeOf(entry[3])));
                    }
                }
                playlist.resetOrder();
                playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** @return true until build() starts. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Adds the tracks of an .m3u (#EXTINF titles) or .pls (FileN / TitleN) file. Relative
         * track names are taken from the playlist file's own folder.
         */
        private void expand(Playlist playlist, String file, String description) throws IOException {
            boolean remote = file.contains("://");
            int slash = file.lastIndexOf('/');
            String base = slash < 0 ? "" : file.substring(0, slash + 1);
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(file, remote), "UTF-8"));
            try {
                String nextTitle = null;
                AudioItem last = null;
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    String uri = null;
                    if (line.startsWith("#EXTINF:")) {
                        nextTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.matches("(?i)title\\d+=.*") && last != null) {
                        last.title = line.substring(line.indexOf('=') + 1).trim();
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        uri = line.substring(line.indexOf('=') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
                            && !line.contains("=")) {
                        uri = line;
                    }
                    if (uri != null) {
                        if (!uri.contains("://") && !uri.startsWith("/")) {
                            uri = remote ? new URL(new URL(file), uri).toString() : base + uri;
                        }
                        String name = uri.substring(uri.lastIndexOf('/') + 1);
                        last = item(uri, nextTitle != null ? nextTitle : name, description,
                                AudioItem.Type.AUDIO);
                        playlist.items.add(last);
                        nextTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private InputStream open(String file, boolean remote) throws IOException {
            if (remote) {
                URLConnection connection = new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                return connection.getInputStream();
            }
            Context ctx = context != null ? context : AndromoApplication.getAppContext();
            if (ctx == null) {
                throw new IOException("no context to open " + file);
            }
            return ctx.getAssets().open(folder == null || folder.isEmpty() ? file : folder + "/" + file);
        }

        private static AudioItem item(String uri, String title, String description, AudioItem.Type type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the time it was saved, and loads
     * it back. The state may be set to CANCELLED from another thread; a load or save then stops
     * at its next step.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file that is not JSON of a playlist leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when no such file was saved
         */
        public void load(Context ctx, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            InputStream in = ctx.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0 && state != LoaderState.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                playlist = null;
                state = LoaderState.FAILED;
            }
        }

        public void save(Context ctx, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.SAVING;
            String text;
            try {
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp)
                        .put("playlist", playlist.toJson()).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.SAVED;
            }
        }

        /**
         * @return the loaded playlist, or null before a successful load.
         */
        public Playlist getPlaylist(Context ctx) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}

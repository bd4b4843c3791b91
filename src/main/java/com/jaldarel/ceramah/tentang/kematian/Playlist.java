package com.jaldarel.ceramah.tentang.kematian;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An ordered list of tracks with the play cursor and the shuffle, repeat and expand modes. The
 * activity, its playlist manager and the AudioService share one by reference.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: go on to the next track when one ends. */
    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Identity for isSamePlaylist. A null id never matches, not even another null id.
     */
    public String id;
    public String activityClassName;
    /** Asset sub-folder of the LOCAL tracks. */
    public String folder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public ExpandMode expandMode;
    /**
     * Not compared by matches and not kept by PlaylistStore.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** Build time of the track list; saved in the playlist file, it decides staleness. */
    long timestamp;
    private final List<AudioItem> items;
    /** Play order (item indexes) used in SHUFFLE; null until shuffled. */
    private List<Integer> order;
    /** Item index of the current track, -1 for none. */
    private int cursor = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public int getCurrentIndex() {
        return cursor;
    }

    public void setCurrentIndex(int i) {
        // Any index out of range, including -1, leaves no current track.
        cursor = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int i) {
        return i == getCurrentIndex();
    }

    /** Steps back along the play order, wrapping to the last track; with no current track, the last. */
    public void previous() {
        if (size() == 0) {
            cursor = -1;
            return;
        }
        // Positions are in play order. For example, SEQUENTIAL with size 4 and cursor 0 gives
        // position -1, which wraps to item 3.
        int position = cursor == -1 ? size() - 1 : positionOf(cursor) - 1;
        cursor = itemAt(position < 0 ? size() - 1 : position);
    }

    /**
     * Steps forward along the play order. Past the end a MANUAL step wraps to the first track; an
     * AUTOMATIC one wraps only with ALL_TRACKS and otherwise leaves no current track (-1). An
     * AUTOMATIC step with ONE_TRACK stays on the current track.
     */
    public void next(AdvanceReason reason) {
        if (size() == 0) {
            cursor = -1;
            return;
        }
        // Repeating one track needs a current track. With cursor -1, the step goes on to the first
        // track in play order.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && cursor != -1) {
            return;
        }
        // For example, size 3 and cursor 2 give position 3. AUTOMATIC with OFF or ONE_TRACK then
        // ends at -1; MANUAL wraps to position 0.
        int position = (cursor == -1 ? -1 : positionOf(cursor)) + 1;
        if (position >= size()) {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                cursor = -1;
                return;
            }
            position = 0;
        }
        cursor = itemAt(position);
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // The order holds the item indexes 0 to size-1. An empty list gives an empty order.
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        // The cursor names an item, not a position, so the current track stays the same while its
        // place in the order moves.
        order = newOrder;
    }

    /**
     * Takes over the other list's play order when it fits this list and returns true; returns
     * false when it does not, and the caller then shuffles this list itself.
     */
    public boolean hasSameOrder(Playlist other) {
        // An empty list always accepts the other's order, even a null one. Otherwise only the size
        // is compared, not the entries.
        if (size() == 0 || (other.order != null && other.order.size() == size())) {
            // This is a copy, so reshuffling either list does not change the other's order.
            order = other.order == null ? null : new ArrayList<Integer>(other.order);
            return true;
        }
        return false;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list in every respect but the player state. */
    public boolean matches(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return Objects.equals(id, other.id) && Objects.equals(activityClassName, other.activityClassName)
                && Objects.equals(folder, other.folder) && timestamp == other.timestamp
                && shuffleMode == other.shuffleMode && repeatMode == other.repeatMode
                && expandMode == other.expandMode && cursor == other.cursor
                && items.equals(other.items) && Objects.equals(order, other.order);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            // The first match wins. The comparison ignores case, items with a null uri are
            // skipped, and a null argument gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equalsIgnoreCase(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The item's uri, which is also its cache key; "" for an invalid index. */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null || item.uri == null ? "" : item.uri;
    }

    /** True when an entry of the arrays is a list of tracks to fetch (a REMOTE_PLAYLIST or an .m3u file). */
    public static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes) {
        try {
            for (String type : c.getResources().getStringArray(trackTypesRes)) {
                // An unknown type name throws IllegalArgumentException, which is not caught here.
                if (AudioItem.TrackType.valueOf(type).needsExpansion()) {
                    return true;
                }
            }
            for (String file : c.getResources().getStringArray(trackFilesRes)) {
                // The case of the extension is ignored, so "list.M3U" counts.
                if (file.toLowerCase(Locale.ROOT).endsWith(".m3u")) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // no such array: nothing to expand
        }
        return false;
    }

    /** Nothing to do; kept for its callers. */
    public static void sync() {
    }

    private List<Integer> playOrder() {
        // Rebuilt lazily when there is none or when its size no longer matches the items.
        // Rebuilding moves the current track to a new position.
        if (order == null || order.size() != size()) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int item) {
        // In SEQUENTIAL, position and item index are the same number.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(item) : item;
    }

    private int itemAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
    }

    /**
     * Builds a playlist from the four track arrays of a screen. The manager's worker thread uses
     * the String[] form, which expands REMOTE_PLAYLIST entries over HTTP and can be cancelled.
     */
    public static class PlaylistBuilder {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private long timestamp;
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context c) {
            // The activity class name serves as both id and class name, so each screen has one
            // playlist id.
            this(c.getClass().getName(), c.getClass().getName());
        }

        public PlaylistBuilder(String id, String activityClassName) {
            this.id = id;
            this.activityClassName = activityClassName;
        }

        /** Adds the tracks as they stand in the arrays (no network); unequal lengths add none. */
        public PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // Arrays of unequal length add nothing, but the timestamp is still set.
            if (sameLength(files, titles, descriptions, types)) {
                for (int i = 0; i < files.length; i++) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i]), "", "", ""));
                }
            }
            timestamp = System.currentTimeMillis();
            return this;
        }

        /**
         * Adds the tracks, replacing each REMOTE_PLAYLIST entry by the tracks of the M3U list it
         * names; an entry that cannot be fetched or lists no track is kept as it stands.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING becomes RUNNING. A builder cancelled before it starts stays CANCELLED,
            // adds nothing below and never becomes DONE.
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            if (sameLength(files, titles, descriptions, types)) {
                // Cancellation is checked before each entry. Items already added stay in the list.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    // Entries that need no expansion get an empty list and are added unchanged
                    // below.
                    List<String> uris = type.needsExpansion() ? fetchList(files[i]) : new ArrayList<String>();
                    for (String uri : uris) {
                        // Each expanded track takes the entry's title and description and becomes
                        // a plain REMOTE track.
                        items.add(new AudioItem(uri, titles[i], descriptions[i], AudioItem.TrackType.REMOTE, "", "", ""));
                    }
                    if (uris.isEmpty()) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type, "", "", ""));
                    }
                }
            }
            timestamp = System.currentTimeMillis();
            synchronized (this) {
                // Only RUNNING becomes DONE, so a cancel during the run keeps the state CANCELLED.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            return this;
        }

        /** The track uris of a plain M3U list: its non-blank lines not starting with #. */
        private List<String> fetchList(String listUrl) {
            List<String> uris = new ArrayList<String>();
            try {
                URL base = new URL(listUrl);
                HttpURLConnection conn = (HttpURLConnection) base.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                // The connection is published before the cancel check. Either cancel() sees it and
                // disconnects, or the state is already CANCELLED and the check returns.
                connection = conn;
                if (isCancelled()) {
                    return new ArrayList<String>();
                }
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative lines are resolved against the list's URL, so "b.mp3" in
                            // ".../a/list.m3u" becomes ".../a/b.mp3". A line that is not a valid
                            // URL discards the whole list.
                            uris.add(new URL(base, line).toString());
                        }
                    }
                    reader.close();
                } finally {
                    // Cleared before disconnecting, so a later cancel() leaves a finished
                    // connection alone.
                    connection = null;
                    conn.disconnect();
                }
            } catch (IOException e) {
                // kept as it stands
                return new ArrayList<String>();
            }
            return uris;
        }

        private static boolean sameLength(String[] files, String[] titles, String[] descriptions, String[] types) {
            return files.length == titles.length && files.length == descriptions.length && files.length == types.length;
        }

        public Playlist build() {
            // A copy, so later addTracks calls on the builder do not change a built playlist.
            Playlist p = new Playlist(new ArrayList<AudioItem>(items));
            p.id = id;
            p.activityClassName = activityClassName;
            p.folder = folder;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.expandMode = expandMode;
            p.timestamp = timestamp;
            return p;
        }

        /** Called from the main thread; also aborts a list download in progress. */
        public void cancel() {
            // Shares a lock with the state changes in addTracks, so RUNNING or DONE cannot
            // overwrite CANCELLED.
            synchronized (this) {
                state = State.CANCELLED;
            }
            // Read once, because the worker may clear the field at any moment.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Loads and saves a playlist as JSON in a file of the app's private storage.
     */
    public static class PlaylistStore {

        public enum StoreAction { CANCEL }

        private enum State { PENDING, RUNNING, DONE, ERROR }

        /**
         * Written to every file. load only checks that "version" is present and is an integer.
         */
        private static final int VERSION = 1;

        /** The playlist's build time as kept in the file. */
        public long timestamp;
        /**
         * May be set from another thread; only CANCEL has an effect.
         */
        public volatile StoreAction action;

        private volatile State state = State.PENDING;
        private String id;
        private String activityClassName;
        private String folder;
        private ShuffleMode shuffleMode;
        private RepeatMode repeatMode;
        private ExpandMode expandMode;
        private int currentIndex = -1;
        private List<Integer> order;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist p) {
            id = p.id;
            activityClassName = p.activityClassName;
            folder = p.folder;
            shuffleMode = p.shuffleMode;
            repeatMode = p.repeatMode;
            expandMode = p.expandMode;
            currentIndex = p.getCurrentIndex();
            order = p.order == null ? null : new ArrayList<Integer>(p.order);
            items.addAll(p.items);
            timestamp = p.timestamp;
        }

        /** Reads the file; a missing file throws FileNotFoundException, bad content IOException. */
        public void load(Context c, String name) throws IOException {
            state = State.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                InputStream in = c.openFileInput(name);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                // A load cancelled here still ends in DONE with nothing read, so callers check
                // isCancelled before createPlaylist.
                if (!isCancelled()) {
                    read(new JSONObject(text.toString()));
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("malformed playlist file " + name, e);
            }
        }

        private void read(JSONObject json) throws JSONException {
            json.getInt("version");
            timestamp = json.getLong("timestamp");
            id = nullable(json, "id");
            activityClassName = nullable(json, "activityClassName");
            folder = nullable(json, "folder");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            currentIndex = json.getInt("currentIndex");
            JSONArray orderJson = json.optJSONArray("order");
            // A missing "order" means the list has not been shuffled yet.
            order = null;
            if (orderJson != null) {
                order = new ArrayList<Integer>();
                for (int i = 0; i < orderJson.length(); i++) {
                    order.add(orderJson.getInt(i));
                }
            }
            JSONArray itemsJson = json.getJSONArray("items");
            // Items are added to those already held. A cancel part-way leaves only the items read
            // so far.
            for (int i = 0; i < itemsJson.length() && !isCancelled(); i++) {
                JSONObject item = itemsJson.getJSONObject(i);
                items.add(new AudioItem(item.getString("uri"), item.getString("title"),
                        item.getString("description"), AudioItem.TrackType.valueOf(item.getString("trackType")),
                        item.getString("artist"), item.getString("album"), item.getString("year")));
            }
        }

        private static String nullable(JSONObject json, String key) throws JSONException {
            // The key must be present even when its value is null; toJson always writes it.
            if (!json.has(key)) {
                throw new JSONException("no " + key);
            }
            return json.isNull(key) ? null : json.getString(key);
        }

        public void save(Context c, String name) throws IOException {
            state = State.RUNNING;
            try {
                byte[] data = toJson().toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = c.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("version", VERSION);
            json.put("timestamp", timestamp);
            // JSONObject.NULL keeps the key in the file; putting a plain null would remove it, and
            // nullable() requires the key.
            json.put("id", id == null ? JSONObject.NULL : id);
            json.put("activityClassName", activityClassName == null ? JSONObject.NULL : activityClassName);
            json.put("folder", folder == null ? JSONObject.NULL : folder);
            json.put("shuffleMode", shuffleMode.name());
            json.put("expandMode", expandMode.name());
            json.put("repeatMode", repeatMode.name());
            json.put("currentIndex", currentIndex);
            // When the order is absent, the loaded list leaves it null until the first shuffle.
            if (order != null) {
                json.put("order", new JSONArray(order));
            }
            JSONArray itemsJson = new JSONArray();
            for (AudioItem item : items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("trackType", item.trackType.name());
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemsJson.put(itemJson);
            }
            json.put("items", itemsJson);
            return json;
        }

        /** The loaded playlist; its play order is kept only if it fits the items. */
        public Playlist createPlaylist(Context c) {
            Playlist p = new Playlist(new ArrayList<AudioItem>(items));
            p.id = id;
            p.activityClassName = activityClassName;
            p.folder = folder;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.expandMode = expandMode;
            p.timestamp = timestamp;
            // A saved order is kept only if its size matches the items. Otherwise playOrder
            // reshuffles on first use.
            p.order = order != null && order.size() == items.size() ? new ArrayList<Integer>(order) : null;
            // A saved index that is out of range becomes -1.
            p.setCurrentIndex(currentIndex);
            return p;
        }

        public boolean isCancelled() {
            return action == StoreAction.CANCEL;
        }

        /** The last load or save threw. */
        public boolean hasFailed() {
            return state == State.ERROR;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }
}

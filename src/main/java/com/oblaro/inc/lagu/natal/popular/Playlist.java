package com.oblaro.inc.lagu.natal.popular;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, in the order shown, with the current track, the play order and the
 * shuffle and repeat modes. A playlist is made by a {@link PlaylistExpander} or read back by a
 * {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** The key, such as "Audio217152/playlist_692999_633959_217152", that ties it to its screen. */
    public final String id;
    public final String name;
    public final String className;
    public final ExpandMode expandMode;
    /** The assets folder of the playlist's asset tracks: the key's part before its last '/'. */
    public final String folder;

    // Metadata the playlist managers carry over when they expand the playlist again.
    public final String filename;
    public final int chunkSize;
    public final String encoding;
    public final String options;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final long timestamp;
    public final String mediaDir;
    public final String summary;
    public final String metadata;
    public final String author;
    public final String imageUrl;
    public final String artwork;
    public final String category;
    public final String icon;
    public final String language;

    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Play order while shuffling: positions into items. */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    private Playlist(PlaylistExpander source) {
        id = source.id;
        name = source.name;
        className = source.className;
        expandMode = source.expandMode;
        folder = ((id != null) && (id.lastIndexOf('/') > 0)) ? id.substring(0, id.lastIndexOf('/')) : "";
        filename = source.filename;
        chunkSize = source.chunkSize;
        encoding = source.encoding;
        options = source.options;
        description = source.description;
        album = source.album;
        artist = source.artist;
        year = source.year;
        timestamp = source.timestamp;
        mediaDir = source.mediaDir;
        summary = source.summary;
        metadata = source.metadata;
        author = source.author;
        imageUrl = source.imageUrl;
        artwork = source.artwork;
        category = source.category;
        icon = source.icon;
        language = source.language;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        items = new ArrayList<AudioItem>(source.tracks);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * A screen's playlist is expandable, that is managed by its playlist manager and refreshed from
     * the track arrays, when some track with an address is not an asset: a remote file or a stream.
     */
    public static boolean isExpandable(Context ctx, int typesArrayResId, int filesArrayResId) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesArrayResId);
        String[] files = res.getStringArray(filesArrayResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ((files[i].length() > 0) && (trackType(types[i]) != AudioItem.Type.ASSET)) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.Type trackType(String name) {
        return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.US));
    }

    /**
     * Called before a screen lines its playlist up with the service's. The current index and the
     * play order are kept consistent by every change, so there is nothing to repair.
     */
    public static void sync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The track shown at index, or null. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the track at index, or null. */
    public String getKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this address, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist: the same key. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** This playlist, or one with the same key and the same tracks in the same order. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        return matches(other) && order.equals(other.order);
    }

    /** Draws a new play order; the tracks stay where they are shown. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. At the end of the track ONE_TRACK stays on it; past the
     * last track ALL_TRACKS and a manual step under ONE_TRACK go back to the first, and OFF stops.
     *
     * @return false when there is no next track; the current index is then unchanged
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        if ((advanceType == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one it goes to the last unless
     * repeat is OFF.
     *
     * @return false when there is no previous track; the current index is then unchanged
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = (currentIndex == -1) ? 0 : playPosition() - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private int playPosition() {
        if (currentIndex == -1) {
            return -1;
        }
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

    /**
     * Builds a playlist: from a screen's track arrays at once, or, in a playlist manager, on its
     * worker thread where it can be cancelled from the main thread.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String filename;
        public int chunkSize;
        public String encoding;
        public String options;
        public String description;
        public String album;
        public String artist;
        public String year;
        public long timestamp;
        public String mediaDir;
        public String summary;
        public String metadata;
        public String author;
        public String imageUrl;
        public String artwork;
        public String category;
        public String icon;
        public String language;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        /** An empty expander for a screen, which then sets the key and modes. */
        public PlaylistExpander(Context context) {
        }

        /** An expander that rebuilds the playlist with this key and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel resource arrays. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track for each file, with the title, description and type (asset, file or
         * stream) at the same index. Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; (i < files.length) && (state != State.CANCELLED); i++) {
                tracks.add(new AudioItem(files[i], trackType(types[i]), (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "", "", "", ""));
            }
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
            return this;
        }

        /** The playlist, or null when the expansion was cancelled. */
        public Playlist build() {
            return isCancelled() ? null : new Playlist(this);
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's files folder. A load or save
     * stops when state is set to CANCELLED from another thread.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch; known after load. */
        public long lastModified;

        private Playlist playlist;

        /** A reader; call load. */
        public PlaylistFile() {
        }

        /** A writer of this playlist; call save. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that can't be parsed leaves the reader failed rather than throwing.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context ctx, String filename) throws IOException {
            if (!start()) {
                return;
            }
            String text;
            InputStream in = ctx.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                lastModified = json.getLong("lastModified");
                playlist = fromJson(json);
                finish(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context ctx) {
            return playlist;
        }

        public void save(Context ctx, String filename) throws IOException {
            if (!start()) {
                return;
            }
            byte[] text;
            try {
                lastModified = System.currentTimeMillis();
                text = toJson(playlist, lastModified).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text);
            } finally {
                out.close();
            }
            finish(LoaderState.FINISHED);
        }

        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("lastModified", savedAt)
                    .put("id", p.id).put("name", p.name).put("className", p.className)
                    .put("filename", p.filename).put("chunkSize", p.chunkSize).put("encoding", p.encoding)
                    .put("options", p.options).put("description", p.description).put("album", p.album)
                    .put("artist", p.artist).put("year", p.year).put("timestamp", p.timestamp)
                    .put("mediaDir", p.mediaDir).put("summary", p.summary).put("metadata", p.metadata)
                    .put("author", p.author).put("imageUrl", p.imageUrl).put("artwork", p.artwork)
                    .put("category", p.category).put("icon", p.icon).put("language", p.language)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("playbackState", p.playbackState.name()).put("currentIndex", p.currentIndex)
                    .put("order", new JSONArray(p.order));
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            PlaylistExpander source = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
            source.className = json.optString("className", null);
            source.filename = json.optString("filename", null);
            source.chunkSize = json.optInt("chunkSize");
            source.encoding = json.optString("encoding", null);
            source.options = json.optString("options", null);
            source.description = json.optString("description", null);
            source.album = json.optString("album", null);
            source.artist = json.optString("artist", null);
            source.year = json.optString("year", null);
            source.timestamp = json.optLong("timestamp");
            source.mediaDir = json.optString("mediaDir", null);
            source.summary = json.optString("summary", null);
            source.metadata = json.optString("metadata", null);
            source.author = json.optString("author", null);
            source.imageUrl = json.optString("imageUrl", null);
            source.artwork = json.optString("artwork", null);
            source.category = json.optString("category", null);
            source.icon = json.optString("icon", null);
            source.language = json.optString("language", null);
            source.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            source.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                source.tracks.add(new AudioItem(item.optString("uri", null), AudioItem.Type.valueOf(item.getString("type")),
                        item.optString("title"), item.optString("description"), item.optString("artist"),
                        item.optString("album"), item.optString("year")));
            }
            Playlist playlist = new Playlist(source);
            playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.getJSONArray("order");
            if (order.length() == playlist.size()) {
                playlist.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    playlist.order.add(order.getInt(i));
                }
            }
            return playlist;
        }
    }
}

/*
 * Holds an ordered list of AudioItem tracks, the index of the current one, and the shuffle and
 * repeat modes that pick the next index. previous and next go through step, which walks a play
 * order (the items or a shuffled copy) and maps the result back to an index in items. Builder
 * makes a playlist from parallel track arrays, PlaylistExpander fills a Builder and can be
 * cancelled, and PlaylistLoader reads and writes the playlist as a JSON file. AudioService reads
 * the modes and writes position and playerState.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, its play order and its modes. position is the index of
 * the current track in items, -1 when there is none.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum SourceType { AUTOMATIC }

    /**
     * Identifies the playlist; isSame and the waiting PLAY in AudioService compare on it.
     */
    String id;
    String name;
    /**
     * Folder that asset uris are relative to when AudioService opens a track.
     */
    String folder;
    int position = -1;
    int flags;
    SourceType sourceType = SourceType.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Built lazily by order() in SHUFFLE mode and rebuilt when its size no longer matches items.
     */
    ArrayList<AudioItem> shuffledItems;
    /**
     * Written by AudioService.setState.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String category;
    Builder.PlaylistSource source;
    String groupName;
    String displayName;
    String extra;
    String activityClassName;

    /**
     * Private, so playlists come from Builder, the loader copy constructor or PlaylistLoader.load.
     */
    private Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies the fields of the loader's playlist; shuffledItems and playerState start fresh.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        position = loaded.position;
        flags = loaded.flags;
        sourceType = loaded.sourceType;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // The items list is shared with the loaded playlist, not copied, so a change to one shows
        // in both.
        items = loaded.items;
        category = loaded.category;
        source = loaded.source;
        groupName = loaded.groupName;
        displayName = loaded.displayName;
        extra = loaded.extra;
        activityClassName = loaded.activityClassName;
    }

    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so it can differ by configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int getCount() {
        // A null items list counts as empty.
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // Valid indices run from 0 to count minus one; -1, and any index into an empty list, are
        // invalid.
        return (index >= 0) && (index < getCount());
    }

    public AudioItem getItem(int index) {
        // Returns null for an invalid index instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        position = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when position is -1.
        return (index != -1) && (index == position);
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    /**
     * The same playlist: the same id, whatever its items.
     */
    public boolean isSame(Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    public void shuffle() {
        // Shuffles a copy, so items keeps its order and indices into it stay valid.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    /**
     * The play order: the shuffled items in SHUFFLE mode, else the items.
     */
    private List<AudioItem> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Reshuffles when there is no shuffled list or the track count has changed; switching
            // to SEQUENTIAL keeps the old shuffle for the next SHUFFLE.
            if ((shuffledItems == null) || (shuffledItems.size() != getCount())) {
                shuffle();
            }
            return shuffledItems;
        }
        return items;
    }

    /**
     * Moves delta places through the play order, sets position to the matching index in items and
     * returns it, or returns -1 when the list is empty or an end is reached without wrap.
     */
    private int step(int delta, boolean wrap) {
        List<AudioItem> order = order();
        int count = order.size();
        if (count == 0) {
            return -1;
        }
        // indexOf finds the current track by equals, so with equal items the first match in the
        // order is taken.
        int orderIndex = isValidIndex(position) ? order.indexOf(items.get(position)) : -1;
        if (orderIndex == -1) {
            // With no current track, a step forward starts at the first item in the order and a
            // step back at the last.
            orderIndex = (delta > 0) ? 0 : count - 1;
        } else {
            orderIndex += delta;
            if ((orderIndex < 0) || (orderIndex >= count)) {
                if (!wrap) {
                    return -1;
                }
                // Wraps around; e.g. count 4: order index 3 plus 1 gives 4, and (4 + 4) % 4 = 0;
                // order index 0 minus 1 gives -1, and (-1 + 4) % 4 = 3.
                orderIndex = (orderIndex + count) % count;
            }
        }
        // Maps back to items, so position stays an index into items even in SHUFFLE mode.
        position = items.indexOf(order.get(orderIndex));
        return position;
    }

    /**
     * Moves to the track before the current one in the play order, wrapping at the start.
     */
    public int previous() {
        return step(-1, true);
    }

    /**
     * Moves to the next track in the play order. MANUAL wraps at the end; AUTOMATIC follows the
     * repeat mode: ONE_TRACK stays on the track, ALL_TRACKS wraps, OFF ends with -1.
     */
    public int next(AdvanceMode mode) {
        // ONE_TRACK keeps the track only when position is valid; otherwise step without wrap picks
        // the first track in the order.
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(position)) {
            return position;
        }
        // e.g. AUTOMATIC with OFF on the last track returns -1 and leaves position unchanged.
        return step(1, (mode == AdvanceMode.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS));
    }

    /**
     * Makes one AudioItem per file; titles, descriptions and types may be shorter than files, and
     * missing text becomes empty while a missing type passes null to fromName.
     */
    private static ArrayList<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                    (i < descriptions.length) ? descriptions[i] : "",
                    AudioItem.TrackType.fromName((i < types.length) ? types[i] : null)));
        }
        return tracks;
    }

    /**
     * Collects playlist fields and tracks; build copies the items list, so a later setTracks does
     * not change a playlist already built.
     */
    public static class Builder {
        public enum PlaylistSource { ASSETS }

        String id;
        PlaylistSource source;
        SourceType sourceType = SourceType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        String category;
        String groupName;
        String displayName;
        String extra;
        private ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = tracks(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // name is taken from displayName; folder, position and flags keep their defaults, so a
            // built playlist has no current track.
            playlist.name = displayName;
            playlist.source = source;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.category = category;
            playlist.groupName = groupName;
            playlist.displayName = displayName;
            playlist.extra = extra;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track resource arrays; a cancel stops it.
     */
    public static class PlaylistExpander {
        public enum State { STARTED, EXPANDING, EXPANDED, CANCELLED }

        /**
         * volatile so a cancel made from another thread is seen by populate.
         */
        volatile State state = State.STARTED;
        Builder.PlaylistSource source;
        String groupName;
        String displayName;
        String extra;
        private final String id;
        private final String category;

        public PlaylistExpander(String id, String category) {
            this.id = id;
            this.category = category;
        }

        public Builder populate(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.EXPANDING;
            Builder builder = new Builder(null);
            builder.id = id;
            builder.category = category;
            builder.source = source;
            builder.groupName = groupName;
            builder.displayName = displayName;
            builder.extra = extra;
            builder.setTracks(files, titles, descriptions, types);
            // A cancel during setTracks keeps CANCELLED instead of being overwritten with
            // EXPANDED; the builder is returned either way.
            if (state != State.CANCELLED) {
                state = State.EXPANDED;
            }
            return builder;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Only a cancel counts as finished; EXPANDED does not.
         */
        public boolean isFinished() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files.
     */
    public static class PlaylistLoader {
        public enum State { STARTED, LOADING, LOADED, FAILED, CANCELLED }

        /**
         * volatile so a cancel made from another thread is seen inside the item loop of load.
         */
        volatile State state = State.STARTED;
        /** The time the file was saved at, read back from it. */
        long loadedAt;
        /**
         * Set by load once every item has been read, or given to the constructor for save.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Stopped by a cancel; a completed or failed load is not finished.
         */
        public boolean isFinished() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            // Reads the whole file into memory first, then parses it.
            state = State.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                // A missing position gives -1, meaning no current track.
                loaded.position = json.optInt("position", -1);
                loaded.flags = json.optInt("flags");
                // An unknown mode name throws IllegalArgumentException, which is reported below as
                // an unreadable file.
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.category = json.optString("category", null);
                String source = json.optString("source", null);
                loaded.source = (source != null) ? Builder.PlaylistSource.valueOf(source) : null;
                loaded.groupName = json.optString("groupName", null);
                loaded.displayName = json.optString("displayName", null);
                loaded.extra = json.optString("extra", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                // items and each uri are required, and a missing one throws JSONException; the
                // other fields fall back to defaults.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel between items returns with playlist and loadedAt left unchanged.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
                            item.optString("description", null), AudioItem.TrackType.fromName(item.optString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
                // savedAt is required as well; it is read after the items, so a cancelled load
                // never reaches it.
                loadedAt = json.getLong("savedAt");
                playlist = loaded;
                // A cancel after the last item keeps CANCELLED even though playlist has been
                // replaced.
                if (state != State.CANCELLED) {
                    state = State.LOADED;
                }
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // load reads savedAt back into loadedAt.
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("position", playlist.position);
                json.put("flags", playlist.flags);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("category", playlist.category);
                // JSONObject.put with a null value removes the key, so load falls back to its
                // defaults for those fields.
                json.put("source", (playlist.source != null) ? playlist.source.name() : null);
                json.put("groupName", playlist.groupName);
                json.put("displayName", playlist.displayName);
                json.put("extra", playlist.extra);
                json.put("activityClassName", playlist.activityClassName);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    // Each item's type must be non-null, since name() is called on it.
                    item.put("type", audioItem.type.name());
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    items.put(item);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any existing file with this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                // A JSONException is wrapped so that save fails only with IOException.
                throw new IOException(e);
            }
        }
    }
}

/*
 * Keeps tracks in list order, plus a cursor (index, -1 for none) and, in SHUFFLE mode, an order
 * array that maps play positions to track indices. advance and previous turn the cursor into a
 * play position, step it, apply the repeat mode and map back to a track. Tracks enter only through
 * the nested classes: PlaylistBuilder fills a list from resource arrays, PlaylistExpander does so
 * in a cancellable loop, and PlaylistLoader reads or writes the list, its modes and its cursor as
 * JSON. The shuffle order is never saved, so a loaded shuffled list gets a fresh order on its
 * first move.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;
import android.content.res.Resources;
import android.os.FileUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor on the current one. Its id is the storage key
 * "folder/name"; asset tracks are read from that folder. In SHUFFLE mode the cursor moves along
 * a random play order, while the list keeps its own order.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats a track only when it completes; a MANUAL advance still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistOrigin { AUTOMATIC }

    /**
     * isSameAs and matches compare this field, so it alone decides identity, whatever the tracks.
     */
    public final String id;
    public String title;
    public String description;
    public String source;
    public String author;
    public String artwork;
    /**
     * Derived once from id in the constructor and never changed afterwards.
     */
    public final String folder;
    public String ownerName;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * No public method adds or removes tracks; only the nested builder, expander and loader fill
     * the list, so a valid index never goes stale.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * This is either -1 or a valid index when assigned: setCurrentIndex clears bad values, and
     * advance and previous only store indices taken from the play order.
     */
    private int index = -1;
    /**
     * order[p] is the track index played at position p, a permutation of 0..size-1; it is null
     * until the first shuffle.
     */
    private int[] order;

    Playlist(String id) {
        this.id = id;
        // The folder is the text before the first slash: "music/rock" gives "music", "a/b/c" gives
        // "a", and an id with no slash gives "".
        folder = id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
    }

    /** Whether the arrays make a list the playlist manager can expand: tracks, one type each. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        // Only the types and files arrays are compared; the title and description arrays are not
        // checked. Five types with five files pass, while zero types never do.
        int types = res.getStringArray(typesArrayId).length;
        return types > 0 && types == res.getStringArray(filesArrayId).length;
    }

    public static boolean isDebugEnabled() {
        // Android treats DEBUG as loggable for this tag only when the log.tag.Playlist system
        // property allows it.
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // All four arrays must be at least i+1 long; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i]));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        // -1 never counts as current.
        return i == index && isValidIndex(i);
    }

    public int getCurrentIndex() {
        return index;
    }

    public void setCurrentIndex(int i) {
        // An out-of-range value clears the cursor instead of throwing: 7 on a five-track list
        // gives -1.
        index = isValidIndex(i) ? i : -1;
    }

    public AudioItem getItem(int i) {
        // An out-of-range index gives null instead of an exception, which getCurrentItem relies on
        // when index is -1.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(index);
    }

    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    /** The index of this very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // This is a reference comparison: a separate AudioItem with the same uri gives -1,
            // while indexOfUri matches by value.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when a URI appears twice; each item's uri must be non-null.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same storage key. */
    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so lists with different tracks or cursors still count as the
        // same.
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order, on the same current track. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        // The cheap size and cursor checks run before the per-track loop; the shuffle order, the
        // modes and the titles are not compared here.
        if (list.size() != size() || list.index != index) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // This is an inside-out Fisher–Yates shuffle: each i lands at a random slot j ≤ i, and
        // that slot's old value moves to i. With three tracks, j = 0 at i = 1 gives [1, 0], then j
        // = 1 at i = 2 gives [1, 2, 0].
        order = new int[items.size()];
        Random random = new Random();
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two matching lists that were never
        // shuffled have the same order.
        return other == this || (other != null && matches(other) && Arrays.equals(order, other.order));
    }

    /** Takes the other list's play order; false when it has none for a list this long. */
    public boolean copyShuffleOrder(Playlist other) {
        // other must not be null. shuffleMode is left unchanged, so the copied order takes effect
        // only while this list is in SHUFFLE mode.
        if (other.order == null || other.order.length != items.size()) {
            return false;
        }
        order = other.order.clone();
        return true;
    }

    /** In SHUFFLE mode; a list that got the mode without a play order of its length gets one. */
    private boolean shuffled() {
        // A length mismatch, such as after more tracks were added, also triggers a new order, so
        // order[position] never falls outside the list; calling this can therefore replace the
        // order as a side effect.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /** The place of track i in the play order. */
    private int position(int i) {
        if (shuffled()) {
            // A linear search of the order: with order [1, 2, 0], track 0 sits at position 2.
            // Outside SHUFFLE mode, the position is the index itself.
            for (int p = 0; p < order.length; p++) {
                if (order[p] == i) {
                    return p;
                }
            }
        }
        return i;
    }

    private int trackAt(int position) {
        // position must lie in 0..size-1, which advance and previous ensure before calling.
        return shuffled() ? order[position] : position;
    }

    /**
     * Moves to the next track of the play order. A finished track repeats in ONE_TRACK mode; past
     * the last track the list starts over in ALL_TRACKS mode, and otherwise the cursor stays and
     * false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track with a valid cursor repeats in ONE_TRACK mode: true comes back
        // and the cursor stays, while a MANUAL move still steps on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index)) {
            return true;
        }
        // No cursor counts as position -1, so the first move lands on play position 0. A shuffled
        // example: order [1, 2, 0] with index 1 gives position 0, then next 1, and index becomes
        // order[1] = 2.
        int next = (isValidIndex(index) ? position(index) : -1) + 1;
        if (next >= items.size()) {
            // A sequential example: three tracks, index 2 and OFF give next 3, so false comes back
            // with index still 2; in ALL_TRACKS, next becomes 0 and index 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        index = trackAt(next);
        return true;
    }

    /** Moves to the previous track; before the first it wraps only in ALL_TRACKS mode. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Without a cursor, this lands on play position 0, the first track, rather than wrapping
        // to the end.
        int previous = isValidIndex(index) ? position(index) - 1 : 0;
        if (previous < 0) {
            // Stepping back from position 0 fails unless the mode is ALL_TRACKS, which wraps to
            // the last play position.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = items.size() - 1;
        }
        index = trackAt(previous);
        return true;
    }

    /** The screens' builder: the list's identity and modes, and its tracks from the arrays. */
    public static class PlaylistBuilder {
        /**
         * An empty id gives the built list an empty folder.
         */
        public String id = "";
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // The default owner is the fully qualified name of the given context's class.
            ownerName = context.getClass().getName();
        }

        public PlaylistBuilder withResources(Context context, int filesArrayId, int titlesArrayId,
                                             int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayId);
            String[] titles = res.getStringArray(titlesArrayId);
            String[] descriptions = res.getStringArray(descriptionsArrayId);
            String[] types = res.getStringArray(typesArrayId);
            // The files array sets the count, and each call appends, so calling twice with the
            // same arrays lists every track twice.
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // Each build makes a new Playlist with the cursor at -1 and no shuffle order yet.
            // addAll copies references, so builds from one builder share the same AudioItem
            // objects.
            Playlist playlist = new Playlist(id);
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /** The managers' expander: a list's tracks anew from the arrays, cancellable from another thread. */
    public static class PlaylistExpander {
        public String description;
        public String source;
        public String author;
        public String artwork;
        /**
         * This is the one Playlist this expander fills and build returns; every build call hands
         * back the same object.
         */
        private final Playlist playlist;
        /**
         * These flags are volatile because expand runs on one thread while cancel and the status
         * checks may come from another.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id);
            playlist.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // cancelled is checked before each track, so a cancel stops the loop and keeps the
            // tracks added so far; done is still set afterwards.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.items.add(track(files, titles, descriptions, types, i));
            }
            running = false;
            done = true;
            return this;
        }

        public Playlist build() {
            // Metadata fields are copied at build time, so values set after expand still reach the
            // playlist.
            playlist.description = description;
            playlist.source = source;
            playlist.author = author;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // This is true only before expand starts; after it returns, even when cancelled, both
            // running and pending are false.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Reads or writes a playlist as JSON in the app's private files, with its save time. */
    public static class PlaylistLoader {
        public enum CancelState { NONE, CANCELLED }

        private enum Phase { PENDING, RUNNING, DONE, FAILED }

        /**
         * Setting CANCELLED from another thread makes load stop reading tracks; it does not abort
         * the rest of the load.
         */
        public volatile CancelState state = CancelState.NONE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * The phase moves from PENDING to RUNNING when load or save starts, then to DONE, or to
         * FAILED when the body did not reach DONE.
         */
        private volatile Phase phase = Phase.PENDING;
        /**
         * This is set by the constructor for saving, and load replaces it only on success, so a
         * failed load keeps the previous value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return phase == Phase.FAILED;
        }

        public boolean isPending() {
            return phase == Phase.PENDING;
        }

        public boolean isRunning() {
            return phase == Phase.RUNNING;
        }

        /** The playlist read, null when none was. */
        public Playlist toPlaylist(Context context) {
            // Also returns the playlist passed to the constructor when nothing has been loaded.
            return playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a malformed one fails. */
        public void load(Context context, String fileName) throws IOException {
            phase = Phase.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is read into memory and decoded as UTF-8 before parsing, matching
                // what save writes.
                FileUtils.copy(in, bytes);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // id is required: a missing key throws JSONException.
                Playlist read = new Playlist(json.getString("id"));
                // optString with a null fallback gives null for an absent key. save omits null
                // fields, because put with a null value removes the key, so nulls survive the
                // round trip.
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.source = json.optString("source", null);
                read.author = json.optString("author", null);
                read.artwork = json.optString("artwork", null);
                read.ownerName = json.optString("ownerName", null);
                // An unknown enum name throws IllegalArgumentException from valueOf, which the
                // catch below turns into FAILED, like a JSON error.
                read.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops here with the tracks read so far; the load still completes and is
                // marked DONE with a shorter list.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    read.items.add(item);
                }
                // setCurrentIndex drops a saved cursor that no longer fits: index 4 with only
                // three tracks read after a cancel gives -1.
                read.setCurrentIndex(json.getInt("index"));
                // timestamp is read only after all the tracks, so a failure earlier leaves it at
                // its previous value.
                timestamp = json.getLong("timestamp");
                // playbackState is not stored, so a loaded list starts as Stopped.
                playlist = read;
                phase = Phase.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                phase = Phase.FAILED;
            } finally {
                if (phase == Phase.RUNNING) {
                    phase = Phase.FAILED;
                }
            }
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String fileName) throws IOException {
            // playlist must be set, either by the constructor or by an earlier load; otherwise
            // reading its items throws.
            phase = Phase.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name with this write.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // item.source must be non-null, since its name is what load passes back to
                    // AudioItem.Source.valueOf.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The save time is taken before writing, and load later reads back this same
                // value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("source", playlist.source)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("ownerName", playlist.ownerName).put("origin", playlist.origin.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("index", playlist.index).put("timestamp", timestamp).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                phase = Phase.DONE;
            } catch (JSONException e) {
                // Wrapping JSONException lets callers handle a single IOException type; phase is
                // still RUNNING here, so the finally block marks it FAILED.
                throw new IOException(e);
            } finally {
                if (phase == Phase.RUNNING) {
                    phase = Phase.FAILED;
                }
            }
        }
    }
}

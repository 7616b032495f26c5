/*
 * Keeps, for each source URI, a cache item holding a local path, an index, a completeness flag and
 * a state, in insertion order. Lookups never add entries and fall back to CacheItem.empty(), while
 * every setter creates the item on first use. The map is written to and read from a data stream in
 * one fixed layout, and that layout serves both the saved file and the parcel passed between
 * components.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map of source URI to cached file. Setting a status or a path adds an item for a URI not
 * held yet, and every status change is told to the listener. Files go under the app's cache
 * folder, which Android gives as java.io.tmpdir.
 */
public class AudioCacheMap implements CacheConnection, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private Listener listener;

    /**
     * Get-or-create: unlike getItem, it stores a fresh CacheItem under the key, so setters can
     * fill in the fields in any order.
     */
    private CacheItem item(String path) {
        CacheItem item = items.get(path);
        if (item == null) {
            item = new CacheItem();
            items.put(path, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String filePath) {
        CacheItem item = items.get(filePath);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // Always the same folder, rebuilt from the tmpdir property on each call; this method does
        // not create the folder.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemIndex(String path, int index) {
        item(path).index = index;
    }

    @Override
    public void setItemStatusAt(String path, int index, CacheItem.CacheState state) {
        setItemIndex(path, index);
        setStatus(path, state);
    }

    @Override
    public void setStatus(String path, CacheItem.CacheState status) {
        item(path).state = status;
        // Only status changes reach the listener; changes to index, path and completeness are
        // silent.
        if (listener != null) {
            listener.onStatusChanged(path, status);
        }
    }

    @Override
    public void setPath(String path, String localPath) {
        item(path).path = localPath;
    }

    @Override
    public void setComplete(String path, boolean complete) {
        item(path).complete = complete;
    }

    @Override
    public boolean contains(String path) {
        // True as soon as any setter has touched the URI, even before its file is complete.
        return items.containsKey(path);
    }

    @Override
    public boolean isCached(String path) {
        return getItem(path).complete;
    }

    @Override
    public CacheItem.CacheState getStatus(String filePath) {
        return getItem(filePath).state;
    }

    @Override
    public String getFilePath(String filePath) {
        return getItem(filePath).path;
    }

    @Override
    public String getTempPath(String filePath) {
        // Names the in-progress file beside the final one: a stored path of cache/audio/1a2b.mp3
        // gives cache/audio/1a2b.mp3.part.
        return getFilePath(filePath) + ".part";
    }

    /** A file in the cache folder named for the URI, with the URI's file extension. */
    @Override
    public String createFilePath(String filePath) {
        // Example: for a URI ending in /music/song.mp3 the name is song.mp3 and the extension
        // .mp3, giving the URI hash in hex plus .mp3. A last segment with no dot gives no
        // extension. toHexString prints the hash as unsigned, so a negative hash still gives only
        // hex digits.
        String name = filePath.substring(filePath.lastIndexOf('/') + 1);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        return new File(getCachePath(), Integer.toHexString(filePath.hashCode()) + extension).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        // Layout: an entry count, then for each entry the key, path, index, complete flag and
        // state name. read must take the fields back in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeInt(entry.getValue().index);
            out.writeBoolean(entry.getValue().complete);
            out.writeUTF(entry.getValue().state.name());
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries and gives an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.index = in.readInt();
            item.complete = in.readBoolean();
            // valueOf throws IllegalArgumentException for an unknown name, which the loader
            // catches as an error.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcelled in the same form as the file the saver writes. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail on write, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
        // The whole map goes as one byte array, so createFromParcel can read it back in one piece.
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

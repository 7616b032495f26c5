/*
 * Describes one playlist track by its URI, its source kind and its text fields, and answers which
 * playback paths apply to it. Two items count as the same track when source and URI match,
 * whatever their titles. It is parcelled field by field, so it can travel in intents such as the
 * service's broadcasts.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it comes from and what is known of it.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, named by the playlist's track-type strings. */
    public enum Source {
        ASSET, REMOTE, STREAM;

        /** A live stream: it has no length and cannot be downloaded. */
        public boolean isLive() {
            return this == STREAM;
        }

        static Source fromType(String type) {
            // Trims and upper-cases the type, so " remote " gives REMOTE; any other text makes
            // valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Shared by every caller of empty(): an asset with empty URI, title and description.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Played over the network, so its address is worth sharing. */
    public boolean isStreaming() {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // Titles and tags are ignored, so the same file listed twice under different names still
        // matches.
        return other != null && source == other.source && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The source is sent by name and the creator rebuilds it with valueOf; the read order
        // there must mirror this write order exactly.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Holds the counts a stream's status page reports plus the song title. StreamMetadataTask fills
 * the public counts after building an instance, and failed reads return the shared empty value
 * instead.
 */
package com.VelvoRo.DiscoDangdutOffline;

/**
 * A live stream's station info, as its Shoutcast status page gives it.
 */
public class ShoutcastInfo {
    /**
     * All counts zero and an empty title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Fixed at construction; callers pass "" rather than null when no title was read.
     */
    private final String streamName;

    ShoutcastInfo(String streamName) {
        this.streamName = streamName;
    }

    /** The one info with nothing known, compared by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** What the stream is playing now; never null. */
    public String getStreamName() {
        return streamName;
    }
}

package com.lorviDor;

/**
 * One status line of a live stream's host (the SHOUTcast v1 /7.html page): listener counts,
 * whether the stream is up, its bitrate and the song now playing.
 */
public final class DownloadResult {

    /**
     * Zero counts, offline status and an empty title; a real status line with these same values is
     * still a different object.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Nonzero when the stream is online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Private behind a getter; only the constructor sets it, and no shown caller passes null.
     */
    private final String songTitle;

    /** Takes the fields in the order the status line gives them. */
    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no data" result; callers compare against it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now playing, never null ("" when the host gives none). */
    public String getSongTitle() {
        return songTitle;
    }
}

package com.oblaro.inc.lagu.natal.popular;

/**
 * A live stream's status as its Shoutcast status page reports it. {@link #empty()} stands for no
 * status and is compared by identity.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is on the air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    DownloadResult(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
            int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song on the air, or "". */
    public String getSongTitle() {
        return songTitle;
    }
}

package com.meldetec.acc;

/**
 * What the track-info dialog shows beyond a track's own title and description: a live stream's
 * status (read by HtmlFetchTask) or a file's tags (read by AssetInfoTask and CoverArtTask).
 */
final class TrackInfo {
    /** Callers compare with == to tell "nothing found" from a result, so there is only one. */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Non-zero while the stream is on air. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s, as the status page gives it. */
    int bitrate;
    /** What the stream plays now; never null, "" when the page names nothing. */
    String streamTitle = "";

    /** Tags of a file; null when the file has no such tag. */
    String artist;
    String album;
    String year;

    static TrackInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}

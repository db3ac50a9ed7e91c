package com.meldetec.acc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, because the screens keep it in their state bundle and hand
 * it to other services as an intent extra.
 */
public class AudioItem implements Parcelable {

    /**
     * The value of the track-type arrays ("asset", "file", "stream"), parsed by name.
     */
    public enum TrackType {
        /** A file under src/main/assets, opened through the playlist's folder. */
        ASSET,
        /** A remote file that may be downloaded into the cache. */
        FILE,
        /** A live stream: it has no end, so it is never downloaded. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /**
     * Shared and never changed, so callers may compare against it but must not modify it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * True when the url can be shown or shared as a web link; an asset name cannot.
     */
    public boolean hasLink() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * The url identifies the track: the same file under another title is the same track.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && (url == null ? other.url == null : url.equals(other.url));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, url, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

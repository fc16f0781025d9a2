package com.oblaro.inc.lagu.natal.popular;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and Intents, so every field is parcelled.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names are the values of the screens' track type arrays. */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote file, which can be downloaded. */
        FILE,
        /** A live stream. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, Type.FILE, "", "", "", "", "");

    /** The address: the asset's name in the playlist folder, or the remote file's or stream's URL. */
    public final String uri;
    public final Type type;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(String uri, Type type, String title, String description, String artist, String album, String year) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file that is not a live stream, so it can be stored in the download cache. */
    public boolean isDownloadable() {
        return type == Type.FILE && hasWebUrl();
    }

    /** True when the address is a web URL, which is then worth sharing. */
    public boolean hasWebUrl() {
        return !isAsset() && (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: the same kind and address. The empty item matches nothing. */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (this != EMPTY) && (other != EMPTY) && (type == other.type)
                && (uri != null) && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

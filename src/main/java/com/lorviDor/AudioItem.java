package com.lorviDor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is played from, what it is called and what kind it is.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, parsed from its entry in a track types array. */
    public enum Source {
        /** Bundled under the playlist's folder in the assets. */
        ASSET,
        /** A remote file that can be downloaded. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A remote XSPF playlist, expanded into its tracks. */
        PLAYLIST;

        /** Parses a track type, e.g. "asset" or "stream". */
        public static Source parse(String type) {
            // Locale.ROOT keeps the result independent of the device locale. A Turkish locale
            // would turn the i in "file" or "playlist" into İ, which valueOf rejects. An unknown
            // type throws IllegalArgumentException.
            return valueOf(type.toUpperCase(Locale.ROOT));
        }

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * A shared instance with every field null. Its fields are public, so a change to them reaches
     * every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The asset's name in the playlist folder, or the remote file's or stream's URL. */
    public String url;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both items are null or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; null and an item do not.
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    /** Whether the other item is the same track: same url, title and kind. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are ignored. TextUtils.equals treats two nulls as
        // equal.
        return (other != null) && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title)
                && (source == other.source);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Whether the item can be downloaded into the cache. */
    public boolean isCacheable() {
        return source == Source.FILE;
    }

    /** Whether the url is worth showing and sharing: the item is remote. */
    public boolean showsUrl() {
        // A null source counts as not remote.
        return (source != null) && (source != Source.ASSET);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written by constant name, null kept as null, so createFromParcel can map it back with
        // valueOf.
        out.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The arguments are read in the constructor's order: url, title, description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            item.source = (source == null) ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.garrotro.bonjovi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is (type), and what is known of it.
 */
public class AudioItem implements Parcelable {

    /** A track's type, as a playlist's track types array names it. */
    public enum Type {
        /** A file bundled in the assets folder of its playlist. */
        ASSET,
        /** A remote file, which can be cached. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** A podcast feed, which expands into remote tracks. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track types array entry names ("asset", "remote", "stream" or "feed"). */
        static Type parse(String name) {
            return name == null || name.trim().isEmpty() ? ASSET : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe isSameAs. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file or a live stream: an address on the network. */
    public boolean isCacheable() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** Sharing this track shares its address too: a live stream is listened to there. */
    public boolean showsUri() {
        return type == Type.STREAM;
    }

    /** The same track: the same address and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {uri, title, description, type.name(), artist, album, year});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            String[] values = source.createStringArray();
            AudioItem item = new AudioItem(values[0], values[1], values[2], Type.valueOf(values[3]));
            item.artist = values[4];
            item.album = values[5];
            item.year = values[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.belvelix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is also the key of its cached copy.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as the track_types arrays name it. */
    public enum Type {
        /** A live stream: never downloaded. */
        STREAM,
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A remote file that may be cached. */
        REMOTE,
        /** A remote .pls or .m3u file, replaced by the streams it lists when the playlist is expanded. */
        PLAYLIST;

        static Type from(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.STREAM);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** An asset's uri means nothing outside the app, so only other uris go into share text. */
    public boolean hasShareableUri() {
        return type != Type.ASSET && uri != null && uri.length() > 0;
    }

    /** The same track as the other item. */
    public boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            String uri = source.readString();
            String title = source.readString();
            String artist = source.readString();
            String album = source.readString();
            String year = source.readString();
            AudioItem item = new AudioItem(uri, title, source.readString(), Type.valueOf(source.readString()));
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

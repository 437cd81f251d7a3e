/*
 * Parcelable track with a uri, display strings and a type that tells a file from a live stream.
 * The uri decides where the track comes from: http, https and rtsp schemes are remote, a leading
 * slash marks a file path, and anything else is an asset. equals compares every field, while
 * hashCode and same look only at the trimmed uri. writeToParcel and CREATOR have to keep the same
 * field order.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "live_stream" marks a live stream; any other name is a file.
         */
        static TrackType fromName(String name) {
            // Case is ignored, so "LIVE_STREAM" matches; null and any other name give FILE.
            return "live_stream".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
        }
    }

    /**
     * Shared instance returned by empty(); its fields are public, so any change to it is seen by
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type = TrackType.FILE;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    private static boolean hasScheme(String uri, String... schemes) {
        if (uri == null) {
            return false;
        }
        // Trimming and lower-casing let " HTTP" followed by "://" count as http; a scheme without
        // the two slashes never matches.
        String lower = uri.trim().toLowerCase(Locale.US);
        for (String scheme : schemes) {
            if (lower.startsWith(scheme + "://")) {
                return true;
            }
        }
        return false;
    }

    public boolean isRemote() {
        return hasScheme(uri, "http", "https", "rtsp");
    }

    /**
     * rtsp is remote but not a link; only http and https are links.
     */
    public boolean hasLink() {
        return hasScheme(uri, "http", "https");
    }

    /**
     * Neither remote nor an absolute file path.
     */
    public boolean isAsset() {
        // Example: "sounds/a.mp3" is an asset and "/music/a.mp3" is not. No trim is done here, so
        // a uri with a space before its slash counts as an asset.
        return !isRemote() && (uri != null) && !uri.startsWith("/");
    }

    static String normalizeUri(String uri) {
        // Null becomes "", so a null uri and an empty one count as the same track.
        return (uri == null) ? "" : uri.trim();
    }

    /**
     * Both null, or one normalized uri.
     */
    static boolean same(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            // True only when both are null.
            return a == b;
        }
        return normalizeUri(a.uri).equals(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field counts here. Two items with the same uri and different titles therefore
        // share a hash but are not equal.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Based on the trimmed uri, so equal items always hash alike, and uris that differ only by
        // surrounding spaces share a hash as well.
        return normalizeUri(uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match createFromParcel: uri, title, description, type name, then artist,
        // album, year. type must be non-null, because its name is read back with valueOf.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the first three reads fill uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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

package com.solvalix.com;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (url), what it is called and where it comes from.
 */
public class AudioItem implements Parcelable
{
    /** Where a track comes from; chosen by the track-type strings of the resources. */
    public enum Source
    {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive()
        {
            return this == LIVE;
        }

        // "asset", "remote", "live", "playlist" (any case); anything else is a remote file.
        public static Source fromType(String type)
        {
            // Null or unknown types give REMOTE; case and surrounding spaces are ignored, e.g. "
            // Live " gives LIVE and "stream" gives REMOTE.
            if (type != null)
            {
                String t = type.trim();
                for (Source s : values())
                {
                    if (s.name().equalsIgnoreCase(t))
                        return s;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /**
     * Stays REMOTE when the constructor is given a null source.
     */
    public Source source = Source.REMOTE;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        if (source != null)
            this.source = source;
    }

    /**
     * Fields are read in the order writeToParcel writes them; changing one order without the other
     * shifts every later field.
     */
    protected AudioItem(Parcel in)
    {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // A null or unknown name comes back as REMOTE.
        source = Source.fromType(in.readString());
    }

    // A remote file can be downloaded to the cache; assets and live streams cannot.
    public boolean isDownloadable()
    {
        return source == Source.REMOTE;
    }

    // Items that are not bundled share their URL (e.g. in the share text).
    public boolean showsUrl()
    {
        return source != Source.ASSET;
    }

    // A bundled asset, opened with getAssets().openFd().
    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;

        AudioItem other = (AudioItem) o;
        // Only url, title and source count; description, album, artist and year are ignored, as in
        // hashCode.
        return same(url, other.url) && same(title, other.title) && source == other.source;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal items hash alike.
        int h = url != null ? url.hashCode() : 0;
        h = 31 * h + (title != null ? title.hashCode() : 0);
        h = 31 * h + (source != null ? source.hashCode() : 0);
        return h;
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    // The shared empty item; do not modify it.
    public static AudioItem empty()
    {
        return EMPTY;
    }

    // The last path segment of a URL or path (query and fragment dropped), "" for null.
    public static String fileName(String url)
    {
        if (url == null)
            return "";

        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0)
            path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0)
            path = path.substring(0, cut);

        return path.substring(path.lastIndexOf('/') + 1);
    }

    // Both items exist and have the same URL, ignoring case.
    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Unlike equals this ignores title, source and case; a null url on either side never
        // matches.
        return a != null && b != null && a.url != null && a.url.equalsIgnoreCase(b.url);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // A null source is written as null and read back as REMOTE.
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}

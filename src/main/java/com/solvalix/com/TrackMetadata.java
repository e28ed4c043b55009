package com.solvalix.com;

/**
 * The status of a Shoutcast stream as its server's /7.html reports it:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE.
 */
public class TrackMetadata
{
    // Shared "no metadata" instance; the activity compares against it by identity.
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle;

    /**
     * Always the same instance, so == works. Its fields are public, so writing one changes every
     * holder of empty().
     */
    public static TrackMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Parses the body of /7.html. Tags are stripped and the first non-blank line is split on
     * commas into at most 7 parts, so a comma inside the song title stays in it. Missing or
     * non-numeric fields count as 0, a missing title as "". Returns null when there is no line.
     */
    public static TrackMetadata parse(String body)
    {
        if (body == null)
            return null;

        String line = null;
        // Tags are stripped first, so a body on one line with markup around the numbers still
        // yields its line. Lines may end in \n, \r\n or \r.
        for (String s : body.replaceAll("<[^>]*>", "").split("\\r?\\n|\\r"))
        {
            if (s.trim().length() > 0)
            {
                line = s.trim();
                break;
            }
        }

        if (line == null)
            return null;

        // For example, "12,1,40,100,30,128,Artist - Song, Live" gives current 12, status 1, peak
        // 40, max 100, unique 30, bitrate 128 and the title "Artist - Song, Live".
        String[] parts = line.split(",", 7);

        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = number(parts, 0);
        metadata.status = number(parts, 1);
        metadata.peakListeners = number(parts, 2);
        metadata.maxListeners = number(parts, 3);
        metadata.uniqueListeners = number(parts, 4);
        metadata.bitrate = number(parts, 5);
        metadata.songTitle = parts.length > 6 ? parts[6].trim() : "";
        return metadata;
    }

    // The integer at index, or 0 when it is missing or not a number.
    private static int number(String[] parts, int index)
    {
        if (index >= parts.length)
            return 0;

        try
        {
            // Trimming allows spaces around a number. A value past int range also throws and gives
            // 0.
            return Integer.parseInt(parts[index].trim());
        }
        catch (NumberFormatException ex)
        {
            return 0;
        }
    }
}

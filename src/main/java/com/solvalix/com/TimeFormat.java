package com.solvalix.com;

// Formats a time in milliseconds as m:ss.
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    public static String format(int ms)
    {
        if (ms < 0)
            ms = 0;
        int seconds = ms / 1000;
        // Minutes do not wrap: 3,725,000 ms is 3725 s and shows as "62:05".
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

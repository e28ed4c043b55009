package com.solvalix.com;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track through its URL. When they cannot be read the listener
 * gets nulls.
 */
public class UrlMetadataTask extends TrackInfoLoader<String>
{
    public UrlMetadataTask(TagListener listener)
    {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url)
    {
        // The overload with a headers map reads a network URL, while the one-argument form takes a
        // local path. The empty map adds no headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}

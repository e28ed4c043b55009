package com.solvalix.com;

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
    protected Object doInBackground(String... urls)
    {
        final String url = urls.length > 0 ? urls[0] : null;
        if (url == null)
            return null;

        return readTags(retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
    }
}

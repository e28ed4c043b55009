package com.solvalix.com;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track through its AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor>
{
    public AssetMetadataTask(TagListener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params)
    {
        final AssetFileDescriptor afd = params.length > 0 ? params[0] : null;
        if (afd == null)
            return null;

        try
        {
            return readTags(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        }
        finally
        {
            try
            {
                afd.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}

package com.solvalix.com;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
        AssetFileDescriptor afd = params.length > 0 ? params[0] : null;
        if (afd == null)
            return null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            release(retriever);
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

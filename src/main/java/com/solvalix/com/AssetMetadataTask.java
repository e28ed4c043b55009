package com.solvalix.com;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track through its AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor>
{
    /**
     * The listener goes to TrackInfoLoader unchanged.
     */
    public AssetMetadataTask(TagListener listener)
    {
        super(listener);
    }

    // The retriever has read the descriptor when setDataSource returns, so it is closed here.
    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd)
    {
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally
        {
            // The descriptor is closed even when setDataSource throws; a failing close is only
            // logged, so an exception from setDataSource still reaches the caller.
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

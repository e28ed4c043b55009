package com.solvalix.com;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info tasks. The tag tasks (AssetMetadataTask, UrlMetadataTask) return the
 * tags as String[] { title, album, artist, year } and hand them to their TagListener here;
 * ShoutcastMetadataTask returns a TrackMetadata and delivers it itself.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Object>
{
    public interface TagListener
    {
        void onTagsRead(String title, String album, String artist, String year);
    }

    private final TagListener tagListener;

    protected TrackInfoLoader(TagListener listener)
    {
        tagListener = listener;
    }

    // The tag tasks give the retriever the task's parameter as its data source.
    protected void setDataSource(MediaMetadataRetriever retriever, P source)
    {
    }

    // Reads title, album, artist and year of the first parameter; null when they cannot be read.
    @Override
    protected Object doInBackground(P... params)
    {
        // With no parameter, or a null one, no retriever is made, and onPostExecute then passes
        // four nulls.
        P source = params.length > 0 ? params[0] : null;
        if (source == null)
            return null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Does nothing unless a subclass overrides it. A RuntimeException here or during
            // extraction is caught and gives null.
            setDataSource(retriever, source);
            // Title, album, artist, year is the order onPostExecute passes to onTagsRead, so
            // reordering swaps tags.
            return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                // Failures of release are only logged, so they never replace the tags already
                // returned.
                retriever.release();
            }
            catch (IOException | RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    // A null result (the tags could not be read) gives the listener nulls.
    @Override
    protected void onPostExecute(Object result)
    {
        if (isCancelled() || tagListener == null)
            return;

        // Any result that is not a String[] becomes new String[4], which is four nulls.
        String[] tags = result instanceof String[] ? (String[]) result : new String[4];
        tagListener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
    }
}

package com.solvalix.com;

/**
 * Holds the listener type that a stream's status fetch reports to.
 */
final class PlaylistFetcher
{
    interface PlaylistListener
    {
        /**
         * A fetch reports either the loaded metadata or the failing url with its code.
         */
        void onPlaylistLoaded(TrackMetadata metadata);

        void onLoadError(String url, int code);
    }
}

package com.solvalix.com;

/**
 * Handles the playlist fetch for one item: on success it shows track info, and on some errors it
 * records the failing URL.
 */
final class Audio540448$16
	implements PlaylistFetcher.PlaylistListener
{
	final Audio540448 owner;
	final AudioItem item;

	Audio540448$16(Audio540448 icecastdroid, AudioItem audioitem)
	{
		this.owner = icecastdroid;
		this.item = audioitem;
	}

	@Override
	public final void onPlaylistLoaded(TrackMetadata playlistdata)
	{
		Audio540448.showTrackInfo(this.owner, item, playlistdata);
	}

	@Override
	public final void onLoadError(String s, int i)
	{
		// Only error codes -3 and -1 record the URL in lastFailedUrl; all other codes are ignored.
		if (i != -3 && i != -1)
		{
			return;
		} else
		{
			owner.lastFailedUrl = s;
			return;
		}
	}
}

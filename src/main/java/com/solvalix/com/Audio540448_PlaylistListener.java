/*
 * Forwards a loaded playlist's metadata for one AudioItem to the owner's track info display; on a
 * load error it records the URL on the owner.
 */
package com.solvalix.com;

final class Audio540448_PlaylistListener
	implements PlaylistFetcher.PlaylistListener
{
	final Audio540448 owner;
	final AudioItem item;

	Audio540448_PlaylistListener(Audio540448 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onPlaylistLoaded(TrackMetadata metadata)
	{
		Audio540448.showTrackInfo(this.owner, item, metadata);
	}

	@Override
	public final void onLoadError(String url, int code)
	{
		// Only codes -3 and -1 set lastFailedUrl; any other code leaves it unchanged.
		if (code != -3 && code != -1)
		{
			return;
		} else
		{
			owner.lastFailedUrl = url;
			return;
		}
	}
}

/*
 * When track info for an AudioItem arrives, closes dialog 3, fills the owner's track fields from
 * the item and the TrackInfo, refreshes the owner's views and shows dialog 2.
 */
package com.solvalix.com;

final class Audio540448_InfoCallback
	implements InfoCallback
{
	final Audio540448 owner;
	final AudioItem item;

	Audio540448_InfoCallback(Audio540448 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReady(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio540448.clearTrackInfo(owner);
		owner.trackTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio540448.refreshTrackViews(owner);
		owner.showingTrackInfo = true;
		Audio540448.prepareTrackDialog(owner);
		owner.showDialog(2);
	}
}

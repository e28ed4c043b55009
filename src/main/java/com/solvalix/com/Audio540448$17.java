package com.solvalix.com;

final class Audio540448$17
	implements InfoCallback
{
	final Audio540448 owner;
	final AudioItem item;

	Audio540448$17(Audio540448 icecastdroid, AudioItem audioitem)
	{
		this.owner = icecastdroid;
		this.item = audioitem;
	}

	@Override
	public final void onInfoReady(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. When no track info comes back, artist,
		// album and year are set to empty strings rather than left as they were.
		owner.removeDialog(3);
		Audio540448.clearTrackInfo(owner);
		owner.trackTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio540448.refreshTrackViews(owner);
		// showingTrackInfo is set before prepareTrackDialog and showDialog(2), so those calls see
		// it as true.
		owner.showingTrackInfo = true;
		Audio540448.prepareTrackDialog(owner);
		owner.showDialog(2);
	}
}

/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast, after closing dialog 3; here prepareTrackDialog runs before the fields are filled.
 */
package com.solvalix.com;

final class Audio540448_ShowItemInfo
	implements Runnable
{
	final Audio540448 owner;
	final AudioItem item;

	Audio540448_ShowItemInfo(Audio540448 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio540448.clearTrackInfo(owner);
		Audio540448.prepareTrackDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio540448.refreshTrackViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

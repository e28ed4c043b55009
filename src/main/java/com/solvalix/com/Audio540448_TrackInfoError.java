/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.solvalix.com;

import android.widget.Toast;

final class Audio540448_TrackInfoError
	implements Runnable
{
	final Audio540448 owner;

	Audio540448_TrackInfoError(Audio540448 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

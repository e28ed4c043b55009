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
		// Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}

/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.lorviDor;

import android.widget.Toast;

final class Audio602408_TrackInfoFailure implements Runnable {
	final Audio602408 outer;

	Audio602408_TrackInfoFailure(Audio602408 activity) {
		super();
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

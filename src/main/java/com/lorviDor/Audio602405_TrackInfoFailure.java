/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package com.lorviDor;

import android.widget.Toast;

final class Audio602405_TrackInfoFailure implements Runnable {
	Audio602405_TrackInfoFailure(Audio602405 audio) {
		this.audio = audio;
	}

	final Audio602405 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}

package com.lorviDor;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class Audio600731_TrackInfoFailure implements Runnable {

    final Audio600731 audio;

    Audio600731_TrackInfoFailure(Audio600731 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
    	// Removed before the toast so the progress dialog does not stay up after the failure.
    	audio.removeDialog(Audio600731.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

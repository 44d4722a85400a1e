/*
 * Runnable that swaps the track-info progress dialog for the track-info dialog using only the
 * AudioItem. The title and description come from the item, and artist, album, year and shoutcast
 * are set to empty strings before the views are updated and the dialog is shown.
 */
package com.lorviDor;

final class Audio600731_PlainTrackInfo implements Runnable {

    final Audio600731 audio;

    final AudioItem item;

    Audio600731_PlainTrackInfo(Audio600731 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void run() {
		audio.removeDialog(Audio600731.DIALOG_GETTING_TRACK_INFO);
	    audio.clearTrackInfo(); 
	    audio.refreshTrackInfo(); 
	    audio.trackTitle = this.item.title;
	    audio.trackArtist = "";
	    audio.trackAlbum = "";
	    audio.trackYear = "";
	    audio.trackShoutcast = "";
	    audio.trackDescription = this.item.description;
	    audio.updateTrackInfoViews(); 
	    audio.showingTrackInfo = true;
	    audio.showDialog(Audio600731.DIALOG_TRACK_INFO);
	}
}

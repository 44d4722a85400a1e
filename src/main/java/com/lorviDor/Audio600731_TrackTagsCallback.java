package com.lorviDor;

/**
 * Fills the track info fields from a loaded playlist entry and opens the info dialog.
 */
final class Audio600731_TrackTagsCallback implements LoadCallback {

    final Audio600731 audio;

    final AudioItem item;

    Audio600731_TrackTagsCallback(Audio600731 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onLoaded(PlaylistInfo result) {
		// The progress dialog is removed before the info dialog is shown, so the two never show together.
		this.audio.removeDialog(Audio600731.DIALOG_GETTING_TRACK_INFO);
	    audio.clearTrackInfo(); 
	    // Title and description always come from the item, never from the tags.
	    this.audio.trackTitle = this.item.title;
	    // A null result still shows the dialog, with empty artist, album and year rather than
	    // stale values.
	    if(result != null) {
	        this.audio.trackArtist = result.artist;
	        this.audio.trackAlbum = result.album;
	        this.audio.trackYear = result.year;
	    } else {
	        this.audio.trackArtist = "";
	        this.audio.trackAlbum = "";
	        this.audio.trackYear = "";
	    }
	    // Cleared on both paths; only artist, album and year come from the result.
	    this.audio.trackShoutcast = "";
	    this.audio.trackDescription = this.item.description;
	    // The fields are all set before showingTrackInfo and showDialog, so the dialog sees the
	    // new values.
	    audio.updateTrackInfoViews(); 
	    this.audio.showingTrackInfo = true;
	    // Runs after showingTrackInfo is true, unlike the plain fallback, where it runs before.
	    audio.refreshTrackInfo(); 
	    this.audio.showDialog(Audio600731.DIALOG_TRACK_INFO);
	}
}

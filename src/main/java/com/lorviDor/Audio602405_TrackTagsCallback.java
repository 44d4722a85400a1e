/*
 * Fills the screen's info fields from loaded tags, using empty artist, album and year when the
 * result is null, then updates the views, refreshes and shows dialog 2 in place of dialog 3.
 */
package com.lorviDor;

final class Audio602405_TrackTagsCallback implements LoadCallback {
	Audio602405_TrackTagsCallback(Audio602405 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio602405 audio;
	final AudioItem item;

	@Override
	public final void onLoaded(PlaylistInfo result) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.infoTitle = item.title;
		if(result != null) {
			audio.infoArtist = result.artist;
			audio.infoAlbum = result.album;
			audio.infoYear = result.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		// Shoutcast and description never come from the tags.
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfo();
		audio.showDialog(2);
	}
}

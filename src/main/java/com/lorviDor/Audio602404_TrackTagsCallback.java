/*
 * Fills the screen's track-info fields from loaded tags, using empty artist, album and year when
 * the result is null, then updates the views, refreshes and shows dialog 2 in place of dialog 3.
 */
package com.lorviDor;

final class Audio602404_TrackTagsCallback implements LoadCallback {
	Audio602404_TrackTagsCallback(Audio602404 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio602404 audio;
	final AudioItem item;

	@Override
	public final void onLoaded(PlaylistInfo result) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if(result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast and description never come from the tags.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfo();
		audio.showDialog(2);
	}
}

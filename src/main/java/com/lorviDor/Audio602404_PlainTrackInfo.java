/*
 * Runnable that shows track info for an item without tags: it removes dialog 3, clears and
 * refreshes the info, sets only title and description, blanks artist, album, year and Shoutcast,
 * then shows dialog 2.
 */
package com.lorviDor;

final class Audio602404_PlainTrackInfo implements Runnable {
	Audio602404_PlainTrackInfo(Audio602404 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio602404 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

/*
 * Runnable for an item without tags: removes dialog 3, clears and refreshes the info, sets only
 * title and description, blanks the other fields and shows dialog 2.
 */
package com.lorviDor;

final class Audio602405_PlainTrackInfo implements Runnable {
	Audio602405_PlainTrackInfo(Audio602405 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio602405 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfo();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

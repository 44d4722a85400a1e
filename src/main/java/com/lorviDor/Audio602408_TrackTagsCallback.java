/*
 * Load callback that fills the activity's track-info fields with the item's title and description
 * plus the artist, album and year of the loaded info, then refreshes the views and replaces dialog
 * 3 with dialog 2.
 */
package com.lorviDor;

final class Audio602408_TrackTagsCallback implements LoadCallback {
	final Audio602408 outer;
	final AudioItem item;

	Audio602408_TrackTagsCallback(Audio602408 activity, AudioItem item) {
		super();
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(PlaylistInfo playlistInfo) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.trackTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year as empty strings
		// rather than nulls.
		if(playlistInfo != null) {
			this.outer.trackArtist = playlistInfo.artist;
			this.outer.trackAlbum = playlistInfo.album;
			this.outer.trackYear = playlistInfo.year;
		}
		else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		// Here refreshTrackInfo runs after the fields are set, whereas the plain-track runnable
		// calls it before.
		this.outer.refreshTrackInfo();
		this.outer.showDialog(2);
	}
}

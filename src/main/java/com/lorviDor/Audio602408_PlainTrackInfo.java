/*
 * Runnable that fills the activity's track-info fields from the item alone, using its title and
 * description and blanking artist, album, year and shoutcast text, then refreshes the views and
 * replaces dialog 3 with dialog 2.
 */
package com.lorviDor;

final class Audio602408_PlainTrackInfo implements Runnable {
	final Audio602408 outer;
	final AudioItem item;

	Audio602408_PlainTrackInfo(Audio602408 activity, AudioItem item) {
		super();
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Clear and refresh run before the new fields are set; updateTrackInfoViews afterwards
		// pushes the item's values to the views.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.refreshTrackInfo();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}

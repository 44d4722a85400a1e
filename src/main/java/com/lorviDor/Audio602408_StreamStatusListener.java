/*
 * Download listener for a track-info fetch: a successful download hands the result and the item to
 * the activity's showTrackInfo, and a bad-status or no-body error stores the failing URL on the
 * activity.
 */
package com.lorviDor;

final class Audio602408_StreamStatusListener implements HtmlFetchTask.DownloadListener {
	final Audio602408 outer;
	final AudioItem item;

	Audio602408_StreamStatusListener(Audio602408 activity, AudioItem item) {
		super();
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Any other error code leaves lastBadStatusUrl unchanged.
		if ((code == HtmlFetchTask.ERROR_BAD_STATUS) || (code == HtmlFetchTask.ERROR_NO_BODY)) {
			this.outer.lastBadStatusUrl = url;
		}
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}
}

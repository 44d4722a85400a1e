/*
 * Passes a finished download for its item to the screen's track-info display; on a bad-status or
 * empty-body error it records the failing URL in lastBadStatusUrl, and it ignores other error
 * codes.
 */
package com.lorviDor;

final class Audio602404_StreamStatusListener implements HtmlFetchTask.DownloadListener {
	Audio602404_StreamStatusListener(Audio602404 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio602404 audio;
	final AudioItem item;

	@Override
	public final void onDownloaded(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		if(code == HtmlFetchTask.ERROR_BAD_STATUS
		|| code == HtmlFetchTask.ERROR_NO_BODY) {
			audio.lastBadStatusUrl = url;
		}
	}
}

package com.lorviDor;

final class Audio602405_StreamStatusListener implements HtmlFetchTask.DownloadListener {
	Audio602405_StreamStatusListener(Audio602405 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio602405 audio;
	final AudioItem item;

	@Override
	public final void onDownloaded(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only the -3 and -1 codes keep the page; every other error code is ignored.
		if(code == -3
		|| code == -1) {
			audio.lastBadHtml = html;
		}
	}
}

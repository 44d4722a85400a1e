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
	public final void onError(String html, int code) {
		// Only the -3 and -1 codes keep the page; every other error code is ignored.
		if(code == -3
		|| code == -1) {
			audio.lastBadHtml = html;
		}
	}
}

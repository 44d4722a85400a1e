package com.lorviDor;

/**
 * Download listener for one item's HTML fetch.
 */
final class Audio600731_StreamStatusListener implements HtmlFetchTask.DownloadListener {

    final Audio600731 audio;

    final AudioItem item;

    Audio600731_StreamStatusListener(Audio600731 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        audio.showTrackInfo(item, downloadresult);
    }

	@Override
	public final void onError(String string, int i) {
		// Only error codes -3 and -1 keep the returned text in lastHtml; other codes are ignored.
		switch(i) {
		case -3:
		case -1:
			audio.lastHtml = string;
			break;
		}
	}
}

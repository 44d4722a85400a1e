/*
 * Receives the outcome of an HtmlFetchTask download for an audio item. A successful result goes to
 * showTrackInfo, while bad-status and no-body errors store the failing URL in lastBadStatusUrl.
 */
package com.lorviDor;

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
	public final void onError(String url, int code) {
		// Error codes other than the two listed are ignored.
		switch(code) {
		case HtmlFetchTask.ERROR_BAD_STATUS:
		case HtmlFetchTask.ERROR_NO_BODY:
			audio.lastBadStatusUrl = url;
			break;
		}
	}
}

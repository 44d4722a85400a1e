package com.lorviDor;

final class Audio602408_StreamStatusListener implements HtmlFetchTask.DownloadListener {
	final Audio602408 outer;
	final AudioItem item;

	Audio602408_StreamStatusListener(Audio602408 activity, AudioItem itemVal) {
		super();
		this.outer = activity;
		this.item = itemVal;
	}

	@Override
	public final void onError(String errorText, int code) {
		// Only codes -3 and -1 keep the error text; any other code is ignored.
		if ((code == -3) || (code == -1)) {
			this.outer.lastFetchedHtml = errorText;
		}
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		// Called with the result of the fetch for the item captured at construction.
		this.outer.showTrackInfo(this.item, result);
	}
}

/*
 * Passes the result of an HTML track fetch back to the activity: a fetched track goes to
 * showTrackInfo with the bound item.
 */
package com.meldetec.acc;

final class Audio445945_TrackInfoListener implements HtmlFetchTask.Listener {
	final Audio445945 activity;
	/**
	 * The item the fetch was started for, passed back with its result.
	 */
	final AudioItem item;

	Audio445945_TrackInfoListener(Audio445945 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackFetched(TrackInfo track) {
        activity.showTrackInfo(item, track);
    }

	@Override
	public final void onFetchError(String url, int code) {
		// Only codes -3 and -1 keep the URL; all other errors are ignored.
		if ((code != -3) && (code != -1))
			return;
		activity.lastBadHtml = url;
	}
}

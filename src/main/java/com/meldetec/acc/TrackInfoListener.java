/*
 * Forwards one item's HTML fetch results to the owner: a fetched track goes to showTrackInfo with
 * that item, and some failing URLs are remembered in lastBadHtml.
 */
package com.meldetec.acc;

final class TrackInfoListener implements HtmlFetchTask.Listener {

    final Audio445928 owner;

    final AudioItem item;

    TrackInfoListener(Audio445928 audio, AudioItem audioItem)
    {
	owner = audio;
	item = audioItem;
    }

    @Override
    public final void onTrackFetched(TrackInfo trackInfo)
    {
	owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFetchError(String url, int code)
    {
	// Only codes -3 and -1 keep the URL; other errors are dropped.
	if(code == -3 || code == -1)
	    owner.lastBadHtml = url;
    }

}

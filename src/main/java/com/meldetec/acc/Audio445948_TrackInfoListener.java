/*
 * Passes a fetched TrackInfo on to audio.showTrackInfo together with the stored item; fetch errors
 * are otherwise ignored, apart from storing the URL in audio.lastBadHtml.
 */
package com.meldetec.acc;

final class Audio445948_TrackInfoListener implements HtmlFetchTask.Listener {
	
	final Audio445948 audio;
	final AudioItem item;
	
	Audio445948_TrackInfoListener(final Audio445948 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}		

	@Override
	public final void onTrackFetched(final TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onFetchError(final String url, final int error) {
		switch (error) {
		// Only these error codes remember the failing URL
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}
	
}

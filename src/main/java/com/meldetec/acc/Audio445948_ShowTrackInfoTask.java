/*
 * Shows dialog 2 for an item that has no metadata: title and description come from the item, and
 * every other field is blanked.
 */
package com.meldetec.acc;

final class Audio445948_ShowTrackInfoTask implements Runnable {
	
	final Audio445948 audio;
	final AudioItem item;
	
	Audio445948_ShowTrackInfoTask(final Audio445948 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTicker();
		audio.refreshTrackList();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are set first, so updateTrackInfo and dialog 2 read them.
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}

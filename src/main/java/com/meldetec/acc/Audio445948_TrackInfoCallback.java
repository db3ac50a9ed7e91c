/*
 * Called when a track's metadata arrives; it closes one dialog, fills the Audio445948 track-info
 * fields from the item and the metadata, and then shows the track-info dialog.
 */
package com.meldetec.acc;

final class Audio445948_TrackInfoCallback implements MetadataCallback {
	
	final Audio445948 audio;
	final AudioItem item;
	
	Audio445948_TrackInfoCallback(final Audio445948 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo metadata) {
		audio.removeDialog(3);
		audio.resetTicker(); 
		audio.trackInfoTitle = item.title;
		// With null metadata the artist, album and year are set to empty strings, so values from
		// the previous track are not shown.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";			
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;			
		audio.refreshTrackList();
		audio.showDialog(2);
	}
	
}

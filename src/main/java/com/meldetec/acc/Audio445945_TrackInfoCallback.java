/*
 * Handles the metadata result for one playlist item: it removes dialog 3, stops the blinking,
 * fills the activity's track info fields from the item and the returned info, refreshes both views
 * and shows dialog 2.
 */
package com.meldetec.acc;

final class Audio445945_TrackInfoCallback implements MetadataCallback {
	final Audio445945 activity;
	final AudioItem item;

	Audio445945_TrackInfoCallback(Audio445945 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetBlinking();
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year instead of keeping the previous track's
        // values.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoDisplay();

        activity.showingTrackInfo = true;

        activity.refreshPlaylistView();
        activity.showDialog(2);
    }
}

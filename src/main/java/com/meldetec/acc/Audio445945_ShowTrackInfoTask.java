package com.meldetec.acc;

final class Audio445945_ShowTrackInfoTask implements Runnable {
	final Audio445945 activity;
	final AudioItem item;

	Audio445945_ShowTrackInfoTask(Audio445945 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
        // Same result as a null info in Audio445945_TrackInfoCallback: the item's own title and description, with
        // all other fields blanked.
        activity.removeDialog(3);
        activity.resetBlinking();

        activity.refreshPlaylistView();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Refresh before showing dialog 2 so it holds these values.
        activity.refreshTrackInfoDisplay();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}

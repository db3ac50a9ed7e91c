/*
 * Runnable that fills the owner's track-info fields from the item alone, with artist, album, year
 * and stream text blanked. Before doing so it dismisses one dialog, stops blinking and refreshes
 * the adapter, and it shows the next dialog last.
 */
package com.meldetec.acc;

final class ShowTrackInfoTask implements Runnable {

    final Audio445928 owner;

    final AudioItem item;

    ShowTrackInfoTask(Audio445928 audio, AudioItem audioItem)
    {
	owner = audio;
	item = audioItem;
    }

    @Override
    public final void run()
    {
	owner.removeDialog(3);
	owner.stopBlinking();
	owner.refreshAdapter();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.updateTrackInfoViews();
	owner.showingTrackInfo = true;
	owner.showDialog(2);
    }

}

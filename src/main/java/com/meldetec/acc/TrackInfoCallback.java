package com.meldetec.acc;

/**
 * Metadata callback that fills the owner's track-info fields from the item, plus artist, album and
 * year when metadata arrives; a null result blanks those three. Unlike ShowTrackInfoTask, it
 * refreshes the adapter after the views are updated, just before showing the next dialog.
 */
final class TrackInfoCallback implements MetadataCallback {

    final Audio445928 owner;

    final AudioItem item;

    TrackInfoCallback(Audio445928 audio, AudioItem audioItem)
    {
	owner = audio;
	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
	owner.removeDialog(3);
	owner.stopBlinking();
	owner.trackInfoTitle = item.title;
	if(trackInfo != null)
	{
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	} else
	{
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.updateTrackInfoViews();
	owner.showingTrackInfo = true;
	owner.refreshAdapter();
	owner.showDialog(2);

    }

}

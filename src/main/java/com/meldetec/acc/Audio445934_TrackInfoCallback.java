/*
 * Fills the owner's track-info fields when metadata arrives. It removes dialog 3 and stops the
 * time blink. Title and description come from the item; artist, album and year come from the
 * TrackInfo, or are blank when it is null. The shoutcast field is always blank. After the views
 * are updated and showingTrackInfo is set, it refreshes the adapter and shows dialog 2.
 */
package com.meldetec.acc;

final class Audio445934_TrackInfoCallback implements MetadataCallback {
    final Audio445934 owner;
    final AudioItem item;
    
    Audio445934_TrackInfoCallback(Audio445934 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo ti) {
        this.owner.removeDialog(3);
        this.owner.stopTimeBlink();
        this.owner.trackInfoTitle = this.item.title;
        if(ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.refreshAdapter();
        this.owner.showDialog(2);
    }
    
}

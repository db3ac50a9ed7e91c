/*
 * Displays track details for an item that has no fetched metadata. It removes dialog 3, stops the
 * time blink and refreshes the adapter, then fills the owner's track-info fields from the item's
 * title and description, blanks the others, updates the views and shows dialog 2.
 */
package com.meldetec.acc;

final class Audio445934_ShowTrackInfoTask implements Runnable {
    final Audio445934 owner;
    final AudioItem item;
    
    Audio445934_ShowTrackInfoTask(Audio445934 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.stopTimeBlink();
        this.owner.refreshAdapter();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
    
}

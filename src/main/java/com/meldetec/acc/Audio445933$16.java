package com.meldetec.acc;

final class Audio445933$16 implements HtmlFetchTask.Listener {
    final Audio445933 owner;
    final AudioItem item;
    
    Audio445933$16(Audio445933 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackFetched(TrackInfo track) {
        this.owner.showTrackInfo(this.item, track);
    }
    
    @Override
    public void onFetchError(String html, int errorId) {
        // Only error ids -3 and -1 store the html in lastBadHtml; any other id is ignored.
        switch(errorId) {
            case -3: 
            case -1: {
                this.owner.lastBadHtml = html;
                break;
            }
        }
    }
    
}

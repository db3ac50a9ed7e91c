package com.meldetec.acc;

final class Audio445933_TrackInfoListener implements HtmlFetchTask.Listener {
    final Audio445933 owner;
    final AudioItem item;
    
    Audio445933_TrackInfoListener(Audio445933 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackFetched(TrackInfo track) {
        this.owner.showTrackInfo(this.item, track);
    }
    
    @Override
    public void onFetchError(String url, int errorId) {
        // Only error ids -3 and -1 store the url in lastBadHtml; any other id is ignored.
        switch(errorId) {
            case -3: 
            case -1: {
                this.owner.lastBadHtml = url;
                break;
            }
        }
    }
    
}

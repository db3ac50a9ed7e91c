package com.meldetec.acc;

import android.widget.Toast;

final class Audio445934$19 implements Runnable {
    final Audio445934 owner;
    
    Audio445934$19(Audio445934 owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG. The track info fields are left
        // unchanged.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
    
}

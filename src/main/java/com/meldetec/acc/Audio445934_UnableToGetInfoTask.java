/*
 * Closes dialog 3 on the owner and shows a long toast saying track info couldn't be fetched,
 * without opening dialog 2.
 */
package com.meldetec.acc;

import android.widget.Toast;

final class Audio445934_UnableToGetInfoTask implements Runnable {
    /**
     * Also serves as the toast's Context.
     */
    final Audio445934 owner;
    
    Audio445934_UnableToGetInfoTask(Audio445934 owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        // The track info fields are left unchanged.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}

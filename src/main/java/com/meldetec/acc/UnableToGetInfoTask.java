/*
 * Runnable that dismisses one owner dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.meldetec.acc;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {

    final Audio445928 owner;

    UnableToGetInfoTask(Audio445928 audio)
    {
	owner = audio;
    }

    @Override
    public final void run()
    {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

/*
 * Closes dialog 3 and shows a long failure toast; the track info fields stay unchanged and dialog
 * 2 isn't shown.
 */
package com.meldetec.acc;

import android.widget.Toast;

final class Audio445948_UnableToGetInfoTask implements Runnable {
	
	final Audio445948 audio;
	
	Audio445948_UnableToGetInfoTask(final Audio445948 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}

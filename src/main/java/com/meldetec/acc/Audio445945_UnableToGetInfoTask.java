package com.meldetec.acc;

import android.widget.Toast;

final class Audio445945_UnableToGetInfoTask implements Runnable {
	final Audio445945 activity;

	Audio445945_UnableToGetInfoTask(Audio445945 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Unlike Audio445945_ShowTrackInfoTask, leaves the track fields as they are and shows no dialog 2.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

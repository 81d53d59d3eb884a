/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.renmevia.almuslim;

import android.widget.Toast;

final class Audio221130$19 implements Runnable {
	final Audio221130 activity;

	Audio221130$19(Audio221130 activity) {
		this.activity = activity;
	}

	@Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

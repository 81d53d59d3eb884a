/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.renmevia.almuslim;

import android.widget.Toast;

final class Audio220794$19 implements Runnable
{
	final Audio220794 audio;

	Audio220794$19(Audio220794 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

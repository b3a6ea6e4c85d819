/*
 * Runnable that closes dialog 3 on Audio203229 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.melretec.ligaindonesia;

import android.widget.Toast;

final class Audio203229_NoTrackRunnable implements Runnable
{
	final Audio203229 audio;

	Audio203229_NoTrackRunnable(Audio203229 audio)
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

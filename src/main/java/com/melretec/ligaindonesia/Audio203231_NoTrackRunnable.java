/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melretec.ligaindonesia;

import android.widget.Toast;

final class Audio203231_NoTrackRunnable implements Runnable {
	final Audio203231 owner;
	
	Audio203231_NoTrackRunnable (Audio203231 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run () {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.telletia.luccastoon;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1581937462_dc07909431 owner;
	
	TrackInfoErrorRunnable(final Audioplayer_1581937462_dc07909431 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Tells the user that track info could not be had: the owner's dialog 3 is closed and a long toast
 * is shown in place of the info dialog.
 */
package com.telletia.luccastoon;

import android.widget.Toast;

final class Audioplayer_1581937399_71b60b1ec3_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1581937399_71b60b1ec3 owner;

	Audioplayer_1581937399_71b60b1ec3_TrackInfoErrorRunnable(Audioplayer_1581937399_71b60b1ec3 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and no info dialog follows.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

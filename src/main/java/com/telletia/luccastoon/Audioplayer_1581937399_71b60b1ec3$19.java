package com.telletia.luccastoon;

import android.widget.Toast;

final class Audioplayer_1581937399_71b60b1ec3$19 implements Runnable {
	final Audioplayer_1581937399_71b60b1ec3 owner;

	Audioplayer_1581937399_71b60b1ec3$19(Audioplayer_1581937399_71b60b1ec3 paramAudioPlayer) {
		this.owner = paramAudioPlayer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and no info dialog follows.
		this.owner.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}

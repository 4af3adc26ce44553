/*
 * Tells the user that a track's info could not be had: it removes the progress dialog 3 and shows
 * a long toast.
 */
package com.telletia.luccastoon;

import android.widget.Toast;

final class Audioplayer_1581937522_1557e1de9b_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1581937522_1557e1de9b activity;

    Audioplayer_1581937522_1557e1de9b_TrackInfoErrorRunnable(Audioplayer_1581937522_1557e1de9b activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // AudioPlayerActivity runs this when its ten-second timer fires or the background read
        // fails.
        this.activity.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

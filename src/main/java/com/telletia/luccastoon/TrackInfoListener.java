package com.telletia.luccastoon;

/**
 * Takes the info read from a track's file.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

package com.telletia.luccastoon;

/**
 * One track of a playlist. The source is the track's file name, relative to the audio server, or
 * its URL.
 */
public class AudioItem {
    String title;
    String description;
    String source;
    String type;
}

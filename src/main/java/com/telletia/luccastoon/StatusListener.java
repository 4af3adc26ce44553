package com.telletia.luccastoon;

/**
 * Told each time the status of a cached URI changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}

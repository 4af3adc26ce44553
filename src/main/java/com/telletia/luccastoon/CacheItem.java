package com.telletia.luccastoon;

/**
 * One cached URI: the name of its file in the cache folder, its size, its download status and
 * whether the file is stored.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public int size;
    public Status status = Status.READY;
    public boolean stored;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

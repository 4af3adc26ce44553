package com.telletia.luccastoon;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: the calls that {@link AudioCacheService}
 * implements besides the Service ones.
 */
public interface AudioCacheManager {
    void setItemSize(String uri, int size);

    void setItemSizeAndStatus(String uri, int size, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemFlag(String uri, boolean flag);

    boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    boolean deleteCachedFile(String uri);

    void requestLoad(String filename);

    void selectFile(String value);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    String getPartialPath(String uri);

    boolean download(String uri);

    void cancelDownload(String uri);
}

package com.telletia.luccastoon;

import java.io.File;

/**
 * What loading an item gave: its local file, or none when it failed.
 */
public class LoadResult {
    final File file;

    LoadResult(File file) {
        this.file = file;
    }
}

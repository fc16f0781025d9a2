package com.oblaro.inc.lagu.natal.popular;

/**
 * How the download cache behaves when a screen brings its entries in line with the files on disk.
 * The app has no settings screen for it, so these are fixed.
 */
public final class CacheSettings {

    private CacheSettings() {}

    /** Downloaded files are used while they exist; an entry whose file is gone is reset. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads still queued when a screen was left start again when it comes back. */
    public static boolean isAutoDownload() {
        return true;
    }
}

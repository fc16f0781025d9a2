package com.oblaro.inc.lagu.natal.popular;

import android.content.Context;

/**
 * The player settings the screens read.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {}

    /** Tracks are streamed from their source (an asset or a URL); there is no other player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

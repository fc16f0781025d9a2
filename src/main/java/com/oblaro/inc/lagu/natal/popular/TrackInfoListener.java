package com.oblaro.inc.lagu.natal.popular;

/**
 * Receives a track's tags on the main thread; null when the file has none that can be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}

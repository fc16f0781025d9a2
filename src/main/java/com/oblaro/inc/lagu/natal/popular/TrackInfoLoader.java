package com.oblaro.inc.lagu.natal.popular;

/**
 * A running track-info lookup, kept by a screen so it can be cancelled. Every lookup task is an
 * AsyncTask, whose cancel satisfies this.
 */
public interface TrackInfoLoader {

    boolean cancel(boolean mayInterruptIfRunning);
}

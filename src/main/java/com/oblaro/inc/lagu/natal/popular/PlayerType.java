package com.oblaro.inc.lagu.natal.popular;

/**
 * How the player gets its audio: streamed from its source.
 */
public enum PlayerType {
    STREAM
}

/*
 * Choice between streaming and downloading first; renaming a constant changes the stored
 * preference value.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * How an episode that is not yet downloaded is played: streamed from its address, or downloaded
 * first and then played from the file. The names are stored in the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}

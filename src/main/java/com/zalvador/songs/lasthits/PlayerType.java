package com.zalvador.songs.lasthits;

/**
 * How tracks are played; the ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /**
     * This is the only constant, ordinal 0. Reordering the constants changes the PLAYER_TYPE
     * value.
     */
    STREAM
}

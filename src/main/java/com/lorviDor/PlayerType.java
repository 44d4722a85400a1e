package com.lorviDor;

/**
 * How remote tracks are played; sent as its ordinal in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /** Played from the network as it downloads. */
    STREAM
}

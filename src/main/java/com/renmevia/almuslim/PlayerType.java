/*
 * The one constant is STREAM, whose ordinal is 0.
 */
package com.renmevia.almuslim;

/**
 * How tracks are played; the ordinal travels in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}

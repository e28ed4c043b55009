package com.solvalix.com;

// How the audio is played; only streaming through AudioService is used.
public enum PlayerType
{
    /**
     * The only constant, so a PlayerType value is always STREAM or null.
     */
    STREAM
}

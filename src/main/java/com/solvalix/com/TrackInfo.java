package com.solvalix.com;

/**
 * The tags of one track, as InfoCallback receives them.
 */
final class TrackInfo
{
    /**
     * Fields start null, and nothing in this class sets or checks them.
     */
    String artist;
    String album;
    String year;
}

/*
 * A one-method callback interface through which a TrackInfo is delivered.
 */
package com.solvalix.com;

interface InfoCallback
{
    void onInfoReady(TrackInfo trackInfo);
}

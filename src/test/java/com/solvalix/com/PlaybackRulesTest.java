/*
 * Checks playback rules through the activity: what a pause keeps, what follows the end of the last
 * track under each repeat mode, and that an AutoPlayTrack extra is ignored while this playlist is
 * paused. startOffline switches DeviceHost offline before launching; tap, click and option from
 * PlaybackTest pick a list row, press a view or choose a menu option.
 */
package com.solvalix.com;

import static com.solvalix.com.PlaybackTest.click;
import static com.solvalix.com.PlaybackTest.option;
import static com.solvalix.com.PlaybackTest.service;
import static com.solvalix.com.PlaybackTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import devicehost.DeviceHost;

public class PlaybackRulesTest extends AppTestBase
{
    /**
     * Offline is set before launch, so the activity starts without network.
     */
    private Audio540448 startOffline()
    {
        DeviceHost.setOnline(false);
        return launch().get();
    }

    @Test
    public void pauseKeepsThePositionUntilAnotherTrackOrAStop()
    {
        Audio540448 a = startOffline();
        // After 700 ms of play the pause must hold at least 600 ms; tapping the same row resumes
        // from there rather than restarting.
        tap(a, 0);
        DeviceHost.idleFor(Duration.ofMillis(700));
        click(a, R.id.pause);
        int position = service().getPosition();
        assertTrue(position >= 600);
        tap(a, 0);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertTrue(service().getPosition() >= position);

        // Tapping another row while paused starts that track from the beginning, under 100 ms.
        click(a, R.id.pause);
        tap(a, 1);
        assertEquals("Evening Tune", service().getCurrentTitle());
        assertTrue(service().getPosition() < 100);

        DeviceHost.idleFor(Duration.ofMillis(700));
        // Stop then play starts the current track, index 1, again from the beginning.
        option(a, R.id.stop);
        click(a, R.id.play);
        assertEquals(1, service().getPlaylist().currentIndex());
        assertTrue(service().getPosition() < 100);
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode()
    {
        Audio540448 a = startOffline();
        // Keep the two files, so that the last track ends.
        service().getPlaylist().items.subList(2, 5).clear();
        // The list was cut directly in the service's playlist, so the adapter is told to redraw
        // its rows.
        a.recyclerView.getAdapter().notifyDataSetChanged();

        int[] modes = { R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all };
        String[] titles = { "", "Evening Tune", "Morning Tune" };
        // Off stops at the end with no title; single starts Evening Tune again; all wraps to
        // Morning Tune. A position under 1000 shows a fresh start.
        for (int i = 0; i < 3; i++)
        {
            option(a, modes[i]);
            tap(a, 1);
            DeviceHost.idleFor(Duration.ofMillis(1500));
            assertEquals(titles[i], service().getCurrentTitle());
            assertEquals(i == 0 ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.Playing, service().getPlaybackState());
            assertTrue(service().getPosition() < 1000);
        }
    }

    @Test
    public void autoPlayIsDroppedWhileThisPlaylistIsPaused()
    {
        // A paused session outlives the first activity; a second launch with AutoPlayTrack 1
        // leaves it Paused at the same position.
        ActivityController<Audio540448> first = launch();
        tap(first.get(), 0);
        DeviceHost.idleFor(Duration.ofMillis(500));
        click(first.get(), R.id.pause);
        int position = service().getPosition();
        first.pause().stop().destroy();
        DeviceHost.settle();

        ActivityController<Audio540448> second = launch(launchIntent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(position, service().getPosition());

        // Once stopped, the same extra starts track 1, Evening Tune.
        option(second.get(), R.id.stop);
        second.pause().stop().destroy();
        DeviceHost.settle();
        launch(launchIntent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Evening Tune", service().getCurrentTitle());
    }
}

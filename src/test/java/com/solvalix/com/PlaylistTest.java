/*
 * Tests of how the activity gets its list through the Audio540448_PlaylistManager service. Offline
 * it shows the built-in arrays; the first online start expands the list and saves it; a later
 * start loads a saved file. Refresh shows a spinner and expands again. The manager's STATUS
 * preference decides what restart and stop do. CANCEL stops a pending load on the manager's
 * worker. The list's scroll position survives a relaunch.
 */
package com.solvalix.com;

import static com.solvalix.com.Audio540448_PlaylistManager.readStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import devicehost.DeviceHost;

public class PlaylistTest extends AppTestBase
{
    static final String FILE = "Audio540448_playlist.json";
    /**
     * The titles the adapter shows once the manager has expanded the playlist entries online.
     */
    static final List<String> EXPANDED = List.of("Morning Tune", "Evening Tune", "Live Radio", "Night Tune", "Evening Tune", "Live Radio Stream");

    static List<String> titles(Audio540448 activity)
    {
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.items.stream().map(i -> i.title).toList();
    }

    static MenuItem refreshItem(Audio540448 activity)
    {
        // The main looper is idled first so the options menu exists before the refresh item is
        // looked up; offline this lookup gives null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    // A saved playlist of one track, as PlaylistFile writes it.
    static File writeSaved(Context c, long timestamp) throws IOException
    {
        File file = c.getFileStreamPath(FILE);
        // Minimal JSON with an id, the given timestamp and one track, written to the file name the
        // manager loads.
        Files.writeString(file.toPath(), "{\"id\":\"Audio540448/playlist_982136_850642_540448\",\"timestamp\":" + timestamp
                + ",\"items\":[{\"url\":\"saved.mp3\",\"title\":\"Saved Tune\"}]}");
        return file;
    }

    private void setManagerStatus(PlaylistStatus status)
    {
        // commit() writes at once, so the status is in place before the activity is restarted or
        // stopped.
        app.getSharedPreferences("com.solvalix.com.Audio540448.PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void offlineStartListsTheTrackArraysWithoutRefresh()
    {
        DeviceHost.setOnline(false);
        Audio540448 activity = launch().get();

        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio540448_track_titles)), titles(activity));
        TextView description = activity.recyclerView.getChildAt(1).findViewById(R.id.audio_item_description);
        assertEquals(app.getResources().getStringArray(R.array.Audio540448_track_descriptions)[1], description.getText().toString());
        // Offline there is no refresh item in the menu.
        assertNull(refreshItem(activity));
    }

    @Test
    public void firstOnlineStartExpandsShowsAndSavesThePlaylist() throws Exception
    {
        Audio540448 activity = launch().get();

        assertEquals(EXPANDED, titles(activity));
        // After the first start the refresh spinner is collapsed, and the saved file already holds
        // expanded titles.
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertTrue(Files.readString(app.getFileStreamPath(FILE).toPath()).contains("Live Radio Stream"));
    }

    @Test
    public void laterStartLoadsAFreshFileWithTheSavedModes() throws Exception
    {
        app.getSharedPreferences("com.solvalix.com.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // The file is 86,340,000 ms old, one minute short of a day, and loads as fresh with the
        // saved repeat and shuffle modes.
        writeSaved(app, System.currentTimeMillis() - 86_340_000L);
        Audio540448 activity = launch().get();
        assertEquals(List.of("Saved Tune"), titles(activity));
        Playlist playlist = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void refreshReexpandsWithTheSpinnerUntilExpandedOrAnError() throws Exception
    {
        writeSaved(app, System.currentTimeMillis());
        ActivityController<Audio540448> controller = launch();
        Audio540448 activity = controller.get();
        MenuItem refresh = refreshItem(activity);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        // The refresh action view stays expanded until the expand finishes or fails.
        assertTrue(refresh.isActionViewExpanded());
        DeviceHost.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, titles(activity));

        // The manager has no playlist to expand.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Clearing the current playlist before the queued expand runs leaves it nothing to expand,
        // so the status becomes ERROR_EXPANDING.
        Audio540448_PlaylistManager.setCurrentPlaylist(null);
        DeviceHost.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));

        // The expand ends after the activity stopped: the player still gets the expanded playlist.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The activity stops before the expand completes; the result still reaches the
        // AudioService.
        controller.pause().stop();
        DeviceHost.settle();
        assertSame(Audio540448_PlaylistManager.getCurrentPlaylist(), DeviceHost.service(AudioService.class).getPlaylist());
    }

    @Test
    public void managerStatusDrivesRestartAndStopAndCancelStopsItsJobs() throws Exception
    {
        ActivityController<Audio540448> controller = launch();
        File file = app.getFileStreamPath(FILE);
        file.delete();
        // Stopping after a deleted file writes it again.
        controller.pause().stop();
        DeviceHost.settle();
        assertTrue(file.exists());

        writeSaved(app, System.currentTimeMillis());
        controller.restart();
        DeviceHost.settle();
        assertEquals(List.of("Saved Tune"), titles(controller.get()));

        controller.pause().stop();
        DeviceHost.settle();
        // With status EXPANDED, a restart shows the expanded list rather than the saved one-track
        // file.
        setManagerStatus(PlaylistStatus.EXPANDED);
        controller.restart();
        DeviceHost.settle();
        assertEquals(EXPANDED, titles(controller.get()));

        // With status EXPANDING, stopping writes no file.
        setManagerStatus(PlaylistStatus.EXPANDING);
        file.delete();
        controller.pause().stop();
        DeviceHost.settle();
        assertFalse(file.exists());

        // CANCEL reaches the manager while its worker holds an expand and a load.
        writeSaved(app, 0);
        controller.restart();
        // The manager's worker looper is found by its thread-name suffix and paused, so the expand
        // and the load stay queued behind it.
        Looper worker = ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().getName().endsWith("[Audio540448_PlaylistManager]")).findFirst().get();
        shadowOf(worker).pause();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        app.startService(Audio540448_PlaylistManager.createLoadIntent(app, FILE));
        app.startService(new Intent(Audio540448_PlaylistManager.getActionPrefix() + "action.CANCEL", null, app, Audio540448_PlaylistManager.class));
        // Settling repeats until no started service is left, so CANCEL has been handled before the
        // worker resumes.
        while (!shadowOf(app).getAllStartedServices().isEmpty())
            DeviceHost.settle(100);
        shadowOf(worker).unPause();
        DeviceHost.settle();
        // The expand still completes, but the load is cancelled: the file keeps timestamp 0, the
        // status is CANCELLED_LOADING and nothing is loading.
        assertEquals(EXPANDED, titles(controller.get()));
        assertTrue(Files.readString(file.toPath()).contains("\"timestamp\":0,"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertFalse(Audio540448_PlaylistManager.isLoading(app));
    }

    @Test
    public void listPositionIsSavedOnPauseAndScrolledBackTo()
    {
        DeviceHost.setOnline(false);
        ActivityController<Audio540448> controller = launch();
        // Scrolling to row 4 leaves a row above 0 as the first fully visible one.
        controller.get().layoutManager.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        int top = controller.get().layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(top > 0);
        controller.pause().stop().destroy();
        // Destroying the activity leaves that row's index under "listIndex" in the activity's
        // preferences, and a new launch scrolls back to it.
        assertEquals(top, controller.get().getPreferences(0).getInt("listIndex", -1));

        assertEquals(top, launch().get().layoutManager.findFirstCompletelyVisibleItemPosition());
    }
}

/*
 * Robolectric tests that drive the Audio540448 activity through its playback controls and check
 * the UI against the bound AudioService. Each test launches offline through start(), then acts
 * through tap, click or option. Each of these helpers ends with DeviceHost.settle(), so service
 * work and posted UI updates finish before the assertions run. DeviceHost.idleFor advances the
 * clock, which drives the time label, the pause blink and the end of a track. Share text is read
 * from the next activity the action starts.
 */
package com.solvalix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import devicehost.DeviceHost;

public class PlaybackTest extends AppTestBase
{
    private Audio540448 a;

    /**
     * Returns the AudioService instance held by DeviceHost, so tests read playback state,
     * position, title and playlist directly from the service and not from the UI.
     */
    static AudioService service()
    {
        return DeviceHost.service(AudioService.class);
    }

    /**
     * RecyclerView children hold only the visible rows, so the adapter position is shifted by the
     * first visible one; e.g. position 3 with row 2 at the top gives child 1.
     */
    static View row(Audio540448 a, int position)
    {
        return a.recyclerView.getChildAt(position - a.recyclerView.getFirstVisiblePosition());
    }

    static void tap(Audio540448 a, int position)
    {
        // The click runs the row's play request, and the settle lets the resulting state
        // broadcasts and UI updates finish before the caller asserts.
        row(a, position).performClick();
        DeviceHost.settle();
    }

    static void click(Audio540448 a, int id)
    {
        a.findViewById(id).performClick();
        DeviceHost.settle();
    }

    static void option(Audio540448 a, int id)
    {
        // Calls the activity's handler with a fake item, so no options menu has to be inflated or
        // opened.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        DeviceHost.settle();
    }

    private void start()
    {
        // Going offline keeps the list to the built-in track arrays, so rows 0 and 1 are the
        // Morning and Evening tunes these tests expect.
        DeviceHost.setOnline(false);
        a = launch().get();
    }

    private String text(int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int shown(int id)
    {
        return a.findViewById(id).getVisibility();
    }

    /**
     * The action must start an activity; otherwise getNextStartedActivity has nothing to return
     * and this fails before any assertion.
     */
    private String shared(Runnable action)
    {
        action.run();
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow()
    {
        start();
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.solvalix.com.broadcast.STATE_CHANGED");
        // The receiver gets every state name, in order, in the states list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                states.add(intent.getStringExtra("com.solvalix.com.extra.STATE"));
            }
        }, filter);

        tap(a, 0);
        // One tap yields exactly two state broadcasts, Preparing and then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Morning Tune", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        // The seek bar maximum is the track length, compared as doubles with a tolerance of 20, so
        // any value from 1286 to 1326 passes.
        assertEquals(1306, ((SeekBar) a.findViewById(R.id.seekbar)).getMax(), 20);
        // One second of simulated time must move the current-time label to 0:01 and leave the
        // playing row's indicator shown.
        DeviceHost.idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.audio_item_indicator).getVisibility());

        tap(a, 1);
        assertEquals("Evening Tune", text(R.id.track_title));
        // Playing another row hides the indicator on the row that played before.
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.audio_item_indicator).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItWas()
    {
        start();
        tap(a, 0);
        DeviceHost.idleFor(Duration.ofMillis(600));
        click(a, R.id.pause);
        // The position is captured at the pause, so the later check proves that play resumed from
        // there and not from zero.
        int position = service().getPosition();
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        // The time label blinks while paused: hidden after 500 ms, shown again 500 ms later.
        DeviceHost.idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        DeviceHost.idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, shown(R.id.time_current));

        click(a, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertTrue(service().getPosition() >= position);
    }

    @Test
    public void optionsStopStopsAndClearsTheTitle()
    {
        start();
        tap(a, 1);
        DeviceHost.idleFor(Duration.ofSeconds(1));
        option(a, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        // Stop resets the time to 0:00 and empties the title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheServiceOrOnlyTheRow()
    {
        start();
        // A different playlist, with id "other", is handed to the service, so the activity's
        // prev/next only move the highlighted row and leave the service alone.
        Playlist other = new Playlist.PlaylistBuilder(app).build();
        other.id = "other";
        AudioService.setPlaylist(other);
        click(a, R.id.next);
        click(a, R.id.next);
        // From a fresh list the first next selects index 0 and the second selects index 1.
        assertEquals(1, ((PlaylistAdapter) a.recyclerView.getAdapter()).playlist.currentIndex());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.audio_item_indicator).getVisibility());
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals(other, service().getPlaylist());

        // Tapping a row makes the service play the activity's own list, after which next and prev
        // act on the service.
        tap(a, 0);
        click(a, R.id.next);
        assertEquals("Evening Tune", text(R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Morning Tune", service().getCurrentTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        start();
        tap(a, 0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The drag runs at mid-height, from 20% across the bar through 50% to 90%.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.5f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, bar.getWidth() * 0.9f, y, 0));
        DeviceHost.settle();
        int progress = bar.getProgress();
        // Releasing at 90% of a bar of about 1306 gives roughly 1175, hence the check against
        // 1000.
        assertTrue(progress > 1000);
        // The service seeks to the progress value and keeps playing, so its position can only be
        // at or past it; about 1.17 s shows as 0:01.
        assertTrue(service().getPosition() >= progress);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackPlaysTheNextInPlayOrder()
    {
        start();
        tap(a, 0);
        // 1400 ms is longer than the roughly 1306 ms track, so completion moves on to the next
        // row.
        DeviceHost.idleFor(Duration.ofMillis(1400));
        assertEquals("Evening Tune", text(R.id.track_title));

        click(a, R.id.indicator_shuffle);
        // The shuffle order is fixed after shuffle is turned on so the next track is known: in 3,
        // 1, 0, 2, 4 the entry after 1 is 0.
        service().getPlaylist().shuffleOrder = Arrays.asList(3, 1, 0, 2, 4);
        tap(a, 1);
        DeviceHost.idleFor(Duration.ofMillis(1400));
        assertEquals(0, service().getPlaylist().currentIndex());
        assertEquals("Morning Tune", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatControlsSetTheModes()
    {
        start();
        tap(a, 0);
        ImageButton shuffle = a.findViewById(R.id.indicator_shuffle);
        // The filter is captured before the toggle so the shuffle button's look can be shown to
        // change.
        Object sequentialLook = shuffle.getColorFilter();
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(sequentialLook, shuffle.getColorFilter());

        ImageButton repeat = a.findViewById(R.id.indicator_repeat);
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        for (int i = 0; i < 3; i++)
        {
            click(a, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // Each press steps through the repeat modes: i=0 expects values()[1], i=1 expects
            // values()[2], and i=2 wraps to values()[0], matching the three toasts.
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service().getRepeatMode());
            // Only the one-track mode shows the repeat-one icon; the other two modes use the plain
            // repeat icon.
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // Toasts are reset so the next assertion shows that the options-menu path sets the modes
        // without showing any toast.
        ShadowToast.reset();
        option(a, R.id.repeat_mode_all);
        option(a, R.id.shuffle_mode_off);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // The repeat mode is persisted by enum name under REPEAT_MODE in the AudioActivity
        // preferences.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.solvalix.com.AudioActivity", 0).getString("REPEAT_MODE", null));
        Menu menu = shadowOf(a).getOptionsMenu();
        // Preparing the menu updates the checked items to the current modes before they are read.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareGoToAndErrorsTellWhatIsPlaying()
    {
        start();
        Runnable share = () -> a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Before anything plays, the share text names the app itself.
        assertEquals("Listening to Solvalix Audio", shared(share));
        tap(a, 1);
        // A remote track is shared with its URL after the title.
        assertEquals("Listening to Evening Tune http://localhost:8931/media/track2.mp3", shared(share));
        tap(a, 0);
        option(a, R.id.stop);
        // Stop empties the title view, but share still names the last track; this one is shared
        // without a URL.
        assertEquals("Listening to Morning Tune", shared(share));

        // Context item id 1 in group 4 shares row 1 from the list rather than the track that is
        // playing.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(4);
        assertEquals("Listening to Evening Tune http://localhost:8931/media/track2.mp3", shared(() -> a.onContextItemSelected(item)));

        option(a, R.id.goto_current_track);
        // After the stop, going to the current track finds nothing playing and shows a toast.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        tap(a, 3);
        // Row 3 cannot play, so the title area shows an error message naming the track.
        assertTrue(text(R.id.track_title).startsWith("Unable to play Station Mix"));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysOnceBound()
    {
        DeviceHost.setOnline(false);
        // The AutoPlayTrack extra gives a row index; the activity plays that row once it is bound
        // to the service, without any tap.
        a = launch(launchIntent().putExtra("AutoPlayTrack", 1)).get();
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Evening Tune", text(R.id.track_title));
    }
}

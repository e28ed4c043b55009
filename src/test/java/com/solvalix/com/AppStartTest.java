/*
 * Checks the screen a launcher start shows: the "Audio Player" title, the transport controls
 * visible with pause hidden, a zeroed seek bar and times, the no-track title, and a list that
 * holds exactly PlaylistTest.EXPANDED with Morning Tune in its first row.
 */
package com.solvalix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

public class AppStartTest extends AppTestBase
{
    @Test
    public void launcherStartsThePlayerWithItsListAndControls()
    {
        Audio540448 activity = launch().get();

        assertEquals("Audio Player", activity.getActionBar().getTitle());
        // isShown is true only when the view and every ancestor are visible, so a hidden container
        // would fail this check too.
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar })
            assertTrue(activity.findViewById(id).isShown());
        // Before any track plays, pause is GONE rather than INVISIBLE, so it takes no room beside
        // play.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        assertEquals(PlaylistTest.EXPANDED, PlaylistTest.titles(activity));
        // The adapter must hold exactly as many rows as the expanded list has titles, with no
        // extra or missing rows.
        assertEquals(PlaylistTest.EXPANDED.size(), activity.recyclerView.getAdapter().getItemCount());
        // getChildAt(0) is the first laid-out row, which is the list's first entry only while the
        // list is unscrolled, as it is right after launch.
        View firstRow = activity.recyclerView.getChildAt(0);
        assertEquals("Morning Tune", ((TextView) firstRow.findViewById(R.id.audio_item_title)).getText().toString());
    }
}

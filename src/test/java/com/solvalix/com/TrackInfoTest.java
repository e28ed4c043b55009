/*
 * Tests the track info dialog that the playlist's context menu opens. Each test launches the
 * activity with the network reported off, picks a playlist row, and then settles DeviceHost so the
 * background loader can finish; a progress dialog shows first and an AlertDialog replaces it. A
 * row is read from its text view: visible text gives the text, and a GONE view gives null. The
 * tests change playlist items before the menu is chosen so they can reach other cases. The last
 * test checks TrackMetadata.parse directly on status pages.
 */
package com.solvalix.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import devicehost.DeviceHost;

public class TrackInfoTest extends AppTestBase
{
    /**
     * Expected texts that span several lines join their lines with this separator.
     */
    private static final String NL = System.lineSeparator();

    /**
     * Kept so that a test can recreate the activity and then read the new instance.
     */
    private ActivityController<Audio540448> controller;

    private Audio540448 startOffline()
    {
        // Set before launch, so the activity starts with no active network.
        DeviceHost.setOnline(false);
        controller = launch();
        return controller.get();
    }

    private static AudioItem item(Audio540448 activity, int position)
    {
        // Tests change the returned item's url, title or description before the info is loaded.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.itemAt(position);
    }

    private static void chooseTrackInfo(Audio540448 activity, int position)
    {
        // The item id carries the playlist position; the group id is the one these tests use for
        // the track info entry.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
    }

    // The track info dialog that shows after the progress dialog is gone.
    private static Dialog infoDialog(Audio540448 activity, int position)
    {
        chooseTrackInfo(activity, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Runs the loader to completion, and the progress dialog must be dismissed by then.
        DeviceHost.settle();
        assertFalse(progress.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    // A row's text, or null when the row (heading, line and text) is hidden.
    private static String row(Dialog dialog, int textId)
    {
        TextView text = dialog.findViewById(textId);
        // A hidden row must be GONE; an INVISIBLE view fails the assertion below instead of
        // reading as null.
        if (text.getVisibility() == View.VISIBLE)
            return text.getText().toString();
        assertEquals(View.GONE, text.getVisibility());
        return null;
    }

    private static void assertRows(Dialog dialog, String title, String artist, String album, String year, String stream, String description)
    {
        assertEquals(title, row(dialog, R.id.title_text));
        assertEquals(artist, row(dialog, R.id.artist_text));
        assertEquals(album, row(dialog, R.id.album_text));
        assertEquals(year, row(dialog, R.id.year_text));
        assertEquals(stream, row(dialog, R.id.shoutcast_text));
        assertEquals(description, row(dialog, R.id.description_text));
    }

    @Test
    public void assetTrackShowsTheTagsOfTheBundledFile()
    {
        Audio540448 activity = startOffline();

        assertRows(infoDialog(activity, 0), "Morning Tune", "The Placeholders", "Sample Sounds", "2024", null,
                "A short tune bundled with the app.");
    }

    @Test
    public void remoteTrackShowsTheTagsReadThroughItsUrl()
    {
        Audio540448 activity = startOffline();

        assertRows(infoDialog(activity, 1), "Evening Tune", "The Placeholders", "Sample Sounds", "2023", null,
                "A short tune played from the server.");
    }

    @Test
    public void liveStreamShowsTheSongAndTheServerStatus() throws Exception
    {
        Audio540448 activity = startOffline();

        Dialog dialog = infoDialog(activity, 2);

        String status;
        // Reads the same status page from the local stream server that the dialog reads, with HTML
        // tags stripped.
        try (InputStream in = new URL("http://localhost:8931/7.html").openStream())
        {
            status = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
        }
        // The limit of 7 keeps commas inside the song title: "3,1,7,32,5,128,Band, The - Song,
        // Part 2" gives f[6] = "Band, The - Song, Part 2".
        String[] f = status.split(",", 7);
        // Field 1 is the status, and the expected text below is the one for an online stream.
        assertEquals("1", f[1]);
        assertRows(dialog, "Live Radio" + NL + NL + f[6], null, null, null,
                "Stream is online" + NL + "Listeners: " + f[0] + " (" + f[4] + " unique)" + NL + "Peak listeners: " + f[2]
                        + NL + "Maximum listeners: 32" + NL + "Bitrate: " + f[5] + " kbps",
                "A live radio stream.");
    }

    @Test
    public void liveStreamWithoutReadableStatusShowsTheTitleAlone() throws Exception
    {
        Audio540448 activity = startOffline();
        int closedPort;
        // Binding port 0 gets a free port, which is closed on leaving the block, so a connection
        // to it is refused and the status cannot be read.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        item(activity, 2).url = "http://localhost:" + closedPort + "/live";

        assertRows(infoDialog(activity, 2), "Live Radio", null, null, null, null, "A live radio stream.");
    }

    @Test
    public void cancellingTheProgressCancelsTheTaskAndShowsNoInfo()
    {
        Audio540448 activity = startOffline();
        List<Runnable> held = new ArrayList<>();
        // Queued AsyncTask work is held here rather than run, so the cancel comes before the
        // loader's background step.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        chooseTrackInfo(activity, 1);
        TrackInfoLoader<?> task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Back cancels the progress dialog, and the dialog cancels the task.
        progress.onBackPressed();
        DeviceHost.settle();
        // The held work runs only after the cancel, and it must still leave no info dialog behind.
        held.forEach(Runnable::run);
        DeviceHost.settle();

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest dialog, so no info dialog was shown.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheToast()
    {
        Audio540448 activity = startOffline();
        // An asset name that cannot be opened makes the loader fail, and the toast is shown
        // instead.
        item(activity, 0).url = "missing.mp3";

        chooseTrackInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        DeviceHost.settle();

        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheFieldsAndTheScrollPosition()
    {
        Audio540448 activity = startOffline();
        Dialog before = infoDialog(activity, 0);
        ((ScrollView) before.findViewById(R.id.scrollview)).scrollTo(0, 40);

        // Recreates the activity as a configuration change would; the managed dialog must come
        // back with its fields and its scroll offset.
        controller.recreate();
        DeviceHost.settle();

        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertNotSame(activity, controller.get());
        assertTrue(after.isShowing());
        assertRows(after, "Morning Tune", "The Placeholders", "Sample Sounds", "2024", null, "A short tune bundled with the app.");
        assertEquals(40, ((ScrollView) after.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void rowsWithoutValueAreHiddenAndAnUntaggedTrackShowsTheItemTitle()
    {
        Audio540448 activity = startOffline();
        AudioItem untagged = item(activity, 1);
        // The page is not MP3 data, so it carries no tags, and the empty description counts as no
        // value.
        untagged.url = "http://localhost:8931/page.html";
        untagged.title = "Untagged page";
        untagged.description = "";

        assertRows(infoDialog(activity, 1), "Untagged page", null, null, null, null, null);
        // A hidden row hides its heading and its separator line along with its text.
        for (int id : new int[] { R.id.artist_heading, R.id.artist_line, R.id.album_heading, R.id.album_line, R.id.year_heading,
                R.id.year_line, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.description_heading, R.id.description_line })
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(id).getVisibility());
    }

    @Test
    public void statusLineKeepsCommasInTheSongTitleAndCountsMissingFieldsAsZero()
    {
        // All six numbers are present, and everything after the sixth comma is the song title.
        TrackMetadata full = TrackMetadata.parse("<html><body>3,1,7,32,5,128,Band, The - Song, Part 2</body></html>");
        assertArrayEquals(new int[] { 3, 1, 7, 32, 5, 128 }, numbers(full));
        assertEquals("Band, The - Song, Part 2", full.getSongTitle());

        // Empty and missing fields read as 0, the surrounding newlines are ignored, and a missing
        // title gives "".
        TrackMetadata partial = TrackMetadata.parse("<html><body>\n2,,4\n</body></html>");
        assertArrayEquals(new int[] { 2, 0, 4, 0, 0, 0 }, numbers(partial));
        assertEquals("", partial.getSongTitle());

        // A body with no fields gives no metadata at all.
        assertNull(TrackMetadata.parse("<html><body></body></html>"));
    }

    private static int[] numbers(TrackMetadata m)
    {
        // The order is the field order of the status line.
        return new int[] { m.currentListeners, m.status, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate };
    }
}

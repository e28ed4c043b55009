/*
 * Plain tests of Playlist rules and of Audio540448_PlaylistManager save and load. walk() turns a
 * string of moves into a trace of indices, so each test checks a whole navigation sequence against
 * one expected string. load() writes a saved file with a chosen timestamp, starts a load with or
 * without a max-age extra, and returns the status the manager records. The expansion test checks
 * how remote .m3u and .pls entries are replaced by their tracks.
 */
package com.solvalix.com;

import static com.solvalix.com.Audio540448_PlaylistManager.createLoadIntent;
import static com.solvalix.com.Audio540448_PlaylistManager.readStatus;
import static com.solvalix.com.PlaylistStatus.FRESH;
import static com.solvalix.com.PlaylistStatus.STALE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.List;

import devicehost.DeviceHost;

public class PlaylistRulesTest extends AppTestBase
{
    static final String MAX_AGE = "com.solvalix.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Base URL of the local server that DeviceHost serves media and playlist files from in these
     * tests.
     */
    static final String S = "http://localhost:8931/";

    private static Playlist playlist(String id, String... files)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.id = id;
        // The title, description and source arrays can be shorter than the file list; with three
        // files, the third has no title of its own.
        builder.setTracks(files, new String[] { "A", "B" }, new String[] { "about A" }, new String[] { "asset", "live" });
        return builder.build();
    }

    // n: advance MANUAL, c: advance COMPLETED, p: previous; each gives the index, with "x" if it did not move.
    private static String walk(Playlist p, String moves)
    {
        StringBuilder out = new StringBuilder();
        for (char m : moves.toCharArray())
        {
            // Only 'p' goes backward; 'c' advances with the COMPLETED reason, and any other letter
            // advances with MANUAL.
            boolean moved = m == 'p' ? p.previous() : p.advance(m == 'c' ? Playlist.AdvanceReason.COMPLETED : Playlist.AdvanceReason.MANUAL);
            // Each move appends the index after it, prefixed with "x" when the call returned
            // false.
            out.append(out.length() > 0 ? " " : "").append(moved ? "" : "x").append(p.currentIndex());
        }
        return out.toString();
    }

    private static List<String> summary(Playlist p)
    {
        // One string per item, combining url, title, source and description, so whole lists can be
        // compared in one assertion.
        return p.items.stream().map(i -> i.url + " " + i.title + " " + i.source + " " + i.description).toList();
    }

    private PlaylistStatus load(long timestamp, Long maxAge) throws Exception
    {
        PlaylistTest.writeSaved(app, timestamp);
        Intent load = createLoadIntent(app, PlaylistTest.FILE);
        // The extra is removed first, so a null maxAge means the intent carries no max age at all.
        load.removeExtra(MAX_AGE);
        app.startService(maxAge == null ? load : load.putExtra(MAX_AGE, maxAge));
        DeviceHost.settle();
        return readStatus(app);
    }

    @Test
    public void advanceAndPreviousFollowTheOrderAndRepeatModeAtBothEnds()
    {
        Playlist p = playlist("a", "0.mp3", "1.mp3", "2.mp3");
        // With repeat off: n gives 0, p cannot go below 0 (x0), then n, n reach 2, and both a
        // manual and a completed advance stop at the end (x2 x2).
        assertEquals("0 x0 1 2 x2 x2", walk(p, "npnnnc"));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With one-track repeat, completion replays track 2 and counts as a move, a manual next at
        // the end still fails, and previous goes to 1.
        assertEquals("2 x2 1", walk(p, "cnp"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, next from 1 goes to 2 and then wraps to 0, and previous wraps back to
        // 2.
        assertEquals("2 0 2", walk(p, "nnp"));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = List.of(2, 0, 1);
        // In order 2, 0, 1, previous from 2 wraps to 1, then next goes 1→2→0→1, wrapping past the
        // last entry.
        assertEquals("1 2 0 1", walk(p, "pnnn"));
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, 1 is last in the order so next fails; previous goes 1→0→2, then fails
        // at 2, the first entry.
        assertEquals("x1 0 2 x2", walk(p, "nppp"));
    }

    @Test
    public void matchesComparesIds()
    {
        // Only ids are compared: one list with an item and one without still match, and a null
        // argument gives false.
        assertTrue(playlist("a", "0.mp3").matches(playlist("a")));
        assertFalse(playlist("a").matches(playlist("b")));
        assertFalse(playlist("a").matches(null));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsItems()
    {
        Playlist p = playlist("round", "track1.mp3", S + "live");
        p.genre = "Jazz";
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.items.get(0).artist = "Ann";
        p.setCurrentIndex(1);
        Audio540448_PlaylistManager.setCurrentPlaylist(p);
        // SAVE and load are both queued before a single settle, so the manager handles them in
        // that order.
        app.startService(new Intent(Audio540448_PlaylistManager.getActionPrefix() + "action.SAVE", null, app, Audio540448_PlaylistManager.class)
                .putExtra("com.solvalix.com.PlaylistManager.extra.FILENAME", "round.json"));
        app.startService(createLoadIntent(app, "round.json"));
        DeviceHost.settle();

        Playlist q = Audio540448_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object whose id, genre, source, index and items equal the
        // saved one.
        assertNotSame(p, q);
        assertEquals("round Jazz AUTOMATIC 1", q.id + " " + q.genre + " " + q.source + " " + q.currentIndex());
        assertEquals(summary(p), summary(q));
        // The album was never set, so it loads back as null next to the saved artist.
        assertEquals("Ann null", q.items.get(0).artist + " " + q.items.get(0).album);
    }

    @Test
    public void loadIsFreshOnlyWithinTheMaxAge() throws Exception
    {
        long now = System.currentTimeMillis();
        long hour = 3_600_000L;
        long day = 86_400_000L;
        // A file an hour old with a max age of one day is fresh; one two days old is stale, and so
        // is one stamped an hour ahead.
        assertEquals(FRESH, load(now - hour, day));
        assertEquals(STALE, load(now - 2 * day, day));
        assertEquals(STALE, load(now + hour, day));
        // A max age of 0 makes any timestamp fresh, past or future.
        assertEquals(FRESH, load(now - 2 * day, 0L));
        assertEquals(FRESH, load(now + hour, 0L));
        // With no max-age extra, a two-day-old file is stale.
        assertEquals(STALE, load(now - 2 * day, null));
    }

    @Test
    public void playlistEntriesAreReplacedByTheirParsedTracks()
    {
        // Remote playlist entries are replaced by their tracks, each keeping the entry's
        // description; an unreachable list stays as a PLAYLIST item, and the asset stays as it is.
        Playlist p = new Playlist.PlaylistExpander("x", "X").expand(
                new String[] { S + "playlist.m3u", S + "playlist.pls", S + "gone.m3u", "track1.mp3" },
                new String[] { "Mix", "List", "Gone", "Tune" }, new String[] { "m", "l", "g", "t" },
                new String[] { "remote", "playlist", "playlist", "asset" }).build();
        assertEquals(List.of(S + "media/track3.mp3 Night Tune REMOTE m", S + "media/track2.mp3 Evening Tune REMOTE m",
                S + "live Live Radio Stream LIVE l", S + "gone.m3u Gone PLAYLIST g", "track1.mp3 Tune ASSET t"), summary(p));

        // In .m3u text, relative paths resolve against the list's folder, #EXTINF gives the title,
        // "#" lines are skipped, and an entry with no title takes the entry's own title.
        p.items = Playlist.PlaylistExpander.parse("http://h/dir/list.m3u", "#EXTM3U\r\n#EXTINF:-1,One\r\nsub/one.mp3\r\n# note\r\nhttp://h/radio\r\n", "Entry", "d");
        assertEquals(List.of("http://h/dir/sub/one.mp3 One REMOTE d", "http://h/radio Entry LIVE d"), summary(p));
        // .pls entries are ordered by their number, not by line order, and File1 has no Title1, so
        // it takes the entry title.
        p.items = Playlist.PlaylistExpander.parse("http://h/list", "[playlist]\nFile2=b.mp3\nTitle2=B\nFile1=http://h/a.mp3\n", "Entry", "d");
        assertEquals(List.of("http://h/a.mp3 Entry REMOTE d", "http://h/b.mp3 B REMOTE d"), summary(p));
    }
}

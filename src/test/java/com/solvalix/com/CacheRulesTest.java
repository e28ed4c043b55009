/*
 * Covers cache rules below the activity: how AudioCacheMap.mergeFrom combines two maps, that a map
 * written by AudioCacheSaver reads back unchanged through AudioCacheLoader, and how
 * FileDownloader, started directly by intents, refuses MIME types and honours cancel requests by
 * timestamp. A local receiver records every downloader broadcast as its action's last segment plus
 * the source URI, so the download tests compare whole event sequences in order.
 */
package com.solvalix.com;

import static com.solvalix.com.CacheItem.CacheState.*;
import static com.solvalix.com.CacheTest.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import devicehost.DeviceHost;

public class CacheRulesTest extends AppTestBase
{
    @Test
    public void mergeTakesMissingAndDownloadedEntriesAsCopies()
    {
        // into has a READY and b cached at /b; from has a downloaded at /a, b cached at /other,
        // and c, which into lacks.
        AudioCacheMap into = map("a", READY), from = map("a", DOWNLOADED);
        from.setDownloaded("a", true);
        from.setPath("a", "/a");
        into.setDownloaded("b", true);
        into.setPath("b", "/b");
        from.setDownloaded("b", true);
        from.setPath("b", "/other");
        from.setStatus("c", CANCELLED);
        CacheItem held = into.getItem("a");
        // Any status callback during the merge fails the test, so mergeFrom must change entries
        // without reporting them.
        into.statusListener = (key, state) -> fail(key);

        into.mergeFrom(from);
        // held was taken before the merge, so a, downloaded only in from, is filled into into's
        // existing object; b, already downloaded in into, keeps /b.
        assertTrue(held.downloaded && "/a".equals(held.filePath) && held.state == DOWNLOADED);
        assertEquals("/b", into.getPath("b"));
        // c is added from from; changing from afterwards leaves into at CANCELLED, so the added
        // entry is a copy, not a shared object.
        assertEquals(CANCELLED, into.getState("c"));
        from.setStatus("c", ERROR);
        assertEquals(CANCELLED, into.getState("c"));
    }

    @Test
    public void savedMapReadsBackEntryForEntry() throws Exception
    {
        AudioCacheMap map = map("a", PAUSED);
        map.setDownloaded("a", true);
        map.setPath("a", "/x/a.mp3");
        map.setProgress("a", 4321);
        map.setStatus("b", READY);
        AudioCacheSaver.writeMap(app, "c.dat", map);

        AudioCacheMap back = AudioCacheLoader.readMap(app, "c.dat");
        CacheItem a = back.getItem("a");
        assertTrue(a.downloaded && a.state == PAUSED && a.progress == 4321 && a.filePath.equals("/x/a.mp3"));
        // b, set only by status, reads back present but not cached, with an empty path rather than
        // null.
        assertTrue(back.contains("b") && !back.isCached("b") && back.getPath("b").isEmpty());
    }

    /**
     * Filled by the receiver in arrival order; each entry is the action's last dotted segment, a
     * space and the FROM_URI extra.
     */
    final List<String> events = new ArrayList<>();

    /**
     * The target file is named after the URI's last path segment in the files directory; refused
     * lists MIME types the download must not accept, and timestamp is what cancels are compared
     * against.
     */
    File fetch(String uri, long timestamp, String... refused)
    {
        File to = new File(app.getFilesDir(), uri.substring(uri.lastIndexOf('/') + 1));
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", to.getPath())
                .putExtra(X + "TIMESTAMP", timestamp).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of(refused))));
        return to;
    }

    /**
     * As the test below shows, a cancel stops only requests whose timestamp is earlier than its
     * own.
     */
    void cancel(String uri, long timestamp)
    {
        app.startService(new Intent("com.solvalix.com.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", timestamp));
    }

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR" })
            filter.addAction("com.solvalix.com.FileDownloader.broadcast." + a);
        // Added so broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                events.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(X + "FROM_URI"));
            }
        }, filter);
    }

    @Test
    public void downloaderRefusesListedTypesWithoutParameters()
    {
        // Audio/MPEG is listed with different case and a parameter, yet the track is refused after
        // DOWNLOADING was already broadcast, and neither the file nor its .part remains.
        File refused = fetch(TRACK, 0, "text/html", "Audio/MPEG; q=1");
        DeviceHost.settle();
        assertEquals(List.of("DOWNLOADING " + TRACK, "ERROR " + TRACK), events);
        assertFalse(refused.exists() || new File(refused + ".part").exists());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloadsRequestedBeforeIt()
    {
        // All three are requested at 100; waiting for LIVE's .part shows it is running while
        // TRACK3 and TRACK wait behind it.
        File live = fetch(LIVE, 100);
        File queued = fetch(TRACK3, 100);
        File later = fetch(TRACK, 100);
        waitFor(new File(live + ".part")::exists);
        // TRACK3's cancel at 200 is later than its request and applies; TRACK's at 50 predates its
        // request and is ignored; LIVE's at 200 stops it mid-transfer.
        cancel(TRACK3, 200);
        cancel(TRACK, 50);
        cancel(LIVE, 200);
        DeviceHost.settle();

        // LIVE's CANCELLED comes before TRACK3's although TRACK3's cancel was sent first; TRACK3
        // never reports DOWNLOADING, and TRACK then runs to the end.
        assertEquals(List.of("DOWNLOADING " + LIVE, "CANCELLED " + LIVE, "CANCELLED " + TRACK3, "DOWNLOADING " + TRACK,
                "DOWNLOADED " + TRACK), events);
        // A cancelled download leaves no .part and no final file.
        assertFalse(live.exists() || new File(live + ".part").exists() || queued.exists());
        assertTrue(later.exists());
    }
}

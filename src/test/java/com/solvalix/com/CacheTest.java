/*
 * Drives AudioCacheService end to end through the activity's context menu and through service
 * intents against a local stream server, and checks cache states, files on disk, saved cache
 * files, broadcasts and the player. A receiver registered before each test stores the cache
 * broadcasts in heard and the latest download notification in progress. select, start and send
 * issue requests, with select and send then settling; comeBack runs the activity through a stop
 * and resume; waitFor polls for work still running on other threads.
 */
package com.solvalix.com;

import static com.solvalix.com.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import devicehost.DeviceHost;

public class CacheTest extends AppTestBase
{
    static final String SERVER = "http://localhost:8931";
    /**
     * The tests cancel LIVE while it is still being downloaded.
     */
    static final String TRACK = SERVER + "/media/track2.mp3", LIVE = SERVER + "/live", TRACK3 = SERVER + "/media/track3.mp3";
    /**
     * Prefix of every extra key the services use; FROM_URI, TO_PATH, FILE and STATUS follow it.
     */
    static final String X = "com.solvalix.com.extra.";
    final List<Intent> heard = new ArrayList<>();
    /**
     * The download notification as it stood at the last progress broadcast; null until one
     * arrives.
     */
    Notification progress;

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        for (String a : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE" })
            filter.addAction("com.solvalix.com.AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Progress broadcasts are not stored; the notification shown at that moment is
                // read from the notification manager instead.
                if (intent.getAction().equals(FileDownloader.BROADCAST_PROGRESS))
                    progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
                else
                    heard.add(intent);
            }
        }, filter);
    }

    /**
     * Checks read state from the service instance itself rather than from its saved file.
     */
    static AudioCacheService cache()
    {
        return DeviceHost.service(AudioCacheService.class);
    }

    /**
     * Builds the menu item a context-menu choice would pass, with the group as the action and the
     * id as the list position; the handler must report it handled, and settle lets the resulting
     * service work finish.
     */
    static void select(Audio540448 activity, int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        DeviceHost.settle();
    }

    /**
     * start only sends the intent, so a download it starts can still be running when the test
     * looks.
     */
    void start(String action, String uri)
    {
        app.startService(new Intent("com.solvalix.com.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri));
    }

    void send(String action, String uri)
    {
        start(action, uri);
        DeviceHost.settle();
    }

    boolean heard(String broadcast, String uri)
    {
        // A null uri matches a broadcast from any source.
        return heard.stream().anyMatch(i -> i.getAction().endsWith("." + broadcast)
                && (uri == null || uri.equals(i.getStringExtra(X + "FROM_URI"))));
    }

    List<String> statuses(String uri)
    {
        // Status broadcasts name their track in FILE rather than FROM_URI; the result keeps
        // broadcast order.
        return heard.stream().filter(i -> uri.equals(i.getStringExtra(X + "FILE"))).map(i -> i.getStringExtra(X + "STATUS")).toList();
    }

    static void comeBack(ActivityController<Audio540448> controller)
    {
        // The pause, stop, restart, resume cycle makes the activity come back to the front; settle
        // lets the work it does then finish.
        controller.pause().stop().restart().resume();
        DeviceHost.settle();
    }

    static void waitFor(BooleanSupplier condition)
    {
        // Polls up to 50 times, settling 200 ms each (about 10 s in all), then fails if the
        // condition still does not hold.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            DeviceHost.settle(200);
        assertTrue(condition.getAsBoolean());
    }

    static AudioCacheMap map(String key, CacheItem.CacheState state)
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(key, state);
        return map;
    }

    @Test
    public void bindLoadsTheSharedCacheAndMergesTheActivitysOwnFileOnce() throws Exception
    {
        AudioCacheSaver.writeMap(app, "audio_cache.dat", map(TRACK, READY));
        AudioCacheSaver.writeMap(app, "Audio540448_cache.dat", map(TRACK3, CANCELLED));
        ActivityController<Audio540448> controller = launch();

        // The shared audio_cache.dat becomes the current file, and the activity's own file is
        // merged into it and deleted.
        assertEquals("audio_cache.dat", cache().currentFileName);
        assertEquals(READY, cache().cacheMap.getState(TRACK));
        assertEquals(CANCELLED, cache().cacheMap.getState(TRACK3));
        assertFalse(app.getFileStreamPath("Audio540448_cache.dat").exists());

        // A new activity file written after the first merge is neither merged on coming back nor
        // deleted, so the merge is not repeated.
        AudioCacheSaver.writeMap(app, "Audio540448_cache.dat", map(LIVE, READY));
        comeBack(controller);
        assertFalse(cache().cacheMap.contains(LIVE));
        assertTrue(app.getFileStreamPath("Audio540448_cache.dat").exists());
    }

    @Test
    public void downloadAndPlayFetchesSavesAndPlaysTheTrack() throws Exception
    {
        Audio540448 activity = launch().get();
        // Group 11 on position 1 downloads TRACK and plays it; settle waits for the whole fetch.
        select(activity, 11, 1);

        // The cached copy must be as long as the server's file under stubs.
        assertEquals(new File("stubs/streamserver/media/track2.mp3").length(), new File(cache().getCachedPath(TRACK)).length());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TRACK));
        assertTrue(heard("DOWNLOADED", TRACK));
        // A positive progress maximum shows the notification knew the download's total size.
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0);
        assertTrue(AudioCacheLoader.readMap(app, "audio_cache.dat").isCached(TRACK));
        AudioService player = DeviceHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(TRACK, player.getCurrentItem().url);
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndRefusedResponsesStoreNothing()
    {
        Audio540448 activity = launch().get();
        // Group 12 downloads without playing; asked again for the cached track, the service
        // answers ALREADY_IN_CACHE, reports no DOWNLOADING and starts no foreground notification.
        select(activity, 12, 1);
        heard.clear();
        select(activity, 12, 1);
        assertTrue(heard("ALREADY_IN_CACHE", TRACK));
        assertFalse(statuses(TRACK).contains("DOWNLOADING"));
        assertNull(shadowOf(cache()).getLastForegroundNotification());

        String missing = SERVER + "/media/missing.mp3";
        // missing.mp3 fails on the server; the entry turns ERROR and only the earlier track2.mp3
        // stays in the cache directory.
        send("DOWNLOAD", missing);
        assertEquals(ERROR, cache().cacheMap.getState(missing));
        assertTrue(heard("ERROR", null));
        assertArrayEquals(new String[] { "track2.mp3" }, new File(cache().cacheMap.getDirectory()).list());
    }

    @Test
    public void cancelStopsARunningDownload()
    {
        Audio540448 activity = launch().get();
        // Not settling leaves the download running, so waitFor sees its .part while the state is
        // DOWNLOADING.
        start("DOWNLOAD", LIVE);
        File part = new File(cache().cacheMap.createLocalPath(LIVE) + ".part");
        waitFor(part::exists);
        assertEquals(DOWNLOADING, cache().cacheMap.getState(LIVE));

        // Group 13 on position 2 cancels LIVE; its .part and final file are both gone afterwards.
        select(activity, 13, 2);
        assertEquals(CANCELLED, cache().cacheMap.getState(LIVE));
        assertFalse(part.exists());
        assertFalse(new File(cache().getCachedPath(LIVE)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry()
    {
        Audio540448 activity = launch().get();
        // Both tracks are downloaded first; group 19 deletes TRACK through the menu and a DELETE
        // intent deletes TRACK3, and each entry goes back to READY rather than being removed.
        select(activity, 12, 1);
        select(activity, 12, 3);

        select(activity, 19, 1);
        send("DELETE", TRACK3);
        for (String uri : new String[] { TRACK, TRACK3 })
        {
            assertFalse(cache().isCached(uri));
            assertEquals(READY, cache().cacheMap.getState(uri));
            assertTrue(heard("DELETED", uri));
        }
        assertEquals(0, new File(cache().cacheMap.getDirectory()).list().length);
    }

    @Test
    public void saveAndLoadIntentsAndTheUpdaterWriteCacheFiles() throws Exception
    {
        launch();
        // SAVE_CACHE writes the in-memory state, so CANCELLED is found in the file.
        cache().setItemStatus(TRACK, CANCELLED);
        send("SAVE_CACHE", null);
        assertEquals(CANCELLED, AudioCacheLoader.readMap(app, "audio_cache.dat").getState(TRACK));

        AudioCacheSaver.writeMap(app, "audio_cache.dat", map(LIVE, READY));
        // LOAD_CACHE adds LIVE from the file while TRACK, which the file lacks, keeps its
        // CANCELLED state in memory.
        send("LOAD_CACHE", null);
        assertEquals(READY, cache().cacheMap.getState(LIVE));
        assertEquals(CANCELLED, cache().cacheMap.getState(TRACK));

        String to = new File(app.getCacheDir(), "t3.mp3").getPath();
        // FileDownloader started alone with AUDIO_CACHE_FILENAME records the download in
        // other.dat, not in the service's map, and still broadcasts DOWNLOADED.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", TRACK3)
                .putExtra(X + "TO_PATH", to).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        DeviceHost.settle();
        AudioCacheMap other = AudioCacheLoader.readMap(app, "other.dat");
        assertTrue(other.isCached(TRACK3) && to.equals(other.getPath(TRACK3)));
        assertFalse(cache().cacheMap.contains(TRACK3));
        assertTrue(heard("DOWNLOADED", TRACK3));

        // A change made after the saver wrote, before its SAVED arrives, is saved by the next
        // only-if-changed save.
        Looper saver = ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().getName().endsWith("[AudioCacheSaver]")).findFirst().get();
        // Pausing the saver holds its work; idle() runs the queued write, the STOPPED change comes
        // next, and unPause lets the rest through.
        shadowOf(saver).pause();
        start("SAVE_CACHE", null);
        DeviceHost.settle(300);
        shadowOf(saver).idle();
        cache().setItemStatus(TRACK, STOPPED);
        shadowOf(saver).unPause();
        DeviceHost.settle();
        app.startService(new Intent("com.solvalix.com.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true));
        DeviceHost.settle();
        assertEquals(STOPPED, AudioCacheLoader.readMap(app, "audio_cache.dat").getState(TRACK));
    }

    @Test
    public void syncTaskFixesEntriesAndTrackHandlersActOnTheServices()
    {
        ActivityController<Audio540448> controller = launch();
        Audio540448 activity = controller.get();
        AudioService player = DeviceHost.service(AudioService.class);
        // Group 14 on position 0 plays track1.mp3; the idle gives playback time to start.
        select(activity, 14, 0);
        DeviceHost.idleFor(Duration.ofMillis(300));
        // Entries the sync must fix on coming back: track1 claims a file that does not exist, LIVE
        // claims PLAYING, TRACK3 is QUEUED.
        cache().setDownloaded("track1.mp3", true);
        cache().cacheMap.setPath("track1.mp3", "/gone.mp3");
        cache().setItemStatus(LIVE, PLAYING);
        cache().setItemStatus(TRACK3, QUEUED);
        // autoDownload is static, so finally restores it or a failure would carry it into later
        // tests.
        CacheSettings.autoDownload = true;
        try
        {
            comeBack(controller);
        }
        finally
        {
            CacheSettings.autoDownload = false;
        }
        // track1 loses its cached flag and shows PLAYING as it plays; LIVE drops to STOPPED; with
        // autoDownload on, the QUEUED TRACK3 is downloaded.
        assertFalse(cache().isCached("track1.mp3"));
        assertEquals(PLAYING, cache().cacheMap.getState("track1.mp3"));
        assertEquals(STOPPED, cache().cacheMap.getState(LIVE));
        assertTrue(cache().isCached(TRACK3));

        // Groups 16, 15, 18 and 17 on position 0 pause, resume, restart and stop; resume goes on
        // from the paused position, and restart zeroes both the player position and the saved
        // progress.
        select(activity, 16, 0);
        int position = player.getPosition();
        assertTrue(player.isPaused() && position > 0);
        comeBack(controller);
        assertEquals(PAUSED, cache().cacheMap.getState("track1.mp3"));
        select(activity, 15, 0);
        assertTrue(player.isPlaying() && player.getPosition() >= position);
        cache().setProgress("track1.mp3", 1500);
        select(activity, 18, 0);
        assertEquals(0, player.getPosition());
        assertEquals(0, cache().getCacheItem("track1.mp3").progress);
        select(activity, 17, 0);
        assertFalse(player.hasTrack());

        // TRACK is played without being cached, so on coming back its entry is STREAMING.
        select(activity, 14, 1);
        comeBack(controller);
        assertEquals(STREAMING, cache().cacheMap.getState(TRACK));
    }
}

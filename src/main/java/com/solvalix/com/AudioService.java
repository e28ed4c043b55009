/*
 * Runs one MediaPlayer over a static shared playlist that other code installs through setPlaylist
 * or updatePlaylist, while onStartCommand turns action intents into play, pause, stop, previous
 * and next. A PLAY that names a playlist other than the installed one is parked in the pending
 * fields, and its load intent is fired. When a playlist with that id is installed, setPlaylist
 * posts playPending to the main looper, which replays the request. play builds a fresh player and
 * calls prepareAsync; onPrepared, onCompletion and onError then move the state. Each setState
 * mirrors the state into the playlist's playerState and broadcasts it, and bound clients reach the
 * instance through LocalBinder to read position and state or to seek.
 */
package com.solvalix.com;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the shared playlist with a MediaPlayer: bundled assets through openFd, the other items by
 * URL. Driven by the action intents below and by the bound activity; reports through local
 * broadcasts.
 *
 * States: Stopped -PLAY-> Preparing -prepared-> Playing -PAUSE-> Paused -PLAY (same track)-> Playing.
 * STOP, an error, or the end of the playlist lead back to Stopped.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Each constant's name() is sent as EXTRA_STATE, so renaming one changes what receivers get.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Callers get these strings through playAction() and the other action getters. START plays
     * startIndex only when autoStart is set, a playlist exists and nothing is loaded.
     */
    private static final String ACTION_START    = "com.solvalix.com.audio.action.START";
    private static final String ACTION_PLAY     = "com.solvalix.com.audio.action.PLAY";
    private static final String ACTION_PAUSE    = "com.solvalix.com.audio.action.PAUSE";
    private static final String ACTION_STOP     = "com.solvalix.com.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.solvalix.com.audio.action.PREVIOUS";
    private static final String ACTION_NEXT     = "com.solvalix.com.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX          = "com.solvalix.com.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID          = "com.solvalix.com.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE                = "com.solvalix.com.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solvalix.com.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE                = "com.solvalix.com.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE          = "com.solvalix.com.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION        = "com.solvalix.com.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT     = "com.solvalix.com.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE        = "com.solvalix.com.extra.ERROR_MESSAGE";

    /**
     * These go out through LocalBroadcastManager, so only receivers in this process hear them, and
     * broadcast() adds CATEGORY_DEFAULT to each.
     */
    private static final String BROADCAST_STATE_CHANGED    = "com.solvalix.com.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.solvalix.com.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT = "com.solvalix.com.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED    = "com.solvalix.com.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR            = "com.solvalix.com.broadcast.ERROR";

    // Static: the playlist manager sets it from its worker thread without a service instance.
    private static volatile Playlist playlist;
    // The running service, told when a playlist arrives that a play request waits for.
    private static volatile AudioService instance;

    /**
     * Not range-checked here; play returns without change when the playlist has no item at this
     * index.
     */
    public int startIndex;
    private boolean autoStart;

    private MediaPlayer player;
    private AudioItem currentItem;        //!< The track in the player, null when stopped.
    /**
     * Volatile because the static setPlaylist reads it from whatever thread calls it.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    // A play request waiting for the playlist with this id to be (re)loaded.
    private volatile String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Bound to the main looper, so playPending posted from setPlaylist runs on the main
        // thread, whichever thread installed the playlist.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Lets the static setPlaylist reach the running service; onDestroy clears it only if it
        // still points here.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        currentItem = null;
        state = PlaybackState.Stopped;
        // The playlist outlives the service, so its playerState is reset here; otherwise it would
        // keep the last state.
        Playlist p = playlist;
        if (p != null)
            p.playerState = PlaybackState.Stopped;
        // Drops any playPending still queued, so it cannot run on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this instance.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent gives a null action, matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        Playlist p = playlist;

        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
        {
            // Dropping the parked request keeps a playlist that arrives later from starting
            // playback after a stop.
            pendingPlaylistId = null;
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            // Plays only when the playlist reports that it moved; otherwise the current track goes
            // on unchanged.
            if (p != null && p.previous())
                play(p.currentIndex());
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (p != null && p.advance(Playlist.AdvanceReason.MANUAL))
                play(p.currentIndex());
        }
        else if (ACTION_START.equals(action))
        {
            if (autoStart && p != null && !hasTrack())
                play(startIndex);
        }

        // The system does not recreate the service after killing it, so playback is not resumed.
        return START_NOT_STICKY;
    }

    // PLAY: reloads the playlist first when the intent names another one, else plays the track.
    private void handlePlay(Intent intent)
    {
        Playlist p = playlist;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        // A newer PLAY always replaces an older parked one.
        pendingPlaylistId = null;
        // Example: with playlist "a" installed, id "b" plus a load intent parks the request; id
        // "a", or no load intent, plays at once from the installed playlist.
        if (id != null && loadIntent != null && (p == null || !id.equals(p.id)))
        {
            // setPlaylist/updatePlaylist plays the track once the loaded playlist arrives.
            pendingIndex = index;
            pendingTitle = title;
            pendingPlaylistId = id;
            try
            {
                // The request resumes only when a playlist whose id equals pendingPlaylistId is
                // installed.
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled load drops the request silently, with no error broadcast.
                pendingPlaylistId = null;
            }
            return;
        }

        playRequested(p, index, title);
    }

    // Plays the requested track of p; a paused current track resumes where it was.
    private void playRequested(Playlist p, int index, String title)
    {
        // Rejects a playlist that was replaced between playPending's post and its run.
        if (p == null || p != playlist)
            return;

        // Example: index -1 with current index 3 plays track 3; with no current track it plays
        // track 0.
        if (!p.isValidIndex(index))
            index = p.currentIndex() != -1 ? p.currentIndex() : 0;

        // The title names the track when the index points elsewhere in this copy.
        AudioItem item = p.itemAt(index);
        if (title != null && item != null && !title.equals(item.title))
        {
            // The first item with an equal title wins; when none matches, the index stays as it
            // was.
            for (int i = 0; i < p.size(); i++)
            {
                if (p.itemAt(i) != null && title.equals(p.itemAt(i).title))
                {
                    index = i;
                    item = p.itemAt(i);
                    break;
                }
            }
        }

        if (item == null)
            return;

        // Resume needs Paused and an equal item (same url, title and source). A PLAY for the track
        // that is already playing goes to play and starts it again from the beginning.
        if (state == PlaybackState.Paused && player != null && item.equals(currentItem))
        {
            p.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        }
        else
            play(index);
    }

    // Prepares the item at index of the playlist; onPrepared starts it.
    private void play(int index)
    {
        Playlist p = playlist;
        AudioItem item = p != null ? p.itemAt(index) : null;
        if (item == null)
            return;

        // The old player is released first, so its late callbacks fail the mp != player checks.
        releasePlayer();
        p.setCurrentIndex(index);
        // Replaying an equal item sends only state changes, not TRACK_CHANGED.
        boolean trackChanged = !item.equals(currentItem);
        currentItem = item;
        setState(PlaybackState.Preparing);
        if (trackChanged)
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; with no folder,
                // "a.mp3".
                String path = p.folder == null || p.folder.isEmpty() ? item.url : p.folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                    afd.close();
                }
            }
            else
                player.setDataSource(item.url);
            // Returns at once; the state stays Preparing until onPrepared, and preparation errors
            // arrive through onError.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException e)
        {
            // Covers openFd failures, unreadable sources and bad URLs; a null message just leaves
            // the detail out.
            fail(item, e.getMessage());
        }
    }

    private void pause()
    {
        // Ignored while Preparing, Paused or Stopped.
        if (state == PlaybackState.Playing && player != null)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    // Stops, then reports the error (after Stopped, so the message stays as the title).
    private void fail(AudioItem item, String detail)
    {
        stop();
        // Example: title empty, url "x.mp3", detail "error 1 (-1004)" builds the unable_to_play
        // text for "x.mp3" followed by ": error 1 (-1004)".
        String message = getString(R.string.unable_to_play, item.title != null && !item.title.isEmpty() ? item.title : item.url);
        if (detail != null && !detail.isEmpty())
            message += ": " + detail;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        // Mirroring into the playlist lets its holders see the player's state without binding; the
        // player type sent is always 0.
        state = newState;
        Playlist p = playlist;
        if (p != null)
            p.playerState = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Ignores a player that play has already released and replaced.
        if (mp != player)
            return;

        mp.start();
        setState(PlaybackState.Playing);

        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
        broadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;

        // The playlist's repeat and shuffle modes choose the next track.
        Playlist p = playlist;
        // When advance gives no next track, stop clears currentItem and broadcasts Stopped.
        if (p != null && p.advance(Playlist.AdvanceReason.COMPLETED))
            play(p.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion.
        if (mp == player && currentItem != null)
            fail(currentItem, "error " + what + " (" + extra + ")");
        return true;
    }

    // Sets the shared playlist; the player goes on with its track.
    public static void setPlaylist(Playlist p)
    {
        if (p == null)
            return;

        final AudioService service = instance;
        // Set before the volatile playlist is published, so readers of the new playlist see the
        // current state at once.
        p.playerState = service != null ? service.state : PlaybackState.Stopped;
        playlist = p;

        // A play request may be waiting for this playlist.
        if (service != null && service.pendingPlaylistId != null)
        {
            final Playlist loaded = p;
            // Posted rather than called, because setPlaylist may run off the main thread while the
            // player and pending fields belong to it.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playPending(loaded);
                }
            });
        }
    }

    // Replaces the playlist only with the same playlist (by id) or when there is none.
    public static void updatePlaylist(Playlist p)
    {
        Playlist current = playlist;
        // Any other playlist is ignored here, so a request parked for it waits for a call to
        // setPlaylist.
        if (current == null || current.matches(p))
            setPlaylist(p);
    }

    private void playPending(Playlist p)
    {
        // Checked again because a PLAY or STOP may have replaced or cleared the request after the
        // post.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id))
        {
            pendingPlaylistId = null;
            playRequested(p, pendingIndex, pendingTitle);
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public String getCurrentTitle()
    {
        AudioItem item = currentItem;
        return item != null && item.title != null ? item.title : "";
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    // The player is prepared (it has a position and a duration).
    private boolean isPrepared()
    {
        // Preparing is excluded because the player has no valid position or duration yet; callers
        // then get -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    // False only while paused.
    public boolean isActive()
    {
        // So Stopped and Preparing count as active too.
        return state != PlaybackState.Paused;
    }

    // The current track is not a bundled asset.
    public boolean isStreaming()
    {
        AudioItem item = currentItem;
        return item != null && !item.isAsset();
    }

    public boolean hasTrack()
    {
        // True while Preparing as well as Playing or Paused.
        return state != PlaybackState.Stopped;
    }

    public void seekTo(int ms)
    {
        if (isPrepared())
        {
            // The broadcast carries the requested position, not where the player settles.
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Stored on the playlist, so a newly installed playlist brings its own mode.
        Playlist p = playlist;
        if (p != null)
            p.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let other classes build action intents without the private constants.
     */
    public String playAction()
    {
        return ACTION_PLAY;
    }

    public String pauseAction()
    {
        return ACTION_PAUSE;
    }

    public String stopAction()
    {
        return ACTION_STOP;
    }

    public String previousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String nextAction()
    {
        return ACTION_NEXT;
    }
}

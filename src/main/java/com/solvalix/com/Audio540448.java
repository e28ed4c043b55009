/*
 * Shows one playlist of audio tracks in a RecyclerView above a panel of playback controls, and
 * drives a bound AudioService for playback and a bound AudioCacheService for the download state of
 * each track. The playlist is built straight from string-array resources, or, when it is
 * expandable, it is loaded or expanded by the Audio540448_PlaylistManager service. That service's
 * results come back as local broadcasts to PlaylistManagerReceiver, and the finished playlist is
 * read from the manager's static current playlist. onStart binds both services and registers the
 * three receivers, and onStop saves, cancels the cache sync, unbinds and unregisters, so service
 * fields are usable only between those calls. Player broadcasts update the seek bar, title and
 * play/pause buttons, while CacheSyncTask reconciles cache entries with files on storage once the
 * cache service connects. Repeat and shuffle modes are kept in shared preferences and applied
 * again to every playlist the activity adopts.
 */
package com.solvalix.com;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is passed three times to PlaylistAdapter in updateAdapter, as context, item click
 * listener and context menu listener, and it handles clicks for every button in the control panel
 * through onClick.
 */
public class Audio540448 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered with the LocalBroadcastManager in onStart for the state, position,
     * now-playing-text, track and error actions, and unregistered in onStop. The receiver
     * therefore only sees player events while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcast events are processed only if this is the playlist that is playing.

            if(!isPlayingThisPlaylist())
                return;

            if("com.solvalix.com.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.solvalix.com.extra.STATE");

                // The state extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string, including null.
                switch(AudioService.PlaybackState.valueOf(playerState))
                {
                // A new track is loading: the title is taken from the service, the pause button is
                // shown ahead of actual playback, any pause blink is stopped, and position and
                // time restart from zero.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getCurrentTitle());
                    updatePlayPauseButtons(true);

                    // Restore the image blinker.
                    stopBlink();

                    // Reset the seek bar.
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                // onStop nulls seekBar, so a Stopped event that comes before updateControls has
                // looked the view up again finds it here itself.
                case Stopped:
                    // Our seek bar may not have been loaded yet.
                    if(seekBar == null)
                        seekBar = findViewById(R.id.seekbar);

                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);

                    // Restore the image blinker
                    stopBlink();

                    // The title is cleared after a stop unless it already shows the no-track
                    // placeholder, so that placeholder text is kept rather than blanked.
                    if(statusText != null &&
                       !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // updateControls reads the duration and position again and schedules
                // progressUpdater, which only keeps running while the service reports that it is
                // playing.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);

                    // Restore the image blinker.
                    stopBlink();
                    break;

                // While paused, startBlink makes the current-time text blink until a Preparing,
                // Stopped or Playing event calls stopBlink.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }

                // Also check the icons in the list.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                    a.notifyDataSetChanged();
            }
            else if("com.solvalix.com.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing position extra counts as 0. The same value is used as the seek bar
                    // progress and as formatted time, which matches updateControls setting the
                    // seek bar maximum to getDuration.
                    int position = intent.getIntExtra("com.solvalix.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if("com.solvalix.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.solvalix.com.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. While the player is stopped, any
                // other text is blanked unless the title already shows the placeholder. For
                // example, when stopped with the title "Song A", an incoming "Song B" becomes "".
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if(audioService != null)
                    if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if("com.solvalix.com.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.solvalix.com.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title. A null message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.solvalix.com.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions. Neither branch changes
     * the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.solvalix.com.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.solvalix.com.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE requests sent to Audio540448_PlaylistManager.
     * The resulting playlist is not in the intent: it is read from the manager's static
     * getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.solvalix.com.Audio540448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The loaded playlist is handed to the service only if the service has none
                // or is already playing this playlist.

                boolean playlistRestored = true;

                // This is evaluated against the old playlist, before the field is replaced.
                // Because && binds tighter than ||, the flag is false when there is no service, or
                // when the service holds a non-null playlist that does not match ours. It is true
                // when the service has no playlist or a matching one.
                if(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    playlistRestored = false;

                // Keep track of the current repeat & shuffle settings.

                Playlist.RepeatMode   origRepeatMode  = getSavedRepeatMode();
                Playlist.ShuffleMode  origShuffleMode = getSavedShuffleMode();
                Playlist restoredPlaylist = Audio540448_PlaylistManager.getCurrentPlaylist();

                if(restoredPlaylist != null)
                {
                    playlist = restoredPlaylist;

                    // Make sure the repeat & shuffle settings of the restored playlist
                    // match our current settings.

                    playlist.repeatMode  = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    // syncServicePlaylist runs first so that, for a matching service playlist, the
                    // service's current track index and player state are copied into the new
                    // playlist before the adapter shows it.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateModeIndicators();

                    // Now write the playlist back to persistent storage.

                    savePlaylist();

                    if(playlistRestored)
                    {
                        // audioService cannot be null here, because playlistRestored is only true
                        // when audioService was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // The service connection may already have set up the controls, so after
                    // resyncing, the pause blink is started again if this playlist is paused in
                    // the service.
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if ("com.solvalix.com.Audio540448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No loaded playlist came back, so the activity falls back to expanding the
                // playlist from resources, which also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.solvalix.com.Audio540448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Unlike PLAYLIST_LOADED, this path neither saves (expandPlaylist already asked
                // the manager to save after expanding) nor calls updateControls, and it stops the
                // refresh animation even when no playlist was produced.
                boolean playlistRestored = true;

                if(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    playlistRestored = false;

                Playlist.RepeatMode   origRepeatMode  = getSavedRepeatMode();
                Playlist.ShuffleMode  origShuffleMode = getSavedShuffleMode();
                Playlist restoredPlaylist = Audio540448_PlaylistManager.getCurrentPlaylist();

                if(restoredPlaylist != null)
                {
                    playlist = restoredPlaylist;

                    playlist.repeatMode  = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateModeIndicators();

                    if(playlistRestored)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.solvalix.com.Audio540448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do with this at the moment.
            }
            else if ("com.solvalix.com.Audio540448.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Enum.valueOf requires the status to be an exact PlaylistStatus name. Only an
                // expanding error needs handling here, to stop the animation that expandPlaylist
                // started. Load and save errors leave the UI unchanged.
                String playlistManagerStatus = intent.getStringExtra("com.solvalix.com.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null)
                {
                    switch (PlaylistStatus.valueOf(playlistManagerStatus))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that compares each playlist item's cache entry with the file on storage and
     * with the player's state, fixing flags and states through the cache service. It returns
     * whether anything changed so that onPostExecute can refresh the list. cacheConnection starts
     * it on connect and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set by cacheConnection before execute(). doInBackground reads the owner's playlist and
         * service fields from the worker thread.
         */
        Audio540448 owner;

        @Override
        protected final Object doInBackground(Object... args)
        {
            boolean playlistChanged = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean storageReady;
                String mountStatus;

                // Get the status of the external storage.

                mountStatus = Environment.getExternalStorageState();

                // A read-only mount counts as ready because the pass only checks whether cached
                // files exist.
                if (Environment.MEDIA_MOUNTED.equals(mountStatus) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mountStatus))
                    storageReady = true;
                else
                    storageReady = false;

                // Determine the type of download capability.

                boolean autoDownload = CacheSettings.isAutoDownload();

                // Are we playing anything?

                if (owner.audioService != null)
                {
                    // Computed once per pass. When this playlist is not the service's, item stays
                    // the empty placeholder and no row is treated as the current track.
                    boolean playlistIsPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem item = AudioItem.empty();

                    if (playlistIsPlaying)
                        item = owner.audioService.getCurrentItem();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        boolean itemIsStreaming = false;
                        AudioItem plItem = owner.playlist.itemAt(i);
                        if (plItem != null)
                        {
                            String fromUri = plItem.url;

                            // Is the current audio service item the same as this one (by filename)?

                            if (item != null && plItem.url != null && item.url != null)
                                itemIsStreaming = AudioItem.fileName(plItem.url).equalsIgnoreCase(AudioItem.fileName(item.url));

                            // Does our map have an entry for this item?

                            if (owner.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

                                // An entry flagged as downloaded whose file cannot be confirmed
                                // loses the flag. The file counts as missing when storage is not
                                // mounted or filePath is empty, so an unmounted card also clears
                                // the flag.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;

                                    if (storageReady && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                        fileExists = (new File(owner.audioCacheService.getCachedPath(fromUri))).exists();

                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(fromUri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (storageReady && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                        fileExists = (new File(owner.audioCacheService.getCachedPath(fromUri))).exists();

                                    if (fileExists)
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    else
                                        owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    playlistChanged = true;
                                }

                                cacheState = cacheItem.state;

                                // A queued entry starts downloading here only when auto-download
                                // is enabled and the item is downloadable and not a live source.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (plItem.isDownloadable() && !plItem.source.isLive())
                                        owner.audioCacheService.downloadFile(plItem.url);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistIsPlaying || !itemIsStreaming)
                                    {
                                        owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // If we're playing this one, set its status.

                            if (playlistIsPlaying && itemIsStreaming)
                            {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;

                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else if (owner.audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;

                                if (newState != CacheItem.CacheState.NONE)
                                {
                                    owner.audioCacheService.setItemStatus(fromUri, newState);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else    // we're not playing anything.
                {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem plItem = owner.playlist.itemAt(i);
                        if (plItem != null)
                        {
                            String fromUri = plItem.url;

                            // Does our map have an entry for this item?

                            if (owner.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;

                                    if (storageReady && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                        fileExists = (new File(owner.audioCacheService.getCachedPath(fromUri))).exists();

                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(fromUri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (storageReady && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                        fileExists = (new File(owner.audioCacheService.getCachedPath(fromUri))).exists();

                                    if (fileExists)
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    else
                                        owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean. onPostExecute casts it back, and that cast relies on this
            // method being the only producer.
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object resultObj)
        {
            // onPostExecute runs on the UI thread. A cancelled task, or a pass that changed
            // nothing, leaves the list as it is.
            boolean playlistChanged = ((Boolean)resultObj).booleanValue();

            if (!isCancelled() && playlistChanged && owner.recyclerView != null)
            {
                // Update the view to reflect the changes.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private static boolean enabled = true;

    /**
     * Shared by every instance. isParentReachable asks it whether the "material" theme is
     * supported.
     */
    static private AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * This class's position in the activity_000_classes array, found in onCreate, or -1 when
     * absent. The share actions use it to look up the app label.
     */
    int activityIndex = -1;

    /**
     * serviceBound tracks a live player connection. bindRequested tracks that bindService was
     * called, so onStart does not bind twice and onStop unbinds even before the connection has
     * arrived.
     */
    private boolean    serviceBound           = false;
    private boolean    bindRequested          = false;
    /**
     * These six fields are the content of the track info dialog. setTrackInfo or the tag listener
     * fills them, onPrepareDialog shows them, and onSaveInstanceState keeps them across
     * recreation.
     */
    String             trackTitle;
    String             trackAlbum;
    String             trackArtist;
    String             trackYear;
    String             trackShoutcast;
    String             trackDescription;
    private View       trackInfoView;
    /**
     * The item whose info dialog 3 is fetching. It is saved as a parcelable so that a recreated
     * activity can show the dialog again.
     */
    AudioItem          pendingTrackItem;
    private TextView   titleView;

    /**
     * The last text given to setTrackTitle, recorded even when the view is missing. Several paths
     * compare it with the no-track string to decide whether to overwrite the title.
     */
    private String     statusText;
    private SeekBar    seekBar;
    private TextView   currentTimeView;
    private TextView   totalTimeView;
    /**
     * When a live item's url equals this value, onPrepareDialog skips the metadata fetch and shows
     * empty metadata. It is restored from and saved under the "LastBad7Html" key.
     */
    volatile String    lastFailedUrl;

    /**
     * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it,
     * and the listeners clear it when they finish.
     */
    TrackInfoLoader    trackInfoTask;
    private LocalBroadcastManager localBroadcastManager;

    private ImageButton pauseButton;
    private ImageButton playButton;

    private int         toolbarColor;            //!< The toolbar's non-thumbnail color

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver   setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;

    private CacheSyncTask cacheTask;
    private AudioCacheControl boundCache;

    /**
     * Remember which ringtone menu action (1 ringtone, 2 notification, 3 alarm) and which row
     * started a permission flow, across the permission dialog or the system settings screen. -1
     * means no flow is pending.
     */
    private int permissionRequestCode               = -1;
    private int permissionRequestIndex              = -1;

    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState saves it and
     * onPrepareDialog restores it, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView     recyclerView;
    /**
     * The activity's playlist. onServiceConnected can swap it for the service's own instance when
     * the two match, and the playlist manager broadcasts replace it with the loaded or expanded
     * result.
     */
    private Playlist           playlist;

    private PlayerType      playerType              = PlayerType.STREAM;

    /**
     * Only set when the menu keeps the refresh item. Expanding its action view serves as the
     * progress indicator.
     */
    private MenuItem        refreshMenuItem;

    private boolean         retainingInstance;
    /**
     * Created once and reused, so that a new message replaces the text of the visible toast
     * instead of queueing another one.
     */
    private Toast           toast                   = null;

    /**
     * Semi-opaque white (alpha 0xDF of 0xFF) until applyThemeColors sets the theme's colors.
     * iconColor tints the controls and activeIconColor tints the mode indicators.
     */
    private int             iconColor               = 0xDFFFFFFF;
    private int             activeIconColor         = 0xDFFFFFFF;

    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu then
     * starts the animation, and the flag is kept in the saved state.
     */
    private boolean         progressPending;       //!< Whether we have to start the progress graphic.
    boolean                 showingTrackInfo;      //!< True when we should show or are showing the track info dialog.

    private boolean         playlistExpandable;    //!< The current playlist is one that should get expanded.
    private boolean         needRefreshAction;     //!< Causes the menu to include the Refresh option.
    private boolean         autoPlayFirst;         //!< Playback should start with the first item in the list.
    /**
     * Row to play taken from the starting intent's "AutoPlayTrack" extra. onServiceConnected or
     * updateAdapter uses it once and then resets it to -1.
     */
    private int             autoPlayTrack = -1;
    private boolean         ringtoneMenuEnabled = true;
    private boolean         notificationMenuEnabled = true;
    private boolean         alarmMenuEnabled = true;
    private boolean         shareMenuEnabled = true;
    private boolean         shareActionEnabled = true;

    /**
     * Visibility that the blink task applies to the current-time text on its next run. It flips on
     * every run.
     */
    private boolean         blinkVisible = false;
    private final Handler   handler = new Handler();

    /**
     * Display rotation recorded when the activity is created.
     */
    private int             lastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder gives the service through serviceRef. Later code checks audioService for
            // null before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlink();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts ours without auto-starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Keep using the restored playlist.

                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter )recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track requested by the starting intent wins over autoPlayFirst. Both are
                // cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // clear value.
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Set shuffle & repeat indicators to the saved values.

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding the cache service loads its map, merges this activity's own cache file and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Every bind selects the shared cache file. When the service has another file loaded,
            // that file's map is stored and saved under its own name before switching, so the
            // switch loses no entries.
            String filename = "audio_cache.dat";
            if (filename.length() > 0)
            {
                if (audioCacheService.cacheMap != null)
                {
                    if (!filename.equals(audioCacheService.currentFileName))
                    {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0)
                            audioCacheService.setCurrentFile(filename, true);
                        else
                        {
                            // Store and save the current map, then switch over to the requested one.

                            AudioCacheService.putCacheMap(audioCacheService.currentFileName, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.setCurrentFile(filename, false);
                        }
                    }
                }
                else
                    audioCacheService.setCurrentFile(filename, false);
            }

            // Merge this activity's own cache file into the current one.

            filename = "Audio540448_cache.dat";
            if (filename.length() > 0)
                if (!AudioCacheService.isNotFound(audioCacheService, filename))
                    if (!filename.equals(audioCacheService.currentFileName))
                    {
                        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                        intent.putExtra("com.solvalix.com.extra.FILENAME", filename);
                        intent.putExtra("com.solvalix.com.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }

            // A new sync pass runs each time the connection is made, and onStop cancels it. The
            // owner must be set before execute().
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio540448.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Android calls this only when the service's process is lost, not on unbindService,
            // which is why onStop clears cacheBound itself.
            cacheBound = false;
            boundCache = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            // Each run shows or hides the current-time text according to blinkVisible and flips
            // the flag. startBlink schedules the task and stopBlink removes it and leaves the text
            // visible.
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //! Updates the seekbar's progress and the current time once a second while playing.

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The updater reschedules itself through seekBar.postDelayed every 1000 ms only while
            // the service reports playing, so a pause or stop ends the loop without a separate
            // cancel.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        // A position of -1 from the service is shown as 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With an empty title the url alone is used. Otherwise
     * album, artist and year go in parentheses: title "Song" with album "Best" and year "1999"
     * gives "Song (Best, 1999)", and that result is placed inside the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                if (item.url != null && item.url.length() > 0)
                {
                    // track URL is defined, so show it instead.
                    result = item.url;
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = false;
                if (album != null && album.length() > 0)
                    haveAlbum = true;

                boolean haveArtist = false;
                if (artist != null && artist.length() > 0)
                    haveArtist = true;

                boolean haveYear = false;
                if (year != null && year.length() > 0)
                    haveYear = true;

                // Any descriptive information is shown in parentheses.

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", ";
                            title += artist;
                        }

                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                result = title;
                // When the item shows its url, the url is appended after a single space.
                if (item.showsUrl())
                {
                    if (result.length() > 0)
                        result += " ";
                    result += item.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the action code and row, then ensures storage write permission. If it is missing, the
     * code either shows a rationale dialog or asks directly, and the answer arrives in
     * onRequestPermissionsResult with the same code 1 to 3. If permission is granted, the ringtone
     * is set at once.
     */
    private void requestRingtonePermission(int id, int index)
    {
        permissionRequestCode = id;
        permissionRequestIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio540448.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                            }
                        });
                return;
            }

            // Returning leaves the code and index set so that onRequestPermissionsResult can find
            // the row after the user answers.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
            return;
        }

        // The menu ids 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM.
        switch(id)
        {
        case 1:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON file no older than maxAge milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.solvalix.com.Audio540448.PlaylistManager.action.LOAD", null, this, Audio540448_PlaylistManager.class);
        intent.putExtra("com.solvalix.com.PlaylistManager.extra.FILENAME", "Audio540448_playlist.json");
        intent.putExtra("com.solvalix.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info fields from the stream's metadata.
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;

        // TrackMetadata.empty() is compared by reference as a sentinel. With metadata, the song
        // title follows the item title after a blank line: "Radio X" and "Tune" give "Radio X",
        // two line separators, then "Tune". The station block then lists status, listeners, peak,
        // maximum and bitrate, one per line.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackTitle = item.title;
            shoutcast = "";
        }

        // Live stream metadata has no artist, album or year, so those rows are cleared, and
        // onPrepareDialog hides them.
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called from the metadata listener. Posting to the handler runs the dialog changes on the
     * main thread after the current callback: the progress dialog 3 is removed and the info dialog
     * 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Static entry point that takes the activity explicitly and forwards to the instance method.
     */
    static void showTrackInfo(Audio540448 owner, AudioItem item, TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    // Drops the finished track info request, as showTrackInfo does before it shows the dialog.
    static void clearTrackInfo(Audio540448 owner)
    {
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
    }

    // The track info dialog's fields are shown again from the top.
    static void refreshTrackViews(Audio540448 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    // Drops the old track info dialog, so that the next showDialog(2) builds it anew.
    static void prepareTrackDialog(Audio540448 owner)
    {
        owner.removeDialog(2);
    }

    /**
     * Shows the shuffle state by tint: SEQUENTIAL uses activeIconColor and SHUFFLE uses iconColor
     * on the drawable already shown. Any other constant gets the default drawable and
     * activeIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;

            switch(mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeIconColor;
                break;

            case SHUFFLE:
                color = iconColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, updates the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the toast. commit writes synchronously,
     * so getSavedShuffleMode reads the new mode at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Use the same shuffle order as our copy when the sizes agree.

                boolean copied = false;
                // The service playlist takes a copy of our shuffle order when it has no items or
                // when the sizes agree. Otherwise it shuffles on its own, and its order can then
                // differ from ours.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }

                if (!copied)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            int color;

            switch (mode)
            {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeIconColor;
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = iconColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, our playlist gets the field, and the mode
     * name is stored under REPEAT_MODE so the indicators and menus read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnCancelListener cancelClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesClickListener);

        builder.setNegativeButton(android.R.string.cancel, yesClickListener);

        builder.setOnCancelListener(cancelClickListener)
            .create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and only when the
     * service is playing this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        // Show either pause or play, but not both.

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url never counts as a new failure. Otherwise the url must differ from the last
     * recorded failing url.
     */
    private boolean isNewFailure(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * From Android M on, writing ringtone settings needs the user to allow it in the system
     * settings screen. Request code 50 brings the result to onActivityResult, which resumes the
     * stored action.
     */
    private void requestSettingsPermission(int id, int index)
    {
        permissionRequestCode = id;
        permissionRequestIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The result comes back to onActivityResult with request code 50. If
                            // write permission was granted there, the stored code and index resume
                            // the ringtone request.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.solvalix.com"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // When the service has a playlist and it is not the activity's current instance, a new
            // playlist that does not match it is not handed over at all, so the service keeps
            // playing its own list.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service playlist's current index is reused only when its item is the
                    // service's current track. Otherwise the new playlist is searched, first for
                    // an equal item and then for the same url ignoring case. For example, a
                    // service on row 3 of a list with the same id keeps row 3, and -1 leaves the
                    // new playlist's index as it is.
                    int index = servicePlaylist.currentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Try matching the AudioItem first, then its url.

                            index = findAudioItem(newPlaylist, item);
                            if (index == -1)
                                index = findAudioContent(newPlaylist, item.url);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The player state is copied so that the new playlist reflects the service's
                // playing, paused or stopped state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Index of the first item equal to the given one, or -1 when the playlist has no items, the
     * item is null, or no row matches.
     */
    private static int findAudioItem(Playlist playlist, AudioItem item)
    {
        if (playlist.items != null && item != null)
        {
            int size = playlist.items.size();
            for (int i = 0; i < size; i++)
            {
                if (item.equals(playlist.items.get(i)))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first item whose url equals the given one ignoring case. Items with a null url
     * never match, and a null url returns -1.
     */
    private static int findAudioContent(Playlist playlist, String url)
    {
        if (playlist.items != null && url != null)
        {
            int size = playlist.items.size();
            for (int i = 0; i < size; i++)
            {
                if (url.equalsIgnoreCase(playlist.items.get(i).url))
                    return i;
            }
        }
        return -1;
    }

    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means no swatch color: the icon color is then taken from the toolbar theme
     * style, and it keeps its previous value when the theme defines no toolbar theme.
     * activeIconColor is then derived from iconColor through the theme's tint when one exists.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                accentColor = ThemeUtils.getStyleColor(ThemeUtils.loadThemeStyle(this, toolbarResId));
                iconColor = accentColor;
            }
        }
        else
            iconColor = accentColor;

        activeIconColor = iconColor;

        int toolbarResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
            activeIconColor = ThemeUtils.getTintedColor(ThemeUtils.loadThemeStyle(this, toolbarResId), iconColor);

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(iconColor);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the row is valid, the item
     * is not a live stream, and a ringtone is not being set on a device without a phone. Only then
     * does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int typeId)
    {
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(index))
                    item = playlist.itemAt(index);

                if(item != null)
                {
                    if(item.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeId)), Toast.LENGTH_LONG).show();
                    else
                    {
                        // hasPhone is false only when the TelephonyManager reports
                        // PHONE_TYPE_NONE.
                        if(!hasPhone() && typeId == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solvalix.com.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solvalix.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solvalix.com.SetRingtoneService.RINGTONE_TYPE", typeId);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeId)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);    // total duration of track
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int position)
    {
        // The current index is moved even when nothing can be played, so the list still marks the
        // chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter's playlist, which updateAdapter keeps set to the same
        // instance as the field.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(position) : null) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The service is told to play through a started command with the row index, after it
            // has been given the full playlist without auto-start.
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.solvalix.com.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling titleView makes setTrackTitle look the view up again on its next call.
            titleView = null;
            // This is reached only when audioService is set but onServiceDisconnected has cleared
            // serviceBound. Binding again leaves the control update to onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);    // current time (position)
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than the three handled ones
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int typeId)
    {
        int nameId;

        switch(typeId)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + typeId);
        }

        return getString(nameId);
    }

    private void setTrackTitle(String text)
    {
        // Recorded even if the view is not found, so onSaveInstanceState keeps the text and later
        // comparisons see it.
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);    // track title bar
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Seeds the manager's static current playlist with an empty playlist carrying the id, the
     * saved modes and the owner class, then passes the resource array ids so the manager builds
     * the items and saves them to the JSON file. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solvalix.com.Audio540448.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540448_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio540448/playlist_982136_850642_540448";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerName = getClass().getName();

        Audio540448_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.solvalix.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540448_track_files);
        intent.putExtra("com.solvalix.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540448_track_titles);
        intent.putExtra("com.solvalix.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540448_track_descriptions);
        intent.putExtra("com.solvalix.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540448_track_types);

        intent.putExtra("com.solvalix.com.PlaylistManager.extra.FILENAME", "Audio540448_playlist.json");
        intent.putExtra("com.solvalix.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once. Later calls only swap its playlist, so the RecyclerView
        // keeps its adapter and scroll state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter )recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll back to where the caller was.

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        // Scrolls to the row stored by savePosition under listIndex, or to row 0 when none was
        // stored.
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null)
        {
            // A requested track starts only when the service is active, or when it is paused on
            // another playlist. The request is cleared either way, so it is used at most once.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                    return;

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // Repeat and shuffle modes are kept in this named file, apart from the activity-private
        // preferences that savePosition writes.
        return getSharedPreferences("com.solvalix.com.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePosition()
    {
        // Store the item at the top of the screen so that we can restore
        // back to the same place later.

        if(layoutManager != null)
        {
            // The first fully visible row is stored. NO_POSITION, as with an empty list, is stored
            // as row 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M, apps need no runtime grant to write system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation()
    {
        // Before the options menu exists, the request is remembered in progressPending and
        // onCreateOptionsMenu starts the animation.
        if(refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();

        progressPending = false;
    }

    private void updateControls()
    {
        // The seek bar is looked up on every call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With the service playing this playlist, the bar is enabled and scaled to the track
            // duration. The title is replaced only when it is missing or shows the placeholder,
            // and the progress loop starts if the service is playing.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek. Programmatic setProgress calls from the
                        // receiver and from progressUpdater would otherwise send the player back
                        // to positions it already reported.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // With no service, or with another playlist playing, the panel shows an idle state:
            // disabled bar, 0:00 times, the no-track title and no blink.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Also check the icons in the list.
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
                a.notifyDataSetChanged();
        }
    }

    private void savePlaylist()
    {
        // The manager saves the playlist set through setCurrentPlaylist, so that call must come
        // before startService.
        Intent intent = new Intent("com.solvalix.com.Audio540448.PlaylistManager.action.SAVE", null, this, Audio540448_PlaylistManager.class);
        intent.putExtra("com.solvalix.com.PlaylistManager.extra.FILENAME", "Audio540448_playlist.json");
        Audio540448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        // The running flag keeps a second start from scheduling the blink task twice.
        if (blinker != null && !blinker.running)
        {
            blinker.blinkHandler.postDelayed(blinker.blinkTask, blinker.blinkDelay);
            blinker.running = true;
        }
    }

    private void stopBlink()
    {
        // Removing the callbacks and making the text visible again keeps a pause from leaving the
        // time hidden. Nothing happens while the time view has not yet been looked up.
        if (blinker != null && currentTimeView != null)
        {
            blinker.blinkHandler.removeCallbacks(blinker.blinkTask);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onPlaylistItemSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id is the action code and its item id is the row, which
        // onContextItemSelected reads back. The ringtone entry is added only on devices with a
        // phone.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.itemAt(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasPhone())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio540448_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable only when the theme helper supports the "material"
        // theme.
        return themeHelper.isSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen started by requestSettingsPermission. If writing is
        // now allowed, the stored action resumes with the storage permission step. Otherwise the
        // pending request is dropped.
        if (requestCode == 50)    // request for permission to write to system settings.
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && permissionRequestIndex != -1)
                    requestRingtonePermission(permissionRequestCode, permissionRequestIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            // Play hands our playlist to the service and asks it to play our current index, or row
            // 0 without a playlist.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solvalix.com.extra.TRACK_INDEX",  playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.solvalix.com.extra.PLAYER_TYPE",  0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                break;

            // When the service is playing this playlist, previous goes to the service. Otherwise
            // only our playlist's cursor moves, and the list is refreshed to mark it.
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Next works the same way: through the service while it is playing this playlist,
            // otherwise by a manual advance of our own playlist.
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:

                // The shuffle button toggles from the saved mode, not from the playlist's field.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                // from the saved mode, with a toast for each step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index;

        // The item id carries the row chosen in onCreateItemContextMenu. Top-level items use -1
        // and are passed to the superclass.
        if ((index = item.getItemId()) != -1)   // for top level menu items the item index is -1.
        {
            int type = item.getGroupId();
            switch(type)
            {
            case 1: // ringtone
                if (ringtoneMenuEnabled)
                {
                    // When system settings can be written, only storage permission is still
                    // needed. Otherwise the write-settings screen comes first, and
                    // onActivityResult resumes from there.
                    if(canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestSettingsPermission(1, index);
                }
                break;

            case 2: // notification
                if (notificationMenuEnabled)
                {
                    if(canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestSettingsPermission(2, index);
                }
                break;

            case 3: // alarm
                if (alarmMenuEnabled)
                {
                    if(canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestSettingsPermission(3, index);
                }
                break;

            case 4: // share
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    String uri = null;
                    int tipId = 0;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.itemAt(index);
                        if (selectedItem != null)
                        {
                            // The share text is the track description, or the listening_to text
                            // with the app label when that description is empty.
                            uri = describeTrack(selectedItem);
                            if (uri.length() == 0)
                                uri = getString(R.string.listening_to, AppLabels.getAppLabel(this, activityIndex));
                        }
                        else
                            tipId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        tipId = R.string.error_no_playlist;

                    if (uri != null)
                    {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, uri);
                    }
                    else
                        Toast.makeText(this, tipId, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6: // track info
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.itemAt(index);
                    if (selectedItem != null)
                    {
                        // showDialog(3) leads to onPrepareDialog for id 3, which starts the fetch
                        // for this pending item.
                        pendingTrackItem = selectedItem;
                        showDialog(3);    // getting track info
                    }
                }
                break;

            case 11:    // context menu->download and play
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.itemAt(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                    {
                        // PendingIntent identity ignores extras, so distinct request codes keep
                        // each of these from matching and reusing an earlier PendingIntent with an
                        // equal intent.
                        int pendingId = IdGenerator.next();

                        String title = selectedItem.title;
                        Intent downloadIntent = new Intent("com.solvalix.com.audio.action.PLAY", null, this, AudioService.class);
                        downloadIntent.putExtra("com.solvalix.com.extra.TRACK_INDEX", index);
                        downloadIntent.putExtra("com.solvalix.com.extra.PLAYER_TYPE", 0);

                        if(playlist != null)
                            downloadIntent.putExtra("com.solvalix.com.extra.PLAYLIST_ID", playlist.id);

                        downloadIntent.putExtra("com.solvalix.com.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio540448_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty())
                            downloadIntent.putExtra("com.solvalix.com.extra.TITLE", title);

                        // The pending intent allows the playlist to be reloaded
                        // before playback of the downloaded file.

                        Intent playlistIntent = Audio540448_PlaylistManager.createLoadIntent(this,
                            "Audio540448_playlist.json");
                        downloadIntent.putExtra("com.solvalix.com.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        // The autoplay intent asks the player to play this row from this playlist
                        // once the download ends. The embedded load intent lets the playlist be
                        // reloaded from its JSON file first.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, pendingId, downloadIntent, 0);
                        if(autoplayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same
                            // download is sent as a started command carrying the url and the
                            // autoplay intent.
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.url, false, true, autoplayIntent);
                            else
                            {
                                Intent downIntent = new Intent("com.solvalix.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downIntent.putExtra("com.solvalix.com.extra.FROM_URI", selectedItem.url);
                                downIntent.putExtra("com.solvalix.com.extra.AUTOPLAY", true);
                                downIntent.putExtra("com.solvalix.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downIntent);
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:    // context menu->cache
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.itemAt(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                    {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(selectedItem.url);
                        else
                        {
                            Intent intent = new Intent("com.solvalix.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solvalix.com.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.solvalix.com.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:    // context menu -> cancel
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.itemAt(index);
                    if (selectedItem != null)
                    {
                        AudioCacheService service = audioCacheService;
                        String url = selectedItem.url;

                        // Only queued or running downloads can be cancelled.

                        if (service.cacheMap != null && url != null && url.length() > 0)
                        {
                            // The cancel request goes to FileDownloader with the url, the current
                            // time and the cache file name, so the downloader can match it to the
                            // right cache.
                            CacheItem.CacheState state = service.cacheMap.getState(url);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.solvalix.com.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.solvalix.com.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.solvalix.com.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.solvalix.com.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Both entries start the row through playTrack.
            case 14:    // play from beginning
            case 15:    // play from current position
                playTrack(index);
                break;

            case 16:    // context menu->pause
                // Pause and stop act only when the service is playing this playlist and the row
                // can be played. They clear startIndex and auto-start before sending the command.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:    // context menu->stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:    // context menu -> reset resume point
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;

                    // When this playlist is playing, the player is sought to 0 and the stored
                    // progress is cleared. Otherwise only the cached progress is cleared. The list
                    // refreshes only if something was done.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.urlAt(index), 0);
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.urlAt(index), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:    // context menu-> delete
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.itemAt(index);
                    if (selectedItem != null)
                    {
                        // The cached copy is deleted through the bound service when it is
                        // connected, and otherwise through a started DELETE command.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(selectedItem.url);
                        else
                        {
                            Intent intent = new Intent("com.solvalix.com.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solvalix.com.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540448_activity_title);

        // Get access to the music control panel and inflate into the reserved space.

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The control panel layout is inflated into the stub. NO_ID keeps the id declared in
            // that layout on the inflated view.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Playlist Previous/Next buttons
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Shuffle modes
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // Repeat
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);

        // The layout must contain R.id.recycler, because recyclerView is used here without a null
        // check.
        recyclerView.setHasFixedSize(true);

        // Use vertical layout (like a ListView).
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The full class name is compared with the package prefix plus each array entry. With
        // package "com.solvalix.com" and entry "Audio540448", the entry matches this class and its
        // index is stored.
        if (activityIndex == -1)
        {
            int index = -1;
            String activityName = getClass().getName();

            String activityPrefix = getPackageName() + ".";

            String[]    activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            int count = activityClasses.length;
            for (int i = 0; i < count; ++i)
            {
                if (activityName.equals(activityPrefix + activityClasses[i]))
                {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean gettingTrackInfo = false;

        // Restores the track info dialog content, the title text and the refresh flags.
        // gettingTrackInfo records that a dialog was showing or being fetched.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = showingTrackInfo || pendingTrackItem != null;

            trackTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackYear        = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;

        // Only one manager request runs at a time. An expandable playlist loads the saved JSON
        // when it is at most 24 hours old (86,400,000 ms), or with a maximum age of 0 when a track
        // info dialog is being restored. Otherwise the playlist is built synchronously from the
        // resource arrays.
        if (!Audio540448_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.shouldExpand(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAge;

                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAge = 24 * 60 * 60 * 1000L;
                else
                    maxAge = 0;

                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540448/playlist_982136_850642_540448";
                builder.mode = Playlist.PlaylistBuilder.BuilderMode.RESOURCES;

                Resources resources = getResources();

                builder.setTracks(resources.getStringArray(R.array.Audio540448_track_files),
                    resources.getStringArray(R.array.Audio540448_track_titles),
                    resources.getStringArray(R.array.Audio540448_track_descriptions),
                    resources.getStringArray(R.array.Audio540448_track_types));

                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerName = getClass().getName();

                playlist = builder.build();
                updateAdapter();
            }
        }
        else
        {
            // While the manager is already busy, no new request is started. The flags are only
            // recomputed on a fresh start, and the animation resumes if an expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.shouldExpand(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio540448_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Allow the volume control buttons to adjust the streaming music.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // The first pass of theme colors uses the toolbar theme, until onToolbarSwatchReady passes
        // a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        // Dialog 2 is created once and filled in onPrepareDialog. removeDialog(2) forces a
        // rebuild. Closing it by either route clears showingTrackInfo so it is not restored.
        case 2:     // track info
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }})
                    .create();
            }

        case 3:     // getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and clears the pending
            // item, so no info dialog follows.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        removeDialog(3);
                    }
                }
            });

            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is promoted to an action button when there is room. The refresh item is kept only
        // for expandable playlists, and a deferred animation request is honoured now that the item
        // exists.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch keeps its listener from acting on a destroyed activity. Nulling
        // audioService stops later callbacks from reaching the service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;
        String uri = "";

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding again, because updateAdapter scrolls
            // to the stored row when the new playlist arrives.
            savePosition();
            expandPlaylist();

            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share:
            // With a track loaded, the share text uses the service's title (skipping the
            // placeholder) and the url when the item shows it. Otherwise it uses our playlist's
            // current item, with the app label as the last fallback.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getCurrentTitle();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    uri = getString(R.string.listening_to, title);

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.showsUrl())
                {
                    if (uri.length() > 0)
                        uri += " ";
                    uri += currentItem.url;
                }
            }
            else
            {
                if (playlist != null && playlist.currentIndex() != -1)
                    uri = describeTrack(playlist.currentItem());
            }
            if (uri.length() == 0)
                uri = getString(R.string.listening_to, AppLabels.getAppLabel(this, activityIndex));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, uri);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving the scroll position on every pause lets updateAdapter return to it after
        // recreation or a refresh.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2. Each optional row is shown only when its text is non-empty, together
        // with its heading and separator. The description's scroll offset is restored after layout
        // through post.
        if (id == 2)    // track info
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Structure defined in audio_track_info.xml
                View      lineView;
                TextView  lineText;
                ScrollView scrollView;

                lineText = trackInfoView.findViewById(R.id.title_text);

                if (lineText != null)
                {
                    if (trackTitle != null && trackTitle.length() > 0)
                        lineText.setText(trackTitle);
                    else
                        lineText.setText(getString(R.string.track_has_no_title));
                }

                lineView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView2 = trackInfoView.findViewById(R.id.artist_line);
                lineText = trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    // show it
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.VISIBLE);
                    if(lineText != null)
                    {
                        lineText.setText(trackArtist);
                        lineText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // hide it
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.GONE);
                    if(lineText != null)
                        lineText.setVisibility(View.GONE);
                }

                lineView = trackInfoView.findViewById(R.id.album_heading);
                lineView2 = trackInfoView.findViewById(R.id.album_line);
                lineText = trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    // Show it
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.VISIBLE);
                    if(lineText != null)
                    {
                        lineText.setText(trackAlbum);
                        lineText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // hide it
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.GONE);
                    if(lineText != null)
                        lineText.setVisibility(View.GONE);
                }

                lineView = trackInfoView.findViewById(R.id.year_heading);
                lineView2 = trackInfoView.findViewById(R.id.year_line);
                lineText = trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    // show it
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.VISIBLE);
                    if(lineText != null)
                    {
                        lineText.setText(trackYear);
                        lineText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // hide it
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.GONE);
                    if(lineText != null)
                        lineText.setVisibility(View.GONE);
                }

                lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                lineText = trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    // Show it
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.VISIBLE);
                    if(lineText != null)
                    {
                        lineText.setText(trackShoutcast);
                        lineText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // hide it
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.GONE);
                    if(lineText != null)
                        lineText.setVisibility(View.GONE);
                }

                lineView = trackInfoView.findViewById(R.id.description_heading);
                lineView2 = trackInfoView.findViewById(R.id.description_line);
                lineText = trackInfoView.findViewById(R.id.description_text);

                if(trackDescription != null && trackDescription.length() > 0)
                {
                    // show it
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.VISIBLE);
                    if(lineText != null)
                    {
                        lineText.setText(trackDescription);
                        lineText.setVisibility(View.VISIBLE);
                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // hide it
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(lineView2 != null)
                        lineView2.setVisibility(View.GONE);
                    if(lineText != null)
                        lineText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)    // getting track info
        {
            final AudioItem item = pendingTrackItem;
            if(item != null)
            {
                // Live streams take their info from the stream's metadata, unless their url is the
                // last failing one. Other items read tags from an asset or from the url. Every
                // branch returns after starting a task.
                if (item.source.isLive())
                {
                    // Live streams get their info from the stream's metadata.

                    if(isNewFailure(item.url))
                    {
                        pendingTrackItem = item;
                        ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };

                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoLoader.TagListener listener = new TrackInfoLoader.TagListener()
                {
                    @Override
                    public void onTagsRead(String title, String album, String artist, String year)
                    {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);

                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String fileToLoad = item.url;
                        String folder = playlist.folder;
                        // A non-empty playlist folder prefixes the asset path: folder "audio" and
                        // url "song.mp3" give "audio/song.mp3".
                        if (folder != null && !"".equals(folder))
                            fileToLoad = folder + "/" + fileToLoad;
                        // AssetManager.openFd throws for missing assets and for assets stored
                        // compressed in the package. The catch then clears the request and shows
                        // an error instead of the info dialog.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileToLoad) });
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Audio540448.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }

                UrlMetadataTask task = new UrlMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.url });
                return;
            }

            // No pending item, as after a cancel, leaves nothing to fetch, so the progress dialog
            // is removed and an error is shown.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio540448.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub;
            sub = item.getSubMenu();
            if (sub != null)
            {
                MenuItem checkedItem;

                // Checks the submenu entry that matches the saved shuffle mode each time the menu
                // opens.
                checkedItem = sub.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub;
            sub = item.getSubMenu();
            if (sub != null)
            {
                MenuItem checkedItem;
                int menuItemId;
                Playlist.RepeatMode currentRepeat = getSavedRepeatMode();

                menuItemId = R.id.repeat_mode_off;
                // OFF and any other mode check the off entry. ONE_TRACK and ALL_TRACKS check their
                // own entries.
                switch (currentRepeat)
                {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                checkedItem = sub.findItem(menuItemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1: // ringtone
            // Permission results use the same codes 1 to 3 as the menu groups and set the type for
            // the stored row. The pending request is cleared afterwards in every case.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2: // notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3: // alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, the manager's saved status decides what happens on return:
        // EXPANDED expands again, and SAVED loads the file when it is at most 24 hours old.
        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio540448_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is about to be recreated for a configuration change. onPause
        // resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The track info state is saved. The dialog's scroll offset is read from the live view
        // only while it is showing.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is taken from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.solvalix.com.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solvalix.com.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent("com.solvalix.com.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solvalix.com.broadcast.STATE_CHANGED");
            filter.addAction("com.solvalix.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solvalix.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.solvalix.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.solvalix.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solvalix.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solvalix.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solvalix.com.Audio540448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solvalix.com.Audio540448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solvalix.com.Audio540448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solvalix.com.Audio540448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solvalix.com.Audio540448.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the idle panel until onServiceConnected supplies a service and updates the
        // controls again.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio540448_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind was requested, then resets both flags so onStart binds
        // again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the view references makes the next updates look them up again after the activity
        // restarts.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int darkVibrantColor)
    {
        // A default color of -1 means no swatch, so the panel keeps its background. The icon
        // colors are updated either way.
        if (defaultColor != -1)
        {
            toolbarColor = defaultColor;

            LinearLayout controlPanel = findViewById(R.id.music_controls);
            if (controlPanel != null)
                controlPanel.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(darkVibrantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    { setContentView(R.layout.audio_main); }
}

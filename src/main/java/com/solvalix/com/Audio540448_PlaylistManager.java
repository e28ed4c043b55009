/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast under the action prefix. setStatus keeps a
 * PlaylistStatus in a field and in private SharedPreferences, so readStatus and the is* helpers
 * can query it from any ContextWrapper. The playlist being worked on is shared through static
 * current_playlist, which successful loads and expands set and which expand and save read. CANCEL
 * is handled in onStartCommand on the main thread by marking the running loader or expander, which
 * the worker checks after each step.
 */
package com.solvalix.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.solvalix.com.Playlist.PlaylistExpander;
import com.solvalix.com.Playlist.PlaylistExpander.ExpandState;
import com.solvalix.com.Playlist.PlaylistFile;
import com.solvalix.com.Playlist.PlaylistFile.SaveState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540448_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate, so no broadcast helper may run before it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance: once the IntentService has handled its queue
	 * it stops, and a later instance still sees the last loaded or expanded playlist.
	 */
	private static Playlist current_playlist;
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	// class constructor
	public Audio540448_PlaylistManager() {
		super("Audio540448_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.solvalix.com.Audio540448.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() { return current_playlist; }
	static void setCurrentPlaylist(Playlist p) { current_playlist = p; }

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix minus its trailing dot, the same
		// name setStatus writes to.
		SharedPreferences sp = c.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		// With no stored status the result stays UNKNOWN; a stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		if (sp != null && sp.contains("STATUS"))
			ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return ps;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// during an expand.
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	// Android lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked CANCELLED so
		// the worker's checks see it.
		if (status != PlaylistStatus.SAVING)  // do not interrupt saving
		{
			// if we were mid-load
			if (loader != null) {
				// then cancel the load
				if (loader.state == SaveState.PENDING || loader.state == SaveState.RUNNING) {
					loader.state = SaveState.CANCELLED;
				}
			}
		}

		// A pending or running expand is cancelled whatever the current status.
		if (expander != null) {
			// then cancel the expand
			if (expander.state == ExpandState.PENDING || expander.state == ExpandState.RUNNING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	// custom methods and overrides
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				Playlist p = null;
				setStatus(PlaylistStatus.LOADING);
				String fn = intent.getStringExtra("com.solvalix.com.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long playlistMaxAgeMillis = intent.getLongExtra("com.solvalix.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fn != null && !"".equals(fn)) {
					p = loadPlaylist(fn, playlistMaxAgeMillis);
					// Cancellation is checked before the result, so a load cancelled after the
					// file was read still ends as CANCELLED_LOADING and never sends
					// PLAYLIST_LOADED.
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// loading was cancelled or a spawned thread was interrupted and cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);
					} else if (p != null) {
						// if successful then broadcast success with playlist ID
						broadcastPlaylistLoaded(fn, p);
					} else {
						// otherwise broadcast failure with the current status
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why, for example STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist, or LOADING when the reader ended FAILED without throwing.
						notLoadedIntent.putExtra("com.solvalix.com.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.solvalix.com.PlaylistManager.extra.FILENAME", fn);
						this.broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					// invalid filename error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Kept before expanding so error broadcasts name the playlist the expand
					// started from.
					String originalPlaylistId = currentPlaylist.id;
					// Get all extras from the Intent
					int filesResId        = intent.getIntExtra("com.solvalix.com.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId       = intent.getIntExtra("com.solvalix.com.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.solvalix.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId        = intent.getIntExtra("com.solvalix.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String destFilename   = intent.getStringExtra("com.solvalix.com.PlaylistManager.extra.FILENAME");
					// Saving after the expand also needs SAVE_AFTER_EXPANDING set to true; an
					// empty filename turns it off.
					boolean saveAfterExpanding = !"".equals(destFilename) && intent.getBooleanExtra("com.solvalix.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point ends the expand here without
					// building anything.
					if (!this.cancelled) {
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (this.expander != null) {
									String[] files        = res.getStringArray(filesResId);
									String[] titles       = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types        = res.getStringArray(typesResId);
									this.expander.source = currentPlaylist.source;
									this.expander.genre = currentPlaylist.genre;
									this.expander.category = currentPlaylist.category;
									this.expander.language = currentPlaylist.language;
									p = this.expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					// validate expanding
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (p != null) {
						// hand the expanded playlist to the service and broadcast it
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives p, which also becomes current_playlist inside
						// broadcastExpandFinished.
						AudioService.updatePlaylist(p);
						broadcastExpandFinished(p);
						if (saveAfterExpanding) {
							// save playlist after expanding
							savePlaylist(p, destFilename);
						}
					} else {
						// something happened, broadcast the error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// previous playlist was null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever current_playlist holds; savePlaylist reports ERROR_SAVING if it
				// is null or the filename is null or empty.
				Playlist p = getCurrentPlaylist();
				String fn = intent.getStringExtra("com.solvalix.com.PlaylistManager.extra.FILENAME");
				savePlaylist(p, fn);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// nothing to do here, onStartCommand has already cancelled the operations
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, even while
		// onHandleIntent is busy with an earlier one, so running work can be stopped here.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			// cancel an operation
			this.cancelled = true;
			// cancel saving, loading, or expanding, set the appropriate state
			if (this.loader != null) {
				// Applied whatever the loader is doing, including a save in progress.
				this.loader.state = SaveState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fn, long playlistMaxAgeMillis) {
		Playlist p = null;

		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel the
		// read.
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from the moment the load started.
				long fileTime = System.currentTimeMillis();
				loader.read(this, fn);
				if (!loader.isCancelled() && loader.state != SaveState.FAILED) {
					// if status is okay
					long playlistAgeMillis = fileTime - loader.timestamp;
					if (playlistMaxAgeMillis > 0) {
						// e.g. a file stamped two days earlier under the default limit gives an
						// age of 172,800,000 > 86,400,000, so STALE and a null result; a timestamp
						// in the future gives a negative age and is also stale.
						if (playlistAgeMillis < 0 || playlistAgeMillis > playlistMaxAgeMillis) {
							// the file is too old
							setStatus(PlaylistStatus.STALE);
							return p;
						}
					}
					// The playlist is also handed to AudioService, but current_playlist is set
					// only later, in broadcastPlaylistLoaded.
					p = new Playlist(loader, this, (byte) 0);
					setStatus(PlaylistStatus.FRESH);

					// set playlist on AudioService
					AudioService.setPlaylist(p);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field so a CANCEL during the save can reach it, while onDestroy
			// leaves it alone because the status is SAVING.
			loader = new PlaylistFile(p);
			if (loader != null) {
				try {
					loader.state = SaveState.RUNNING;
					DataOutputStream dos = null;
					try {
						// open a private file for writing and write the playlist to it
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						loader.write(dos);
						loader.state = SaveState.DONE;
					} catch (IOException ex) {
						// FAILED is recorded on the loader, then the exception goes to the outer
						// catch, which reports ERROR_SAVING.
						loader.state = SaveState.FAILED;
						throw ex;
					} finally {
						// Flushes and then closes; close still runs if flush throws.
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					// Reached only if the write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaveFinished(filename);
				} catch (IOException e1) {
					e1.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus statusCode) {
		this.status = statusCode;
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", statusCode.name());
				// commit writes synchronously, so a readStatus from another component right after
				// this returns sees the new value.
				spe.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent iError = new Intent();
		iError.setAction(getActionPrefix() + "broadcast.ERROR");
		iError.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set the status first; the filename and id extras
		// are added only when not null.
		iError.putExtra("com.solvalix.com.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			iError.putExtra("com.solvalix.com.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			iError.putExtra("com.solvalix.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(iError);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist becomes the shared current playlist before receivers are told.
		current_playlist = playlist;
		i.putExtra("com.solvalix.com.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.solvalix.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		this.broadcaster.sendBroadcast(i);
	}

	private void broadcastSaveFinished(String filename) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.solvalix.com.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(i);
	}

	private void broadcastExpandFinished(Playlist playlist) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		current_playlist = playlist;
		i.putExtra("com.solvalix.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		this.broadcaster.sendBroadcast(i);
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, c, Audio540448_PlaylistManager.class);
		i.putExtra("com.solvalix.com.PlaylistManager.extra.FILENAME", filename);
		// Max age 0 turns off the staleness check, so any readable file loads whatever its age.
		i.putExtra("com.solvalix.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
}

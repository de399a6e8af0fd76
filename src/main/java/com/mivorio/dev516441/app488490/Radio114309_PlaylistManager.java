/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands a
 * playlist from string-array resources, and saves a playlist, reporting each outcome as a local
 * broadcast. onHandleIntent picks the branch from the intent action, and every step records a
 * PlaylistStatus both in a field and in shared preferences, so the static queries can read
 * progress without a service instance. The static currentPlaylist carries state between requests:
 * a successful load or expand replaces it, while expand and save read it, so a load or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread so it
 * can flag the worker while a request runs.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114309_PlaylistManager extends IntentService {
	public final static String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 	
	public final static String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public final static String PREFS_FILE = "com.mivorio.dev516441.app488490.Radio114309.PlaylistManager";
	public final static String PREF_STATUS = "STATUS";
	public final static String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The volatile fields are written from onStartCommand and onDestroy on the main thread and
	 * read on the worker thread. The only write to cancelled sets it true, so it stays set for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which rejects only when the maximum
	 * is positive. Without this extra, onHandleIntent would default to 86400000 ms (24 × 60 × 60 ×
	 * 1000, one day).
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio114309_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio114309_PlaylistManager() {
		super("Radio114309_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand can be given a null intent, and that case goes straight to super.
		if (intent != null) {
			final String action = intent.getAction();
			// Flags every running piece of work at once: the cancelled field, the loader state and
			// the expander. stopSelf() without a start id then stops the service even if intents
			// are still queued.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent. A CANCEL intent matches no branch there, so
		// it does nothing more on the worker thread.
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for writing, so a running save is not cancelled
		// here. The expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillisecs);
					// Cancellation is checked only after the load returns. An expander left over
					// from an earlier expand in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (playlist != null) {
							onPlaylistLoaded(playlist, playlistFilename);
						} else {
							// The playlist came back null without being cancelled, so the status
							// sent is the one loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(bcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = unexpandedPlaylist.id;
				// Each resource id defaults to 0, which is never a valid resource id.
				// getStringArray would then throw Resources.NotFoundException.
				final int playlistFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int playlistTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int playlistDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int playlistTrackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, which passes the empty-string test. In that case
				// savePlaylist rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(expandedPlaylistFilename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				// Checked before any resources are read, so a cancel that arrives early skips the
				// expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					if (unexpandedPlaylist != null) {
						Resources rsrc = getResources();
						if (rsrc != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								String[] filenames = rsrc.getStringArray(playlistFilesArrayId);
								String[] titles = rsrc.getStringArray(playlistTitlesArrayResId);
								String[] descriptions = rsrc.getStringArray(playlistDescriptionsArrayResId);
								String[] trackTypes = rsrc.getStringArray(playlistTrackTypesArrayResId);
								// The metadata is copied from the unexpanded playlist, so the
								// built playlist keeps the same description, author, image and
								// link.
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.link = unexpandedPlaylist.link;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// onStartCommand or onDestroy may have cancelled the expander while expand was
				// running.
				if (expander != null && expander.isCancelled()) {					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before onPlaylistExpanded
						// replaces currentPlaylist with it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						onPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							// Saves the expanded playlist passed in here rather than reading
							// currentPlaylist again.
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			}
		}
	}

	/**
	 * Sets SAVING again because the expand branch calls this directly. It also replaces the loader
	 * field, so a CANCEL during a save marks this saving loader as cancelled.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			boolean wasError = false;
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				} catch (IOException e) {
					wasError = true;
					e.printStackTrace();
				}
			} else {
				return;
			}
			if (wasError) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * currentPlaylist is set before the broadcast is sent, so receivers that call
	 * getCurrentPlaylist see the new playlist.
	 */
	void onPlaylistLoaded(final Playlist playlist, final String playlistFilename) {
		if (playlist != null) {
			Intent bcast = new Intent();
			bcast.setAction(BCAST_PLAYLIST_LOADED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			bcast.putExtra(EXTRA_FILENAME, playlistFilename);
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(bcast);
		}
	}

	void onPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent bcast = new Intent();
			bcast.setAction(BCAST_PLAYLIST_EXPANDED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(bcast);
		}
	}

	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and passes the age
	 * check. Every other outcome returns null, with the reason held in status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before the load, so time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled load returns null and leaves the status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// age is 90000000, which exceeds the maximum, so the status is STALE and null
					// is returned.
					long age = now - loader.timestamp;
					// a positive maximum age rejects playlists that are too old or dated in the future
					if (maxPlaylistAgeMillisecs > 0 && (age < 0 || age > maxPlaylistAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	
	/**
	 * The field supplies EXTRA_STATUS for broadcasts, and the preference copy serves the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes synchronously, which is acceptable here because callers run on
				// the worker thread.
				ed.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(bcast);
	}
	
	/**
	 * The status extra is read from the field, so every caller sets the status just before calling
	 * this.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			bcast.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctx){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String storedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(storedStatus);
		}
		return(status);
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last value written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return(readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
}

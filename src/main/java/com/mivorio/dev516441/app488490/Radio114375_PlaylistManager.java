/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the result in a static in-memory playlist and reports each outcome through a local
 * broadcast. Every step changes a status through setStatus, which writes both a volatile field and
 * private shared preferences, so static checks such as isLoading can read it from any context.
 * Loading uses a PlaylistLoader plus an age check, and expanding builds a new playlist from the
 * current one and four string-array resources. A CANCEL intent is caught in onStartCommand on the
 * main thread, so it can flag a loader or expander that is still working.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio114375_PlaylistManager extends IntentService {
	
	// Actions
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.";
	}
	public static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";

	public static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";

	
	// Extras
	// IN [LOAD], [EXPAND], [SAVE]: filename
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	// IN [LOAD]: maxAgeMilliseconds
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds the name() of a PlaylistStatus value and is sent on NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS =
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	// IN [EXPAND]: string array resource ids
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// IN [EXPAND]: save the expanded playlist to the given filename
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Private preferences file holding the last status under PREF_STATUS, so the static checks
	 * work without a service instance.
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev516441.app488490.Radio114375.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and nothing clears it, so later LOAD or EXPAND requests in
	 * the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, so cancel and onDestroy reach only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Playlist currently held in memory
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reads the persisted status, not the field, so it reflects whatever any instance last wrote;
	 * EXPANDING also counts.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts too, matching an expand that can end in a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
	 * text is not a constant name.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context
			.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null && p.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(p.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * prefsName is the key inside the PREFS_NAME file; commit writes synchronously, so the value
	 * is readable once setStatus returns.
	 */
	private void saveStatus(String prefsName, PlaylistStatus status) {
		final SharedPreferences p = getSharedPreferences(PREFS_NAME,
			MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(prefsName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the field, which broadcasts use, and the preference, which the static checks use, in
	 * step; status changes should go through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio114375_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Radio114375_PlaylistManager() {
		super("Radio114375_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save keeps its loader, but an expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Cancel work still in progress, unless saving
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null &&
				(fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L); // 86400000L = 1 day
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				// A null or empty name ends with ERROR_LOADING; a null name also leaves the
				// filename extra off the error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// After loading, check if cancelled
				if (!cancelled && // user didn't press Cancel
					!(fileLoader != null && fileLoader.isCancelled()) && // loader not cancelled
					!(expander != null && expander.isCancelled())) { // expander not cancelled
					if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status shows why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(
							loadFailedIntent);
					}
					return;
				} else { // cancelled
					// Overwrites the FRESH, STALE or other status that loadPlaylist set.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once so the same source is used throughout the expansion.
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = source.id;
				// A missing resource-id extra becomes 0, which is not a valid resource id, so
				// getStringArray below would throw Resources.NotFoundException.
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test; with the flag true, savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel it
						// mid-expansion.
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.author = source.author;
							playlistExpander.imageUrl = source.imageUrl;
							playlistExpander.description = source.description;
							playlistExpander.link = source.link;
							playlist = playlistExpander.expand(files, titles,
								descriptions, trackTypes).build();
						}
					}
				}

				// After expanding, check if cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, and before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// savePlaylist sets SAVING then SAVED or ERROR_SAVING and sends its own
					// broadcast, so EXPANDED does not remain the status.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set first so onDestroy leaves the loader alone; a null currentPlaylist
				// ends with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	

	/**
	 * Also passes the CANCEL intent to super, which queues it; onHandleIntent then treats it as a
	 * no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file, and the status
	 * tells which, except that a plain cancel sets no status here.
	 */
	private Playlist loadPlaylist(String fileToLoad, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return null;
		}
		
		try {
			// Taken before load, so the time spent reading does not add to the age.
			long t = System.currentTimeMillis();
			fileLoader.load(this, fileToLoad);
			
			// Check for Cancel
			if (fileLoader.isCancelled() || fileLoader.isFailed()) {
				if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// With a max of 86400000, a file stamped 1000 ms before t is fresh, while a stamp
			// later than t gives a negative age and STALE.
			long age = t - fileLoader.timestamp;
			if (maxAgeMilliseconds > 0L &&
					(age < 0L || age > maxAgeMilliseconds)) {
				// file is older than max
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = fileLoader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			// Called before onHandleIntent's cancel check, which may still discard this playlist.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	

	/**
	 * Static accessors with no synchronization, sharing the playlist across service instances and
	 * callers.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Sets SAVING itself because the expand path calls this directly.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces fileLoader, so a CANCEL arriving now marks this save loader as cancelled,
		// though onDestroy spares it while SAVING.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		}
		
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reports success with the target filename so receivers can match it to their request.
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	
	/**
	 * Reads the status field, so callers set the status first; the filename and id extras are left
	 * off when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}

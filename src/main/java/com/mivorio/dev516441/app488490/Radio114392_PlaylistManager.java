package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev516441.app488490.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app488490.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status
 * goes to shared preferences as well as the field, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context.
 */
public class Radio114392_PlaylistManager extends IntentService {
	static final String KEY_PREFIX = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager";
	static final String STATUS = "STATUS";
	static final String FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	static final String MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ACTION_LOAD = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.action.CANCEL";
	static final String BROADCAST_ERROR = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	static final String INTENT_CATEGORY = "android.intent.category.DEFAULT";
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance. It is set only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Default max age when a load intent has no MAX_AGE_MILLISECS extra: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms, one day.
	 */
	private static final long INVALID_PLAYLIST_AGE = 24 * 60 * 60 * 1000;
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpander = null;
	/**
	 * Set on the main thread by a cancel and never cleared, so every later load or expand this
	 * instance handles is treated as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;

	public Radio114392_PlaylistManager() {
		super("Radio114392_PlaylistManager");
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored name with no matching PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE, the same file saveStatus writes.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				final String statusName = prefs.getString(STATUS,
						status.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to the next step.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the current status and, where given, the
	 * filename and playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(INTENT_CATEGORY);
		// The status should already be saved for us...
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Save the playlist to disk
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// Saved: record the status and tell the listeners
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				} catch (IOException e) {
					// Fall through to the end of the function
					e.printStackTrace();
				}

			}
		}

		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Called after saving a playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(INTENT_CATEGORY);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Convenience function for creating the intent to load a playlist
	 * 
	 * @param context
	 * @param filename
	 *            The (leaf part of the) filename for the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Setup the load intent for this service
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio114392_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A maximum age of 0 disables the staleness check
		intent.putExtra(MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// If we are saving a playlist, do not ask the loader to stop.
		// Otherwise, if the loader is still busy then inform it that it
		// can stop.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Cancel
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		// If we're expanding then signal an interruption to the expander
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured against the moment the load began
				// rather than after parsing.
				final long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// If the loader was cancelled or failed, null is returned. A cancel leaves the
				// status as it was; a failure sets ERROR_LOADING.
				if (playlistLoader.isCancelled()
						|| playlistLoader.isFailed()) {
					// Do not process the playlist as we've been asked to close
					if (playlistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with the one-day default, a file stamped 25 hours before the load
					// started has age 90,000,000 > 86,400,000 and is STALE. A negative age, where
					// the stamp is later than the start, is also STALE. A max age of 0 or less
					// accepts any age.
					final long playlistAge = loadStartTime
							- playlistLoader.timestamp;
					if (maxPlaylistAge > 0
							&& (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here. The caller sets currentPlaylist
						// only after its own cancel check.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read the current playlist for this service
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the playlist currently loading?
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist currently saving?
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Handles the load, expand and save actions
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an invalid request still
				// passes through it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Get the maximum age in millisecs from the intent
				final long maxPlaylistAge = intent.getLongExtra(
						MAX_AGE_MILLISECS, INVALID_PLAYLIST_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxPlaylistAge);
					// Since && binds tighter than ||, this is true when the flag is set or when
					// either helper exists and reports cancelled. A playlist loaded before the
					// cancel is dropped.
					if (cancelled || playlistLoader != null
							&& playlistLoader.isCancelled() || playlistExpander != null
							&& playlistExpander.isCancelled()) {
						// Stopped
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(INTENT_CATEGORY);
								// Make this the current playlist in the manager
								currentPlaylist = playlist;
								// So the caller can find the playlist that we
								// loaded
								broadcastIntent.putExtra(FILENAME, filename);
								// So the caller can identify the playlist
								// that we loaded
								broadcastIntent
										.putExtra(PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(INTENT_CATEGORY);
							// The status should already be saved for us...
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							// So the caller can find the playlist that we
							// failed
							// to load
							broadcastIntent.putExtra(FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist. Without one it ends in
				// ERROR_EXPANDING with no id.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Playlist result = null;
					// Each id defaults to 0 when absent and must name a string array resource for
					// getStringArray below.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String saveAfterExpandFileName = intent.getStringExtra(FILENAME);
					// An empty filename disables the save. A null one passes this test and is then
					// rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(saveAfterExpandFileName) 
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {						
								final String[] files = resources.getStringArray(filesResId);
								final String[] fileTitles = resources.getStringArray(titlesResId);
								final String[] fileDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								result = playlistExpander.expand(files, fileTitles, fileDescriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancel reported by the
					// expander wins even when a result was built.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the AudioService that the playlist has been expanded
						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(INTENT_CATEGORY);
							// Make this the current playlist in the manager
							currentPlaylist = result;
							// So the caller can identify the playlist that we expanded
							broadcastIntent.putExtra(PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save the expanded playlist to disk
						if (saveAfterExpand) {
							savePlaylist(result, saveAfterExpandFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// Saves whatever playlist is current. With none it ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Never - this is caught by the onStartCommand call
			}
		}
	}

	/**
	 * Called on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * running load or expansion at once instead of waiting behind it. stopSelf() without a start
	 * id stops the service even with intents still queued. The CANCEL intent still goes to super
	 * and is ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// If we're loading then signal an interruption to the
				// loader.
				if (playlistLoader != null) {
					// Cancel
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				// If we're expanding then signal an interruption to the
				// expander
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

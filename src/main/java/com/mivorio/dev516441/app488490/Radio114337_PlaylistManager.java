/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A static playlist field is shared across calls: a
 * successful load or expand replaces it, and save writes it out. Every status change goes through
 * setStatus, which keeps it in a volatile field and commits it to shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. A cancel intent
 * is caught in onStartCommand on the main thread before it is queued, so it can flag the running
 * loader or expander while the worker is busy; the worker checks those flags once the step
 * returns.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114337_PlaylistManager
extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME =
		"com.mivorio.dev516441.app488490.Radio114337.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Shared by every instance and read by getPlaylist without locking; written by setPlaylist, a
	 * successful load or a successful expand.
	 */
	private static Playlist playlist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written in onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * it is set only to true, in that one place.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Broadcasts copy this field's name, so it must hold the outcome before any broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio114337_PlaylistManager() {
		super("Radio114337_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; a
	 * load intent without this extra gets one day (86400000 ms) instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio114337_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
	 * both return true.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or in error. On cancel
	 * no status is set here, so the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillis) {
		Playlist loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus loadStatus = null;
			try {
				// The time is taken before the load, so time spent reading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						loadStatus = PlaylistStatus.ERROR_LOADING;
					}
				}
				else {
					// Example: max 86400000 and a timestamp 90000000 ms before now give fileAge
					// 90000000, over the limit, so STALE is set and null returned; a negative age,
					// from a timestamp in the future, is also stale.
					final long fileAge = now - this.playlistLoader.timestamp;
					if ((maxPlaylistAgeMillis > 0)
						&& ((fileAge < 0) || (fileAge > maxPlaylistAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in the static field.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (loadStatus != null) {
				setStatus(loadStatus);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref =
			contextWrapper.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if ((pref != null) && pref.contains(PREF_STATUS)) {
			readStatus = PlaylistStatus.valueOf(
				pref.getString(
					PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	/**
	 * The status extra comes from the status field, so callers set the failure status first;
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus that follows sees the new
	 * value.
	 */
	private void persistStatus(final String tag, final PlaylistStatus status) {
		final SharedPreferences pref =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(tag, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
	 * broadcast; success returns early, so that tail runs only on failure.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy and onStartCommand see the saving loader.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static void setPlaylist(Playlist playlist) {
		Radio114337_PlaylistManager.playlist = playlist;
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled only when the status is not SAVING, so a write in progress is
	 * left alone; the expander is cancelled whenever pending or running.
	 */
	@Override
	public void onDestroy() {
		if (((this.status != PlaylistStatus.SAVING)
			&& (this.playlistLoader != null)
			&& (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.playlistExpander != null)
			&& (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first so isLoading is true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxPlaylistAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillis);
			// Cancellation is checked before the null result, because a cancelled load also
			// returns null and would otherwise be reported as not loaded.
			if (this.cancelled
				|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
				|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (loadedPlaylist == null) {
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(loadedIntent);
			}
			else if (loadedPlaylist != null) {
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced only when the load succeeded.
				playlist = loadedPlaylist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				this.broadcastManager.sendBroadcast(loadedIntent);
			}

		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist prevPlaylist = playlist;
			Playlist expandedPlaylist = null;
			// Expanding needs a playlist already loaded or set; without one it fails at once.
			if (prevPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				final String prevPlaylistId = prevPlaylist.id;
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, since "".equals(null) is false; with the save
				// flag set, savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylist.id);
					return;
				}
				else {
					if (prevPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the previous id, title, description,
							// author, image URL and link.
							playlistExpander = new Playlist.PlaylistExpander(
								prevPlaylist.id,
								prevPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = prevPlaylist.description;
								playlistExpander.author = prevPlaylist.author;
								playlistExpander.imageUrl = prevPlaylist.imageUrl;
								playlistExpander.link = prevPlaylist.link;
								expandedPlaylist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expansion is never
				// reported as expanded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the static field is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = expandedPlaylist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
					// Saving runs in the same worker pass, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, prevPlaylistId);
				}
			}

		}
		else if (ACTION_SAVE.equals(action)) {
			// SAVING is set even when savePlaylist will reject the input and replace it with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// This local shadows the static field for the rest of the branch.
			final Playlist playlist = Radio114337_PlaylistManager.playlist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

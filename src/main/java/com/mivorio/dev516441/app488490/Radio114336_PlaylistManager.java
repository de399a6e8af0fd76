/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Successful
 * loads and expansions replace the static currentPlaylist, which later expand and save requests
 * read. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static query helpers can read progress from any ContextWrapper. Cancel intents are handled
 * in onStartCommand on the main thread, which sets volatile flags that the worker checks after
 * loading or expanding.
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

public class Radio114336_PlaylistManager extends IntentService {
	/**
	 * Built by a method call, so it is not a compile-time constant. The action and broadcast names
	 * below are built from it during class initialization, so they must stay after it.
	 */
	private static final String ACTION_PREFIX = getPrefix();
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Unlike the actions, extra keys use their own literal prefix, without the Radio114336
	 * segment.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.extra.";
	public static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114336.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * 86,400,000 ms. It applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;

	public Radio114336_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio114336_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.mivorio.dev516441.app488490.Radio114336." + "PlaylistManager" + ".";
	}

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the freshness check, so the file is accepted
		// whatever its age.
		final Intent i = new Intent(Radio114336_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Radio114336_PlaylistManager.class);
		i.putExtra(Radio114336_PlaylistManager.EXTRA_FILE_NAME, filename);
		i.putExtra(Radio114336_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Tries to load the playlist from a file.
	 *
	 * @param maxAgeMillisecs the maximum age in milliseconds that the playlist
	 *                        file can be to be considered fresh, or <code>&lt;=0</code>
	 *                        to just return the loaded playlist without a freshness check.
	 * @return the playlist loaded from the file or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist;
		// The loader is stored in the field before load starts, so a cancel that arrives during
		// the load can mark it cancelled.
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Age is measured from before the load. Example: a timestamp 10,000 ms before now
				// with the default limit of 86,400,000 counts as fresh.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled, no status is set and the method returns null. The
				// caller then sees loader.isCancelled() and reports CANCELLED_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						final long age = now - loader.timestamp;
						// The age >= 0 test rejects timestamps later than now. Example: with the
						// 86,400,000 limit, a file stamped 90,000,000 ms before now is STALE and
						// yields null.
						if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
							return playlist;
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						return null;
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this clause must come
				// first for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The loop body runs at most once and acts as a guarded block. Success returns early. A
		// null playlist, a null or empty filename, or an IOException all reach ERROR_SAVING and an
		// error broadcast.
		while (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field matters because onDestroy skips cancelling the loader
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			break;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is persisted immediately, so readStatus in other components sees the
	 * same value as this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILE_NAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The reason comes from the status field, so callers must set the status before calling
		// this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILE_NAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
			// The stored string is always an enum name written by persistStatus. valueOf would
			// throw IllegalArgumentException on any other value.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this field, which the service lifecycle sets before
		// onStartCommand or onHandleIntent run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so destroying the service does not interrupt a
		// save. Only a running or pending loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set first so isLoading reports true for the whole load, including when the
				// filename turns out to be invalid.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a loaded result. The expander check also covers an
					// expander left from an earlier expand request on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on success. A NOT_LOADED outcome
								// keeps the previous playlist.
								currentPlaylist = loadedPlaylist;
								i.putExtra(EXTRA_FILE_NAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							final Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILE_NAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from whatever currentPlaylist holds. If it is null, the
				// request ends in ERROR_EXPANDING with no ids.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
					// All four resource ids must be supplied. The default 0 is never a valid
					// resource id, so getStringArray would throw Resources.NotFoundException.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
					// An empty filename disables saving. A null filename passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored before expand runs, so onStartCommand can
							// cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] trackTypes = resources.getStringArray(track_types_res_id);
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.link = originalPlaylist.link;
								newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancelled expander takes precedence even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (newPlaylist != null) {
						// Order: status EXPANDED, AudioService notified, currentPlaylist replaced
						// and broadcast, then the optional save, which moves the status to SAVING
						// and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist. If none has been loaded or expanded yet, the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread as soon as the intent arrives, so the flags are set
			// even while the worker is busy with an earlier request. stopSelf then leads to
			// onDestroy.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// The superclass queues every intent, cancel included, for onHandleIntent. A cancel intent
		// is then ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
}

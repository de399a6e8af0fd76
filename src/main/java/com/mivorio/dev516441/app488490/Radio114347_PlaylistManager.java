/*
 * Loads, expands and saves a playlist on a worker thread in response to intents, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD goes through
 * loadPlaylist, which rejects a stale file. EXPAND builds a new playlist from four resource string
 * arrays and can then save it. SAVE writes the shared current playlist. Every step records a
 * status both in a field and in shared preferences, so the static query methods can report
 * progress without a service instance. A CANCEL intent is handled in onStartCommand on the main
 * thread, and the worker checks the flags it sets once a step returns.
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

public class Radio114347_PlaylistManager extends IntentService {
	/**
	 * Actions use ACTION_PREFIX and extras use EXTRA_PREFIX, which differ, so senders and
	 * receivers must pair each key with the right prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114347.PlaylistManager";
	/**
	 * The status is stored under this single key as the enum constant's name.
	 */
	private static final String PREFS_STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Static, so it outlives a single service instance; it is replaced by setCurrentPlaylist and
	 * by each successful load or expand broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save so that a cancel or destroy reaches whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager localBroadcastManager;

	public Radio114347_PlaylistManager() {
		super(Radio114347_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving below also counts it, because an expand may
	 * save its result afterwards.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
	 * accepted; without this extra the age limit would default to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Radio114347_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFileName);
		i.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file write can finish, while an active
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so CANCEL takes effect while the worker is busy; the
		// intent still reaches super, but onHandleIntent has no branch for it.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				// A missing or empty filename fails at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was returned.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}

				// A null result covers stale, not-found and failed loads, and the NOT_LOADED
				// broadcast carries the status that tells these apart.
				if (playlist != null) {
					sendPlaylistLoaded(filename, playlist);
				} else {
					sendPlaylistNotLoaded(filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The resource ids default to 0, which is not a valid resource id, so the
					// caller must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// A null filename passes this test, so with the flag set savePlaylist is still
					// called and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Playlist id, title and metadata come from the current playlist, and
							// the tracks come from the resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] trackFileNames = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// The expander can be cancelled from the main thread while expand runs, so
					// this is checked before anything is published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						// AudioService is told first, then the broadcast replaces currentPlaylist,
						// and an optional save then moves the status on to SAVING and SAVED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when the intent runs; a null playlist ends in
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * The time is taken before loading, and age is that time minus the file's stored timestamp.
	 * Example: maxAge 86400000 with a file saved two days earlier gives an age of 172800000, so
	 * the status is STALE and null is returned. A negative age, meaning a timestamp in the future,
	 * is also stale.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		long timeStamp;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				timeStamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns null without changing the status, so the caller's
				// cancel check is what reports it.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long playlistAge = timeStamp - playlistLoader.timestamp;
				if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// A new loader wrapping the playlist replaces the field, and onDestroy leaves it alone
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			return;
		}

		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	private void sendPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
			// see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure or cancellation happened; the filename and
		// playlist id are added only when non-null.
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the field for this instance's broadcasts and the preferences for the static readers.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
}

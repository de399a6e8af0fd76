/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * through a LocalBroadcastManager broadcast and saves its progress as a status string in
 * SharedPreferences. LOAD, EXPAND and SAVE intents run one at a time in onHandleIntent. CANCEL is
 * caught in onStartCommand on the main thread so it can flag a loader or expander that is still
 * working. A loaded or expanded playlist is kept in the static cachedPlaylist, which EXPAND and
 * SAVE read. For those two to succeed, a LOAD or setCachedPlaylist call must come first. The
 * static is* helpers read the saved status, so other components can check progress without binding
 * to the service.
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

public class Shoutcastradio_1580736672_e0a54a6668_PlaylistManager extends IntentService {
	static final String BROADCAST_SAVED = "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_LOADED = "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED = "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.ERROR";
	static final String ACTION_LOAD = "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.CANCEL";
	static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PREF_STATUS = "STATUS";
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the playlist outlives a single service instance and stays readable through
	 * getCachedPlaylist for as long as the process runs.
	 */
	private static Playlist cachedPlaylist;
	static {
		cachedPlaylist = null;
	}

	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1580736672_e0a54a6668_PlaylistManager() {
		super("Shoutcastradio_1580736672_e0a54a6668_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getPrefix() {
		return "com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		if (Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING) return true;
		else return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.readStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) return true;
		else return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.readStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) return true;
		else return false;
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
		return playlistStatus;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * header read leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long ageInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so age is measured against the moment loading
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example with a one-day limit of 86400000ms: a timestamp two hours old gives
					// FRESH. A timestamp in the future gives a negative age, which fails the age
					// >= 0 test and gives STALE.
					if (ageInMilliseconds <= 0L || (age >= 0L && age <= ageInMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else setStatus(PlaylistStatus.STALE);
				} else if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and the NOT_FOUND case would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a PlaylistLoader to write it and stores that loader in the field,
	 * where CANCEL and onDestroy can reach it. Null or empty input gives ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) return;
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name, so receivers can tell which kind of failure happened. The
	 * filename and id are added only when present.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory status and the saved status in step. Every status change goes through
	 * here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach work already
	 * running in onHandleIntent. The intent is still passed to super, so it is also queued, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The limit defaults to one day when the extra is absent. createLoadIntent sets it
				// to 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading and wins over any result, even a playlist
				// that loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_LOADED);
						loadedIntent.addCategory("android.intent.category.DEFAULT");
						// The cache is updated before the broadcast, so a receiver calling
						// getCachedPlaylist gets this playlist.
						Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.cachedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
						return;
					}
				} else {
					// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				return;
			}
			if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion builds on the cached playlist. Without one, it fails at once with
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist cached = Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.cachedPlaylist;
				if (cached == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;
				String id = cached.id;
				// The four resource ids default to 0. getStringArray throws
				// Resources.NotFoundException for an id that is not a string-array resource, so
				// callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test. If saving is then requested, savePlaylist
				// rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cached.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the cached playlist's id, title and metadata, so the
						// expanded playlist keeps them.
						this.expander = new Playlist.PlaylistExpander(cached.id, cached.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							expander.description = cached.description;
							expander.author = cached.author;
							expander.imageUrl = cached.imageUrl;
							expander.link = cached.link;
							expanded = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// Checked after expand, so a cancel that arrives during expansion discards the
				// result.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_EXPANDED);
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the cached one before the broadcast, so
						// receivers and a later SAVE see the expanded version.
						Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.cachedPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving happens after the expanded broadcast, so the status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			}
			if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist may immediately change this to ERROR_SAVING if nothing is cached or
				// the filename is empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.CANCEL".equals(action));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast method sends
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING. Otherwise a pending or running loader
		// is marked CANCELLED, and a pending or running expander is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) this.expander.cancel();
		super.onDestroy();
	}
}

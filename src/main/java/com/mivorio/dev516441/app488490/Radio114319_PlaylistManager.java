/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE intents. Each step sets a
 * status that is held in a volatile field and also committed to shared preferences, so the static
 * isSaving/isLoading/isExpanding checks can read it from any context. A loaded or expanded
 * playlist is kept in a static field shared across service instances; EXPAND and SAVE read that
 * field, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in
 * onStartCommand on the main thread, where it flags cancellation and cancels the active loader or
 * expander.
 */
package com.mivorio.dev516441.app488490;

import android.app.AlarmManager;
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
 * An {@link IntentService} subclass for handling asynchronous load and expand requests in a service on
 * a separate handler thread.
 */
public class Radio114319_PlaylistManager extends IntentService {
	/**
	 * Written by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist, and
	 * read by EXPAND and SAVE; being static, it outlives a single service instance within the
	 * process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Shared prefix for every action and broadcast name below; receivers must build their filters
	 * from the same prefix or they will not match.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev516441.app488490.Radio114319.PlaylistManager."; }
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private LocalBroadcastManager broadcaster;

	/**
	 * Extra keys use their own prefix, which is different from the one returned by
	 * getActionPrefix.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	
	public Radio114319_PlaylistManager() {
		super("Radio114319_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio114319_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	/**
	 * These fields are written on the worker thread and read or changed by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class sets it back to false, so once a CANCEL arrives it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on
        // broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation signals overrides the load result, even when a
					// playlist was read successfully.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
							} else {
							// Reached when loadPlaylist returned null without a cancellation, that
							// is with status STALE, NOT_FOUND or ERROR_LOADING; the status extra
							// tells receivers which one.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps the whole expansion on one playlist, even if
				// setCurrentPlaylist replaces the static field in the meantime.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				// All four ids are required, because expandPlaylist passes each one to
				// Resources.getStringArray, which throws for id 0 or any unknown id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(filename) &&
												intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist playlist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					playlist = expandPlaylist(sourcePlaylist, filesResId, titlesResId,
							descriptionsResId, trackTypesResId);
				}
				
				// Checked after expansion because onStartCommand can call expander.cancel from the
				// main thread while expand is running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					} else {
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and the broadcast helper then
						// replaces currentPlaylist with the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
							}
							// The save comes after the EXPANDED broadcast, so receivers get that
							// broadcast before the SAVED one or an error.
							if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
						} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// goes through cancel().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While a save is under way the loader is left alone so the write can finish; a pending or
		// running expander is cancelled in every case.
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
	
	/**
	 * Returns null when source or resources is null. The expander goes into the field before work
	 * starts, so CANCEL and onDestroy can reach it mid-expansion. Metadata comes from source, and
	 * tracks come from the four parallel string arrays.
	 */
	private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId,
									int descriptionsResId, int trackTypesResId) {
		Playlist playlist = null;
		if (source != null) {
			Resources resources = getResources();
			if (resources != null) {
				expander = new Playlist.PlaylistExpander(source.id, source.title);
				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					expander.description = source.description;
					expander.link = source.link;
					expander.author = source.author;
					expander.imageUrl = source.imageUrl;
					playlist = expander
							.expand(files, titles, descriptions, trackTypes)
							.build();
				}
			}
		}
		return playlist;
	}
	
	/**
	 * The playlist is wrapped in a loader for writing; storing it in the field lets onDestroy see
	 * it. An IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file was read without failure or cancellation and its
	 * timestamp is within maxAgeMillis; every other path returns null with a status set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// request. Example: timestamp 1000 and currentTime 5000 give an age of 4000, which
				// is fresh under a one-day limit.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = currentTime - loader.timestamp;
				// && binds tighter than ||, so maxAgeMillis <= 0 accepts any age. A negative age,
				// from a timestamp in the future, counts as stale otherwise.
				if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					} else {
					setStatus(PlaylistStatus.STALE);
				}
				} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which phase failed; the filename and playlist id are
		// added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Besides notifying receivers, this makes the expanded playlist the source for later
		// EXPAND and SAVE requests.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A successful load replaces the shared playlist before receivers hear of it.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Every status change is persisted at once; commit is synchronous, so static readers see the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored string is
	 * not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts here, since an EXPAND can end in savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, so callers see any active playlist work in progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
}

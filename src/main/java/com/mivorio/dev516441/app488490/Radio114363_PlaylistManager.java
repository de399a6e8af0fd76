/*
 * Loads, expands and saves playlists on a single IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action: loading goes
 * through loadPlaylist, expanding builds a new playlist from four string-array resources, and
 * saving goes through savePlaylist. Every status change passes through setStatus, which updates
 * the instance field and a private SharedPreferences entry, so the static isLoading, isSaving and
 * isExpanding checks can read the state without a service instance. The last loaded or expanded
 * playlist is kept in a static field. Cancellation is handled in onStartCommand, on the main
 * thread, which flags the running loader or expander.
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

public class Radio114363_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS =
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STORE_NAME =
			"com.mivorio.dev516441.app488490.Radio114363.PlaylistManager";
	
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance. onHandleIntent and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio114363_PlaylistManager() {
		super("Radio114363_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio114363_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
		// when the limit is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IO error. On cancel
	 * the status stays as the caller left it; a loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return result;
		try {
			// The clock is read before loading, so age is measured from the start of the load. For
			// example, with timestamp 1000, now 5000 and limit 3000, the age is 4000, which
			// exceeds the limit and gives STALE. A negative age, from a timestamp in the future,
			// is also treated as STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// This returns before the timestamp is read, so a cancelled or failed load never
			// reaches the STALE check.
			if (loader.isCancelled() || loader.isFailed()) return result;
			long age = now - loader.timestamp;
			if (maxAgeMilliSecs > 0) {
				if (age < 0 || age > maxAgeMilliSecs) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
			}
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here, before onHandleIntent checks for
			// cancellation, so it receives the result even when the load is later reported as
			// cancelled.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * The ACTION and BROADCAST constants start with this prefix. The EXTRA keys use a shorter
	 * prefix without Radio114363.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String savedFilename) {
		// A null playlist, a null filename or an empty filename ends as ERROR_SAVING.
		// broadcastError leaves out the filename extra when the filename is null.
		if (playlist == null || savedFilename == null || "".equals(savedFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced by one that wraps the playlist. onDestroy leaves it running while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, savedFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(savedFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFilename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the preference is written, so a broadcast sent right after
		// carries the new status name.
		status = newStatus;
		saveStatus(PREF_KEY_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREF_STORE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the last value passed to setStatus, which is why each caller sets the
		// status before broadcasting an error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Reads the persisted status, so it works whether or not a service instance is alive.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_STORE_NAME,
				Context.MODE_PRIVATE);
		// If the stored string is not the name of a PlaylistStatus constant, valueOf throws
		// IllegalArgumentException.
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must exist before any onHandleIntent call, because every outcome
		// is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is not cancelled, so a save in progress can finish. A running
		// or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the extras are read, so isLoading is true for the whole
				// request, including the empty-filename path.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
					// Any cancellation flag discards even a successfully loaded result and reports
					// CANCELLED_LOADING as an error.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (result != null) {
						if (result != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only when a load succeeds and is not
							// cancelled.
							currentPlaylist = result;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(loaded);
						}
					} else {
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra explains the failure, such as STALE, NOT_FOUND or
						// ERROR_LOADING, or the LOADING status that is still in place after a
						// cancelled load.
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					// Each resource id extra defaults to 0 when absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(savedFilename)) save = false;
					Playlist result = null;
					// A cancel that arrived earlier stops the request before the expander is
					// created or any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Only the id and title go to the constructor. The remaining metadata
							// is copied onto the expander before expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(trackTypeResId);
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								// The four arrays are passed in a fixed order: files, titles,
								// descriptions, track types.
								result = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// A cancellation during expand discards the result, even if build returned
					// one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the broadcast and
						// before any save.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(expanded);
						}
						// When saving follows, the stored status moves from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (save) savePlaylist(result, savedFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Without a current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist replaces SAVING with ERROR_SAVING and
				// broadcasts an error.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker is
		// busy instead of waiting in the queue. The intent is still passed to super, so it is also
		// queued, and onHandleIntent ignores it there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf leads to onDestroy, which again cancels a loader or expander that is still
			// running.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}

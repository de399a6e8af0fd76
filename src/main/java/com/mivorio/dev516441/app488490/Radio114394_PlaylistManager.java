/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the LOAD,
 * EXPAND and SAVE actions. CANCEL is acted on in onStartCommand on the main thread, so it reaches
 * a loader or expander that is already running. EXPAND and SAVE work on the static loadedPlaylist,
 * so they need a prior successful load, expand or setLoadedPlaylist. Every status change is
 * written to shared preferences, where the static isLoading, isSaving and isExpanding helpers read
 * it from any context.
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

public class Radio114394_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and thread. It is set by broadcastLoaded, broadcastExpanded and
	 * setLoadedPlaylist, and read as the input for EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String ACTION_LOAD = 
			"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = 
			"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = 
			"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.action.CANCEL";

	/**
	 * Used both as a request extra and as an extra on the outgoing broadcasts.
	 */
	static final String EXTRA_FILENAME = 
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME"; 
	
	/**
	 * A LOAD intent without this extra gets one day (86400000 ms) in onHandleIntent, while
	 * createLoadIntent puts 0, which accepts a saved playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID"; 

	static final String EXTRA_STATUS = 
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS"; 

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

	private static final String PLAYLIST_MANAGER_PREFS_FILE = 
		"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager";

	/**
	 * Key inside PLAYLIST_MANAGER_PREFS_FILE under which the status enum name is stored.
	 */
	private static final String KEY_STATUS =	"STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Both threads read and write them.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio114394_PlaylistManager() {
		super(Radio114394_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio114394_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the age is
	 * acceptable; otherwise it returns null. On that null path the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or it stays LOADING after a cancel, which the caller detects. now is taken
	 * before load, so the time spent loading is not counted in the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can mark this loader cancelled
		// while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null ) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: a timestamp two hours ago gives 7200000 ms, which is within
					// 86400000, so FRESH. A negative age (timestamp after now) is STALE unless the
					// max age is zero or less.
					long ageMillis = now - playlistLoader.timestamp;
					// a max age of zero or less accepts a saved playlist of any age
					if ( maxAgeMillis <= 0 || ( ageMillis >= 0 && ageMillis <= maxAgeMillis) ) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts. The static
						// loadedPlaylist is only set afterwards, by broadcastLoaded.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * Returns the prefs file name followed by a dot.
	 */
	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFS_FILE + ".";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
	 * an error broadcast. An IOException from save ends the same way. Success gives SAVED followed
	 * by a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isError = true;
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if ( playlistLoader != null ) {
				isError = false;
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					isError = true;
				}
			}
		}
		if ( isError ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the status extra of later broadcasts. The persisted copy is what the static
	 * query methods see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this one sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, 
				Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
		
	}

	/**
	 * The STATUS extra carries the current status field, so callers call setStatus before this
	 * method to report the right reason.
	 */
	private void broadcastError(String filename, String playListId) {
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playListId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}
		broadcastManager.sendBroadcast(intent);

	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving. For example, a stored EXPANDING
	 * makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored in the prefs file.
	 */
	private static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, 
				Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(KEY_STATUS) ) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));	
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while the status is SAVING. In every other status, a running or
	 * pending loader or expander is cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if ( status != PlaylistStatus.SAVING &&
				playlistLoader != null && 
				(playlistLoader.isRunning() || playlistLoader.isPending()) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null && 
				(playlistExpander.isRunning() || playlistExpander.isPending()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename goes straight to ERROR_LOADING without touching the
				// loader.
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns, so a CANCEL that arrived
					// mid-load is reported as CANCELLED_LOADING even if loadPlaylist had already
					// set FRESH.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// This broadcast carries the status that loadPlaylist left behind,
							// such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent newIntent = new Intent();
							newIntent.setAction(
						"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
							newIntent.addCategory(
									android.content.Intent.CATEGORY_DEFAULT);
							newIntent.putExtra(EXTRA_STATUS, 
									status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if ( playlist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four IDs must name string-array resources. A missing extra gives 0, for
					// which getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
											EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
											EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
											EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
											EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, so
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL received before this point stops the expand with nothing built.
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if ( playlist != null ) {
							Resources resources = getResources();
							if ( resources != null ) {
								// The expander starts from the source playlist's id and title. The
								// lines below copy its remaining metadata so the expanded playlist
								// keeps it.
								playlistExpander = 
									new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if ( playlistExpander != null ) {
									String[] filenames = 
											resources.getStringArray(filesResId);
									String[] titles = 
											resources.getStringArray(titlesResId);
									String[] descriptions = 
											resources.getStringArray(descriptionsResId);
									String[] trackTypeNames = 
											resources.getStringArray(trackTypesResId);

									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.link = playlist.link;
									expandedPlaylist = playlistExpander.expand(
											filenames, titles, descriptions, trackTypeNames).build();
								}
							}
						}
					}
					// Checked after expand, so a CANCEL during expansion wins over a built
					// playlist.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if ( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. broadcastExpanded then makes it
						// the shared loadedPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);
						if ( saveAfterExpanding ) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				// Saves whatever the static loadedPlaylist holds. If nothing was loaded, it is
				// null and savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
				
			} else if ( ACTION_CANCEL.equals(action) ) {
				// cancelling is handled in onStartCommand
			} 
		}	
	}

	/**
	 * loadedPlaylist is replaced before sending, so a receiver that calls getLoadedPlaylist gets
	 * the expanded playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if ( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction(
					"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Like broadcastExpanded, this sets loadedPlaylist before sending, so receivers calling
	 * getLoadedPlaylist see the newly loaded playlist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if ( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction(
					"com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			 cancelled = true;
			 if ( playlistLoader != null ) {
				 playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			 }
			 if ( playlistExpander != null ) {
				 playlistExpander.cancel();
			 }
			 stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

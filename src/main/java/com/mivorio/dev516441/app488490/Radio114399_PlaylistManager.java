/*
 * Loads a playlist file, expands the loaded playlist from resource string arrays, and saves it,
 * reporting each outcome through in-process local broadcasts. Each start intent reaches
 * onHandleIntent on the IntentService worker thread. The status field there is mirrored into
 * private shared preferences, so other components can query it through isLoading, isExpanding and
 * isSaving. The last loaded or expanded playlist sits in a static field, so EXPAND and SAVE act on
 * whatever a prior LOAD or setLoadedPlaylist left there. CANCEL is caught in onStartCommand on the
 * main thread and flags the current loader and expander, which the worker checks after its long
 * steps.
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
 * IntentService handles queued intents one at a time on one worker thread, so within an instance a
 * load, expansion and save do not overlap; only onStartCommand and onDestroy run alongside them.
 */
public class Radio114399_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = 
		"com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
		"com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
		"com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent back to local receivers; the start actions above are the ones a
	 * caller puts on the service intent.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = 
		"com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = 
		"com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = 
		"com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = 
		"com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = 
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Matches the start of every ACTION_ constant, both start and broadcast actions, but not the
	 * EXTRA_ keys, which lack the Radio114399 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.";
	}
	
	private static final String EXTRA_PACKAGE_NAME = "com.mivorio.dev516441.app488490";

	
	/**
	 * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager; 
	
	private static final String PREFERENCES_NAME = EXTRA_PACKAGE_NAME + ".Radio114399.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * One day, 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	
	/**
	 * Volatile because the worker thread assigns these and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by CANCEL and cleared nowhere in this class, so every later LOAD or EXPAND in the
	 * same instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Passes a max age of 0, which loadPlaylist treats as accepting a file of any age, so the
	 * one-day default never applies to intents built here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio114399_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	public Radio114399_PlaylistManager() {
		super("Radio114399_PlaylistManager");
	}
	
	/**
	 * broadcastError and the not-loaded broadcast read this to tell receivers why the operation
	 * ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the load was cancelled
	 * or failed. In all but the cancelled case the status says which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the time spent reading the file does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
					// Example: now 100,000 and timestamp 40,000 give an age of 60,000 ms. That is
					// accepted under the one-day default. A negative age, a file time in the
					// future, counts as stale.
					long age = now - playlistLoader.timestamp;
					// A max age of zero or less accepts a file of any age.
					if (!(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist
						// statically and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Static, so a playlist loaded by one service instance is still there for EXPAND or SAVE
	 * handled by a later instance in the same process.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
	 * without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || 
			filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field makes this save the one onDestroy and CANCEL see; onDestroy
		// skips it while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the field and commits the preference synchronously, so readStatus in another
	 * component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		saveStatus(PREF_STATUS, statusValue);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatus(String name, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = null;
		if (prefs != null) {
			edit = prefs.edit();
			if (edit != null) {
				// Stored by enum name; readStatus turns it back with valueOf.
				edit.putString(name, statusValue.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Optional extras are added only when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but a running or pending expander is cancelled
		// regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			// An empty or missing filename is reported as ERROR_LOADING before any loader is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = null; 
			playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation wins even if a playlist was loaded. The expander field outlives its
			// EXPAND intent, so a leftover cancelled expander also makes this load report
			// cancelled.
			if (cancelled || 
				(playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {

				if (playlist != null) {

					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
					// sees this playlist.
					setLoadedPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}

				return;
			}

			// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra carries which one.
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_NOT_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_STATUS, status.name());
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = getLoadedPlaylist();
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept for the error broadcasts below, which report the playlist the expansion started
			// from.
			String playlistId = playlist.id;

			int filesResId = 0;
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

			int titlesResId = 0;
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

			int descriptionsResId = 0;
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

			int trackTypesResId = 0;
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			boolean saveAfterExpanding = false;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only a non-empty filename is tested here. A null filename still reads the save flag,
			// and savePlaylist then ends with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			Playlist expandedPlaylist = null;
			
			// Checked before any resource arrays are read, so a CANCEL that already arrived skips
			// the whole expansion.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = 
							new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = 
								res.getStringArray(descriptionsResId);
							String[] trackTypes = 
								res.getStringArray(trackTypesResId);
							
							// Copied so the expanded playlist keeps the original's description,
							// author, image and link.
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.link = playlist.link;
							
							expandedPlaylist = playlistExpander.
								expand(files, titles, descriptions, trackTypes).
								build();
						}
					}
				}
			}
			
			// The expander's cancellation is tested first, so a cancelled expansion is reported as
			// cancelled even if build returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(expandedPlaylist);
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs after the EXPANDED broadcast, so its SAVED or ERROR_SAVING status
				// replaces EXPANDED in the preferences.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		
		} else if (ACTION_SAVE.equals(action)) {
			
			// savePlaylist then moves this on to SAVED or ERROR_SAVING, or sets SAVING again.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(getLoadedPlaylist(),
				intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as CANCEL is delivered, so it reaches work already
		// running on the worker thread. The intent is still handed to super and queued, where
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				// The loader is cancelled by writing its state directly, while the expander uses
				// its cancel method.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * EXPANDING counts as loading, and isSaving counts it too, since an expansion may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusValue = prefs.getString(
					PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusValue);
			}
		}
		return status;
	}

}

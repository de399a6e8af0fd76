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
 * IntentService that loads, expands and saves one shared playlist on its worker thread, one intent
 * at a time. It reports each outcome by local broadcast and by a status kept in shared
 * preferences.
 */
public class Radio114388_PlaylistManager extends IntentService {
	// intent actions
	private final static String
		ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.";
	final static String
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// intent extras
	private final static String
		EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.extra.";
	/**
	 * For {@link #ACTION_LOAD} and {@link #ACTION_SAVE}.<p>
	 * String, required<p>
	 * The name of the file to load/save.
	 */
	public final static String
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * For {@link #ACTION_EXPAND}. (default to false)<p>
	 * Boolean, optional<p>
	 * true to serialise playlist when expanding is complete.  {@link #EXTRA_FILENAME} should
	 * also be specified.
	 */
	public final static String
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * For {@link #ACTION_EXPAND}.<p>
	 * Integer<p>
	 * The resource id of the string array of files used by {@link Playlist.PlaylistExpander}.
	 */
	public final static String
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * For {@link #ACTION_EXPAND}.<p>
	 * Integer<p>
	 * The resource id of the string array of titles used by {@link Playlist.PlaylistExpander}.
	 */
	public final static String
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * For {@link #ACTION_EXPAND}.<p>
	 * Integer<p>
	 * The resource id of the string array of descriptions used by {@link Playlist.PlaylistExpander}.
	 */
	public final static String
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * For {@link #ACTION_EXPAND}.<p>
	 * Integer<p>
	 * The resource id of the string array of track types used by {@link Playlist.PlaylistExpander}.
	 */
	public final static String
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * For {@link #ACTION_LOAD}.<p>
	 * Long, optional (defaults to 24 hours)<p>
	 * The maximum age in milliseconds of a cached playlist.  If it is greater than 0
	 * and the cached playlist is older, the playlist is treated as stale and not loaded.
	 */
	public final static String
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
	/**
	 * Static so the playlist outlives each service instance. ACTION_EXPAND and ACTION_SAVE work on
	 * whatever the last load, expand or setPlaylist left here.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// set by a cancel request; checked after loading and expanding
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last written to preferences. Broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private final static String
		BROADCAST_PREFIX = "com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.";
	public final static String
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private final static String
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Status is persisted here so the static isLoading, isSaving and isExpanding checks work from
	 * any context, even with no service instance running.
	 */
	private final static String
		PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114388.PlaylistManager",
		PREFS_STATUS = "STATUS";
    
    /**
     * Create an Intent to request that the playlist manager starts loading a playlist.
     * @param context
     * @param fileName
     * @return an Intent to start this IntentService.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
        		Radio114388_PlaylistManager.ACTION_LOAD,
        		null,
        		context,
        		Radio114388_PlaylistManager.class);
        intent.putExtra(Radio114388_PlaylistManager.EXTRA_FILENAME, fileName);
        // 0 disables the age check, so a load from this intent accepts a cached playlist of any
        // age instead of the 24-hour default.
        intent.putExtra(Radio114388_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads a playlist from the given file.
     * @param fileName
     * @param maxAgeMillisecs the maximum age of the cached playlist; 0 or less for no limit.
     * @return the loaded playlist, or null if loading failed.
     * @see Playlist.PlaylistLoader
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
    		try {
    			// the current time on the device
    			long createTime = System.currentTimeMillis();
        		// createTime is taken before the read, so the age is measured from when the
        		// request started.
        		this.loader.load(this, fileName);

        		if (!this.loader.isCancelled() && !this.loader.isFailed()) {
        			// cacheAge may be negative if the device clock was set back
        			long cacheAge = createTime - this.loader.timestamp;
        			// Example: with maxAge 86400000 (24 h), a cache written 25 h earlier has
        			// cacheAge 90000000 and is stale. A negative age is stale too, and a maxAge of
        			// 0 or less skips the check.
        			if ((maxAgeMillisecs > 0) && ((cacheAge < 0) || (cacheAge > maxAgeMillisecs))) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
        				// Only a fresh playlist is built and handed to AudioService. If the read
        				// was cancelled, the status stays as the caller set it.
        				playlist = this.loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(playlist);
        			}
        		} else if (this.loader.isFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
    		} catch (FileNotFoundException e) {
    			// A missing file gets its own status, distinct from ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * @return the prefix of all actions that are understood by the Playlist Manager.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
	
	/**
	 * Replaces the shared playlist without changing the status or sending a broadcast.
	 */
	static void setPlaylist(Playlist playlist) {
		Radio114388_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Saves the playlist to the given file synchronously.
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or a null or empty file name fails before any write, with
		// ERROR_SAVING in the broadcast.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field. onDestroy leaves it alone only while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Every change is written through to preferences, and every caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(Radio114388_PlaylistManager.PREFS_STATUS, status);
	}

	public Radio114388_PlaylistManager() {
		super("Radio114388_PlaylistManager");
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Radio114388_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio114388_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void saveStatus(String name, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, newStatus.name());
				// commit blocks until the write is done, so readStatus in other components sees
				// the new value at once.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio114388_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS comes from the field, so setStatus must run before broadcastError.
		intent.putExtra(Radio114388_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Radio114388_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Radio114388_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);	
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getPlaylist() {
		return playlist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, because an expand may end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// broadcastManager stays null until here, and every broadcast helper relies on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel any loading or expanding that is still in progress; a save is not cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Radio114388_PlaylistManager.EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86400000 ms, used only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(Radio114388_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any cancel flag wins over a loaded playlist, so nothing is published after a
					// cancel.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getPlaylist() see the new one.
							Radio114388_PlaylistManager.playlist = playlist;
							broadcastIntent.putExtra(Radio114388_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(Radio114388_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);		
						}
					} else {
						// send broadcastIntent that file was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
						// the read was cancelled.
						broadcastIntent.putExtra(Radio114388_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Radio114388_PlaylistManager.EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);			
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a shared playlist from an earlier successful load or
				// setPlaylist.
				Playlist playlist = Radio114388_PlaylistManager.playlist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// The ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four extras are required.
					final int filesResourceId = intent.getIntExtra(Radio114388_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(Radio114388_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(Radio114388_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(Radio114388_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(Radio114388_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(Radio114388_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Catches a cancel that arrived before the expand started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.link = playlist.link;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// the user may have clicked the cancel button
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which the shared field
							// also gets below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio114388_PlaylistManager.playlist = expandedPlaylist;
								broadcastIntent.putExtra(Radio114388_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);		
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED before SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio114388_PlaylistManager.playlist, intent.getStringExtra(Radio114388_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}
	
	/**
	 * Handles cancel requests as soon as they arrive, rather than when they reach the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel reaches the loader and expander while the
		// worker is busy. The cancel intent still joins the queue, where onHandleIntent ignores
		// it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so every later intent handled by this instance is treated as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}

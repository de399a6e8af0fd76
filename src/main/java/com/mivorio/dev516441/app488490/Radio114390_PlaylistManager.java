/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a named playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus four resource string
 * arrays, and SAVE writes the current playlist to a file. Each job records its progress through
 * setStatus, which keeps the status both in a volatile field and in shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from other components. Results go
 * out as local broadcasts, and the static currentPlaylist is replaced before the loaded or
 * expanded broadcast is sent. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it flags the loader and expander while the worker may still be using them.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114390_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors; it is set by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and it is the source that EXPAND and SAVE work from.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError, hence volatile;
	 * change it only through setStatus so the stored copy stays in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled from the main
	 * thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; nothing shown clears it, so later LOAD and EXPAND jobs in the same
	 * service instance report as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio114390_PlaylistManager() {
		super("Radio114390_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, so this intent never
	 * yields STALE.
	 */
	static android.content.Intent createLoadIntent(android.content.Context context, String playlistFilename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Radio114390_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
		return intent;
	}

	/**
	 * Returns the playlist only when it loaded and passed the age check. Otherwise it returns null
	 * and leaves the status at ERROR_LOADING, NOT_FOUND or STALE, or untouched on cancel. The time
	 * is taken before the load, so the age is measured from the start of loading.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);	
				// On cancel no status is set here, and the caller decides what to report. A loader
				// error is stored as ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					// playlist was not loaded
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the default max age of 86,400,000 ms and a timestamp 7,200,000
					// ms before now, ageMillis is 7,200,000 and the playlist is FRESH. A timestamp
					// later than now gives a negative age and counts as STALE, unless maxAgeMillis
					// is 0 or less.
					long ageMillis = (now - loader.timestamp);
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent decides
						// whether to broadcast it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Matches the start of the ACTION_ and BROADCAST_ strings below; the EXTRA_ keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev516441.app488490.Radio114390." + "PlaylistManager."; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, a null playlist or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keep this as the single writer of status: the field feeds the broadcasts, and the preference
	 * copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the value is written; this runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so set the status before calling this. The filename and ID
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
		    intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Radio114390_PlaylistManager.currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the value written by saveStatus, falling back to UNKNOWN when the preference was never
	 * written.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any job runs, since every broadcast helper sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save is not stopped
		// here; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age falls back to MAX_AGE_MILLISECS.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and takes precedence over any result,
					// so a playlist loaded before the cancel is neither broadcast nor made
					// current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoadedPlaylist(playlist, filename);
					} else {
						// The playlist was stale, missing or could not be read.
						Intent broadcast = new Intent();
						// Receivers read EXTRA_STATUS to tell the outcomes apart, such as STALE,
						// NOT_FOUND and ERROR_LOADING.
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist newPlaylist = null;
                // Without a current playlist there is nothing to expand, which ends in
                // ERROR_EXPANDING with no playlist ID.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    boolean save = false;
                    int filesResID   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResID    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after the expand is requested only when the filename is not empty. A
                    // null filename passes this test, and savePlaylist then turns it into
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before the resource arrays are read, so a cancel that arrived
                    // earlier skips the expand entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist != null ? playlist.id : null);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current playlist's ID, title,
                            // author, image URL, description and link.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files  = resources.getStringArray(filesResID);
                                final String[] titles     = resources.getStringArray(titlesResID);
                                final String[] desc       = resources.getStringArray(descResID);
								final String[] trackTypes = resources.getStringArray(typesResID);								
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                newPlaylist = expander
                                        .expand(files, titles, desc, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives during the expand takes precedence over its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist != null ? playlist.id : null);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all use the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // This also makes newPlaylist current, so a later SAVE or EXPAND works
                        // from it.
                        broadcastExpandedPlaylist(newPlaylist);
                        if (save) {
                            // savePlaylist then moves the status on from EXPANDED to SAVING, then
                            // to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist != null ? playlist.id : null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at this moment; a null current playlist ends in
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the send, for the same reason as in broadcastExpandedPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}
                if (expander != null)
                    expander.cancel();
				// stopSelf leads to onDestroy, which applies its own status-based cancel.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to the superclass like any other intent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These are private, so intents for these actions are built inside this class;
	 * createLoadIntent builds the LOAD one.
	 */
	private static final String   ACTION_LOAD = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.action.LOAD";
	private static final String   ACTION_EXPAND = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.action.EXPAND";
	private static final String   ACTION_SAVE = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.action.SAVE";
	private static final String   ACTION_CANCEL = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.action.CANCEL";

	/**
	 * Public so that receivers can register for them with the local broadcast manager.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String KEY_STATUS = "STATUS";
	private static final String PREF_NAME = "com.mivorio.dev516441.app488490.Radio114390.PlaylistManager";
	/**
	 * Default for LOAD intents that lack EXTRA_MAX_AGE_MILLISECS, equal to 86,400,000 ms.
	 */
	protected static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
}

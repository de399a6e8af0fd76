/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Progress is kept in
 * a volatile status field and mirrored into SharedPreferences, so the static isLoading,
 * isExpanding and isSaving helpers can read it from any context. The playlist last loaded or
 * expanded lives in a static field that EXPAND and SAVE read, so a successful LOAD or a
 * setLoadedPlaylist call must come before them. CANCEL is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks once loading or expanding returns.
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

public class Radio114389_PlaylistManager extends IntentService {
	/**
	 * Every request action and broadcast action below is built from this prefix, so changing it
	 * changes every string that senders and receivers must match.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.";
	}

	public static final String LOAD_ACTION = getActionPrefix()+"action.LOAD";
    public static final String EXPAND_ACTION = getActionPrefix()+"action.EXPAND";
	public static final String SAVE_ACTION = getActionPrefix()+"action.SAVE";
	public static final String CANCEL_ACTION = getActionPrefix()+"action.CANCEL";
	/**
	 * Broadcast actions sent back through LocalBroadcastManager; LOAD, EXPAND, SAVE and CANCEL
	 * above are the requests this service accepts.
	 */
	static final String LOADED_ACTION = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	static final String SAVED_ACTION = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	static final String NOT_LOADED_ACTION = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	static final String EXPANDED_ACTION = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_ACTION = getActionPrefix()+"broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_FILES_RESID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Preferences file where setStatus stores the status name under STATUS_TAG, and where the
	 * static readStatus reads it back.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114389.PlaylistManager";

	private static final String STATUS_TAG = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request; LOAD and EXPAND check it after their work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; getLoadedPlaylist reads it, and a successful
	 * load, a successful expand and setLoadedPlaylist replace it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Kept in fields so CANCEL and onDestroy, on the main thread, can reach the loader or expander
	 * that the worker is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	
	public Radio114389_PlaylistManager() {
		super("Radio114389_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio114389_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the age check in loadPlaylist, so any successful load made
		// through this intent counts as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Updates the in-memory copy, which the broadcasts put in EXTRA_STATUS, and the stored copy,
	 * which the static helpers read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_TAG, newStatus);
	}

	private void saveStatus(String tag, PlaylistStatus status) {
		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(tag, status.name());
				// commit() writes synchronously, so the stored status is up to date before the
				// next step runs.
				editor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS_TAG)) {
			value = PlaylistStatus.valueOf(settings.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the file write can finish; otherwise a
		// pending or running loader is marked CANCELLED. The expander is cancelled in either case.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
    	// instead of waiting behind queued work. The intent still goes to super, and
    	// onHandleIntent then ignores it.
    	if(intent != null) {
        	final String action = intent.getAction();
        	if(CANCEL_ACTION.equals(action)) {
        		cancelled = true;
    			if(playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if(playlistExpander != null) {
    				playlistExpander.cancel();
    			}
        		// Asks the service to stop, which leads to onDestroy.
        		stopSelf();
        	}
    	}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		
		final String action = intent.getAction();
    	if(LOAD_ACTION.equals(action)) {
    		// Status is set before the filename is checked, so isLoading reports true as soon as
    		// the request starts.
    		setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	
    		// Defaults to one day
    		long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		
        	Playlist playlist = null;
        	if(filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	} else {
    			playlist = loadPlaylist(filename, maxAgeMilliSecs);
    		
    			// Cancellation is checked before the result, so a cancelled request sends ERROR
    			// with CANCELLED_LOADING even if a playlist came back.
    			if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			} else if(playlist != null) {
	    			broadcastPlaylistLoaded(filename, playlist);
	    		} else {
	    			// Here the status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
	    			// ERROR_LOADING, and the NOT_LOADED broadcast carries it.
	    			broadcastPlaylistNotLoaded(filename, playlist);
	    		}
        	}
    	} else if(EXPAND_ACTION.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Reads the static playlist, so it needs an earlier successful LOAD or
    		// setLoadedPlaylist; otherwise the request ends in ERROR_EXPANDING with no playlist
    		// id.
    		final Playlist sourcePlaylist = loadedPlaylist;
    		String sourcePlaylistId = null;
    		Playlist expandedPlaylist = null;
    		if(sourcePlaylist != null) {
    			sourcePlaylistId = sourcePlaylist.id;
    			// Each of the four ids must name a string array, because they are passed straight
    			// to getStringArray.
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME); // Optional
                // Saving after expanding is off when the filename is the empty string;
                // savePlaylist checks for a null filename itself.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
	        	// A cancel that arrived before the expander was built returns early, skipping the
	        	// result checks below.
	        	if(cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, sourcePlaylist.id);
	    			return;
	    		} else if(sourcePlaylist != null) {
	    			final Resources resources = getResources();
	    			if(resources != null) {
	    				// Title and id come from the source playlist; the other copied fields
	    				// follow.
	    				playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	    				if(playlistExpander != null) {
	    					final String[] files = resources.getStringArray(filesResId);
	    					final String[] titles = resources.getStringArray(titlesResId);
	    					final String[] descriptions = resources.getStringArray(descriptionsResId);
	    					final String[] types = resources.getStringArray(trackTypesResId);
	    					
	    					playlistExpander.author = sourcePlaylist.author;
	    					playlistExpander.description = sourcePlaylist.description;
	    					playlistExpander.imageUrl = sourcePlaylist.imageUrl;
	    					playlistExpander.link = sourcePlaylist.link;
	    					
	    					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
	    				}
	    			} 
	    		}
	        	// Cancellation again takes priority over any result the expander produced.
	        	if(playlistExpander != null && playlistExpander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, sourcePlaylistId);
	        	} else if(expandedPlaylist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before any broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

	        		if(expandedPlaylist != null) {
		        		Intent broadcast = new Intent();
		        		broadcast.setAction(EXPANDED_ACTION);
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Replaced before the broadcast is sent, so receivers that call
		        		// getLoadedPlaylist get the expanded playlist.
		        		loadedPlaylist = expandedPlaylist;
		        		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        		broadcastManager.sendBroadcast(broadcast);
		        	}

                    if(saveAfterExpanding) {
		        		// Runs in the same worker call, moving the status through SAVING to SAVED
		        		// or ERROR_SAVING, and sends its own broadcast after EXPANDED.
		        		savePlaylist(expandedPlaylist, filename);
		        	}
	        	} else {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, sourcePlaylistId);
	        	}
    		} else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, sourcePlaylistId);
    		}
    	} else if(SAVE_ACTION.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Saves whatever the static playlist holds at this moment.
    		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    	} else if(CANCEL_ACTION.equals(action)) {
    		// Handled in onStartCommand
    	}
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} else {
	        //
	        // Save playlist to file
	        //
    		setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; because the status is SAVING, onDestroy leaves
			// this loader running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if(playlistLoader == null) {
	        	success = false;
	        } else {
	        	try {
					playlistLoader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
	    		
	    		if(success) {
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
	    		} else {
	        		setStatus(PlaylistStatus.ERROR_SAVING);
	        		broadcastError(filename, null);
	    		}
	        }
		}
	}

	/**
	 * Returns a playlist only when the result is FRESH; in every other case it returns null, and
	 * the status shows why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newPlaylist =  null;
		playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
        	try {
        		// The time is taken before loading, so age is measured from the request. Example:
        		// maxAge 86400000 and a timestamp two days earlier gives age 172800000, which is
        		// STALE.
        		long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null. A cancelled load leaves the status as
				// LOADING; a failed one sets ERROR_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					// A timestamp in the future gives a negative age, which is stale unless the age
					// check is off.
					if(maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
			        	newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return newPlaylist;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without running a load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio114389_PlaylistManager.loadedPlaylist = playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
    		Intent broadcast = new Intent();
    		broadcast.setAction(LOADED_ACTION);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		// Stored before the broadcast, so receivers can fetch it through getLoadedPlaylist.
    		loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(broadcast);
		}
	}

    private void broadcastPlaylistNotLoaded(String filename, Playlist playlist) {
    	Intent broadcast = new Intent();
		broadcast.setAction(NOT_LOADED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set by the worker, which explains why nothing was loaded.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Extras are added only when non-null: load and save errors pass a filename, expand errors
     * pass a playlist id, and EXTRA_STATUS always holds the current status.
     */
    private void broadcastError(String filename, String expandPlaylistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(expandPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }
}

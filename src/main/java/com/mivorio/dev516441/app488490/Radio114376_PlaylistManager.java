/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * an instance field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries can read it without a service reference. A loaded or expanded playlist is
 * kept in a static field, which a later EXPAND or SAVE intent then works on, so those intents
 * depend on a successful LOAD or setCurrentPlaylist first. CANCEL intents are caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks between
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

public class Radio114376_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, so receivers can filter by it
	 * through getActionPrefix.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The extra keys use a different namespace from ACTION_PREFIX, so senders must use these
	 * constants rather than build the keys from the prefix.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";

	public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; it stays true for the rest of this service instance, so later
     * intents handled by the same instance also see it.
     */
    private volatile boolean cancelled;
	
	public Radio114376_PlaylistManager() {
		super("Radio114376_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Radio114376_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }
	
    /**
     * Returns the playlist only when loading succeeded and it is fresh enough; otherwise returns
     * null and leaves the reason in status. The loader is stored in the field before load runs so
     * that a CANCEL or onDestroy can mark it cancelled mid-load.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so a long load does not add to the measured
        		// age.
        		long now = System.currentTimeMillis();
                loader.load(this, fileName);
            	if (loader.isCancelled() || loader.isFailed()) {
            		// Loading was cancelled or failed, so we'll keep the playlist null.
            		if (!loader.isCancelled()) {
            			updateStatus(PlaylistStatus.ERROR_LOADING);
            		}
            	} else {
	                long age = now - loader.timestamp;
	            	// With maxAge 86400000 and a timestamp 1000 ms before now, age is 1000 and the
	            	// playlist is FRESH; a timestamp later than now gives a negative age, which
	            	// counts as STALE whenever maxAge is positive.
	            	if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
	                	// The playlist is fresh, so return it.
	                    playlist = loader.getPlaylist(this);
	                    updateStatus(PlaylistStatus.FRESH);
			            // AudioService is told before the caller broadcasts
			            // BROADCAST_PLAYLIST_LOADED.
			            AudioService.onPlaylistLoaded(playlist);
	            	} else {
	                	// The playlist is too old, so don't use it.
	            		updateStatus(PlaylistStatus.STALE);
	        		}
            	}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return playlist;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets another component supply the playlist that a later EXPAND or SAVE intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Any null or empty argument, or an IOException from save, falls through to ERROR_SAVING and
     * an error broadcast; only a save that succeeds returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		updateStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
	           	try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
		}
    	// broadcastError reads the status field, so the status has to be updated first, as it is
    	// here.
    	updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
	/**
	 * Keeps the field and the stored preference in step; broadcastError reads the field, while the
	 * static queries read the preference.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
    	storeStatus(PREF_STATUS, status);
	}
	
    private void broadcastPlaylistSaved(String fileName) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
    	SharedPreferences sp = getSharedPreferences("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor spe = sp.edit();
    		if (spe != null) {
        		spe.putString(key, status.name());
        		spe.commit();
    		}
    	}
    }

	/**
	 * The status extra carries the current field value, so each caller sets the failure status
	 * before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null) {
		    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if (playlistId != null) {
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Like isLoading and isSaving, this reads the stored preference, so it reflects the last
	 * status written by any instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expand may end with a save when EXPAND asked for
	 * one.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key was never stored; a stored value always comes from a
	 * PlaylistStatus name(), so valueOf finds a matching constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if ((sp != null) && (sp.contains(PREF_STATUS))) {
    		status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
    				PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

	/**
	 * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * A loader is marked cancelled only while status is not SAVING, so stopping the service during
	 * a save does not flag that loader; a pending or running expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        		(loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				Playlist playlist;
				updateStatus(PlaylistStatus.LOADING);
		        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        // When the extra is absent the default is one day in milliseconds, while
		        // createLoadIntent always sends 0 to accept any age.
		        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        if ((fileName != null) && !"".equals(fileName)) {
		        	playlist = loadPlaylist(fileName, maxAgeMilliseconds);
		        	// If the loading hasn't been cancelled...
		        	if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
			        	if (playlist != null) {
			        		// If the playlist was freshly loaded, broadcast it.
			        		if (playlist != null) {
			    			    Intent broadcastIntent = new Intent();
			    			    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			    // The static playlist is replaced only on a successful load, so a
			    			    // failed load keeps the previous one.
			    			    currentPlaylist = playlist;
			    			    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			    			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			    broadcastManager.sendBroadcast(broadcastIntent);
		        			}
		        			return;
			        	} else {
			        		// Broadcast that the playlist was not loaded, along with the status.
		    			    Intent broadcastIntent = new Intent();
		    			    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			    // The status here is whatever loadPlaylist left behind: STALE,
		    			    // NOT_FOUND or ERROR_LOADING, or LOADING if the loader came back
		    			    // cancelled.
		    			    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    			    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		    			    broadcastManager.sendBroadcast(broadcastIntent);
			        	}		        		
		        	} else {
		        		// Reached when a CANCEL came in while loading; the loaded playlist, if
		        		// any, is dropped and not broadcast.
		        		updateStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(fileName, null);
		        	}
		        } else {
		        	updateStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(fileName, null);
		        }
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist the last successful load, expand or
				// setCurrentPlaylist left in the static field.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String oldPlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a save is still tried and ends in
					// ERROR_SAVING through savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(fileName)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// If the expanding has been cancelled...
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Each resource id must name a string array, because
								// getStringArray has no fallback when an extra is missing.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the expanding didn't get cancelled and has finished...
					if ((expander == null) || !expander.isCancelled()) {
						// If it worked, then store the new playlist in memory.
						if (expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
				            AudioService.onPlaylistExpanded(expandedPlaylist);
				            if (expandedPlaylist != null) {
							    Intent broadcastIntent = new Intent();
							    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // The expanded playlist replaces the current one before the
							    // broadcast goes out, so receivers that call getCurrentPlaylist
							    // get the new version.
							    currentPlaylist = expandedPlaylist;
							    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							    broadcastManager.sendBroadcast(broadcastIntent);
				            }
							// The save runs after the EXPANDED broadcast, so receivers see the
							// expansion even when the save then fails.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
				        } else {
				        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
				        	broadcastError(null, oldPlaylistId);
				        }
				    } else {
			        	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, oldPlaylistId);
				    }
				} else {
		        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// SAVING is set here and again inside savePlaylist when the arguments are valid;
				// with a null playlist or filename it becomes ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once queued work is done, and onDestroy then cancels any
            // loader or expander still running.
            stopSelf();
        }
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}

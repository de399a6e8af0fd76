/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences file, so other components can poll progress through the
 * static isXxx helpers without binding. A successful load or expand replaces the static current
 * playlist, which expand and save then read, so those two need an earlier load or
 * setCurrentPlaylist call. Cancel requests are acted on in onStartCommand, ahead of the queue, by
 * flagging the running loader or expander.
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

public class Radio114405_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.";
	
	/**
	 * Extra keys use a different prefix from the action names, so an extra key never equals an
	 * action string.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.";
	public static final String PREF_FILE = "com.mivorio.dev516441.app488490.Radio114405.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static String getActionPrefix() { return ACTION_PREFIX; };
	
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BCACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in int arithmetic; used when
	 * a load intent carries no max-age extra.
	 */
	private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
		
	/**
	 * Static, so it outlives a stopped service instance while the process lives and is shared with
	 * callers of the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here resets it, so once a cancel arrives, every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio114405_PlaylistManager()
	{
		super("Radio114405_PlaylistManager");
	}
	
	// Builds a load request whose playlist never counts as stale
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio114405_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the age check is
		// skipped there.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches a long
		// load or expand that is blocking the worker; the intent is still passed to super and
		// later hits the empty cancel branch.
		if (intent != null
			&&	ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader is the one built in savePlaylist, so it is left running to let
		// the write finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null
				&&	(loader.isPending()
					||	loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
			&&	(expander.isPending()
				||	expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BCACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BCACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the stored status is already updated when the broadcast
	 * that follows a setStatus call goes out.
	 */
	private void putStatusPref(String prefName, PlaylistStatus prefValue) 
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefName, prefValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Falls back to UNKNOWN only when the key is absent; a stored string that names no
	 * PlaylistStatus makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper c) 
	{
		SharedPreferences prefs = c.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null
			&&	prefs.contains(PREF_STATUS))
			return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return PlaylistStatus.UNKNOWN;
	}

	/**
	 * Keeps the field and the stored preference in step; broadcasts read the field via
	 * status.name().
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatusPref(PREF_STATUS, status);
	}
	
	static boolean isExpanding(ContextWrapper c) 
	{
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) 
	{
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast; otherwise the loader field is replaced by one wrapping p, and an IOException also
	 * ends in ERROR_SAVING.
	 */
	private void	savePlaylist(Playlist p, String filename)
	{
		if (p != null
			&&	filename != null
			&&	!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			
			try
			{
				loader.save(this, filename);
				
				// Reached only if the save succeeded
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra, a saved playlist older than one day is rejected as STALE;
			// createLoadIntent passes 0 to disable the check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist p = null;
			p = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after loading because a cancel can arrive from the main thread mid-load; a
			// cancelled load also returns null, and this branch reports it as CANCELLED_LOADING
			// instead of NOT_LOADED.
			if (cancelled
				||	loader != null && loader.isCancelled()
				||	expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If we don't have a playlist at this point, it means that loading the playlist
			//  has failed for some reason. The status has already been set

			if (p == null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BCACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist recorded: NOT_FOUND, STALE or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else
			{
				if (p != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The current playlist is replaced only on success, so a failed load keeps the
					// previous one.
					currentPlaylist = p;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
							
			final Playlist p = currentPlaylist;
			if (p == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = (p != null) ? p.id : null;
			// Each id defaults to 0 when absent, and getStringArray throws
			// Resources.NotFoundException for an id that names no string array.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set savePlaylist(res,
			// null) runs and ends in ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename))
										  &&	 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist res = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (p != null) ? p.id : null);
				return;
			}
			else if (p != null)
			{
				Resources r = getResources();
				if (r != null)
				{
					// The expander starts from the current playlist's id and title; expand returns
					// an object whose build() produces the new playlist.
					expander = new Playlist.PlaylistExpander(p.id, p.title);
					if (expander != null)
					{
						String files[] = r.getStringArray(filesResId);
						String titles[] = r.getStringArray(titlesResId);
						String descriptions[] = r.getStringArray(descriptionsResId);
			    		String trackTypes[] = r.getStringArray(trackTypesResId);
			    		
			    		// Carried over so the expanded playlist keeps its description, author,
			    		// image and link.
			    		expander.description = p.description;
			    		expander.author = p.author;
			    		expander.imageUrl = p.imageUrl;
			    		expander.link = p.link;
			    		
			    		res = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Check for cancelled

			if (expander != null
				&&	expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
				broadcastError(null, id);
				return;
			}
	        
			if (res != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService learns of the result before the broadcast goes out and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(res);

		        if (res != null)
		        {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BCACTION_PLAYLIST_EXPANDED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = res;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
		        }
		        // The status then moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
		        if (saveAfterExpanding)
		        	savePlaylist(res, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action))
		{
			// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
			// missing.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand
		}
	}


	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs. Status is set for every case except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
        // Create a new PlaylistLoader and start loading
        //	the playlist data and parsing it

		loader = new Playlist.PlaylistLoader();
        // Returns the parsed playlist only when the load neither fails nor is cancelled and passes
        // the age check.
        if (loader != null)
        {
        	Playlist res = null;
        	
        	try
        	{
        		// Taken before loading, so the age is measured from the start of the request and
        		// time spent reading the file is not counted.
        		long nowMillis = System.currentTimeMillis();
        		
     			loader.load(this, filename);
     			
     			// A cancelled load leaves the status at LOADING; onHandleIntent then sets
     			// CANCELLED_LOADING.
     			if (loader.isFailed())
     				setStatus(PlaylistStatus.ERROR_LOADING);
     			if (loader.isCancelled()
     					|| loader.isFailed())
					return null;            
     			
    			// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
    			// nowMillis, ageMillis is 90,000,000, which exceeds the limit, so the result is
    			// STALE.
    			long ageMillis = nowMillis - loader.timestamp;
    			if (maxAgeMillis > 0
    				&&	(ageMillis < 0	// Saved time lies in the future
    					||	ageMillis > maxAgeMillis))
    			{
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			
            	// The playlist is built from the loaded data only after the age check passes.
            	res = loader.getPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			
				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(res);
        	}
        	catch (FileNotFoundException ex)
        	{
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException ex) 
        	{
        		ex.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        	return res;
        }
        return null;
    }
}

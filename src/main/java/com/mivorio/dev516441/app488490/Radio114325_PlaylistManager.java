/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * PlaylistLoader and checks its age, EXPAND builds a fuller playlist from string-array resources
 * through PlaylistExpander, and SAVE writes the current playlist to a file. The static
 * currentPlaylist is shared across service instances; successful load and expand broadcasts set
 * it, and EXPAND and SAVE read it. Every status change is also written to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding work without a service
 * instance. CANCEL is handled in onStartCommand on the main thread, setting flags that the worker
 * checks after a load or expand returns.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev516441.app488490.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app488490.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114325_PlaylistManager extends IntentService
{
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
	 * use it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the persisted status; broadcasts read it for their STATUS extra and
	 * onDestroy uses it to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
		
	/**
	 * Static so it outlives a single service instance; it is written on the worker thread and read
	 * through the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	public Radio114325_PlaylistManager()
	{
		super("Radio114325_PlaylistManager");
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the age check, so a file of any age is accepted; the
	 * one-day default in onHandleIntent applies only to intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent it = new Intent(context, Radio114325_PlaylistManager.class);
		
		it.setAction("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.action.LOAD");
		it.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
    	it.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return it;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.action.LOAD".equals(action))
			{
    			// LOADING is recorded before validating the filename, so isLoading reports true as
    			// soon as the worker picks up the intent.
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
    			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    		    		
    			if(filename == null || "".equals(filename))
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    			else
    			{
	    			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	    			// Checked after the load returns because a CANCEL in onStartCommand can land
	    			// mid-load; if any of these flags is set the outcome is CANCELLED_LOADING,
	    			// even when a playlist came back.
	    			if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			}
	    			else if(loadedPlaylist != null)
	    			{
	    				if(loadedPlaylist != null)
	    				{
	    					broadcastPlaylistLoaded(filename, loadedPlaylist);
	    				}
	    			}
	    			else
	    			{
	    				// A null result without cancellation means loadPlaylist already set
	    				// NOT_FOUND, STALE or ERROR_LOADING, which this broadcast carries in its
	    				// STATUS extra.
	    				broadcastPlaylistNotLoaded(filename);
	    			}
    			}
			}
			else if ("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.action.EXPAND".equals(action))
			{
    			setStatus(PlaylistStatus.EXPANDING);

    			Playlist base = getCurrentPlaylist();
    			Playlist expandedPlaylist = null;
    			
    			if(base == null)
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    			else
    			{
	    			// Captured up front so the cancel and error broadcasts below can name the base
	    			// playlist.
	    			final String basePlaylistId = base.id;
	    			
	    			// The four resource IDs name string arrays handed to expand in the order
	    			// files, titles, descriptions, types.
	    			final int filesRes = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
	    			final int titlesRes = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			final int descsRes = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			final int typesRes = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			final String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
	    			// With a null filename this test still passes when the flag is set;
	    			// savePlaylist then rejects the name and reports ERROR_SAVING.
	    			final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			
	    			if(cancelled)
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, base.id);
	    				return;
	    			}
	    			else
	    			{
	    				Resources res = getResources();
	    				if(res != null)
	    				{
	    					playlistExpander = new PlaylistExpander(base.id, base.title);
	    					if(playlistExpander != null)
	    					{
			        			String[] files = res.getStringArray(filesRes);
			        			String[] titles = res.getStringArray(titlesRes);
			        			String[] descs = res.getStringArray(descsRes);
			        			String[] stypes = res.getStringArray(typesRes);
			        			
			        			// The expander is built with only id and title, so the rest of the
			        			// base metadata is copied across before expanding.
			        			playlistExpander.description = base.description;
			        			playlistExpander.author = base.author;
			        			playlistExpander.link = base.link;
			        			playlistExpander.imageUrl = base.imageUrl;
			        			
			        			expandedPlaylist = playlistExpander.expand(files, titles, descs, stypes).build();
	    					}
	    				}
	    			}
	    			
	    			// Cancellation wins over a returned result, so a playlist finished just as
	    			// CANCEL arrived is discarded.
	    			if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
	    			else if(expandedPlaylist != null)
	    			{
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService is told first; broadcastPlaylistExpanded then replaces
	    				// currentPlaylist before sending, so receivers read the expanded playlist.
	    				AudioService.onPlaylistExpanded(expandedPlaylist);
	    				broadcastPlaylistExpanded(expandedPlaylist);
	    				
	    				if(saveAfterExpand)
	    				{
	    					savePlaylist(expandedPlaylist, filename);
	    				}
	    			}
	    			else
	    			{
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, basePlaylistId);
	    			}
    			}
			}
 			else if ("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.action.SAVE".equals(action))
			{
    			setStatus(PlaylistStatus.SAVING);

    			// Saves whatever currentPlaylist holds; if it is null or the filename is missing,
    			// savePlaylist reports ERROR_SAVING.
    			Playlist old = getCurrentPlaylist();

    			final String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
    			savePlaylist(old, filename);
			}
 			else if ("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.action.CANCEL".equals(action))
			{
				// Action taken in onStartCommand()
			}
		}
	}
	
	/**
	 * Common prefix of every action and broadcast string used here, letting receivers build or
	 * match them.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.";
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is young
	 * enough; every other path returns null with the status explaining why, except cancellation,
	 * which leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;

		playlistLoader = new PlaylistLoader();
		if(playlistLoader == null)
		{
			return null;
		}
		
		try
		{
			// Taken before loading, so the time spent reading the file does not count toward its
			// age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// If the loader was cancelled, result stays null and the status is not changed here;
			// a failed load sets ERROR_LOADING.
			if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
			{
				// Check age of playlist
				long fileMillis = playlistLoader.timestamp;
    	        long age = now - fileMillis;
    	        // Example: maxAgeMillis 86400000 and a file saved two hours ago gives age 7200000,
    	        // within the limit, so FRESH; a timestamp in the future gives a negative age,
    	        // which is STALE unless maxAgeMillis is 0 or less.
    	        if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
    	        {
    	        	result = playlistLoader.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				
    				AudioService.onPlaylistLoaded(result);
    	        }
    	        else
    	        {
    	        	setStatus(PlaylistStatus.STALE);
    	        }
			}
			else if(playlistLoader.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Lets other classes seed the playlist that EXPAND and SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * One error flag covers both rejected input and an IOException, so either ends in ERROR_SAVING
	 * plus an error broadcast; it also replaces playlistLoader, so a cancel or onDestroy now acts
	 * on the saver.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		boolean error = true;
		
		if(pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new PlaylistLoader(pl);
			if(playlistLoader == null)
			{
				return;
			}
			
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		    					
				broadcastPlaylistSaved(filename);
				
				error = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if(error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns the static readers in another context see
	 * the new status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistExpanded(Playlist result)
	{
		Intent rintent = new Intent();
		rintent.setAction("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		rintent.addCategory(android.content.Intent.CATEGORY_DEFAULT);	
		// Set before sending so receivers calling getCurrentPlaylist get this playlist rather than
		// the base.
		currentPlaylist = result;
		rintent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", result.id);
		broadcastManager.sendBroadcast(rintent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent rintent = new Intent();
		rintent.setAction("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.PLAYLIST_SAVED");
		rintent.addCategory(android.content.Intent.CATEGORY_DEFAULT);	
		rintent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(rintent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent rintent = new Intent();
		rintent.setAction("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		rintent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		rintent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", this.status.name());
		rintent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(rintent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist result)
	{
		Intent rintent = new Intent();
		rintent.setAction("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.PLAYLIST_LOADED");
		rintent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Set the current playlist - otherwise anyone listening will try to reload the same thing
		currentPlaylist = result;
		rintent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		rintent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", result.id);
		broadcastManager.sendBroadcast(rintent);
	}
	
	/**
	 * STATUS is always present, while filename and playlist id are added only when non-null, so
	 * receivers must treat both as optional; an empty filename is still included.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent rintent = new Intent();
		rintent.setAction("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.ERROR");
		rintent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		rintent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null)
		{
			rintent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			rintent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(rintent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		// The file name and key must match readStatus, or the static queries would only ever see
		// UNKNOWN.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving as well as loading, so both queries report true during an
		// expand.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS"))
		{
			String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while the worker is
	 * still busy; the intent is still queued via super and reaches onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.action.CANCEL".equals(action))
			{
				// Stays true for the rest of this instance, so any intent handled afterwards by it
				// is treated as cancelled.
				cancelled = true;
				if(playlistLoader != null)
		    	{
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if(playlistExpander != null)
		    	{
		    		playlistExpander.cancel();
		    	}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled; the expander is cancelled in either case.
		if(status != PlaylistStatus.SAVING)
		{
			// Stop any in-progress loading/saving
	    	if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
	    	{
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
		
    	if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    	{
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
	}

}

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
 * This service is responsible for handling <code>Playlist</code>-related
 * work, such as loading, expanding and saving <code>Playlist</code>s. It does
 * this in an intent service so that it is not run in the UI thread.
 */
public class Radio114351_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name is built on this prefix, which getActionPrefix exposes so
     * receivers can match these names.
     */
    private static final String ACTION_ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST = ACTION_ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_ACTION_PREFIX
			+ "action.CANCEL";

	private static final String ACTION_BROADCAST_PREFIX = ACTION_ACTION_PREFIX
			+ "broadcast.";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX
			+ "ERROR";
	
	/**
	 * Name of the preferences file holding the status; readStatus opens the same file from other
	 * contexts, so both sides must use this name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114351.PlaylistManager";

	/**
	 * Extras use their own prefix, so keys must be built from these constants on both the sending
	 * and receiving side.
	 */
	static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX
            + "STATUS";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
                    + "SAVE_AFTER_EXPANDING";
            
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
		    + "MAX_AGE_MILLISECS";    

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The value stored under this key is a PlaylistStatus name, because readStatus turns it back
	 * with valueOf.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";
	
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance; later EXPAND and SAVE intents read
     * it.
     */
    private static Playlist loadedPlaylist;
    
	/**
	 * Other components read the persisted copy through readStatus instead of this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Radio114351_PlaylistManager()
    {
        super("Radio114351_PlaylistManager");
    }

	/**
	 * Load intent with the age check disabled; without the extra, onHandleIntent uses a one day
	 * limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
        		Radio114351_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
		return intent;
	}

	
    /**
     * Load a Playlist from the supplied filename
     * 
     * @param filename
     *			  The filename
     * @param maxAgeMillisecs     
     *              The maximum age in milliseconds allowed for the loaded 
     *              playlist. If the playlist is older than this value it
     *              will not be returned and the status is set to
     *              {@link PlaylistStatus#STALE}. Set to <code>0</code> for
     *              no checking
     *                      
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)  {
        // Null is returned on every failure path, and the persisted status says why.
        Playlist ret = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null)            
        {
            try
            {
	           	// The time is taken before reading, so the time spent reading does not count
	           	// towards the age.
	           	long currentTimeMillisecs = System.currentTimeMillis();
	            loader.load(this, filename);
	            // If the loader reports cancelled without throwing, ret stays null and the status
	            // is left as it was (LOADING when called from onHandleIntent). A failure sets
	            // ERROR_LOADING.
	            if ( !loader.isCancelled()
	            	&&
	            	!loader.isFailed()
	            )
	            {
		            // Loaded successfully
		            long age = currentTimeMillisecs - loader.timestamp;
		            // Example: a timestamp 1,000 ms before now with a limit of 86,400,000 gives
		            // age 1,000, which is fresh. A timestamp later than now gives a negative age,
		            // which counts as stale.
		            if (maxAgeMillisecs <= 0 // Ignore max age
		            	||					
		            	( age >= 0		// Don't allow clock to have been rewound/set back
		            	  &&
		            	  age <= maxAgeMillisecs
		            	)
		            )
		            {
			            ret = loader.getPlaylist(this);
			            // FRESH is persisted before AudioService is told about the playlist.
			            setStatus(PlaylistStatus.FRESH);    
			            
			            AudioService.onPlaylistLoaded(ret);
		            }
		            
		            else
		            {
			            setStatus(PlaylistStatus.STALE);    
		            }
	            }
	            else if (loader.isFailed())
	            {
		            setStatus(PlaylistStatus.ERROR_LOADING);
	            }
            }
            catch (FileNotFoundException e)
            {
            	// FileNotFoundException must be caught before IOException, its superclass, or the
            	// compiler rejects this clause.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

	/**
	 * @return
	 *         The action prefix used by this service
	 */
	public static String getActionPrefix()
	{
		return ACTION_ACTION_PREFIX;
	}
	
	/**
     * Save the supplied Playlist to the supplied filename
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
    	// Only a completed write clears this flag, so every skipped or failed path ends in
    	// ERROR_SAVING and an error broadcast.
    	boolean notpersisted = true;
    	// A null playlist or a null or empty filename never reaches the write.
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null)
	        {
	            try
	            {
		            loader.save(this, filename);
		            // SAVED is persisted before the broadcast, so a receiver calling readStatus
		            // sees SAVED.
		            setStatus(PlaylistStatus.SAVED);
		            notpersisted = false;
					broadcastPlaylistSaved(filename);
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
	            }
	        }
    	}
    	
    	if (notpersisted)
    	{
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        // The filename may be null here; broadcastError then leaves the extra out.
	        broadcastError(filename, null);
    	}
    }

	/**
     * Set the {@link Radio114351_PlaylistManager#status}
     * @param newStatus The new status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // Every change is written to preferences at once, so readStatus from any context sees the
        // latest step.
        status = newStatus;
    	
    	// Persist status so that it can be read back with readStatus
    	persistStatus(PREFERENCE_STATUS, status);
    }


    /**
	 * Broadcast that a {@link Playlist} has been saved
	 * 
	 * @param filename
	 * 	The filename
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		// Broadcast that save has taken place
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is only set in onCreate, so broadcasts must not be sent before it.
        broadcastManager.sendBroadcast(broadcastIntent);				
	}

	/**
     * Persist the supplied <code>PlaylistStatus</code> to {@link SharedPreferences},
     * ensuring that it is written immediately
     * 
     * @param statusPreferenceKey
     *         The preference key
     * @param status 
     *         The <code>PlaylistStatus</code> 
     */
    private void persistStatus(final String statusPreferenceKey, final PlaylistStatus status)
    {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The constant name is stored so valueOf can read it back; renaming a
				// PlaylistStatus constant makes stored values throw IllegalArgumentException in
				// readStatus.
				editor.putString(statusPreferenceKey, status.name());
				editor.commit();// Ensure saved at once
			}
		}    
    }

    /**
	 * Broadcast that an error has occurred
	 * 
	 * @param filename
	 * 	The filename, may be <code>null</code>
	 * @param playlistId
	 * 	The playlist id, may be <code>null</code>
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// Broadcast the error together with the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status lets receivers tell which step failed; set it before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null )
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @param c
	 *        The <code>ContextWrapper</code> (e.g. <code>Activity</code>) in
	 *        which this called
	 * @return
	 *         <code>true</code> if a playlist is currently being expanded,
	 *         <code>false</code> otherwise 
	 */
	static boolean isExpanding(final ContextWrapper c)
    {
		// Reads the persisted status, so it works from any context even when this service is not
		// running.
		return readStatus(c) == PlaylistStatus.EXPANDING;
    }


	/**
	 * @return the loaded Playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Set the loaded Playlist
	 * 
	 * @param loadedPlaylist
	 * 	The loaded playlist
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist)
	{
		Radio114351_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	
    static boolean isLoading(final ContextWrapper c)
    {
    	boolean ret;
    	PlaylistStatus status = readStatus(c);
    	// EXPANDING also counts as loading.
    	ret = (	status == PlaylistStatus.LOADING 
            	||
        		status == PlaylistStatus.EXPANDING);
    	return ret;
    }


	static boolean isSaving(final ContextWrapper c)
	{
		boolean ret;
    	PlaylistStatus status = readStatus(c);
    	// EXPANDING also counts as saving; an expand request can end with a save in the same job.
    	ret = (	status == PlaylistStatus.SAVING 
            	||
        		status == PlaylistStatus.EXPANDING);
    	return ret;
	}

	/**
	 * @param c
	 *        The <code>ContextWrapper</code> (e.g. <code>Activity</code>) in
	 *        which this called
	 * @return
	 * 	The persisted status of the Playlist
	 */
	private static PlaylistStatus readStatus(final ContextWrapper c)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN; 
		
    	SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null
			&&
			prefs.contains(PREFERENCE_STATUS)
		)
		{
			// valueOf throws if the stored string is not a PlaylistStatus name.
			ret = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a write in progress is not marked
		// cancelled.
		if (	status != PlaylistStatus.SAVING
				&& loader != null
				&&  ( loader.isPending()
					||
					loader.isRunning()
				)
		)
        {
            // The state is set directly; loader.isCancelled reads it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (		expander != null
        		&&  ( 	expander.isPending()
        				||
        				expander.isRunning()
        			)
        	)
        {
        	expander.cancel();
        }
		
		super.onDestroy();
	}


	/**
	 * Runs on the IntentService worker thread, one intent at a time in the order received.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
		        // LOADING is persisted before any work, so isLoading is true for the whole load.
		        setStatus(PlaylistStatus.LOADING);
		        
            	Playlist loadedPlaylist;
            	
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra, a playlist older than one day is treated as stale.
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	            if (filename != null && !"".equals(filename))
	            {
		            loadedPlaylist = loadPlaylist(filename, maxAge);
		            // Cancellation is checked after the load returns; a cancelled load reports
		            // CANCELLED_LOADING and its playlist is never stored.
		            if (cancelled 
		            	||
		            	(loader != null &&  loader.isCancelled())
		            	||
		            	(expander != null &&  expander.isCancelled())
		            )
		            {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
		            
		            else
		            {
		            	if (loadedPlaylist != null)
		            	{
			                if (loadedPlaylist != null)
			                {
			            		// Broadcast the fact that a new Playlist has been loaded
			                    Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // The static playlist is set before the broadcast, so receivers
			                    // calling getLoadedPlaylist see the new one.
			                    Radio114351_PlaylistManager.loadedPlaylist = loadedPlaylist;
			                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			                    broadcastManager.sendBroadcast(broadcastIntent);
			                }
		            	}
		            	        
		            	else
		            	{
		            		// Broadcast the fact that a playlist has not been loaded
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
	                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    broadcastManager.sendBroadcast(broadcastIntent);		            		
		            	}
		            }
	            }
	            
	            else
	            {
	            	// A missing or empty filename is reported as a load error without trying to
	            	// read anything.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
		        setStatus(PlaylistStatus.EXPANDING);
		        Playlist expandedPlaylist = null;
		        // Expansion works on the static playlist; if nothing was loaded, it ends in
		        // ERROR_EXPANDING with neither filename nor id.
		        Playlist playlistToExpand = loadedPlaylist;
		        if (playlistToExpand != null)
		        {
		        	String playlistId = playlistToExpand.id;
		            // All four resource ids must be supplied; 0 is not a valid resource id, and
		            // getStringArray throws Resources.NotFoundException for an id it cannot find.
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename still passes this test, and savePlaylist then reports
		            // ERROR_SAVING.
		            boolean saveAfterExpanding = !"".equals(filename)
			            						 &&
			            						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
	            
		            // A cancel that arrived before this point stops the expander from being built.
		            if (cancelled)
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistToExpand.id);
		            	return;
		            }
		            
		            else		            
		            {
		        		Resources resources = this.getResources();
		            	if (playlistToExpand != null && resources != null)
			        	{
			        		expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
			                if (expander != null)
			                {
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            
	                            // Copy over the existing Playlist details to the expander
			    	            expander.description = playlistToExpand.description;
			                    expander.author = playlistToExpand.author;
			                    expander.imageUrl = playlistToExpand.imageUrl;
			                    expander.link = playlistToExpand.link;
	                            
	                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			                }
			        	}
		            }
	
		            // A cancel during addTracks or build takes precedence over a built result.
		            if (	( expander != null &&  expander.isCancelled() )
		            	)
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		            
		            else if (expandedPlaylist != null)
		            {
		                // EXPANDED is persisted before AudioService is called; AudioService
		                // receives the expanded playlist.
		                setStatus(PlaylistStatus.EXPANDED);
		                
		                AudioService.onPlaylistExpanded(expandedPlaylist);
		                
		                if (expandedPlaylist != null)
		                {
		            		// Broadcast the fact that a new expanded Playlist has been created
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The expanded playlist replaces the static one, so a later SAVE
		                    // intent writes the expanded version.
		                    Radio114351_PlaylistManager.loadedPlaylist = expandedPlaylist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
		                }
		                
		                if (saveAfterExpanding)
		                {
		                	// The save runs after the expand broadcast; the status then moves to
		                	// SAVED or ERROR_SAVING.
		                	savePlaylist(expandedPlaylist, filename);
		                }
		            }
	
		        	else
		        	{
		    	        setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		    	        
		        	}
		        }
		        
		        else
		        {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
		        }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when the intent arrives, rather than waiting behind queued work,
		// so a cancel can reach a running loader or expander.
		if (intent != null)
		{
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
            	cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                	expander.cancel();
                
                // Once the service stops, intents still waiting in the queue are not handled.
                stopSelf();
            }
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent,
				flags, startId);
	}
	
	
}

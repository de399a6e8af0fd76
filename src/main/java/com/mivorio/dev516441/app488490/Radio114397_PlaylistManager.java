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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Status is kept in
 * shared preferences so the static queries below can read it without a service instance.
 */
public class Radio114397_PlaylistManager extends IntentService {
	/**
	 * Container for status-related consts
	 */
	public static class Status {
		/**
		 * Status of operation
		 * 
		 * Value is STATUS
		 */
		public static final String STATUS					= "STATUS";
		/**
		 * Shared preferences that stores status variables
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager
		 */
		public static final String STATUS_SHARED_PREFS		= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager";
	}

	/**
	 * Action constants
	 */
	public static final class Action {
		/** 
		 * Action to cancel loading and expanding of playlist
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.CANCEL
		 */
		public static final String CANCEL				= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.CANCEL";
		/** 
		 * Action to expand the loaded playlist
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.EXPAND
		 */
		private static final String EXPAND				= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.EXPAND";
		/** 
		 * Action to load the given playlist
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.LOAD
		 */
		private static final String LOAD				= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.LOAD";
		/** 
		 * Action to save the loaded playlist
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.SAVE
		 */
		private static final String SAVE				= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.SAVE";
	}

	/**
	 * Constants for use in broadcast intents
	 */
	public static final class Boardcast {
		/** 
		 * Sent when an error occurred
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.ERROR
		 */
		public static final String ERROR				= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.ERROR";
		/** 
		 * Sent when playlist was saved
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_SAVED
		 */
		public static final String PLAYLIST_SAVED		= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_SAVED";
		/** 
		 * Sent when playlist was expanded
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_EXPANDED
		 */
		public static final String PLAYLIST_EXPANDED	= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		/** 
		 * Sent when playlist failed to load
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
		 */
		public static final String PLAYLIST_NOT_LOADED	= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		/** 
		 * Sent when playlist was loaded
		 * 
		 * Value is com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_LOADED
		 */
		public static final String PLAYLIST_LOADED		= "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_LOADED";
	}

	/**
	 * Container for extra names
	 */
	public static final class Extra {
		/**
		 * Extra name for constant filename expression
		 * 
		 * Value is com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME
		 */
		public static final String FILENAME						= "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
		/**
		 * Extra for max age of loadable playlist
		 * 
		 * Value is com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS
		 */
		public static final String MAX_AGE_MILLISECS			= "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/**
		 * Extra for the name of the current status
		 * 
		 * Value is com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS
		 */
		public static final String STATUS						= "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";

		// Expansion extras
		/**
		 * Extra for constant descriptions strings resource id
		 * 
		 * Value is com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID
		 */
		public static final String DESCRIPTIONS_RES_ID			= "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		/**
		 * Extra for resource id where the track files are listed
		 * 
		 * Value is com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID
		 */
		public static final String FILES_RES_ID					= "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
		/**
		 * Extra name for constant playlist id
		 * 
		 * Value is com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID
		 */
		public static final String PLAYLIST_ID					= "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * Extra for flag whether to save the playlist after expanding it
		 * 
		 * Value is com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING
		 */
		public static final String SAVE_AFTER_EXPANDING			= "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		/**
		 * Extra for constant titles strings array resource id
		 * 
		 * Value is com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID
		 */
		public static final String TITLES_RES_ID				= "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
		/**
		 * Extra for constant track types strings array resource id
		 * 
		 * Value is com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID
		 */
		public static final String TRACK_TYPES_RES_ID			= "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	}

	/**
	 * Set in onCreate; the broadcast helpers need it, so they must not run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * reads these fields.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist survives between service instances; LOAD and EXPAND set it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Builds an intent that tells the service to load the given playlist
	 * 
	 * @param context Context object to use when creating intent
	 * @param filename Name of playlist file
	 * @return Intent for loading playlist
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				Action.LOAD, 
			    null,
			    context, 
			    Radio114397_PlaylistManager.class);

		result.putExtra(
				Extra.FILENAME, 
				filename);
		// onHandleIntent would otherwise fall back to a one-day limit when this extra is missing.
		result.putExtra(
				Extra.MAX_AGE_MILLISECS, 
				0L); // 0 disables the age check

		return result;
	}

	/**
	 * Returns the prefix used for actions and broadcasts
	 * 
	 * @return Prefix of actions and broadcasts
	 */
	public static String getActionPrefix() {
		// Must stay equal to the start of every Action and Boardcast string, which all begin with
		// this prefix.
		return "com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.";
	}

	/**
	 * Method for setting the loaded playlist
	 * 
	 * @param playlist Playlist to set
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled; the status
	 * tells these apart.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (this.loader != null) {
			try {
				// Read before loading, so time spent inside load is not added to the file's age.
				long now = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// Check if file is too old to use
						long age = now - this.loader.timestamp;

						if (maxAgeMillis > 0) {
							// A negative age means the timestamp is later than now, and it is
							// treated as stale too. Example: with maxAgeMillis 86400000, an age of
							// 90000000 gives STALE.
							if (age < 0 
									|| age > maxAgeMillis) {
								setStatus(PlaylistStatus.STALE);

								return result;
							}
						}

						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Runs only after the playlist was read and marked FRESH.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);	
			}
		}

		return result;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
	 * without touching the file.
	 */
	private void savePlaylist(
			Playlist playlist, String filename) {
		if (playlist == null 
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set first so onDestroy leaves this save running.
		setStatus(PlaylistStatus.SAVING);

		this.loader = new Playlist.PlaylistLoader(playlist); // set well-populated playlist in the loader for use in saving

		if (loader == null) return;
		
		try {
			this.loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} 
		catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is written through to preferences so getStatus in other components sees
	 * it.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;

		saveStatus(
				Status.STATUS,
				this.status);
	}

	private void saveStatus(
			String key, PlaylistStatus value) {
		SharedPreferences preferences = 
				getSharedPreferences(Status.STATUS_SHARED_PREFS, Context.MODE_PRIVATE);

		if (preferences == null) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();

		if (editor == null) {
			return;
		}

		editor.putString(key, value.name());
		// commit writes synchronously, so the new value is readable as soon as this returns.
		editor.commit();
	}

	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(
			String filename,
			String playlistId) {
		Intent intent = new Intent();

		// Specify the broadcast
		intent.setAction(Boardcast.ERROR);

		// This is necessary if you want
		// to receive the broadcast
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add status info
		intent.putExtra(
				Extra.STATUS,
				this.status.name());

		// Add file name
		if (filename != null) {
			intent.putExtra(
					Extra.FILENAME, 
					filename);
		}
		
		// Add playlist id
		if (playlistId != null) {
			intent.putExtra(
					Extra.PLAYLIST_ID, 
					playlistId);
		}
		
		// Broadcast intent
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();

		// Specify the broadcast
		intent.setAction(
				Boardcast.PLAYLIST_SAVED);

		// This is necessary if you want
		// to receive the broadcast
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add file name
		intent.putExtra(
				Extra.FILENAME, 
				filename);

		// Broadcast intent
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Answers true if an expansion operation is running
	 * 
	 * @param context Context to use
	 * @return True if an expansion operation is running
	 */
	static boolean isExpanding(ContextWrapper context) {	
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Answers true if a loading or expanding operation is running
	 * 
	 * @param context Context to use
	 * @return True if a loading or expanding operation is running
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Answers true if a saving or expanding operation is running
	 * 
	 * @param context Context to use
	 * @return True if a saving or expanding operation is running
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = 
				context.getSharedPreferences(Status.STATUS_SHARED_PREFS, Context.MODE_PRIVATE);

		if (preferences != null
				&& preferences.contains(Status.STATUS)) { 
			result = PlaylistStatus.valueOf(preferences.getString(Status.STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * A constructor is required, and must call the super
	 * IntentService(String) constructor with a name for the worker thread.
	 */
	public Radio114397_PlaylistManager() {
		super("Radio114397_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running load is cancelled here, but a save in progress is not.
		if (this.status != PlaylistStatus.SAVING // a save in progress is left to finish
				&& this.loader != null 
				&& (this.loader.isPending() 
						|| this.loader.isRunning())) { // if loader is busy notify it to stop
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null
				&& (this.expander.isPending()
						|| this.expander.isRunning())) { // if expander is busy expanding then notify it to stop
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (Action.LOAD.equals(action)) {
			// Set before the filename check so isLoadingOrExpanding is true from the start of the
			// request.
			setStatus(PlaylistStatus.LOADING);
			String filename = 
					intent.getStringExtra(Extra.FILENAME);	
			long maxAgeMillis = 
					intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L); // one day

			if (filename == null
					|| "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				return;
			}

			handleLoad(
					filename,
					maxAgeMillis);
		}
		else if (Action.EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already set by LOAD or setLoadedPlaylist; without one it
			// ends in ERROR_EXPANDING.
			Playlist inPlaylist = getLoadedPlaylist();

			if (inPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = inPlaylist.id;
			// All four resource ids default to 0, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must supply
			// each one.
			int titlesResId =
					intent.getIntExtra(Extra.TITLES_RES_ID, 0);
			int descriptionsResId =
					intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
					intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
			int filenamesResId =
					intent.getIntExtra(Extra.FILES_RES_ID, 0);
			String filename =
					intent.getStringExtra(Extra.FILENAME);
			// A null filename still passes the empty-string test; savePlaylist then reports
			// ERROR_SAVING.
			boolean saveAfter =
					!"".equals(filename) && 
					intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false) ?
							true : 
							false;

			// Catches a CANCEL that arrived before expansion started.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inPlaylist.id);
				return;
			}
			
			Playlist outPlaylist = null;
			
			Resources r = getResources();

			if (r != null) {
				this.expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);

				if (this.expander != null) {
					String[] files = r.getStringArray(filenamesResId);
					String[] titles = r.getStringArray(titlesResId);
					String[] descriptions = r.getStringArray(descriptionsResId);
					String[] trackTypes = r.getStringArray(trackTypesResId);
					
					this.expander.author = inPlaylist.author;
					this.expander.imageUrl = inPlaylist.imageUrl;
					this.expander.description = inPlaylist.description;
					this.expander.link = inPlaylist.link;
											
					outPlaylist = 
							this.expander.expand(
									files, 
									titles, 
									descriptions, 
									trackTypes).build(); 
				}
			}

			// Cancellation wins over any result, so a cancelled expansion is never broadcast as
			// EXPANDED.
			if (this.expander != null
					&& this.expander.isCancelled()) { // cancelled during expansion
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (outPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(outPlaylist);

				if (outPlaylist != null) {
					// Broadcast intent
					Intent broadcastIntent = new Intent();

					// Specify the broadcast
					broadcastIntent.setAction(
							Boardcast.PLAYLIST_EXPANDED);

					// This is necessary if you want
					// to receive the broadcast
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// set well populated playlist for use by the playlist manager
					Radio114397_PlaylistManager.loadedPlaylist = outPlaylist; 

					// Add playlist name
					broadcastIntent.putExtra(
							Extra.PLAYLIST_ID, 
							outPlaylist.id);

					// Broadcast intent
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Status then moves from EXPANDED on to SAVING and SAVED, or to ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(outPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (Action.SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist inPlaylist = getLoadedPlaylist();
			String filename =
					intent.getStringExtra(Extra.FILENAME);

			this.savePlaylist(inPlaylist, filename);
		}
		else if (Action.CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * The cancellation check comes first, so a playlist loaded just before a cancel is neither
	 * stored nor broadcast.
	 */
	private void handleLoad(
			String filename, 
			long maxAgeMillis) {
		Playlist playlist = 
				this.loadPlaylist(
						filename,
						maxAgeMillis);

		if (cancelled
				|| (this.loader != null
						&& this.loader.isCancelled()) 
				|| (this.expander != null
						&& this.expander.isCancelled())) { // Cancelled during download and parsing
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

		if (playlist != null) {
			if (playlist != null) {
				// Broadcast intent
				Intent broadcastIntent = new Intent();

				// Specify the broadcast
				broadcastIntent.setAction(
						Boardcast.PLAYLIST_LOADED);

				// This is necessary if you want
				// to receive the broadcast
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// set well populated playlist for use by the playlist manager
				Radio114397_PlaylistManager.loadedPlaylist = playlist; 

				// Add file name
				broadcastIntent.putExtra(
						Extra.FILENAME, 
						filename);

				// Add playlist name
				broadcastIntent.putExtra(
						Extra.PLAYLIST_ID, 
						playlist.id);

				// Broadcast intent
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else {
			// Broadcast intent
			Intent broadcastIntent = new Intent();

			// Specify the broadcast
			broadcastIntent.setAction(
					Boardcast.PLAYLIST_NOT_LOADED);

			// This is necessary if you want
			// to receive the broadcast
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Add status info
			broadcastIntent.putExtra(
					Extra.STATUS,
					this.status.name());

			// Add file name
			broadcastIntent.putExtra(
					Extra.FILENAME, 
					filename);

			// Broadcast intent
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * CANCEL is acted on here, on the main thread, because the worker thread may be busy with the
	 * current intent. The intent is still passed to super and ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(
			Intent intent, 
			int flags, 
			int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Action.CANCEL.equals(action)) {
				// This flag is never reset on this instance, so any later EXPAND or LOAD it
				// handles also ends as cancelled.
				this.cancelled = true;

				if (this.loader != null) { // if loader is busy notify it to stop loading or saving
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null) { // if expander is busy notify it to stop expanding
					this.expander.cancel();
				}

				// Stopping leads to onDestroy, which also cancels a busy loader or expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);		
	}
}

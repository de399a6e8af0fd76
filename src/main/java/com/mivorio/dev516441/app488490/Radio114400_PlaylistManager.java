/*
 * Runs playlist load, expand and save requests as queued intents on one background worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a file through PlaylistLoader
 * and keeps the result in a static current playlist. An EXPAND builds a new playlist from that one
 * plus four string-array resources through PlaylistExpander, and can then save it; a SAVE writes
 * the current playlist to a file. Every status change is also written to private shared
 * preferences, so the static isLoading, isSaving and isExpanding queries can read it from any
 * context. A CANCEL is acted on in onStartCommand, ahead of the queue, by flagging and cancelling
 * the loader and expander in use.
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

public class Radio114400_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it is replaced on each load or save, so it holds the most recent one.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set once a CANCEL arrives and never cleared for this instance; it is checked after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcasts read this field, while the static queries read
	 * the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives the service instance that set it; EXPAND and SAVE work on whatever it
	 * holds, so a LOAD or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	
	public Radio114400_PlaylistManager()
	{
		super("Radio114400_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.action.LOAD", null, context, Radio114400_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", fileName);
		// A max age of zero or less turns off the freshness check in loadPlaylist, so a file of
		// any age is accepted.
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader failed or was
	 * cancelled. All but a cancelled loader set a status; a cancelled one leaves it unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		this.loader = new PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// Taken before the load, so the time spent loading counts toward the age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, fileName);
				
				if (!this.loader.isFailed() && !this.loader.isCancelled())
				{
					long age = now - this.loader.timestamp;
					
					// Example: with a max age of 86400000 ms (one day) and a loader timestamp two
					// hours old, age is 7200000 and the playlist is FRESH; a timestamp later than
					// now gives a negative age, which is STALE.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
					{
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// AudioService is handed the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty name skips straight to the ERROR_SAVING report below.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new PlaylistLoader(playlist);
			
			if (this.loader == null) return;
			
			try
			{
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
				// Returning here keeps a successful save from reaching the error report.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached on bad input or an IOException; the status is set first so broadcastError
		// carries ERROR_SAVING.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Persisted under STATUS with a blocking commit, so readStatus sees the new value before
		// the next step runs.
		this.saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String preferenceKey, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(preferenceKey, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must set the status before calling this.
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", this.status.name());
		
		if (fileName != null)
		{
			intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts too, so this is true for the whole of an expand request, not only
		// during a save after it.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager", Context.MODE_PRIVATE);
		
		// With no stored status, as before any request, the result is UNKNOWN.
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, since every broadcast helper uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader in the middle of a save is left to finish; any other pending or running load is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than one day (86400000 ms) is STALE;
				// createLoadIntent passes 0 to accept any age.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED, even if a playlist came
					// back.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
						return;
					}
					
					if (playlist == null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						resultIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", this.status.name());
						resultIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", fileName);
						this.broadcastManager.sendBroadcast(resultIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", fileName);
							resultIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				
			}
			else if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					// Each ID defaults to 0 when absent; all four must name string-array resources
					// for getStringArray to succeed.
					int filesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
					// Kept aside so the error broadcasts below name the source playlist even after
					// currentPlaylist changes.
					String playlistId = playlist.id;
					// An empty file name turns saving off; a null name still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						
						if (resources != null)
						{
							// Create expander
							this.expander = new PlaylistExpander(playlist.id, playlist.title);
							
							if (this.expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);
								
								// Metadata is copied from the source so the built playlist keeps
								// it.
								this.expander.description = playlist.description;
								this.expander.author = playlist.author;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.link = playlist.link;

								// Expand playlist
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					
					// A CANCEL that arrives during expand() is caught here, after the work is
					// done, and overrides any built result.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
	
						// AudioService is told before the broadcast and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(resultIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Runs on this same worker thread, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if none has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.action.CANCEL".equals(action))
			{
				// onStartCommand runs on the main thread as soon as the intent arrives, while
				// onHandleIntent would see CANCEL only after queued work finished, so the flags
				// are set here to reach work already running.
				this.cancelled = true;
				
				if (this.loader != null)
				{
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				// stopSelf ends the service, and onDestroy then cancels anything still running.
				this.stopSelf();
			}
		}
		
		// The super call still queues the intent, CANCEL included, for onHandleIntent, where
		// CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}

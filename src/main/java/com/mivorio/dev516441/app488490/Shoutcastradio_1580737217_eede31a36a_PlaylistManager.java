/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist from a file, EXPAND
 * builds a fuller playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in the status field and in
 * SharedPreferences, so the static isLoading, isExpanding and isSaving can answer from any
 * context. The static currentPlaylist links the actions: LOAD and EXPAND set it when they
 * broadcast, and EXPAND and SAVE read it, so EXPAND and SAVE depend on an earlier LOAD, EXPAND or
 * setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand through volatile
 * flags that the worker checks after each long step.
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

public class Shoutcastradio_1580737217_eede31a36a_PlaylistManager extends IntentService
{
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Prefix for the action and broadcast names; the extra keys use their own separate prefix
	 * instead.
	 */
	private static final String ACTION_PREFIX="com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.";
	/**
	 * Written by the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile. The same field holds the saving loader while a save runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written to SharedPreferences; the broadcast methods read it to fill
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with every caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Shoutcastradio_1580737217_eede31a36a_PlaylistManager()
	{
		super("Shoutcastradio_1580737217_eede31a36a_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent may be busy, so it can flag the
		// running job at once. The intent still goes to super, which queues it, but onHandleIntent
		// ignores CANCEL.
		if(intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled=true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A save is not interrupted on destroy: the loader is then a save loader, and cancelling
		// it would stop the write.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()) )
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist = null;
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename is reported as ERROR_LOADING, and the error broadcast
				// carries that same filename value.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, because cancellation can arrive on the main thread at any
				// point during the load; an expander left from an earlier EXPAND in this instance
				// also counts.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{	
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist covers stale, not found, failed and I/O errors; the STATUS extra
				// tells receivers which one.
				if (playlist != null)
					broadcastLoaded(playlist, filename);
				else
					broadcastNotLoaded(filename);
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist source = getCurrentPlaylist();
				String id = source != null ? source.id : null;
				if(source != null)
				{	
					// Each id defaults to 0 when the extra is absent; all four ids are passed to
					// getStringArray below.
					int filesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
					// The save flag is ignored for an empty filename. A null filename still passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Only cancellation that arrived before expanding starts is caught here; later
					// cancellation is caught by the expander check below.
					if(cancelled){	
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}	
					else if(source != null)
					{	
						Resources resources = getResources();
						if(resources != null)
						{	
							// Stored in the field so onStartCommand and onDestroy can cancel this
							// expansion while it runs.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if(expander != null)
							{	
								String[] sources = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
						
								// Copies the source playlist's metadata onto the builder so the
								// expanded playlist keeps it.
								Playlist.PlaylistExpander builder = expander;
								builder.description = source.description;
								builder.author = source.author;
								builder.imageUrl = source.imageUrl;
								builder.link = source.link;
								playlist = builder.expand(sources, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(expander != null && expander.isCancelled())
					{	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}	
					if(playlist != null)
					{
						// Order: status becomes EXPANDED, AudioService is told, the broadcast sets
						// currentPlaylist, and only then does the optional save move the status on
						// to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null)
							broadcastExpanded(playlist);
						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);	
					}
				}
				else
				{
					// No current playlist exists, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
				return;
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds now; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(playlistToSave, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}		
	}
	
	/**
	 * Returns the playlist only when the load succeeds and the file is fresh enough; otherwise
	 * null. On a plain cancel the status is left at LOADING, and the caller sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Captured before load so the time spent loading does not add to the measured age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed())
				{
					if(loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}	
				long age = now - loader.timestamp;
				// A maxAge of 0 or less skips this check. A negative age means timestamp is in the
				// future, and it is treated as stale. Example: with maxAge 86,400,000 and timestamp
				// 25 hours ago, age is 90,000,000, so the playlist is STALE and null is returned.
				if(maxAge > 0L && (age < 0L || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Only the fresh path builds the playlist and notifies AudioService.
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Replaces the loader field with one wrapping the given playlist, so a later LOAD check sees
	 * this save loader until it is replaced. Success gives SAVED and a saved broadcast. Bad
	 * arguments or an IOException fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Static so callers without a service instance can read the status from the shared preferences
	 * file. It reads UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager", 0);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Keeps the field and the stored value in step: broadcasts read the field, while the static
	 * queries read the preferences.
	 */
	private void setStatus(PlaylistStatus value){
		status = value;
		saveStatus("STATUS", value);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager", 0);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}	
	
	private void broadcastLoaded(Playlist playlist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Shoutcastradio_1580737217_eede31a36a_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		// A maxAge of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
}

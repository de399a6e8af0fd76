/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step passes through
 * setStatus, which stores the status in a field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving can read it without a service instance. The last loaded or
 * expanded playlist is kept in a static field that EXPAND reads and SAVE writes out. A CANCEL
 * intent is caught on the main thread in onStartCommand and stops the running loader or expander.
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

public class Radio114374_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	public Radio114374_PlaylistManager() {
		super("Radio114374_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a loaded file is accepted
	 * however old its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.action.LOAD", null, context, Radio114374_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			// Handled here rather than in onHandleIntent because that queue is busy with the
			// running job; the flag and cancel calls reach it across threads at once.
			if ("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The intent is still queued, but onHandleIntent has no branch for CANCEL and ignores it
		// when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// When status is SAVING, the loader field holds the saver built in savePlaylist, so it is
		// left running.
		if (status != PlaylistStatus.SAVING && loader != null  && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
				// With no extra the limit is 86400000 ms, i.e. 24 × 60 × 60 × 1000, one day.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis); 
					
					// Cancellation is checked before the null test, so a cancelled load sends
					// ERROR with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why no playlist came back: STALE, NOT_FOUND
							// or ERROR_LOADING, or LOADING if open was cancelled.
							broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							// Broadcast a notification
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast goes out, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				final Playlist currentPlaylist = getCurrentPlaylist(); // Only the current playlist can be expanded
				
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
	
					// Each ID names a string array resource; the four arrays are passed to expand
					// in the same order.
					final int filesId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String path = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
					// An empty path turns off saving whatever the extra says; a null path still
					// reads the extra, and savePlaylist then reports ERROR_SAVING.
					final boolean doSave = "".equals(path) ? false : intent.getBooleanExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources r = getResources();
						
						if (r != null) {
							// The new playlist keeps the current playlist's id, title,
							// description, author, image URL and link; only the tracks come from
							// the resource arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (expander != null) {
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								playlist = expander.expand(r.getStringArray(filesId), 
											              r.getStringArray(titlesId), 
											              r.getStringArray(descriptionsId), 
											              r.getStringArray(trackTypesId)
									).build();
							}
						}
					}
					
		            // Reached when currentPlaylist is non-null and cancelled was not set; playlist
		            // stays null if the resources or expander were null.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		            }
		            else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the static playlist
						// is replaced.
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast a notification
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (doSave) savePlaylist(playlist, path);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static playlist holds at this moment; a null playlist or
				// missing filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Time is read before load, so the age does not include the load itself.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves status at LOADING; only a failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing to load
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age 90000000 exceeds the limit and the result is STALE with null returned. A
					// timestamp later than now gives a negative age and is also STALE.
					long age = now - loader.timestamp;
					
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Stale Playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
	
	public static String getActionPrefix() {
		// The prefix shared by the action and broadcast strings used in this class.
		return "com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.";
	}      
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String path) {
		
		if (playlistToSave == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
		
			// Replaces the loader field, which onDestroy checks against the SAVING status.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) return;
			
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(path);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so STATUS carries the reason; FILENAME and
		// PLAYLIST_ID are added only when non-null.
		broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is written to disk, so other components see it through readStatus.
		saveStatusPref("STATUS", status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager", Context.MODE_PRIVATE);
			
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			
			if (prefsEd != null) {
				prefsEd.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				prefsEd.commit();
			}
		}
	}
	
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf needs the stored text to match a PlaylistStatus constant name; with no key
			// stored the result is UNKNOWN.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		// Expanding also counts as loading.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		// Expanding counts as saving as well, since an EXPAND intent may end with a save.
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
}

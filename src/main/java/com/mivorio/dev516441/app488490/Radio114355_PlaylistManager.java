/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome through local broadcasts. The current stage is
 * kept both in a volatile field and under the key "STATUS" in private SharedPreferences, so static
 * helpers can query it from other components without a service instance. The playlist produced by
 * LOAD or EXPAND is held in a static field, and EXPAND and SAVE work on whatever that field holds.
 * CANCEL is handled in onStartCommand on the main thread, which reaches the loader and expander
 * kept in fields while onHandleIntent is still busy with earlier work.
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

public class Radio114355_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError copies its name into the STATUS extra, so it must be set before an error is
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel a running load or expansion;
	 * savePlaylist also stores its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared in this class, so later LOAD or EXPAND intents handled
	 * by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;
	
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.";
	}
	
	static Playlist getLoadedPlaylist() {
		return Radio114355_PlaylistManager.loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist value) {
		Radio114355_PlaylistManager.loadedPlaylist = value;
	}
	
	/**
	 * Reads the persisted status, so it answers even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus stat = Radio114355_PlaylistManager.readStatus(ctx);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus stat = Radio114355_PlaylistManager.readStatus(ctx);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = Radio114355_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for any
	 * stored string that is not a PlaylistStatus name, and putStatusPref only writes enum names.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev516441.app488490.Radio114355.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	public Radio114355_PlaylistManager() {
		super("Radio114355_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that exists for saving is left running while the status is SAVING; only a load
		// in progress is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation must happen here because onHandleIntent handles intents one at a time
			// on the worker thread and would only see CANCEL after the current task ends.
			if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and later reaches the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus stat) {
		this.status = stat;
		putStatusPref("STATUS", stat);
	}

	private void broadcastError(String filename, String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		}
		if ((playlistID != null)) {
			broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so these intents accept a
	 * saved playlist of any age; an intent without the extra uses 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.action.LOAD", null, ctx,
				Radio114355_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.action.LOAD".equals(action)) {

				// Written first so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
				final long maxAge = intent
						.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				Playlist playlist;

				if ((filename == null) || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					// Cancellation is tested before the null result because loadPlaylist returns
					// null on cancel without setting a status.
					playlist = loadPlaylist(filename, maxAge);
					if ((cancelled) || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so receivers can call getLoadedPlaylist as
							// soon as the broadcast arrives.
							Radio114355_PlaylistManager.loadedPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
									filename);
							broadcast.putExtra(
									"com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra tells why nothing was returned: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

			} else if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD, EXPAND or
				// setLoadedPlaylist; with none it ends in ERROR_EXPANDING.
				final Playlist playlist = loadedPlaylist;
				String playlistID = null;
				Playlist result = null;

				if (playlist != null) {
					playlistID = playlist.id;
					// All four resource ids default to 0, which is never a valid resource id, so
					// getStringArray throws Resources.NotFoundException unless the caller supplies
					// each one.
					final int filesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String path = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
					// A null path passes this test because "".equals(null) is false; savePlaylist
					// then rejects it with ERROR_SAVING.
					final boolean save = ((!"".equals(path)) && intent.getBooleanExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						final Resources resources = getResources();
						if (resources != null) {

							// Stored in the field before expand runs so that CANCEL and onDestroy
							// can stop it midway.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {

								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								result = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();

							}
						}
					}

					// Runs after a cancel too, so a cancelled expansion may also report an error
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);

					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the result before the broadcast is sent and before the
						// static playlist is replaced.
						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = result;
							broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(result, path);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes the static playlist, so it needs an earlier LOAD or EXPAND; a null
				// playlist or filename ends in ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent
						.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			} else if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. Status is set
	 * for all but a cancel. The loader goes into the field first so that CANCEL can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is read before loading, so age is measured from the start of the
				// request: a timestamp of 1000 and a currentTime of 5000 give an age of 4000 ms,
				// fresh under the default one-day limit.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				if ((loader.isCancelled()) || (loader.isFailed())) {
					result = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

				} else {
					final long age = currentTime - loader.timestamp;
					// A negative age means a timestamp in the future and is treated as stale;
					// maxAge 0 or below skips the test entirely.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)) ) {
						result = null;
						setStatus(PlaylistStatus.STALE);

					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; a
				// missing file yields NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
				e.printStackTrace();
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		try {
			// Bad input is reported through the same error broadcast as a failed write, with
			// ERROR_SAVING in its STATUS extra.
			if ((playlist == null) || (filename == null) || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} else {
				setStatus(PlaylistStatus.SAVING);
				// Replaces any loading loader in the field; onDestroy leaves this one alone
				// because the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, filename);
					// SAVED and the PLAYLIST_SAVED broadcast happen only when save returns without
					// throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			}
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			e.printStackTrace();
		}
	}

}

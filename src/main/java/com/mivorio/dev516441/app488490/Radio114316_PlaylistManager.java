/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Load, expand and save intents run one at a time in onHandleIntent. A
 * cancel intent is caught earlier, in onStartCommand on the main thread, so it can flag the
 * running loader or expander while a job is still in progress. The current playlist sits in a
 * static field shared by the instance and the static accessors, and expand and save act on
 * whatever it holds, so a load or setCurrentPlaylist must come first. Each setStatus call is also
 * written to private shared preferences, which the static isLoading, isSaving and isExpanding
 * checks read back.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114316_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives one service instance. It is replaced by setCurrentPlaylist and by the
	 * loaded and expanded broadcast handlers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand reads this on the main thread while onHandleIntent writes it
	 * on the worker thread. Saving also replaces it, with a loader that wraps the playlist being
	 * saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent on the main thread and read by the worker after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Action and broadcast names are built from this prefix. The extra keys below are spelled out
	 * in full instead.
	 */
	static final String packagePrefix = "com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.";
	private static final String statusKey = "STATUS";
	private static final String actionLoad = packagePrefix + "action.LOAD";
	private static final String actionExpand = packagePrefix + "action.EXPAND";
	private static final String actionSave = packagePrefix + "action.SAVE";
	private static final String actionCancel = packagePrefix + "action.CANCEL";
	private static final String broadcastLoaded = packagePrefix + "broadcast.PLAYLIST_LOADED";
	private static final String broadcastExpanded = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastSaved = packagePrefix + "broadcast.PLAYLIST_SAVED";
	private static final String broadcastNotLoaded = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastError = packagePrefix + "broadcast.ERROR";
	private static final String extraPlaylistId = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraFileName = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	private static final String extraMaxAge = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraStatus = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	private static final String extraFilesResId = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getPackagePrefix()
	{
		return packagePrefix;
	}

	/**
	 * EXPANDING counts for both isLoading and isSaving, since an expand can end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. Stored values come from saveStatus via
	 * name(), so valueOf maps them back to the same constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			"com.mivorio.dev516441.app488490.Radio114316.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if (preferences != null)
		{
			if (preferences.contains(statusKey))
			{
				result = PlaylistStatus.valueOf(
					preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name())
				);
			}
		}

		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist. An intent without this extra
	 * would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(actionLoad, null, context, Radio114316_PlaylistManager.class);
		intent.putExtra(extraFileName, fileName);
		long maxAgeMillisecs = 0;
		intent.putExtra(extraMaxAge, maxAgeMillisecs);
		return intent;
	}

	public Radio114316_PlaylistManager()
	{
		super("Radio114316_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still handed to super and later reaches onHandleIntent,
	 * which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (actionCancel.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					// The loader is cancelled by writing its state directly, while the expander
					// has a cancel() method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (actionLoad.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(extraFileName);
				// Default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(extraMaxAge, 24 * 60 * 60 * 1000);

				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked after loadPlaylist returns and overrides whatever
					// status it set, even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						handlePlaylistLoaded(playlist, fileName);
					}
					else
					{
						// loadPlaylist has already set the reason (STALE, NOT_FOUND,
						// ERROR_LOADING).
						handlePlaylistNotLoaded(fileName);
					}
				}
				else
				{
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (actionExpand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String expandedPlaylistId = null;
				String saveFileName = null;
				Playlist expandedPlaylist = null;

				if (playlist != null)
				{
					expandedPlaylistId = playlist.id;
					// Missing ids default to 0, so callers must supply all four string-array
					// resource ids.
					final int filesResId = intent.getIntExtra(extraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
					saveFileName = intent.getStringExtra(extraFileName);
					// Both the extra and a non-empty name are required. A null name passes this
					// test, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(saveFileName) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();

						if (res != null)
						{
							// Kept in the field so a cancel arriving on the main thread can reach
							// it. It takes the source playlist's metadata before expanding.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null)
							{
								final String[] resFilePaths = res.getStringArray(filesResId);
								final String[] resTitles = res.getStringArray(titlesResId);
								final String[] resDescriptions = res.getStringArray(descriptionsResId);
								final String[] resTrackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								// The four arrays are passed together for expand to combine.
								expandedPlaylist = expander.expand(resFilePaths, resTitles, resDescriptions, resTrackTypes)
									.build();
							}
						}
					}

					// A cancelled expander wins over any playlist it may have built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						// The order is: status, then AudioService, then the broadcast, which also
						// replaces currentPlaylist, then an optional save that moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						handlePlaylistExpanded(expandedPlaylist);

						if (savePlaylist)
						{
							savePlaylist(expandedPlaylist, saveFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else // playlist null
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (actionSave.equals(action))
			{
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(extraFileName);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (actionCancel.equals(action))
			{
				// done in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is left alone so a save in progress can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh. Otherwise it returns null with
	 * the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not add to its age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);

				// On cancel, null is returned without changing the status; a failure sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long fileAgeMillisecs = now - loader.timestamp;

					// Example: a max of 86,400,000 ms and a timestamp 3 hours old give an age of
					// 10,800,000 ms, so the file is FRESH. A timestamp in the future gives a
					// negative age and counts as STALE unless the max is 0 or below.
					if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs))
					{
						final Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				else
				{
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Success gives SAVED and a saved broadcast. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void handlePlaylistLoaded(Playlist playlist, String fileNameOrUrl)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(broadcastLoaded);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(extraFileName, fileNameOrUrl);
			intent.putExtra(extraPlaylistId, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void handlePlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(broadcastExpanded);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(extraPlaylistId, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String fileNameOrUrl)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraFileName, fileNameOrUrl);
		broadcastManager.sendBroadcast(intent);
	}

	private void handlePlaylistNotLoaded(String fileNameOrUrl)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastNotLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(extraStatus, status.name());
		intent.putExtra(extraFileName, fileNameOrUrl);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is what onDestroy and the broadcasts read. The preference copy is what the
		// static checks read.
		status = newStatus;
		saveStatus(statusKey, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(
			"com.mivorio.dev516441.app488490.Radio114316.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if (preferences != null)
		{
			android.content.SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present. The file name and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String fileNameOrUrl, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());

		if (fileNameOrUrl != null)
		{
			intent.putExtra(extraFileName, fileNameOrUrl);
		}

		if (playlistId != null)
		{
			intent.putExtra(extraPlaylistId, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}

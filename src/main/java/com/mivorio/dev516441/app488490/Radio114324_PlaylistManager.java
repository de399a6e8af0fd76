/*
 * Runs playlist work on the IntentService worker thread: load intents read a saved playlist and
 * check its age, expand intents build a fuller playlist from string-array resources named in the
 * intent, and save intents write the current playlist to a file. Each step records its
 * PlaylistStatus both in an instance field and in shared preferences, so the static isLoading,
 * isSaving and isExpanding checks can read the last status from any context. Results go out as
 * local broadcasts. The loaded or expanded playlist is kept in a static field that expand and save
 * read back. Cancel intents are acted on in onStartCommand, so they can stop work already running
 * on the worker thread.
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

public class Radio114324_PlaylistManager extends IntentService {

   /**
    * Preferences file and key under which the status enum is stored by its name.
    */
   private static final String PREFS_NAME		= "com.mivorio.dev516441.app488490.Radio114324.PlaylistManager";
   private static final String STATE_KEY		= "STATUS";
   public static final String ACTION_PREFIX					= "com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.";
   private static final String EXTRA_PREFIX					= "com.mivorio.dev516441.app488490.PlaylistManager.";

   public static final String ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE		= ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
   public static final String ACTION_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String ACTION_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String ACTION_PLAYLIST_SAVED	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR		= ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATUS		= EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME		= EXTRA_PREFIX + "extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "extra.PLAYLIST_ID";

   public static final String EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   /**
    * Static, so it outlives one service instance; it is set when a loaded or expanded playlist is
    * broadcast and read by expand and save.
    */
   static private Playlist currentPlaylist = null;
   /**
    * Instance copy of the stored status; the error and not-loaded broadcasts send its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
   /**
    * Once a cancel intent sets this, it stays set for this service instance, so a later expand
    * ends early and a later load is reported as cancelled.
    */
   private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Radio114324_PlaylistManager() {
		super("Radio114324_PlaylistManager");
	}

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // mark a running load as cancelled, unless a save is in progress
      if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      // The expander is cancelled whatever the status, even during a save that follows an
      // expansion.
      if (expander != null && (expander.isRunning() || expander.isPending()))
         expander.cancel();
      super.onDestroy();
   }

   /**
    * EXPANDING counts as both loading and saving in these checks.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus lastStatus = getStatus(context);
      return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus lastStatus = getStatus(context);
      return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcast);
   }

   /**
    * Sends the current status field, so callers set the failing status first and broadcast
    * afterwards.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcast.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(broadcast);
   }

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored name matches no
	 * constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null)
			if (sp.contains(STATE_KEY)) {
				String name = sp.getString(STATE_KEY, PlaylistStatus.UNKNOWN.name());
				lastStatus = PlaylistStatus.valueOf(name);
			}
		return lastStatus;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.storeStatus(STATE_KEY, status);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeded and the data is young enough; otherwise it
	 * returns null and leaves the reason in the status. Example: maxAge of 86,400,000 ms and a
	 * timestamp two hours old give age 7,200,000, so the result is FRESH; with the same maxAge, a
	 * timestamp in the future gives a negative age and STALE. A maxAge of zero or less accepts any
	 * age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
         PlaylistStatus lastStatus;
			try {
            // The time is taken before the load, so the time spent loading does not count toward
            // the age.
            long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
               long age = now - loader.timestamp;
               if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               } else
                  setStatus(PlaylistStatus.STALE);
            } else if (loader.isFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            // Returning here skips the setStatus below, so FRESH, STALE or ERROR_LOADING, or
            // LOADING after a cancel, stays as the status.
            return playlist;
			} catch(FileNotFoundException e) {
            // A missing file falls through to setStatus and returns null.
            lastStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            lastStatus = PlaylistStatus.ERROR_LOADING;
         }
         setStatus(lastStatus);
      }
      return playlist;
   }

   /**
    * Needs a non-null playlist and a non-empty filename; otherwise it records ERROR_SAVING and
    * broadcasts an error without a playlist id.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
      boolean broadcastError = false;
      if (playlist != null && filename != null && !"".equals(filename)) {

         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so a cancel during the save marks this saving loader, while
         // onDestroy leaves it alone because the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               // Success returns here, so only the failure paths reach the setStatus below.
               return;
            } catch (IOException e) {
               e.printStackTrace();
               broadcastError = true;
               lastStatus = PlaylistStatus.ERROR_SAVING;
            }
         else
            return;
      } else {
         lastStatus = PlaylistStatus.ERROR_SAVING;
         broadcastError = true;
      }
      setStatus(lastStatus);
      if (broadcastError)
         broadcastError(filename, null);
   }

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio114324_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
      // Zero times anything is zero, so loads started through this helper accept a playlist of any
      // age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L * 24L * 60L * 60L * 1000L);
		return intent;
	}

   @Override
	protected void onHandleIntent(Intent intent) {
      boolean broadcastError = false;
      String filename = null;
      String playlistId = null;
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				lastStatus = PlaylistStatus.LOADING;
				setStatus(lastStatus);
				filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default of 86,400,000 ms applies only when the intent carries no max-age
            // extra.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
               playlist = loadPlaylist(filename, maxAgeMillis);
               // A result is reported only when no cancel was seen; a null playlist here means
               // stale, not found or failed, and the not-loaded broadcast carries which.
               if (!cancelled && (loader == null || !loader.isCancelled())
                  && (expander == null || !expander.isCancelled())) {
						if (playlist != null)
							broadcastPlaylistLoaded(filename, playlist);
						else
							broadcastPlaylistNotLoaded(filename);
						// Returning skips the setStatus below, so the status loadPlaylist left
						// stays stored.
						return;
					} else {
						lastStatus = PlaylistStatus.CANCELLED_LOADING;
						broadcastError = true;
					}
				} else {
					lastStatus = PlaylistStatus.ERROR_LOADING;
					broadcastError = true;
				}
				// Reached only for cancelled loads or a missing filename, both of which broadcast
				// an error.
				setStatus(lastStatus);
				if (broadcastError)
					broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
				lastStatus = PlaylistStatus.EXPANDING;
				setStatus(lastStatus);
            // The static is read once into a local, so the id and metadata used below all come
            // from the same playlist.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            playlistId = sourcePlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
				// A null filename also passes this test; if the save flag is set, savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							// The four arrays come from the resource ids passed in the intent; the
							// source playlist only supplies id, title, description, author, image
							// URL and link.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     expander.description = sourcePlaylist.description;
                     expander.author = sourcePlaylist.author;
                     expander.imageUrl = sourcePlaylist.imageUrl;
                     expander.link = sourcePlaylist.link;
                     playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
            // Cancellation is checked first, so a cancelled expansion is reported as cancelled
            // even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else if (playlist != null) {
               // Status becomes EXPANDED before the broadcast stores the playlist as current; an
               // optional save then moves the status on to SAVED or ERROR_SAVING.
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);
               if (playlist != null)
                  broadcastPlaylistExpanded(playlist);
               if (saveAfterExpanding)
                  savePlaylist(playlist, filename);
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here covers the time before
				// that call.
				lastStatus = PlaylistStatus.SAVING;
				setStatus(lastStatus);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

   /**
    * Sending the status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
    */
   private void broadcastPlaylistNotLoaded(String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcast);
   }

   /**
    * The current playlist is stored before sending, so a receiver calling getCurrentPlaylist sees
    * the new one.
    */
   private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      Radio114324_PlaylistManager.currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(broadcast);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      Radio114324_PlaylistManager.currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcast);
	}

   /**
    * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
    * work already running in onHandleIntent. The cancel intent is still passed to super, queued,
    * and ignored when onHandleIntent reaches it; stopSelf leads to onDestroy, which cancels the
    * loader and expander again.
    */
   @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status value. A load reads a file
 * through Playlist.PlaylistLoader and checks its age; on success the result becomes the static
 * current playlist. An expand needs that current playlist to exist first, from an earlier load or
 * setCurrentPlaylist. It builds a new playlist from it plus four string-array resources, and can
 * then save the result. setStatus writes each status to a field and to SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it without a service instance. Cancel
 * requests skip the queue in onStartCommand and flag the running loader and expander.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio114412_PlaylistManager extends IntentService {
  /**
   * Shared prefix for the action and broadcast names, also exposed through getActionPrefix.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
   * them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Read in onHandleIntent; a missing resource-id extra reads as 0.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Public names: SAVE_AFTER_EXPANDING is read from expand requests, and PLAYLIST_ID and STATUS
	 * are put on outgoing broadcasts.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";

  /**
   * Preference file and key under which setStatus stores the status enum's name().
   */
  private static final String STATUS_PREF_FILE = "com.mivorio.dev516441.app488490.Radio114412.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
	/**
	 * Replaced by a new loader on every load and save; onStartCommand and onDestroy mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives this service instance and is shared by the load, expand and save
	 * actions.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the stored preference; broadcastError and the NOT_LOADED broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public Radio114412_PlaylistManager() {
		super("Radio114412_PlaylistManager");
	}

  /**
   * Creates an intent that loads the given playlist file regardless of its age.
   *
   * @see IntentService
   */
	static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 turns the staleness check off, because loadPlaylist applies it only when
    // maxAgeMillis > 0.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio114412_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing. On cancel
	 * the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
			  // The time is taken before the load starts, so the time spent reading the file adds
			  // nothing to the computed age.
			  long fetchTime = System.currentTimeMillis();
        playlistIo.load(this, filename);
				if (playlistIo.isCancelled()) {
					// loading was cancelled -- do nothing
				} else if (playlistIo.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = fetchTime - playlistIo.timestamp;
					// Example: max 86,400,000 ms (one day) and a timestamp 25 hours back gives
					// age 90,000,000 ms, so STALE and nothing is built. A negative age also counts
					// as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built only on the fresh path, and AudioService is told
						// before onHandleIntent sends the LOADED broadcast.
						result = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * The only writer of currentPlaylist; the load and expand handlers call it before broadcasting
   * success.
   */
  static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

  private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
		// which carries the filename only if it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The playlist is wrapped in a loader so the same class can write it out.
      playlistIo = new Playlist.PlaylistLoader(playlist);
      if (playlistIo != null) {
        try {
          playlistIo.save(this, filename);
          // SAVED is set and broadcast only when save returns without throwing.
          setStatus(PlaylistStatus.SAVED);

          broadcastPlaylistSaved(filename);

        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
	}

	/**
	 * The field and the preference are updated together, so in-process code and readStatus agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    saveStatusPref(PREF_STATUS, newStatus);
  }

	private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatusPref(String key, PlaylistStatus value) {
    // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously before returning, on the thread
    // that called setStatus.
    SharedPreferences prefs = getSharedPreferences(STATUS_PREF_FILE, 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status name tells receivers which kind of failure occurred; the filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reads the stored preference, not the instance field, so it works from any ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

  /**
   * EXPANDING counts as loading; for example, during an expand both isLoading and isSaving return
   * true.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /*
  * The status is kept in SharedPreferences so that other components can read it.
  * */
  private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREF_FILE, 0);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  @Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast helpers always find this
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left untouched; otherwise a pending or running
		// loader is marked CANCELLED. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null) {
				if (playlistIo.isPending() || playlistIo.isRunning()) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   *
   * @param intent The value passed to {@link
   *               Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means a one-day limit of 86,400,000 ms, while createLoadIntent passes 0
        // to disable the check.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel from any source overrides whatever status loadPlaylist set, and the request
          // ends with CANCELLED_LOADING.
          if (cancelled || (playlistIo != null && playlistIo.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before the broadcast is sent, so a receiver
              // calling getCurrentPlaylist sees the new one.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static current playlist; without one the request fails
				// with ERROR_EXPANDING.
				Playlist thisPlaylist = getCurrentPlaylist();
				if (thisPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
        Playlist playlist = null;
				String playlistId = thisPlaylist.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a filename that is not empty. A null
				// filename passes this test, and savePlaylist then answers with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        // A cancel that arrived before expansion returns at once, without building anything.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, thisPlaylist.id);
          return;
        } else if (thisPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // A new expander per request copies the id, title, author, description, image URL and
            // link from the current playlist.
            playlistExpander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
            if (playlistExpander != null) {
              // Each resource id must name a string-array resource; the four arrays go to expand
              // in the order files, titles, descriptions, trackTypes.
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = playlistExpander;
              expander.author = thisPlaylist.author;
              expander.description = thisPlaylist.description;
              expander.imageUrl = thisPlaylist.imageUrl;
              expander.link = thisPlaylist.link;
              playlist = expander
                .expand(files, titles, descriptions, trackTypes)
                .build();
            }
          }
        }

				// A cancel during expansion wins over a built result, so the current playlist is
				// not replaced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist before the broadcast, and the expanded
          // playlist then replaces the current one.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
					if (saveAfterExpanding) {
						// The save runs in this same request, so the status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
				}
      } else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when the request reaches the front of the
				// queue.
				setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
      }
    }
  }

  /**
   * Handles cancel requests right away instead of queueing them behind running work.
   *
   * @param intent
   * @param flags
   * @param startId
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread for each start request, before the intent is queued, so a cancel
    // reaches work that is already running. The cancel intent still goes to super, and
    // onHandleIntent does nothing with it.
    if (intent != null) {
      if (Radio114412_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;

        if (playlistIo != null) {
          if (playlistIo != null) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}

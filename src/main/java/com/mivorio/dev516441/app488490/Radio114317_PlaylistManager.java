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

/**
 * IntentService that loads, expands and saves one playlist at a time on its worker thread. Results
 * go out as local broadcasts. The status is also written to shared preferences, so other
 * components can check it through the static is* methods.
 */
public class Radio114317_PlaylistManager
    extends IntentService {

  private static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager";
  public static final String PREFS_STATUS = "STATUS";

  /**
   * Static so the playlist outlives a single intent and service instance. Expand and save read it,
   * and a successful load or expand replaces it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;


  public Radio114317_PlaylistManager() {
    super(Radio114317_PlaylistManager.class.getSimpleName());
  }


  /**
   * Creates an intent that starts this service to load a playlist in a saved file. If the
   * service is already performing a task this action will be queued.
   *
   * @param context Context to start service from.
   * @param filename Name of playlist file to load.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio114317_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of zero turns off the staleness check in loadPlaylist, so a file loaded through
    // this intent is used however old it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /**
   * Get the string data prefix for actions and broadcasts.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }


  /**
   * Set the current template playlist.
   *
   * @param currentPlaylist The template playlist.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio114317_PlaylistManager.currentPlaylist = currentPlaylist;
  }


  /**
   * Query the global playlist status to determine if the playlist is being expanded.
   *
   * @param context Context providing access to shared preferences.
   *
   * @return True if the playlist is being expanded.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }


  /**
   * Return the current playlist loaded or expanded.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  /**
   * Query the global playlist status to determine if the playlist is being loaded or expanded.
   *
   * @param context Context providing access to shared preferences.
   *
   * @return True if the playlist loading or expanding.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ( status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING );
  }


  /**
   * Query the global playlist status to determine if the playlist is being saved or expanded.
   *
   * @param context Context providing access to shared preferences.
   *
   * @return True if the playlist saving or expanding.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ( status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING );
  }


  /**
   * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
   * PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null  &&  prefs.contains(PREFS_STATUS)) {
      retVal = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return retVal;
  }


  /**
   * Load the playlist in the filename.  This method will block until the playlist is loaded or
   * loading fails.
   *
   * @param filename       File containing the playlist.
   * @param maxAgeMillisecs Maximum age for a playlist file.   If the file age is greater than
   *      this value, the file is considered stale and will not be loaded.
   *
   * @return The loaded playlist object or null on error.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    loader = new PlaylistLoader();
    Playlist retVal = null;
    if (loader != null) {
      try {
        // The time is taken before the read, so time spent reading does not count toward the file
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // On cancel no status is set here and null is returned; a failure sets ERROR_LOADING.
        // onHandleIntent decides which broadcast to send.
        if (!loader.isCancelled()  &&  !loader.isFailed()) {
          // A max age of zero or less accepts any file. Otherwise the age must lie in 0..max
          // inclusive, so a timestamp in the future counts as stale. For example, max 86,400,000
          // and age 90,000,000 gives STALE.
          long fileAgeMillisecs = now - loader.timestamp;
          if (maxAgeMillisecs <= 0  ||
              (fileAgeMillisecs >= 0  &&  fileAgeMillisecs <= maxAgeMillisecs) ) {
            retVal = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(retVal);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return retVal;
  }


  /**
   * Save the playlist in the filename.  This method will block until the playlist is saved or
   * saving fails.
   *
   * @param playlist The playlist to save.
   * @param filename The name of the file to save the playlist to.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips the write and falls through to the
    // ERROR_SAVING broadcast below.
    if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          // Returning here keeps a successful save away from the error path.
          return;  // Save OK.
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Retrieve a reference to the broadcast manager singleton.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is absent the default is 24 hours, 86,400,000 ms.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if (filename != null  &&  !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loading. Any cancel flag wins over a playlist that did
          // load.
          if (cancelled
              || loader != null && loader.isCancelled()
              || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
          } else {
            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so that setCurrentPlaylist on another thread cannot swap the
        // template partway through expansion.
        Playlist templatePlaylist = currentPlaylist;
        if (templatePlaylist != null) {
          String playlistId = templatePlaylist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the extra set and a non-empty filename. A null filename passes this
          // check, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)  &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, templatePlaylist.id);
            return;
          } else if (templatePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
              if(expander != null) {
                // A resource id left at its default of 0 makes getStringArray throw
                // Resources.NotFoundException.
                String[] numberedFiles = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] numberedTrackTypes = res.getStringArray(trackTypesResId);

                expander.author = templatePlaylist.author;
                expander.description = templatePlaylist.description;
                expander.imageUrl = templatePlaylist.imageUrl;
                expander.link = templatePlaylist.link;

                playlist = expander.expand(
                    numberedFiles,
                    titles,
                    descriptions,
                    numberedTrackTypes).build();
              }
            }
          }
          // A cancelled expander takes precedence over a playlist that was built.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(playlist);
            // The save runs only after the expanded broadcast. The status then moves on to SAVING,
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling handled by onStartCommand().
      }
    }
  }


  /**
   * A save in progress is left to finish. A loader or expander is cancelled only while it is still
   * pending or running.
   */
  @Override
  public void onDestroy() {
    // Note that we want a saving operation to always complete.
    // So, don't cancel the loader if it is saving.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null  &&  (loader.isPending() || loader.isRunning())) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null  &&  (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }


  /**
   * Sets the playlist status and persists it to the shared preferences.
   *
   * @param status Status to set.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus(PREFS_STATUS, status);
  }


  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }


  /**
   * Broadcasts an error with the current status and the optional filename and playlist id.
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
   * Broadcast that a playlist was successfully loaded.
   *
   * @param playlist Playlist that was loaded.
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This is set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
    currentPlaylist = playlist;  // Save so we can expand it in a later request.
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Broadcast that a playlist was successfully expanded.
   *
   * @param playlist expanded playlist.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;  // Save so later requests can use it.
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Broadcast that a playlist was successfully saved.
   *
   * @param filename name of file saved.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
}

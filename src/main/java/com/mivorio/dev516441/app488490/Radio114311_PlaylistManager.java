/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static is* helpers without binding. A load stores its result in the static currentPlaylist,
 * expand reads that playlist, replaces it with one built from resource arrays and may save it, and
 * save writes it out. Cancel requests are handled on the main thread in onStartCommand, because
 * queued intents would only run after the current job finishes.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114311_PlaylistManager extends IntentService {
    private static final String INTENT_PACKAGE = "com.mivorio.dev516441.app488490.";
    private static final String TAG = INTENT_PACKAGE + "Radio114311.PlaylistManager";
    /**
     * With TAG, ACTION_LOAD expands to
     * "com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.action.LOAD"; the broadcast
     * actions follow the same pattern under ".broadcast.".
     */
    public static final String ACTION_LOAD = TAG + ".action.LOAD";
    public static final String ACTION_EXPAND = TAG + ".action.EXPAND";
    public static final String ACTION_SAVE = TAG + ".action.SAVE";
    public static final String ACTION_CANCEL = TAG + ".action.CANCEL";
    private static final String BROADCAST_PREFIX = TAG + ".broadcast.";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use "PlaylistManager.extra." without the Radio114311 segment, so their prefix differs
     * from the action and broadcast prefix returned by getIntentPrefix.
     */
    public static final String EXTRA_PREFIX = INTENT_PACKAGE + "PlaylistManager.extra.";
    // Parameters for ACTION_LOAD (and possibly other actions)
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Parameters for ACTION_EXPAND (and possibly other actions)
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
    + "DESCRIPTIONS_RES_ID"; public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
    + "TRACK_TYPES_RES_ID"; public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
    + "SAVE_AFTER_EXPANDING"; // Result data for BROADCAST_LOADED / BROADCAST_EXPANDED
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, so volatile makes each write visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class sets the flag back to false, so once a cancel arrives it stays set for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance between requests; other classes read
     * and replace it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio114311_PlaylistManager() {
        super("Radio114311_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager
        .getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel marks the running loader as cancelled and cancels the expander, so the job
            // in onHandleIntent sees the cancellation when it checks afterwards; the intent is
            // still passed to super and queued, where onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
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

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads playlist from requested file
     *
     * @param filename       the file to load
     * @param maxAgeMilliSec the maximum age of the file; if file is older, no playlist is
     *                       returned
     * @return playlist if operation succeeded and the file has not expired, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        // The result stays null unless the file loads, is not cancelled or failed, and passes the
        // age check.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from when reading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A maxAgeMilliSec of 0 or less turns off the expiry check, and a negative age
                    // counts as stale. Example: with the one-day default of 86,400,000 ms and a
                    // timestamp 25 hours before now, age is 90,000,000, so the status becomes
                    // STALE and null is returned.
                    if (maxAgeMilliSec > 0 && (age < 0 || age > maxAgeMilliSec)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist.
                    AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are treated as expired.
                long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSec);
                    // Because && binds tighter than ||, each loader or expander is tested only
                    // when it is non-null. Cancellation is checked before the null result, so a
                    // cancelled load reports CANCELLED_LOADING instead of NOT_LOADED; a cancelled
                    // expander left from an earlier expand also counts.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null
                    && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager
                        .sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds; stale,
                            // missing or failed loads keep the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager
                            .sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the currently loaded playlist
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // All four resource ids must be supplied; 0 is not a valid resource id and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so with the flag set saveAfterExpanding
                    // is still true; savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent
                    .getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before expansion starts ends the request with
                    // CANCELLED_EXPANDING and no new playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                            oldPlaylist.title);
                            if (expander != null) {
                                final String[] allTracks = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The id and title go to the constructor; the remaining metadata
                                // is copied so the expanded playlist keeps the old playlist's
                                // details.
                                expander.description = oldPlaylist.description;
                                expander.imageUrl =
                                oldPlaylist.imageUrl;
                                expander.author =
                                oldPlaylist.author;
                                expander.link =
                                oldPlaylist.link;
                                playlist = expander.expand(allTracks, titles, descriptions,
                                trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a non-null result, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager
                            .sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so listeners see
                        // BROADCAST_EXPANDED before BROADCAST_SAVED or BROADCAST_ERROR, and the
                        // stored status moves from EXPANDED to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                } else {
                    // With no playlist loaded there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first keeps onDestroy from cancelling the loader while the save
                // runs.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new loader, which replaces the loader field, and writes it. error
     * starts true, so a null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean error = true;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the shared prefix of every ACTION_ and BROADCAST_ constant, so receivers can match
     * all of this service's intents.
     */
    public static String getIntentPrefix() {
        return TAG + ".";
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this to
     * report the right reason; null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager
        .sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager
        .sendBroadcast(broadcastIntent);
    }

    /**
     * These read the persisted status rather than the field, so they work from any component; the
     * stored value stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field for this instance's broadcasts and persists the value for the static query
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(TAG,
        MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step of the request.
                editor.commit();
            }
        }
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(TAG,
        MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String value = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Passes a max age of 0, which turns off the expiry check in loadPlaylist, so any saved file
     * is accepted whatever its timestamp.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
        Radio114311_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent
        .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


}

/*
 * Loads, expands and saves one playlist on the service's worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent picks the work by intent action. LOAD reads a file
 * through PlaylistLoader with an optional age limit. EXPAND builds a fuller playlist from four
 * string-array resources through PlaylistExpander, and SAVE writes the current playlist to a file.
 * The static currentPlaylist carries the result of a load or expand to later requests, so EXPAND
 * and SAVE need an earlier LOAD. Each step records a PlaylistStatus both in a volatile field and
 * in SharedPreferences, so the static helpers can read progress from any context. CANCEL acts in
 * onStartCommand on the calling thread, before the intent is queued, so it can stop work that is
 * already running.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev516441.app488490.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app488490.Playlist.PlaylistLoader;
import com.mivorio.dev516441.app488490.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114327_PlaylistManager extends IntentService {

    /**
     * PREFS_NAME and PACKAGE hold the same string: one names the preferences file and the other
     * prefixes the action and broadcast names.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114327.PlaylistManager";
    private static final String PACKAGE = "com.mivorio.dev516441.app488490.Radio114327.PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so receivers must use these
     * constants rather than building keys from getPackagePrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";

    /**
     * The loader and expander are written on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist survives after IntentService destroys this instance once its queue
     * is empty; later LOAD, EXPAND and SAVE requests read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio114327_PlaylistManager() {
        super("Radio114327_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return "com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Read status from SharedPreferences of app.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted value, so a status written before the service or process
     * ended is still reported until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Updates the in-memory field used by onDestroy and broadcastError, then persists it for the
     * static helpers in readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a status is stored before the next step runs; its boolean
     * result is not checked.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        // Save status to SharedPreferences of app.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so a receiver can tell apart cases such as
     * CANCELLED_LOADING, ERROR_EXPANDING and ERROR_SAVING; a null filename or id is left out
     * rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING, as an IOException does; only a successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Save playlist to file.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save playlist to file.
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see the SAVING status and leave this
            // loader running instead of cancelling it.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Returns the loaded playlist, or null with status ERROR_LOADING, NOT_FOUND or STALE; on
     * cancellation it returns null and leaves it to onHandleIntent to set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;

        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before loading, so the age is measured from when the request
            // started.
            long time = System.currentTimeMillis();
            loader.load(this, filename);
            // Cancelled loads return without changing status, so it stays LOADING.
            if (loader.isCancelled()) {
                // Loading cancelled.
                return null;
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with maxAge 86400000 (one day) and a file timestamp 90000000 ms before
            // time, age exceeds maxAge and the result is STALE; a timestamp later than time gives
            // a negative age, which is also STALE; maxAge 0 skips the check.
            long age = time - loader.timestamp;
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                // Playlist is too old.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException subclass, so this handler has to come first
            // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before onStartCommand and onHandleIntent, so every
        // broadcast method can rely on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running under SAVING is left alone so a save in progress is not cut off; the
        // expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            // Cancel a running loader unless a save is in progress.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        // Cancel a running expander.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents built elsewhere without this extra fall back to the one-day default read in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;

        // A max age of 0 disables the staleness check.
        intent = new Intent(ACTION_LOAD, null, context, Radio114327_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final long maxAge;
                Playlist playlist;
                Intent bintent;

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // already reports true while the request is validated.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation counts whether it came from the flag, the loader's own state, or an
                // expander cancelled earlier in this service instance, and it overrides any
                // playlist that loadPlaylist returned.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Playlist loaded.
                    if (playlist != null) {
                        bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(playlist);
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    // Playlist not loaded.
                    bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Resources res;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean save;
                String filesArray[];
                String titlesArray[];
                String descriptionsArray[];
                String trackTypesArray[];
                Playlist playlist = null;
                Playlist fullPlaylist = null;
                String playlistId = null;
                Intent bintent;

                // Expansion works on the playlist left by a previous load; without one, it ends at
                // once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing extra gives 0, which is not a valid resource id for getStringArray, so
                // all four ids must be supplied.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a null filename with the flag
                // set still attempts the save, and savePlaylist then reports ERROR_SAVING.
                save = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // Checked before the resource arrays are read, so a CANCEL that came in during an
                // earlier request stops the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        // The expander gets the id and metadata of the loaded playlist; the four
                        // resource arrays are passed to expand together and build returns the full
                        // playlist.
                        expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            filesArray = res.getStringArray(filesResId);
                            titlesArray = res.getStringArray(titlesResId);
                            descriptionsArray = res.getStringArray(descriptionsResId);
                            trackTypesArray = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            fullPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // A cancel that came in while expand was running is caught here, so a partial
                // result is neither stored nor broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (fullPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist replaces the loaded one as currentPlaylist, so a later
                    // SAVE writes the full version.
                    AudioService.onPlaylistExpanded(fullPlaylist);
                    if (fullPlaylist != null) {
                        bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(fullPlaylist);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                    // The save runs on the same worker thread right after the broadcast, so the
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(fullPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String filename;
                final Playlist playlist;

                // The status is set before the filename is read, so isSavingOrExpanding is true
                // for the whole request; savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so CANCEL takes effect while
        // another intent is still being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel the loader.
                if (loader != null) {
                    // The state is set directly, the same way onDestroy does it, so loadPlaylist
                    // sees isCancelled after load returns.
                    loader.state = LoaderState.CANCELLED;
                }
                // Cancel the expander.
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; the resulting onDestroy cancels again whatever is still
                // pending or running, unless a save is in progress.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; its onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

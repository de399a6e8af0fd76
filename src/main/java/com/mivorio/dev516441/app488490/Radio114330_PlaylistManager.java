/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A LOAD reads a file through a PlaylistLoader, an
 * EXPAND rebuilds the last loaded playlist from string-array resources through a PlaylistExpander,
 * and a SAVE writes that playlist back out. All three share the static loadedPlaylist, so EXPAND
 * and SAVE act on whatever the last successful LOAD or EXPAND left there. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, which lets the static
 * isLoading, isSaving and isExpanding queries answer from any ContextWrapper. A CANCEL intent is
 * handled in onStartCommand by flagging the loader and expander that the worker thread checks.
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

public class Radio114330_PlaylistManager extends IntentService {
    public Radio114330_PlaylistManager() {
        super("Radio114330_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the staleness test in
     * loadPlaylist, so a file of any age is accepted; LOAD intents without that extra get
     * DEFAULT_MAX_AGE_MILLISECONDS instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114330_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, or on an I/O
     * error. The status set here says which, except for a cancelled loader, which leaves it
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // this load cancelled from the main thread.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) return playlist;

        try {
            // The time is taken before loading, so the age is measured from when the request
            // started rather than from after a slow read.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled loader returns without touching the status, leaving it at LOADING for
            // the cancellation check in onHandleIntent to replace.
            if(loader.isCancelled() || loader.isFailed()) {
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            boolean stale = false;
            long ageInMilliseconds = now - loader.timestamp;
            // A maxAge of 0 or less skips the test, and a negative age, meaning a timestamp later
            // than now, counts as stale. Example: with the 24-hour default of 86,400,000 ms and a
            // file saved 90,000,000 ms ago, the age exceeds the limit and null is returned with
            // status STALE.
            if (maxAgeMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds)) {
                stale = true;
            }

            if (!stale) {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent publishes it
                // through setLoadedPlaylist and the broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once; broadcastError reads the
        // status field, so the status must be set before it is called.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see a save in progress; onDestroy leaves the loader
        // unmarked while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is written to preferences as well as the field, because the static status
     * queries run without a service instance and can only read preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(key, status.name());
        // commit writes synchronously, so a status query made after setStatus returns sees the new
        // value.
        editor.commit();
    }

    /**
     * The status extra is taken from the field at send time, so callers set the error status
     * first. A null filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
     * while an expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string is the name written by
     * storeStatus, so valueOf maps it back to the same constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so the broadcasts it sends find the manager
        // already set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished loader cancelled when the service is destroyed, except while the
        // status is SAVING, so the loader created for a save is left unmarked; a running expander
        // is cancelled in any state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND
        // and SAVE never overlap within one instance.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the null result, so a load stopped by CANCEL is
            // reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra carries the status loadPlaylist last set, such as STALE, NOT_FOUND
            // or ERROR_LOADING.
            if (playlist == null) {
                final Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
            if (playlist != null) {
                final Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is set before sending, so a receiver that calls
                // getLoadedPlaylist on this broadcast gets the new one.
                setLoadedPlaylist(playlist);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by an earlier LOAD or EXPAND in this process;
            // with none, it ends as ERROR_EXPANDING.
            final Playlist loaded = getLoadedPlaylist();
            if (loaded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = loaded.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist expanded = null;
            // A null filename passes this test, since only the empty string is excluded;
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded.id);
                return;
            } else if (loaded != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is kept in the field so CANCEL or onDestroy can stop it while
                    // expand runs, and it is given the loaded playlist's id, title, author,
                    // description, link and image URL.
                    expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.author = loaded.author;
                        expander.description = loaded.description;
                        expander.link = loaded.link;
                        expander.imageUrl = loaded.imageUrl;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during expand is caught here, before any result is published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService and receivers of the broadcast both get the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the static playlist means a later SAVE or EXPAND works on the
                    // expanded version.
                    setLoadedPlaylist(expanded);
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    // Saving comes after the EXPANDED broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist the last LOAD or EXPAND left; with none, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = getLoadedPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect at once instead of waiting behind the request it is meant to stop. It
            // sets the flags that onHandleIntent and loadPlaylist check.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are shared between the worker thread running onHandleIntent and the main thread
     * running onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives any one service instance and is reachable through
     * getLoadedPlaylist without a service.
     */
    private static Playlist loadedPlaylist;
    public static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * 86,400,000 ms, used only when a LOAD intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000; // 24 hours.
}

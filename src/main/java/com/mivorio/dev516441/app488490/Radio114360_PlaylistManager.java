/*
 * Runs playlist work on a background worker thread, one queued request at a time: loading a
 * playlist from a file, expanding the current playlist from string-array resources, and saving it.
 * Each request goes through onHandleIntent, which sets a status, calls a handle or save helper,
 * and reports the outcome as a local broadcast. The status is written to shared preferences so the
 * static isLoading, isExpanding and isSaving checks can read it from any context. The result is
 * kept in a static current playlist that the loaded and expanded broadcasts set before they are
 * sent. A cancel request is acted on in onStartCommand, before it reaches the queue.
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

public class Radio114360_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.";
    }

    /**
     * Shared by every instance and caller; it is written only by the loaded and expanded broadcast
     * helpers and by setCurrentPlaylist, so receivers of those broadcasts can read the playlist
     * here rather than from the intent.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }


    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114360.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Holds the loader for the latest load or save. savePlaylist replaces it, so a later cancel or
     * onDestroy acts on whichever operation created it last.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus also mirrors it to preferences for the static checks.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and never cleared, so it stays true for every request this
     * instance handles afterwards.
     */
    private volatile boolean cancelled;

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    public Radio114360_PlaylistManager() {
        super("Radio114360_PlaylistManager");
    }

    static Intent createLoadIntent(Context cxt, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, cxt, Radio114360_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // force reload of any playlist
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    static boolean isLoading(ContextWrapper cxt) {
        PlaylistStatus status = getStatus(cxt);
        // Expanding counts as loading here and as saving in isSaving, because an expand can end
        // with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cxt) {
        return getStatus(cxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cxt) {
        PlaylistStatus status = getStatus(cxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not flagged, so its loader state stays as it is. A pending or running
        // load is marked cancelled, and the expander is always asked to stop.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so a cancel takes effect
            // while a long request is still on the worker thread. The intent is still passed to
            // super and queued, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without a maximum-age extra accepts stored playlists up to one day
                // old.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                handleActionLoad(filename, maxAge);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once so the rest of this branch keeps working on the
                // same playlist even if another caller replaces it.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource extra defaults to 0, and handleActionExpand passes each
                    // value straight to getStringArray.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A null filename does not: it leaves
                    // the flag to the extra, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = handleActionExpand(playlist, filesId, titlesId, descriptionsId, tracktypesId);

                    // Cancellation is checked first, so an expander that was cancelled part-way
                    // reports CANCELLED_EXPANDING even if it still produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The current playlist is available via getCurrentPlaylist(); just forward its ID
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);

                        if (saveAfterExpanding) {
                            // We're already running in the background so we can save right now.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The current playlist is available via getCurrentPlaylist(); just forward its ID
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // An expand with no current playlist carries neither a filename nor an ID,
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is not found or is stale. Only NOT_FOUND,
     * STALE and ERROR_LOADING (also set for a failed load) change the status; a cancelled load
     * leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader per load means a cancel arriving during this call marks this loader, which
        // handleActionLoad checks afterwards.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                long then = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // The age is measured from just before the load. For example, a timestamp 1000
                    // ms before then gives an age of 1000, which is fresh for any limit of 1000 or
                    // more. A timestamp after then gives a negative age, which is stale unless the
                    // limit is 0 or less.
                    long age = then - storage.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about a fresh playlist before the loaded
                        // broadcast goes out from handleActionLoad.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(String filename, long maxAgeMillis) {
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
        else {
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel signals overrides the result, so a playlist loaded just
            // before a cancel is not broadcast as loaded, and the status moves from LOADING to
            // CANCELLED_LOADING.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    // The not-loaded broadcast carries the status loadPlaylist set (NOT_FOUND,
                    // STALE or ERROR_LOADING), so receivers can tell the cases apart.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        }

    }

    /**
     * Handle action Expand in the provided background thread with the provided
     * parameters.
     */
    private Playlist handleActionExpand(Playlist source, int filesId, int titlesId, int descriptionsId, int tracktypesId) {
        Playlist playlist = null;
        // On an early cancel this method reports the error itself and returns null. The caller
        // then sees the cancelled flag and sends nothing further.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
        }
        else {
            Resources res = getResources();
            if (res != null) {
                // The expander is stored in the field before expanding so that a cancel from
                // onStartCommand or onDestroy can stop it mid-run. Title and ID come from the
                // source, and the copied fields keep its description, author, image and link.
                expander = new Playlist.PlaylistExpander(source.id, source.title);
                if (expander != null) {
                    // All four IDs must name string-array resources; each array is passed to
                    // expand in the same order as the intent extras.
                    String[] contents = res.getStringArray(filesId);
                    String[] titles = res.getStringArray(titlesId);
                    String[] descriptions = res.getStringArray(descriptionsId);
                    String[] tracktypes = res.getStringArray(tracktypesId);
                    expander.description = source.description;
                    expander.author = source.author;
                    expander.imageUrl = source.imageUrl;
                    expander.link = source.link;
                    playlist = expander.expand(contents, titles, descriptions, tracktypes).build();
                }
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error status and broadcast below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader replaces the field, so the save status stays
            // the one onDestroy checks before leaving this loader alone.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error report after the
                // if block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    private static PlaylistStatus getStatus(ContextWrapper cxt) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Mode 0 opens the private preferences file. The stored string must be the name of a
        // PlaylistStatus constant for valueOf to accept it. With no stored value the result is
        // UNKNOWN.
        SharedPreferences savedValues = cxt.getSharedPreferences(PREFS_NAME, 0);
        if (savedValues != null) {
            final String prefName = PREF_STATUS;
            if (savedValues.contains(prefName)) {
                result = PlaylistStatus.valueOf(savedValues.getString(prefName, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences savedValues = getSharedPreferences(PREFS_NAME, 0);
        if (savedValues != null) {
            SharedPreferences.Editor edit = savedValues.edit();
            if (edit != null) {
                edit.putString(prefName, status.name());
                // commit writes the value before returning, so a static status check made right
                // after setStatus sees the new status. Its result is ignored.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The static playlist is set before sending so receivers reading getCurrentPlaylist see
        // this playlist; LocalBroadcastManager delivers only within this process.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Every error broadcast carries the current status as the reason. The filename and ID are
        // added only when known, so receivers must allow for either being absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}

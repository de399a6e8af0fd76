/*
 * Runs as a background intent service that loads a playlist from a file, expands it from
 * string-array resources and saves it, reporting each outcome through local broadcasts. Requests
 * are queued to onHandleIntent on a worker thread. A cancel request is also seen at once in
 * onStartCommand, which sets a flag and cancels the active loader or expander. The loaded or
 * expanded playlist is kept in a static field that other classes read and write. The progress
 * status is kept both in a volatile field and in private shared preferences, so static helpers can
 * query it through a context. Handlers set the status before broadcasting, because error
 * broadcasts carry it.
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

public class Radio114334_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names. It is distinct from EXTRA_PREFIX, so action strings
     * and extra keys never collide.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.extra.";

    /**
     * File name of the private shared preferences that hold the persisted status under the
     * STATUS_NAME key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114334.PlaylistManager";
    public static final String ACTION_LOAD = Radio114334_PlaylistManager.ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_SAVE = Radio114334_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = Radio114334_PlaylistManager.ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_CANCEL = Radio114334_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = Radio114334_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio114334_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = Radio114334_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = Radio114334_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = Radio114334_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
    /**
     * One day in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000. This fits in an int before
     * widening to long. It is used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;
    public static final String EXTRA_FILES_RES_ID = Radio114334_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = Radio114334_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = Radio114334_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = Radio114334_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = Radio114334_PlaylistManager.EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = Radio114334_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = Radio114334_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = Radio114334_PlaylistManager.EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Radio114334_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_NAME = "STATUS";
    /**
     * Shared by every instance and by callers through the static accessors. LOAD and EXPAND
     * replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is active, for loading or for saving. Cancellation and onDestroy
     * reach running work through this reference.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Radio114334_PlaylistManager() {
        super("Radio114334_PlaylistManager");
    }

    public static String getActionPrefix() {
        return Radio114334_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * EXPANDING also counts as loading, so callers treat an expansion in progress as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works without a service
     * instance. With no stored key the result is UNKNOWN. valueOf needs the stored string to be an
     * exact constant name, which saveStatus guarantees by writing name().
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Radio114334_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Radio114334_PlaylistManager.STATUS_NAME)) {
                String name = prefs.getString(Radio114334_PlaylistManager.STATUS_NAME, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);

            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Radio114334_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Radio114334_PlaylistManager.currentPlaylist = p;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. A playlist built from this
     * intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Radio114334_PlaylistManager.ACTION_LOAD, null, context, Radio114334_PlaylistManager.class);
        intent.putExtra(Radio114334_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Radio114334_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is not cancelled while the status is SAVING, so
        // destruction does not mark an ongoing save as cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set first, so isLoading reports true for the whole request,
                // including the empty-name error path.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Radio114334_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(Radio114334_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio114334_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name ends the request before any loader is created. The error
                // broadcast carries ERROR_LOADING and, when present, the name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation wins over any result. Even a playlist that loaded fine is
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (p == null) {
                            // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            if (p != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new one.
                                Radio114334_PlaylistManager.currentPlaylist = p;
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(Radio114334_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever playlist is current. A null playlist or a missing name gives
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(Radio114334_PlaylistManager.currentPlaylist, fileName);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already loaded or set. With none, the request
                // ends with ERROR_EXPANDING and an error broadcast with no name or id.
                Playlist p = Radio114334_PlaylistManager.currentPlaylist;
                if (p != null) {
                    String playlistId = p.id;
                    // Each resource extra defaults to 0 when absent, so callers must supply all
                    // four ids for getStringArray to resolve them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this check because "".equals(null) is false. savePlaylist
                    // later rejects it with ERROR_SAVING. An empty name skips the save entirely.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    // This catches a cancel that arrived before expansion began. It returns early
                    // without touching the static playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        expanded = expandPlaylistFromResources(p, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            // EXPANDED is set before AudioService and the broadcast run, so a
                            // status query made during either one sees the expansion as finished.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist;
                            // currentPlaylist is replaced with the expanded one afterwards.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio114334_PlaylistManager.currentPlaylist = expanded;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                localBroadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving after expansion moves the status through SAVING to SAVED or
                            // ERROR_SAVING. The expanded broadcast has already gone out by then.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request. The cancel intent is still queued
     * afterwards, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by onHandleIntent after loading and before expanding. The
                // loader and expander are also told directly, so work already under way can stop.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy repeating the cancellation of
                // any pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The result is non-null only when the load finishes uncancelled, without failure and within
     * the age limit. Every other outcome leaves the reason in the status for the caller to
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // This is assigned to the field before loading, so a cancel arriving during load() reaches
        // this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The current time is taken before load() runs, so a slow load does not inflate
                // the computed age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the load is cancelled, the result is null and the status stays LOADING. A load
                // that fails without throwing sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 100,000,000 ms ago, the age
                    // of 100,000,000 exceeds the limit and the result is STALE. With maxAge 0, the
                    // check is skipped and the playlist is FRESH.
                    long age = now - playlistLoader.timestamp;
                    // a negative age means the stored timestamp lies in the future
                    if (maxAgeMillisecs > 0 && ((age < 0) || age > maxAgeMillisecs)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // as current and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Builds a new playlist carrying the same id and title, with the author, image, description
     * and link copied from p. The tracks come from the four string arrays, passed to expand in the
     * order files, titles, descriptions, track types.
     */
    private Playlist expandPlaylistFromResources(Playlist p, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        Resources r = getResources();
        if (r != null) {
            // This is stored in the field before the arrays are read, so cancel and onDestroy can
            // reach the expander while expand runs.
            playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
            if (playlistExpander != null) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                playlistExpander.author = p.author;
                playlistExpander.imageUrl = p.imageUrl;
                playlistExpander.description = p.description;
                playlistExpander.link = p.link;
                result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            } else {
                result = null;
            }
        }
        return result;
    }

    private void savePlaylist(Playlist p, String fileName) {
        // A null playlist, a null name or an empty name each give ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // SAVING is set again because EXPAND calls this directly. This also makes onDestroy
            // spare the new loader.
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist to be saved and replaces any loader left over from
            // an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is updated first for in-process reads such as broadcastError. Then the value is
     * persisted for the static queries.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(STATUS_NAME, s);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is readable through getStatus as
                // soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field at send time, so each caller sets the status before
     * calling this. Name and id extras are added only when non-null, so receivers must allow for
     * either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

}

/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. LOAD reads a stored playlist with PlaylistLoader and rejects it if it
 * is too old. EXPAND builds a new playlist from the current one plus four string-array resources,
 * using PlaylistExpander. SAVE writes the current playlist to a file. The static currentPlaylist
 * links these steps: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * the static is* checks.
 */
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
import com.mivorio.dev516441.app488490.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time in onHandleIntent, except CANCEL, which onStartCommand
 * intercepts on the main thread while earlier work may still be running on the worker.
 */
public class Radio114331_PlaylistManager extends IntentService {

    /**
     * Exposed through getPrefix(), apparently so other code can build names that match the action
     * and broadcast strings below.
     */
    private static final String PREFIX = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.";
    /**
     * Status is stored in this preferences file under PREFS_KEY_STATUS, so it outlives the service
     * instance and can be read without binding to it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.ERROR";

    /**
     * Extras for both requests and replies: FILENAME and PLAYLIST_ID appear in broadcasts, and
     * STATUS carries PlaylistStatus.name() for receivers to parse.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used as the LOAD max age when the intent has no EXTRA_MAX_AGE_MILLISECS, so a playlist more
     * than one day old is rejected as STALE.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Static, so it is shared by every instance of the service and by package code through the
     * getter and setter. It holds the last playlist that was loaded or expanded, and EXPAND and
     * SAVE read it from here.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * The field copy of the status that broadcastError and the NOT_LOADED broadcast report. It is
     * volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand. Nothing here resets it, so once it is set, the later cancel
     * checks in this instance keep seeing it.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced on every load and save, and read from the main thread by onStartCommand and
     * onDestroy to cancel the work in progress.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Radio114331_PlaylistManager() {
        super("Radio114331_PlaylistManager");
    }
    
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored value is turned back into an
     * enum with valueOf, so it must be one of the PlaylistStatus constant names that setStatus
     * writes.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading as well, so a caller waiting on a load also waits through an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since EXPAND can end by saving the expanded playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);        
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save that is under way is not
        // cut off when the service is destroyed. Pending or running loads and expands are
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();        
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, so isLoading reports true for the whole read, including the
            // early-error path.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit. A value of 0 or less turns the age check
                // in loadPlaylist off.
                final long maxAgeMillis
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A null or empty filename is rejected with ERROR_LOADING before a loader is
                // created. The error broadcast then carries only the status, because a null
                // filename is not added.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns null on failure, and loadPlaylist has already set the status to STALE,
                // NOT_FOUND or ERROR_LOADING. That status is what the NOT_LOADED broadcast below
                // reports.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of these stops the load with CANCELLED_LOADING: the cancel flag, a loader
                // that was cancelled, or an expander that was cancelled.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the shared currentPlaylist is replaced before the broadcast goes out,
                // so a receiver that reacts to PLAYLIST_LOADED by sending EXPAND or SAVE will find
                // the new playlist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                } else {
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_STATUS, this.status.name());
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is taken into a local once, so a later change to the static field
                // cannot alter this expansion partway through. With no current playlist, EXPAND
                // fails with ERROR_EXPANDING.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // Each resource id defaults to 0 when it is absent. The caller must supply all
                // four array ids, because each one is passed to getStringArray.
                int filesArrayId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is skipped only for an empty filename. A null filename passes this check,
                // and savePlaylist then turns it into ERROR_SAVING.
                final boolean saveAfterExpanding
                        = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                // This catches a CANCEL that arrived before the expander was created. The error
                // broadcast carries the source playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so that onStartCommand can
                        // cancel the expansion from the main thread.
                        expander = new PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            String[] itemFiles = resources
                                    .getStringArray(filesArrayId);
                            String[] itemTitles = resources
                                    .getStringArray(titlesArrayId);
                            String[] itemDescriptions = resources
                                    .getStringArray(descriptionsArrayId);
                            String[] itemTrackTypes = resources
                                    .getStringArray(trackTypesArrayId);
                            // Carries the descriptive fields of the source playlist over to the
                            // expanded one. Only the items come from the resource arrays.
                            expander.description = source.description;
                            expander.author = source.author;
                            expander.imageUrl = source.imageUrl;
                            expander.link = source.link;
                            // The four arrays are passed in parallel: files, titles, descriptions
                            // and track types.
                            playlist = expander.expand(itemFiles, itemTitles, itemDescriptions, itemTrackTypes)
                                    .build();
                        } else {
                            playlist = null;                            
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Checked after expand returns, so a cancel during expansion drops the result
                // instead of publishing it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The order matters here. AudioService is told first, then currentPlaylist is
                // replaced and EXPANDED is broadcast, and only then does the optional save run.
                // After a save the stored status moves on from EXPANDED to SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled. A null
                // playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as CANCEL is delivered, not after the queued intents
        // ahead of it. That is how it can set the flags that a worker already running a load or
        // expand checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The intent still goes to super.onStartCommand below, so it is queued. onHandleIntent
            // then ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist with status FRESH. Otherwise it returns null and leaves a status that
     * explains why, except after a cancel, where the status is left as it was for onHandleIntent
     * to set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load keeps its current status. Only a real failure is marked
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // For example, with maxAgeMillis at 86400000 and a file saved two days earlier,
                // age is 172800000, which is more than the limit, so the result is STALE. A
                // timestamp later than now gives a negative age and is also STALE.
                final long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty
     * filename. On success it reports SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field. Because the status is SAVING at this point, onDestroy
        // does not cancel this loader.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change updates the field and the stored copy together, so the in-process reads
     * and the static preference-based reads agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }

    private void saveStatus(String prefsKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(prefsKey, status.name());
                // commit() writes synchronously, so the new status is in storage before the
                // broadcast that usually follows it.
                edit.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);            
    }

    /**
     * Every failure and cancel path uses this one action. Receivers tell the cases apart by the
     * STATUS extra, which is filled from the current status field. That is why callers set the
     * status before they call this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);            
    }

    /**
     * Builds a LOAD request that the service handles when it is started with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent
                = new Intent(
                    ACTION_LOAD,
                    null,
                    context,
                    Radio114331_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns the age check off, so a load started from this intent accepts a saved
        // playlist of any age.
        final long maxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }
}

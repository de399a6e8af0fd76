/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread,
 * with the intent's action choosing the branch in onHandleIntent. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences under one key, so
 * static helpers such as isLoading can read progress from any ContextWrapper. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A loaded or expanded
 * playlist is kept in a static field that a later expand or save reads, so those requests depend
 * on an earlier load or setLoadedPlaylist. Cancel intents are handled in onStartCommand so they
 * can flag the loader and expander of work already under way.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio114396_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, and it also names the
     * SharedPreferences file, so changing it makes getStatus read a different file than earlier
     * saveStatus calls wrote.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114396.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String BC_PREFIX = ACTION_PREFIX + ".broadcast";

    /**
     * Extras use a separate prefix without the Radio114396 segment, so senders must use these
     * constants rather than building names from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String BC_PLAYLIST_LOADED = BC_PREFIX + ".PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = BC_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED = BC_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BC_ERROR = BC_PREFIX + ".ERROR";
    /**
     * The one preferences key for status; every updateStatus overwrites it, so only the latest
     * status is kept.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String BC_PLAYLIST_SAVED = BC_PREFIX + ".PLAYLIST_SAVED";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the stored status so broadcastError and onDestroy can read it without going to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here resets it, so once set every later load or expand on this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save, and held in a field so a cancel request or onDestroy can
     * reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static so it outlives this service instance; expand and save read it, while a successful
     * load or expand replaces it.
     */
    private static Playlist loadedPlaylist;

    public Radio114396_PlaylistManager() {
        super("Radio114396_PlaylistManager");
    }

    // --- CREATE INTENTS ---

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114396_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check in loadPlaylist, so intents from this
		// factory accept the file at any age; leaving the extra out would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, (long) 0);

        return intent;
    }

    // ---------------------------------------------


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // Taken before load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled load falls through with no status change and a null result;
                // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms.
                    long fileAgeMillis = now - playlistLoader.timestamp;

                    // A negative age means the timestamp is in the future. With a max age of
                    // 86,400,000, an age of 100,000 loads as FRESH, while 90,000,000 is STALE and
                    // leaves playlist null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
                    // status STALE.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist on this worker thread before
						// onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is a subclass, so missing files are told apart from read errors.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    public static String getActionPrefix() {
        // The trailing dot makes this a prefix of every action and broadcast name here, since the
        // broadcast prefix also starts with ACTION_PREFIX.
        return ACTION_PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Sets the playlist that the next expand or save request will use.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean noError = true;

        // Null or empty input skips SAVING and goes straight to ERROR_SAVING with an error
        // broadcast carrying the given filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            noError = false;
        }
        else {
            updateStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader so its save routine writes the file.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED and the saved broadcast happen only if save returns without an
                    // IOException.
                    updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    noError = false;
                    e.printStackTrace();
                }
            }
        }

        if (!noError) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every status change is persisted, which is what the static is* helpers read.
        saveStatus(STATUS_KEY, status);
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BC_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio114396_PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

    private void saveStatus(String key, PlaylistStatus status) {
        // Same file name and mode as getStatus, so both sides see the same key.
        SharedPreferences settings = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers set the status before broadcasting to
        // report the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works from any ContextWrapper without a reference to
        // the running service.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, whether or not a save
        // follows the expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (settings != null) {
            // With no stored key the result stays UNKNOWN.
            if (settings.contains(STATUS_KEY)) {
                String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up here, before any onHandleIntent call, because every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If it's busy saving, let it finish
        if (status != PlaylistStatus.SAVING) {
            // It's loading, so cancel it
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // Marks the loader CANCELLED, the same step onStartCommand takes when a cancel
                // request arrives.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel a running or pending expansion
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoading turns true as soon as
                // the request is handled.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = null;

                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BC_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before broadcasting so receivers
                            // calling getLoadedPlaylist see the new one.
                            loadedPlaylist = playlist;
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(bcIntent);
                        }
                    }
                    else {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status names why nothing loaded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING as set inside loadPlaylist.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist, not from anything in the intent.
                Playlist playlist = loadedPlaylist;
                String playlistId = playlist == null ? null : playlist.id;
                boolean saveAfterExpanding = false;

                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // A missing extra leaves 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check, so save-after-expanding can be
                    // requested without a filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before work starts returns early without building
                    // anything.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander takes the source playlist's id and title, so the
                            // expanded playlist keeps that id in its broadcast.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Copied so the expanded playlist keeps the source playlist's
                                // details.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;

                                // The four string arrays are handed over together and build
                                // produces a new Playlist from the expander.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand is caught after it returns and overrides any result
                    // it produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first, then the static playlist is replaced and the
						// expanded broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BC_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // After this, a later save request writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(bcIntent);
                        }

                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist when the inputs are valid.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist the last load, expand or setLoadedPlaylist left, and
                // fails with ERROR_SAVING when none is set.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can flag the loader
            // and expander used by the worker thread while it is busy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }
        // The superclass queues every intent, including a cancel, which onHandleIntent later
        // receives and ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}

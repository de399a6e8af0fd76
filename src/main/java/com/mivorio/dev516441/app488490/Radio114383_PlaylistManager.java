/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a named file through
 * PlaylistLoader, checks its age against a maximum, and on success stores the result in the static
 * currentPlaylist. An expand builds a new playlist from four resource string arrays on top of that
 * current playlist, so it needs a prior load or setCurrentPlaylist, and it may then save the
 * result; a save writes the current playlist to a file. Each status change is kept both in a
 * volatile field and in a shared-preferences file, so isLoading, isSaving and isExpanding can be
 * answered from any ContextWrapper.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio114383_PlaylistManager extends IntentService {
    /**
     * Request actions read by onHandleIntent; ACTION_CANCEL takes effect only in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent back to listeners; each carries CATEGORY_DEFAULT plus,
     * depending on the outcome, the filename, playlist id or status name extras.
     */
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys. These use a shorter prefix than the actions; the four resource-id extras name
     * string arrays read by an expand and default to 0 when absent.
     */
    public static final String EXTRA_FILE_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLE_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTION_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPE_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the last status under STATUS_KEY as the enum constant's name.
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Assigned in onCreate; every broadcast goes through it, so none can be sent before onCreate
     * has run.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread assigns them.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers in the package;
     * replaced by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Matches the start of the action and broadcast constants, not the extra keys.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio114383_PlaylistManager() {
        super("Radio114383_PlaylistManager");
    }

    /**
     * Max age 0 makes the load accept the file whatever its timestamp; without this extra the
     * worker would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114383_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent arg) {
        if (arg != null) {
            final String action = arg.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = arg.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = arg.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename gives ERROR_LOADING; when it is null the error
                // broadcast carries no filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked after loading: the cancel flag, the loader, or an expander left from
                    // an earlier expand will each turn this into CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, fileName);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcaster.sendBroadcast(intent);
                        }
                    } else {
                        // The status extra says why nothing loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING. It stays LOADING if the loader was cancelled.
                        Intent intent = new Intent();
                        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, fileName);
                        this.localBroadcaster.sendBroadcast(intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first so isLoading, isSaving and isExpanding all return true while
                // expanding.
                setStatus(PlaylistStatus.EXPANDING);
                // Get the playlist that we are including media items in
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Keep this id in case the task is cancelled
                String originalPlaylistId = currentPlaylist.id;
                final int filesResId = arg.getIntExtra(EXTRA_FILE_RES_ID, 0);
                final int titlesResId = arg.getIntExtra(EXTRA_TITLE_RES_ID, 0);
                final int descriptionsResId = arg.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
                final int typesResId = arg.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                final String fileName = arg.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one keeps the flag and is then
                // rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && arg.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Load the expanded playlist
                Playlist newPlaylist = null;
                // A cancel that arrived earlier ends the expand before any resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the current playlist's id and title and copies its
                        // description, author, image URL and link; the arrays go in the order
                        // files, titles, descriptions, types.
                        this.playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] aTypes = res.getStringArray(typesResId);
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.author = currentPlaylist.author;
                            this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            this.playlistExpander.link = currentPlaylist.link;
                            newPlaylist = this.playlistExpander.expand(filenames, titles, descriptions, aTypes).build();
                        }
                    }
                }
                // Cancellation here is judged by the expander's own state, not by the cancelled
                // field.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives newPlaylist, the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent intent = new Intent();
                        intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio114383_PlaylistManager.currentPlaylist = newPlaylist;
                        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.localBroadcaster.sendBroadcast(intent);
                    }
                    // Runs synchronously after the expanded broadcast, so status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = arg.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when the request runs; a null playlist or
                // filename gives ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new PlaylistLoader kept in the field, where onDestroy sees it and,
     * while status is SAVING, leaves it alone. An IOException sets ERROR_SAVING and broadcasts an
     * error with the filename; other exceptions are not caught.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field feeds broadcasts and onDestroy, while the stored copy lets the static queries see
     * the state from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, blocking the worker until
        // the status is stored.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included, but filename and playlist id only when non-null, so
     * receivers must allow for their absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcaster.sendBroadcast(intent);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Also true during an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns null unless the read finishes and the file is fresh enough. If the loader was
     * cancelled, the status is left unchanged; if it failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMS) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Take the current timestamp before loading the playlist
                long currentTime = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    long ageOfPlaylist = currentTime - this.playlistLoader.timestamp;
                    // A timestamp later than currentTime gives a negative age, which counts as
                    // stale unless the age check is turned off.
                    if (maxAgeMS <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMS)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh playlists; a stale one is not read
                        // with getPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Cancels a pending or running loader by setting its state directly, unless a save is in
     * progress, and cancels a pending or running expander.
     */
    @Override
    public void onDestroy() {
        // If we are saving a playlist we won't break it.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker. The cancel intent still goes to super and is queued, where
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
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

/*
 * Runs playlist work on the IntentService worker thread: load requests read a playlist file,
 * expand requests build a new playlist from the current one plus string-array resources, and save
 * requests write a playlist to a file. Each step records a PlaylistStatus in the volatile field
 * and in private SharedPreferences, so the static isLoading, isExpanding and isSaving queries can
 * read it from any ContextWrapper without binding to the service. Outcomes go out as local
 * broadcasts carrying a filename, playlist id or status name. The static currentPlaylist is the
 * shared slot that successful loads and expansions fill and that expand and save read. Cancel
 * intents take effect in onStartCommand on the main thread, before they reach the work queue.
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

public class Radio114349_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix returns; the
     * extra keys below use a separate namespace.
     */
    private static final String ACTION_PREFIX_STR = "com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.";
    private static final String ACTION_LOAD_STR = ACTION_PREFIX_STR + "action.LOAD";
    private static final String ACTION_SAVE_STR = ACTION_PREFIX_STR + "action.SAVE";
    private static final String ACTION_CANCEL_STR = ACTION_PREFIX_STR + "action.CANCEL";
    private static final String ACTION_EXPAND_STR = ACTION_PREFIX_STR + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED_STR = ACTION_PREFIX_STR + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_STR = ACTION_PREFIX_STR + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_STR = ACTION_PREFIX_STR + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_STR = ACTION_PREFIX_STR + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR_STR = ACTION_PREFIX_STR + "broadcast.ERROR";
    private static final String EXTRA_FILENAME_STR = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
        EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS_STR = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
    /**
     * Key of the status entry in the SharedPreferences file named by PREFS_NAME_STR; broadcasts
     * use EXTRA_STATUS_STR instead.
     */
    private static final String STATUS_STR = "STATUS";
    private static final String PREFS_NAME_STR = "com.mivorio.dev516441.app488490.Radio114349.PlaylistManager";

    /**
     * These four fields are written on the worker thread and read or changed from main-thread
     * callbacks (onStartCommand, onDestroy), hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance; the IntentService stops once its
     * queue is empty, yet getCurrentPlaylist still returns the last result.
     */
    private static Playlist currentPlaylist;

    public Radio114349_PlaylistManager() {
        super("Radio114349_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code seed the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is accepted
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD_STR, null, context, Radio114349_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_STR, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, so a write already under way is
        // left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_STR.equals(action)) {
                // Status is set before the filename is checked, so even a bad request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME_STR);
                // The 86400000 ms (24 hours) default applies only when the intent lacks the extra,
                // as with intents not built by createLoadIntent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is detected through the service flag or either worker; any one
                    // of them turns a finished load into CANCELLED_LOADING.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_CANCEL_STR.equals(action)) {
                // Cancellation is handled in onStartCommand.
            } else if (ACTION_EXPAND_STR.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
                // partway through expansion.
                final Playlist source = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                if (source != null) {
                    playlistId = source.id;
                    expanded = null;
                    // The four ids name string-array resources, passed to expand in the order
                    // files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME_STR);
                    // An empty filename disables the save, but a null one does not: with the flag
                    // true, saveAfter is true and savePlaylist then reports ERROR_SAVING after the
                    // EXPANDED broadcast.
                    final boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source id and title; the remaining metadata
                            // is copied across before expand so the built playlist keeps it.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                expander.link = source.link;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins even if a playlist was built, so no EXPANDED
                    // broadcast follows a cancel.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // also stores the result in currentPlaylist before any optional save.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfter) {
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_STR.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME_STR));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_STR.equals(action)) {
                // The flag stops a queued expand at its start; the worker objects get cancelled in
                // place so a running load or expansion can notice.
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
        // The cancel intent is still queued by the superclass, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough; otherwise null with
     * status STALE, NOT_FOUND or ERROR_LOADING, or unchanged LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the task is cancelled, null is returned and status stays LOADING. If it
                // failed, null is returned with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example:
                    // maxAge 86400000 and a timestamp 25 hours old gives age 90000000, which
                    // exceeds maxAge, so the result stays null and the caller broadcasts
                    // NOT_LOADED with status STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    /**
     * Any null or empty argument ends at ERROR_SAVING with an error broadcast and nothing written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means onDestroy and a cancel now see this save loader; status
            // SAVING keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist sees
     * the playlist whose id the broadcast carries.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED_STR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME_STR, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED_STR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_STR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_STR, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_STR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, such as STALE versus NOT_FOUND.
        intent.putExtra(EXTRA_STATUS_STR, status.name());
        intent.putExtra(EXTRA_FILENAME_STR, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when known; receivers tell the cause apart by the
     * status name, which is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_STR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS_STR, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME_STR, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored string must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_STR, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_STR)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_STR, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The field serves this instance's broadcasts, while the preference lets other components read
     * the same value through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_STR, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME_STR, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so a readStatus call right after setStatus
                // already sees the new value.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX_STR;
    }
}

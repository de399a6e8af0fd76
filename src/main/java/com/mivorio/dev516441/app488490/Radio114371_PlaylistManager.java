/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each status change goes through
 * setStatus, which sets the volatile status field and commits the enum name to shared preferences
 * under "STATUS". The static isLoading, isSaving and isExpanding checks read that stored value
 * from any Context without binding to the service. The last loaded or expanded playlist is held in
 * a static field, so expand and save intents work on whatever an earlier load or expand left
 * there. Cancel intents are handled on the main thread in onStartCommand, which marks the active
 * loader or expander cancelled for the worker to see once its step returns.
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

public class Radio114371_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast helper sends through it, so results reach only receivers in
     * this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The instance writer saveStatusPreference and the static reader readStatus must both use this
     * file name, or the static status checks would read a different file.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev516441.app488490.Radio114371.PlaylistManager";

    /**
     * Static so it outlives a single service instance; written by load, expand and
     * setCurrentPlaylist, read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile fields because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Creates an {@link Intent} to load the specified playlist, accepting a saved copy of any age.
     *
     * @param context  {@link Context} to use to construct the intent.
     * @param fileName Name of the playlist to load.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit 0 max age overrides the one-day default that onHandleIntent applies when the
        // extra is absent, since loadPlaylist treats any maxAge <= 0 as no limit.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio114371_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MS, (long) 0);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and its age
     * fits maxAge; otherwise returns null and leaves the reason in status. Example: maxAge
     * 86,400,000 (one day) and a saved timestamp two days before now gives age 172,800,000, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String fileName, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before loading starts, so a cancel arriving meanwhile can reach this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus statusToSet;
            try {
                // Taken before the load, so age is measured from when loading began; a timestamp
                // later than now gives a negative age, which counts as stale unless maxAge <= 0.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled load sets no status here and returns null; onHandleIntent then
                // decides the outcome from the loader's state. A failed load sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = (now - playlistLoader.timestamp);
                    // && binds tighter than ||, so this reads as maxAge <= 0 or 0 <= age <=
                    // maxAge.
                    if ((maxAge <= 0) || (age >= 0) && (age <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist before onHandleIntent
                        // broadcasts ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        statusToSet = PlaylistStatus.STALE;
                        setStatus(statusToSet);
                    }
                } else if (playlistLoader.isFailed()) {
                    statusToSet = PlaylistStatus.ERROR_LOADING;
                    setStatus(statusToSet);
                }
            } catch (FileNotFoundException fnfe) {
                statusToSet = PlaylistStatus.NOT_FOUND;
                setStatus(statusToSet);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
                setStatus(statusToSet);
            }
        }

        return playlist;
    }

    /**
     * Package-visible, so other code can put a playlist in place for a later expand or save
     * intent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified {@link Playlist} to the specified file.
     *
     * @param playlist {@link Playlist} to save.
     * @param fileName Name of the file to save the {@link Playlist} to. If null or
     *                 empty, the {@link Playlist} is not saved and an error is broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null fileName gives an error broadcast with no filename extra, because broadcastError
        // skips null values.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist and does the write; keeping it in the field
            // while status is SAVING lets onDestroy leave it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver that calls isSaving sees the
                // save as finished.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * broadcastError reads the status field, so every error path calls this first; commit writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        // Mode 0 is MODE_PRIVATE; the enum name is stored so readStatus can turn it back with
        // valueOf.
        SharedPreferences settings = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if (settings != null) {
            SharedPreferences.Editor sp_editor = settings.edit();
            if (sp_editor != null) {
                sp_editor.putString(key, value.name());
                sp_editor.commit();
            }
        }
    }

    /**
     * The status extra lets a receiver tell ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING and the
     * two cancelled states apart; filename and id extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path dereferences it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so an in-progress write is left to
        // finish; in any other status a running or pending load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Cancel the loader, if it exists
            if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoading reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MS, 1000 * 60 * 60 * 24); // 1 day default
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked after loadPlaylist returns. The flag set by a cancel intent counts,
                    // and so does an expander left cancelled by an earlier expand intent in this
                    // same instance.
                    if (cancelled
                            || (playlistLoader != null) && (playlistLoader.isCancelled())
                            || (playlistExpander != null) && (playlistExpander.isCancelled())
                            ) {
                        // User cancelled loading the playlist. Reset state
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // A non-null playlist means loadPlaylist found it fresh and already set
                        // FRESH and told AudioService; here it becomes the current playlist and
                        // its id is broadcast.
                        if (playlist != null) {
                            if (playlist != null) {
                                setCurrentPlaylist(playlist);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
                            // the status extra carries which one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call during expansion does not change
                // which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    String newPlaylistId = null;
                    // All four ids must name string-array resources; 0 is not a valid resource id,
                    // so a missing extra makes getStringArray throw.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the extra is set and the name is not the empty string; a null
                    // fileName still passes, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpansion = (!("".equals(fileName)))
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false
                    );
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began returns at once, without
                    // touching the current playlist.
                    if (cancelled) {
                        // User cancelled expanding the playlist. Reset state
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the source id and title, copies the
                                // other metadata, and expand plus build yields a new playlist from
                                // the four resource arrays.
                                playlistExpander = new Playlist.PlaylistExpander(
                                        playlistToExpand.id,
                                        playlistToExpand.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.link = playlistToExpand.link;
                                    expandedPlaylist = playlistExpander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // Only the expander's own cancelled state is checked here, not the cancelled
                    // flag.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        // User cancelled expanding the playlist. Reset state
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order: EXPANDED is stored, AudioService is told, the expanded
                            // playlist replaces the current one, its id is broadcast, then the
                            // optional save sets SAVING and SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                newPlaylistId = expandedPlaylist.id;
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                // The broadcast carries the expanded playlist's id; error
                                // broadcasts carry the source playlist's id.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpansion) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            // Reached when resources were null or expansion produced no playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing has been loaded or expanded yet, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves the static current playlist; savePlaylist sets SAVING again, then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Using this method rather than onHandleIntent so that we
     * intercept and deal with the cancel intent rather than letting
     * it be queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each startService call, so a cancel takes effect while the
        // worker is still busy. The intent is then passed to super, where it is queued and reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel the loader, if it exists
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop this service, which leads to onDestroy and its
                // cancellation checks.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.";
    }

    /**
     * Not a compile-time constant, since it comes from a method call, so it must be declared above
     * the action constants; static fields are set in textual order, and placing it lower would
     * leave them built on null.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    /**
     * Action constants name the requests this service handles.
     */
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast constants name the results sent through localBroadcastManager.
     */
    static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_PLAYLIST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The extra names are compile-time constants, so their order among the fields does not matter.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Value in milliseconds; 0 or negative accepts any age, and an absent extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MS =
            EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds the PlaylistStatus name that was current when the broadcast was sent.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    public Radio114371_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio114371_PlaylistManager");
    }

    /**
     * Returns true if the PlaylistManager is currently expanding a {@link Playlist}.
     * The caller must provide a reference to a Context in the {@code context} parameter.
     *
     * @param context {@link Context} from the calling activity
     * @return true if the PlaylistManager is currently expanding a {@link Playlist}
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        // Reads the stored status rather than the service, so it works when the service is not
        // running, and reports the last status written, which can come from an earlier run.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the currently loaded {@link Playlist}.
     *
     * @return the currently loaded {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds, or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Returns true if the PlaylistManager is currently loading or expanding a {@link Playlist}.
     * The caller must provide a reference to a Context in the {@code context} parameter.
     *
     * @param context {@link Context} from the calling activity
     * @return true if the PlaylistManager is currently loading or expanding a {@link Playlist}.
     */
    static boolean isLoading(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the PlaylistManager is currently saving or expanding a {@link Playlist}.
     * The caller must provide a reference to a Context in the {@code context} parameter.
     *
     * @param context {@link Context} from the calling activity
     * @return true if the PlaylistManager is currently saving or expanding a {@link Playlist}.
     */
    static boolean isSaving(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too.
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        // UNKNOWN when nothing has been stored; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if ((settings != null) && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it through any Context. Results go back as local
 * broadcasts carrying the filename, playlist id or status name. The latest loaded or expanded
 * playlist is kept in a static field that SAVE and EXPAND read, so EXPAND needs a playlist from
 * LOAD or setCurrentPlaylist first.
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

public class Radio114321_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current load or save job, replaced on each load and save, and flagged CANCELLED from the
     * main thread by onStartCommand or onDestroy.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Set by a CANCEL intent on the main thread and checked by the worker thread between steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Shared across service instances: set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read as input by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    public Radio114321_PlaylistManager() {
        super("Radio114321_PlaylistManager");
    }

    /**
     * The zero max age sent here turns off the freshness check in loadPlaylist, so any readable
     * local copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Intent that starts this service to load the playlist
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.action.LOAD", null, context, Radio114321_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded and its timestamp passes the age test;
     * every other outcome returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), except a cancelled load, which sets no status here.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist result = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from the moment loading began: start 10,000 and timestamp
                    // 4,000 give 6,000 ms, accepted when the limit is 0 or at least 6,000; a
                    // timestamp later than start gives a negative age, rejected unless the limit
                    // is 0.
                    long age = start - loader.timestamp;
                    if ((max_age_millisecs <= 0L) || ((age >= 0L) && (age <= max_age_millisecs))) {
                        // Load from local disk
                        result = loader.getPlaylist(this);
                        // Update status
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // The local copy is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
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

    //***** EVENTS *****//

    public final static String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.";

    private final static String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    final static String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    final static String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    final static String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers get whichever status was set last, such as ERROR_SAVING or CANCELLED_LOADING,
        // as the enum constant name.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    //***** EXTRAS *****//

    private final static String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.extra.";

    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    //***** SHARED PREFERENCES *****//

    private final static String SP = "com.mivorio.dev516441.app488490.Radio114321.PlaylistManager";
    private final static String SP_KEY_STATUS = "STATUS";

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save sets SAVED and broadcasts it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;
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
     * Persisting each change lets the static getters report progress without holding a reference
     * to this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SP_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is current before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    //***** EXPOSED STATICS *****//

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static boolean isExpanding(ContextWrapper cwp) {
        return getStatus(cwp) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cwp) {
        PlaylistStatus status = getStatus(cwp);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cwp) {
        PlaylistStatus status = getStatus(cwp);
        // EXPANDING counts here as it does in isLoading, so an expand reports as both loading and
        // saving.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // saves a reference to the Playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * With no stored value this returns UNKNOWN; valueOf needs the stored string to match a
     * constant name, which holds for values written by saveStatus.
     */
    private static PlaylistStatus getStatus(ContextWrapper cwp) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cwp.getSharedPreferences(SP, 0);
        if (sp != null) {
            if (sp.contains(SP_KEY_STATUS)) {
                String value = sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }

    //***** IntentService lifecycle *****//

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled on teardown, but not while status is SAVING, so a
        // save in progress is not flagged.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86,400,000 ms (24 hours); createLoadIntent
                // always sends 0, which disables the check.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if ((filename != null) && !filename.equals("")) {
                    // Load the playlist from disk
                    Playlist currentPlaylist = loadPlaylist(filename, max_age_millisecs);
                    // The cancel test comes first so a cancelled load reports CANCELLED_LOADING,
                    // since loadPlaylist leaves the status unchanged in that case.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // Loading was cancelled either by a CANCEL intent or by the service being torn down
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (currentPlaylist != null) {
                        // Loaded playlist OK!
                        if (currentPlaylist != null) {
                            // Broadcast that a playlist has been loaded
                            Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);

                            // saves a reference to the loaded playlist
                            Radio114321_PlaylistManager.currentPlaylist = currentPlaylist;

                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                            broadcaster.sendBroadcast(response);
                        }
                    } else {
                        // Failed to load the playlist

                        // Broadcast that a playlist has not been loaded
                        Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);

                        // status here is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, letting receivers tell a too-old copy from a missing
                        // file.
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(response);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // the playlist to be expanded
                Playlist currentPlaylist = Radio114321_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;

                    // Missing resource ids default to 0, so the caller must supply all four, since
                    // getStringArray is called with each one.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean save_after_expanding = false;
                    // A null filename passes this test too; if the save flag is then true,
                    // savePlaylist rejects the null name and broadcasts ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Expand the Playlist if possible
                    if (cancelled) {
                        // Expanding was cancelled by a CANCEL intent
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its author, image, description and link, so only the tracks
                            // come from the resource arrays.
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // retrieves the string arrays to be set in expander
                                String[] files_array = resources.getStringArray(files_res_id);
                                String[] titles_array = resources.getStringArray(titles_res_id);
                                String[] descriptions_array = resources.getStringArray(descriptions_res_id);
                                String[] track_types_array = resources.getStringArray(track_types_res_id);

                                // sets the values to be exposed to the playlist expander
                                PlaylistExpander expander = this.expander;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;

                                playlist = expander.expand(files_array, titles_array, descriptions_array, track_types_array).build();
                            }
                        }
                    }

                    // Checked after expand returns, because onStartCommand or onDestroy may cancel
                    // the expander while it runs.
                    if ((expander != null) && expander.isCancelled()) {
                        // Expanding was cancelled either by a CANCEL intent or by the service being torn down
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        // Expanded playlist OK!
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, before the static field is switched to it
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast that a playlist has been expanded
                            Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save a reference to the playlist
                            Radio114321_PlaylistManager.currentPlaylist = playlist;

                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(response);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or a save error.
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; savePlaylist sets SAVING again and reports a
                // null playlist as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService queues intents for the worker thread, so CANCEL is handled here on the
            // main thread to reach a job already running; the CANCEL branch in onHandleIntent does
            // nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation for any job still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process listeners through LocalBroadcastManager. LOAD
 * reads a named file, checks its age and keeps the result in the static loadedPlaylist. EXPAND
 * builds a new playlist from that stored one plus four string-array resources and may then save
 * it. SAVE writes the stored playlist, so both EXPAND and SAVE depend on an earlier successful
 * LOAD or EXPAND. Progress is kept as a PlaylistStatus in a field and in private
 * SharedPreferences, which the static query helpers read; CANCEL is intercepted in onStartCommand.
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

public class Radio114333_PlaylistManager extends IntentService
{
    /**
     * Extra keys use a prefix that differs from ACTION_PREFIX, so callers must use the EXTRA_PARAM
     * constants rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.";
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * This preferences file holds only the status name under SHARED_PREF_STATUS, written by
     * saveStatus and read by readStatus.
     */
    private static final String SHARED_PREF_FILENAME = "com.mivorio.dev516441.app488490.Radio114333.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * also supplies the status extra in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each LOAD or SAVE replaces loader and each EXPAND replaces expander, so main-thread
     * cancellation always targets the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once onStartCommand sets this, later LOAD and EXPAND intents handled by this instance finish
     * as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // Constructor

    public Radio114333_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio114333_PlaylistManager");
    }


    // Static methods
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
        // this extra gets the 24-hour default in onHandleIntent.
        Intent intent = new Intent(Radio114333_PlaylistManager.ACTION_LOAD, null, context, Radio114333_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    // Load in background
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for a stale, missing, failed or cancelled load; the status it sets tells
        // onHandleIntent which case occurred.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load
                // and not from when reading finished.
                long loadTimeMillis = System.currentTimeMillis();

                // Load the playlist
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = loadTimeMillis - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms older than
                    // loadTimeMillis, age exceeds the limit and the result is STALE; a timestamp
                    // later than loadTimeMillis gives a negative age and is also stale. A max age
                    // of 0 skips both checks.
                    if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(!loader.isCancelled()) {
                    // A cancelled loader sets no status here; onHandleIntent then reports
                    // CANCELLED_LOADING.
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



    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    // Preference methods

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than the field, so other components can
        // query it without a reference to the service instance.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Static variable that keeps the last loaded or expanded playlist
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        Radio114333_PlaylistManager.loadedPlaylist = playlist;
    }


    // Private helpers

    // savePlaylist is called from both the EXPAND & SAVE actions in onHandleIntent
    // on EXPAND it is called (optionally) after the the playlist has been expanded,
    // on SAVE it is called to actually save the playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) return;
            try {
                loader.save(this, filename);
                // The status becomes SAVED before the broadcast, so listeners that query it see
                // the final state.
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

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // A missing key leaves UNKNOWN; otherwise the stored name is turned back into the enum
        // constant.
        SharedPreferences prefs = context.getSharedPreferences(Radio114333_PlaylistManager.SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(Radio114333_PlaylistManager.SHARED_PREF_STATUS)) {
            String statusName = prefs.getString(Radio114333_PlaylistManager.SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting, and commit writes synchronously, so the new
        // status is stored before the caller sends its broadcast.
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }


    /**
     * Notify listeners that the playlist was successfully saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio114333_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // pass file name
        intent.putExtra(Radio114333_PlaylistManager.EXTRA_PARAM_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify listeners that there was an error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio114333_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // always pass status
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());

        // optionally pass file name
        if(filename != null) intent.putExtra(EXTRA_PARAM_FILENAME, filename);

        // optionally pass playlist id
        if(playlistId != null) intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    // Service life cycle
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, before any intent is handled, because every broadcast path uses
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running loader is marked cancelled by
        // setting its state directly, and the expander is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // LOAD

                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns, because a CANCEL arriving on the main thread may
                // have marked the loader cancelled while it ran.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Notify listeners whether the playlist was loaded
                if(playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Radio114333_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // pass status & file name
                    notLoadedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else if(playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Radio114333_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // save link in static variable
                    Radio114333_PlaylistManager.loadedPlaylist = playlist;

                    // pass file name & playlist id
                    loadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {  // EXPAND

                setStatus(PlaylistStatus.EXPANDING);

                // Without a playlist left by an earlier LOAD or EXPAND, there is nothing to
                // expand.
                Playlist srcPlaylist = loadedPlaylist;
                if(srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = srcPlaylist.id;

                // A missing id defaults to 0, which is not a valid resource id, so callers must
                // supply all four for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // A null filename still gives true here when the flag is set; savePlaylist then
                // rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    // skip expanding if the service has already been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                } else if(srcPlaylist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The new playlist keeps the source id and title, and the following lines
                        // copy its other properties across.
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // copy the properties from the src to the dest
                            expander.description = srcPlaylist.description;
                            expander.imageUrl = srcPlaylist.imageUrl;
                            expander.author = srcPlaylist.author;
                            expander.link = srcPlaylist.link;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A CANCEL handled on the main thread can cancel the expander while expand runs;
                // this check stops any expanded broadcast from being sent afterwards.
                if (expander != null && expander.isCancelled()) {
                    // skip notifying if the expansion has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Order of steps: EXPANDED is stored, AudioService is told, loadedPlaylist is
                    // replaced, listeners are notified, and an optional save then moves the status
                    // to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // let AudioService know the playlist was expanded
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify BROADCAST_PLAYLIST_EXPANDED listeners that the playlist was expanded
                    if(playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Radio114333_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // save link in static variable
                        Radio114333_PlaylistManager.loadedPlaylist = playlist;

                        // pass playlist id
                        expandedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {    // SAVE

                // savePlaylist sets SAVING again itself when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                savePlaylist(loadedPlaylist, filename);
                
            } else if(ACTION_CANCEL.equals(action)) {   // CANCEL - occurs in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this can cancel
        // work the worker thread is still doing. The CANCEL intent is still passed to super,
        // reaching onHandleIntent, where its branch does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // ACTION_CANCEL is handled here rather than in onHandleIntent
            // so that it takes effect while a LOAD or EXPAND is still running.
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf with no id asks the service to stop regardless of what else is queued,
            // which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) on an IntentService worker thread, one queued intent at a time, and reports each outcome
 * as a local broadcast. The shared state is the static current playlist plus a status value that
 * is kept in a field and also written to SharedPreferences, so static helpers can read it without
 * a service instance. Load and expand replace the current playlist only when they succeed and are
 * not cancelled, and expand can be followed by a save of the result. A cancel intent is handled on
 * the calling thread, where it marks the active loader and expander as cancelled and stops the
 * service.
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
 * Each action records a PlaylistStatus before and after its work, and every error broadcast
 * carries the status that was most recently set.
 */
public class Radio114410_PlaylistManager extends IntentService {
    /**
     * Intent API
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use a different prefix from the action and broadcast names, so senders and
     * receivers must build keys from these constants rather than from ACTION_PREFIX.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PREFIX = "com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    /**
     * SharedPreferences file holding the single STATUS entry, which lets isLoading, isSaving and
     * isExpanding answer from any ContextWrapper.
     */
    private static final String PREFS_FILE = "com.mivorio.dev516441.app488490.Radio114410.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so that the playlist outlives a stopped service instance; EXPAND and SAVE both
     * operate on it, and a load or expand replaces it only on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent runs on the worker thread while onStartCommand and onDestroy
     * run on the main thread and cancel through these fields.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a cancel intent and never cleared, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Build a load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent with a null data URI, so it can only be delivered to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114410_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 never treats the saved playlist as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Radio114410_PlaylistManager() {
        super("Radio114410_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Swaps the static playlist directly, with no status update and no broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        // The field is assigned first because broadcastError reads it, and the preference is
        // written so that the static status checks see the same value.
        storeStatus(PREFS_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // with an error broadcast that carries the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // playlist needs saving
            updateStatus(PlaylistStatus.SAVING);

            // Stored in the field while status is SAVING, which stops onDestroy from marking it
            // cancelled during a write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader)
                return;

            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                // nothing to do, will be broadcast as error below
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Load a playlist from disk
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Assigned to the field before load starts, so a cancel arriving on the main thread can
        // mark this loader while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // The time is taken before loading, so age is measured from the moment the load
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader leaves status at LOADING here; onHandleIntent then sees the
                // cancellation and records CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Only a positive max age can make a playlist stale. For example, with
                    // maxAgeMillis 1000 and a timestamp 1500 ms before now, age is 1500 and the
                    // result is STALE. A timestamp later than now gives a negative age, which also
                    // counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.getPlaylist(this);

                    // set update status
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it is notified even when the load's broadcast is later replaced by a cancel
                    // error.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, because FileNotFoundException is its
                // subclass and Java rejects an unreachable later catch.
                updateStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Broadcast that the specified playlist has been successfully saved.
     *
     * @param filename    The name to save as.
     */
    private void broadcastPlaylistSaved(String filename) {
        // send out a broadcast that the playlist was saved
        Intent msg = new Intent();
        msg.setAction(BROADCAST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Broadcast an error
     */
    private void broadcastError(String filename, String playlistId) {
        // send out an error broadcast with the current status
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from this status name, so callers set the status before
        // calling.
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msg);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREFS_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Is the specified playlist loading (or expanding)?
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading and also as saving, so an expand reports true from both
        // checks.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the specified playlist saving (or expanding)?
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the specified playlist expanding?
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted, but an open expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                // cancel the load operation if there is a resource open and we are not saving
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            // cancel the expand operation if there is a resource open
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so an empty filename
                // moves straight from LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86,400,000 ms (24 hours); createLoadIntent always
                // puts 0, so this default applies only to intents built elsewhere.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // broadcast the result unless the work was cancelled
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    // A null playlist here means loadPlaylist stopped early, and the status it
                    // left tells receivers why.
                    if (playlist != null) {
                        if (null != playlist) {
                            // send out a broadcast that the playlist is ready
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sendBroadcast, so receivers
                            // calling getCurrentPlaylist get the loaded one.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        // unable to load the playlist for some reason, so send back the status that was stored
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        msg.putExtra(EXTRA_STATUS, status.name());
                        // The filename is sent back so receivers can tell which load request
                        // failed.
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    // cancelled!
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The error broadcast carries CANCELLED_LOADING, because the status was
                    // updated just before.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                // A local snapshot of the static field, so a setCurrentPlaylist call from another
                // thread cannot swap the source playlist during expansion.
                final Playlist currentPlaylist = Radio114410_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so that the error broadcasts below can name the playlist even
                // when expansion produced nothing.
                String playlistId = currentPlaylist.id;
                // Any missing resource id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four ids.
                int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // do we need to save after? Only if the filename has been specified, and the intent
                // says so too
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    saveAfterExpanding = true;

                // A cancel that arrived before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (null != currentPlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its other metadata, so the result keeps them
                            // alongside the expanded tracks.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (null != playlistExpander) {
                                String[] urls = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.link = currentPlaylist.link;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                // The four arrays are passed positionally as urls, titles,
                                // descriptions and track types.
                                playlist = playlistExpander.expand(urls, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation during expand or build wins over any playlist that was built.
                if (null != playlistExpander && playlistExpander.isCancelled()) {
                    // the expanding was aborted
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Only the playlist id is sent, because an expand request has no filename to
                    // report.
                    broadcastError(null, playlistId);
                } else {
                    if (null != playlist) {
                        // EXPANDED is recorded and AudioService is notified before listeners get
                        // the broadcast.
                        updateStatus(PlaylistStatus.EXPANDED);

                        // tell the audio service that the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        if (null != playlist) {
                            // send out a broadcast that the playlist is ready
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers of BROADCAST_EXPANDED read the
                            // expanded playlist through getCurrentPlaylist.
                            Radio114410_PlaylistManager.currentPlaylist = playlist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }

                        // Runs after the expanded broadcast, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (saveAfterExpanding) {
                            // now save the playlist while we've got it
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // A null result without cancellation covers the cases where getResources
                        // returned null or build returned nothing.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel the work
                cancelled = true;
                // The loader's state is set directly, while the expander is stopped through its
                // own cancel method.
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    // always cancel the expand operation
                    playlistExpander.cancel();

                // stop the service right away
                stopSelf();
            }
        }

        // Every intent, including cancel, is still passed to the superclass, which queues it for
        // onHandleIntent; that method has no branch for ACTION_CANCEL, so nothing more happens
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents. Every step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can read it from
 * any ContextWrapper. A loaded or expanded playlist goes into a static field, and EXPAND and SAVE
 * act on whatever a prior LOAD, EXPAND or setCurrentPlaylist left there. Results and failures go
 * out as local broadcasts. CANCEL is caught in onStartCommand on the main thread, which sets a
 * flag and cancels the live loader or expander while the worker is still busy.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling Loading Playlists.
 *
 */
public class Radio114404_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every result and error broadcast goes through it, so receivers must
     * register with the same LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name, so callers set status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND intents handled by
     * this same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio114404_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Radio114404_PlaylistManager");
    }

    /**
     * this gets called when we launch an intent to Load the playlist
     * @return {@link Playlist}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for a stale, missing, failed or cancelled load. Status says which, except
        // that a cancel without an exception leaves the caller's LOADING in place.
        Playlist playlist = null;

        // create the playlist loader to do the loading
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began rather
                // than when it finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The loader's timestamp is compared with now; a timestamp later than now
                    // gives a negative age, which the check below treats as stale.
                    final long age = now - loader.timestamp;
                    // if it's older than the max age, don't use it
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The returned prefix begins the action and broadcast names used here; the extra keys use a
     * shorter form without the Radio114404 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.";
    }

    /**
     * this gets called when we launch an intent to Save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false for a null playlist, a null or empty filename, or an IOException; all three
        // end in ERROR_SAVING plus an error broadcast carrying the filename.
        boolean success = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Setting SAVING before replacing loader keeps onDestroy from marking this loader
            // cancelled mid-save.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a CANCEL arriving now marks this save loader
            // cancelled instead of any earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    // Sent only after SAVED is stored, so a receiver that calls isSaving sees the
                    // finished state.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // ====================================================================================
    // =============== Broadcast status etc
    // ====================================================================================

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    // ====================================================================================
    // =============== Status
    // ====================================================================================

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
        // with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the persisted value, so the answer reflects the last setStatus even when the service
     * is not running; UNKNOWN when nothing has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev516441.app488490.Radio114404.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // saveStatus only ever writes status.name().
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev516441.app488490.Radio114404.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field and the stored value in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Filename and playlistId are each added only when non-null, so receivers must allow either
     * extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The explicit 0 turns off the staleness check; a LOAD intent built elsewhere without this
     * extra gets the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.action.LOAD", null,
                context, Radio114404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);

        // 0 means no maximum age
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is running or pending is marked cancelled, and never while a save is
        // in progress.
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
        // IntentService calls this on its worker thread, one queued intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even an empty filename
                // briefly reports loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // if it was cancelled / or we in the process of cancelling, then don't bother broadcasting,
                    // and just set status to cancelled and bail
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // else, all is well, so broadcast appropriately
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored for later EXPAND and SAVE intents, which read currentPlaylist
                            // rather than taking a playlist in the intent.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // resource ids
                    final int filesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // save file
                    final String saveFile = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
                    // save after expanding?
                    final boolean saveAfterExpanding = !"".equals(saveFile)
                            && intent.getBooleanExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // The cancel flag is checked before any resources are read, and the handler
                    // returns without touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // load the data we need
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and title here; the other metadata is copied
                            // onto it field by field before expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // load resources
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // create data for expander
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                // expand
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // check again, because it might have been cancelled while we were busy expanding
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // all's good, so broadcast
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // saveAfterExpanding is also true for a null FILENAME, since only the empty
                        // string is excluded; savePlaylist then reports ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Runs after EXPANDED is broadcast, so status moves on to SAVED or
                            // ERROR_SAVING and sends its own broadcast.
                            savePlaylist(expandedPlaylist, saveFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist means no LOAD, EXPAND or setCurrentPlaylist has stored
                    // one yet; the error broadcast then has neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.action.SAVE".equals(action)) {
                // Set again inside savePlaylist when the input is valid; an invalid input goes
                // straight to ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy; the intent is still queued and onHandleIntent ignores it.
        if ((intent != null) && "com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation of any
            // live loader or expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

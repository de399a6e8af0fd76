/*
 * Loads, expands and saves a playlist on an IntentService worker thread, reports each outcome as a
 * local broadcast, and writes the latest status to shared preferences. A load reads a file through
 * Playlist.PlaylistLoader, keeps it only if it is recent enough, and stores it in the static
 * currentPlaylist. An expand builds a new playlist from that one plus four string-array resources
 * through Playlist.PlaylistExpander, replaces currentPlaylist and may then save it. A save writes
 * currentPlaylist to a file. A cancel intent is handled on the main thread, where it sets flags
 * and cancels the loader or expander so the busy worker thread abandons its result.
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

/** A service to load/save/expand playlists using Playlist and PlaylistLoader/PlaylistExpander */
public class Radio114312_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name shares this prefix, which getActionPrefix exposes to other
     * components.
     */
    static final String packagePrefix = "com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.";
    private static final String actionLoad = packagePrefix + "action.LOAD";
    private static final String actionExpand = packagePrefix + "action.EXPAND";
    private static final String actionSave = packagePrefix + "action.SAVE";
    private static final String actionCancel = packagePrefix + "action.CANCEL"; // Cancel any processing
    static final String loadedPlaylistBroadcast = packagePrefix + "broadcast.PLAYLIST_LOADED";
    static final String notLoadedPlaylistBroadcast = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String expandedPlaylistBroadcast = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
    static final String savedPlaylistBroadcast = packagePrefix + "broadcast.PLAYLIST_SAVED";
    static final String errorBroadcast = packagePrefix + "broadcast.ERROR";

    /** If not specified, only allow 24h old information before considering stale */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

    // Extras
    private static final String extraPrefix = "com.mivorio.dev516441.app488490.PlaylistManager.";
    /**
     * Extra keys use their own prefix, distinct from the action prefix, so a key is only
     * recognised by the exact constant.
     */
    private static final String extraFilename = extraPrefix + "extra.FILENAME";
    private static final String extraMaxPlaylistAgeMillisecs = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID";
    private static final String extraFilesResId = extraPrefix + "extra.FILES_RES_ID";
    private static final String extraTitlesResId = extraPrefix + "extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String extraStatus = extraPrefix + "extra.STATUS";

    // SharedPreferences
    private static final String SHARED_PREFERENCES = packagePrefix.substring(0, packagePrefix.length() - 1); // Don't include .
    /**
     * The key under which setStatus stores the current status name and readStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives any one service instance and is shared with the
     * package-level accessors and later intents.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Reused for both loading and saving, so onDestroy consults the status to tell which job it is
     * doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A max age of 0 disables the freshness check in loadPlaylist, which accepts any age when the
     * limit is zero or less, overriding the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(actionLoad, null, context, Radio114312_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxPlaylistAgeMillisecs, 0L);
        return intent;
    }

    /**
     * The name labels the IntentService worker thread; the UNKNOWN status here lives only in
     * memory until the first setStatus persists a value.
     */
    public Radio114312_PlaylistManager()
    {
        super("Radio114312_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader used for saving is left alone so a write in progress is not interrupted; only a
        // pending or running load is marked cancelled.
        boolean saving = status == PlaylistStatus.SAVING;
        if (! saving && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while onHandleIntent is still busy with earlier work.
        if (intent != null)
        {
            String action = intent.getAction();
            if (actionCancel.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued here, but onHandleIntent matches no branch for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (actionLoad.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extraFilename);
                // Without the extra the 24-hour default applies; createLoadIntent always sends 0,
                // which means no age limit.
                long maxPlaylistAgeMillisecs = intent.getLongExtra(extraMaxPlaylistAgeMillisecs, DEFAULT_MAX_PLAYLIST_AGE);
                // An absent or empty filename fails at once with ERROR_LOADING; the error
                // broadcast then carries no filename extra when it was null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Even a successfully loaded playlist is discarded if a cancel arrived during
                    // the load, whether seen through the flag or through the loader or expander
                    // state.
                    if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled()))
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(loadedPlaylistBroadcast);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only when a fresh playlist was loaded
                                // and no cancel intervened.
                                currentPlaylist = loadedPlaylist;
                                localIntent.putExtra(extraFilename, filename);
                                localIntent.putExtra(extraPlaylistId, loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                            return;
                        }
                        // Reached with no playlist: loadPlaylist has already set STALE, NOT_FOUND
                        // or ERROR_LOADING, and that status name goes out so receivers can tell
                        // the cases apart.
                        Intent localIntent = new Intent();
                        localIntent.setAction(notLoadedPlaylistBroadcast);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(extraStatus, status.name());
                        localIntent.putExtra(extraFilename, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); // Broadcast error before playlistId known
                }
            }
            else if (actionExpand.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist a previous load or setCurrentPlaylist left
                // behind.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    String filename = intent.getStringExtra(extraFilename);
                    // Saving after expansion needs the flag set and a filename that is not empty;
                    // a null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        // Expand it
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is stored in the field so a cancel from the main thread
                            // can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The source playlist's metadata is copied onto the expander so
                                // the built playlist keeps it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                Playlist.PlaylistExpander playlistBuilder = expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = playlistBuilder.build();
                            }
                        }
                    }
                    // Checked after expansion because a cancel can arrive mid-expand; the partial
                    // result is then dropped without touching currentPlaylist.
                    if ((expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(expandedPlaylistBroadcast);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        if (savePlaylistAfterExpanding)
                        {
                            // savePlaylist sets SAVED or ERROR_SAVING and sends its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                            // Will broadcast about saving
                        }

                        return;
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when there was no current playlist, so the error carries no
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (actionSave.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(extraFilename);
                // The playlist and filename are checked inside savePlaylist, which reports
                // ERROR_SAVING if either is missing.
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Writes the playlist to the named file through a loader wrapping it, then reports SAVED with
     * the filename or ERROR_SAVING without one.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field means onDestroy sees this loader while the status is SAVING and
            // does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioe)
            {
                // An IOException falls through to the shared ERROR_SAVING path below.
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); // Broadcast error before playlistId known
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(savedPlaylistBroadcast);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(extraFilename, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Every error broadcast carries the current status name, so one action serves load, expand and
     * save failures; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(errorBroadcast);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(extraStatus, status.name());
        if (filename != null)
            localIntent.putExtra(extraFilename, filename);

        if (playlistId != null)
            localIntent.putExtra(extraPlaylistId, playlistId);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns a playlist only when it is fresh; otherwise null with status STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null unless the load succeeds and passes the age test.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is read before loading, so age is measured from when the load began.
                // Example: a timestamp one hour earlier gives an age of 3,600,000 ms, within the
                // 86,400,000 ms default, so the playlist is FRESH.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long playlistAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale whenever
                    // a positive limit is in force.
                    if (maxAgeMillisecs <= 0 || ((playlistAge > -1) && playlistAge <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file is reported as NOT_FOUND rather than as a general loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the in-memory status, used in broadcasts, in step with the persisted one that the
     * static helpers read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    /** Save a status to this service's shared preferences */
    private void persistStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a status read right after a
                // broadcast already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These accessors let other components read or replace the shared playlist without going
     * through an intent.
     */
    public static String getActionPrefix() { return packagePrefix; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /** True while a playlist is being loaded or expanded */
    static boolean isLoading(ContextWrapper context)
    {
        // Reads the persisted status, so the answer reflects the last setStatus even when no
        // service instance is running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // True only while the persisted status is EXPANDING.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        // Treats both SAVING and EXPANDING as a yes.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
}

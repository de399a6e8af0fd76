/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests take effect at once on the main thread in onStartCommand. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read progress from any Context without a service
 * instance. A load stores its result in the static currentPlaylist. A later expand uses that
 * playlist as its source and replaces it with the expanded one, and a save writes it to a file.
 * Outcomes go out as LocalBroadcastManager intents carrying the filename, playlist id or status
 * name.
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

/**
 * Background service that loads, expands and saves the playlist and reports
 * the outcome through local broadcasts.
 */
public class Radio114380_PlaylistManager extends IntentService
{
    /**
     * Each action string starts with the value of getActionPrefix, and the action is matched with
     * equals in onStartCommand and onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist, with EXTRA_STATUS giving the reason.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the status name, plus the filename and playlist id only when they are non-null.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the Radio114380 segment, so unlike the action and broadcast names they do
     * not start with getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_RESOURCE_FILES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_RESOURCE_TITLES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_RESOURCE_DESCRIPTIONS_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_RESOURCE_TRACK_TYPES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus persists the status name under this key, and readStatus reads it back.
     */
    private static String getStatusPrefsKey()
    {
        return "STATUS";
    }

    private static String getPrefsName()
    {
        return "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager";
    }

    /**
     * Common leading part of every ACTION_ and BROADCAST_ string declared here.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.";
    }

    /**
     * Assigned in onCreate and used by every broadcast this class sends.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the NOT_LOADED broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand; the worker checks it during LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance and stays reachable through getCurrentPlaylist
     * and setCurrentPlaylist; holds the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    public Radio114380_PlaylistManager()
    {
        super("Radio114380_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check, so a playlist loaded through this intent is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114380_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while the
     * worker is still inside onHandleIntent with an earlier intent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // The flag is set first so the worker sees the cancellation even when no loader or
                // expander exists yet.
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // A CANCEL is still handed to super and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status rather than the field, so no service instance is needed; an
     * expand also counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving because an expand can end with savePlaylist.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Null preferences or a missing key leave the result as UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(getStatusPrefsKey())))
        {
            status = PlaylistStatus.valueOf(prefs.getString(getStatusPrefsKey(), PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns a playlist only when it becomes FRESH; otherwise returns null with status NOT_FOUND,
     * STALE or ERROR_LOADING, or with the status unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL or onDestroy can reach this load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled open returns null and leaves the status as it was, usually LOADING; a
                // failed open returns null with ERROR_LOADING.
                if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed()))
                {
                    // Loading was stopped, nothing to read
                    if (playlistLoader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long age = now - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit and the status is STALE. A timestamp later
                    // than now gives a negative age, which is also rejected.
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
                    {
                        // Reject stale playlists
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is fetched only after the age check, and FRESH is set
                        // before AudioService is told.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Have AudioService process the playlist...
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // Must come before the IOException handler, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader wrapping the playlist. Success gives SAVED and a saved
     * broadcast. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so that onDestroy, which skips cancelling while the status is
            // SAVING, sees the save in progress.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return keeps the success path out of the error tail below.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        // Reached both for rejected arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status comes from the field, so each caller sets it first; a null filename or id is left
     * out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // A loader still pending or running is marked cancelled, except while saving, so a file
        // write is not abandoned.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued before an
     * EXPAND has set currentPlaylist by the time the EXPAND runs.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 60 * 60 * 24 * 1000 = 86,400,000 ms applies only when the extra is absent;
                // createLoadIntent always sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000); // Default to 1 day
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation from the flag, the loader or the expander takes priority over
                    // the result, even when a playlist was loaded.
                    if ((cancelled == true) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the
                            // open was cancelled.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND needs currentPlaylist, set by an earlier LOAD or by setCurrentPlaylist;
                // without it the result is ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int fileResId = intent.getIntExtra(EXTRA_RESOURCE_FILES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_RESOURCE_TITLES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_RESOURCE_DESCRIPTIONS_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_RESOURCE_TRACK_TYPES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the "" test and sets the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING; an empty filename turns
                    // saving off.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A cancel that arrived before this point stops the expand before any expander
                    // is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so a CANCEL in
                            // onStartCommand can call cancel on it mid-expand.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null)
                            {
                                // The four arrays go to expand in this order, and the source
                                // playlist's link, description, author and image carry over to the
                                // expander.
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.link = sourcePlaylist.link;
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // EXPANDED is set before AudioService is told and before the
                            // broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Have AudioService process the playlist...
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing currentPlaylist means a later SAVE writes the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            if (saveAfterExpanding)
                            {
                                // The status then moves from EXPANDED to SAVING and then SAVED or
                                // ERROR_SAVING, so the final persisted status reflects the save.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null currentPlaylist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Updates the field and the preferences together: the field feeds the broadcasts, the
     * preferences feed the static readers.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(getStatusPrefsKey(), newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Gives other code the shared playlist that EXPAND and SAVE use as their source.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

}

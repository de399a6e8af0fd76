/*
 * Loads, expands and saves playlists on a background worker thread, one request per action intent,
 * and reports each outcome through in-process local broadcasts. Each step records a status both in
 * a volatile field and in private shared preferences, so the static query helpers can check
 * progress from any ContextWrapper without a running instance. A loaded or expanded playlist goes
 * into the static currentPlaylist, which expand and save then read, so those two need an earlier
 * load, expand or setCurrentPlaylist call. Cancel intents are acted on in onStartCommand on the
 * main thread while a load or expand may still be running.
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
 * As an IntentService it handles queued intents one at a time, in arrival order, on a single
 * worker thread, so a load, expand and save sent together run in that sequence.
 */
public class Radio114373_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, so senders and receivers must use these
     * constants rather than rebuilt strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Name of the shared-preferences file that holds the status; persistStatus and readStatus must
     * both use it or the static queries would read a different file.
     */
    private static final String PLAYLIST_PERSIST_NAME = "com.mivorio.dev516441.app488490.Radio114373.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * When a load intent lacks this extra, onHandleIntent falls back to 86400000 ms, which is 24
     * hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Assigned in onCreate, so it is set before any intent is handled; its broadcasts reach only
     * receivers in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and read by the worker after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives this service instance for as long as the process lives; a later
     * expand or save started in a new instance still finds it.
     */
    private static Playlist currentPlaylist;

    public Radio114373_PlaylistManager()
    {
        super("Radio114373_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the stored file however old it is; the caller
     * still has to start the service with this intent.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114373_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or flagged with an
     * error. A cancel leaves the status as the caller set it; an error flag sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so the age is measured from the start of the load.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Age is the load start time minus the stored timestamp, e.g. start 1000,
                    // timestamp 400 gives 600, which is stale under a max age of 500. A timestamp
                    // later than the start gives a negative age, which is stale unless the max age
                    // is zero or less.
                    long age = millis - loader.timestamp;
                    // A non-positive maximum age accepts the stored playlist regardless of its age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for cancellation and before currentPlaylist is set.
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
            catch (FileNotFoundException ex)
            {
                // This catch must stay above the IOException one, because FileNotFoundException is
                // a subclass and would otherwise be caught as a general read error.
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

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename or a null playlist ends in ERROR_SAVING and an error broadcast,
        // with no filename extra when the name is null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is
        // not cancelled.
        setStatus(PlaylistStatus.SAVING);
        // The same loader field is reused for saving, which is why onDestroy checks the status
        // before cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds EXTRA_STATUS in outgoing broadcasts and the preference feeds the static
     * queries, so both are updated together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PERSIST_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current field, so callers call setStatus before this; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it works from any component, even when the service is not
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored, for example before the first request;
     * otherwise the stored name is turned back into the enum.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PERSIST_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREF_STATUS))
            {
                String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy; the
        // intent then passes to super and is queued, where onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                // Setting the loader state makes loadPlaylist see isCancelled after load returns,
                // so it yields null.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Without a start id this asks the service to stop whatever other requests were
            // started.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Loads still pending or running are cancelled on destroy, but a save is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole load, including the
                // filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load, so a cancel replaces whatever status loadPlaylist set
                // and is reported as an error broadcast rather than as not loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers can call getCurrentPlaylist when the
                        // broadcast arrives.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Also reached for stale, missing or unreadable files, and EXTRA_STATUS tells
                    // which.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the whole expand works from one source, even if
                // setCurrentPlaylist is called during it.
                Playlist sourcePlaylist = currentPlaylist;
                final String playlistId = sourcePlaylist != null ? sourcePlaylist.id : null;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing resource id extra defaults to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test here, so with the flag set
                // savePlaylist runs and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander takes id and title from the source, copies its description,
                        // image, author and link, then builds a new playlist from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author = sourcePlaylist.author;
                            expander.link = sourcePlaylist.link;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand discards any result and reports
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // As with load, AudioService is told before the expanded broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Runs on the same worker thread right after expanding, so the status moves
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, with a second
                    // broadcast.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds, so an earlier load, expand or
                // setCurrentPlaylist is needed; with none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}

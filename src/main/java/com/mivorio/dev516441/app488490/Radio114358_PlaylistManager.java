/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file through Playlist.PlaylistLoader and keeps it as the process-wide loaded playlist.
 * EXPAND builds a larger playlist from string-array resources with Playlist.PlaylistExpander and
 * replaces the loaded one, and SAVE writes the loaded playlist back to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so activities can poll
 * progress through the static helpers without binding to the service. Results go out as in-process
 * broadcasts carrying the file name, playlist id or status name, while CANCEL is acted on in
 * onStartCommand on the main thread.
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

public class Radio114358_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile so the main
     * thread sees the latest value. Starts as UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set true by a CANCEL intent in onStartCommand on the main thread, and read by the worker
     * after loading and after reading the expand parameters.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast goes through it, so broadcasts stay inside this app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader for the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest EXPAND. The LOAD path's cancel check also consults it, so a
     * cancelled expander still held here makes a later load count as cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service run and is shared with callers through
     * getLoadedPlaylist. LOAD and EXPAND replace it, and SAVE reads it.
     */
    private static Playlist loadedPlaylist;

    public Radio114358_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio114358_PlaylistManager");
    }

    // Create an intent to with action: Load playlist file
    static Intent createLoadIntent(Context context, String fileName)
    {
        // The action string must match the LOAD branch in onHandleIntent exactly; passing the
        // context and class makes the intent explicit to this service.
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.action.LOAD", null, context, Radio114358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted; without this extra, onHandleIntent would fall back to its own default.
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file's
     * timestamp passes the age check. Every other path returns null and leaves a status explaining
     * why, which onHandleIntent forwards in its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                boolean loadPlaylist = true;
                // The clock is read before the load, so the age is measured against the moment the
                // request started rather than after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed())
                    loadPlaylist = false;       // Cancelled or failed
                // A failure also stores ERROR_LOADING, while a cancel leaves the status at LOADING
                // for onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if (loadPlaylist)
                {
                    // Example: now 10,000 and loader.timestamp 4,000 give fileAge 6,000, so maxAge
                    // 5,000 marks the file STALE and maxAge 0 accepts it. A negative age, from a
                    // timestamp later than now, is STALE whenever maxAge is positive.
                    long fileAge = now - loader.timestamp;
                    // If file too old, don't load
                    if ( (maxAgeMillisec <= 0)
                      || ((fileAge >= 0) && (fileAge <= maxAgeMillisec)))
                    {
                        // The audio service is told before onHandleIntent publishes the same
                        // playlist through loadedPlaylist and its broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the player service know of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other code install a playlist that a later EXPAND or SAVE intent will then work on.
     */
    static void setLoadedPlaylist(Playlist p)
    {
        loadedPlaylist = p;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Matches the start of the action and broadcast names used here; the extra keys use a
     * different prefix without the Radio114358 segment.
     */
    public static String getPackagePrefix()
    {
        return "com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.";
    }

    /**
     * Keeps the field and the preference in step. broadcastError reads the field, so setStatus
     * must run before it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Save to preferences too (so we can read from outside of service)
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(String key, PlaylistStatus status)
    {
        // Same preference file name as readStatus uses; if the two differ, readers only ever see
        // UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                // The enum's name() is stored so readStatus can turn it back with valueOf;
                // renaming a constant would make older stored values fail to parse.
                ed.putString(key, status.name());
                // commit writes synchronously, so a reader polling right after setStatus sees the
                // new value.
                ed.commit();
            }
        }
    }

    /**
     * Read current playlist processing status from preferences.
     * @param currentContext
     *          The current activity context.
     * @return The current status, else UNKNOWN if no status written yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper currentContext)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = currentContext.getSharedPreferences("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager", Context.MODE_PRIVATE);
        // contains is checked first so an empty preference file yields UNKNOWN; valueOf throws
        // IllegalArgumentException for any stored string that is not a constant name.
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // Convert the preference to an enum
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The value comes from preferences, so it reflects the last status written, even by an earlier
     * run of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper currentContext)
    {
        PlaylistStatus status = readStatus(currentContext);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper currentContext)
    {
        return (readStatus(currentContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING are grouped because an EXPAND with the save flag goes straight from
     * expanding into saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper currentContext)
    {
        PlaylistStatus status = readStatus(currentContext);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // Save the playlist to the given file
    private void savePlaylist(Playlist p, String fileName)
    {
        // A null playlist, a null file name or an empty file name skips the write and reports
        // ERROR_SAVING with the file name, which may be null.
        if ((p != null) && (fileName != null) && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to be written and stored in the shared
            // field, so a cancel arriving now reaches this loader.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only after SAVED is stored, so listeners
                    // reading the status see SAVED.
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
        else
        {
            // Oops - can't save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast method can rely on this
        // being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on IntentService's worker thread one intent after another, so two queued actions never
     * run at the same time; onStartCommand and onDestroy reach loader and expander from the main
     * thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the file name is checked, so even a bad request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
                // The fallback applies only when the intent has no max-age extra; createLoadIntent
                // always sets 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name goes to the error branch below without touching the
                // loader.
                if ((filename != null) && !"".equals(filename))
                {
                    // Do the load
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Check cancel after load as may be cancelled while loading
                    if (!cancelled
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled()))
                    {
                        // loadedPlaylist is replaced only on success; a failed load keeps whatever
                        // playlist was there before.
                        if (p != null)
                        {
                            // Successful load
                            if (p != null)
                            {
                                // Let anyone listening know what we loaded
                                Intent playlistIntent = new Intent();
                                // Listeners get the file name and playlist id, not the playlist
                                // itself; they read it through getLoadedPlaylist, which is updated
                                // just below before the broadcast goes out.
                                playlistIntent.setAction("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set as loaded playlist
                                loadedPlaylist = p;
                                // Any listener needs to know where we put it
                                playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
                                // and what we put there
                                playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", p.id);

                                // ---------------------------
                                // Send notification that FRESH playlist is loaded
                                // ---------------------------
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                        }
                        else
                        {
                            // Load failure - let anyone listening know
                            Intent playlistIntent = new Intent();
                            // Status here is what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            playlistIntent.setAction("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store current status in intent
                            playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
                            // Any listener needs to know which file failed
                            playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
                            // ---------------------------
                            // Send notification that playlist is not loaded
                            // ---------------------------
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    }
                    else
                    {
                        // Reached when the CANCEL flag, the loader or a held expander reports a
                        // cancel; the error broadcast carries CANCELLED_LOADING and the file name.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // No filename - error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.action.EXPAND".equals(action))
            {
                // The expand works on whatever loadedPlaylist holds when this intent runs, so a
                // LOAD queued before it supplies the playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;

                // Get the loaded playlist - either just loaded or
                // already there but not expanded yet.

                // Validate params
                Playlist p = loadedPlaylist;
                if (p != null)
                {
                    // Validated

                    String playlistId = p.id;

                    // fileId e.g. R.array.x
                    int filesId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
                    // titlesId e.g. R.array.x
                    int titlesId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
                    // descriptionsId e.g. R.array.x
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    // trackTypesId e.g. R.array.x
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Need to save expanded playlist?
                    String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");

                    boolean saveAfterExpanding = false;
                    // A null file name passes this empty check, so the save flag is still read;
                    // savePlaylist then refuses the null name and reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Check cancel while reading params
                    if (cancelled)
                    {
                        // This cancel exits before any resources are read, leaving loadedPlaylist
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null)
                    {
                        // Do the expand
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Create the expander
                            expander = new Playlist.PlaylistExpander(p.id, p.title);

                            if (expander != null)
                            {
                                // Prepare data to store in the expander
                                String[] files = resources.getStringArray(filesId);
                                // Each of these ids must name a string-array resource;
                                // getStringArray throws Resources.NotFoundException for an id such
                                // as the 0 default used when an extra is missing.
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Store data in the expander
                                expander.author = p.author;
                                // The expander was created with only the id and title, so the
                                // remaining metadata is copied from the loaded playlist here.
                                expander.link = p.link;
                                expander.imageUrl = p.imageUrl;
                                expander.description = p.description;

                                // Expand the playlist and get the expanded playlist
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if cancelled
                    if ((expander != null)
                            && expander.isCancelled())
                    {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The expander's cancel flag is checked before the result, so a cancel
                        // during expansion wins even if a playlist was built.
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        // Expanded now
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the service know the playlist was expanded
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null)
                        {
                            // Let anyone listening know what we expanded
                            Intent playlistIntent = new Intent();
                            // loadedPlaylist becomes the expanded playlist before the broadcast, so a
                            // following SAVE or EXPAND uses it. The audio service was told with
                            // the expanded playlist.
                            playlistIntent.setAction("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set expanded list as loaded playlist
                            loadedPlaylist = expanded;
                            // and what we put there
                            playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            // Send broadcast
                            broadcastManager.sendBroadcast(playlistIntent);
                        }

                        // Must we now save?
                        if (saveAfterExpanding)
                        {
                            // Yes
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        // Problem
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when no expander ran or expand returned null; the broadcast
                        // carries the original playlist id.
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no loaded playlist, the error broadcast carries neither a file name nor
                    // an id.
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is stored here and again inside savePlaylist. The save uses
                // loadedPlaylist as it stands after any earlier LOAD or EXPAND in the queue.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if ("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.action.CANCEL".equals(action))
            {
                // Do nothing here - handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier intent.
        if ((intent != null) && "com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Cancelling
            cancelled = true;
            // If running, stop any loading
            if (loader != null)
            {
                // The loader is cancelled by writing its state directly, which the worker later
                // sees through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // If running, stop any expanding
            if (expander != null)
            {
                expander.cancel();
            }
            // Stop the service
            stopSelf();
        }

        // The CANCEL intent is still handed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // If running, stop any loading
        if (status != PlaylistStatus.SAVING)
        {
            // While the status is SAVING the loader is left untouched, so a save in progress is
            // not marked cancelled; otherwise only a pending or running loader is changed.
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // If running, stop any expanding
        if (expander != null)
        {
            // Only a pending or running expander is cancelled; one that has finished keeps its
            // state.
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        // Do the rest
        super.onDestroy();
    }

    /**
     * Tells listeners the write succeeded and which file it went to.
     */
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent bIntent = new Intent();
        bIntent.setAction("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * The status name is always included, so a listener can tell which step failed. The file name
     * and playlist id are added only when known, so receivers must treat them as optional.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent bIntent = new Intent();
        bIntent.setAction("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers store the failing status before calling here.
        bIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            bIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            bIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
            broadcastManager.sendBroadcast(bIntent);
    }
}

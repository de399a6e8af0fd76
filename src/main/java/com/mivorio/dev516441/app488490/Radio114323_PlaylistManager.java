/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static isLoading,
 * isSaving and isExpanding checks can read progress without a service instance. Results go out as
 * local broadcasts whose action is getActionPrefix() plus "broadcast." plus the event name. A
 * loaded or expanded playlist is kept in a static cache that expand and save later read, so expand
 * and save need a successful load first. Cancelling works by setting flags on the loader and
 * expander, which the worker thread checks after each long step.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous manager requests in
 * a service on a separate handler thread.
 */
public class Radio114323_PlaylistManager extends IntentService {
    /**
     * Notifies listeners that the playlist has been loaded.
     * Extras:
     *  - com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME
     *  - com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID
     */
    private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    /**
     * Notifies listeners that loading the playlist has failed.
     * No PlaylistId is included in the intent as it isn't known.
     * The status is included as an Extra indicating why it went wrong
     * Extras:
     *  - com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS
     *  - com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME
     */
    private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    /**
     * Notifies listeners that the playlist has been expanded.
     * Extras:
     *  - com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID
     */
    private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    /**
     * Notifies listeners that the playlist has been saved.
     * No PlaylistId is included in the intent.
     * Extras:
     *  - com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME
     */
    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    /**
     * Notifies listeners that loading, expanding or saving has failed
     * Extras:
     *  - com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME, null if expanding
     *  - com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID, null if loading or saving
     *  - com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS
     */
    private static final String ERROR = "ERROR";

    /**
     * If ERROR or PLAYLIST_NOT_LOADED is broadcast then this extra gives the current status
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
    /**
     * Extra argument naming the playlist file.
     * Not present in ERROR if expanding.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
    /**
     * Extra argument for ERROR, PLAYLIST_LOADED and PLAYLIST_EXPANDED to indicate which playlist is meant.
     * Not present in ERROR if loading or saving
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used internally to "cache" the loaded playlist
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Int extra for ACTION_EXPAND naming the string-array resource of new file entries; it is read
     * with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Int extra for ACTION_EXPAND naming the string-array resource of titles for the new entries.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Int extra for ACTION_EXPAND naming the string-array resource of descriptions for the new
     * entries.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Int extra for ACTION_EXPAND naming the string-array resource of track types for the new
     * entries.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra for ACTION_EXPAND; when true and the filename is not empty, the expanded
     * playlist is saved to EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long extra for ACTION_LOAD giving the oldest acceptable playlist age. When absent,
     * onHandleIntent uses 24 hours; a value of zero or less turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.action.CANCEL";
    /**
     * Name of the preferences file whose "STATUS" key holds the name of the current
     * PlaylistStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager";
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a cancel request. Nothing shown sets it back to false, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast read it for
     * EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio114323_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Radio114323_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service. A max age of 0 disables the age check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio114323_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Radio114323_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, failed, cancelled or the loader reports
     * an error. The status says which, except that a cancelled load leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Stored in the field rather than a local so that a cancel arriving on the main thread can
        // mark this loader as cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // set a base timestamp now so that we can determine if it's an old playlist
                long now = System.currentTimeMillis();

                // A missing file throws FileNotFoundException, which is caught before the general
                // IOException so it maps to NOT_FOUND rather than ERROR_LOADING.
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with the default maxAge of 86,400,000 ms and a timestamp two
                    // hours old, age is 7,200,000 and the playlist is fresh. A timestamp later
                    // than now gives a negative age, which counts as stale unless the age check is
                    // off.
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // caches it and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // stale playlist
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

    /**
     * Shared start of the action strings and of every broadcast action, so receivers can build
     * their filter actions from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.";
    }

    /**
     * The cache is static, so it outlives this service instance and is shared with any caller in
     * the same process.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist happens when nothing has been loaded yet; the error broadcast may then
        // carry no filename if the filename was null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a loader so saving uses the same class. onDestroy leaves this
            // loader alone while the status is SAVING, so a save is not cut off.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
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
    }

    /**
     * Sets the status to the given value
     * 
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first and then persisted; the persisted value is what the static is*
        // checks read.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // The action is the prefix plus "broadcast." plus the event, e.g.
        // "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.PLAYLIST_SAVED".
        intent.setAction(String.format("%sbroadcast.%s",
                Radio114323_PlaylistManager.getActionPrefix(),
                Radio114323_PlaylistManager.PLAYLIST_SAVED));
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        // Save status to preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stores the enum name so readStatus can turn it back with valueOf; commit()
                // writes synchronously, so a later readStatus sees the new value.
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes its status from the field, so callers call setStatus first. A null filename or
     * playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(String.format("%sbroadcast.%s",
            Radio114323_PlaylistManager.getActionPrefix(),
            Radio114323_PlaylistManager.ERROR));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the playlist is being expanded
     * 
     * @return True if expanding the playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any Context in the app without a reference
        // to the running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if the playlist is being loaded or expanded
     * 
     * @return True if busy loading the playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expanding counts as loading, since the playlist in the cache is about to be replaced.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being saved or expanded
     *
     * @return True if busy saving the playlist
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expanding also counts as saving, since an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The default passed here is only used if the key disappears between contains and
            // getString.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only to receivers registered in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // only cancel work that hasn't been completed
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, the same way onStartCommand
            // does.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled only while pending or running; one that has finished is left
        // as it is.
        if(expander != null && ((expander.isPending() || expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so load, expand and save never overlap
        // with each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio114323_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work starts, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancel during the load wins
                    // even if a playlist came back; the expander is checked too because the field
                    // may remain from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(String.format("%sbroadcast.%s",
                                Radio114323_PlaylistManager.getActionPrefix(),
                                Radio114323_PlaylistManager.PLAYLIST_LOADED));
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // cache the loaded playlist
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // if the playlist was:
                        // - not found
                        // - is stale
                        // - an error occurred loading
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(String.format("%sbroadcast.%s",
                            Radio114323_PlaylistManager.getActionPrefix(),
                            Radio114323_PlaylistManager.PLAYLIST_NOT_LOADED));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status holds what loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Radio114323_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPANDING makes isLoading and isSaving both report true until a later status
                // replaces it.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // This local hides the static field; the rest of this branch uses the cached
                // playlist as it was when expanding began.
                final Playlist loadedPlaylist = Radio114323_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;

                    final int filesResId = intent.getIntExtra(Radio114323_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio114323_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Radio114323_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio114323_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expanding starts ends here without reading
                    // resources.
                    if (cancelled) {
                        // Try and broadcast the cancelled message
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the id, title, description, author, image and
                            // link of the cached playlist, so the expanded playlist keeps its
                            // identity.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                            if (expander != null) {
                                final String[] newFiles = resources.getStringArray(filesResId);
                                final String[] newTitles = resources.getStringArray(titlesResId);
                                final String[] newDescriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] newTrackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.link = loadedPlaylist.link;

                                // This is where the actual work is performed
                                playlist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion leads to
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // Try and broadcast the cancelled message
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before it is cached and
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(String.format("%sbroadcast.%s",
                                Radio114323_PlaylistManager.getActionPrefix(),
                                Radio114323_PlaylistManager.PLAYLIST_EXPANDED));
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // cache the expanded playlist
                            Radio114323_PlaylistManager.setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, sending its own broadcast.
                        if (saveAfterExpanding) {
                            // save the playlist, which also takes us out of the expanding state
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, such as when getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no cached playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio114323_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is cached from the last load or expand; with nothing cached,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (Radio114323_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already running on the worker thread instead of waiting behind it.
            if (Radio114323_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // as service has been cancelled then ensure it will be destroyed
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed on and queued for onHandleIntent, which
        // does nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}

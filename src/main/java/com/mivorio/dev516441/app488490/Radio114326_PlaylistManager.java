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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio114326_PlaylistManager extends IntentService {

    /**
     * The name passed to IntentService names its worker thread. Intents are handled one at a time
     * on that thread in onHandleIntent.
     */
    public Radio114326_PlaylistManager() {
        super("Radio114326_PlaylistManager");
    }

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * This is static, so the playlist outlives each service instance. Loading and expanding
     * replace it, and saving or expanding read it.
     */
    private static Playlist currentPlaylist;
    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.Radio114326.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String SP_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Default max age is 24 hours
    private static final long defaultMaxAgeMs = 86400000L;
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app488490.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX =
        "com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The status is kept in SharedPreferences so the static isX queries work from any context,
     * even with no service running. A missing key gives UNKNOWN, and a stored name matching no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp =
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SP_STATUS)) {
            final String statusName = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * @param status the status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED reply read this.status.
        this.status = status;

        persistStatus(SP_STATUS, status);
    }

    private void persistStatus(String propName, PlaylistStatus propValue) {
        final SharedPreferences sp =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(propName, propValue.name());
                // commit() writes synchronously, so a readStatus call right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error together with the current status.
     * @param filename the name of the file involved; may be {@code null} if not applicable.
     * @param playlistId the id of the playlist involved; may be {@code null} if not applicable.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports this.status as it stands, so every caller sets the status before calling
        // here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates an intent for loading the specified playlist in this service, regardless of its
     * age.
     * @param context the context for the intent.
     * @param filename the name of the playlist file to load.
     * @return the intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent =
            new Intent(ACTION_LOAD, null, context, Radio114326_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist; leaving the extra out would apply
        // the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return {@code true} if an Expanding action is in progress; otherwise {@code false}.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return {@code true} if a Loading or Expanding action is in progress; otherwise {@code false}.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING) ||
            (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @return {@code true} if a Saving or Expanding action is in progress; otherwise {@code false}.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {

        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) ||
            (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {

        Radio114326_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Loads a playlist from the specified file, unless the file is older than the given maximum
     * age.
     * @param filename the name of the playlist file to load.
     * @param maxAge the maximum age, in milliseconds, of the playlist to load; zero or less means
     * no limit.
     * @return the loaded {@link Playlist} object, or {@code null} if no playlist was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before the read, so time spent reading does not count
                // toward the file age.
                final long startTime = System.currentTimeMillis();

                // Read the playlist description first so that its age can be checked.
                loader.load(this, filename);
                // A failed read sets ERROR_LOADING; a cancelled one returns null for the caller to
                // report.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // With the default maxAge of 86,400,000 and a timestamp 90,000,000 ms before
                // start, fileAge is 90,000,000 and the load is STALE. A timestamp after start
                // gives a negative age, which is also STALE unless maxAge <= 0.
                final long fileAge = startTime - loader.timestamp;
                final boolean isFileAgeOkay = ((maxAge <= 0L) || ((fileAge >= 0L) &&
                    (fileAge <= maxAge)));

                if (!isFileAgeOkay) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                // Load our playlist from disk.
                result = loader.getPlaylist(this);
                // FRESH is set before AudioService is told about the playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished task.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist from the given file and broadcast the result.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the 24-hour default applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMs);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag wins over a loaded result: the playlist is dropped and
                    // reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                        // Let the caller know that we were able to load the playlist.
                        broadcastPlaylistLoaded(filename, playlist);
                    else {
                        // Let the caller know that the attempt to load the playlist failed.
                        final Intent replyIntent = new Intent();
                        replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        replyIntent.putExtra(EXTRA_STATUS, status.name());
                        replyIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(replyIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist, so a playlist must have been
                // loaded or set first. If it is null, ERROR_EXPANDING is reported with no ids.
                final Playlist playlistDescription = currentPlaylist;
                if (playlistDescription != null) {
                    final String playlistId = playlistDescription.id;
                    // Missing resource ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename is not "", so the flag is still read; savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The cancel arrived through onStartCommand before expansion began.
                    if (cancelled) {
                        // Report that expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistDescription.id);
                        return;
                    } else if (playlistDescription != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Instantiate a playlist expander with our playlist description.
                            expander = new Playlist.PlaylistExpander(playlistDescription.id,
                                playlistDescription.title);
                            if (expander != null) {
                                // Retrieve our lists of resource arrays.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                expander.author = playlistDescription.author;
                                expander.link = playlistDescription.link;
                                expander.description = playlistDescription.description;
                                expander.imageUrl = playlistDescription.imageUrl;
                                // Expand our list of files into a full-blown playlist.
                                expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        // Report that expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                            // Let the caller know that we were able to expand the playlist.
                            broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs after the EXPANDED broadcast, which has already made this
                        // the currentPlaylist. The status then moves on to SAVING and then SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        // Set status to indicate that expansion failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever the static currentPlaylist holds.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist, or a null or empty filename, writes nothing and reports ERROR_SAVING.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces this.loader, so a later CANCEL targets the save.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                // SAVED is set only after the write returns; an IOException falls through to
                // ERROR_SAVING below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Let the caller know that the attempt to save the playlist failed.
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is assigned before the broadcast, so receivers calling
        // getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(replyIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, currentPlaylist is replaced before receivers are notified.
        currentPlaylist = playlist;
        replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(replyIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because a queued intent only reaches
        // onHandleIntent after the current work finishes, which would be too late to flag it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Keeps an in-memory map of cached audio tracks and drives separate worker services that download
 * tracks and load or save the map to a named file. The worker services report back through local
 * broadcasts, and this service turns those reports into its own AudioCache broadcasts. Shared
 * state includes currentCache with its file name currentKey, a static registry cacheMaps through
 * which maps are passed by name, and a pending-URI set with a counter that keeps the service in
 * the foreground while downloads run. When the counter falls to zero, the map is saved if it
 * changed and the foreground notification is removed. Saves and loads are kept to one per name
 * through savingFileName and loadingFileName.
 */
package com.mivorio.dev516441.app488490;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements TrackInfoLoader by forwarding each item query or update to currentCache, with a
 * fallback value when there is no current map.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {
    /**
     * Built on first use by getNotificationBuilder and then reused, so each progress update
     * changes the same notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; every receiver here is registered on it and every outgoing event is
     * sent through it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the file that currentCache belongs to. While it is empty, startSaver returns early,
     * so saveCurrentCache writes nothing.
     */
    private String currentKey = "";

    /**
     * Static, so entries outlive any one service instance. It is created lazily by putCache and
     * stays null until the first put; getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns a delete result from a cache map into either a DELETED broadcast or an ERROR broadcast
     * carrying the unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteListener cacheCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String filePath, boolean wasFileDeleted) {
            if (wasFileDeleted) {
                broadcastDeleted(fileName, filePath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built when the instance is constructed; onCreate replaces it again if it is null or the
     * shared EMPTY map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheCallback);

    private FileDownloaderReceiver downloaderReceiver;


    /**
     * Name handed to the loader that has not yet reported back. startLoader drops a second request
     * for the same name, and the loader receiver uses this field to ignore results for other
     * names.
     */
    private String loadingFileName;
    /**
     * Name handed to the saver that has not yet reported back. startSaver refuses to start another
     * save of the same name, and saver results for any other name are ignored.
     */
    private String savingFileName;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * URIs whose download this service is counting in activeDownloads. It is set back to null each
     * time it empties, so it should always be read through isPending, which checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by startForegroundNotification and lowered as each counted download ends, clamped at
     * zero. Reaching zero saves the map if it changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Compared with lastActivityTime by isChangedSinceSave; it is set only when the saver reports
     * success.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and on every applied load, so the next saveCurrentCache
     * knows the map has changed.
     */
    private long lastActivityTime;
    private NotificationManager notificationManager;
    /**
     * Optional extra observer; when it is non-null it gets each status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private TrackInfoLoader.StatusListener listener;
    /**
     * File name whose load waits for a save to end. The saver receiver starts the loader for it
     * once the save reports, and startLoader clears it once that load is started.
     */
    private String pendingKey = "";
    /**
     * Attached to each map that becomes current. It marks the map as changed, broadcasts the new
     * state under the enum's name, and then passes the event on to listener.
     */
    private TrackInfoLoader.StatusListener statusListener = new TrackInfoLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatus(fileName, status);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Size argument given to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    //region Broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which records downloads that belong to a cache
         * file other than the current one (see the hand-off in FileDownloaderReceiver).
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On SAVED, the autoplay intent is fired first if one was requested, and DOWNLOADED is
            // then broadcast whether or not the key was pending.
            if ("com.mivorio.dev516441.app488490.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false)) {
                        PendingIntent autoIntent = intent.getParcelableExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT");
                        if (autoIntent != null) {
                            try {
                                // send throws CanceledException once the PendingIntent has been
                                // cancelled; the exception is swallowed so the bookkeeping below
                                // still runs.
                                autoIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //no worries
                            }
                        }
                    }
                    // Only pending keys hold a count. For example, with activeDownloads at 1 and
                    // the key pending, the count drops to 0, the changed map is saved, and
                    // stopForeground(true) also removes the notification.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result is acted on only when its FILENAME equals
     * savingFileName, so reports about any other name are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save time is recorded only on success, so after a cancelled or failed
                    // save isChangedSinceSave stays true and the next saveCurrentCache tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A load waiting in pendingKey starts once the save ends, in all three
                    // outcomes; clearing savingFileName first lets a later save of the same name
                    // go ahead.
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds: a normal load that makes the loaded map
     * current, and a MERGE_AND_DELETE load from preloadCache that folds another file into the
     * current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge path: the map the loader registered under fileName becomes current
                    // after its merge is called with the old current map. It is then stored under
                    // currentKey, its file is deleted, its name is marked not found, and it is
                    // dropped from the registry.
                    if (intent.getBooleanExtra("com.mivorio.dev516441.app488490.extra.MERGE_AND_DELETE", false)) {
                        boolean isMergeable = false;
                        // A file with the same name as currentKey is never merged here, so this
                        // path cannot delete the current file.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentKey)) {
                            // Relies on the loader having put the map in the static registry under
                            // fileName. If no map is found, nothing changes and no LOADED
                            // broadcast is sent.
                            AudioCacheMap loadedCache = AudioCacheService.this.getCache(fileName);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = cacheCallback;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != currentCache && currentCache != null) {
                                    loadedCache.merge(currentCache);
                                }
                                currentCache = loadedCache;
                                // The merged map takes over the current file's name; if currentKey
                                // is empty, putCache stores nothing.
                                AudioCacheService.this.putCache(currentKey, currentCache);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                            // the result of the deletion is ignored
                                        }
                                    }).execute(path);
                                }
                                // Marked even when the file was already absent, so preloadCache
                                // will not ask for this name again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                isMergeable = true;
                            }
                        }
                        // LOADED is broadcast for a merge only when a loaded map was actually
                        // found and merged.
                        if (isMergeable) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load is applied only if its file is still the current one; a
                        // load that finishes after the service has switched to another file is
                        // ignored here.
                        if (fileName.equals(currentKey)) {
                            // If no map is registered for this name, activateCache installs an
                            // empty map and calls startLoader. That call is skipped while
                            // loadingFileName still holds this name, because the field is only
                            // cleared a few lines below.
                            activateCache(fileName, true);
                            if (fileName.equals(pendingKey)) {
                                pendingKey = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FILENAME");
                // A cancel is reported only for the load in progress; cancels for other names are
                // dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev516441.app488490.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FILENAME");
                // A missing file during a preload is remembered through markNotFound; during a
                // normal load it is reported as a generic error instead.
                if (intent.getBooleanExtra("com.mivorio.dev516441.app488490.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev516441.app488490.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FILENAME");
                // Errors from preload loads are dropped without any broadcast; only the load in
                // progress reports one.
                if (!intent.getBooleanExtra("com.mivorio.dev516441.app488490.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Follows FileDownloader events. Each event changes currentCache only when it names the
     * current cache file or concerns a URI that the current map already knows.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isForCurrentCache = false;

            // download puts currentKey in this extra, so a match means the request came from this
            // service for the file that is still current.
            String audioCacheName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheName != null && audioCacheName.equals(currentKey)) {
                isForCurrentCache = true;
            }

            // This is a separate if rather than part of the chain below; since each action matches
            // at most one string, the chain is still skipped for DOWNLOADING.
            if ("com.mivorio.dev516441.app488490.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || currentCache.isKnown(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The URI is added again even if download already added it; the set keeps
                        // one copy.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev516441.app488490.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || currentCache.isKnown(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a STATUS_CHANGE
                        // observer sees the flag already set.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false)) {
                            PendingIntent autoIntent = intent.getParcelableExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT");
                            if (autoIntent != null) {
                                try {
                                    autoIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //no worries
                                }
                            }
                        }
                        // Computed before the removal just below, because isPending would be false
                        // afterwards and the count would never be released.
                        boolean isFromPending = (isForCurrentCache || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isFromPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even after the current-map update above. It passes the result to
                    // AudioCacheUpdater so the named cache file records it, and that service's
                    // result comes back through AudioCacheUpdaterReceiver. There is no hand-off
                    // without a cache name and a target path.
                    if (!isForCurrentCache) {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.TO_PATH");
                        if (audioCacheName != null && audioCacheName.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.dev516441.app488490.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, so the explicit
                            // puts below replace any keys with the same names.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUDIO_CACHE_FILENAME", audioCacheName);
                            updateIntent.putExtra("com.mivorio.dev516441.app488490.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev516441.app488490.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || currentCache.isKnown(fromUri)) {
                        // Both counts default to 0 when the extras are missing.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev516441.app488490.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev516441.app488490.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        // Keeps only the last path segment for the notification text. For example,
                        // "/files/cache/song.mp3" gives "song.mp3"; backslashes are tried only
                        // when there is no slash; a path with neither is shown whole; a null path
                        // shows "".
                        String path = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.TO_PATH");
                        if (path != null) {
                            filename = path;
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = path.substring(pos + 1);
                            }
                        }
                        // setProgress takes ints, so the long byte counts are cast; the cast keeps
                        // their values only below 2^31 bytes.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || currentCache.isKnown(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // A cancel releases the count only for downloads this service counted,
                        // using the same test as DOWNLOADED.
                        if (isForCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || currentCache.isKnown(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is sent in the FILE extra of the ERROR
                        // broadcast; without one, broadcastError sends an empty FILE.
                        String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev516441.app488490.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isForCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }
    //endregion

    //region Service Life Cycle
    @Override
    public void onCreate() {
        // Sets up notifications and registers the four receivers. Each receiver is created only
        // while its field is null, so a receiver is never registered twice, and onDestroy
        // unregisters them in the same way.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The "audio_cache" id must match the one
        // given to the builder in getNotificationBuilder, and the channel is kept quiet: low
        // importance, hidden on the lock screen, no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map; this guard covers the case where it is
        // null or the shared EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheCallback);
        }
        // Without this listener, status changes in the first map would not be broadcast or mark
        // the map as changed.
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev516441.app488490.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev516441.app488490.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSaver call is not refused.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev516441.app488490.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Reads the action with no null check, so every start intent must carry an action. Each branch
     * returns START_NOT_STICKY, so the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only makes sure the service is created; onCreate has already done the setup.
        if (action.equals("com.mivorio.dev516441.app488490.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev516441.app488490.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME, the map is saved under currentKey. With ONLY_IF_CHANGED, the save
            // is skipped when nothing has happened since the last successful save.
            String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    fileName = currentKey;
                }
            }
            if (intent.getBooleanExtra("com.mivorio.dev516441.app488490.extra.ONLY_IF_CHANGED", false)) {
                if (!isChangedSinceSave()) {
                    return START_NOT_STICKY;
                }
            }
            // saveCache ignores an empty name and a name that is already being saved.
            saveCache(fileName);
        } else if (action.equals("com.mivorio.dev516441.app488490.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FILENAME");
            // Falls back to the current file name; startLoader ignores an empty name and the name
            // that is already loading.
            if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
                fileName = currentKey;
            }
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev516441.app488490.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD")) {
            // The overwrite and autoplay flags default to false when the intent lacks them.
            download(intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev516441.app488490.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev516441.app488490.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev516441.app488490.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters first so that no late worker result reaches a service that is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is nulled, because startSaver needs the map and registers
        // it under currentKey for the saver.
        saveCurrentCache();
        if (currentCache != null) {
            // The map can outlive the service in the static cacheMaps, so its listeners are
            // removed to stop it calling back into this instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    //endregion

    private void saveCurrentCache() {
        // Starts a save only if there was activity after the last save. For example, activity at
        // 5000 ms and a save at 4000 ms triggers a save; once SAVED arrives, lastSaveTime is later
        // than the activity and no further save starts.
        if (isChangedSinceSave()) {
            startSaver(currentKey, currentCache);
        }
    }

    private boolean isChangedSinceSave() {
        // Both times start at 0, so a service with no status change or load never saves.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Ignores null, empty and already-loading names. The result comes back in
     * AudioCacheLoaderReceiver, which matches it against loadingFileName.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingKey)) {
                pendingKey = "";
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, so the map can be fetched by
     * that name through getCache. On Android O and later, a service started with
     * startForegroundService must call startForeground within a short time.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, map);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The FROM_URI extra carries whatever first argument is passed: a track URI from
     * deleteCachedFile, or the name given by the map's delete listener.
     */
    final void broadcastDeleted(String fileName, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the current map, whatever name is given.
     */
    private void saveCache(String key) {
        startSaver(key, currentCache);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no ERROR_MESSAGE; broadcastErrorMessage sends the same action with
     * both extras set.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the file already on disk, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Created once with the application context and the "audio_cache" channel. setOnlyAlertOnce
     * keeps progress updates from alerting again. Callers set their own content text, and because
     * the builder is shared, the last text set stays in it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The state is sent as its enum name, so receivers can turn it back into the enum with
     * valueOf.
     */
    private void broadcastStatus(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app488490.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under key current. With merge set, the registered map's merge is
     * called with the old current map first. If nothing is registered, an empty map is installed
     * and registered under key, and a load of that file is requested. currentKey changes in both
     * cases.
     */
    private void activateCache(String key, boolean merge) {
        AudioCacheMap loadedCache = AudioCacheService.getCache(key);
        if (loadedCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheCallback);
            currentCache.statusListener = statusListener;
            AudioCacheService.this.putCache(key, currentCache);
            startLoader(key);
        } else {
            loadedCache.deleteListener = cacheCallback;
            loadedCache.statusListener = statusListener;
            if (merge && currentCache != null) {
                if (loadedCache != currentCache) {
                    loadedCache.merge(currentCache);
                }
            }
            currentCache = loadedCache;
        }
        currentKey = key;
    }

    /**
     * The ArraySet is created only when a first URI arrives, matching the null-when-empty rule
     * that the receivers keep.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI and whenever the set is null, that is, empty.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a binder holding this instance, through which they call the public
        // methods below directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // unbound.
        return true;
    }

    /**
     * A null map removes the entry for the name; null or empty names are ignored. The
     * ConcurrentHashMap lets other threads read and write the registry without locks.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Writes "notfound_" plus the name as true in the "AudioCacheService" preferences, the same
     * key that preloadCache reads; apply writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Each call must be matched by exactly one decrement, either from a download-end broadcast or
     * from releaseForegroundNotification, or the service stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    //region Public API
    public final void switchCurrentFile(String fileName) {
        // fileName must not be null. Switching to the current name does nothing; with no current
        // name, the new file is made current and merged with the in-memory map. Otherwise the old
        // map is registered and saved under its name, and the new file is made current without a
        // merge. With no current map, the new file is made current at once.
        if (fileName.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (fileName.equals(currentKey)) {
                return;
            }
            if (currentKey == null || currentKey.length() <= 0) {
                activateCache(fileName, true);
                return;
            }
            putCache(currentKey, currentCache);
            saveCache(currentKey);
        }
        activateCache(fileName, false);
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a queued or downloading item can be cancelled. The CANCEL request carries currentKey,
     * so the downloader's CANCELLED broadcast is handled as belonging to the current file, which
     * releases the count.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = currentCache.getStatus(fromUri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.mivorio.dev516441.app488490.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev516441.app488490.extra.AUDIO_CACHE_FILENAME", currentKey);
        startService(intent);
    }

    /**
     * Returns true when the URI is already pending, has just been queued, or is already on disk.
     * Returns false for a null or empty URI, a missing map, or caching turned off.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        // The foreground notification starts, and the counter increases, before the URI and
        // caching checks. Every path below that queues nothing gives that count back.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // Requires a map and a non-empty URI; otherwise execution falls through to the release and
        // false at the end.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Queues a download when overwrite is asked, when the item is not cached, or when its
            // recorded file is gone from disk. For example, a cached track whose file was deleted
            // from outside is downloaded again.
            if (overwrite || !currentCache.isCached(fromUri) || !(new File(currentCache.getPath(fromUri))).exists()) {
                if (CacheSettings.isCacheEnabled()) {
                    // Setting QUEUED goes through statusListener, so a STATUS_CHANGE broadcast
                    // goes out and the map counts as changed before the download even starts.
                    currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    (new File(currentCache.getDirectory())).mkdirs();
                    // A fresh target path is generated on every queue, and the downloader is sent
                    // that path.
                    currentCache.setPath(fromUri, currentCache.generatePath(fromUri));
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TO_PATH", currentCache.getPath(fromUri));
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.ACCEPT_HEADER", "audio/*");
                    // currentKey goes along with the request so that later downloader broadcasts
                    // can be matched to this cache file.
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.AUDIO_CACHE_FILENAME", currentKey);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoIntent != null) {
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoIntent);
                    }
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides above whether to queue the download.
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.OVERWRITE", false);
                    ArrayList<String> forbiddenTypes = new ArrayList<>();
                    forbiddenTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev516441.app488490.extra.UNACCEPTABLE_MIME_TYPES", forbiddenTypes);
                    startService(intent);
                    // Marks the URI as pending so the count taken above is released by the
                    // downloader's DOWNLOADED, CANCELLED or ERROR broadcast.
                    addPending(fromUri);
                    return true;
                }
            } else {
                // The file is already on disk, so the item is marked READY and the foreground
                // count taken above is given back at once.
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, currentCache.getPath(fromUri));
                releaseForegroundNotification();
                return true;
            }
        }
        releaseForegroundNotification();
        return false;
    }

    /**
     * Same decrement-and-clamp step as in the receivers; at zero it saves the changed map and
     * removes the foreground notification.
     */
    private void releaseForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * False when there is no current map.
     */
    public final boolean isInCache(String trackUri) {
        if (currentCache != null) {
            return currentCache.isCached(trackUri);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getItemPath(String trackUri) {
        if (currentCache != null) {
            return currentCache.getPath(trackUri);
        }
        return "";
    }

    /**
     * Returns true whenever the URI is cached, even if the path is empty or the later deletion
     * fails; returns false when there is no map, the URI is empty, caching is off, or the item is
     * not cached.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (currentCache.isCached(fromUri)) {
                final String path = currentCache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map in use now is captured, so the callback updates this map even if
                        // another file has been made current before deletion finishes.
                        final AudioCacheMap cache = currentCache;
                        (new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        // The file is already gone, so the flags are reset at once and no DELETED
                        // broadcast is sent.
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getItemKey(String trackUri) {
        // Returns an empty string when there is no current map.
        return currentCache != null ? currentCache.getKey(trackUri) : "";
    }


    @Override
    public final boolean isItemKnown(String trackUri) {
        return currentCache != null && currentCache.isKnown(trackUri);
    }

    @Override
    public final CacheItem getItem(String trackUri) {
        // Returns CacheItem.empty() when there is no current map.
        return currentCache != null ? currentCache.getItem(trackUri) : CacheItem.empty();
    }

    @Override
    public final void setItemFlag(String trackUri, boolean status) {
        if (currentCache != null) {
            currentCache.setDownloaded(trackUri, status);
        }
    }

    @Override
    public final void setItemStatus(String trackUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(trackUri, status);
        }
    }

    @Override
    public final void setItemProgressState(String trackUri, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressState(trackUri, progress, status);
        }
    }

    @Override
    public final void setItemProgress(String trackUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(trackUri, progress);
        }
    }

    @Override
    public final void preloadCache(String fileName) {
        // fileName must not be null, because its length is read without a check.
        if (fileName.length() <= 0) return;
        // Unlike startLoader, this does not set loadingFileName, so a preload never blocks a
        // normal load of the same name. Its result is handled by the MERGE_AND_DELETE branch of
        // the loader receiver.
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        // Skips the current file and any name that an earlier merge or missing-file result has
        // marked as not found.
        if (fileName.equals(currentKey) || notFound) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev516441.app488490.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    //endregion
}

/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download and cache state. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it, so anything
 * the connections or receivers set is only refreshed between those two calls. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio114405_PlaylistManager, whose broadcasts hand the result back to PlaylistManagerReceiver;
 * that receiver syncs it with the service and the adapter. Service broadcasts update the title,
 * time, seek bar and play/pause buttons, and each state-change broadcast for this playlist starts
 * a CacheSyncTask that reconciles row cache flags with files on storage. Track-info requests run
 * through dialogs 3 and 2, with one task at a time, and their text lives in fields saved across
 * recreation.
 */
package com.mivorio.dev516441.app488490;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio114405 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean firstRun = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable is its only
   * use here.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  private LocalBroadcastManager localBroadcastManager;
  protected RecyclerView recyclerView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView timeCurrent;
  private SeekBar seekBar;
  /**
   * -1 means not set yet; onCreate fills it once from AppUtils.getAppNameResId, and the share
   * paths pass it to AppUtils.getAppName for the fallback text.
   */
  int themeColor = -1;
  private int swatchColor;
  /**
   * This start value survives only when applyToolbarColor gets -1 and the toolbar_theme attribute
   * resolves to 0; otherwise onCreate's applyToolbarColor call replaces it.
   */
  private int textColor = -0x20000001;
  private int accentTextColor = -0x20000001;
  /**
   * Together with permissionItemIndex, remembers which ringtone-style action (1, 2 or 3, the
   * context menu group ids) and which playlist row are waiting while a permission dialog, the
   * system settings screen or a runtime permission request is open. -1 in either means nothing is
   * pending; every outcome path resets both to -1.
   */
  private int permissionRequestCode = -1;
  private int permissionItemIndex = -1;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private CacheSyncTask cacheTask;

  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  private String statusText;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as soon
   * as bindService is called, so onStart and playTrack do not bind twice while a connection is
   * still on its way. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean cacheServiceBound;
  /**
   * Set when the refresh animation is asked for before the options menu exists;
   * onCreateOptionsMenu starts the animation once refreshItem is found. Saved across recreation as
   * StartProgressWhenActionReady.
   */
  private boolean progressStartPending;
  private MenuItem refreshItem;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an expandable
   * playlist.
   */
  private boolean needRefresh;
  private boolean showRingtoneMenu = false;
  private boolean showNotificationMenu = false;
  private boolean showAlarmMenu = false;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  private boolean playlistExpandable;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainedInstance;
  /**
   * True while the track-info dialog (id 2) should be on screen; both of its dismiss paths clear
   * it, and onSaveInstanceState stores it so onCreate and onPrepareDialog can show the same
   * content again.
   */
  boolean showingTrackInfo;
  /**
   * The trackInfo fields hold the text shown by dialog 2. They are filled by showTrackInfo,
   * MetadataTrackInfoCallback or TrackInfoErrorRunnable, read by onPrepareDialog, and saved and
   * restored through the instance state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched for the progress dialog (id 3). It is saved as
   * GettingTrackInfo, and a non-null value after recreation makes onCreate load the playlist with
   * a maximum age of 0.
   */
  AudioItem pendingItem;
  /**
   * The running track-info task; the progress dialog's cancel listener and onDestroy cancel it,
   * and each result path sets it back to null.
   */
  TrackInfoTask currentTask;
  private View trackInfoView;
  /**
   * Written by TrackInfoDownloadListener.onError for statuses -3 and -1 and compared with a stream
   * uri in isNewBadHtml; volatile makes a write from any thread visible to later reads. Saved as
   * LastBad7Html.
   */
  volatile String lastBadHtml;
  private boolean timeVisible = false;
  private final Handler handler = new Handler();
  private int rotation = -1;
  protected LinearLayoutManager layoutManager;
  /**
   * Index from the launching intent's AutoPlayTrack extra, -1 for none. Together with
   * autoPlayPending it is consumed once, by whichever of onServiceConnected and setupRecyclerView
   * first sees both a playlist and the service.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private TrackInfoLoader cacheObserver;
  private Playlist playlist;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Each tick flips the time label between visible and invisible, making it blink. It is started
   * when playback is paused and stopped, with the label forced visible, on playing, preparing,
   * stopped and in onStop.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    public final void run() {
      if (timeCurrent != null) {
        if (timeVisible) {
          timeCurrent.setVisibility(View.VISIBLE);
        } else {
          timeCurrent.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * The binder carries a reference to the service; once it arrives this connection updates the UI,
   * reconciles playlists with the service and consumes any pending auto-play request.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      updateNowPlayingUi();

      // If the service is already paused on this playlist when the activity binds, the time label
      // starts blinking straight away, as it would after a Paused broadcast.
      if (audioService != null && isPlayingPlaylist()) {
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Paused) {
          if (timeBlinker != null) {
            timeBlinker.start();
          }
        }
      }

      // Reconciles the two playlists. An empty or missing service playlist receives ours. When the
      // service already holds the same playlist, the activity adopts the service's instance so
      // both share one current index and state, and the adapter is pointed at it. A different,
      // non-empty service playlist is left alone.
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          } else {
            if (playlist.isSamePlaylist(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }
          // && binds tighter than ||, so auto-play is allowed when the service is stopped, or when
          // it is paused on another playlist. Example: paused on this same playlist gives false,
          // so a paused track is not restarted from the top.
          boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
          // An explicit track index wins over the plain auto-play flag, and both are cleared
          // whether or not playback started, so each request acts only once.
          if (autoPlayTrack >= 0) {
            if (canAutoPlay) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            if (canAutoPlay) {
              playTrack(0);
            }
            autoPlayPending = false;
          }
        }
      }
    }

    // Only the flag is cleared; audioService keeps its last reference until the next connection
    // replaces it or onDestroy clears it.
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Switches the cache service to this activity's data file and preloads the per-activity cache
    // file before any row state is read from it.
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchCurrentFile("audio_cache.dat");
      audioCacheService.preloadCache("Radio114405_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheObserver = null;
    }
  };

  /**
   * Reconciles the cache service's per-track records with files on disk and with what the audio
   * service is playing. It reads the activity's fields from the background thread and returns a
   * Boolean telling onPostExecute whether the rows need redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio114405 activity;

    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      // Without a playlist or a bound cache service nothing is checked and false comes back, so no
      // redraw follows.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean resume = CacheSettings.isAutoDownloadEnabled();
        // With the audio service present, the loop also updates the playing row; without it only
        // the file checks in the else branch run.
        if (activity.audioService != null) {
          boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // AudioItem.empty() is used when the service plays some other playlist, so no row
          // compares equal and none is treated as current.
          AudioItem item = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

          String url;
          CacheItem cacheItem;
          int i = 0;

          // Stops early when cancelled; the partial result is still returned, but onPostExecute
          // ignores it for a cancelled task.
          for (int c = activity.playlist.size(); i < c; ++i) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              url = audioItem.uri;
              boolean equal = audioItem.isSameAs(item);
              // Rows unknown to the cache service skip the file checks and only take part in the
              // playing-state step below.
              if (activity.audioCacheService.isItemKnown(url)) {
                cacheItem = activity.audioCacheService.getItem(url);
                // A row flagged as cached whose file is gone, or whose storage is turned off in
                // CacheSettings, loses the flag.
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A row marked DOWNLOADED but not flagged as cached gets the flag when its file
                  // exists; otherwise it is reset to NONE. Both outcomes count as a change.
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, a QUEUED download is restarted, except for live streams
                // and items that are not downloadable.
                if (resume && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !equal)) {
                  // A row still marked PLAYING or STREAMING that is not the service's current
                  // item, or whose playlist is not the service's, is set to STOPPED.
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current item of the service's playlist takes STREAMING, PLAYING or PAUSED from
              // the service's state; a stopped service leaves its state as it is.
              if (playlistActive && equal) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file checks run. continue skips rows that need no
          // update, so changed turns true only when a flag or state is written.
          int i = 0;

          for (int c = activity.playlist.size(); i < c; ++i) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.audioCacheService.isItemKnown(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }

      // Boxed because the task uses the raw AsyncTask type, whose result is an Object.
      return Boolean.valueOf(changed);
    }

    /**
     * Redraws every row at once, and only for a task that was not cancelled and reported a change.
     */
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if (!isCancelled()) {
        if (changed.booleanValue()) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    protected final void onCancelled() {}
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise the cache
   * service's path for that name is checked on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * Lowercases the literal, so the result is "radio_event"; the callers in this class discard it.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The menu item id carries the playlist position and the group id selects the action;
   * onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6. An id of -1 and any unlisted group go to
   * the superclass.
   */
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    } else {
      int groupId = item.getGroupId();
      AudioItem audioItem;
      Intent intent;
      switch (groupId) {
        // Groups 1 to 3 (ringtone, notification sound, alarm sound) each pass two permission
        // steps: write-settings first, through requestWriteSettingsPermission and onActivityResult
        // if missing, then external storage inside handleRingtonePermission.
        case 1:
          if (showRingtoneMenu) {
            if (canWriteSettings()) {
              handleRingtonePermission(1, trackIndex);
            } else {
              requestWriteSettingsPermission(1, trackIndex);
            }
          }
          break;
        case 2:
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              handleRingtonePermission(2, trackIndex);
            } else {
              requestWriteSettingsPermission(2, trackIndex);
            }
          }
          break;
        case 3:
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              handleRingtonePermission(3, trackIndex);
            } else {
              requestWriteSettingsPermission(3, trackIndex);
            }
          }
          break;
        // Shares the row's text as plain text through an ACTION_SEND chooser; a missing playlist
        // or item shows an error toast instead.
        case 4:
          if (showShareMenu) {
            intent = null;
            if (playlist != null) {
              audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String text = getNowPlayingText(audioItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Stores the item and shows the progress dialog; onPrepareDialog for id 3 is what starts
        // the fetch for pendingItem.
        case 6:
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;
        default:
          Intent cacheFileIntent;
          switch (groupId) {
            // Downloads the row and plays it when the download is done. The play request is
            // wrapped in a PendingIntent that also carries a second PendingIntent to load the
            // saved playlist file, and it goes to the cache service directly when bound or through
            // a DOWNLOAD intent with AUTOPLAY true otherwise. Live streams and items that cannot
            // be downloaded are ignored.
            case 11:
              if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent here gets its own RequestCodes.next() code; with flag 0
                    // Android would otherwise hand back an existing PendingIntent for an equal
                    // intent, keeping its older extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114405_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio114405_PlaylistManager.createLoadIntent(this, "Radio114405_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                      if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                      } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playPendingIntent);
                        this.startService(downloadIntent);
                      }
                      getEventName();
                      getActivityTitleForAnalytics();
                      Analytics.trackEvent("Radio", "Play", "Radio114405");
                    } else {
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                  }
                }
              }
              break;
            // Download only; the DOWNLOAD intent fallback sets AUTOPLAY false, so nothing is
            // started when it is done.
            case 12:
              if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                      audioCacheService.downloadFile(audioItem.uri);
                    } else {
                      Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                      downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                      startService(downloadIntent);
                    }
                  }
                }
              }
              break;
            // Cancelling needs a bound cache service; there is no intent fallback, so nothing
            // happens when it is unbound.
            case 13:
              if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
                }
              }
              break;
            // Groups 14 and 15 both play the row through playTrack and log the same analytics
            // event.
            case 14:
            case 15:
              playTrack(trackIndex);
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio114405");
              break;
            // Pause and stop (group 17) act only when the service plays this same playlist and the
            // row is its current track; any other row is ignored.
            case 16:
              if (audioService != null) {
                if (playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                      audioService.playerType = 3;
                      audioService.setAutoPlay(false);
                      intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                      startService(intent);
                    }
                  }
                }
              }
              break;
            case 17:
              if (audioService != null) {
                if (playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                      audioService.playerType = 3;
                      audioService.setAutoPlay(false);
                      intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                      startService(intent);
                    }
                  }
                }
              }
              break;
            // Resets the row's saved progress to 0. When it is the service's current track of this
            // playlist, playback is stopped first; for any other row only the progress is reset,
            // and only when the cache service is bound.
            case 18:
              if (audioService != null) {
                if (playlist != null) {
                  boolean dirty = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                      String uri = playlist.getUri(trackIndex);
                      audioCacheService.setItemProgress(uri, 0);
                    }

                    dirty = true;
                  } else if (audioCacheService != null) {
                    String uri = playlist.getUri(trackIndex);
                    audioCacheService.setItemProgress(uri, 0);
                    dirty = true;
                  }

                  if (dirty) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                    }
                  }
                }
              }
              break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is unbound.
            case 19:
              if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                  if (audioCacheService != null) {
                    audioCacheService.deleteFile(audioItem.uri);
                  } else {
                    cacheFileIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheFileIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                    startService(cacheFileIntent);
                  }
                }
              }
              break;
            default:
              return super.onContextItemSelected(item);
          }
      }

      // Handled groups return true even when their flag or guards let nothing happen.
      return true;
    }
  }

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Handles the transport buttons in the control strip and the shuffle and repeat indicators, all
   * by id.
   */
  public void onClick(View v) {
    if (v != null) {
      Intent intent;
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands this playlist to the service, replacing whatever it held, and resumes at
          // the playlist's current index, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist.getCurrentIndex());
          } else {
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", 0);
          }
          playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio114405");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist the step goes to the service; otherwise only the
        // local index moves and the rows are redrawn, with no playback started.
        if (isPlayingPlaylist()) {
          Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(previousIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Same split as previous: service NEXT action, or a manual local advance that only redraws
        // the list.
        if (isPlayingPlaylist()) {
          final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // A toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL, with a
        // toast naming the new state.
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist.ShuffleMode newOrder;
        String message;
        if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
          newOrder = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
          setPlayOrder(newOrder, message);
        } else {
          newOrder = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
          setPlayOrder(newOrder, message);
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
        // REPEAT_MODE, which defaults to OFF. Enum.valueOf throws IllegalArgumentException for a
        // stored name that is not a RepeatMode.
        switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"))) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          default:
            break;
        }
      }
    }

  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A swatch of -1 means none was found; the control strip keeps its background and only the text
   * colour step runs.
   */
  protected void onToolbarSwatchReady(int currentSwatch, int textSwatch) {
    if (currentSwatch != -1) {
      this.swatchColor = currentSwatch;
      LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.swatchColor);
      }
    }

    this.applyToolbarColor(textSwatch);
  }

  /**
   * With -1 the text colour comes from the toolbar theme, when that attribute resolves; otherwise
   * the swatch is used. The colour then tints the play, pause and stop icons and the title and
   * time labels. accentTextColor is derived from the same theme, falling back to textColor.
   */
  private void applyToolbarColor(int textSwatch) {
    if (textSwatch == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        this.textColor = textSwatch;
      }
    } else {
      this.textColor = textSwatch;
    }

    this.accentTextColor = this.textColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
    }

    ImageView playBtn = (ImageView)this.findViewById(R.id.play);
    if (playBtn != null) {
      playBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseBtn = (ImageView)this.findViewById(R.id.pause);
    if (pauseBtn != null) {
      pauseBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView)this.findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.textColor);
    }

    TextView time = (TextView)this.findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(this.textColor);
    }

    ImageView stopBtn = (ImageView)this.findViewById(R.id.stop);
    if (stopBtn != null) {
      stopBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * 50 is the request code requestWriteSettingsPermission passes to the write-settings screen.
   * Returning from it re-checks the permission: if granted and an action is pending, the storage
   * step runs; otherwise the pending pair is dropped.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
          this.handleRingtonePermission(this.permissionRequestCode, this.permissionItemIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Saves the list scroll position on every pause, so restoreListPosition returns to it later.
   */
  protected void onPause() {
    super.onPause();
    this.saveListPosition();
    this.retainedInstance = false;
  }

  /**
   * The playlist travels through Radio114405_PlaylistManager's static setter, not through the
   * intent; only the file name is an extra.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.action.SAVE", null, this, Radio114405_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114405_playlist.json");
    Radio114405_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
   * playlist's playback state name and current index. commit writes synchronously.
   */
  private void saveListPosition() {
    if (this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices, read and written by
   * the shuffle and repeat code.
   */
  private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Resolution order: stored menu choice, then the local playlist, then the service, then
   * SEQUENTIAL. An unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    // The order chosen from the menu (setPlayOrder) comes first.
    String storedOrder = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode playOrder = (storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null);
    if (playOrder == null) {
      if (this.playlist != null) {
        playOrder = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        playOrder = this.audioService.getShuffleMode();
      } else {
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playOrder;
  }

  /**
   * Writes the order to the local playlist, to the service's playlist (which may be the same
   * object) and to preferences; a toast appears only for a non-empty message, and the options menu
   * paths pass null.
   */
  private void setPlayOrder(Playlist.ShuffleMode newOrder, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = newOrder;
    }

    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newOrder;
    }

    SharedPreferences prefs = this.getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newOrder.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * Same pattern as setPlayOrder, except that the service gets the mode through its own setter
   * rather than through its playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeat, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(newRepeat);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = newRepeat;
    }

    SharedPreferences prefs = this.getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newRepeat.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * Scrolls to the saved row, 0 when none was saved; it does nothing before the layout manager
   * exists.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

  }

  /**
   * True only when the service holds a playlist that isSamePlaylist reports equal to this one;
   * most service actions and every broadcast handler are guarded by it.
   */
  private boolean isPlayingPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they load.
   * Managed dialogs are created once and reused until removeDialog, so their content is filled in
   * onPrepareDialog on each show.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // Both OK and cancel clear showingTrackInfo, so a later recreation does not bring the
        // dialog back.
        result = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        result = progress;
        progress.setMessage(this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch, forgets the item and removes the
        // dialog so the next showDialog(3) builds a fresh one. It does nothing while currentTask
        // is null.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        result = super.onCreateDialog(id);
    }

    return result;
  }

  protected void onPrepareDialog(int id, Dialog dialog) {
    TextView descText;
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          // An empty or null title shows the track_has_no_title string instead.
          title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each optional section (artist, album, year, stream data, description) hides its heading,
        // divider line and text together when its field is null or empty, and shows all three
        // otherwise.
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        final View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descLine = this.trackInfoView.findViewById(R.id.description_line);
        descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (descHeading != null) {
            descHeading.setVisibility(View.GONE);
          }

          if (descLine != null) {
            descLine.setVisibility(View.GONE);
          }

          if (descText != null) {
            descText.setVisibility(View.GONE);
          }
        } else {
          if (descHeading != null) {
            descHeading.setVisibility(View.VISIBLE);
          }

          if (descLine != null) {
            descLine.setVisibility(View.VISIBLE);
          }

          if (descText != null) {
            descText.setText(this.trackInfoDescription);
            descText.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the view has been laid out; trackInfoScrollY is 0
            // for a fresh dialog and the saved offset after recreation.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == 3 && this.pendingItem != null) {
      // Dialog 3 with a pending item starts the fetch that fits the item type; each result path
      // removes dialog 3 and shows dialog 2.
      final AudioItem pending = this.pendingItem;
      // A live stream's data comes from StreamInfoTask, unless its uri equals lastBadHtml, in
      // which case the dialog is shown at once with StreamInfo.empty() and no stream section.
      if (pending.type.isLiveStream()) {
        if (this.isNewBadHtml(pending.uri)) {
          this.pendingItem = pending;
          TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, pending);
          final StreamInfoTask task = new StreamInfoTask(callback);
          this.currentTask = task;
          task.execute(new String[]{pending.uri});
        } else {
          this.showTrackInfo(pending, StreamInfo.empty());
        }
      } else {
        this.pendingItem = pending;
        MetadataTrackInfoCallback callback = new MetadataTrackInfoCallback(this, pending);
        AssetFileDescriptor assetFileDescriptor;
        // Assets are read through a file descriptor opened from the app's assets with
        // AssetInfoTask; remote and other items go to UrlInfoTask with their uri.
        if (pending.isAsset()) {
          final AssetInfoTask task = new AssetInfoTask(callback);
          this.currentTask = task;

          try {
            String uri = pending.uri;
            // A playlist that is not loaded yet counts as having no folder. With folder "music"
            // and uri "a.mp3", the asset path becomes "music/a.mp3".
            String path = this.playlist != null ? this.playlist.folder : null;
            if (path != null && !"".equals(path)) {
              uri = path + "/" + uri;
            }

            // openFd throws IOException, for example for a missing asset or one stored compressed;
            // the catch then shows a title-only dialog.
            assetFileDescriptor = this.getAssets().openFd(uri);
            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
          } catch (IOException e) {
            e.printStackTrace();
            this.currentTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              // Posted so the removal runs after this onPrepareDialog call for dialog 3 has
              // returned.
              this.handler.post(new Runnable() {
                public final void run() {
                  removeDialog(3);
                  showTrackInfo(pending, null);
                }
              });
            }
          }
        } else {
          final UrlInfoTask task = new UrlInfoTask(callback);
          this.currentTask = task;
          task.execute(new String[]{pending.uri});
        }
      }
    } else if (id == 3) {
      // Dialog 3 shown with no pending item is closed right away, and the case is logged as an
      // analytics error.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          public final void run() {
            removeDialog(3);
          }
        });
      }

      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }

  }

  /**
   * Clears the task state at once and builds the dialog text on the handler. With stream data the
   * song title goes after a blank line, e.g. "Station", separator, separator, "Song". The stream
   * section lists online status, current and unique listeners, peak, maximum and bitrate, one per
   * line. An info that is null or identical to StreamInfo.empty() gives the item title and an
   * empty stream section.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    this.currentTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        public final void run() {
          removeDialog(3);
          String descriptionText;
          if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // info.status of 0 selects the offline string; any other value selects online.
            descriptionText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + separator + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + separator + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + separator + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
          } else {
            trackInfoTitle = item.title;
            descriptionText = "";
          }

          trackInfoShoutcast = descriptionText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          String eventLabel;
          // The label is "Valid 7.html" when the uri differs from lastBadHtml and "Invalid 7.html"
          // otherwise.
          if (isNewBadHtml(item.uri)) {
            eventLabel = "Valid 7.html";
          } else {
            eventLabel = "Invalid 7.html";
          }

          Analytics.trackEvent("Radio", "Show Track Info", eventLabel);
        }
      });
    }

  }

  /**
   * A null url gives false; a null lastBadHtml makes any non-null url count as new.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }

  /**
   * Records the pending action, then asks the user. OK opens the system write-settings screen for
   * this package with request code 50, handled in onActivityResult; cancel, back or any other
   * button drops the pending action.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionItemIndex = itemIndex;
    String message = this.getString(R.string.write_settings_permission_request);
    this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequestCode = -1;
            permissionItemIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
            startActivityForResult(intent, 50);
            break;
          default:
            permissionRequestCode = -1;
            permissionItemIndex = -1;
            break;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      public final void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionItemIndex = -1;
      }
    });
  }

  /**
   * Second permission step for ringtone actions. checkSelfPermission returns 0
   * (PERMISSION_GRANTED) when storage access is granted. Otherwise a rationale dialog or a direct
   * request follows, using the same code 1 to 3, which onRequestPermissionsResult maps back to an
   * action.
   */
  private void handleRingtonePermission(final int requestCode, final int itemIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionItemIndex = itemIndex;
    String permissionString = "android.permission.WRITE_EXTERNAL_STORAGE";
    if (ContextCompat.checkSelfPermission(this, permissionString) != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString)) {
        String rationaleMessage = getString(R.string.file_save_permission_request);
        showPermissionDialog(rationaleMessage, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                permissionItemIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio114405.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                break;
              default:
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionItemIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{permissionString}, requestCode);
      }
    } else {
      // Codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values getRingtoneTypeName knows;
      // any other code only clears the pending pair.
      int ringtoneType;
      switch (requestCode) {
        case 1:
          this.setRingtone(itemIndex, 1);
          break;
        case 2:
          ringtoneType = 2;
          this.setRingtone(itemIndex, ringtoneType);
          break;
        case 3:
          ringtoneType = 4;
          this.setRingtone(itemIndex, ringtoneType);
      }

      this.permissionRequestCode = -1;
      this.permissionItemIndex = -1;
    }

  }

  /**
   * The same click listener serves both buttons; it tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Settings.System.canWrite exists from API 23; below that, write access counts as granted here.
   */
  private boolean canWriteSettings() {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }

    return canWrite;
  }

  /**
   * Sets up the control strip and list, restores dialog and refresh state, reads any auto-play
   * request, then either builds the playlist from resources or asks Radio114405_PlaylistManager to
   * load it. Ads, display rotation and toolbar colours follow.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio114405_activity_title);
    ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated control layout keeps its own id instead of taking the stub's.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton)this.findViewById(R.id.stop);
    }

    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeColor == -1) {
      this.themeColor = AppUtils.getAppNameResId(this);
    }

    boolean showingGetTrackInfo = false;
    // Brings back the track-info fields, the title text and the refresh state written by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        showingGetTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTitleText(this.statusText);
      }

      this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = this.getIntent();
    // Auto-play extras are read only on a fresh start, so a rotation does not start the track
    // again.
    if (intent != null && savedInstanceState == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Plain auto-play is requested only for a fresh launch that did not come from the
    // notification.
    this.autoPlayPending = savedInstanceState == null && !fromNotification;
    // Skipped while the manager is already loading or expanding; otherwise an expandable playlist
    // is requested by a LOAD intent and arrives later through PlaylistManagerReceiver.
    if (!Radio114405_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114405_track_types, R.array.Radio114405_track_files);
      // The saved file may be up to 86,400,000 ms (24 hours) old; 0 is passed while a track-info
      // dialog is being restored. A PLAYLIST_NOT_LOADED reply makes the receiver expand the
      // playlist instead.
      if (this.playlistExpandable) {
        this.needRefresh = true;
        long maxAgeMillis;
        if (this.showingTrackInfo || showingGetTrackInfo) {
          maxAgeMillis = 0L;
        } else {
          maxAgeMillis = 86400000L;
        }

        Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.action.LOAD", null, this, Radio114405_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114405_playlist.json");
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once; repeat starts OFF and shuffle comes from getPlayOrder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114405/radio_playlist_44";
        expander = expander.fromResources(this, R.array.Radio114405_track_files, R.array.Radio114405_track_titles, R.array.Radio114405_track_descriptions, R.array.Radio114405_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        this.playlist = expander.build();
        this.setupRecyclerView();
      }
    } else {
      // While the manager is busy the flags are recomputed only on a fresh start, and an expansion
      // in progress keeps the refresh animation running.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114405_track_types, R.array.Radio114405_track_files);
        this.needRefresh = this.playlistExpandable;
      }

      if (Radio114405_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }

    // -1 means no swatch yet, so the text colour comes from the toolbar theme.
    this.applyToolbarColor(-1);
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, restores the scroll position,
   * then consumes a pending auto-play request under the same rules as onServiceConnected.
   */
  private void setupRecyclerView() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio114405));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      this.restoreListPosition();
      if (this.playlist != null && this.audioService != null) {
        if (this.autoPlayTrack >= 0) {
          boolean equal = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || this.audioService.isPaused() && !equal) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
          this.autoPlayPending = false;
        } else if (this.autoPlayPending) {
          boolean equal = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || this.audioService.isPaused() && !equal) {
            this.playTrack(0);
          }

          this.autoPlayPending = false;
        }
      }
    }

  }

  /**
   * Moves the playlist's current index, then, if the adapter has an item at that index and a
   * service reference exists, hands the playlist to the service and sends PLAY with the index.
   * Without a service reference nothing is sent.
   */
  private void playTrack(int trackIndex) {
    Playlist playlist = this.playlist;
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }

    if (audioItem != null) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
        this.startService(intent);
        // Clearing the title view makes updateNowPlayingUi write the service's now-playing text
        // again.
        this.trackTitleView = null;
        // When not bound, the same PLAY intent is used to bind, and onServiceConnected later
        // refreshes the UI.
        if (!this.serviceBound) {
          this.serviceBindRequested = true;
          this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        } else {
          this.updateNowPlayingUi();
        }

      }
    }
  }

  /**
   * Does nothing unless the service plays this playlist. An unknown position (-1) shows "0:00".
   * While playing, one progress tick is scheduled a second later, removing any earlier one first
   * so only one stays queued.
   */
  private void updateNowPlayingUi() {
    if (this.audioService != null && this.isPlayingPlaylist()) {
      if (this.audioService.hasCurrentTrack()) {
        if (this.trackTitleView == null) {
          String nowPlaying = this.audioService.getNowPlayingText();
          this.setTitleText(nowPlaying);
        }

        int position = this.audioService.getPosition();
        String timeText;
        if (position != -1) {
          timeText = TimeFormatter.format(position);
        } else {
          timeText = "0:00";
        }

        this.setTimeText(timeText);
        if (this.audioService.isPlaying() && this.timeCurrent != null) {
          this.timeCurrent.removeCallbacks(this.progressRunnable);
          this.timeCurrent.postDelayed(this.progressRunnable, 1000L);
        }
      } else {
        this.setTimeText("0:00");
      }

      boolean playing = this.audioService.isPlaying();
      this.updatePlayPauseButtons(playing);
    }

  }

  /**
   * The pause button shows only while this playlist is playing, and the play button shows in every
   * other case, so only one is visible at a time.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlayingPlaylist = playing && this.isPlayingPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (isPlayingPlaylist) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (isPlayingPlaylist) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Refreshes position text, and the seek bar when one is held, once per second, re-posting itself
   * only while the service is playing.
   */
  private Runnable progressRunnable = new Runnable() {
    public final void run() {
      if (audioService != null) {
        int position;
        if (seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        } else {
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrent.postDelayed(this, 1000L);
          }
        }
      }

    }
  };

  /**
   * The label is looked up lazily and cached; onStop does not clear it.
   */
  private void setTimeText(String timeText) {
    if (this.timeCurrent == null) {
      this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
    }

    if (this.timeCurrent != null) {
      this.timeCurrent.setText(timeText);
    }

  }

  /**
   * statusText keeps the last title so it can be saved, restored and compared with the no_track
   * string.
   */
  private void setTitleText(String titleText) {
    this.statusText = titleText;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(titleText);
    }

  }

  /**
   * Builds "title (artist, album, year)" from whichever details are present, e.g. title "Song",
   * artist "A", year "1999" gives "Song (A, 1999)". Remote items append a space and the uri.
   * Without a title the uri is used, and the result is wrapped in the listening_to format.
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          // Appends the available details as "title (artist, album, year)"
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          title = details + ")";
        }

        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Compares with the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return "mounted".equals(state);
  }

  /**
   * A missing TelephonyManager counts as telephony; phone type 0 is
   * TelephonyManager.PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != 0;
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    this.playTrack(position);
    getEventName();
    this.getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio114405");
  }

  /**
   * Each entry's item id is the row position and its group id the action that
   * onContextItemSelected runs. Track info is offered only for a row with an item, and the
   * ringtone entry also needs telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (this.playlist != null) {
      if (this.playlist.isValidIndex(position)) {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.showRingtoneMenu && this.hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.showNotificationMenu) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.showAlarmMenu) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.showShareMenu) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }

    }
  }

  /**
   * Checks external storage, playlist, item, that it is not a live stream, and telephony for
   * ringtones, then hands the item, folder and type to SetRingtoneService. Every failure ends in a
   * toast naming the reason.
   */
  private void setRingtone(int itemIndex, int type) {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
          } else if (!this.hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException. All callers
   * in this class pass only these three.
   */
  private String getRingtoneTypeName(int type) {
    int id = -1;
    switch (type) {
      case 1:
        id = R.string.ringtone;
        break;
      case 2:
        id = R.string.notification_sound;
        break;
      case 4:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return this.getString(id);
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The share item is shown in the action bar when sharing is enabled. The refresh item is kept
   * only when needRefresh is set, and a deferred refresh animation starts once the item exists.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem shareItem;
    if (this.showShareAction) {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefresh) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressStartPending) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Returns true for the items it handled itself and passes the rest to the superclass.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean wasHandled = false;
    int menuItemId = item.getItemId();
    Playlist.ShuffleMode newOrder;
    Playlist.RepeatMode newRepeat;
    switch (menuItemId) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        wasHandled = true;
        break;
      case R.id.share:
        String nowPlaying = "";
        // Prefers the service's now-playing text, skipping the no_track placeholder and appending
        // the uri for remote items; without a service track it falls back to the playlist's
        // current item, and finally to the app name.
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
          String playText = this.audioService.getNowPlayingText();
          if (playText != null && playText.length() > 0 && !playText.equals(this.getString(R.string.no_track))) {
            nowPlaying = this.getString(R.string.listening_to, playText);
          }

          AudioItem audioItem = this.audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }

            nowPlaying = nowPlaying + audioItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = this.playlist.getCurrentItem();
          nowPlaying = this.getNowPlayingText(audioItem);
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", nowPlaying);
        this.startActivity(intent);
        wasHandled = true;
        break;
      // The shuffle items leave wasHandled false, so the superclass also receives the event.
      case R.id.shuffle_mode_off:
        newOrder = Playlist.ShuffleMode.SEQUENTIAL;
        this.setPlayOrder(newOrder, null);
        break;
      case R.id.shuffle_mode_on:
        newOrder = Playlist.ShuffleMode.SHUFFLE;
        this.setPlayOrder(newOrder, null);
        break;
      case R.id.repeat_mode_off:
        // The repeat items act only when a playlist exists; otherwise the superclass gets the
        // event.
        if (this.playlist != null) {
          newRepeat = Playlist.RepeatMode.OFF;
          this.setRepeatMode(newRepeat, null);
          wasHandled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          newRepeat = Playlist.RepeatMode.ALL_TRACKS;
          this.setRepeatMode(newRepeat, null);
          wasHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          newRepeat = Playlist.RepeatMode.ONE_TRACK;
          this.setRepeatMode(newRepeat, null);
          wasHandled = true;
        }
        break;
      case R.id.stop:
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }

        wasHandled = true;
        break;
      // Saves the scroll position before the playlist is rebuilt, then starts the expansion.
      case R.id.refresh:
        this.saveListPosition();
        this.expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio114405");
        Analytics.trackEvent("Radio", "Refresh", null);
        wasHandled = true;
        break;
    }

    return wasHandled || super.onOptionsItemSelected(item);
  }

  /**
   * Without the menu item the request is kept in progressStartPending for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      this.progressStartPending = false;
    } else {
      this.progressStartPending = true;
    }

  }

  private void stopRefreshAnimation() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }

    this.progressStartPending = false;
  }

  /**
   * Places a fresh playlist shell in Radio114405_PlaylistManager and asks it to expand it from the
   * four resource arrays and save the result to the playlist file. The reply comes as
   * PLAYLIST_EXPANDED or ERROR, both of which stop the refresh animation.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio114405_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio114405/radio_playlist_44";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = this.getClass().getName();
    Radio114405_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114405_track_files);
    intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114405_track_titles);
    intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114405_track_descriptions);
    intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114405_track_types);
    intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114405_playlist.json");
    intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
  }

  /**
   * Hands a newly loaded playlist to the service while keeping the service's current track
   * selected in it. A service playlist that differs from both the old and the new playlist stops
   * the method, and the service keeps it.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureLoaded();
        // When the service playlist matches this.playlist the index search is skipped and only the
        // playback state is copied. Both receiver paths assign this.playlist before calling, so it
        // is the new playlist there.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service playlist's own index is trusted only if it still points at the service's
          // current item; otherwise the item is searched in the new playlist, first as an item and
          // then by uri.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          // An index of -1 or out of range leaves the new playlist's current index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio114405_activity_title);
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Cancels an unfinished track-info task and drops the item and the service reference as the
   * activity goes away.
   */
  public void onDestroy() {
    if (this.currentTask != null) {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }

    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Codes 1 to 3 come from handleRingtonePermission; an interrupted request gives an empty
   * grantResults, which counts as a refusal. The pending pair is cleared for every code.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtone(this.permissionItemIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtone(this.permissionItemIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtone(this.permissionItemIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    this.permissionRequestCode = -1;
    this.permissionItemIndex = -1;
  }

  /**
   * pendingItem is saved only while a fetch runs, and onCreate treats its presence as a request
   * being shown. The dialog's scroll offset is read live so it can be restored after recreation.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onUserLeaveHint() {
  }

  public void onResume() {
    super.onResume();
  }

  protected void onRestart() {
    super.onRestart();
    // Ads are refreshed on restart only for an expandable playlist.
    if (this.playlistExpandable) {
      AdManager.refresh();
    }

  }

  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Binds the audio and cache services unless already bound, registers the three receivers, and
   * refreshes the UI from any service reference still held from before.
   */
  public void onStart() {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    // bindService returns true when binding has started, so this flag is set before
    // onServiceConnected runs.
    if (!this.cacheServiceBound) {
      this.cacheServiceBound = this.bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    IntentFilter filter;
    // Each receiver is created and registered only when its field is null; onStop unregisters them
    // and sets the fields back to null.
    if (this.audioServiceReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (this.playlistReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    this.updateNowPlayingUi();
  }

  public void onStop() {
    super.onStop();
    // An expandable playlist is written to its file unless the manager is already saving or
    // expanding.
    if (this.playlistExpandable && !Radio114405_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylistFile();
    }

    // A running cache sync is cancelled so it does not update rows after the activity stops.
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // onServiceConnected starts the timer again after the next onStart if still paused.
    if (this.timeBlinker != null && this.timeCurrent != null) {
      this.timeBlinker.stop();
      this.timeCurrent.setVisibility(View.VISIBLE);
    }

    // Unbinding in onStop pairs with binding in onStart; both flags are reset so the next onStart
    // binds again.
    if (this.serviceBound) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }

    if (this.cacheServiceBound) {
      this.unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Removes pending progress ticks from both views that may have queued them.
    if (this.timeCurrent != null) {
      this.timeCurrent.removeCallbacks(this.progressRunnable);
    }
    if (this.seekBar != null) {
      this.seekBar.removeCallbacks(this.progressRunnable);
    }

    // View references are dropped so they are looked up again after restart.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  /**
   * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
   * toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist.
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
        String stateValue = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
        intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
        // Playing and Preparing stop the blinking and show the label, Paused starts blinking, and
        // Stopped resets the seek bar and time and clears a real title.
        switch (state) {
          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            if (timeBlinker != null && timeCurrent != null) {
              timeBlinker.stop();
              timeCurrent.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.start();
            }
            break;
          case Preparing:
            if (audioService != null) {
              String nowPlaying = audioService.getNowPlayingText();
              setTitleText(nowPlaying);
            }

            updatePlayPauseButtons(true);
            if (timeBlinker != null && timeCurrent != null) {
              timeBlinker.stop();
              timeCurrent.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (timeBlinker != null && timeCurrent != null) {
              timeBlinker.stop();
              timeCurrent.setVisibility(View.VISIBLE);
            }

            // The no_track placeholder is left in place; any other title is blanked on stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          default:
            break;
        }

        // The rows' cache states follow the player.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Radio114405.this;
        cacheTask.execute();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing SEEK_POSITION extra counts as 0; the seek bar is updated only when it can be
        // found.
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text is replaced by no_track. A non-empty text that arrives while the service
        // is stopped is blanked instead, unless the placeholder is the current title.
        String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        } else {
          text = getString(R.string.no_track);
        }

        setTitleText(text);
      } else if (!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
        // TRACK_CHANGED falls through with no action; only ERROR shows its message as the title.
        String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }

    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else {
        if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
        }
      }

    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives Radio114405_PlaylistManager results: a loaded or expanded playlist replaces the local
   * one, a failed load starts an expansion, and an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String message;
      if ("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before playlist is replaced, so it compares the service's playlist with the
        // previous local one; true also when the service holds no playlist.
        boolean playlistBelongsToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // After a load, repeat is the one chosen from the menu (OFF until one is) and shuffle comes
        // from getPlayOrder. Values stored inside the loaded playlist are overwritten.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        Playlist.ShuffleMode shuffleMode = getPlayOrder();
        // Nothing changes if the manager returns no playlist.
        Playlist loadedPlaylist = Radio114405_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupRecyclerView();
          savePlaylistFile();
          // When the service was using the old playlist it receives the new one as well, even if
          // syncServicePlaylist has already handed it over.
          if (playlistBelongsToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlayingUi();
          if (audioService != null) {
            boolean isPlaying = isPlayingPlaylist();
            if (isPlaying) {
              AudioService.PlaybackState state = audioService.getPlaybackState();
              if (state == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                  timeBlinker.start();
                }
              }
            }
          }
        }
      } else {
        // A playlist file that cannot be loaded is rebuilt by expansion.
        if ("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          expandPlaylist();
        } else if ("com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          // Same steps as after a load, except that the file is not saved here, because
          // expandPlaylist asks the manager to save after expanding; the refresh animation stops
          // even when no playlist came back.
          boolean playlistBelongsToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
          Playlist.ShuffleMode shuffleMode = getPlayOrder();
          Playlist loadedPlaylist = Radio114405_PlaylistManager.getCurrentPlaylist();
          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            setupRecyclerView();
            if (playlistBelongsToService) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
          }

          stopRefreshAnimation();
        } else if (!"com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev516441.app488490.Radio114405.PlaylistManager.broadcast.ERROR".equals(action)) {
          // Only ERROR_EXPANDING stops the animation; other statuses are ignored, and
          // PlaylistStatus.valueOf throws for an unknown name.
          message = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
          if (message != null) {
            PlaylistStatus status = PlaylistStatus.valueOf(message);
            switch (status) {
              case ERROR_EXPANDING:
                stopRefreshAnimation();
                break;
              default:
                break;
            }
          }
        }
      }

    }
  }

  /**
   * Callback for StreamInfoTask: a result goes to showTrackInfo, and errors with status -3 or -1
   * store the returned html in lastBadHtml; other statuses do nothing here.
   */
  static final class TrackInfoDownloadListener implements StreamInfoTask.Callback {
    TrackInfoDownloadListener(Radio114405 radio, AudioItem audioItem) { context = radio; item = audioItem; }

    @Override
    public final void onStreamInfo(StreamInfo info) {
      context.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int status) {
      if (status == -3 || status == -1) {
        context.lastBadHtml = html;
      }
    }

    private final Radio114405 context;
    private final AudioItem item;
  }

  /**
   * Callback for the asset and url metadata tasks; a null metadata leaves artist, album and year
   * empty.
   */
  static final class MetadataTrackInfoCallback implements MetadataCallback {
    MetadataTrackInfoCallback(Radio114405 radio, AudioItem audioItem) {
      context = radio;
      item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
      // in case it was displayed
      context.removeDialog(3);
      context.currentTask = null;

      // set details for Track Info Dialog
      context.trackInfoTitle = item.title;
      context.trackInfoArtist = (metadata != null) ? metadata.artist : "";
      context.trackInfoAlbum = (metadata != null) ? metadata.album : "";
      context.trackInfoYear = (metadata != null) ? metadata.year : "";
      context.trackInfoShoutcast = "";
      context.trackInfoDescription = item.description;

      context.trackInfoScrollY = 0;
      context.showingTrackInfo = true;
      context.pendingItem = null;

      context.showDialog(2);

      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    private final Radio114405 context;
    private final AudioItem item;
  }

  /**
   * Shows dialog 2 with only the item's title and description after a failed asset read.
   */
  static final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Radio114405 radio, AudioItem audioItem) {
      context = radio;
      item = audioItem;
    }

    @Override
    public final void run() {
      // remove the dialog, if required
      context.removeDialog(3);
      context.currentTask = null;

      // set details for Track Info Dialog
      context.pendingItem = null;
      // Only title and description are known on this path. The other fields are blanked.
      context.trackInfoTitle = item.title;
      context.trackInfoArtist = "";
      context.trackInfoAlbum = "";
      context.trackInfoYear = "";
      context.trackInfoShoutcast = "";
      context.trackInfoDescription = item.description;

      context.trackInfoScrollY = 0;
      context.showingTrackInfo = true;
      context.showDialog(2);

      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    private final Radio114405 context;
    private final AudioItem item;
  }

  /**
   * Closes the progress dialog and shows the unable_to_get_track_info toast instead of a details
   * dialog.
   */
  static final class TrackInfoToastRunnable implements Runnable {
    TrackInfoToastRunnable(Radio114405 radio) {
      context = radio;
    }

    @Override
    public final void run() {
      // in case it was displayed
      context.removeDialog(3);

      Toast toast = Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
    }

    private final Radio114405 context;
  }
}
